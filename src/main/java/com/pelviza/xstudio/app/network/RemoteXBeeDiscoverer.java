package com.pelviza.xstudio.app.network;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.NodeDiscovery;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.sun.javafx.tk.Toolkit;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

/**
 * Runs node discovery on the local device and collects the remote modules it reports. It is also
 * its own discovery listener, so each callback first checks that the event belongs to the device
 * passed to the constructor.
 */
public class RemoteXBeeDiscoverer implements NodeDiscovery.INodeDiscoveryListener {

	// Constants.

	private static final String PROCESS_ID_REMOTE_DISCOVERY = "REMOTE_DISCOVERY";

	// Variables.

	// The local module to discover remote devices.
	private XBeeDevice xbeeDevice;

	// The popup controller.
	private IPopupController popupController;

	// List of discovered remote modules.
	private List<RemoteXBeeModule> remoteModules = new ArrayList<>();

	// Progress popup used to wait for the discovery process.
	private ProgressPopup popup;

	// Remote discovery flags.
	private boolean running;

	// Lock object to suspend the calling thread.
	private final Object waitLock = new Object();

	// The remote devices discovery listener.
	private IRemoteXBeeDiscoveryListener listener;

	/**
	 * Class constructor.
	 * 
	 * @param xbeeModule The local XBee module to discover remote devices.
	 * @param popupController The popup controller.
	 */
	public RemoteXBeeDiscoverer(LocalXBeeModule xbeeModule, IPopupController popupController) {
		// Only the underlying device is kept. Every connect, discover and parameter read goes
		// through it.
		this.xbeeDevice = xbeeModule.getXBeeDevice();
		this.popupController = popupController;
	}

	/**
	 * Finds remote devices attached to the associated local module. This method starts the discovery
	 * synchronously, so it opens a progress popup window and waits until discovery finishes. This method
	 * may be used for those clients that need to block until the remote devices are found and returned.
	 * 
	 * @return A list with the found remote devices, or {@code null} if the discovery could not be started.
	 */
	public List<RemoteXBeeModule> discoverDevices() {
		return discoverDevices(null);
	}

