/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): helpers around
 * devices and accounts of the remote-manager server (registration, groups, firmware list, reboot, console
 * check and monitor) and small text helpers.
 */
package com.pelviza.xbee.cloud.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.monitor.Monitor;
import com.pelviza.client.monitor.MonitorClient;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CloudUtils {

	private static final String DEVICE_ID_PATTERN = "[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{8}){3}";

	private CloudUtils() {
	}

	/**
	 * Drops leading zeros of a hex value, keeping one digit ("01" gives "1", "00" gives "0").
	 */
	public static String replaceLeadingZeros(String value) {
		if (value == null)
			return null;
		String stripped = value.replaceFirst("^0+", "");
		return stripped.isEmpty() && !value.isEmpty() ? "0" : stripped;
	}

	/**
	 * Makes a URL browsable: a URL without scheme is put into the given format (e.g. "https://%s").
	 */
	public static String normalizeUrl(String url, String httpsFormat) {
		if (url == null)
			return null;
		String trimmed = url.trim();
		if (trimmed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") || trimmed.startsWith("mailto:") || httpsFormat == null)
			return trimmed;
		return String.format(httpsFormat, trimmed);
	}

	/**
	 * Returns the remote-manager device ID of a module address: an IMEI (15 decimal digits) gives
	 * 00010000-00000000-0IIIIIII-IIIIIIII, a 64-bit address gives 00000000-00000000-HHHHHHHH-LLLLLLLL.
	 * A text that already is a device ID is returned as is.
	 *
	 * @param isLocal the address is read from a local module (not from the server).
	 */
	public static String getDeviceId(String address, boolean isLocal) {
		if (address == null)
			return null;
		String trimmed = address.trim();
		if (!isLocal && trimmed.matches(DEVICE_ID_PATTERN))
			return trimmed.toUpperCase(Locale.ROOT);
		String digits = trimmed.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
		boolean imei = digits.length() == 15 && digits.matches("\\d+");
		String padded = String.format("%16s", digits).replace(' ', '0');
		if (padded.length() > 16)
			padded = padded.substring(padded.length() - 16);
		return (imei ? "00010000" : "00000000") + "-00000000-" + padded.substring(0, 8) + "-" + padded.substring(8);
	}

	/**
	 * @return true when the device ID is registered in the account.
	 */
	public static boolean isDeviceRegistered(String deviceId, CloudAccount account) throws CloudException {
		try {
			account.getClient().request("GET", "/ws/devices/" + DeviceCloudClient.encode(deviceId), null);
			return true;
		} catch (BadStatusException e) {
			if (e.getStatusCode() == 404)
				return false;
			throw new CloudException(e.getMessage(), e);
		} catch (IOException e) {
			throw new CloudException(e.getMessage(), e);
		}
	}

	/**
	 * Registers the device ID in the account.
	 */
	public static void registerDevice(String deviceId, CloudAccount account) throws CloudException {
		JsonObject body = new JsonObject();
		body.addProperty("id", deviceId);
		call(account, "POST", "/ws/devices", body.toString());
	}

	/**
	 * @return The groups of the account's devices.
	 */
	public static List<String> listGroups(CloudAccount account) throws CloudException {
		return strings(call(account, "GET", "/ws/groups", null));
	}

	/**
	 * @return The firmware versions the server offers for the device.
	 */
	public static List<String> listFirmwareVersions(CloudDevice device) throws CloudException {
		return strings(new String(device.request("GET", "/firmware", null), StandardCharsets.UTF_8));
	}

	public static void rebootDevice(CloudDevice device) throws CloudException {
		device.request("POST", "/reboot", null);
	}

	/**
	 * Throws when the device cannot open a remote console now.
	 */
	public static void checkConsoleCompatibility(CloudDevice device, IOperationProgressListener listener) throws CloudException {
		if (listener != null)
			listener.subTask("Checking the device console...");
		device.refreshDevice();
		if (!device.isCliAvailable())
			throw new CloudException("The device does not offer a remote console.");
		if (!device.isConnected())
			throw new CloudException("The device is not connected to the remote manager.");
	}

	/**
	 * Makes the push monitor of a topic (e.g. "CLIEvent/<device ID>/<session ID>").
	 */
	public static Monitor createTcpMonitor(MonitorClient monitorClient, String topic) {
		return monitorClient.createMonitor(topic);
	}

	private static String call(CloudAccount account, String method, String path, String body) throws CloudException {
		try {
			return account.getClient().requestText(method, path, body);
		} catch (BadStatusException | IOException e) {
			throw new CloudException(e.getMessage(), e);
		}
	}

	private static List<String> strings(String json) throws CloudException {
		List<String> list = new ArrayList<>();
		try {
			for (JsonElement element : JsonParser.parseString(json).getAsJsonArray())
				list.add(element.getAsString());
		} catch (RuntimeException e) {
			throw new CloudException("Unexpected answer from the server: " + json, e);
		}
		return list;
	}
}
