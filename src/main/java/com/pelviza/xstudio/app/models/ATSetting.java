package com.pelviza.xstudio.app.models;

import java.util.HashMap;

/**
 * This enumerated type lists AT settings.
 *
 */
public enum ATSetting {

	AT_AP("AP", "API Enable"),
	AT_FR("FR", "Force Reset"),
	AT_NI("NI", "Node Identifier")

	;

	// Variables.

	private String id;
	private String description;

	/**
	 * Maps each AT command ID to its setting. get returns null for an ID not listed here.
	 */
	private static HashMap<String, ATSetting> lookupTable = new HashMap<String, ATSetting>();

	// Initialize
	static {
		// Filled once when the enum loads. IDs must stay unique, or a later constant replaces an
		// earlier one.
		for (ATSetting setting : ATSetting.values()) {
			lookupTable.put(setting.getID(), setting);
		}
	}

	// Constructors

	/**
	 * Constructor.
	 * 
	 * @param id Setting ID.
	 * @param description Setting description.
	 */
	private ATSetting(String id, String description) {
		this.id = id;
		this.description = description;
	}

	// Methods.

	/**
	 * Returns the setting ID.
	 * 
	 * @return The setting ID.
	 */
	public String getID() {
		return this.id;
	}

	/**
	 * Returns the setting description.
	 * 
	 * @return The setting description.
	 */
	public String getDescription() {
		return this.description;
	}

	public static ATSetting get(String id) {
		return lookupTable.get(id);
	}

}
