/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Bootloader family of a newer-hardware firmware; selects the bootloader file a definition names.
 */
package com.pelviza.xctung.firmware.models;

public enum XBee3BootloaderType {
	STANDARD,
	SECURE;

	/**
	 * @return The type named by the text (case ignored), STANDARD when unknown or null.
	 */
	public static XBee3BootloaderType fromText(String text) {
		for (XBee3BootloaderType type : values())
			if (type.name().equalsIgnoreCase(text))
				return type;
		return STANDARD;
	}
}
