package com.pelviza.xstudio.app.models;

import java.util.HashMap;

/**
 * Enumerates the available gateway XBee communication types.
 *
 * <p>Each type represents a supported transport protocol used to
 * communicate with a gateway.</p>
 *
 * <p>This enum also provides helper methods to obtain types either by
 * their identifier or by their code constant.</p>
 */
public enum GatewayXBeeCommType {
	
	/** 
	 * MQTT communication type identifier constant.
	 * 
	 * @see #MQTT
	 */
	MQTT(1, "MQTT"),

	/**
	 * SSH communication type identifier constant.
	 * 
	 * @see #SSH
	 */
	SSH(2, "SSH"),
	
	/**
	 * Cloud communication type identifier constant.
	 * 
	 * @see #CLOUD
	 */
	CLOUD(3, "Cloud"),

	/**
	 * Unknown communication type identifier constant.
	 * 
	 * @see #UNKNOWN
	 */
	UNKNOWN(255, "Unknown");

	/**
	 * Current lookup table to obtain {@link GatewayXBeeCommType} by code.
	 */
	private static HashMap<Integer, GatewayXBeeCommType> lookupTable = new HashMap<>();
	
	static {
		// The map is filled once at class load, keyed by code. The declaration of lookupTable must
		// stay above this block.
		for (GatewayXBeeCommType type: values()) {
			lookupTable.put(type.getCode(), type);
		}
	}
	
	// Variables.
	private int code;
	private String id;

	/**
	 * Creates a communication type with the given code and identifier.
	 *
	 * @param code The communication type code.
	 * @param id The communication type identifier.
	 */
	private GatewayXBeeCommType(int code, String id) {
		this.code = code;
		this.id = id;
	}

	/**
	 * Returns the communication type code.
	 * 
	 * @return The communication type code.
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Returns the communication type ID.
	 * 
	 * @return The communication type ID.
	 */
	public String getID() {
		return id;
	}
	
	/**
	 * Returns the communication type associated with the given ID.
	 *
	 * @param id The communication type ID.
	 * @return The corresponding {@link GatewayXBeeCommType} or {@code null} if no match is found.
	 */
	public static GatewayXBeeCommType get(String id) {
		for (GatewayXBeeCommType type: values()) {
			// The match is exact and case-sensitive, and a null id matches nothing.
			if (type.getID().equals(id))
				return type;
		}
		return null;
	}
	
	
	/**
	 * Returns the communication type associated with the given code.
	 *
	 * @param code The communication type code.
	 * @return The corresponding {@link GatewayXBeeCommType} or {@code null} if no match is found.
	 */
	public static GatewayXBeeCommType get(int code) {
		// An unmatched code gives null, not UNKNOWN.
		return lookupTable.get(code);
	}
}
