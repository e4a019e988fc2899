/*
 * Names the two actions a configuration dependence can take on a setting, each keyed by the
 * lowercase string used in the metaprofile data; get(String) finds the action through a table
 * built once in the static block.
 */
package com.pelviza.xstudio.app.models.metaprofile;

import java.util.HashMap;

public enum QSConfigurationDependenceAction {

	SET_ENABLED_TRUE("set_enabled_true",
			"Dependence modifies the enablement status of a setting."),
	SET_ENABLED_FALSE("set_enabled_false",
			"Dependence modifies the enablement status of a setting.");

	private String name;
	private String description;

	private static HashMap<String, QSConfigurationDependenceAction> lookupTable = new HashMap<>();
	static {
		for (QSConfigurationDependenceAction action : QSConfigurationDependenceAction.values())
			lookupTable.put(action.getName(), action);
	}

	/**
	 * Constructor.
	 *
	 * @param name
	 * @param description
	 */
	private QSConfigurationDependenceAction(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Looks up the exact key, so any other string, a change in case, or null returns null.
	 */
	public static QSConfigurationDependenceAction get(String name) {
		return lookupTable.get(name);
	}

}
