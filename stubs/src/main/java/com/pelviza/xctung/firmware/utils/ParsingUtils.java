/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Hex text and number conversions used by the settings pages and the frames generator (upper-case hex).
 */
package com.pelviza.xctung.firmware.utils;

import java.math.BigInteger;

public class ParsingUtils {

	private ParsingUtils() {
	}

	public static String byteArrayToHexString(byte[] bytes) {
		return bytes == null ? "" : byteArrayToHexString(bytes, 0, bytes.length);
	}

	public static String byteArrayToHexString(byte[] bytes, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		int end = Math.min(bytes.length, offset + length);
		for (int i = Math.max(0, offset); i < end; i++)
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		return sb.toString();
	}

	/**
	 * @return The big-endian value of the bytes (the last four count).
	 */
	public static int byteArrayToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes)
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	/**
	 * @return The value of the hex text (an optional 0x prefix allowed); zero for an empty text.
	 */
	public static BigInteger getBigInt(String hex) {
		String text = strip(hex);
		return text.isEmpty() ? BigInteger.ZERO : new BigInteger(text, 16);
	}

	/**
	 * @throws NumberFormatException If the text is no hex number.
	 */
	public static int hexStringToInt(String hex) {
		String text = strip(hex);
		if (text.isEmpty())
			throw new NumberFormatException("Empty hex value");
		return (int) Long.parseLong(text, 16);
	}

	/**
	 * @return The value as upper-case hex, zero-padded to {@code numBytes} bytes (two digits a byte).
	 */
	public static String integerToHexString(int value, int numBytes) {
		String hex = Integer.toHexString(value).toUpperCase();
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length(); i < numBytes * 2; i++)
			sb.append('0');
		return sb.append(hex).toString();
	}

	/**
	 * @return Whether the text is hexadecimal digits, with or without a 0x prefix (range limits carry one).
	 */
	public static boolean isHexadecimal(String text) {
		return text != null && text.matches("(0[xX])?[0-9a-fA-F]+");
	}

	private static String strip(String hex) {
		String text = hex == null ? "" : hex.trim();
		if (text.toLowerCase().startsWith("0x"))
			text = text.substring(2);
		return text;
	}
}
