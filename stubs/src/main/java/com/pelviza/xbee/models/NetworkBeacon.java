/*
 * Replacement for the absent radio library (com.pelviza.xbee): one network heard during an active scan: extended
 * PAN ID, channel, RSSI and whether it allows joining.
 */
package com.pelviza.xbee.models;

import com.pelviza.xbee.utils.HexUtils;

public class NetworkBeacon {

	private final byte[] extendedPan;
	private final int channel;
	private final int rssi;
	private final boolean allowsJoining;

	public NetworkBeacon(byte[] extendedPan, int channel, int rssi, boolean allowsJoining) {
		this.extendedPan = extendedPan == null ? new byte[0] : extendedPan.clone();
		this.channel = channel;
		this.rssi = rssi;
		this.allowsJoining = allowsJoining;
	}

	public byte[] getExtendedPan() {
		return extendedPan.clone();
	}

	public int getChannel() {
		return channel;
	}

	/** Signal strength in dBm (negative). */
	public int getRssi() {
		return rssi;
	}

	public boolean allowsJoining() {
		return allowsJoining;
	}

	@Override
	public String toString() {
		return String.format("%s (channel %s, %d dBm%s)", HexUtils.byteArrayToHexString(extendedPan),
				HexUtils.integerToHexString(channel, 1), rssi, allowsJoining ? ", joinable" : "");
	}
}
