/*
 * Replacement for the absent radio-module library: a remote node reached through a local XBeeDevice; its AT
 * commands travel as remote AT command frames, its link is the local device.
 */
package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;

public class RemoteXBeeDevice extends XBeeDevice {

	public RemoteXBeeDevice(XBeeDevice localDevice, XBee64BitAddress address64, XBee16BitAddress address16,
			String nodeIdentifier) {
		super(localDevice);
		this.xbee64BitAddress = address64 != null ? address64 : XBee64BitAddress.UNKNOWN_ADDRESS;
		this.xbee16BitAddress = address16 != null ? address16 : XBee16BitAddress.UNKNOWN_ADDRESS;
		this.nodeIdentifier = nodeIdentifier;
		this.protocol = localDevice.getXBeeProtocol();
		this.timeout = Math.max(localDevice.getDefaultTimeout(), 4000);
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	protected XBeeDevice getLocalXBeeDevice() {
		return (XBeeDevice) xbeeInterface;
	}

	@Override
	public void connect() throws XBeeException, InvalidModeException {
		getLocalXBeeDevice().connect();
	}

	@Override
	public void disconnect() {
		// The link belongs to the local device.
	}

	@Override
	public boolean isConnected() {
		return getLocalXBeeDevice().isConnected();
	}

	/**
	 * Sends the AT command as a remote AT command through the local device (whose link is opened for it when
	 * nobody holds it).
	 */
	@Override
	public ATCommandResponse sendATCommand(ATCommand command, int timeoutMs) throws XBeeException {
		XBee16BitAddress address16 = xbee16BitAddress;
		if (!XBee64BitAddress.UNKNOWN_ADDRESS.equals(xbee64BitAddress))
			address16 = XBee16BitAddress.UNKNOWN_ADDRESS;
		boolean opened = !getLocalXBeeDevice().isConnected();
		try {
			if (opened)
				getLocalXBeeDevice().connect();
			return getLocalXBeeDevice().sendRemoteATCommand(xbee64BitAddress, address16, command,
					remoteATCommandOptions, timeoutMs);
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
		} finally {
			if (opened)
				getLocalXBeeDevice().disconnect();
		}
	}

	@Override
	public void sendATCommandAsync(ATCommand command) throws XBeeException, InvalidModeException {
		sendATCommand(command, timeout);
	}

	@Override
	public void enterATCommandMode() throws XBeeException, InvalidModeException {
		throw new InvalidModeException("Command mode is for local devices only.");
	}

	@Override
	public void exitATCommandMode() throws XBeeException, InvalidModeException {
		throw new InvalidModeException("Command mode is for local devices only.");
	}

	@Override
	public boolean isInATCommandMode() {
		return false;
	}

	/**
	 * A remote node restarts without a modem status reaching this side.
	 */
	@Override
	public void reset() throws XBeeException {
		executeParameter("FR");
	}
}
