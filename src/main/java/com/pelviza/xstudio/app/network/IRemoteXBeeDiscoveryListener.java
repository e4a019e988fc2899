package com.pelviza.xstudio.app.network;

import com.pelviza.xstudio.app.models.RemoteXBeeModule;

/**
 * Interface to listen to an ongoing remote XBee network discovery process.
 */
public interface IRemoteXBeeDiscoveryListener {

	/**
	 * Callback method to be called when a new remote module is discovered.
	 * 
	 * @param module The discovered remote module.
	 */
	void remoteModuleDiscovered(RemoteXBeeModule module);
	
	/**
	 * Method to know if the discovery has been cancelled.
	 * 
	 * @return {@code true} if the discovery has been cancelled, {@code false} otherwise.
	 */
	boolean isDiscoveryCancelled();
}
