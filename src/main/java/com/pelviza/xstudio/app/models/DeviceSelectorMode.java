package com.pelviza.xstudio.app.models;

import java.util.HashMap;

/**
 * Enumerates the different available mode of the Device selector.
 * 
 */
public enum DeviceSelectorMode {
	
	GRAPH(0, "graph"),
	TABLE(1, "table"),
	MAP(2, "map");
	
	// Variables.
	private int id;
	private String name;
	
	/**
	 * Lookup table of device selector modes by ID.
	 */
	private static HashMap<Integer, DeviceSelectorMode> lookupTable = new HashMap<>();
	static {
		for (DeviceSelectorMode mode : values()) 
			lookupTable.put(mode.getID(), mode);
	}
	
	DeviceSelectorMode(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getID() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Any ID outside 0-2 finds no entry and returns null.
	 */
	public static DeviceSelectorMode get(int id) {
		return lookupTable.get(id);
	}
}
