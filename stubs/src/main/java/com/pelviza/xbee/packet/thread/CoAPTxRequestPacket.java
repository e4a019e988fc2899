/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP TX Request frame of Thread modules: frame ID,
 * transmit options, method, 16-byte IPv6 destination, URI length, URI, payload.
 */
package com.pelviza.xbee.packet.thread;

import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class CoAPTxRequestPacket extends CoAPPacket {

	public CoAPTxRequestPacket(int frameID, int transmitOptions, int method, byte[] destAddress, String uri,
			byte[] payload) {
		super(XBeeAPIType.COAP_TX_REQUEST, URI, frameID, "Options", transmitOptions, method, destAddress, null, uri,
				null, payload);
	}

	public static CoAPTxRequestPacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_TX_REQUEST);
		return new CoAPTxRequestPacket(r.u8(), r.u8(), r.u8(), r.bytes(16), r.lengthText(), r.rest());
	}

	public int getMethod() {
		return method;
	}

	public byte[] getDestAddress() {
		return address.clone();
	}

	/** The URI; its length is the byte count of the URI field. */
	public String getURI() {
		return uri;
	}
}
