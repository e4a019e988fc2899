package com.pelviza.xstudio.app.models.metaprofile;

import java.util.HashMap;

public enum QSPostActionType {

	/**
	 * Resets the device.
	 */
	RESET("reset", "Resets the device."),

	/**
	 * Open console.
	 */
	OPEN_CONSOLE("open_console", "Opens the XBee console of the device.");

	/**
	 * Attributes
	 */
	private String id;
	private String description;

	/** lookup table */
	private static HashMap<String, QSPostActionType> lookupTable = new HashMap<String, QSPostActionType>();

	static {
		// Fills the ID table once when the enum class loads, after every constant exists. A
		// repeated ID would keep only the last constant with it.
		for (QSPostActionType element : QSPostActionType.values())
			lookupTable.put(element.getID(), element);
	}
	
	/**
	 * QSPostActionType constructor
	 * 
	 * @param id post-action ID
	 * @param description post-action description
	 */
	private QSPostActionType(final String id, final String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Retrieves the post-action ID.
	 * 
	 * @return The post-action ID.
	 */
	public String getID() {
		return this.id;
	}
	
	/**
	 * Retrieves the post-action description.
	 * 
	 * @return The post-action description.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Retrieves the {@code QSPostActionType} associated with the given id.
	 * 
	 * @param id The ID related with the {@code QSPostActionType}.
	 * 
	 * @return The {@code QSPostActionType} associated with the given ID, or
	 *         {@code null} if there is none.
	 */
	public static QSPostActionType get(String id) {
		// This is a linear, case-sensitive scan over the constants. A null or unknown ID returns
		// null rather than throwing.
		for (QSPostActionType a : QSPostActionType.values())
			if (a.getID().equals(id))
				return a;
		return null;
	}
}
