/*
 * Replacement for the absent radio library (com.pelviza.xbee): Remote AT Command Response frame (0x97): frame ID,
 * 64-bit and 16-bit source, command, status, value bytes.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class RemoteATCommandResponsePacket extends XBeeAPIPacket {

	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final String command;
	private final int status;
	private final byte[] commandValue;

	public RemoteATCommandResponsePacket(int frameID, XBee64BitAddress sourceAddress64,
			XBee16BitAddress sourceAddress16, String command, ATCommandStatus status, byte[] commandValue) {
		this(frameID, sourceAddress64, sourceAddress16, command, status.getId(), commandValue);
	}

	private RemoteATCommandResponsePacket(int frameID, XBee64BitAddress sourceAddress64,
			XBee16BitAddress sourceAddress16, String command, int status, byte[] commandValue) {
		super(XBeeAPIType.REMOTE_AT_COMMAND_RESPONSE);
		if (sourceAddress64 == null || sourceAddress16 == null)
			throw new NullPointerException("Source addresses cannot be null.");
		if (command == null || command.length() != 2)
			throw new IllegalArgumentException("The AT command must have 2 characters.");
		setFrameID(frameID);
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.command = command;
		this.status = status & 0xFF;
		this.commandValue = commandValue == null ? new byte[0] : commandValue;
	}

	public static RemoteATCommandResponsePacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.REMOTE_AT_COMMAND_RESPONSE);
		return new RemoteATCommandResponsePacket(r.u8(), r.address64(), r.address16(), r.text(2), r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(sourceAddress64.getValue()).bytes(sourceAddress16.getValue()).text(command)
				.u8(status).bytes(commandValue).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("64-bit source address", hex(sourceAddress64.getValue()));
		parameters.put("16-bit source address", hex(sourceAddress16.getValue()));
		parameters.put("AT Command", hexText(command));
		parameters.put("Status", hexByte(status) + " " + getStatus().getDescription());
		if (commandValue.length > 0)
			parameters.put("Response", hex(commandValue));
		return parameters;
	}

	public XBee64BitAddress get64bitSourceAddress() {
		return sourceAddress64;
	}

	public XBee16BitAddress get16bitSourceAddress() {
		return sourceAddress16;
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
