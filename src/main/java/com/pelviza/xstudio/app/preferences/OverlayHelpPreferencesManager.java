package com.pelviza.xstudio.app.preferences;

import com.pelviza.xstudio.app.addon.XStudioAddon;

/**
 * Helper class used for managing the overlay help related preferences.
 */
public class OverlayHelpPreferencesManager {

	/**
	 * Indicates whether the device selection step must be displayed in the quick start.
	 *
	 * @return {@code true} if the device selection quick start step is to be displayed,
	 *         {@code false} otherwise.
	 */
	public static boolean shouldDisplayQSDeviceSelection() {
		// Reads the flag under PREF_DISPLAY_QS_DEVICE_SELECTION. PreferenceConstants declares true
		// as its default, so the step shows until set to false.
		return XStudioAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_DISPLAY_QS_DEVICE_SELECTION);
	}

	/**
	 * Sets the preference to indicate whether the device selection quick start step must be
	 * displayed or not.
	 *
	 * @param displayStep {@code true} to display it, {@code false} to avoid displaying it.
	 *
	 * @see OverlayHelpPreferencesManager#shouldDisplayQSDeviceSelection()
	 */
	public static void setDisplayQSDeviceSelection(boolean displayStep) {
		XStudioAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_DISPLAY_QS_DEVICE_SELECTION, displayStep);
	}

	/**
	 * Gets the default value for the device selection quick start step preference.
	 *
	 * @return The default value for the device selection quick start step preference.
	 */
	public static boolean getDefaultDisplayQSDeviceSelection() {
		// Returns the registered default, not the user's current choice.
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PreferenceConstants.PREF_DISPLAY_QS_DEVICE_SELECTION);
	}

}
