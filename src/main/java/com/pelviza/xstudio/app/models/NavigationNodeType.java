package com.pelviza.xstudio.app.models;

import java.util.HashMap;

/**
 * Navigation node kinds, each with a display ID and an icon path; ROOT_DEVICE and PERIPHERAL share
 * one icon.
 */
public enum NavigationNodeType {

	/*
	 * Enumeration of all supported navigation node types and their 
	 * information.
	 */
	ROOT_COMPUTER		("Computer",	"resources/graphics/images/navigation/pc.png"),
	ROOT_CLOUD			("Cloud",		"resources/graphics/images/navigation/remote_manager.png"),
	ROOT_DEVICE			("Device",		"resources/graphics/images/navigation/xbee.png"),
	ROOT_GATEWAY		("Gateway",		"resources/graphics/images/navigation/router.png"),
	PERIPHERAL			("Peripheral",	"resources/graphics/images/navigation/xbee.png"),
	NETWORK				("Network",		"resources/graphics/images/navigation/network.png");

	private String id;

	private String iconPath;

	/**
	 * Built once at class load. IDs must stay unique, or a later constant replaces an earlier one
	 * under the same key.
	 */
	private static HashMap<String, NavigationNodeType> lookupTable = new HashMap<>();
	static {
		for (NavigationNodeType type : NavigationNodeType.values()) {
			lookupTable.put(type.getID(), type);
		}
	}

	/**
	 * NavigationNodeType constructor.
	 * 
	 * @param id The identifier of the node type.
	 * @param iconPath The path of the icon that represents the node type.
	 */
	private NavigationNodeType(String id, String iconPath) {
		this.id = id;
		this.iconPath = iconPath;
	}

	/**
	 * Returns this node type ID.
	 * 
	 * @return The node type ID.
	 */
	public String getID() {
		return id;
	}

	/**
	 * Returns this node type icon path.
	 * 
	 * @return The node type icon path.
	 */
	public String getIconPath() {
		return iconPath;
	}

	/**
	 * Returns the node type with the given ID.
	 *
	 * @param id The ID of the node type.
	 *
	 * @return The node type with the given ID, or {@code null} if there is none.
	 */
	public static NavigationNodeType get(String id) {
		// Exact, case-sensitive match; an unknown or null ID yields null.
		return lookupTable.get(id);
	}

}
