/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): serial flow control. The value is the
 * XBeeSerialPortParameters.flowControl code (0 none, 1 RTS/CTS, 2 XON/XOFF); toString() and getDescription() give
 * the same text, which the discovery preferences store.
 */
package com.pelviza.xctung.xbee.models.serial;

public enum FlowControl {

	NONE(0, "None"),
	HARDWARE(1, "Hardware"),
	SOFTWARE(2, "Software");

	private final int value;
	private final String description;

	FlowControl(int value, String description) {
		this.value = value;
		this.description = description;
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the flow control with the given code, or {@code NONE} for an unknown code.
	 */
	public static FlowControl get(int value) {
		for (FlowControl flowControl : values()) {
			if (flowControl.value == value)
				return flowControl;
		}
		return NONE;
	}

	@Override
	public String toString() {
		return description;
	}
}
