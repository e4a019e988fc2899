/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): makes and deletes the
 * push monitors of an account's client.
 */
package com.pelviza.client.monitor;

import com.pelviza.client.DeviceCloudClient;

import java.util.ArrayList;
import java.util.List;

public class MonitorClient {

	private final DeviceCloudClient client;
	private final List<Monitor> monitors = new ArrayList<>();

	public MonitorClient(DeviceCloudClient client) {
		this.client = client;
	}

	/**
	 * Returns a new, not yet connected monitor of the given topic (e.g. "CLIEvent/<device>/<session>"
	 * or "DeviceCore").
	 */
	public synchronized Monitor createMonitor(String topic) {
		Monitor monitor = new Monitor(client, topic);
		monitors.add(monitor);
		return monitor;
	}

	/**
	 * Deletes the monitor on the server and forgets it.
	 */
	public void deleteMonitor(Monitor monitor) {
		if (monitor == null)
			return;
		synchronized (this) {
			monitors.remove(monitor);
		}
		monitor.delete();
	}

	/**
	 * Deletes every monitor of this client.
	 */
	public void deleteAll() {
		List<Monitor> copy;
		synchronized (this) {
			copy = new ArrayList<>(monitors);
		}
		for (Monitor monitor : copy)
			deleteMonitor(monitor);
	}
}
