/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * When a modem version note is shown: always, or only when upgrading or downgrading to that version.
 */
package com.pelviza.xctung.firmware.models;

public enum DisplayPolicy {
	ALWAYS,
	UPGRADE,
	DOWNGRADE;

	/**
	 * @return The policy named by the text (case ignored), ALWAYS when unknown.
	 */
	public static DisplayPolicy fromText(String text) {
		for (DisplayPolicy policy : values())
			if (policy.name().equalsIgnoreCase(text))
				return policy;
		return ALWAYS;
	}
}
