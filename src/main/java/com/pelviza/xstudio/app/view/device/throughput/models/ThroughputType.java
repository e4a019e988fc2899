/*
 * Lists the three throughput types. Each type pairs a numeric index with a display name read from
 * the addon's resource bundle when the enum is initialised, and toString returns that name.
 */
package com.pelviza.xstudio.app.view.device.throughput.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

/**
 * Contains the available throughput types of the device.
 */
public enum ThroughputType {
	UNIDIRECTIONAL(0, XStudioAddon.getBundle().getString("throughput.configuration.type.uni")),
	BIDIRECTIONAL_CLUSTER(1, XStudioAddon.getBundle().getString("throughput.configuration.type.bidi_cluster")),
	BIDIRECTIONAL_LOOPBACK(2, XStudioAddon.getBundle().getString("throughput.configuration.type.bidi_loopback"));
	
	private final int index;
	private final String name;
	
	private ThroughputType(int index, String name) {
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
	 * Filled once from values() by the static block, so get maps an index back to its constant and
	 * returns null for an index no constant has, such as 3.
	 */
	private static HashMap<Integer, ThroughputType> lookupTable = new HashMap<>();
	static {
		for (ThroughputType type : ThroughputType.values())
			lookupTable.put(type.getIndex(), type);
	}
	
	public static ThroughputType get(int i) {
		return lookupTable.get(i);
	}
	
	@Override
	public String toString() {
		return name;
	}
}
