/*
 * Replacement for the absent commons library (com.pelviza.commons): the identifier of a device registered
 * in a remote-manager account (text such as 00010000-00000000-03526561-00123456), compared ignoring case.
 */
package com.pelviza.commons;

public class DeviceID {

	private final String id;

	public DeviceID(String id) {
		if (id == null || id.trim().isEmpty())
			throw new IllegalArgumentException("Device ID cannot be empty.");
		this.id = id.trim().toUpperCase();
	}

	/**
	 * @return The device-specific part of the ID (its last two groups, "03526561-00123456").
	 */
	public String toShortString() {
		String[] groups = id.split("-");
		return groups.length <= 2 ? id : groups[groups.length - 2] + "-" + groups[groups.length - 1];
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DeviceID && ((DeviceID) obj).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
