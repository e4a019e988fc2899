package com.pelviza.xstudio.app.view.device.rangetest.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

/**
 * Range test types keyed by an integer index, displayed by a localized name.
 */
public enum RangeTestType {
	CLUSTER(0, XStudioAddon.getBundle().getString("rangetest.configuration.type.cluster")),
	LOOPBACK(1, XStudioAddon.getBundle().getString("rangetest.configuration.type.loopback")),
	
	;
	
	private final int index;
	private final String name;
	
	/**
	 * This table is filled once at class initialization. get() returns null for an index that is
	 * not listed.
	 */
	private static HashMap<Integer, RangeTestType> lookupTable = new HashMap<>();

	static {
		for (RangeTestType type : values()) {
			lookupTable.put(type.getIndex(), type);
		}
	}
	
	private RangeTestType(int index, String name) {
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
	 * Returns the range test type for the given index.
	 *
	 * @param index The index of the range test type to get.
	 * @return The corresponding range test type, or null if there is none.
	 */
	public static RangeTestType get(int index) {
		return lookupTable.get(index);
	}
	
	@Override
	public String toString() {
		return name;
	}
}
