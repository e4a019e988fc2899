package com.pelviza.xstudio.app.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each constant carries a numeric id, a display name and two image paths. COLLAPSATOR and UNKNOWN
 * have no images, so both paths are null for them.
 */
public enum TabType {
	
	/**
	 * Tab type collapsator.
	 */
	COLLAPSATOR		(0, "Collapsator", null, null),
	/**
	 * Tab type device.
	 */
	DEVICE 			(1, "Device", "resources/graphics/obj24/tab_device.png", "resources/graphics/obj16/dlg_device.png"),
	/**
	 * Tab type tool.
	 */
	TOOL			(2, "Tool", "resources/graphics/obj24/tab_tool.png", "resources/graphics/obj16/dlg_tool.png"),
	/**
	 * Tab type quick setup.
	 */
	QUICK_SETUP		(3, "Quick Setup", "resources/graphics/obj24/tab_quick_setup.png", "resources/graphics/obj16/dlg_quick_setup.png"),
	/**
	 * Tab type welcome.
	 */
	WELCOME			(4, "Welcome", "resources/graphics/obj24/tab_welcome.png", "resources/graphics/obj16/dlg_welcome.png"),
	
	/**
	 * Tab type unknown.
	 */
	UNKNOWN				(-1, "Unknown", null, null);
	
	private int 		id;
	
	private String 		tabTypeName;
	private String 		tabImagePath;
	private String 		dialogImagePath;
	
	/**
	 * Keyed by id. If two constants shared an id, the one declared later would replace the earlier
	 * one.
	 */
	private static HashMap<Integer, TabType> lookupTable = new HashMap<>();

	static {
		for (TabType type : TabType.values()) {
			lookupTable.put(type.getID(), type);
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param id - Tab type id.
	 * @param tabTypeName - Tab type Name.
	 * @param tabImagePath - Tab type image path.
	 * @param dialogImagePath - Tab type dialog image path.
	 */
	TabType(int id, String tabTypeName, String tabImagePath, String dialogImagePath) {
		this.id 	 				= id;
		this.tabTypeName 			= tabTypeName;
		this.tabImagePath 			= tabImagePath;
		this.dialogImagePath 		= dialogImagePath;
	}
	
	public int getID() {
		return id;
	}
	public String getTabTypeName() {
		return tabTypeName;
	}

	/**
	 * Returns tab image path for device tabs.
	 * 
	 * @param deviceInfo - DigiDevice
	 * @return string - String with the tab type image path.
	 */
	public String getTabImagePath(DigiDevice deviceInfo) {
		// For the three device kinds a fixed path is returned whatever the constant is. Any other
		// device, including null, falls back to this constant's own path, which may be null.
		if (deviceInfo instanceof LocalXBeeModule) {
			return "resources/graphics/obj24/tab_device.png";
		}
		else if (deviceInfo instanceof RemoteXBeeModule) {
			return "resources/graphics/obj24/tab_network_device.png";
		}
		else if (deviceInfo instanceof CloudXBeeModule) {
			return "resources/graphics/obj24/tab_cloud_device.png";
		}
		else return this.tabImagePath;
	}
	
	/**
	 * Returns dialog image path for device tabs.
	 * 
	 * @param deviceInfo - DigiDevice
	 * @return string - String with the dialog type image path.
	 */
	public String getDialogImagePath(DigiDevice deviceInfo) {
		// Device kinds get the same paths as getTabImagePath, not this constant's dialog path.
		if (deviceInfo instanceof LocalXBeeModule) {
			return "resources/graphics/obj24/tab_device.png";
		}
		else if (deviceInfo instanceof RemoteXBeeModule) {
			return "resources/graphics/obj24/tab_network_device.png";
		}
		else if (deviceInfo instanceof CloudXBeeModule) {
			return "resources/graphics/obj24/tab_cloud_device.png";
		}
		else return this.dialogImagePath;
	}
	
	/**
	 * Returns null, not UNKNOWN, for an id that matches no constant. -1 returns UNKNOWN.
	 */
	public static TabType get(int id) {
		for (TabType type : TabType.values()) {
			if (type.getID() == id)
				return type;
		}
		
		return null;
	}
	
	/**
	 * Returns a list of device categories associated to the given tab type.
	 * 
	 * @param tabTypeId - Tab type.
	 * @return List - list of device categories.
	 */
	public static List<DeviceCategory> getDeviceCategories(TabType tabTypeId) {
		// Matches on the numeric id and returns an empty list when no category uses it. A null
		// argument throws NullPointerException.
		List<DeviceCategory> categories = new ArrayList<>();
		
		for (DeviceCategory category : DeviceCategory.values()) {
			if (category.getTabTypeId() == tabTypeId.getID())
				categories.add(category);
		} 
		return categories;
	}
	
}
