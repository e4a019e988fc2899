/*
 * Replacement for the absent radio-module library: the link to the module of a gateway through the gateway's
 * MQTT service. The MQTT exchange itself is not part of this replacement: opening the link fails with an
 * XBeeException saying so, and the program falls back as it does for an unreachable gateway.
 */
package com.pelviza.xbee.mqtt;

import java.net.InetAddress;

import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.exceptions.XBeeException;

public class XBeeMqttInterface implements XBeeInterface {

	private InetAddress host;
	private final int port;
	private final String user;
	private final String password;
	private final boolean secure;

	public XBeeMqttInterface(InetAddress host, int port, String user, String password, boolean secure) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.secure = secure;
	}

	@Override
	public void connect() throws XBeeException {
		throw new XBeeException(XBeeException.CONNECTION_ERROR, "The MQTT link to the module of gateway "
				+ host.getHostAddress() + ":" + port + " is not available in this library.");
	}

	@Override
	public void disconnect() {
		// Never open.
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	/**
	 * Points the link at the new address of the gateway.
	 */
	public void setIPAddress(InetAddress host) throws XBeeException {
		if (host == null)
			throw new XBeeException(XBeeException.INVALID_ARGUMENT, "No gateway address given.");
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	boolean hasPassword() {
		return password != null;
	}

	public boolean isSecure() {
		return secure;
	}

	@Override
	public String toString() {
		return "MQTT " + host.getHostAddress() + ":" + port;
	}
}
