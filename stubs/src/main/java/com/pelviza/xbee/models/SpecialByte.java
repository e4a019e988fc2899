/*
 * Replacement for the absent radio library (com.pelviza.xbee): the bytes with a meaning in API frames; in API mode 2
 * (escaped) each of them inside a frame is sent as 0x7D followed by the byte XOR 0x20.
 */
package com.pelviza.xbee.models;

public enum SpecialByte {

	ESCAPE_BYTE(0x7D),
	HEADER_BYTE(0x7E),
	XON_BYTE(0x11),
	XOFF_BYTE(0x13);

	private final byte value;

	SpecialByte(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static SpecialByte get(byte value) {
		for (SpecialByte sb : values()) {
			if (sb.value == value)
				return sb;
		}
		return null;
	}

	/** Whether the byte must be escaped in API mode 2. */
	public static boolean isSpecialByte(byte value) {
		return get(value) != null;
	}
}
