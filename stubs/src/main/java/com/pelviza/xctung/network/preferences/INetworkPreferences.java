/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * The program's network preferences as the topology scan reads them; protocol names are the
 * NetworkPreferenceConstants.DefaultNetworkPreferences prefixes ("zigbee", "digimesh", "raw802.15.4").
 */
package com.pelviza.xctung.network.preferences;

import com.pelviza.xctung.network.core.QualityRange;

public interface INetworkPreferences {

	/** Discovery timeout in seconds. */
	int getDiscoveryTimeoutPreference(String protocol);

	int getDefaultDiscoveryTimeoutPreference(String protocol);

	void setDiscoveryTimeoutPreference(String protocol, int timeout);

	int getDiscoveryModePreference(String protocol);

	int getDefaultDiscoveryModePreference(String protocol);

	void setDiscoveryModePreference(String protocol, int mode);

	/** Time between requests to consecutive nodes, in seconds. */
	int getTimeBetweenNodesPreference(String protocol);

	int getDefaultTimeBetweenNodesPreference(String protocol);

	void setTimeBetweenNodesPreference(String protocol, int time);

	/** Time between scans, in seconds. */
	int getTimeBetweenScansPreference();

	int getDefaultTimeBetweenScansPreference();

	void setTimeBetweenScansPreference(int time);

	/** Number of scans after which the scan stops; 0 never stops. */
	int getStopAtScanPreference();

	int getDefaultStopAtScanPreference();

	void setStopAtScanPreference(int scans);

	boolean getClearBeforeStartPreference();

	boolean getDefaultClearBeforeStartPreference();

	void setClearBeforeStartPreference(boolean clear);

	boolean getRemovedNotDiscoveredNodesPreference();

	boolean getDefaultRemovedNotDiscoveredNodesPreference();

	void setRemovedNotDiscoveredNodesPreference(boolean remove);

	boolean getInitializeRemoteNodesPreference();

	boolean getDefaultInitializeRemoteNodesPreference();

	void setInitializeRemoteNodesPreference(boolean initialize);

	boolean getShowConnectionColorsPreference();

	boolean getDefaultShowConnectionColorsPreference();

	void setShowConnectionColorsPreference(boolean show);

	QualityRange[] getQualityRangesPreference(String protocol);

	QualityRange[] getDefaultQualityRangesPreference(String protocol);

	void setQualityRangesPreference(String protocol, QualityRange[] ranges);
}
