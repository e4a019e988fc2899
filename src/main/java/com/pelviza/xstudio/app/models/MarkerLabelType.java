/*
 * Enumerates marker label choices, each pairing a fixed integer id with a description read from
 * the add-on resource bundle when the enum class initializes; get(int) maps a stored id back to
 * its constant.
 */
package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

/**
 * Possible marker label types.
 * 
 *
 */
public enum MarkerLabelType {

	/**
	 * Descriptions are resolved once here, so a bundle missing any of these keys makes enum
	 * initialization fail.
	 */
	ALL(0, XStudioAddon.getBundle().getString("preferences.network_appearance.marker_type.all")),
	ADDRESS(1, XStudioAddon.getBundle().getString("preferences.network_appearance.marker_type.address")),
	NODE_ID(2, XStudioAddon.getBundle().getString("preferences.network_appearance.marker_type.node_id")),
	NOTHING(3, XStudioAddon.getBundle().getString("preferences.network_appearance.marker_type.nothing"));
	
	private int id;
	private String description;
	
	private static HashMap<Integer, MarkerLabelType> lookupTable = new HashMap<>();
	
	static {
		for (MarkerLabelType type : MarkerLabelType.values())
			lookupTable.put(type.getId(), type);
	}
	
	private MarkerLabelType(int id, String description) {
		this.id = id;
		this.description = description;
	}
	
	public int getId() {
		return id;
	}
	
	public String getDescription() {
		return description;
	}

	public static MarkerLabelType get(int id) {
		for (MarkerLabelType type : values()) {
			if (type.getId() == id)
				return type;
		}
		// Any id outside 0 to 3 falls back to ALL, so get(7) returns ALL rather than null.
		return ALL;
	}
}
