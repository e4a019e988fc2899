package com.pelviza.xstudio.app.preferences;

import static com.pelviza.xstudio.app.preferences.PreferenceConstants.*;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DeviceSelectorMode;
import com.pelviza.xstudio.app.models.QuickAction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Manages the general preferences of the application.
 * 
 */
public class GeneralPreferencesManager {

	/**
	 * Each accessor reads or writes one key of the shared preference store. Setters only change
	 * the stored value. Only the regulatory firmware setter also notifies listeners.
	 */
	public static String getLastFileChooserPath() {
		String path = XStudioAddon.getPreferenceStore().getString(PREF_LAST_FILE_CHOOSER_PATH);
		// A folder removed since it was stored would make the file choosers throw.
		return path != null && new File(path).isDirectory() ? path : DEFAULT_LAST_FILE_CHOOSER_PATH;
	}

	/**
	 * A null path is ignored, so the previously stored path stays in place.
	 */
	public static void setLastFileChooserPath(String path) {
		if (path != null)
			XStudioAddon.getPreferenceStore().setString(PREF_LAST_FILE_CHOOSER_PATH, path);
	}
	
	
	public static String getLastFilesystemPath() {
		return XStudioAddon.getPreferenceStore().getString(PREF_LAST_FILESYSTEM_PATH);
	}

	/**
	 * A null path is ignored, as in setLastFileChooserPath.
	 */
	public static void setLastFilesystemPath(String path) {
		if (path != null)
			XStudioAddon.getPreferenceStore().setString(PREF_LAST_FILESYSTEM_PATH, path);
	}

	public static boolean isAutoCheckMetaProfileUpdatesEnabled() {
		return XStudioAddon.getPreferenceStore().getBoolean(PREF_UPDATE_META_PROFILES_AUTO_CHECK);
	}

	public static void enableAutoCheckMetaProfileUpdates(boolean value) {
		XStudioAddon.getPreferenceStore().setBoolean(PREF_UPDATE_META_PROFILES_AUTO_CHECK, value);
	}

