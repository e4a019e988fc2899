/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP Passthru TX Response frame of Thread modules
 * (the host's answer to a received CoAP request): frame ID, response code, 16-byte IPv6 destination, token length,
 * token, options length, options (TLV), payload.
 */
package com.pelviza.xbee.packet.thread;

import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class CoAPPassthruTxResponsePacket extends CoAPPacket {

	public CoAPPassthruTxResponsePacket(int frameID, int responseCode, byte[] destAddress, byte[] token,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_TX_RESPONSE, TOKEN | OPTIONS, frameID, null, responseCode, 0, destAddress,
				token, null, options, payload);
	}

	public static CoAPPassthruTxResponsePacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_PASSTHRU_TX_RESPONSE);
		int frameID = r.u8();
		int code = r.u8();
		byte[] address = r.bytes(16);
		byte[] token = r.bytes(r.u8());
		return new CoAPPassthruTxResponsePacket(frameID, code, address, token, r.lengthOptions(), r.rest());
	}

	public int getResponseCode() {
		return head;
	}

	public byte[] getDestAddress() {
		return address.clone();
	}

	/** The token; its length is the byte count of the token field. */
	public byte[] getToken() {
		return token;
	}

	public List<TLV> getOptions() {
		return options;
	}
}
