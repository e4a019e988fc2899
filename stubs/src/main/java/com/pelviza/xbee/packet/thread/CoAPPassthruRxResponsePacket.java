/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP Passthru RX Response frame of Thread modules
 * (the answer to a passthru TX request, same frame ID): frame ID, response code, 16-byte IPv6 source, options
 * length, options (TLV), payload.
 */
package com.pelviza.xbee.packet.thread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class CoAPPassthruRxResponsePacket extends XBeeAPIPacket {

	private final int responseCode;
	private final byte[] sourceAddress;
	private final List<TLV> options;
	private final byte[] payload;

	public CoAPPassthruRxResponsePacket(int frameID, int responseCode, byte[] sourceAddress, List<TLV> options,
			byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_RX_RESPONSE);
		setFrameID(frameID);
		this.responseCode = responseCode & 0xFF;
		this.sourceAddress = CoAPFields.checkAddress(sourceAddress);
		this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
		this.payload = payload == null ? new byte[0] : payload;
	}

	public static CoAPPassthruRxResponsePacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_PASSTHRU_RX_RESPONSE);
		return new CoAPPassthruRxResponsePacket(r.u8(), r.u8(), r.bytes(16), r.lengthOptions(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().u8(responseCode).bytes(sourceAddress).lengthOptions(options).bytes(payload)
				.toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Response code", hexByte(responseCode) + " " + CoAPFields.responseCode(responseCode));
		parameters.put("Source address", CoAPFields.address(sourceAddress));
		byte[] tlvs = new PacketWriter().lengthOptions(options).toByteArray();
		parameters.put("Options length", hexByte(tlvs[0] & 0xFF));
		parameters.put("Options", hex(java.util.Arrays.copyOfRange(tlvs, 1, tlvs.length)));
		parameters.put("Payload data", hex(payload));
		return parameters;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public byte[] getSourceAddress() {
		return sourceAddress.clone();
	}

	public List<TLV> getOptions() {
		return options;
	}

	public byte[] getPayload() {
		return payload;
	}
}
