/*
 * Replacement for the absent radio-module library: the entry point (port listing, port and device creation,
 * global command-mode settings). Real ports come from jSerialComm; stand-in ports are the names in the system
 * property standin.xbee.ports (comma list) and lead to the module stand-in (package standin).
 */
package com.pelviza.xbee;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fazecast.jSerialComm.SerialPort;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbee.mqtt.XBeeMqttInterface;

import standin.StandinSerialPort;

public final class XBee {

	/** System property naming the stand-in ports (comma list). */
	public static final String STANDIN_PORTS_PROPERTY = "standin.xbee.ports";

	private static volatile int guardTime = 1000;
	private static volatile String commandModeChar = "+";
	private static volatile SerialPortInterface defaultInterface = SerialPortInterface.SERIALIO;
	private static volatile boolean roleDiscoverable = true;

	private XBee() {
	}

	/**
	 * A serial port: its name and a description.
	 */
	public static class PortInfo {

		private final String portName;
		private final String portDescription;

		public PortInfo(String portName) {
			this(portName, null);
		}

		public PortInfo(String portName, String portDescription) {
			this.portName = portName;
			this.portDescription = portDescription != null ? portDescription : "";
		}

		public String getPortName() {
			return portName;
		}

		public String getPortDescription() {
			return portDescription;
		}

		@Override
		public String toString() {
			return portDescription.isEmpty() ? portName : portName + " - " + portDescription;
		}
	}

	/**
	 * @return The names of the stand-in ports (empty without the system property).
	 */
	public static List<String> getStandinPorts() {
		String value = System.getProperty(STANDIN_PORTS_PROPERTY);
		if (value == null || value.isBlank())
			return Collections.emptyList();
		List<String> ports = new ArrayList<>();
		for (String name : value.split(",")) {
			if (!name.isBlank())
				ports.add(name.trim());
		}
		return ports;
	}

	static SerialPort[] commPorts() {
		try {
			return SerialPort.getCommPorts();
		} catch (Throwable e) {
			// No native serial support on this machine.
			return new SerialPort[0];
		}
	}

	/**
	 * @return The stand-in ports followed by the serial ports of this machine.
	 */
	public static ArrayList<PortInfo> listSerialPortsInfo() {
		ArrayList<PortInfo> ports = new ArrayList<>();
		for (String name : getStandinPorts())
			ports.add(new PortInfo(name, "Stand-in module"));
		for (SerialPort sp : commPorts())
			ports.add(new PortInfo(sp.getSystemPortName(), sp.getPortDescription()));
		return ports;
	}

	/**
	 * Creates (does not open) the port object of the given port.
	 */
	public static XBeeInterface getPortInterface(String port, XBeeSerialPortParameters parameters) {
		// The link to a gateway's module, named by its broker URL (see XBeeMqttInterface.getPort).
		java.util.regex.Matcher mqtt = java.util.regex.Pattern.compile("(tcp|ssl)://([^:/]+):(\\d+)").matcher(port);
		if (mqtt.matches()) {
			try {
				XBeeMqttInterface link = new XBeeMqttInterface(InetAddress.getByName(mqtt.group(2)),
						Integer.parseInt(mqtt.group(3)), null, null, "ssl".equals(mqtt.group(1)));
				if (parameters != null)
					link.setPortParameters(parameters);
				return link;
			} catch (java.net.UnknownHostException | XBeeException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		if (getStandinPorts().contains(port))
			return new StandinSerialPort(port, parameters);
		if (defaultInterface == SerialPortInterface.FTD2XX)
			return new XBeeJavaFTD2XXSerialPort(port, parameters);
		return new XBeeSerialPort(port, parameters);
	}

	/**
	 * Opens the port, finds out the operating mode of the module attached to it, reads its identity and closes
	 * the port again.
	 *
	 * @return The local device, initialized.
	 * @throws XBeeException if nothing answers or the port cannot be opened.
	 */
	public static XBeeDevice getXBeeDevice(String port, XBeeSerialPortParameters parameters) throws XBeeException {
		boolean determineRole = XBeeDevice.SHOULD_DETERMINE_ROLE;
		XBeeDevice.SHOULD_DETERMINE_ROLE = true;
		XBeeDevice device = new XBeeDevice(getPortInterface(port, parameters));
		device.identify(determineRole);
		return device;
	}

	/**
	 * Returns the module of a gateway reached through its MQTT service.
	 */
	public static XBeeDevice getXBeeDevice(InetAddress host, int port, String user, String password, boolean secure)
			throws XBeeException {
		XBeeDevice device = new XBeeDevice(new XBeeMqttInterface(host, port, user, password, secure));
		device.identify(roleDiscoverable);
		return device;
	}

	public static int getGuardTime() {
		return guardTime;
	}

	public static void setGuardTime(int guardTime) {
		XBee.guardTime = guardTime;
	}

	/**
	 * @return The character sent three times to enter command mode.
	 */
	public static char getCommandModeChar() {
		String value = commandModeChar;
		return value == null || value.isEmpty() ? '+' : value.charAt(0);
	}

	/**
	 * Sets the command-sequence character, given as hexadecimal text ("2B") or as the character itself.
	 */
	public static void setCommandModeChar(String value) {
		if (value == null || value.isEmpty())
			return;
		if (value.length() == 2 && value.chars().allMatch(c -> Character.digit(c, 16) >= 0))
			commandModeChar = String.valueOf((char) Integer.parseInt(value, 16));
		else
			commandModeChar = value.substring(0, 1);
	}

	public static void setDefaultInterface(SerialPortInterface serialPortInterface) {
		if (serialPortInterface != null)
			defaultInterface = serialPortInterface;
	}

	public static void setRoleDiscoverable(boolean roleDiscoverable) {
		XBee.roleDiscoverable = roleDiscoverable;
	}
}
