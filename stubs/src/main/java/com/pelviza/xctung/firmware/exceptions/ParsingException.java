/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Checked exception raised when a firmware definition or a profile cannot be parsed.
 */
package com.pelviza.xctung.firmware.exceptions;

public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