	/**
	 * The getDefault* methods return the registered default, not the current value. They stay
	 * unchanged after a setter call.
	 */
	public static boolean getDefaultAutoCheckMetaProfileUpdatesEnabled() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PREF_UPDATE_META_PROFILES_AUTO_CHECK);
	}

	public static boolean shouldShowWelcomeAtStartup() {
		return XStudioAddon.getPreferenceStore().getBoolean(PREF_SHOW_WELCOME_ON_STARTUP);
	}

	public static void showWelcomeAtStartup(boolean value) {
		XStudioAddon.getPreferenceStore().setBoolean(PREF_SHOW_WELCOME_ON_STARTUP, value);
	}

	public static boolean getDefaultShowWelcomeAtStartup() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PREF_SHOW_WELCOME_ON_STARTUP);
	}

	/**
	 * The mode is stored as its integer ID and mapped back through DeviceSelectorMode.get on every
	 * read.
	 */
	public static DeviceSelectorMode getDeviceSelectorMode() {
		return DeviceSelectorMode.get(XStudioAddon.getPreferenceStore().getInt(PREF_DEVICE_SELECTOR_MODE));
	}

	public static void setDeviceSelectorMode(DeviceSelectorMode mode) {
		// Only the ID is persisted, so changing a mode's ID orphans previously saved values.
		XStudioAddon.getPreferenceStore().setInt(PREF_DEVICE_SELECTOR_MODE, mode.getID());
	}

	public static DeviceSelectorMode getDefaultDeviceSelectorMode() {
		return DeviceSelectorMode.get(XStudioAddon.getPreferenceStore().getDefaultInt(PREF_DEVICE_SELECTOR_MODE));
	}

	public static LinkedHashMap<QuickAction, Boolean> getQuickActionsDisplayed() {
		return parseQAStringMap(XStudioAddon.getPreferenceStore().getString(PREF_QUICK_ACTIONS_DISPLAY));
	}

	/**
	 * The stored JSON object keeps the map's iteration order, which is the order the actions come
	 * back in. A null map throws NullPointerException.
	 */
	public static void setQuickActionsDisplayed(LinkedHashMap<QuickAction, Boolean> map) {
		Map<String, Boolean> map1 = new LinkedHashMap<>();
		for (Entry<QuickAction, Boolean> entry : map.entrySet())
			map1.put(String.valueOf(entry.getKey().getID().getId()), entry.getValue());
		// With the raw LinkedHashMap type, Gson serializes each value by its runtime type, here
		// Boolean.
		XStudioAddon.getPreferenceStore().setString(PREF_QUICK_ACTIONS_DISPLAY,
				new Gson().toJson(map1, LinkedHashMap.class));
	}

	public static LinkedHashMap<QuickAction, Boolean> getDefaultQuickActionsDisplayed() {
		return parseQAStringMap(XStudioAddon.getPreferenceStore().getDefaultString(PREF_QUICK_ACTIONS_DISPLAY));
	}

	public static int getGuardTime() {
		return XStudioAddon.getPreferenceStore().getInt(PREF_GUARD_TIME);
	}

	public static void setGuardTime(int guardTime) {
		XStudioAddon.getPreferenceStore().setInt(PREF_GUARD_TIME, guardTime);
	}

	public static int getDefaultGuardTime() {
		return XStudioAddon.getPreferenceStore().getDefaultInt(PREF_GUARD_TIME);
	}

	public static String getCommandModeChar() {
		return XStudioAddon.getPreferenceStore().getString(PREF_COMMAND_MODE_CHAR);
	}

	/**
	 * Unlike the path setters, this passes a null value straight to the store. The string is
	 * stored as given, with no format check.
	 */
	public static void setCommandModeChar(String commandModeChar) {
		XStudioAddon.getPreferenceStore().setString(PREF_COMMAND_MODE_CHAR, commandModeChar);
	}
	
	public static String getDefaultCommandModeChar() {
		return XStudioAddon.getPreferenceStore().getDefaultString(PREF_COMMAND_MODE_CHAR);
	}

	public static boolean isXBeeAutoResetEnabled() {
		return XStudioAddon.getPreferenceStore().getBoolean(PREF_XBEE_AUTO_RESET);
	}
	
	public static void enableXBeeAutoReset(boolean value) {
		XStudioAddon.getPreferenceStore().setBoolean(PREF_XBEE_AUTO_RESET, value);
	}
	
	public static boolean getDefaultXBeeAutoResetEnabled() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PREF_XBEE_AUTO_RESET);
	}
	
	/**
	 * The json argument must hold a JSON object of string keys to booleans, in the format written
	 * by setQuickActionsDisplayed or the default built in PreferenceConstants. Gson returns null
	 * for null or empty input, and the loop would then throw NullPointerException.
	 */
	private static LinkedHashMap<QuickAction, Boolean> parseQAStringMap(String json) {
		Map<String, Boolean> map = new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, Boolean>>() {
		}.getType());
		Map<QuickAction, Boolean> map1 = new LinkedHashMap<>();
		// The result follows the stored key order. For example, {"5":true,"3":false} yields the
		// action for 5 first, then the action for 3, if both map to quick actions.
		for (Entry<String, Boolean> entry : map.entrySet()) {
			AppCapability cap = AppCapability.getAppCapability(Integer.parseInt(entry.getKey()));
			// Keys with no matching capability, or whose capability has no quick action, are
			// dropped silently. Stale entries therefore disappear on the next save.
			if (cap != null && QuickAction.get(cap) != null)
				map1.put(QuickAction.get(cap), entry.getValue());
		}
		// This cast holds because map1 was created as a LinkedHashMap above.
		return (LinkedHashMap<QuickAction, Boolean>) map1;
	}
	
	/**
	 * Returns the value of the general preference "Always use regulatory firmware".
	 * 
	 * @return {@code true} if the "Always use regulatory firmware" is enabled, {@code false} otherwise.
	 */
	public static boolean getUseRegulatoryFirmwarePreference() {
		return XStudioAddon.getPreferenceStore().getBoolean(PREF_GENERAL_USE_REGULATORY_FIRMWARE);
	}
	
	/**
	 * Stores the value of the general preference "Always use regulatory firmware".
	 * 
	 * @param value {@code true} if the "Always use regulatory firmware" is enabled, {@code false} otherwise.
	 */
	public static void setUseRegulatoryFirmwarePreference(boolean value) {
		// The value is written before the event is posted, so a subscriber that reads the store
		// sees the new value.
		XStudioAddon.getPreferenceStore().setBoolean(PREF_GENERAL_USE_REGULATORY_FIRMWARE, value);
		// Post the new value through the event broker.
		IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// post() delivers asynchronously, unlike send(). Subscribers must use this exact topic
		// string, which is not a constant in PreferenceConstants.
		eventBroker.post("USE_REGULATORY_FIRMWARE", value);
	}
	
	/**
	 * Returns the value of the default general preference "Always use regulatory firmware".
	 * 
	 * @return {@code true} if the "Always use regulatory firmware" is enabled ({@code true}) by default,
	 *         {@code false} otherwise.
	 */
	public static boolean getDefaultUseRegulatoryFirmwarePreference() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PREF_GENERAL_USE_REGULATORY_FIRMWARE);
	}

	/**
	 * Returns the value of the general preference "Auto discovery".
	 * 
	 * Indicates whether auto discovery of devices is enabled or not.
	 * 
	 * @return {@code true} if "Auto discovery" is enabled, {@code false} otherwise.
	 */
	public static boolean isAutoDiscoveryEnabled() {
		return XStudioAddon.getPreferenceStore().getBoolean(PREF_AUTO_DISCOVERY);
	}

	/**
	 * Sets the value of the general preference "Auto discovery".
	 * 
	 * @param enabled {@code true} to enabled auto discovery, {@code false} to
	 *                disable it.
	 */
	public static void enableAutoDiscovery(boolean enabled) {
		XStudioAddon.getPreferenceStore().setBoolean(PREF_AUTO_DISCOVERY, enabled);
	}

	/**
	 * Returns the default value of the preference "Auto discovery".
	 *
	 * @return {@code true} if "Auto discovery" is enabled by default, {@code false}
	 *         otherwise.
	 */
	public static boolean getDefaultAutoDiscoveryEnabled() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PREF_AUTO_DISCOVERY);
	}
	
	/**
	 * Returns the value of the general preference "Auto discovery cloud".
	 * 
	 * Indicates whether cloud auto discovery is enabled or not.
	 * 
	 * @return {@code true} if "Auto discovery cloud" is enabled, {@code false} otherwise.
	 */
	public static boolean isAutoDiscoveryCloudEnabled() {
		return XStudioAddon.getPreferenceStore().getBoolean(PREF_AUTO_DISCOVERY_CLOUD);
	}

	/**
	 * Sets the value of the general preference "Auto discovery cloud".
	 * 
	 * @param enabled {@code true} to enable cloud auto discovery, {@code false} to
	 *                disable it.
	 */
	public static void enableAutoDiscoveryCloud(boolean enabled) {
		XStudioAddon.getPreferenceStore().setBoolean(PREF_AUTO_DISCOVERY_CLOUD, enabled);
	}

	/**
	 * Returns the default value of the preference "Auto discovery cloud".
	 *
	 * @return {@code true} if "Auto discovery cloud" is enabled by default, {@code false}
	 *         otherwise.
	 */
	public static boolean getDefaultAutoDiscoveryCloudEnabled() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PREF_AUTO_DISCOVERY_CLOUD);
	}

	/**
	 * Returns the last application window width.
	 *
	 * @return The last application window width.
	 */
	public static double getAppWidth() {
		// The width is stored as a double to match the store's getDouble/setDouble pair. The
		// default is DEFAULT_APP_WIDTH.
		return XStudioAddon.getPreferenceStore().getDouble(PREF_APP_WIDTH);
	}

	/**
	 * Sets the application window width.
	 *
	 * @param width The application window width.
	 */
	public static void setAppWidth(double width) {
		XStudioAddon.getPreferenceStore().setDouble(PREF_APP_WIDTH, width);
	}

	/**
	 * Returns the default application window width.
	 *
	 * @return The default application window width.
	 */
	public static double getDefaultAppWidth() {
		return XStudioAddon.getPreferenceStore().getDefaultDouble(PREF_APP_WIDTH);
	}

	/**
	 * Returns the last application window height.
	 *
	 * @return The last application window height.
	 */
	public static double getAppHeight() {
		return XStudioAddon.getPreferenceStore().getDouble(PREF_APP_HEIGHT);
	}

	/**
	 * Sets the application window height.
	 *
	 * @param height The application window height.
	 */
	public static void setAppHeight(double height) {
		XStudioAddon.getPreferenceStore().setDouble(PREF_APP_HEIGHT, height);
	}

	/**
	 * Returns the default application window height.
	 *
	 * @return The default application window height.
	 */
	public static double getDefaultAppHeight() {
		return XStudioAddon.getPreferenceStore().getDefaultDouble(PREF_APP_HEIGHT);
	}
	
	/**
	 * Returns the application window maximized state.
	 *
	 * @return {@code true} if the application window is maximized, {@code false} otherwise.
	 */
	public static boolean getAppMaximized() {
		// This maximized flag is stored separately from width and height, so the last normal size
		// survives a maximized session.
		return XStudioAddon.getPreferenceStore().getBoolean(PREF_APP_MAXIMIZED);
	}

	/**
	 * Sets the application maximized state.
	 *
	 * @param maximized {@code true} to store the application is maximized, {@code false} to
	 *                       store the application is not maximized.
	 */
	public static void setAppMaximized(boolean maximized) {
		XStudioAddon.getPreferenceStore().setBoolean(PREF_APP_MAXIMIZED, maximized);
	}

	/**
	 * Returns the default application maximized state.
	 *
	 * @return {@code true} if the application is maximized by default, {@code false} otherwise.
	 */
	public static boolean getDefaultAppMaximized() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PREF_APP_MAXIMIZED);
	}

	/**
	 * Returns whether the application should show the info about secure files when performing
	 * the option to upload or download files.
	 *
	 * @return {@code true} if the information must be shown, {@code false} otherwise.
	 */
	public static boolean getShowSecureFilesInfo() {
		return XStudioAddon.getPreferenceStore().getBoolean(PREF_SHOW_SECURE_FILES_INFO);
	}

	/**
	 * Sets whether the application should show the informative dialog about secure files when
	 * performing the option to upload or download files.
	 *
	 * @param show {@code true} to show the information when uploading or downloading files,
	 *             {@code false} otherwise.
	 */
	public static void setShowSecureFilesInfo(boolean show) {
		XStudioAddon.getPreferenceStore().setBoolean(PREF_SHOW_SECURE_FILES_INFO, show);
	}

	/**
	 * Returns the default value of the preference informing about secure files.
	 *
	 * @return {@code true} if the information is displayed by default, {@code false} otherwise.
	 */
	public static boolean getDefaultShowSecureFilesInfo() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PREF_SHOW_SECURE_FILES_INFO);
	}
}
