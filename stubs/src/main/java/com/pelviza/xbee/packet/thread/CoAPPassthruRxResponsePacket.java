/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP Passthru RX Response frame of Thread modules
 * (the answer to a passthru TX request, same frame ID): frame ID, response code, 16-byte IPv6 source, options
 * length, options (TLV), payload.
 */
package com.pelviza.xbee.packet.thread;

import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class CoAPPassthruRxResponsePacket extends CoAPPacket {

	public CoAPPassthruRxResponsePacket(int frameID, int responseCode, byte[] sourceAddress, List<TLV> options,
			byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_RX_RESPONSE, OPTIONS, frameID, null, responseCode, 0, sourceAddress, null,
				null, options, payload);
	}

	public static CoAPPassthruRxResponsePacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_PASSTHRU_RX_RESPONSE);
		return new CoAPPassthruRxResponsePacket(r.u8(), r.u8(), r.bytes(16), r.lengthOptions(), r.rest());
	}

	public int getResponseCode() {
		return head;
	}

	public byte[] getSourceAddress() {
		return address.clone();
	}

	public List<TLV> getOptions() {
		return options;
	}
}
