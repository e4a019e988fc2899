/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * Built-in link-quality bands (Zigbee LQI 0-255, DigiMesh RSSI in dBm) and per-protocol discovery defaults.
 */
package com.pelviza.xctung.network.preferences;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.core.QualityRange;

public class NetworkPreferenceConstants {

	public static final String UNITS_LQI = "LQI";
	public static final String UNITS_DBM = "dBm";

	public static final QualityRange ZIGBEE_WEAK_RANGE = new QualityRange("Weak", 0, 50, new int[] {230, 60, 60}, UNITS_LQI, 0);
	public static final QualityRange ZIGBEE_MODERATE_RANGE = new QualityRange("Moderate", 51, 100, new int[] {240, 160, 40}, UNITS_LQI, 0);
	public static final QualityRange ZIGBEE_STRONG_RANGE = new QualityRange("Strong", 101, 150, new int[] {170, 200, 50}, UNITS_LQI, 0);
	public static final QualityRange ZIGBEE_VERY_STRONG_RANGE = new QualityRange("Very strong", 151, 255, new int[] {60, 180, 75}, UNITS_LQI, 0);

	public static final QualityRange DIGIMESH_WEAK_RANGE = new QualityRange("Weak", -100, -86, new int[] {230, 60, 60}, UNITS_DBM, 0);
	public static final QualityRange DIGIMESH_MODERATE_RANGE = new QualityRange("Moderate", -85, -76, new int[] {240, 160, 40}, UNITS_DBM, 0);
	public static final QualityRange DIGIMESH_STRONG_RANGE = new QualityRange("Strong", -75, -61, new int[] {170, 200, 50}, UNITS_DBM, 0);
	public static final QualityRange DIGIMESH_VERY_STRONG_RANGE = new QualityRange("Very strong", -60, -20, new int[] {60, 180, 75}, UNITS_DBM, 0);

	public static final int DISCOVERY_MODE_FLOOD = 0;
	public static final int DISCOVERY_MODE_CASCADE = 1;

	/**
	 * Discovery defaults of each protocol family; the prefix starts its preference keys ("zigbeediscoveryTimeout").
	 */
	public enum DefaultNetworkPreferences {
		ZIGBEE("zigbee", 30, DISCOVERY_MODE_FLOOD, 3),
		DIGIMESH("digimesh", 30, DISCOVERY_MODE_FLOOD, 3),
		RAW_802_15_4("raw802.15.4", 30, DISCOVERY_MODE_FLOOD, 3);

		private final String prefix;
		private final int discoveryTimeout;
		private final int discoveryMode;
		private final int timeBetweenNodes;

		private DefaultNetworkPreferences(String prefix, int discoveryTimeout, int discoveryMode, int timeBetweenNodes) {
			this.prefix = prefix;
			this.discoveryTimeout = discoveryTimeout;
			this.discoveryMode = discoveryMode;
			this.timeBetweenNodes = timeBetweenNodes;
		}

		public String getPrefix() {
			return prefix;
		}

		/** Seconds. */
		public int getDiscoveryTimeout() {
			return discoveryTimeout;
		}

		public int getDiscoveryMode() {
			return discoveryMode;
		}

		/** Seconds. */
		public int getTimeBetweenNodes() {
			return timeBetweenNodes;
		}

		/**
		 * @return The family of the protocol: Zigbee-based ones, 802.15.4, and DigiMesh for all others.
		 */
		public static DefaultNetworkPreferences get(XBeeProtocol protocol) {
			if (protocol == XBeeProtocol.ZIGBEE || protocol == XBeeProtocol.ZNET || protocol == XBeeProtocol.SMART_ENERGY)
				return ZIGBEE;
			if (protocol == XBeeProtocol.RAW_802_15_4)
				return RAW_802_15_4;
			return DIGIMESH;
		}
	}

	private NetworkPreferenceConstants() {
	}
}
