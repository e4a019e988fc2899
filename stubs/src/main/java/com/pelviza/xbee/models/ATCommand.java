/*
 * Replacement for the absent radio library (com.pelviza.xbee): an AT command (two letters) with its optional
 * parameter bytes.
 */
package com.pelviza.xbee.models;

import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.utils.HexUtils;

public class ATCommand {

	private final String command;
	private byte[] parameter;

	public ATCommand(String command) {
		this(command, (byte[]) null);
	}

	public ATCommand(String command, byte[] parameter) {
		if (command == null)
			throw new NullPointerException("Command cannot be null.");
		if (command.length() != 2)
			throw new IllegalArgumentException("Command lenght must be 2.");
		this.command = command;
		this.parameter = parameter;
	}

	public String getCommand() {
		return command;
	}

	/** Returns the parameter bytes, null when there is none. */
	public byte[] getParameter() {
		return parameter;
	}

	/** Returns the parameter as upper-case hex text ("0A" for 0x0A), null when there is none. */
	public String getParameterString() {
		return parameter == null ? null : HexUtils.byteArrayToHexString(parameter);
	}

	public void setParameter(byte[] parameter) {
		this.parameter = parameter;
	}

	/** Sets the parameter from its text; the bytes sent are the text's ISO-8859-1 bytes (as for NI). */
	public void setParameter(String parameter) {
		this.parameter = parameter == null ? null : parameter.getBytes(StandardCharsets.ISO_8859_1);
	}
}
