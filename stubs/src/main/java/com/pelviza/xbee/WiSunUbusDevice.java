/*
 * Replacement for the absent radio-module library: the Wi-SUN module of a gateway reached over SSH (jsch). The
 * SSH link is real (opening it checks host and credentials); the module's ubus exchange is not part of this
 * replacement, so the network values stay unknown and AT commands fail with an XBeeException.
 */
package com.pelviza.xbee;

import java.net.InetAddress;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeProtocol;

public class WiSunUbusDevice extends XBeeDevice {

	/**
	 * The SSH link to the gateway.
	 */
	public static class SSHInterface implements XBeeInterface {

		private InetAddress host;
		private final int port;
		private String user;
		private String password;
		private final int timeout;
		private Session session;

		public SSHInterface(InetAddress host, int port, String user, String password, int timeout) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
			this.timeout = timeout;
		}

		@Override
		public synchronized void connect() throws XBeeException {
			if (isConnected())
				return;
			try {
				Session s = new JSch().getSession(user, host.getHostAddress(), port);
				if (password != null)
					s.setPassword(password);
				s.setConfig("StrictHostKeyChecking", "no");
				s.connect(timeout);
				session = s;
			} catch (JSchException e) {
				throw new XBeeException(XBeeException.CONNECTION_ERROR, "SSH connection to " + host.getHostAddress()
						+ ":" + port + " failed: " + e.getMessage(), e);
			}
		}

		@Override
		public synchronized void disconnect() {
			if (session != null)
				session.disconnect();
			session = null;
		}

		@Override
		public synchronized boolean isConnected() {
			return session != null && session.isConnected();
		}

		public void setIPAddress(InetAddress host) throws XBeeException {
			if (host == null)
				throw new XBeeException(XBeeException.INVALID_ARGUMENT, "No gateway address given.");
			disconnect();
			this.host = host;
		}

		public void setCredentials(String user, String password) {
			disconnect();
			this.user = user;
			this.password = password;
		}

		@Override
		public String toString() {
			return "SSH " + host.getHostAddress() + ":" + port;
		}
	}

	private String networkName;
	private int networkId = -1;
	private int wisunPhyMode = -1;
	private int wisunChannelPlanId = -1;
	private final boolean secure;

	/**
	 * Opens the SSH link once to check the gateway and the credentials.
	 *
	 * @throws XBeeException if the gateway cannot be reached or refuses the credentials.
	 */
	public WiSunUbusDevice(InetAddress host, int port, String user, String password, int timeout, boolean secure)
			throws XBeeException {
		super(new SSHInterface(host, port, user, password, timeout));
		this.secure = secure;
		this.protocol = XBeeProtocol.WISUN;
		SSHInterface ssh = (SSHInterface) xbeeInterface;
		ssh.connect();
		ssh.disconnect();
	}

	public String getNetworkName() {
		return networkName;
	}

	public int getNetworkId() {
		return networkId;
	}

	public int getWisunPhyMode() {
		return wisunPhyMode;
	}

	public int getWisunChannelPlanId() {
		return wisunChannelPlanId;
	}

	public boolean isSecure() {
		return secure;
	}
}
