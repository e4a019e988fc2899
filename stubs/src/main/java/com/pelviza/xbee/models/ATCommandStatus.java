/*
 * Replacement for the absent radio library (com.pelviza.xbee): status byte of an AT command response frame.
 */
package com.pelviza.xbee.models;

public enum ATCommandStatus {

	OK(0, "Status OK"),
	ERROR(1, "Status Error"),
	INVALID_COMMAND(2, "Invalid command"),
	INVALID_PARAMETER(3, "Invalid parameter"),
	TX_FAILURE(4, "Remote transmission failed"),
	UNKNOWN(255, "Unknown status");

	private final int id;
	private final String description;

	ATCommandStatus(int id, String description) {
		this.id = id;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the status for the status byte; the lower 4 bits hold the status, UNKNOWN when none matches.
	 */
	public static ATCommandStatus get(int id) {
		for (ATCommandStatus status : values()) {
			if (status.id == (id & 0x0F) || status.id == id)
				return status;
		}
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return description;
	}
}
