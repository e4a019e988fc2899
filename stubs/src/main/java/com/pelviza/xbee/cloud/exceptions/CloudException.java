/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): an operation
 * through the remote-manager server failed (server unreachable, refused or device offline).
 */
package com.pelviza.xbee.cloud.exceptions;

public class CloudException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloudException(String message) {
		super(message);
	}

	public CloudException(String message, Throwable cause) {
		super(message, cause);
	}
}
