/*
 * Replacement for the absent radio-module library: a route between nodes of a network; the program uses only
 * the status of a route.
 */
package com.pelviza.xbee;

public class Route {

	/**
	 * Status of a route (the values routing tables report).
	 */
	public enum RouteStatus {
		ACTIVE(0, "Active"),
		DISCOVERY_UNDERWAY(1, "Discovery underway"),
		DISCOVERY_FAILED(2, "Discovery failed"),
		INACTIVE(3, "Inactive"),
		VALIDATION_UNDERWAY(4, "Validation underway"),
		UNKNOWN(-1, "Unknown");

		private final int id;
		private final String name;

		RouteStatus(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		public static RouteStatus get(int id) {
			for (RouteStatus status : values()) {
				if (status.id == id)
					return status;
			}
			return UNKNOWN;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
