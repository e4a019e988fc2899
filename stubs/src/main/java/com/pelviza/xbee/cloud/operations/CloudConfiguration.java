/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): reading,
 * writing and scheduling a device's AT settings through the remote-manager server, and the download of
 * its settings descriptor. Routes: GET /ws/devices/<id>/settings?at=XX&...&cache=true|false (JSON object
 * AT -> value), PUT /ws/devices/<id>/settings (JSON object AT -> value), POST /ws/devices/<id>/schedule
 * ({"operation": "read_settings"|"write_settings", "settings": {...}}), GET /ws/devices/<id>/descriptor.
 * The String methods return null on success or the error text.
 */
package com.pelviza.xbee.cloud.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudConfiguration {

	private CloudConfiguration() {
	}

	public static String readSetting(CloudDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		return readSetting(device, setting, listener, false);
	}

	/**
	 * Reads one setting from the device (or from the server's last known values when fromCache).
	 */
	public static String readSetting(CloudDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener, boolean fromCache) {
		return readSettings(device, new ArrayList<>(Collections.singletonList(setting)), listener, fromCache, false, true);
	}

	/**
	 * @return true when the device reported the settings (those it does not have are left as they are).
	 */
	public static boolean readSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, boolean fromCache) {
		return readSettings(device, settings, listener, fromCache, true, true) == null;
	}

	/**
	 * Reads the settings in one request.
	 *
	 * @param fromCache Read the server's last known values instead of asking the device.
	 * @param ignoreMissing Settings the device does not answer for are left as they are (otherwise an error).
	 * @param reportEach Report each setting read to the listener (subTask and worked(1)).
	 */
	public static String readSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener,
			boolean fromCache, boolean ignoreMissing, boolean reportEach) {
		if (settings == null || settings.isEmpty())
			return null;
		StringBuilder query = new StringBuilder("?cache=").append(fromCache);
		for (AbstractXBeeSetting setting : settings)
			if (setting.getATCommand() != null)
				query.append("&at=").append(DeviceCloudClient.encode(setting.getATCommand()));
		JsonObject values;
		try {
			values = JsonParser.parseString(new String(device.request("GET", "/settings" + query, null), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (CloudException | RuntimeException e) {
			return e.getMessage();
		}
		List<String> missing = new ArrayList<>();
		for (AbstractXBeeSetting setting : settings) {
			if (listener != null && listener.isCanceled())
				return "Operation canceled.";
			JsonElement value = setting.getATCommand() == null ? null : values.get(setting.getATCommand());
			if (value == null || value.isJsonNull()) {
				missing.add(setting.getATCommand());
				// Never read before: left at the value it has, so callers comparing device values find one.
				if (setting.getXBeeValue() == null)
					setting.setXBeeValue(setting.getCurrentValue());
			} else {
				setting.setXBeeValue(value.getAsString());
				setting.setCurrentValue(value.getAsString());
			}
			if (listener != null && reportEach) {
				listener.subTask(setting.getATCommand());
				listener.worked(1);
			}
		}
		if (!missing.isEmpty() && (!ignoreMissing || missing.size() == settings.size()))
			return "The device did not report the setting(s) " + String.join(", ", missing) + ".";
		return null;
	}

	public static String writeSetting(CloudDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		return writeSettings(device, new ArrayList<>(Collections.singletonList(setting)), listener, true, false, true);
	}

	public static String writeSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		return writeSettings(device, settings, listener, true, false, true);
	}

	/**
	 * Writes the current values of the settings in one request; on success they become the device values.
	 *
	 * @param apply Ask the device to apply the values at once (otherwise they wait for the next apply).
	 * @param keep Ask the device to keep the values after a reset.
	 * @param reportEach Report each setting written to the listener (subTask and worked(1)).
	 */
	public static String writeSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener,
			boolean apply, boolean keep, boolean reportEach) {
		if (settings == null || settings.isEmpty())
			return null;
		JsonObject body = values(settings);
		try {
			device.request("PUT", "/settings?apply=" + apply + "&keep=" + keep, body.toString().getBytes(StandardCharsets.UTF_8));
		} catch (CloudException e) {
			return e.getMessage();
		}
		for (AbstractXBeeSetting setting : settings) {
			setting.setXBeeValue(setting.getCurrentValue());
			if (listener != null && reportEach) {
				listener.subTask(setting.getATCommand());
				listener.worked(1);
			}
		}
		return null;
	}

	public static String scheduleReadSetting(CloudDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		return scheduleReadSettings(device, new ArrayList<>(Collections.singletonList(setting)), listener);
	}

	/**
	 * Asks the server to read the settings as soon as the device connects.
	 */
	public static String scheduleReadSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		return schedule(device, "read_settings", settings);
	}

	public static String scheduleWriteSetting(CloudDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		return scheduleWriteSettings(device, new ArrayList<>(Collections.singletonList(setting)), listener);
	}

	/**
	 * Asks the server to write the settings' current values as soon as the device connects.
	 */
	public static String scheduleWriteSettings(CloudDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		return schedule(device, "write_settings", settings);
	}

	/**
	 * Saves the device's settings descriptor in the given file.
	 */
	public static void downloadDescriptors(CloudDevice device, File file) throws CloudException {
		byte[] descriptor = device.request("GET", "/descriptor", null);
		try {
			if (file.getParentFile() != null)
				Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), descriptor);
		} catch (IOException e) {
			throw new CloudException("Cannot save the descriptor in " + file + ": " + e.getMessage(), e);
		}
	}

	private static String schedule(CloudDevice device, String operation, ArrayList<AbstractXBeeSetting> settings) {
		JsonObject body = new JsonObject();
		body.addProperty("operation", operation);
		body.add("settings", values(settings));
		try {
			device.request("POST", "/schedule", body.toString().getBytes(StandardCharsets.UTF_8));
			return null;
		} catch (CloudException e) {
			return e.getMessage();
		}
	}

	private static JsonObject values(List<AbstractXBeeSetting> settings) {
		JsonObject values = new JsonObject();
		for (AbstractXBeeSetting setting : settings)
			if (setting.getATCommand() != null)
				values.addProperty(setting.getATCommand(), setting.getCurrentValue());
		return values;
	}
}
