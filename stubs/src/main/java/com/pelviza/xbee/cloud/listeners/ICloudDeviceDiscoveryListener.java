/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): progress and
 * result of the discovery of an account's devices.
 */
package com.pelviza.xbee.cloud.listeners;

import com.pelviza.xbee.cloud.models.CloudDevice;

import java.util.ArrayList;

public interface ICloudDeviceDiscoveryListener {

	void discoveryStarted();

	void devicesDiscovered(ArrayList<CloudDevice> devices);

	void discoveryFinished();
}
