/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * Receives the progress and the results of a network topology scan.
 */
package com.pelviza.xctung.network.core;

public interface INetworkListener {

	/**
	 * Nodes found (added status true) or lost (false) by the last scan.
	 */
	void networkChanged(NetworkEvent event);

	void updateNetworkDiscoveryStatus(String status);

	/**
	 * The PAN ID or the channel of the network changed.
	 */
	void updateNetworkInfo();

	/**
	 * A scan finished at the given time (ms since the epoch).
	 */
	void updateScanInfo(Long timestamp);
}
