/*
 * Replacement for the absent radio library (com.pelviza.xbee): what the parser makes of bytes that are not a valid
 * frame: the raw bytes and the reason. Not an API packet.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;

public class InvalidPacket extends XBeePacket {

	private final byte[] data;
	private final String error;

	public InvalidPacket(byte[] data, String error) {
		this.data = data == null ? new byte[0] : data.clone();
		this.error = error;
	}

	/** The raw bytes as they were received. */
	@Override
	public byte[] getPacketData() {
		return data.clone();
	}

	/** The raw bytes as they were received (no frame is built around them). */
	@Override
	public byte[] generateByteArray() {
		return data.clone();
	}

	@Override
	public byte[] generateByteArrayEscaped() {
		return data.clone();
	}

	@Override
	public LinkedHashMap<String, String> getParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		if (error != null)
			parameters.put("Error", error);
		parameters.put("Data", HexUtils.prettyHexString(HexUtils.byteArrayToHexString(data)));
		return parameters;
	}
}
