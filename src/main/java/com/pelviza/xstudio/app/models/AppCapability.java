package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each constant's display name is read from the add-on bundle once, when this enum is first
 * loaded, so later changes to the bundle do not reach these names.
 */
public enum AppCapability {
	// General capabilities.	
	DASHBOARD(0, XStudioAddon.getBundle().getString("app_capability.dashboard"), "nav-dashboard", "resources/graphics/capabilities/general.png", DeviceCategory.GENERAL.getId(), "/com/pelviza/xstudio/app/view/device/dashboard/DeviceDashboardLayout.fxml", false, "/reference/r_dashboard.htm"),
	/**
	 * Quick actions have no style class, image, layout or help page, and they sit in the UNKNOWN
	 * category. getAppCapabilities(UNKNOWN) therefore returns them together with PROFILE_EDITOR,
	 * FRAMES_GENERATOR and UNKNOWN.
	 */
	QA_DEVICE_NAME(1, XStudioAddon.getBundle().getString("app_capability.device_name"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_POWER_MANAGEMENT(2, XStudioAddon.getBundle().getString("app_capability.power_management"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_FACTORY_DEFAULT(3, XStudioAddon.getBundle().getString("app_capability.factory_defaults"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_ROLE(4, XStudioAddon.getBundle().getString("app_capability.role"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_SECURE_SESSION(5, XStudioAddon.getBundle().getString("app_capability.secure_session"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_MODE(6, XStudioAddon.getBundle().getString("app_capability.mode"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_PORT_CONFIGURATION(7, XStudioAddon.getBundle().getString("app_capability.port_configuration"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_BLUETOOTH(8, XStudioAddon.getBundle().getString("app_capability.bluetooth"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_CLEAN_SHUTDOWN(9, XStudioAddon.getBundle().getString("app_capability.clean_shutdown"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_DEVICE_SNAPSHOT(10, XStudioAddon.getBundle().getString("app_capability.device_snapshot"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_RESET(11, XStudioAddon.getBundle().getString("app_capability.reset"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_AIRPLANE_MODE(12, XStudioAddon.getBundle().getString("app_capability.airplane_mode"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_DRM_REGISTRATION(13, XStudioAddon.getBundle().getString("app_capability.drm_registration"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_DRM_CONNECTION(14, XStudioAddon.getBundle().getString("app_capability.drm_connection"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	/**
	 * Ids are not in declaration order: the last three quick actions take 35 to 37, after
	 * FIRMWARE_EXPLORER's 34. A new constant needs the next free id, not the next position.
	 */
	QA_DIAGNOSTIC_LOGGING(35, XStudioAddon.getBundle().getString("app_capability.diagnostic_logging"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_USB_DIRECT(36, XStudioAddon.getBundle().getString("app_capability.usb_direct"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_NETWORK(37, XStudioAddon.getBundle().getString("app_capability.network"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_LOAD_CERTS(39, XStudioAddon.getBundle().getString("app_capability.load_certificates"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_RESTORE_CERTS(40, XStudioAddon.getBundle().getString("app_capability.restore_certificates"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	QA_ESIM_ACTIVATION(41, XStudioAddon.getBundle().getString("app_capability.esim_activation"), "", "", DeviceCategory.UNKNOWN.getId(), null, false, null),
	/**
	 * Ids resume at 15 here, right after QA_DRM_CONNECTION's 14.
	 */
	SETTINGS(15, XStudioAddon.getBundle().getString("app_capability.settings"), "nav-settings", "resources/graphics/capabilities/settings.png", DeviceCategory.CONFIGURATION.getId(), "/com/pelviza/xstudio/app/view/device/settings/XBeeSettings.fxml", false, "/reference/r_settings.htm"),
	FIRMWARE_UPDATE(16, XStudioAddon.getBundle().getString("app_capability.fw_update"), "nav-fw-update", "resources/graphics/capabilities/fw_update.png", DeviceCategory.CONFIGURATION.getId(), "/com/pelviza/xstudio/app/view/device/fwupdate/FirmwareUpdate.fxml", false, "/reference/r_fw_update.htm"),
	PROFILES(17, XStudioAddon.getBundle().getString("app_capability.profiles"), "nav-profiles", "resources/graphics/capabilities/profile.png", DeviceCategory.CONFIGURATION.getId(), "/com/pelviza/xstudio/app/view/device/profiles/ProfileUpdate.fxml", false, "/reference/r_profile_update.htm"),

	//NETWORK
	NETWORK_DASHBOARD(18, XStudioAddon.getBundle().getString("app_capability.dashboard"), "nav-dashboard", "resources/graphics/capabilities/general.png", DeviceCategory.NWK_GENERAL.getId(), null, false, null),
	/**
	 * NETWORK_DASHBOARD above reuses the device dashboard's label, style class and image but has
	 * no layout, so only this entry and not the dashboard opens a network page.
	 */
	NETWORK_TOPOLOGY(19, XStudioAddon.getBundle().getString("app_capability.network_topology"), "nav-nwk-viwer", "resources/graphics/capabilities/network.png", DeviceCategory.NWK_GENERAL.getId(), "/com/pelviza/xstudio/app/view/network/NetworkTopologyLayout.fxml", false, "/reference/r_network_topology.htm"),
	NETWORK_UPDATE(20, XStudioAddon.getBundle().getString("app_capability.network_update"), "nav-nwk-update", "resources/graphics/capabilities/fw_update.png", DeviceCategory.NWK_GENERAL.getId(), null, false, null),

	// DIAGNOSTICS.
	RECOVERY(21, XStudioAddon.getBundle().getString("app_capability.recovery"), "", "", DeviceCategory.DIAGNOSTICS.getId(), "/com/pelviza/xstudio/app/view/tools/xbeerecovery/XBeeRecoveryLayout.fxml", true, "/tasks/t_recovery.htm"),
	RANGE_TEST(22, XStudioAddon.getBundle().getString("app_capability.range_test"), "nav-range-test", "resources/graphics/capabilities/range_test.png", DeviceCategory.DIAGNOSTICS.getId(), "/com/pelviza/xstudio/app/view/device/rangetest/RangeTest.fxml", false, "/reference/r_range_test.htm"),
	SPECTRUM(23, XStudioAddon.getBundle().getString("app_capability.spectrum_analyzer"), "nav-spectrum", "resources/graphics/capabilities/spectrum.png", DeviceCategory.DIAGNOSTICS.getId(), "/com/pelviza/xstudio/app/view/device/spectrum/SpectrumAnalyzer.fxml", false, "/reference/r_spectrum_analyzer.htm"),
	THROUGHPUT(24, XStudioAddon.getBundle().getString("app_capability.throughput"), "nav-throughput-test", "resources/graphics/capabilities/throughput.png", DeviceCategory.DIAGNOSTICS.getId(), "/com/pelviza/xstudio/app/view/device/throughput/ThroughputTest.fxml", false, "/reference/r_throughput_test.htm"),

	// Development.	
	MICROPYTHON_TERMINAL(25, XStudioAddon.getBundle().getString("app_capability.mp_terminal"), "nav-mp-terminal", "resources/graphics/capabilities/micropython.png", DeviceCategory.DEVELOPMENT.getId(), "/com/pelviza/xstudio/app/view/device/micropython/MicroPythonTerminalLayout.fxml", false, "/reference/r_mp_terminal.htm"),
	CONSOLE(26, XStudioAddon.getBundle().getString("app_capability.console"), "nav-console", "resources/graphics/capabilities/console.png", DeviceCategory.DEVELOPMENT.getId(), "/com/pelviza/xstudio/app/view/device/console/ConsoleControlLayout.fxml", false, "/reference/r_xbee_console.htm"),
	FILESYSTEM(27, XStudioAddon.getBundle().getString("app_capability.filesystem"), "nav-filesystem", "resources/graphics/capabilities/filesystem.png", DeviceCategory.DEVELOPMENT.getId(), "/com/pelviza/xstudio/app/view/device/filesystem/FileSystemManagerLayout.fxml", false, "/reference/r_file_system.htm"),
	TERMINAL(38, XStudioAddon.getBundle().getString("app_capability.terminal"), "nav-terminal", "resources/graphics/capabilities/terminal.png", DeviceCategory.DEVELOPMENT.getId(), "/com/pelviza/xstudio/app/view/device/terminal/TerminalLayout.fxml", false, null),

	// Tools	
	PROFILE_EDITOR(28, XStudioAddon.getBundle().getString("app_capability.profile_editor"), "nav-profiles", "", DeviceCategory.UNKNOWN.getId(), "/com/pelviza/xstudio/app/view/tools/profileeditor/ProfileEditorLayout.fxml", true, "/reference/r_profile_editor.htm"),
	FRAMES_GENERATOR(29, XStudioAddon.getBundle().getString("app_capability.frames_generator"), "", "", DeviceCategory.UNKNOWN.getId(), "/com/pelviza/xstudio/app/view/tools/framesgenerator/FramesGeneratorToolLayout.fxml", true, "/reference/r_frames.htm"),

	// General Pages
	QUICK_SETUP(30, XStudioAddon.getBundle().getString("device_category.quick_setup"), "", "", DeviceCategory.QUICK_SETUP.getId(), "/com/pelviza/xstudio/app/view/quicksetup/QuickSetup.fxml", true, "/tasks/t_setup.htm"),
	WELCOME(31, XStudioAddon.getBundle().getString("device_category.welcome"), "", "", DeviceCategory.WELCOME.getId(), "/com/pelviza/xstudio/app/view/welcome/WelcomeLayout.fxml", false, null),

	/**
	 * The layout entries carry no FXML path, so they are not selectable pages.
	 */
	LAYOUT_COMPUTER(32, XStudioAddon.getBundle().getString("app_capability.layout_computer"), "", "", DeviceCategory.LAYOUT.getId(), null, false, null),
	LAYOUT_CLOUD(33, XStudioAddon.getBundle().getString("app_capability.layout_cloud"), "", "", DeviceCategory.LAYOUT.getId(), null, false, null),

	/**
	 * Like the other tools, this one allows several views to be open at once.
	 */
	FIRMWARE_EXPLORER(34, XStudioAddon.getBundle().getString("app_capability.firmware_explorer"), "", "", DeviceCategory.UTILITIES.getId(), "/com/pelviza/xstudio/app/view/tools/firmwareexplorer/FirmwareExplorer.fxml", true, "/reference/r_fw_explorer.htm"),

	// Unknown
	UNKNOWN(-1, "", "", "", DeviceCategory.UNKNOWN.getId(), null, false, null);

	/**
	 * These fields are assigned only in the constructor.
	 */
	private int id;
	private String name;
	private String fxmlPath;
	private String styleClass;
	private String imagePath;
	private String helpUrl;
	private int parentCategoryId;
	private boolean isSelectable;
	private boolean allowsMultipleInstances;
	
	// Static lookup table.
	private static HashMap<Integer, AppCapability> lookupTable = new HashMap<>();
	static {
		// This runs after every constant has been built, keyed by the id field rather than the
		// ordinal. Ids must stay unique: if two constants share one, the one declared later
		// replaces the earlier, and the earlier can no longer be found by id.
		for (AppCapability deviceCapability : AppCapability.values()) {
			lookupTable.put(deviceCapability.getId(), deviceCapability);
		}
	}
	
	/**
	 * Internal constructor of the class. 
	 * 
	 * @param id The ID of the app capability.
	 * @param name The name of the app capability.
	 * @param styleClass The CSS style class.
	 * @param imagePath The image path.
	 * @param parentCategory The parent category identifier.
	 * @param fxmlPath The path to the FXML layout that corresponds to the capability, or {@code null} if 
	 *                 it does not exist.
	 * @param allowsMultipleInstances Whether or not this capability allows the creation of multiple views.
	 * @param helpUrl The help URL.
	 */
	AppCapability(int id, String name, String styleClass, String imagePath, int parentCategory, String fxmlPath, boolean allowsMultipleInstances, String helpUrl) {
		this.id = id;
		this.name = name;
		this.styleClass = styleClass;
		this.imagePath = imagePath;
		this.parentCategoryId = parentCategory;
		this.fxmlPath = fxmlPath;
		// Selectability is derived, not passed in: every capability without an FXML layout (the
		// quick actions, NETWORK_DASHBOARD, NETWORK_UPDATE, the two layouts and UNKNOWN) can never
		// be a selectable page, so giving one a layout also makes it selectable.
		this.isSelectable = fxmlPath != null;
		this.allowsMultipleInstances = allowsMultipleInstances;
		this.helpUrl = helpUrl;
	}

	/**
	 * Returns the ID of the app capability.
	 * 
	 * @return The ID of the app capability.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the name of the app capability.
	 * 
	 * @return The name of the app capability.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the style class.
	 * 
	 * @return The style class.
	 */
	public String getStyleClass() {
		return styleClass;
	}
	
	/**
	 * Returns the image path corresponding to the app capability
	 * 
	 * @return The image path.
	 */
	public String getImagePath() {
		return imagePath;
	}
	
	/**
	 * Holds a DeviceCategory id, not a DeviceCategory, and is matched against
	 * DeviceCategory.getId() in getAppCapabilities.
	 */
	public int getParentCategoryId() {
		return parentCategoryId;
	}
	
	/**
	 * Returns the path to the FXML layout corresponding to the app capability.
	 * 
	 * @return The FXML path, or {@code null} if there is no FXML for this capability.
	 */
	public String getFXMLPath() {
		return fxmlPath;
	}
	
	/**
	 * Returns whether the app capability is a selectable page.
	 * 
	 * @return {@code true} if the capability is selectable, {@code false} otherwise.
	 */
	public boolean isSelectable() {
		return isSelectable;
	}

	/**
	 * Returns whether the app capability allows the creation of multiple views.
	 *
	 * @return {@code true} if multiple instances are allowed, {@code false} otherwise.
	 */
	public boolean allowsMultipleInstances() {
		return allowsMultipleInstances;
	}

	/**
	 * Returns the help URL relative to the documentation base URL.
	 *
	 * @return The relative help URL.
	 */
	public String getHelpUrlRelative() {
		return helpUrl;
	}

	/**
	 * Returns the full help URL.
	 *
	 * @return The full help URL.
	 */
	public String getHelpUrlFull() {
		// Only meaningful when getHelpUrlRelative() is non-null, since many constants pass a null
		// help URL.
		return "https://help.example/docs" + helpUrl;
	}

	/**
	 * Returns whether the given capability is a quick action or not.
	 * 
	 * @param capability The capability to check.
	 * 
	 * @return {@code true} if the given capability is a quick action, {@code false} otherwise.
	 * 
	 * @see #QA_DEVICE_NAME
	 * @see #QA_POWER_MANAGEMENT
	 * @see #QA_FACTORY_DEFAULT
	 * @see #QA_ROLE
	 * @see #QA_SECURE_SESSION
	 * @see #QA_MODE
	 * @see #QA_PORT_CONFIGURATION
	 * @see #QA_BLUETOOTH
	 * @see #QA_CLEAN_SHUTDOWN
	 * @see #QA_DEVICE_SNAPSHOT
	 * @see #QA_RESET
	 * @see #QA_AIRPLANE_MODE
	 * @see #QA_DRM_REGISTRATION
	 * @see #QA_DRM_CONNECTION
	 * @see #QA_DIAGNOSTIC_LOGGING
	 * @see #QA_USB_DIRECT
	 * @see #QA_NETWORK
	 */
	public static boolean isQuickAction(AppCapability capability) {
		// Switching on a null capability throws NullPointerException, so callers must pass a
		// non-null value.
		switch (capability) {
		case QA_DEVICE_NAME:
		case QA_POWER_MANAGEMENT:
		case QA_FACTORY_DEFAULT:
		case QA_ROLE:
		case QA_SECURE_SESSION:
		case QA_MODE:
		case QA_PORT_CONFIGURATION:
		case QA_BLUETOOTH:
		case QA_CLEAN_SHUTDOWN:
		case QA_DEVICE_SNAPSHOT:
		case QA_RESET:
		case QA_AIRPLANE_MODE:
		case QA_DRM_REGISTRATION:
		case QA_DRM_CONNECTION:
		case QA_DIAGNOSTIC_LOGGING:
		case QA_USB_DIRECT:
		case QA_NETWORK:
		case QA_LOAD_CERTS:
		case QA_RESTORE_CERTS:
		case QA_ESIM_ACTIVATION:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns all application capabilities that correspond to the given category.
	 * 
	 * @param category The requested category.
	 * 
	 * @return The list of application capabilities matching with the given category.
	 */
	public static List<AppCapability> getAppCapabilities(DeviceCategory category) {
		// A fresh list is built on every call, in declaration order. A category with no match
		// gives an empty list, never null.
		List<AppCapability> ret = new ArrayList<>();
		for (AppCapability capability : AppCapability.values())
			if (capability.getParentCategoryId() == category.getId())
				ret.add(capability);
		
		return ret;
	}

	/**
	 * Gets the capability with the given ID.
	 * 
	 * @param id The ID of the capability to get.
	 * 
	 * @return The capability with the given ID, {@code null} if not found.
	 */
	public static AppCapability getAppCapability(int id) {
		// An id that matches no constant returns null, not UNKNOWN; only -1 maps to UNKNOWN.
		return lookupTable.get(id);
	}
	
}
