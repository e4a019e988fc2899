/*
 * Replacement for the absent radio library (com.pelviza.xbee): Secured Remote AT Command Request frame: frame ID,
 * 64-bit and 16-bit destination, command options, password length, password, command, parameter.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class SecuredRemoteATCommandPacket extends XBeeAPIPacket {

	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int transmitOptions;
	private final String password;
	private final String command;
	private final byte[] parameter;

	public SecuredRemoteATCommandPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int transmitOptions, String password, String command, byte[] parameter) {
		super(XBeeAPIType.SECURED_REMOTE_AT_COMMAND_REQUEST);
		if (destAddress64 == null || destAddress16 == null)
			throw new NullPointerException("Destination addresses cannot be null.");
		if (command == null || command.length() != 2)
			throw new IllegalArgumentException("The AT command must have 2 characters.");
		if (password == null || password.length() > 255)
			throw new IllegalArgumentException("The password must have at most 255 characters.");
		setFrameID(frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.transmitOptions = transmitOptions & 0xFF;
		this.password = password;
		this.command = command;
		this.parameter = parameter;
	}

	public static SecuredRemoteATCommandPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.SECURED_REMOTE_AT_COMMAND_REQUEST);
		int frameID = r.u8();
		XBee64BitAddress address64 = r.address64();
		XBee16BitAddress address16 = r.address16();
		int options = r.u8();
		String password = r.lengthText();
		String command = r.text(2);
		byte[] parameter = r.remaining() > 0 ? r.rest() : null;
		return new SecuredRemoteATCommandPacket(frameID, address64, address16, options, password, command, parameter);
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(destAddress64.getValue()).bytes(destAddress16.getValue()).u8(transmitOptions)
				.lengthText(password).text(command).bytes(parameter).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("64-bit dest. address", hex(destAddress64.getValue()));
		parameters.put("16-bit dest. address", hex(destAddress16.getValue()));
		parameters.put("Command options", hexByte(transmitOptions));
		parameters.put("Password length", hexByte(password.length()));
		parameters.put("Password", hex(password.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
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

	/** The password; its length is the byte count of the password field. */
	public String getPassword() {
		return password;
	}

	public String getCommand() {
		return command;
	}

	public byte[] getParameter() {
		return parameter;
	}
}
