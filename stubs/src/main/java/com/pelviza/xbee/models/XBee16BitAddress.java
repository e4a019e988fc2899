/*
 * Replacement for the absent radio library (com.pelviza.xbee): the 2-byte (16-bit) network address, compared by
 * value and written as 4 upper-case hex digits.
 */
package com.pelviza.xbee.models;

import com.pelviza.xbee.utils.HexUtils;

public final class XBee16BitAddress {

	/** The 16-bit address of the coordinator. */
	public static final XBee16BitAddress COORDINATOR_ADDRESS = new XBee16BitAddress(0x00, 0x00);
	/** The 16-bit broadcast address; a node with it is addressed by its 64-bit address. */
	public static final XBee16BitAddress BROADCAST_ADDRESS = new XBee16BitAddress(0xFF, 0xFF);
	/** The address used when the 16-bit address is not known. */
	public static final XBee16BitAddress UNKNOWN_ADDRESS = new XBee16BitAddress(0xFF, 0xFE);

	private final byte[] address = new byte[2];

	public XBee16BitAddress(int hsb, int lsb) {
		if (hsb < 0 || hsb > 255 || lsb < 0 || lsb > 255)
			throw new IllegalArgumentException("Address bytes must be between 0 and 255.");
		address[0] = (byte) hsb;
		address[1] = (byte) lsb;
	}

	/**
	 * Builds the address from up to 2 bytes (one byte is right-aligned).
	 */
	public XBee16BitAddress(byte[] address) {
		if (address == null)
			throw new NullPointerException("Address cannot be null.");
		if (address.length > 2)
			throw new IllegalArgumentException("Address cannot contain more than 2 bytes.");
		System.arraycopy(address, 0, this.address, 2 - address.length, address.length);
	}

	/**
	 * Builds the address from hex text ("0xFFFE" or "FFFE").
	 */
	public XBee16BitAddress(String address) {
		this(parse(address));
	}

	private static byte[] parse(String address) {
		if (address == null)
			throw new NullPointerException("Address cannot be null.");
		String hex = address.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.isEmpty() || hex.length() > 4 || !HexUtils.isHexString(hex))
			throw new IllegalArgumentException("Invalid 16-bit address: " + address);
		return HexUtils.hexStringToByteArray(hex);
	}

	/** Returns the 16-bit broadcast address. */
	public static XBee16BitAddress BroadcastAddress() {
		return BROADCAST_ADDRESS;
	}

	public byte[] getValue() {
		return address.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBee16BitAddress && ((XBee16BitAddress) obj).address[0] == address[0]
				&& ((XBee16BitAddress) obj).address[1] == address[1];
	}

	@Override
	public int hashCode() {
		return ((address[0] & 0xFF) << 8) | (address[1] & 0xFF);
	}

	@Override
	public String toString() {
		return HexUtils.byteArrayToHexString(address);
	}
}
