/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A note shown when the user picks a cellular modem firmware version.
 */
package com.pelviza.xctung.firmware.models;

public class ModemVersionNote {

	private final String text;
	private final DisplayPolicy display;

	public ModemVersionNote(String text, DisplayPolicy display) {
		this.text = text;
		this.display = display;
	}

	public String getText() {
		return text;
	}

	public DisplayPolicy getDisplay() {
		return display;
	}
}