	/**
	 * If {@code listener == null}, finds remote devices attached to the associated local module. This
	 * method synchronously, so it opens a progress popup window and waits until discovery finishes.
	 * This method may be used for those clients that need to block until the remote devices are found
	 * and returned.
	 * <p>
	 * Otherwise, finds remote devices asynchronously notifying the given listener when such devices are
	 * discovered and when the discovery ends.
	 * 
	 * @param listener An implementation of the {@code IRemoteXBeeDiscoveryListener} interface used to
	 *                 get the found remote devices in an asynchronous manner. If {@code listener == null}
	 *                 this method will synchronously start the discovery.
	 * 
	 * @return A list with the found remote devices, or {@code null} if the discovery could not be started.
	 * 
	 * @see com.pelviza.xstudio.app.network.IRemoteXBeeDiscoveryListener
	 */
	public List<RemoteXBeeModule> discoverDevices(IRemoteXBeeDiscoveryListener listener) {
		// Kept in a field so that deviceDiscovered can forward results. Each call replaces the
		// listener of the previous call.
		this.listener = listener;
		// The same list object is returned by every call. A list handed out earlier is emptied
		// here and refilled by this discovery.
		remoteModules.clear();

		// Make sure the discovery is supported.
		if (!xbeeDevice.supportsNodeDiscover()) {
			// Returns before connecting, so there is no connection to release on this path.
			TabPopup.openError(XStudioAddon.getBundle().getString("remote_discovery.error.nd_not_supported.title"),
					XStudioAddon.getBundle().getString("remote_discovery.error.nd_not_supported.description"),
					popupController);
			return null;
		}

		// Connect to the local device.
		try {
			// The connection is tagged with this process ID. The disconnect after the wait must
			// use the same ID.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, PROCESS_ID_REMOTE_DISCOVERY);
		} catch (XBeeException e) {
			AppLogger.logError(e.getMessage(), e);
			TabPopup.openError(XStudioAddon.getBundle().getString("remote_discovery.error.discovery.title"),
					XStudioAddon.getBundle().getString("remote_discovery.error.discovery.description"), popupController);
			// The connect failed, so this path skips the disconnect at the end.
			return null;
		}

		// Create the progress popup only in the synchronous case.
		if (listener == null)
			popup = new ProgressPopup(popupController, false);

		// Create the service that will run the discovery process in a different thread.
		Service<Void> service = new Service<Void>() {
			/*
			 * (non-Javadoc)
			 * @see javafx.concurrent.Service#createTask()
			 */
			@Override
			protected Task<Void> createTask() {
				// Runs on a background thread, so the loops below can sleep without freezing the
				// UI.
				return new Task<Void>() {
					/*
					 * (non-Javadoc)
					 * @see javafx.concurrent.Task#call()
					 */
					@Override
					protected Void call() throws Exception {
						// Calculate the suggested discovery timeout in milliseconds.
						int timeout = calculateTimeout(listener == null ? popup.getProgressListener() : null);

						// Since we cannot know when the discovery finishes, we manually keep
						// track of the progress.
						if (listener == null)
						popup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("remote_discovery.task.discovery"), timeout / 100);

						NodeDiscovery nodeDiscovery = new NodeDiscovery(xbeeDevice, 1, -1);
						// Set before discovery starts so that a discoveryFinished callback
						// arriving early clears it and is not overwritten. The wait loop then ends
						// at once.
						running = true;
						nodeDiscovery.discoverDevices(RemoteXBeeDiscoverer.this);

						// Wait for the suggested time or the discovery to end.
						long endTime = System.currentTimeMillis() + timeout;
						// The wait ends on the finish callback, on timeout, or when an
						// asynchronous caller cancels. Each pass lasts 100 ms, so the number of
						// passes matches the timeout / 100 units given to beginTask. A 20000 ms
						// timeout gives 200 units.
						while (running && System.currentTimeMillis() < endTime  && (listener == null
								|| !listener.isDiscoveryCancelled())) {
							// Only in the synchronous case.
							if (listener == null)
							popup.getProgressListener().worked(1);
							Thread.sleep(100);
						}
						// Called on every exit path from the wait, including when discovery
						// already finished by itself.
						nodeDiscovery.stop();
						if (listener == null)
						popup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("remote_discovery.task.finish"), -1);
						// The task completes only after the discovery reports it has finished.
						// Without this, callbacks could still add modules after the caller gets
						// the list. This wait has no time limit.
						while (!nodeDiscovery.hasFinished())
							Thread.sleep(100);
						return null;
					}
				};
			}
		};

		// Create the event handler to capture when the service ends (successfully or not).
		EventHandler<WorkerStateEvent> finishHandler = new EventHandler<WorkerStateEvent>() {
			/*
			 * (non-Javadoc)
			 * @see javafx.event.EventHandler#handle(javafx.event.Event)
			 */
			@Override
			public void handle(WorkerStateEvent event) {
				// Stop the discovery.
				running = false;

				// Close the popup window only in the synchronous case.
				if (listener == null) {
					// The result is set before closing so that showAndWait in discoverDevices
					// returns.
					popup.resultProperty().set(TabPopupButtonType.OK);
					popup.close();
				} else {
					// The key must be the same object passed to enterNestedEventLoop below.
					// Otherwise the blocked caller is never released.
					Toolkit.getToolkit().exitNestedEventLoop(waitLock, null);
				}
			}
		};

		// Attach the service handler to the succeeded and failed events.
		service.setOnSucceeded(finishHandler);
		// Failure also runs the handler, so the caller is released even when call() throws.
		service.setOnFailed(finishHandler);

		// Start the task.
		service.start();

		// Enter the sleep state until the task ends only in the synchronous case.
		if (listener == null) {
			// Show the popup window so it blocks the application until
			// the remote process is completed.
			popup.showAndWait();
		} else {
			// A nested event loop blocks this method while the UI keeps processing events. Both
			// this call and Service.start require the JavaFX application thread.
			Toolkit.getToolkit().enterNestedEventLoop(waitLock);
		}

		// Reached after either wait path. It releases the connection opened under the same process
		// ID.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, PROCESS_ID_REMOTE_DISCOVERY, false);

		// Returns the shared field, not a copy.
		return remoteModules;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.NodeDiscovery.INodeDiscoveryListener#deviceDiscovered(com.pelviza.xbee.XBeeDevice, com.pelviza.xbee.XBeeDevice)
	 */
	@Override
	public void deviceDiscovered(XBeeDevice xbeeDevice, XBeeDevice discoveredDevice) {
		// Make sure we are listening discoveries only for our device.
		if (!xbeeDevice.equals(this.xbeeDevice))
			return;

		// Duplicates are detected with RemoteXBeeModule equality. The listener is still notified
		// for a module already in the list.
		RemoteXBeeModule remoteModule = new RemoteXBeeModule(discoveredDevice);
		if (!remoteModules.contains(remoteModule))
			remoteModules.add(remoteModule);

		// Notify the listener.
		if (listener != null)
			listener.remoteModuleDiscovered(remoteModule);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.NodeDiscovery.INodeDiscoveryListener#discoveryError(com.pelviza.xbee.XBeeDevice, java.lang.String)
	 */
	@Override
	public void discoveryError(XBeeDevice xbeeDevice, String device) {
		// Make sure we are listening errors only for our device.
		if (!xbeeDevice.equals(this.xbeeDevice))
			return;

		// Discovery callbacks do not arrive on the JavaFX thread, so the popup is opened through
		// runLater. The reported string is used as the popup description.
		Platform.runLater(() -> TabPopup.openError(XStudioAddon.getBundle().getString("remote_discovery.error.discovery.title"),
				device, popupController));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.NodeDiscovery.INodeDiscoveryListener#discoveryFinished(com.pelviza.xbee.XBeeDevice)
	 */
	@Override
	public void discoveryFinished(XBeeDevice xbeeDevice) {
		// Make sure we are listening finish events only for our device.
		if (!xbeeDevice.equals(this.xbeeDevice))
			return;

		// Ends the wait loop in the task before the timeout.
		running = false;
	}

	/**
	 * Calculates the timeout for the discovery process for the associated local device in milliseconds.
	 * 
	 * @return The calculated timeout.
	 */
	private int calculateTimeout(IOperationProgressListener progressListener) {
		// Defaults to the max timeout: 20 seconds.
		int timeout = 20000;

		// The timeout is in milliseconds. Two parameters are tried in order, and 20000 is returned
		// whenever no usable value is read. A null or unparsable value also gives 20000.
		String readValue;

		// progressListener is null in the asynchronous case.
		try {
			// Try to retrieve the Network Discover Timeout parameter.
			readValue = XBeeConfiguration.readParameter(xbeeDevice, "N?", progressListener);

			// Check the read value is correct.
			if (readValue == null || readValue.isEmpty())
				return timeout;
			// Convert the read value to time in milliseconds.
			try {
				// The N? value is hex and already in milliseconds. For example, "1F40" gives 8000
				// ms.
				timeout = Integer.valueOf(readValue, 16);
			} catch (Exception e) {
				timeout = 20000;
			}
		} catch (XBeeException e1) {
			// Reached only when reading N? throws.
			try {
				// Try to retrieve the Node Discover Timeout parameter instead.
				readValue = XBeeConfiguration.readParameter(xbeeDevice, "NT", progressListener);

				// Check the read value is correct.
				if (readValue == null || readValue.isEmpty())
					return timeout;

				// Convert the read value to time in milliseconds.
				try {
					timeout = Integer.valueOf(readValue, 16);
					// NT is in units of 100 ms. For example, "3C" is 60, which gives 6000 ms.
					timeout = timeout * 100;
				} catch (Exception e) {
					timeout = 20000;
				}
			} catch (XBeeException e) {
				// Suggest the default timeout if NT and N? are not supported.
				AppLogger.logError(e1.getMessage(), e1);
				AppLogger.logError(e.getMessage(), e);
			}
		}

		return timeout;
	}
}
