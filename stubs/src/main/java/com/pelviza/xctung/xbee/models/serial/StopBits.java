/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): serial stop bits. The value is the
 * number of stop bits as held in XBeeSerialPortParameters.stopBits; the description parses as a number.
 */
package com.pelviza.xctung.xbee.models.serial;

public enum StopBits {

	SB_1(1),
	SB_2(2);

	private final int value;

	StopBits(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return String.valueOf(value);
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
