/*
 * Replacement for the absent radio library (com.pelviza.xbee): the answer to an AT command: the command, the
 * response value bytes and the status.
 */
package com.pelviza.xbee.models;

public class ATCommandResponse {

	private final ATCommand command;
	private final byte[] response;
	private final ATCommandStatus status;

	public ATCommandResponse(ATCommand command, byte[] response, ATCommandStatus status) {
		if (command == null)
			throw new NullPointerException("Command cannot be null.");
		this.command = command;
		this.response = response;
		this.status = status;
	}

	public ATCommand getCommand() {
		return command;
	}

	/** Returns the value bytes the module answered (empty or null when none). */
	public byte[] getResponse() {
		return response;
	}

	public ATCommandStatus getResponseStatus() {
		return status;
	}
}
