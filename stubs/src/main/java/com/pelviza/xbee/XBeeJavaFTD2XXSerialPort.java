/*
 * Replacement for the absent radio-module library: a serial port of an FTDI USB adapter (as on
 * multi-programmer boards), opened through jSerialComm like any other port.
 */
package com.pelviza.xbee;

import java.util.ArrayList;

import com.fazecast.jSerialComm.SerialPort;

public class XBeeJavaFTD2XXSerialPort extends XBeeSerialPort {

	private static final int FTDI_VENDOR_ID = 0x0403;

	public XBeeJavaFTD2XXSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}

	/**
	 * @return The ports of FTDI adapters on this machine, described by their USB product text.
	 */
	public static ArrayList<XBee.PortInfo> listSerialPortsInfo() {
		ArrayList<XBee.PortInfo> ports = new ArrayList<>();
		for (SerialPort sp : XBee.commPorts()) {
			if (sp.getVendorID() == FTDI_VENDOR_ID)
				ports.add(new XBee.PortInfo(sp.getSystemPortName(), sp.getPortDescription()));
		}
		return ports;
	}
}
