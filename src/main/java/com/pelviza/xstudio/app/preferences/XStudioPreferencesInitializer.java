/*
 * Registers default values for the application's preferences in the addon's shared preference
 * store. initializeDefaultPreferences sets window, file chooser, firmware update, console,
 * discovery, graph and map defaults. It hands per-network-type timing keys to
 * initializeDefaultValues and serialized connection-quality ranges to
 * initializeDefaultConnectionValues. Right after the marker label default is set, it also seeds an
 * observable property from NetworkPreferencesManager.
 */
package com.pelviza.xstudio.app.preferences;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.ConnectionQuality;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/*
 * This class initializes default preferences.
 */
public class XStudioPreferencesInitializer extends AbstractPreferenceInitializer {
		
	/*
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		// Every default below is written into this one store instance, which the helper methods
		// also receive.
		EFXPreferenceStore store = XStudioAddon.getPreferenceStore();

		store.setDefault("lastFileChooserPath", PreferenceConstants.DEFAULT_LAST_FILE_CHOOSER_PATH);
		store.setDefault("lastFilesystemPath", PreferenceConstants.DEFAULT_LAST_FILESYSTEM_PATH);
		store.setDefault("showWelcomeOnStartup", true);
		store.setDefault("deviceSelectorMode", PreferenceConstants.DEFAULT_DEVICE_SELECTOR_MODE);
		store.setDefault("quickActionsDisplay", PreferenceConstants.DEFAULT_QUICK_ACTIONS_DISPLAY);
		// The setDefault overload is chosen by the literal's type, so 1280.0 and 768.0 register
		// double defaults while plain literals such as 1000 register int defaults.
		store.setDefault("appWidth", 1280.0);
		store.setDefault("appHeight", 768.0);
		store.setDefault("appMaximized", false);
		store.setDefault("showSecureFilesInfo", true);
		store.setDefault("autoCheckMetaProfileUpdates", true);
		store.setDefault("generalUseRegulatoryFirmware", false);
		store.setDefault("guardTime", 1000);
		store.setDefault("commandModeChar", "2B");
		store.setDefault("xbeeAutoReset", true);
		store.setDefault("autoDiscovery", true);
		store.setDefault("autoDiscoveryCloud", true);
		store.setDefault("removeNotDiscoveredNodes", false);
		store.setDefault("timeBetweenScans", 5);
		store.setDefault("showNetworkScanningInfo", true);
		store.setDefault("markerLabelType", PreferenceConstants.DEFAULT_NET_MARKER_LABEL_TYPE);
		// Placed directly after the markerLabelType default so the observable property is filled
		// from NetworkPreferencesManager during initialization; it is the only step here that
		// touches state outside the store.
		NetworkPreferencesManager.markerLabelTypeProperty().set(NetworkPreferencesManager.getMarkerLabelType());	
		store.setDefault("showColoredConnections", true);
		store.setDefault("showConnectionLabels", false);
		store.setDefault("showConnectionArrows", true);
		store.setDefault("attractionScale", 100.0);
		// Timeout numbers are stored exactly as written; no unit conversion happens in this class.
		store.setDefault("remoteFWUpdateTimeout", 20000);
		store.setDefault("modemFWUpdateTimeout", 120000);
		store.setDefault("showWarningModemFWUpdate", true);
		store.setDefault("modemInitTime", 60000);
		store.setDefault("showDialogCellUsbUpdate", true);
		store.setDefault("modemUsbDriversTimeout", 60000);
		store.setDefault("consolesEntriesLimit", 10000);
		store.setDefault("consolesLineEnding", PreferenceConstants.DEFAULT_CONSOLES_LINE_ENDING);
		
		// Network-specific preferences.
		for (NetworkPreferenceConstants.DefaultNetworkPreferences networkPreferences:NetworkPreferenceConstants.DefaultNetworkPreferences.values())
			initializeDefaultValues(store, networkPreferences);
		
		// Connection quality preferences.
		initializeDefaultConnectionValues(store);
		
		// Network discovery preferences.
		store.setDefault("discoverExcludedNetIfaces", "");
		store.setDefault("discoverExcludedPorts", "");
		
		// Modules discovery.
		store.setDefault("discoverModulesBaudrates", PreferenceConstants.DEFAULT_DISCOVER_MODULES_BAUDRATES);
		// The serial-port settings come from PreferenceConstants, like the baud rates above.
		store.setDefault("discoverModulesDataBits", PreferenceConstants.DEFAULT_DISCOVER_MODULES_DATA_BITS);
		store.setDefault("discoverModulesParities", PreferenceConstants.DEFAULT_DISCOVER_MODULES_PARITIES);
		store.setDefault("discoverModulesStopBits", PreferenceConstants.DEFAULT_DISCOVER_MODULES_STOP_BITS);
		store.setDefault("discoverModulesFlowControl", PreferenceConstants.DEFAULT_DISCOVER_MODULES_FLOW_CONTROL);
		
		// Quick setup view.
		store.setDefault("displayQSDeviceSelection", true);

		// Coordinates and zoom give the map a starting view before any last position has been
		// saved.
		store.setDefault("lastLatitude", 36.6126244785627);
		store.setDefault("lastLongitude", -0.7306586864383462);
		store.setDefault("lastZoomLevel", 2);
		store.setDefault("locations", "{}");
		// An int literal, so this default is registered as an int, unlike the double coordinates.
		store.setDefault("lastMapOpacity", 1);
		store.setDefault("mapAccess", PreferenceConstants.DEFAULT_MAP_ACCESS);
	}

	/*
	 * Initializes the default preferences of the given network type.
	 */
	private void initializeDefaultValues(EFXPreferenceStore store, NetworkPreferenceConstants.DefaultNetworkPreferences pref) {
		// The enum constant's prefix is joined to the key with no separator, so each network type
		// gets its own discoveryTimeout, discoveryMode and timeBetweenNodes keys. The caller's
		// loop runs this once per enum value.
		store.setDefault(pref.getPrefix() + "discoveryTimeout", pref.getDiscoveryTimeout());
		store.setDefault(pref.getPrefix() + "discoveryMode", pref.getDiscoveryMode());
		store.setDefault(pref.getPrefix() + "timeBetweenNodes", pref.getTimeBetweenNodes());
	}
	
