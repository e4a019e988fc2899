package com.pelviza.xstudio.app.preferences;

import com.pelviza.xstudio.app.addon.XStudioAddon;

/**
 * Class used to manage preferences for the firmware update.
 */
public class FirmwareUpdatePreferencesManager {

	/**
	 * Returns the remote firmware update timeout stored in preferences.
	 * 
	 * @return Remote firmware update timeout.
	 */
	public static int getRemoteFWUpdateTimeout() {
		// The value is returned as stored, with no unit conversion or range check. Callers decide
		// the unit.
		return XStudioAddon.getPreferenceStore().getInt("remoteFWUpdateTimeout");
	}

	/**
	 * Stores the given remote firmware update timeout in preferences.
	 * 
	 * @param time Remote firmware update timeout
	 */
	public static void setRemoteFWUpdateTimeout(int time) {
		// Any int is accepted, including zero and negative values, so the setter enforces no
		// range.
		XStudioAddon.getPreferenceStore().setInt("remoteFWUpdateTimeout", time);
	}

	/**
	 * Returns the default remote firmware update timeout.
	 * 
	 * @return Default remote firmware update timeout.
	 */
	public static int getDefaultRemoteFWUpdateTimeout() {
		// Reads the registered default, not the user's value. Each key literal here is repeated in
		// its getter, setter and default getter, so all three must be changed together or they
		// stop sharing a preference.
		return XStudioAddon.getPreferenceStore().getDefaultInt("remoteFWUpdateTimeout");
	}

	/**
	 * Returns the cellular modem firmware update timeout stored in preferences.
	 * 
	 * @return Cellular modem firmware update timeout.
	 */
	public static int getModemFWUpdateTimeout() {
		return XStudioAddon.getPreferenceStore().getInt("modemFWUpdateTimeout");
	}

	/**
	 * Stores the given cellular modem firmware update timeout in preferences.
	 * 
	 * @param time Cellular modem firmware update timeout
	 */
	public static void setModemFWUpdateTimeout(int time) {
		XStudioAddon.getPreferenceStore().setInt("modemFWUpdateTimeout", time);
	}

	/**
	 * Returns the default cellular modem firmware update timeout.
	 * 
	 * @return Default cellular modem firmware update timeout.
	 */
	public static int getDefaultModemFWUpdateTimeout() {
		return XStudioAddon.getPreferenceStore().getDefaultInt("modemFWUpdateTimeout");
	}

	/**
	 * Returns whether to show or not a warning before updating cellular modems.
	 * 
	 * @return Whether to show or not a warning before updating cellular modems.
	 */
	public static boolean showWarningModemFWUpdate() {
		// True means the warning dialog is shown. Its setter and default getter share the same
		// key.
		return XStudioAddon.getPreferenceStore().getBoolean("showWarningModemFWUpdate");
	}

	/**
	 * Stores whether to show or not a warning before updating cellular modems.
	 * 
	 * @param show Whether to show or not a warning before updating cellular modems.
	 */
	public static void setShowWarningModemFWUpdate(boolean show) {
		XStudioAddon.getPreferenceStore().setBoolean("showWarningModemFWUpdate", show);
	}

	/**
	 * Returns whether to show a warning before updating cellular modems by default.
	 * 
	 * @return Whether to show a warning before updating cellular modems by default.
	 */
	public static boolean getDefaultShowWarningModemFWUpdate() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean("showWarningModemFWUpdate");
	}

	/**
	 * Returns the cellular modem initialization time stored in preferences.
	 * 
	 * @return Cellular modem initialization time.
	 */
	public static int getModemInitTime() {
		// Same pattern as the timeouts: a raw int with no range or unit handling.
		return XStudioAddon.getPreferenceStore().getInt("modemInitTime");
	}

	/**
	 * Stores the given cellular modem initialization time in preferences.
	 * 
	 * @param time Cellular modem initialization time.
	 */
	public static void setModemInitTime(int time) {
		XStudioAddon.getPreferenceStore().setInt("modemInitTime", time);
	}

	/**
	 * Returns the default cellular modem initialization time.
	 * 
	 * @return Default cellular modem initialization time.
	 */
	public static int getDefaultModemInitTime() {
		return XStudioAddon.getPreferenceStore().getDefaultInt("modemInitTime");
	}

	/**
	 * Returns whether to show a warning before updating USB drivers or not.
	 * 
	 * @return Whether to show a warning before updating USB drivers or not.
	 */
	public static boolean showDialogCellUsbUpdate() {
		// Separate key from showWarningModemFWUpdate, so the two warnings are toggled
		// independently.
		return XStudioAddon.getPreferenceStore().getBoolean("showDialogCellUsbUpdate");
	}

	/**
	 * Stores whether to show or not a warning before updating USB drivers.
	 * 
	 * @param show Whether to show or not a warning before updating USB drivers.
	 */
	public static void setShowDialogCellUsbUpdate(boolean show) {
		XStudioAddon.getPreferenceStore().setBoolean("showDialogCellUsbUpdate", show);
	}

	/**
	 * Returns whether to show a warning before updating USB drivers by default.
	 * 
	 * @return Whether to show a warning before updating USB drivers by default.
	 */
	public static boolean getDefaultShowDialogCellUsbUpdate() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean("showDialogCellUsbUpdate");
	}

	/**
	 * Returns the USB drivers update timeout stored in preferences.
	 * 
	 * @return USB drivers update timeout.
	 */
	public static int getModemUsbDriversTimeout() {
		// The value is returned exactly as stored. Any unit handling is up to the caller.
		return XStudioAddon.getPreferenceStore().getInt("modemUsbDriversTimeout");
	}

	/**
	 * Stores the given USB drivers update timeout in preferences.
	 * 
	 * @param time USB drivers update timeout
	 */
	public static void setModemUsbDriversTimeout(int time) {
		XStudioAddon.getPreferenceStore().setInt("modemUsbDriversTimeout", time);
	}

	/**
	 * Returns the default USB drivers update timeout.
	 * 
	 * @return Default USB drivers update timeout.
	 */
	public static int getDefaultModemUsbDriversTimeout() {
		return XStudioAddon.getPreferenceStore().getDefaultInt("modemUsbDriversTimeout");
	}
}
