/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): serial data bits. toString() is the
 * decimal number, compared by the program with String.valueOf(XBeeSerialPortParameters.dataBits).
 */
package com.pelviza.xctung.xbee.models.serial;

public enum DataBits {

	DATA_7(7),
	DATA_8(8);

	private final int value;

	DataBits(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
