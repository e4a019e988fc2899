/*
 * Replacement for the absent radio library (com.pelviza.xbee): any API frame without a class of its own here (or of
 * an unknown frame type): frame type, frame ID when the type carries one, and the remaining bytes as they are.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class GenericXBeePacket extends XBeeAPIPacket {

	private final boolean hasFrameID;
	private final byte[] data;

	/**
	 * @param frameID ignored when the frame type carries no frame ID.
	 */
	public GenericXBeePacket(int frameType, int frameID, byte[] data) {
		super(frameType);
		this.hasFrameID = getAPIID() != null && getAPIID().hasFrameID();
		setFrameID(frameID);
		this.data = data == null ? new byte[0] : data;
	}

	public static GenericXBeePacket createPacket(byte[] payload) {
		if (payload == null || payload.length == 0)
			throw new IllegalArgumentException("Empty frame.");
		int type = payload[0] & 0xFF;
		XBeeAPIType apiType = XBeeAPIType.get(type);
		if (apiType != null && apiType.hasFrameID()) {
			if (payload.length < 2)
				throw new IllegalArgumentException("Incomplete " + apiType.getName() + " packet.");
			return new GenericXBeePacket(type, payload[1] & 0xFF, java.util.Arrays.copyOfRange(payload, 2, payload.length));
		}
		return new GenericXBeePacket(type, NO_FRAME_ID, java.util.Arrays.copyOfRange(payload, 1, payload.length));
	}

	@Override
	public boolean needsAPIFrameID() {
		return hasFrameID;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(data).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		if (data.length > 0)
			parameters.put("Payload data", hex(data));
		return parameters;
	}

	/** The bytes after the frame type and frame ID. */
	public byte[] getData() {
		return data;
	}
}
