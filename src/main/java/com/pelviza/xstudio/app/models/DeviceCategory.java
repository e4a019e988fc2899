/*
 * Lists the fixed navigation categories, each with a numeric id, a display name read from the
 * add-on resource bundle, a CSS style class, an icon path and the id of its tab type. The first
 * six belong to the device tab and carry a style class and an icon. The others have empty style
 * and icon strings and map to other tab types. All bundle lookups run when the enum class
 * initializes, so a missing key throws MissingResourceException and the class fails to load.
 */
package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

/**
 * Enumerates all possible device-specific navigation row categories.
 * 
 */
public enum DeviceCategory {
	/**
	 * Ids run 0 to 9 in declaration order, with UNKNOWN at -1.
	 */
	GENERAL(0, 
			XStudioAddon.getBundle().getString("device_category.general"), 
			"nav-general",
			"resources/graphics/capabilities/general.png",
			TabType.DEVICE.getID()),
	CONFIGURATION(1,
			XStudioAddon.getBundle().getString("device_category.configuration"), 
			"nav-config",
			"resources/graphics/capabilities/configuration.png",
			TabType.DEVICE.getID()),
	DIAGNOSTICS(2,
			XStudioAddon.getBundle().getString("device_category.diagnostics"), 
			"nav-diag",
			"resources/graphics/capabilities/diagnostics.png",
			TabType.DEVICE.getID()),
	DEVELOPMENT(3,
			XStudioAddon.getBundle().getString("device_category.development"), 
			"nav-dev",
			"resources/graphics/capabilities/development.png",
			TabType.DEVICE.getID()),
	NWK_GENERAL(4,
			XStudioAddon.getBundle().getString("device_category.network"), 
			"nav-network",
			"resources/graphics/capabilities/network.png",
			TabType.DEVICE.getID()),
	CLOUD(5,
			XStudioAddon.getBundle().getString("device_category.cloud"), 
			"nav-cloud",
			"resources/graphics/capabilities/cloud.png",
			TabType.DEVICE.getID()),

	/**
	 * UTILITIES and LAYOUT both map to the UNKNOWN tab type and carry empty strings in place of a
	 * style class and icon path.
	 */
	UTILITIES(6, XStudioAddon.getBundle().getString("device_category.utilities"), "", "", TabType.UNKNOWN.getID()),
	QUICK_SETUP(7, XStudioAddon.getBundle().getString("device_category.quick_setup"), "", "", TabType.QUICK_SETUP.getID()),
	WELCOME(8, XStudioAddon.getBundle().getString("device_category.welcome"), "", "", TabType.WELCOME.getID()),
	LAYOUT(9, XStudioAddon.getBundle().getString("device_category.layout"), "", "", TabType.UNKNOWN.getID()),
	/**
	 * UNKNOWN does no bundle lookup, so its name is the empty string.
	 */
	UNKNOWN(-1, "", "", "", TabType.UNKNOWN.getID());
	
	private int id;
	private String name;
	private String styleClass;
	private String imagePath;
	/**
	 * Holds the int id taken from TabType.getID(), not the TabType constant itself.
	 */
	private int tabTypeId;

	private DeviceCategory(int id, String name, String styleClass, String imagePath, int tabTypeId) {
		this.id = id;
		this.name = name;
		this.styleClass = styleClass;
		this.imagePath = imagePath;
		this.tabTypeId = tabTypeId;
	}
	
	/**
	 * Returns the ID of this device category.
	 * 
	 * @return The ID of this device category.
	 */
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getStyleClass() {
		return styleClass;
	}
	
	public String getImagePath() {
		return imagePath;
	}
	
	public int getTabTypeId() {
		return tabTypeId;
	}
}
