/*
 * Maps three lowercase string ids to device types through a static lookup map that is filled once
 * from values() when the class initializes.
 */
package com.pelviza.xstudio.app.models;

import java.util.HashMap;

public enum DigiDeviceType {
	XBEE("xbee"),
	GATEWAY("gateway"),
	MULTI_PROGRAMMER("multiprogrammer");
	
	// Variables.
	private String id;
	
	/**
	 * Lookup table of device types by ID.
	 */
	private static HashMap<String, DigiDeviceType> lookupTable = new HashMap<>();
	static {
		for (DigiDeviceType type : values()) 
			lookupTable.put(type.getID(), type);
	}
	
	DigiDeviceType(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}
	
	/**
	 * Returns null for an unknown or null id.
	 */
	public static DigiDeviceType get(String id) {
		return lookupTable.get(id);
	}
}
