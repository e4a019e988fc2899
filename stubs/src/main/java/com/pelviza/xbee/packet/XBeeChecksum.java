/*
 * Replacement for the absent radio library (com.pelviza.xbee): the API frame checksum: 0xFF minus the low byte of
 * the sum of the frame-data bytes (those between the length field and the checksum).
 */
package com.pelviza.xbee.packet;

public class XBeeChecksum {

	private int sum;

	public void add(int value) {
		sum += value & 0xFF;
	}

	public void add(byte value) {
		sum += value & 0xFF;
	}

	public void add(byte[] data) {
		if (data == null)
			return;
		for (byte b : data)
			add(b);
	}

	public void reset() {
		sum = 0;
	}

	/** The checksum byte (0..255) of the bytes added so far. */
	public int generate() {
		return 0xFF - (sum & 0xFF);
	}

	/** Whether the bytes added so far, checksum included, make a valid frame (their low byte sums to 0xFF). */
	public boolean validate() {
		return (sum & 0xFF) == 0xFF;
	}
}
