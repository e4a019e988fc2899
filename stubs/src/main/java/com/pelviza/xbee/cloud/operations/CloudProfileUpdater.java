/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): applies a
 * configuration profile file to a device through the remote-manager server, which takes the file
 * (PUT /ws/devices/<id>/profile?name=<file name>) and has the device apply it.
 */
package com.pelviza.xbee.cloud.operations;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CloudProfileUpdater {

	public static final String TASK_APPLYING_PROFILE = "Applying profile";

	private final CloudDevice device;
	private final File profile;
	private final ICloudFirmwareUpdateListener listener;

	public CloudProfileUpdater(CloudDevice device, File profile, ICloudFirmwareUpdateListener listener) {
		this.device = device;
		this.profile = profile;
		this.listener = listener;
	}

	public boolean applyProfile() {
		listener.startTask(TASK_APPLYING_PROFILE);
		try {
			byte[] data = Files.readAllBytes(profile.toPath());
			listener.logLine(String.format("Sending profile %s (%d bytes) to %s...", profile.getName(), data.length, device.getDeviceID()));
			device.request("PUT", "/profile?name=" + DeviceCloudClient.encode(profile.getName()), data);
			listener.logLine("Profile applied.");
			device.refreshDevice();
			return true;
		} catch (IOException e) {
			listener.error(null, "Cannot read the profile " + profile + ": " + e.getMessage());
			return false;
		} catch (CloudException e) {
			listener.error(null, e.getMessage());
			return false;
		} finally {
			listener.finishTask();
		}
	}
}
