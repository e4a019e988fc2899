package com.pelviza.xstudio.app.models.console;

import java.util.HashMap;

/**
 * Enumeration of line endings within the terminal.
 */
public enum LineEnding {
	/**
	 * IDs must stay unique, because lookupTable is keyed by ID and a duplicate would silently
	 * replace the earlier constant in get().
	 */
	CRLF(0, "CR/LF", "\r\n", "0D 0A"),
	CR(1, "CR", "\r", "0D"),
	LF(2, "LF", "\n", "0A");

	private int id;
	private String name;
	private String value;
	private String hexString;

	private static HashMap<Integer, LineEnding> lookupTable = new HashMap<>();

	static {
		// Enum constants are built before this static block runs, so values() already holds all
		// three entries.
		for (LineEnding lineEnding : LineEnding.values())
			lookupTable.put(lineEnding.getID(), lineEnding);
	}

	/**
	 * Auxiliary constructor.
	 *
	 * @param id        The LineEnding ID.
	 * @param name      The LineEnding name.
	 * @param value     The LineEnding value.
	 * @param hexString The LineEnding hexadecimal representation.
	 */
	LineEnding(int id, String name, String value, String hexString) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.hexString = hexString;
	}

	/**
	 * Retrieves the LineEnding ID.
	 *
	 * @return The LineEnding ID.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Retrieves the LineEnding name.
	 *
	 * @return The LineEnding name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Retrieves the LineEnding value.
	 *
	 * @return The LineEnding value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Retrieves the LineEnding Hex String.
	 *
	 * @return The LineEnding Hex String.
	 */
	public String getHexString() {
		return hexString;
	}

	/**
	 * Returns the LineEnding with the given ID value.
	 *
	 * @param id The LineEnding ID to retrieve.
	 *
	 * @return The LineEnding associated to the given ID. Null if it is not found.
	 */
	public static LineEnding get(int id) {
		// Returns null for any ID other than 0, 1 or 2, so callers must handle a null result.
		return lookupTable.get(id);
	}

	@Override
	public String toString() {
		return name;
	}

}
