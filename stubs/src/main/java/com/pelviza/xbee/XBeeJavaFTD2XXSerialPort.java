/*
 * Replacement for the absent radio-module library: a serial port of an FTDI USB adapter (as on
 * multi-programmer boards), opened through jSerialComm like any other port. Its port listing also holds the
 * ports of the stand-in multi-programmer boards named by the system property standin.multiprogrammer.boards (comma
 * list of board serials starting with "FT"; no property, no boards): a board's two FTDI chips end in 0 and 1 and
 * each has the UARTs A to D (D drives the LEDs), e.g. FTSTANDIN0A to FTSTANDIN1D.
 */
package com.pelviza.xbee;

import java.util.ArrayList;

import com.fazecast.jSerialComm.SerialPort;

public class XBeeJavaFTD2XXSerialPort extends XBeeSerialPort {

	private static final int FTDI_VENDOR_ID = 0x0403;
	public static final String STANDIN_BOARDS_PROPERTY = "standin.multiprogrammer.boards";
	private static final String STANDIN_BOARD_DESCRIPTION = "XBee Multi Programmer";

	public XBeeJavaFTD2XXSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}

	/**
	 * @return The ports of the stand-in boards and of the FTDI adapters on this machine, described by their USB
	 *         product text.
	 */
	public static ArrayList<XBee.PortInfo> listSerialPortsInfo() {
		ArrayList<XBee.PortInfo> ports = new ArrayList<>();
		for (String board : System.getProperty(STANDIN_BOARDS_PROPERTY, "").split(","))
			if (!board.isBlank())
				for (String chip : new String[] {"0", "1"})
					for (String uart : new String[] {"A", "B", "C", "D"})
						ports.add(new XBee.PortInfo(board.trim() + chip + uart, STANDIN_BOARD_DESCRIPTION));
		for (SerialPort sp : XBee.commPorts()) {
			if (sp.getVendorID() == FTDI_VENDOR_ID)
				ports.add(new XBee.PortInfo(sp.getSystemPortName(), sp.getPortDescription()));
		}
		return ports;
	}
}
