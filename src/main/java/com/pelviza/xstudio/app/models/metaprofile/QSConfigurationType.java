/*
 * Lists the control kinds a quick-settings configuration can have, each tied to its string ID.
 */
package com.pelviza.xstudio.app.models.metaprofile;

import java.util.HashMap;

public enum QSConfigurationType {

	TEXT("text"),
	CHECKBOX("checkbox"),
	COMBO("combo");

	private String id;

	private static HashMap<String, QSConfigurationType> lookupTable = new HashMap<>();
	static {
		for (QSConfigurationType type : QSConfigurationType.values())
			lookupTable.put(type.getID(), type);
	}

	/**
	 * Constructor.
	 *
	 * @param id
	 */
	private QSConfigurationType(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	/**
	 * Scans all values comparing IDs; with no match it returns null, for example get("Text"),
	 * because the comparison is case-sensitive.
	 */
	public static QSConfigurationType get(String id) {
		for (QSConfigurationType action : QSConfigurationType.values())
			if (action.getID().equals(id))
				return action;
		return null;
	}

}
