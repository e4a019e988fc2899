/*
 * Replacement for the absent radio library (com.pelviza.xbee): the role of a node in its network, with names per
 * protocol.
 */
package com.pelviza.xbee.models;

public enum XBeeDeviceType {

	COORDINATOR(0, "Coordinator"),
	ROUTER(1, "Router"),
	END_DEVICE(2, "End device"),
	UNKNOWN(3, "Unknown");

	private final int id;
	private final String name;

	XBeeDeviceType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the role name used in the given protocol (Wi-SUN names its roles border router, full function node
	 * and limited function node).
	 */
	public String getName(XBeeProtocol protocol) {
		if (protocol == XBeeProtocol.WISUN) {
			switch (this) {
			case COORDINATOR:
				return "Border router";
			case ROUTER:
				return "FFN";
			case END_DEVICE:
				return "LFN";
			default:
				return name;
			}
		}
		return name;
	}

	public static XBeeDeviceType get(int id) {
		for (XBeeDeviceType type : values()) {
			if (type.id == id)
				return type;
		}
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return name;
	}
}
