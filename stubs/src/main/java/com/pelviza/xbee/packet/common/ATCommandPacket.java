/*
 * Replacement for the absent radio library (com.pelviza.xbee): AT Command frame (0x08): frame ID, 2-letter command,
 * optional parameter bytes.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class ATCommandPacket extends XBeeAPIPacket {

	private final String command;
	private final byte[] parameter;

	/**
	 * @param parameter the parameter bytes, null for none (a read or an execution).
	 */
	public ATCommandPacket(int frameID, String command, byte[] parameter) {
		super(XBeeAPIType.AT_COMMAND);
		if (command == null || command.length() != 2)
			throw new IllegalArgumentException("The AT command must have 2 characters.");
		setFrameID(frameID);
		this.command = command;
		this.parameter = parameter;
	}

	public static ATCommandPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.AT_COMMAND);
		int frameID = r.u8();
		String command = r.text(2);
		byte[] parameter = r.remaining() > 0 ? r.rest() : null;
		return new ATCommandPacket(frameID, command, parameter);
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().text(command).bytes(parameter).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("AT Command", hexText(command));
		if (parameter != null)
			parameters.put("Parameter", hex(parameter));
		return parameters;
	}

	public String getCommand() {
		return command;
	}

	public byte[] getParameter() {
		return parameter;
	}
}
