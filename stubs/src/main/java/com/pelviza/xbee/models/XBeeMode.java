/*
 * Replacement for the absent radio library (com.pelviza.xbee): the operating modes; the ids are the values of the
 * module's AP setting.
 */
package com.pelviza.xbee.models;

public enum XBeeMode {

	AT(0, "Transparent mode"),
	API(1, "API mode"),
	API_ESCAPE(2, "API mode with escapes"),
	MICROPYTHON(4, "MicroPython REPL"),
	DEFAULT(-1, "Unknown");

	private final int id;
	private final String name;

	XBeeMode(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Whether frames are exchanged in this mode (API and API with escapes). */
	public boolean isApi() {
		return this == API || this == API_ESCAPE;
	}

	/** Returns the mode for an AP value, DEFAULT when none matches. */
	public static XBeeMode getById(int id) {
		for (XBeeMode mode : values()) {
			if (mode.id == id)
				return mode;
		}
		return DEFAULT;
	}

	@Override
	public String toString() {
		return name;
	}
}
