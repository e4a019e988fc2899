/*
 * Replacement for the absent radio-module library: the line settings of a serial port (baud rate, data bits,
 * stop bits, parity, flow control) as public fields, compared field by field.
 */
package com.pelviza.xbee;

import java.util.Objects;

public class XBeeSerialPortParameters {

	// Parity values (as jSerialComm numbers them).
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;

	// Flow control values.
	public static final int FLOW_CONTROL_NONE = 0;
	public static final int FLOW_CONTROL_HARDWARE = 1;
	public static final int FLOW_CONTROL_SOFTWARE = 2;

	public int baudrate;
	public int dataBits;
	public int stopBits;
	public int parity;
	public int flowControl;

	public XBeeSerialPortParameters(int baudrate, int dataBits, int stopBits, int parity, int flowControl) {
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	/**
	 * @return Whether hardware (RTS/CTS) flow control is selected.
	 */
	public boolean isHardwareFlowControl() {
		return flowControl == FLOW_CONTROL_HARDWARE || (flowControl > 2 && (flowControl & 0x03) != 0);
	}

	/**
	 * @return Whether software (XON/XOFF) flow control is selected.
	 */
	public boolean isSoftwareFlowControl() {
		return flowControl == FLOW_CONTROL_SOFTWARE || (flowControl > 2 && (flowControl & 0x0C) != 0);
	}

	/**
	 * @return A compact text such as "9600/8/N/1/N".
	 */
	public String toShortString() {
		String parityText;
		switch (parity) {
		case PARITY_ODD:
			parityText = "O";
			break;
		case PARITY_EVEN:
			parityText = "E";
			break;
		case PARITY_MARK:
			parityText = "M";
			break;
		case PARITY_SPACE:
			parityText = "S";
			break;
		default:
			parityText = "N";
		}
		String flowText = isHardwareFlowControl() ? "H" : isSoftwareFlowControl() ? "S" : "N";
		return baudrate + "/" + dataBits + "/" + parityText + "/" + stopBits + "/" + flowText;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof XBeeSerialPortParameters))
			return false;
		XBeeSerialPortParameters other = (XBeeSerialPortParameters) obj;
		return baudrate == other.baudrate && dataBits == other.dataBits && stopBits == other.stopBits
				&& parity == other.parity && flowControl == other.flowControl;
	}

	@Override
	public int hashCode() {
		return Objects.hash(baudrate, dataBits, stopBits, parity, flowControl);
	}

	@Override
	public String toString() {
		return "Baud rate: " + baudrate + ", Data bits: " + dataBits + ", Stop bits: " + stopBits + ", Parity: "
				+ parity + ", Flow control: " + flowControl;
	}
}
