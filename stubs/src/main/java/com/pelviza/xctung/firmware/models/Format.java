/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Text format of a text setting (checked by XBeeSettingText.validateSetting).
 */
package com.pelviza.xctung.firmware.models;

public enum Format {
	ASCII("ASCII"),
	HEX("hexadecimal"),
	IPV4("IPv4"),
	IPV6("IPv6"),
	PASSWORD("password");

	private final String description;

	private Format(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return The format named by the text (case ignored), ASCII when unknown or null.
	 */
	public static Format fromText(String text) {
		for (Format format : values())
			if (format.name().equalsIgnoreCase(text))
				return format;
		return ASCII;
	}
}
