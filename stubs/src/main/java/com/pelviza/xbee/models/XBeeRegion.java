/*
 * Replacement for the absent radio library (com.pelviza.xbee): region lock of a module or firmware. ALL (0) is no
 * region lock, SKIP marks firmware that is not filtered by region, UNKNOWN (-1) a region that could not be read.
 */
package com.pelviza.xbee.models;

public enum XBeeRegion {

	ALL(0, "All regions"),
	USA(1, "USA"),
	AUSTRALIA(2, "Australia"),
	BRAZIL(3, "Brazil"),
	EUROPE(4, "Europe"),
	JAPAN(5, "Japan"),
	SKIP(98, "Skip region check"),
	UNKNOWN(-1, "Unknown");

	private final int id;
	private final String name;

	XBeeRegion(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Returns the region with the given id, UNKNOWN when none matches. */
	public static XBeeRegion get(int id) {
		for (XBeeRegion region : values()) {
			if (region.id == id)
				return region;
		}
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return name;
	}
}
