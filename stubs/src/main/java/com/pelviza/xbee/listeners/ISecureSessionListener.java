/*
 * Replacement for the absent radio library (com.pelviza.xbee): how the library asks the user for a secure-session
 * password and reports the course of secure sessions with remote nodes. */
package com.pelviza.xbee.listeners;

import com.pelviza.xbee.models.XBee64BitAddress;

public interface ISecureSessionListener {

	/**
	 * Asks for the password of the node; {@code error} is the reason of a previous failure or null. Returns null
	 * when the user cancels.
	 */
	String getPassword(XBee64BitAddress address, String error);

	void startAction(XBee64BitAddress address, String action);

	void secureSessionError(XBee64BitAddress address, String error);

	void secureSessionStarted(XBee64BitAddress address, String xbee16BitAddress);

	void secureSessionTerminated(XBee64BitAddress address, String reason);
}
