/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): the server delivered a
 * CLI request but the device answered it with an error.
 */
package com.pelviza.client.sci;

public class DeviceErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceErrorException(String message) {
		super(message);
	}
}
