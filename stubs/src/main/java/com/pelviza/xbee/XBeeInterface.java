/*
 * Replacement for the absent radio-module library: the common type of everything a device talks through
 * (serial port, the local device of a remote node, MQTT or SSH gateway link).
 */
package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;

public interface XBeeInterface {

	/**
	 * Opens the link.
	 */
	void connect() throws XBeeException, InvalidModeException;

	/**
	 * Closes the link; never fails.
	 */
	void disconnect();

	boolean isConnected();
}
