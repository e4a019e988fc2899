/*
 * Replacement for the absent radio-module library: the Wi-SUN module of a gateway reached over SSH (jsch). Each
 * request is one command run on the gateway (an SSH exec channel), a ubus-style call whose answer is one JSON line:
 *   ubus call wisun info                                  {"network_name": s, "network_id": n, "phy_mode": n,
 *                                                          "channel_plan_id": n}
 *   ubus call wisun at '{"command":"XX"}'                 {"status": n, "value": "<hex>"}   reads parameter XX
 *   ubus call wisun at '{"command":"XX","value":"<hex>"}' {"status": n}                     writes it
 * status is the AT command status (0 OK, 1 error, 2 invalid command, 3 invalid parameter). The module carries no
 * API frames to the program: AT commands are its only exchange.
 */
package com.pelviza.xbee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;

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

		/**
		 * Runs a command on the gateway and returns its output.
		 */
		public synchronized String exec(String command) throws XBeeException {
			connect();
			try {
				ChannelExec channel = (ChannelExec) session.openChannel("exec");
				channel.setCommand(command);
				InputStream in = channel.getInputStream();
				channel.connect(timeout);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				channel.disconnect();
				return out.toString(StandardCharsets.UTF_8);
			} catch (JSchException | IOException e) {
				throw new XBeeException(XBeeException.COMMUNICATION_ERROR, "'" + command + "' on " + this + " failed: "
						+ e.getMessage(), e);
			}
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
		try {
			readDeviceInfo();
			deviceType = determineDeviceType();
		} finally {
			ssh.disconnect();
		}
	}

	private JsonObject call(String method, JsonObject argument) throws XBeeException {
		String command = "ubus call wisun " + method + (argument != null ? " '" + argument + "'" : "");
		String answer = ((SSHInterface) xbeeInterface).exec(command);
		try {
			return JsonParser.parseString(answer).getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			throw new XBeeException(XBeeException.INVALID_RESPONSE, "'" + command + "' answered: " + answer.trim(), e);
		}
	}

	@Override
	public void connect() throws XBeeException {
		((SSHInterface) xbeeInterface).connect();
	}

	@Override
	public void disconnect() {
		xbeeInterface.disconnect();
	}

	@Override
	public boolean isConnected() {
		return xbeeInterface.isConnected();
	}

	/**
	 * Reads the module's identity and parameters, and its network values (name, id, PHY mode, channel plan).
	 */
	@Override
	public void readDeviceInfo() throws XBeeException {
		super.readDeviceInfo();
		protocol = XBeeProtocol.WISUN;
		JsonObject info = call("info", null);
		networkName = info.get("network_name").getAsString();
		networkId = info.get("network_id").getAsInt();
		wisunPhyMode = info.get("phy_mode").getAsInt();
		wisunChannelPlanId = info.get("channel_plan_id").getAsInt();
	}

	/**
	 * The role: border router when CE is 1.
	 */
	@Override
	public XBeeDeviceType determineDeviceType() throws XBeeException {
		return "01".equals(readParameter("CE")) ? XBeeDeviceType.COORDINATOR : XBeeDeviceType.ROUTER;
	}

	@Override
	public ATCommandResponse sendATCommand(ATCommand command, int timeoutMs) throws XBeeException {
		JsonObject request = new JsonObject();
		request.addProperty("command", command.getCommand());
		if (command.getParameter() != null)
			request.addProperty("value", HexUtils.byteArrayToHexString(command.getParameter()));
		JsonObject answer = call("at", request);
		if (!answer.has("status"))
			throw new XBeeException(XBeeException.INVALID_RESPONSE, "No status for " + command.getCommand() + ".");
		byte[] value = answer.has("value") ? HexUtils.hexStringToByteArray(answer.get("value").getAsString()) : new byte[0];
		return new ATCommandResponse(command, value, ATCommandStatus.get(answer.get("status").getAsInt()));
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
