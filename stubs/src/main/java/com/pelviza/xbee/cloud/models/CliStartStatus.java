/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): the non-zero
 * statuses of a CLI session start reply (<start status="N" />).
 */
package com.pelviza.xbee.cloud.models;

public enum CliStartStatus {

	BUSY(1, "The device console is busy with another session."),
	NOT_SUPPORTED(2, "The device does not offer a console."),
	UNKNOWN_SESSION(3, "The console session does not exist or has expired.");

	private final int status;
	private final String message;

	CliStartStatus(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public static CliStartStatus get(int status) {
		for (CliStartStatus s : values())
			if (s.status == status)
				return s;
		return null;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
