/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): discovery of
 * the devices of one account (GET /ws/devices[?group=...]) on a thread of its own, and connection
 * listening: a push monitor on the topic "DeviceCore" whose "device" events (added, updated, deleted)
 * are handed to the listener. Two discoveries are equal when their accounts are.
 */
package com.pelviza.xbee.cloud.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.monitor.Monitor;
import com.pelviza.client.monitor.PushMessageListener;
import com.pelviza.client.resource.PushMessage;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceConnectionListener;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudDeviceDiscovery {

	public static final String DEVICE_TOPIC = "DeviceCore";

	private final CloudAccount account;
	private final List<CloudPlatform> platforms;

	private volatile boolean running;
	private volatile boolean stopped;
	private Monitor monitor;

	public CloudDeviceDiscovery(CloudAccount account, List<CloudPlatform> platforms) {
		this.account = account;
		this.platforms = platforms;
	}

	public CloudAccount getCloudAccount() {
		return account;
	}

	public boolean isRunning() {
		return running;
	}

	public void discoverDevices(ICloudDeviceDiscoveryListener listener) {
		discoverDevices(listener, null);
	}

	/**
	 * Discovers the account's devices of the given groups (all groups when null or empty) without
	 * blocking; the listener hears of the start, the devices found and the end.
	 */
	public void discoverDevices(ICloudDeviceDiscoveryListener listener, List<String> groups) {
		running = true;
		stopped = false;
		Thread thread = new Thread(() -> {
			listener.discoveryStarted();
			try {
				ArrayList<CloudDevice> devices = listDevices(groups);
				if (!stopped)
					listener.devicesDiscovered(devices);
			} catch (Exception e) {
				AppLogger.logError("Cloud discovery of " + account + " failed: " + e.getMessage(), CloudDeviceDiscovery.class);
			} finally {
				running = false;
				listener.discoveryFinished();
			}
		}, "cloud-discovery-" + account);
		thread.setDaemon(true);
		thread.start();
	}

	private ArrayList<CloudDevice> listDevices(List<String> groups) throws Exception {
		StringBuilder query = new StringBuilder();
		if (groups != null)
			for (String group : groups)
				query.append(query.length() == 0 ? "?" : "&").append("group=").append(DeviceCloudClient.encode(group));
		String answer = account.getClient().requestText("GET", "/ws/devices" + query, null);
		ArrayList<CloudDevice> devices = new ArrayList<>();
		for (JsonElement element : JsonParser.parseString(answer).getAsJsonArray()) {
			CloudDevice device = new CloudDevice(account, element.getAsJsonObject());
			if (isWanted(device))
				devices.add(device);
		}
		return devices;
	}

	private boolean isWanted(CloudDevice device) {
		if (platforms == null || platforms.isEmpty())
			return true;
		return platforms.stream().anyMatch(p -> p.getVendorId() == device.getVendorId());
	}

	public void stopProcess() {
		stopped = true;
	}

	/**
	 * Starts receiving the account's device changes from the server.
	 */
	public synchronized void startConnectionListening(ICloudDeviceConnectionListener listener) {
		if (monitor != null)
			return;
		Monitor newMonitor = account.getClient().getMonitorClient().createMonitor(DEVICE_TOPIC);
		newMonitor.registerListener(new PushMessageListener<JsonObject>() {
			@Override
			public void messageReceived(PushMessage<JsonObject> message) {
				JsonObject event = message.getResource();
				if (!event.has("device"))
					return;
				CloudDevice device = new CloudDevice(account, event.getAsJsonObject("device"));
				if (!isWanted(device))
					return;
				switch (event.get("action").getAsString()) {
				case "added":
					listener.deviceAdded(device);
					break;
				case "deleted":
					listener.deviceDeleted(device);
					break;
				default:
					listener.deviceUpdated(device);
					break;
				}
			}
		}, JsonObject.class);
		monitor = newMonitor;
		Thread thread = new Thread(() -> {
			try {
				newMonitor.connect();
			} catch (IOException e) {
				AppLogger.logError("Cannot listen to the devices of " + account + ": " + e.getMessage(), CloudDeviceDiscovery.class);
			}
		}, "cloud-listening-" + account);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopConnectionListening() {
		if (monitor == null)
			return;
		account.getClient().getMonitorClient().deleteMonitor(monitor);
		try {
			monitor.disconnect();
		} catch (IOException e) {
			// Already gone.
		}
		monitor = null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CloudDeviceDiscovery && ((CloudDeviceDiscovery) obj).account.equals(account);
	}

	@Override
	public int hashCode() {
		return account.hashCode();
	}
}
