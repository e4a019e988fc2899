/*
 * Replacement for the absent radio library (com.pelviza.xbee): the 8-byte (64-bit) module address, compared by
 * value and written as 16 upper-case hex digits.
 */
package com.pelviza.xbee.models;

import java.util.Arrays;

import com.pelviza.xbee.utils.HexUtils;

public final class XBee64BitAddress {

	/** The 64-bit address of the coordinator. */
	public static final XBee64BitAddress COORDINATOR_ADDRESS = new XBee64BitAddress("0000000000000000");
	/** The 64-bit broadcast address. */
	public static final XBee64BitAddress BROADCAST_ADDRESS = new XBee64BitAddress("000000000000FFFF");
	/** The address used when the 64-bit address is not known. */
	public static final XBee64BitAddress UNKNOWN_ADDRESS = new XBee64BitAddress("FFFFFFFFFFFFFFFF");

	private final byte[] address = new byte[8];

	/**
	 * Builds the address from up to 8 bytes (fewer are right-aligned).
	 */
	public XBee64BitAddress(byte[] address) {
		if (address == null)
			throw new NullPointerException("Address cannot be null.");
		if (address.length > 8)
			throw new IllegalArgumentException("Address cannot contain more than 8 bytes.");
		System.arraycopy(address, 0, this.address, 8 - address.length, address.length);
	}

	/**
	 * Builds the address from hex text ("0013A20041000001", optional "0x" prefix, up to 16 digits).
	 */
	public XBee64BitAddress(String address) {
		this(parse(address));
	}

	private static byte[] parse(String address) {
		if (address == null)
			throw new NullPointerException("Address cannot be null.");
		String hex = address.trim().replace(" ", "").replace(":", "").replace("-", "");
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.isEmpty() || hex.length() > 16 || !HexUtils.isHexString(hex))
			throw new IllegalArgumentException("Invalid 64-bit address: " + address);
		return HexUtils.hexStringToByteArray(hex);
	}

	/** Returns the 64-bit broadcast address. */
	public static XBee64BitAddress BroadcastAddress() {
		return BROADCAST_ADDRESS;
	}

	public byte[] getValue() {
		return address.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBee64BitAddress && Arrays.equals(address, ((XBee64BitAddress) obj).address);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}

	@Override
	public String toString() {
		return HexUtils.byteArrayToHexString(address);
	}
}
