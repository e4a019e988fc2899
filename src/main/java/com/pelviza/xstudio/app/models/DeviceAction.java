package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

/**
 * Enumerates the possible actions that can be performed over an XCTU device.
 */
public enum DeviceAction {

	/**
	 * Device action for configuration
	 */
	SETTINGS(AppCapability.SETTINGS, "resources/graphics/actions/settings.png",
			XStudioAddon.getBundle().getString("devices.tooltip.settings")),
	/**
	 * Device action for firmware update
	 */
	FIRMWARE(AppCapability.FIRMWARE_UPDATE, "resources/graphics/actions/firmware.png",
			XStudioAddon.getBundle().getString("devices.tooltip.firmware")),
	/**
	 * Device action for console
	 */
	CONSOLE(AppCapability.CONSOLE, "resources/graphics/actions/console.png",
			XStudioAddon.getBundle().getString("devices.tooltip.console")),
	/**
	 * Device action for file system navigation
	 */
	FILESYSTEM(AppCapability.FILESYSTEM, "resources/graphics/actions/filesystem.png",
			XStudioAddon.getBundle().getString("devices.tooltip.filesystem")),
	/**
	 * Device action for the terminal
	 */
	TERMINAL(AppCapability.TERMINAL, "resources/graphics/actions/terminal.png",
			XStudioAddon.getBundle().getString("devices.tooltip.terminal")),
	/**
	 * Device action for recovery
	 */
	RECOVERY(AppCapability.RECOVERY, "resources/graphics/actions/recovery.png",
			XStudioAddon.getBundle().getString("devices.tooltip.recovery")),
	/**
	 * Device action for network topology
	 */
	NWK_TOPOLOGY(AppCapability.NETWORK_TOPOLOGY, "resources/graphics/actions/settings.png",
			XStudioAddon.getBundle().getString("devices.tooltip.nwk_topology")),
	/**
	 * Device action for network update
	 */
	NWK_UPDATE(AppCapability.NETWORK_UPDATE, "resources/graphics/actions/firmware.png",
			XStudioAddon.getBundle().getString("devices.tooltip.nwk_update")),
	/**
	 * Device action for layout computer
	 */
	LAYOUT_COMPUTER(AppCapability.LAYOUT_COMPUTER, "resources/graphics/actions/layout_computer.png",
			XStudioAddon.getBundle().getString("devices.tooltip.layout_computer")),
	/**
	 * Device action for layout cloud
	 */
	LAYOUT_CLOUD(AppCapability.LAYOUT_CLOUD, "resources/graphics/actions/layout_cloud.png",
			XStudioAddon.getBundle().getString("devices.tooltip.layout_cloud"));

	// Variables.
	private AppCapability id;
	/**
	 * Image paths may be shared: topology reuses the settings image and update the firmware image.
	 */
	private String imagePath;
	private String tooltipText;

	// Look-up table.
	private static HashMap<AppCapability, DeviceAction> lookupTable = new HashMap<>();

	// Load look-up table.
	static {
		// Keyed by capability; if two actions shared one, the later declared would replace the
		// earlier.
		for (DeviceAction action : DeviceAction.values())
			lookupTable.put(action.getID(), action);
	}

	/**
	 * Obtains the device action that corresponds to the given capability.
	 * 
	 * @param appCapability Capability of the required device action.
	 * 
	 * @return The device action that corresponds to the given capability.
	 */
	public static DeviceAction get(AppCapability appCapability) {
		// Linear scan in declaration order; null when no action has the capability.
		for (DeviceAction action : DeviceAction.values())
			if (action.getID() == appCapability)
				return action;
		return null;
	}

	/**
	 * Constructor for an enum type.
	 * 
	 * @param id The action ID.
	 * @param imagePath The image path for the action graphic.
	 * @param text The text to display as tooltip when hovering the action item.
	 */
	DeviceAction(AppCapability id, String imagePath, String text) {
		// Tooltip text is read from the bundle once, when the enum is first loaded, so later
		// bundle changes are not seen.
		this.id = id;
		this.imagePath = imagePath;
		this.tooltipText = text;
	}

	/**
	 * Getter for the id of this item.
	 * 
	 * @return The ID of this item.
	 */
	public AppCapability getID() {
		return this.id;
	}

	/**
	 * Getter for the image path.
	 * 
	 * @return The image path.
	 */
	public String getImagePath() {
		return this.imagePath;
	}

	/**
	 * Getter for the action tooltip text.
	 * 
	 * @return The action tooltip text.
	 */
	public String getTooltipText() {
		return this.tooltipText;
	}

}
