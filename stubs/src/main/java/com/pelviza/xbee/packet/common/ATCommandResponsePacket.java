/*
 * Replacement for the absent radio library (com.pelviza.xbee): AT Command Response frame (0x88): frame ID, command,
 * status, value bytes.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class ATCommandResponsePacket extends XBeeAPIPacket {

	private final String command;
	private final int status;
	private final byte[] commandValue;

	public ATCommandResponsePacket(int frameID, ATCommandStatus status, String command, byte[] commandValue) {
		this(frameID, status.getId(), command, commandValue);
	}

	private ATCommandResponsePacket(int frameID, int status, String command, byte[] commandValue) {
		super(XBeeAPIType.AT_COMMAND_RESPONSE);
		if (command == null || command.length() != 2)
			throw new IllegalArgumentException("The AT command must have 2 characters.");
		setFrameID(frameID);
		this.command = command;
		this.status = status;
		this.commandValue = commandValue == null ? new byte[0] : commandValue;
	}

	public static ATCommandResponsePacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.AT_COMMAND_RESPONSE);
		int frameID = r.u8();
		String command = r.text(2);
		int status = r.u8();
		return new ATCommandResponsePacket(frameID, status, command, r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().text(command).u8(status).bytes(commandValue).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("AT Command", hexText(command));
		parameters.put("Status", hexByte(status) + " " + getStatus().getDescription());
		if (commandValue.length > 0)
			parameters.put("Response", hex(commandValue));
		return parameters;
	}

	public String getCommand() {
		return command;
	}

	public ATCommandStatus getStatus() {
		return ATCommandStatus.get(status);
	}

	public byte[] getCommandValue() {
		return commandValue;
	}
}
