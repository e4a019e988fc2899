/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): devices of an
 * account added, deleted or changed on the server, as pushed while connection listening runs.
 */
package com.pelviza.xbee.cloud.listeners;

import com.pelviza.xbee.cloud.models.CloudDevice;

public interface ICloudDeviceConnectionListener {

	void deviceAdded(CloudDevice device);

	void deviceDeleted(CloudDevice device);

	void deviceUpdated(CloudDevice device);
}
