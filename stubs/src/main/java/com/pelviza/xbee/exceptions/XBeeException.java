/*
 * Replacement for the absent radio library (com.pelviza.xbee): the checked exception of the library, carrying an
 * error code. A message built from the code alone describes the code, because the program shows it to users.
 */
package com.pelviza.xbee.exceptions;

public class XBeeException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Generic failure. */
	public static final int GENERIC_ERROR = 0;
	/** The connection with the module could not be opened or was lost. */
	public static final int CONNECTION_ERROR = 1;
	/** Communication with the module failed. */
	public static final int COMMUNICATION_ERROR = 2;
	/** No answer came before the time-out. */
	public static final int TIMEOUT = 3;
	/** The answer of the module was not valid. */
	public static final int INVALID_RESPONSE = 4;
	/** The data is not a valid frame. */
	public static final int INVALID_PACKET = 5;
	/** The operation needs another operating mode. */
	public static final int INVALID_OPERATING_MODE = 6;
	/** The module answered with an error status. */
	public static final int OPERATION_ERROR = 7;
	/** An argument was not valid. */
	public static final int INVALID_ARGUMENT = 8;
	/** The module does not support a remote console. */
	public static final int CONSOLE_NOT_SUPPORTED = 9;
	/** The serial port could not be reconfigured. */
	public static final int PORT_CONFIGURATION_ERROR = 99;

	private final int errorCode;

	public XBeeException(int errorCode) {
		this(errorCode, describe(errorCode), null);
	}

	public XBeeException(int errorCode, String message) {
		this(errorCode, message, null);
	}

	public XBeeException(int errorCode, String message, Throwable cause) {
		super(message != null ? message : describe(errorCode), cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns the text that describes the given error code.
	 */
	public static String describe(int errorCode) {
		switch (errorCode) {
		case CONNECTION_ERROR:
			return "The connection with the device could not be established.";
		case COMMUNICATION_ERROR:
			return "There was an error communicating with the device.";
		case TIMEOUT:
			return "There was a timeout waiting for the device response.";
		case INVALID_RESPONSE:
			return "The device sent an invalid response.";
		case INVALID_PACKET:
			return "The data is not a valid API frame.";
		case INVALID_OPERATING_MODE:
			return "The operation is not supported in the current operating mode.";
		case OPERATION_ERROR:
			return "The device reported an error executing the operation.";
		case INVALID_ARGUMENT:
			return "Invalid argument.";
		case CONSOLE_NOT_SUPPORTED:
			return "The device does not support the console.";
		case PORT_CONFIGURATION_ERROR:
			return "The serial port could not be reconfigured.";
		default:
			return "Error executing the operation (code " + errorCode + ").";
		}
	}
}
