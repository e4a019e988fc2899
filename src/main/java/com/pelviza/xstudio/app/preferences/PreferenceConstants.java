/*
 * Defines the string keys under which application settings are stored, and the default value for
 * each key. Most defaults are compile-time constants, but those that depend on other classes
 * (quick action visibility, serial discovery settings, enum IDs) are blank finals computed once in
 * the static block when the class loads. GeneralPreferencesManager reads and writes the store
 * through these keys, so renaming a key string orphans any value already saved under the old name.
 */
package com.pelviza.xstudio.app.preferences;

import com.pelviza.xstudio.app.XBeesManager;
import com.pelviza.xstudio.app.models.DeviceSelectorMode;
import com.pelviza.xstudio.app.models.MarkerLabelType;
import com.pelviza.xstudio.app.models.QuickAction;
import com.pelviza.xstudio.app.models.console.LineEnding;
import com.pelviza.xstudio.app.models.map.MapAccess;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class PreferenceConstants {

	/* PREFERENCES */
	public static final String PREF_LAST_FILE_CHOOSER_PATH = "lastFileChooserPath";
	public static final String PREF_LAST_FILESYSTEM_PATH = "lastFilesystemPath";
	public static final String PREF_SHOW_WELCOME_ON_STARTUP = "showWelcomeOnStartup";
	public static final String PREF_DEVICE_SELECTOR_MODE = "deviceSelectorMode";
	/**
	 * The value is a JSON object whose keys are quick action IDs written as decimal strings and
	 * whose values are visibility booleans; GeneralPreferencesManager.parseQAStringMap calls
	 * Integer.parseInt on each key, so keys must stay numeric.
	 */
	public static final String PREF_QUICK_ACTIONS_DISPLAY = "quickActionsDisplay";
	/**
	 * Width, height and maximized state are stored separately, so restoring one does not depend on
	 * the others.
	 */
	public static final String PREF_APP_WIDTH = "appWidth";
	public static final String PREF_APP_HEIGHT = "appHeight";
	public static final String PREF_APP_MAXIMIZED = "appMaximized";
	public static final String PREF_SHOW_SECURE_FILES_INFO = "showSecureFilesInfo";
	public static final String PREF_UPDATE_META_PROFILES_AUTO_CHECK = "autoCheckMetaProfileUpdates";
	public static final String PREF_GUARD_TIME = "guardTime";
	public static final String PREF_COMMAND_MODE_CHAR = "commandModeChar";
	public static final String PREF_AUTO_DISCOVERY = "autoDiscovery";
	public static final String PREF_AUTO_DISCOVERY_CLOUD = "autoDiscoveryCloud";
	public static final String PREF_CLOUD_ACCOUNTS = "cloudAccounts";
	public static final String PREF_CLOUD_SEARCH_GROUPS = "cloudSearchGroups";
	public static final String PREF_DISCOVER_MODULES_EXCLUDED_PORTS = "discoverExcludedPorts";
	public static final String PREF_DISCOVER_MODULES_BAUD_RATES = "discoverModulesBaudrates";
	public static final String PREF_DISCOVER_MODULES_DATA_BITS = "discoverModulesDataBits";
	public static final String PREF_DISCOVER_MODULES_PARITIES = "discoverModulesParities";
	public static final String PREF_DISCOVER_MODULES_STOP_BITS = "discoverModulesStopBits";
	public static final String PREF_DISPLAY_QS_DEVICE_SELECTION = "displayQSDeviceSelection";
	public static final String PREF_DISCOVER_MODULES_FLOW_CONTROL = "discoverModulesFlowControl";
	/**
	 * Writing this key through setUseRegulatoryFirmwarePreference also posts the new value on the
	 * event broker, so listeners see the change without polling the store.
	 */
	public static final String PREF_GENERAL_USE_REGULATORY_FIRMWARE = "generalUseRegulatoryFirmware";
	public static final String PREF_REMOTE_FW_UPDATE_TIMEOUT = "remoteFWUpdateTimeout";
	public static final String PREF_MODEM_FW_UPDATE_TIMEOUT = "modemFWUpdateTimeout";
	public static final String PREF_SHOW_WARNING_MODEM_FW_UPDATE = "showWarningModemFWUpdate";
	public static final String PREF_MODEM_INIT_TIME = "modemInitTime";
	public static final String PREF_SHOW_DIALOG_CELL_USB_UPDATE = "showDialogCellUsbUpdate";
	public static final String PREF_XBEE_AUTO_RESET = "xbeeAutoReset";
	public static final String PREF_MODEM_USB_DRIVERS_TIMEOUT = "modemUsbDriversTimeout";
	public static final String PREF_CONSOLES_ENTRIES_LIMIT = "consolesEntriesLimit";
	public static final String PREF_CONSOLES_LINE_ENDING = "consolesLineEnding";
	public static final String PREF_MAP_LAST_LATITUDE = "lastLatitude";
	public static final String PREF_MAP_LAST_LONGITUDE = "lastLongitude";
	public static final String PREF_MAP_LAST_ZOOM_LEVEL = "lastZoomLevel";
	public static final String PREF_MAP_LAST_OPACITY = "lastMapOpacity";
	public static final String PREF_MAP_LOCATIONS = "locations";
	public static final String PREF_MAP_ACCESS = "mapAccess";
	public static final String PREF_NET_SHOW_SCANNING_DIALOG = "showNetworkScanningInfo";
	public static final String PREF_NET_MARKER_LABEL_TYPE = "markerLabelType";
	public static final String PREF_NET_SHOW_COLORED_CONNECTIONS = "showColoredConnections";
	public static final String PREF_NET_SHOW_CONNECTION_LABELS = "showConnectionLabels";
	public static final String PREF_NET_SHOW_CONNECTION_ARROWS = "showConnectionArrows";
	public static final String PREF_NET_CONNECTION_QUALITIES = "connectionQualities";
	public static final String PREF_NET_ATTRACTION_SCALE = "attractionScale";

	/* DEFAULTS */
	public static final String DEFAULT_LAST_FILE_CHOOSER_PATH = System.getProperty("user.home");
	/**
	 * Evaluated once at class load, so a later change to the user.home property is not picked up;
	 * getLastFileChooserPath falls back to its twin constant whenever the stored folder is no
	 * longer a directory.
	 */
	public static final String DEFAULT_LAST_FILESYSTEM_PATH = System.getProperty("user.home");
	public static final boolean DEFAULT_SHOW_WELCOME_ON_STARTUP = true;
	/**
	 * Stored as the enum's integer ID rather than its name; getDeviceSelectorMode maps it back
	 * with DeviceSelectorMode.get.
	 */
	public static final int DEFAULT_DEVICE_SELECTOR_MODE = DeviceSelectorMode.GRAPH.getID();
	/**
	 * Blank finals like this one must be assigned exactly once in the static block below, or the
	 * class will not compile.
	 */
	public static final String DEFAULT_QUICK_ACTIONS_DISPLAY;
	public static final double DEFAULT_APP_WIDTH = 1280;
	public static final double DEFAULT_APP_HEIGHT = 768;
	public static final boolean DEFAULT_APP_MAXIMIZED = false;
	public static final boolean DEFAULT_SHOW_SECURE_FILES_INFO = true;
	public static final boolean DEFAULT_UPDATE_META_PROFILES_AUTO_CHECK = true;
	public static final boolean DEFAULT_GENERAL_USE_REGULATORY_FIRMWARE = false;
	public static final int DEFAULT_GUARD_TIME = 1000;
	public static final String DEFAULT_COMMAND_MODE_CHAR = "2B";
	public static final boolean DEFAULT_AUTO_DISCOVERY = true;
	/**
	 * An empty string means no port is excluded by default.
	 */
	public static final String DEFAULT_DISCOVER_MODULES_EXCLUDED_PORTS = "";
	public static final String DEFAULT_DISCOVER_MODULES_BAUDRATES;
	public static final String DEFAULT_DISCOVER_MODULES_DATA_BITS;
	public static final String DEFAULT_DISCOVER_MODULES_PARITIES;
	public static final String DEFAULT_DISCOVER_MODULES_STOP_BITS;
	public static final String DEFAULT_DISCOVER_MODULES_FLOW_CONTROL;
	public static final boolean DEFAULT_DISPLAY_QS_DEVICE_SELECTION = true;
	public static final int DEFAULT_REMOTE_FW_UPDATE_TIMEOUT = 20000;
	public static final int DEFAULT_MODEM_FW_UPDATE_TIMEOUT = 120000;
	public static final boolean DEFAULT_SHOW_WARNING_MODEM_FW_UPDATE = true;
	public static final int DEFAULT_MODEM_INIT_TIME = 60000;
	public static final boolean DEFAULT_SHOW_DIALOG_CELL_USB_UPDATE = true;
	public static final boolean DEFAULT_XBEE_AUTO_RESET = true;
	public static final int DEFAULT_MODEM_USB_DRIVERS_TIMEOUT = 60000;
	public static final int DEFAULT_CONSOLES_ENTRIES_LIMIT = 10000;
	public static final int DEFAULT_CONSOLES_LINE_ENDING;
	public static final double DEFAULT_MAP_LATITUDE = 36.6126244785627;
	public static final double DEFAULT_MAP_LONGITUDE = -0.7306586864383462;
	public static final int DEFAULT_MAP_ZOOM_LEVEL = 2;
	/**
	 * An empty JSON object, so parsing the default yields an empty location set rather than null.
	 */
	public static final String DEFAULT_MAP_LOCATIONS = "{}";
	public static final int DEFAULT_MAP_OPACITY = 1;
	public static final int DEFAULT_MAP_ACCESS;
	public static final boolean DEFAULT_NET_SHOW_SCANNING_DIALOG = true;
	public static final int DEFAULT_NET_MARKER_LABEL_TYPE;
	public static final boolean DEFAULT_NET_SHOW_COLORED_CONNECTIONS = true;
	public static final boolean DEFAULT_NET_SHOW_CONNECTION_LABELS = false;
	public static final boolean DEFAULT_NET_SHOW_CONNECTION_ARROWS = true;
	public static final double DEFAULT_NET_ATTRACTION_SCALE = 100;

	static {
		// A LinkedHashMap keeps the order of QuickAction.values(), so the serialized JSON lists
		// actions in declaration order and parseQAStringMap rebuilds them in that same order.
		Map<String, Boolean> map = new LinkedHashMap<>();
		for (QuickAction qa : QuickAction.values())
			map.put(String.valueOf(qa.getID().getId()), qa.isDefaultVisible());
		// Uses the same Gson call and key format as setQuickActionsDisplayed, so a default value
		// and a saved value have the same shape. For example, an action whose ID is 5 and which is
		// visible by default becomes the entry "5":true.
		DEFAULT_QUICK_ACTIONS_DISPLAY = new Gson().toJson(map, LinkedHashMap.class);

		// Each serial setting is flattened into one comma-separated string, because the store
		// holds a single string per key; a reader must split on commas to recover the list.
		DEFAULT_DISCOVER_MODULES_BAUDRATES = String.join(",", XBeesManager.DEFAULT_BAUD_RATES);
		DEFAULT_DISCOVER_MODULES_DATA_BITS = String.join(",", XBeesManager.DEFAULT_DATA_BITS);
		DEFAULT_DISCOVER_MODULES_PARITIES = String.join(",", XBeesManager.DEFAULT_PARITIES);
		DEFAULT_DISCOVER_MODULES_STOP_BITS = String.join(",", XBeesManager.DEFAULT_STOP_BITS);
		// Flow control is a single value, not a list, so it is copied directly without joining.
		DEFAULT_DISCOVER_MODULES_FLOW_CONTROL = XBeesManager.DEFAULT_FLOW_CONTROL;
		// Enum defaults are stored as integer IDs, matching how the store keeps ints for these
		// keys.
		DEFAULT_CONSOLES_LINE_ENDING = LineEnding.CR.getID();
		DEFAULT_MAP_ACCESS = MapAccess.GLOBAL.getID();

		// This one calls getId rather than getID, following the accessor that MarkerLabelType
		// itself declares.
		DEFAULT_NET_MARKER_LABEL_TYPE = MarkerLabelType.ALL.getId();
	}
}