	/*
	 * Initializes the default connection quality ranges between nodes.
	 */
	private void initializeDefaultConnectionValues(EFXPreferenceStore store) {
		// Default Zigbee connection ranges.
		List<ConnectionQuality> zigbeeQualities = new ArrayList<>();
		// Ranges are added from very strong down to weak, and the list is serialized in that
		// order.
		zigbeeQualities.add(new ConnectionQuality(NetworkPreferenceConstants.ZIGBEE_VERY_STRONG_RANGE));
		zigbeeQualities.add(new ConnectionQuality(NetworkPreferenceConstants.ZIGBEE_STRONG_RANGE));
		zigbeeQualities.add(new ConnectionQuality(NetworkPreferenceConstants.ZIGBEE_MODERATE_RANGE));
		zigbeeQualities.add(new ConnectionQuality(NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE));
		// Default DigiMesh connection ranges.
		List<ConnectionQuality> digimeshQualities = new ArrayList<>();
		// Same four-level layout as the Zigbee list, built from the DigiMesh range constants.
		digimeshQualities.add(new ConnectionQuality(NetworkPreferenceConstants.DIGIMESH_VERY_STRONG_RANGE));
		digimeshQualities.add(new ConnectionQuality(NetworkPreferenceConstants.DIGIMESH_STRONG_RANGE));
		digimeshQualities.add(new ConnectionQuality(NetworkPreferenceConstants.DIGIMESH_MODERATE_RANGE));
		digimeshQualities.add(new ConnectionQuality(NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE));
		// Add defaults to store.
		store.setDefault("connectionQualitieszigbee", GraphPreferencesManager.serializeConnectionQualities(zigbeeQualities));
		// The store key is "connectionQualities" followed by the lowercase network name with no
		// separator, and the value is the string GraphPreferencesManager produces from the list.
		store.setDefault("connectionQualitiesdigimesh", GraphPreferencesManager.serializeConnectionQualities(digimeshQualities));
	}
}
