/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP Passthru TX Request frame of Thread modules
 * (a CoAP request sent with explicit options): frame ID, transmit options, method, 16-byte IPv6 destination, URI
 * length, URI, options length, options (TLV), payload.
 */
package com.pelviza.xbee.packet.thread;

import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class CoAPPassthruTxRequestPacket extends CoAPPacket {

	public CoAPPassthruTxRequestPacket(int frameID, int transmitOptions, int method, byte[] destAddress, String uri,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_TX_REQUEST, URI | OPTIONS, frameID, "Transmit options", transmitOptions,
				method, destAddress, null, uri, options, payload);
	}

	public static CoAPPassthruTxRequestPacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_PASSTHRU_TX_REQUEST);
		return new CoAPPassthruTxRequestPacket(r.u8(), r.u8(), r.u8(), r.bytes(16), r.lengthText(), r.lengthOptions(),
				r.rest());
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

	/** The CoAP options, in frame order. */
	public List<TLV> getOptions() {
		return options;
	}
}
