/*
 * Defines four spectrum value categories, each with a fixed index and a display name read from the
 * add-on's resource bundle, and maps indexes back to constants through a table filled once when
 * the enum loads.
 */
package com.pelviza.xstudio.app.view.device.spectrum.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

@SuppressWarnings("unused")
public enum CategoryEntry {
	
	CURRENT(0,		XStudioAddon.getBundle().getString("spectrum.current_value")),
	MAXIMUM(1,		XStudioAddon.getBundle().getString("spectrum.max_value")),
	MINIMUM(2,		XStudioAddon.getBundle().getString("spectrum.min_value")),
	AVERAGE(3,		XStudioAddon.getBundle().getString("spectrum.average_value"));

	private final int index;
	private final String name;

	private static HashMap<Integer, CategoryEntry> lookupTable = new HashMap<>();

	static {
		for (CategoryEntry mode : CategoryEntry.values())
			lookupTable.put(mode.getIndex(), mode);
	}

	private CategoryEntry(int index, String name){
		this.index = index;
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns null for any index other than 0 to 3.
	 */
	public static CategoryEntry get(int index) {
		return lookupTable.get(index);
	}
	
	@Override
	public String toString() {
		// Gives the bundle text rather than the constant name.
		return this.name;
	}
}
