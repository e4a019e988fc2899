/*
 * Replacement for the absent radio library (com.pelviza.xbee): Remote AT Command Request frame (0x17): frame ID,
 * 64-bit and 16-bit destination, remote command options (0x02 applies the change), command, parameter.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.utils.HexUtils;

public class RemoteATCommandPacket extends XBeeAPIPacket {

	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int transmitOptions;
	private final String command;
	private final byte[] parameter;

	public RemoteATCommandPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int transmitOptions, String command, byte[] parameter) {
		super(XBeeAPIType.REMOTE_AT_COMMAND_REQUEST);
		if (destAddress64 == null || destAddress16 == null)
			throw new NullPointerException("Destination addresses cannot be null.");
		if (command == null || command.length() != 2)
			throw new IllegalArgumentException("The AT command must have 2 characters.");
		setFrameID(frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.transmitOptions = transmitOptions & 0xFF;
		this.command = command;
		this.parameter = parameter;
	}

	/**
	 * @param parameter the parameter value as hex text (as {@code ATCommand.getParameterString()} gives it, "0x"
	 *                  prefix allowed), null or "" for none.
	 */
	public RemoteATCommandPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int transmitOptions, String command, String parameter) {
		this(frameID, destAddress64, destAddress16, transmitOptions, command,
				parameter == null || parameter.isEmpty() ? null : HexUtils.hexStringToByteArray(parameter));
	}

	public static RemoteATCommandPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.REMOTE_AT_COMMAND_REQUEST);
		int frameID = r.u8();
		XBee64BitAddress address64 = r.address64();
		XBee16BitAddress address16 = r.address16();
		int options = r.u8();
		String command = r.text(2);
		byte[] parameter = r.remaining() > 0 ? r.rest() : null;
		return new RemoteATCommandPacket(frameID, address64, address16, options, command, parameter);
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(destAddress64.getValue()).bytes(destAddress16.getValue()).u8(transmitOptions)
				.text(command).bytes(parameter).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("64-bit dest. address", hex(destAddress64.getValue()));
		parameters.put("16-bit dest. address", hex(destAddress16.getValue()));
		parameters.put("Command options", hexByte(transmitOptions));
		parameters.put("AT Command", hexText(command));
		if (parameter != null)
			parameters.put("Parameter", hex(parameter));
		return parameters;
	}

	public XBee64BitAddress get64bitDestinationAddress() {
		return destAddress64;
	}

	public XBee16BitAddress get16bitDestinationAddress() {
		return destAddress16;
	}

	public int getTransmitOptions() {
		return transmitOptions;
	}

	public String getCommand() {
		return command;
	}

	public byte[] getParameter() {
		return parameter;
	}
}
