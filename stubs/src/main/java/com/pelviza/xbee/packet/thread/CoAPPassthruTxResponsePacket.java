/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP Passthru TX Response frame of Thread modules
 * (the host's answer to a received CoAP request): frame ID, response code, 16-byte IPv6 destination, token length,
 * token, options length, options (TLV), payload.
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

public class CoAPPassthruTxResponsePacket extends XBeeAPIPacket {

	private final int responseCode;
	private final byte[] destAddress;
	private final byte[] token;
	private final List<TLV> options;
	private final byte[] payload;

	public CoAPPassthruTxResponsePacket(int frameID, int responseCode, byte[] destAddress, byte[] token,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_TX_RESPONSE);
		setFrameID(frameID);
		this.responseCode = responseCode & 0xFF;
		this.destAddress = CoAPFields.checkAddress(destAddress);
		this.token = CoAPFields.checkToken(token);
		this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
		this.payload = payload == null ? new byte[0] : payload;
	}

	public static CoAPPassthruTxResponsePacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_PASSTHRU_TX_RESPONSE);
		int frameID = r.u8();
		int code = r.u8();
		byte[] address = r.bytes(16);
		byte[] token = r.bytes(r.u8());
		return new CoAPPassthruTxResponsePacket(frameID, code, address, token, r.lengthOptions(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().u8(responseCode).bytes(destAddress).u8(token.length).bytes(token)
				.lengthOptions(options).bytes(payload).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Response code", hexByte(responseCode) + " " + CoAPFields.responseCode(responseCode));
		parameters.put("Destination address", CoAPFields.address(destAddress));
		parameters.put("Token length", hexByte(token.length));
		parameters.put("Token", hex(token));
		byte[] tlvs = new PacketWriter().lengthOptions(options).toByteArray();
		parameters.put("Options length", hexByte(tlvs[0] & 0xFF));
		parameters.put("Options", hex(java.util.Arrays.copyOfRange(tlvs, 1, tlvs.length)));
		parameters.put("Payload data", hex(payload));
		return parameters;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public byte[] getDestAddress() {
		return destAddress.clone();
	}

	/** The token; its length is the byte count of the token field. */
	public byte[] getToken() {
		return token;
	}

	public List<TLV> getOptions() {
		return options;
	}

	public byte[] getPayload() {
		return payload;
	}
}
