/*
 * Replacement for the absent radio library (com.pelviza.xbee): thrown when an operation needs an operating mode
 * (for example API mode) other than the one the device is in. Unrelated to XBeeException, as the program's
 * multi-catch clauses require.
 */
package com.pelviza.xbee.exceptions;

import com.pelviza.xbee.models.XBeeMode;

public class InvalidModeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidModeException(String message) {
		super(message);
	}

	public InvalidModeException(XBeeMode mode) {
		super("The operation is not supported in " + (mode != null ? mode.getName() : "the current") + " mode.");
	}
}
