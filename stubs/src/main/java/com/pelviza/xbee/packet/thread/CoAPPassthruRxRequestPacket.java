/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP Passthru RX Request frame of Thread modules
 * (a CoAP request the module received): receive options, method, 16-byte IPv6 source, token length, token, URI
 * length, URI, options length, options (TLV), payload. No frame ID.
 */
package com.pelviza.xbee.packet.thread;

import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class CoAPPassthruRxRequestPacket extends CoAPPacket {

	public CoAPPassthruRxRequestPacket(int receiveOptions, int method, byte[] sourceAddress, byte[] token, String uri,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_RX_REQUEST, TOKEN | URI | OPTIONS, NO_FRAME_ID, "Receive options",
				receiveOptions, method, sourceAddress, token, uri, options, payload);
	}

	public static CoAPPassthruRxRequestPacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_PASSTHRU_RX_REQUEST);
		int receiveOptions = r.u8();
		int method = r.u8();
		byte[] address = r.bytes(16);
		byte[] token = r.bytes(r.u8());
		String uri = r.lengthText();
		return new CoAPPassthruRxRequestPacket(receiveOptions, method, address, token, uri, r.lengthOptions(),
				r.rest());
	}

	public int getMethod() {
		return method;
	}

	public byte[] getSourceAddress() {
		return address.clone();
	}

	/** The token; its length is the byte count of the token field. */
	public byte[] getToken() {
		return token;
	}

	/** The URI; its length is the byte count of the URI field. */
	public String getURI() {
		return uri;
	}

	public List<TLV> getOptions() {
		return options;
	}
}
