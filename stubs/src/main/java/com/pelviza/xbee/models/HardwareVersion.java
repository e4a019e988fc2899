/*
 * Replacement for the absent radio library (com.pelviza.xbee): value object for a module's hardware-version code
 * (the high byte of its HV value, e.g. "4A" gives 74); one shared instance per code.
 */
package com.pelviza.xbee.models;

import java.util.concurrent.ConcurrentHashMap;

public final class HardwareVersion {

	private static final ConcurrentHashMap<Integer, HardwareVersion> CACHE = new ConcurrentHashMap<>();

	private final int value;
	private final String description;

	private HardwareVersion(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the hardware version for the code; codes of no known family get the description "Unknown".
	 */
	public static HardwareVersion get(int value) {
		if (value < 0)
			throw new IllegalArgumentException("Hardware version cannot be negative.");
		return CACHE.computeIfAbsent(value, v -> {
			HardwareVersionEnum hv = HardwareVersionEnum.get(v);
			return new HardwareVersion(v, hv != null ? hv.getDescription() : "Unknown");
		});
	}

	/**
	 * Returns the hardware version for the code with the given description.
	 */
	public static HardwareVersion get(int value, String description) {
		return new HardwareVersion(value, description);
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HardwareVersion && ((HardwareVersion) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("%02X - %s", value, description);
	}
}
