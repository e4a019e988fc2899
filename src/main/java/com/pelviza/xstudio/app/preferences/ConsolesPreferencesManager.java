package com.pelviza.xstudio.app.preferences;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.console.LineEnding;

/**
 * Console settings live in the plain preference store, not the secure one. Each getter, setter and
 * default accessor must use the same key.
 */
public class ConsolesPreferencesManager {

	// Methods.

	/**
	 * Returns the current console entries limit.
	 * 
	 * @return Current console entries limit.
	 * 
	 * @see #setEntriesLimit(int)
	 */
	public static int getEntriesLimit() {
		return XStudioAddon.getPreferenceStore().getInt("consolesEntriesLimit");
	}

	/**
	 * Sets the console entries limit.
	 * 
	 * @param limit The console entries limit.
	 * 
	 * @see #getEntriesLimit()
	 */
	public static void setEntriesLimit(int limit) {
		XStudioAddon.getPreferenceStore().setInt("consolesEntriesLimit", limit);
	}

	/**
	 * Returns the default entries limit value for the consoles.
	 * 
	 * @return Default entries limit value for the consoles.
	 */
	public static int getDefaultEntriesLimit() {
		// Reads the registered default, not the value currently set.
		return XStudioAddon.getPreferenceStore().getDefaultInt("consolesEntriesLimit");
	}

	/**
	 * Returns the current console line ending.
	 * 
	 * @return The current console line ending.
	 * 
	 * @see #setLineEnding(LineEnding)
	 */
	public static LineEnding getLineEnding() {
		// Stored as the numeric ID from getID, so LineEnding.get must map that ID back to the same
		// constant.
		return LineEnding.get(XStudioAddon.getPreferenceStore().getInt("consolesLineEnding"));
	}

	/**
	 * Sets the console line ending.
	 * 
	 * @param lineEnding New console line ending.
	 * 
	 * @see #getLineEnding()
	 */
	public static void setLineEnding(LineEnding lineEnding) {
		XStudioAddon.getPreferenceStore().setInt("consolesLineEnding", lineEnding.getID());
	}

	/**
	 * Returns the default line ending value for the consoles.
	 * 
	 * @return Default line ending value for the consoles.
	 */
	public static LineEnding getDefaultLineEnding() {
		return LineEnding.get(XStudioAddon.getPreferenceStore().getDefaultInt("consolesLineEnding"));
	}
}
