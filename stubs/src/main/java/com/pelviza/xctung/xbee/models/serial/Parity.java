/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): serial parity. The value is the
 * XBeeSerialPortParameters.parity code (0 none, 1 odd, 2 even, 3 mark, 4 space); toString() and getDescription()
 * give the same text, which the discovery preferences store.
 */
package com.pelviza.xctung.xbee.models.serial;

public enum Parity {

	NONE(0, "None"),
	ODD(1, "Odd"),
	EVEN(2, "Even"),
	MARK(3, "Mark"),
	SPACE(4, "Space");

	private final int value;
	private final String description;

	Parity(int value, String description) {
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
	 * Returns the parity with the given code, or {@code NONE} for an unknown code.
	 */
	public static Parity get(int value) {
		for (Parity parity : values()) {
			if (parity.value == value)
				return parity;
		}
		return NONE;
	}

	@Override
	public String toString() {
		return description;
	}
}
