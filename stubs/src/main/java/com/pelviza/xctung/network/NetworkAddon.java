/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * Holds the network preferences the program registers at start-up; the topology scan reads them.
 */
package com.pelviza.xctung.network;

import com.pelviza.xctung.network.preferences.INetworkPreferences;

public class NetworkAddon {

	private static INetworkPreferences networkPreferences;

	private NetworkAddon() {
	}

	public static void setNetworkPreferences(INetworkPreferences preferences) {
		networkPreferences = preferences;
	}

	/**
	 * @return The registered preferences, or {@code null} if none were registered.
	 */
	public static INetworkPreferences getNetworkPreferences() {
		return networkPreferences;
	}
}
