/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): callbacks of a local (serial)
 * module discovery. discoveryFinished() is called exactly once at the end.
 */
package com.pelviza.xctung.xbee.listeners;

import com.pelviza.xbee.XBeeDevice;

public interface IDeviceDiscoveryListener {

	void deviceDiscovered(XBeeDevice device);

	void discoveryError(String error);

	void discoveryFinished();
}
