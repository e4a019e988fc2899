/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): firmware update
 * of a device through the remote-manager server: POST /ws/devices/<id>/firmware?version=V (device
 * online), or scheduled for when it connects (POST /ws/devices/<id>/schedule, {"operation": "firmware",
 * "version": V}); GET /ws/devices/<id>/schedule lists what is scheduled.
 */
package com.pelviza.xbee.cloud.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.nio.charset.StandardCharsets;

public class CloudFirmwareUpdater {

	/** Name of the task in which the device installs the firmware (no percentage). */
	public static final String TASK_UPDATING_FW = "Updating firmware";

	private static final String OPERATION = "firmware";

	private final CloudDevice device;
	private final XBeeFirmware firmware;
	private final ICloudFirmwareUpdateListener listener;

	public CloudFirmwareUpdater(CloudDevice device, XBeeFirmware firmware, ICloudFirmwareUpdateListener listener) {
		this.device = device;
		this.firmware = firmware;
		this.listener = listener;
	}

	/**
	 * Installs the firmware on the connected device.
	 */
	public boolean updateFirmware() {
		String version = firmware.getFirmwareVersion();
		listener.startTask(TASK_UPDATING_FW);
		try {
			listener.logLine(String.format("Installing firmware %s on %s...", version, device.getDeviceID()));
			device.request("POST", "/firmware?version=" + DeviceCloudClient.encode(version), null);
			listener.logLine(String.format("Firmware %s installed.", version));
			return true;
		} catch (CloudException e) {
			listener.error(null, e.getMessage());
			return false;
		} finally {
			listener.finishTask();
		}
	}

	/**
	 * @return true when a firmware update is already waiting for the device to connect.
	 */
	public boolean isAlreadyScheduled() {
		try {
			String answer = new String(device.request("GET", "/schedule", null), StandardCharsets.UTF_8);
			for (JsonElement element : JsonParser.parseString(answer).getAsJsonArray())
				if (OPERATION.equals(element.getAsJsonObject().get("operation").getAsString()))
					return true;
		} catch (CloudException | RuntimeException e) {
			listener.logLine(e.getMessage());
		}
		return false;
	}

	/**
	 * Schedules the update for when the device connects.
	 */
	public boolean scheduleFirmwareUpdate() {
		JsonObject body = new JsonObject();
		body.addProperty("operation", OPERATION);
		body.addProperty("version", firmware.getFirmwareVersion());
		try {
			device.request("POST", "/schedule", body.toString().getBytes(StandardCharsets.UTF_8));
			listener.logLine(String.format("Firmware %s scheduled for %s.", firmware.getFirmwareVersion(), device.getDeviceID()));
			return true;
		} catch (CloudException e) {
			listener.error(null, e.getMessage());
			return false;
		}
	}
}
