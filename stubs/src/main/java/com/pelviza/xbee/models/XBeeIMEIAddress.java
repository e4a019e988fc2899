/*
 * Replacement for the absent radio library (com.pelviza.xbee): the IMEI of a cellular module (15 decimal digits),
 * compared by value.
 */
package com.pelviza.xbee.models;

public final class XBeeIMEIAddress {

	private final String imei;

	/**
	 * Builds the address from decimal text; shorter values are left-padded with zeros to 15 digits.
	 */
	public XBeeIMEIAddress(String imei) {
		if (imei == null)
			throw new NullPointerException("IMEI cannot be null.");
		String digits = imei.trim();
		if (digits.isEmpty() || digits.length() > 15 || !digits.chars().allMatch(Character::isDigit))
			throw new IllegalArgumentException("Invalid IMEI: " + imei);
		this.imei = "0".repeat(15 - digits.length()) + digits;
	}

	/**
	 * Builds the address from the BCD bytes a module answers (two digits a byte).
	 */
	public XBeeIMEIAddress(byte[] bcd) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bcd)
			sb.append((b >> 4) & 0x0F).append(b & 0x0F);
		String digits = sb.toString().replaceFirst("^0+(?=\\d{15})", "");
		this.imei = digits.length() > 15 ? digits.substring(digits.length() - 15) : "0".repeat(15 - digits.length()) + digits;
	}

	public String getValue() {
		return imei;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBeeIMEIAddress && ((XBeeIMEIAddress) obj).imei.equals(imei);
	}

	@Override
	public int hashCode() {
		return imei.hashCode();
	}

	@Override
	public String toString() {
		return imei;
	}
}
