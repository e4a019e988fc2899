/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A text setting: a number of characters between its minimum and maximum, in its format.
 */
package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.utils.InetFormatter;

public class XBeeSettingText extends AbstractXBeeSetting {

	private final int minChars;
	private final int maxChars;
	private final Format format;

	public XBeeSettingText(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware, int minChars, int maxChars, Format format) {
		super(atCommand, name, description, defaultValue, parentCategory, ownerFirmware);
		this.minChars = minChars;
		this.maxChars = maxChars;
		this.format = format == null ? Format.ASCII : format;
	}

	@Override
	public int getType() {
		return TYPE_TEXT;
	}

	public int getMinChars() {
		return minChars;
	}

	public int getMaxChars() {
		return maxChars;
	}

	public Format getFormat() {
		return format;
	}

	@Override
	protected String checkValue(String value) {
		String text = value == null ? "" : value;
		// A lone space is how an empty text is written to a module.
		if (text.equals(" ") && minChars == 0)
			text = "";
		if (text.length() < minChars || text.length() > maxChars)
			return String.format("%s: the text must have %d to %d characters", getATCommand(), minChars, maxChars);
		if (text.isEmpty())
			return null;
		switch (format) {
			case HEX:
				if (!isHex(text))
					return getATCommand() + ": the text must be hexadecimal";
				break;
			case IPV6:
				if (!InetFormatter.isValidIPv6(text))
					return getATCommand() + ": the text must be an IPv6 address";
				break;
			case IPV4:
				if (!text.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"))
					return getATCommand() + ": the text must be an IPv4 address";
				break;
			default:
				for (char c : text.toCharArray())
					if (c < 0x20 || c > 0x7E)
						return getATCommand() + ": the text must hold printable ASCII characters only";
				break;
		}
		return null;
	}
}
