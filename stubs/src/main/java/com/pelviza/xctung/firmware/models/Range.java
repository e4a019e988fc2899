/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Allowed range of a number setting, limits as hex text with 0x prefix (e.g. 0x0 - 0xFF).
 */
package com.pelviza.xctung.firmware.models;

import java.math.BigInteger;

public class Range {

	private final String rangeMin;
	private final String rangeMax;

	public Range(String rangeMin, String rangeMax) {
		this.rangeMin = withPrefix(rangeMin);
		this.rangeMax = withPrefix(rangeMax);
	}

	public String getRangeMin() {
		return rangeMin;
	}

	public String getRangeMax() {
		return rangeMax;
	}

	BigInteger getMin() {
		return toBigInteger(rangeMin);
	}

	BigInteger getMax() {
		return toBigInteger(rangeMax);
	}

	/**
	 * @return Whether the value lies within this range, limits included.
	 */
	public boolean contains(BigInteger value) {
		return value.compareTo(getMin()) >= 0 && value.compareTo(getMax()) <= 0;
	}

	static BigInteger toBigInteger(String hex) {
		String text = hex.trim();
		if (text.toLowerCase().startsWith("0x"))
			text = text.substring(2);
		return new BigInteger(text, 16);
	}

	private static String withPrefix(String hex) {
		String text = hex.trim();
		if (!text.toLowerCase().startsWith("0x"))
			text = "0x" + text;
		return "0x" + text.substring(2).toUpperCase();
	}
}
