package com.pelviza.xstudio.app;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import javafx.concurrent.Task;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Class that represents a background task in charge of refreshing the discovered list of 
 * cloud devices previously added to view.
 * 
 */
public class DeviceCloudRefreshTask extends Task<Void> implements EventHandler {
	
	private CloudManager cloudManager;
	private IEventBroker eventBroker;
	
	private boolean force = false;

	/**
	 * Class constructor. Instantiates a new {@code DeviceCloudRefreshTask}.
	 */
	public DeviceCloudRefreshTask(boolean force) {
		
		// Store the required objects.
		this.force = force;
		this.eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// Subscriptions are made at construction and removed only in cancelled().
		eventBroker.subscribe("DISCOVER_CLOUD_DEVICES", this);
		eventBroker.subscribe("STOP_LOCAL_DISCOVERY", this);
		
		// Get the corresponding managers.
		this.cloudManager = XStudioAddon.getCloudManager();
	}

	@Override
	protected Void call() throws Exception {
		// force starts as the constructor argument, so unless it was true or a DISCOVER_CLOUD_DEVICES
		// event has already arrived, this call only waits for the cloud manager.
		startDiscovery();
		// Keep the task alive until it is cancelled.
		while (!isCancelled()) {
			// Keeps the task alive so it still receives events, checking for cancellation once per
			// second.
			Thread.sleep(1000);
		}
		return null;
	}
	
	@Override
	protected void cancelled() {
		// Unsubscribing here stops events from reaching a cancelled task.
		super.cancelled();
		unregisterListeners();
	}
	
	@Override
	public void handleEvent(Event event) {
		switch(event.getTopic()) {
		case "DISCOVER_CLOUD_DEVICES":
			// Force cloud discovery
			force = true;
			startDiscovery();
			break;
		case "STOP_LOCAL_DISCOVERY":
			if (this.cloudManager != null && this.cloudManager != null)
				cloudManager.stopDiscovery();
			break;
		}
	}
	
	public void unregisterListeners() {
		eventBroker.unsubscribe(this);
	}
	
	/**
	 * Starts the discovery.
	 * <p>
	 * When forced, this method starts the discovery of cloud devices on all 
	 * configured DRM accounts.
	 * </p>
	 */
	private void startDiscovery() {

		// Wait until the cloud manager is available.
		while (!isCancelled() && cloudManager == null) {
			try {
				// Polls every 500 ms. An interruption is printed and waiting continues.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.cloudManager = XStudioAddon.getCloudManager();
		}

		// If cancelled, stop
		if (isCancelled())
			return;
		// If forced, start discovery
		if (force) { // start discovery
			// Cleared before starting, so each request triggers a single discovery.
			force = false;
			cloudManager.startDiscovery();
			// Listen for device connection changes on the cloud.
			if (!cloudManager.isConnectionListening())
				cloudManager.startConnectionListening();
		}
	}
}
