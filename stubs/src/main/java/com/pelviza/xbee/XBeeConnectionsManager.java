/*
 * Replacement for the absent radio-module library: shares the links to modules between the processes of the
 * program. A device is opened by the first process that asks and closed when the last one releases it.
 */
package com.pelviza.xbee;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.IXBeeConnectionListener;

public class XBeeConnectionsManager {

	/** Processes holding each link, keyed by the device object that owns the link (the local device). */
	private final Map<XBeeDevice, Set<String>> processes = new IdentityHashMap<>();
	private final List<IXBeeConnectionListener> listeners = new CopyOnWriteArrayList<>();

	public void addXBeeDevicesListener(IXBeeConnectionListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Opens the link of the device (the local device of a remote node) for the named process, unless open.
	 */
	public void connectDevice(XBeeDevice device, String processId) throws XBeeException {
		XBeeDevice owner = device.getLocalXBeeDevice();
		boolean opened = false;
		synchronized (this) {
			Set<String> holders = processes.get(owner);
			if (holders == null || !owner.isConnected()) {
				try {
					owner.connect();
				} catch (InvalidModeException e) {
					throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
				}
				opened = true;
				holders = new LinkedHashSet<>();
				processes.put(owner, holders);
			}
			holders.add(processId);
		}
		if (opened)
			for (IXBeeConnectionListener listener : listeners)
				listener.deviceConnected(owner, processId);
		for (IXBeeConnectionListener listener : listeners)
			listener.processStarted(processId, device);
	}

	/**
	 * Releases the link for the named process (the same id that connected it).
	 */
	public void disconnectDevice(XBeeDevice device, String processId) {
		disconnectDevice(device, processId, false);
	}

	/**
	 * Releases the link for the named process; with {@code force} the link is closed even if other processes
	 * still hold it.
	 */
	public void disconnectDevice(XBeeDevice device, String processId, boolean force) {
		XBeeDevice owner = device.getLocalXBeeDevice();
		boolean close;
		List<String> stopped = new ArrayList<>();
		synchronized (this) {
			Set<String> holders = processes.get(owner);
			if (holders == null)
				return;
			if (force) {
				stopped.addAll(holders);
				holders.clear();
			} else if (holders.remove(processId)) {
				stopped.add(processId);
			}
			close = holders.isEmpty();
			if (close)
				processes.remove(owner);
		}
		for (String id : stopped)
			for (IXBeeConnectionListener listener : listeners)
				listener.processStopped(id, device);
		if (!close)
			return;
		for (IXBeeConnectionListener listener : listeners)
			listener.deviceAboutToDisconnect(owner, processId);
		// A process that took the link meanwhile keeps it open.
		synchronized (this) {
			if (!processes.containsKey(owner))
				owner.disconnect();
		}
		for (IXBeeConnectionListener listener : listeners)
			listener.deviceDisconnected(owner, processId);
	}
}
