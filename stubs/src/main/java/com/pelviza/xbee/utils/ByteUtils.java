/*
 * Replacement for the absent radio library (com.pelviza.xbee): big-endian byte/number conversions and bit helpers.
 */
package com.pelviza.xbee.utils;

public final class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * Big-endian value of up to 4 bytes (only the last 4 bytes count when more are given).
	 */
	public static int byteArrayToInt(byte[] value) {
		if (value == null)
			return 0;
		int result = 0;
		for (int i = Math.max(0, value.length - 4); i < value.length; i++)
			result = (result << 8) | (value[i] & 0xFF);
		return result;
	}

	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] shortToByteArray(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static int byteToInt(byte value) {
		return value & 0xFF;
	}

	/**
	 * Whether bit {@code bitPosition} (0 = least significant) of the value is set.
	 */
	public static boolean isBitEnabled(int value, int bitPosition) {
		if (bitPosition < 0 || bitPosition > 31)
			throw new IllegalArgumentException("Bit position must be between 0 and 31.");
		return ((value >>> bitPosition) & 0x01) == 0x01;
	}

	/**
	 * Returns the value with bit {@code bitPosition} (0 = least significant) set or cleared.
	 */
	public static int setBitEnabled(int value, int bitPosition, boolean enabled) {
		if (bitPosition < 0 || bitPosition > 31)
			throw new IllegalArgumentException("Bit position must be between 0 and 31.");
		return enabled ? value | (1 << bitPosition) : value & ~(1 << bitPosition);
	}

	/**
	 * Returns {@code length} bytes of the array starting at {@code start}.
	 */
	public static byte[] readBytes(byte[] data, int start, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, start, result, 0, length);
		return result;
	}
}
