/*
 * Runs network discovery for a local radio module as a cancellable background task and mirrors
 * found or lost nodes into the shared observable node list for that device. startAction picks the
 * network already registered for the device, or creates one with this action's listener, before
 * deferring to the inherited start. The task built by createTask checks association, holds the
 * device connection, sends ND on ZigBee-based devices, starts discovery and a simulation thread,
 * then idles until cancelled, when discovery and the loader are stopped. pauseAction releases the
 * connection from a Service once no devices are still initializing. The listener turns network
 * events into list changes made on the FX thread and into event-broker messages.
 */
package com.pelviza.xstudio.app.models.action;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xctung.network.core.INetworkListener;
import com.pelviza.xctung.network.core.NetworkEvent;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.XBeesManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;
import com.pelviza.xstudio.app.utils.NetworkUtils;
import com.pelviza.xstudio.app.view.network.NetworkLoader;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.services.events.IEventBroker;

public class ScanNetworkAction extends AbstractNetworkAction {

	/**
	 * AT command name sent to ZigBee-based devices before discovery starts.
	 */
	private static final String COMMAND_ND = "ND";

	private static final String PROCESS_ID_SCAN_NETWORK = "SCAN_NETWORK";

	/**
	 * Set in startAction after the device type check; the task, its cancel handler and the
	 * listener all read it, so it stays null until startAction has run.
	 */
	private Network network;
	private NetworkLoader networkLoader;

	/**
	 * When true, pauseAction shows a progress popup that stays open until the disconnection
	 * service ends.
	 */
	private boolean showPopupOnPausing;

	private TabController tabController;
	/**
	 * Only assigned when showPopupOnPausing is true; both service handlers close it if present.
	 */
	private TabPopup popup;

	private IEventBroker eventBroker;

	public ScanNetworkAction(DigiDevice localDevice, TabController tabController) {
		// Defaults to showing the popup while pausing.
		this(localDevice, tabController, true);
	}

	public ScanNetworkAction(DigiDevice localDevice, TabController tabController, boolean showPopupOnPausing) {
		super(localDevice, ACTION_NWK_SCAN);

		this.tabController = tabController;
		this.showPopupOnPausing = showPopupOnPausing;

		// Looked up once from the Eclipse context and used for every discovery, network and device
		// event this action sends.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);

		// The cast requires localDevice to be a LocalXBeeModule; any other type throws
		// ClassCastException here, before startAction's own type check is reached.
		networkLoader = new NetworkLoader((LocalXBeeModule) localDevice);
	}

	@Override
	protected Task<Void> createTask() {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				XBeeModule module = (XBeeModule) localDevice;

				// A simulated network lets the scan go ahead without association; otherwise an
				// error popup is opened on the FX thread, STOP_DISCOVERY is posted asynchronously,
				// and the task returns normally, so the onFailed handler set in startAction does
				// not run.
				if (!module.isAssociated() && !networkLoader.simulatedNetworkExists()) {
					AppLogger.logInfo("Device is not associated.", ScanNetworkAction.class);
					Platform.runLater(() -> {
						TabPopup.openError(XStudioAddon.getBundle().getString("discovery.error.not_associated_title"),
								XStudioAddon.getBundle().getString("discovery.error.not_associated_message"),
								tabController);
					});
					eventBroker.post("STOP_DISCOVERY", null);
					return null;
				}

				XBeeDevice xbeeDevice = module.getXBeeDevice();

				// The connection is opened (or, already open, held) under PROCESS_ID_SCAN_NETWORK, and
				// pauseAction releases it with the same ID.
				XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, PROCESS_ID_SCAN_NETWORK);

				if (NetworkUtils.isZigBeeBased(xbeeDevice)) {
					AppLogger.logInfo("Sending ND command...", ScanNetworkAction.class);
					xbeeDevice.sendATCommandAsync(new ATCommand(COMMAND_ND));

					// Wait for the ND command answer before starting the network
					// discovery process.
					Thread.sleep(3000);
				}

				AppLogger.logInfo("Starting network discovery process...", ScanNetworkAction.class);
				// The first argument is true here and false in cancelled().
				network.discover(true, false);

				// The simulation runs on its own thread so call() can reach the wait loop;
				// cancelled() calls networkLoader.stop().
				new Thread(() -> {
					networkLoader.simulateNetwork();
				}).start();

				// Discovery itself runs inside Network; this loop only keeps the task alive,
				// checking for cancellation every 100 ms.
				while (!isCancelled()) {
					Thread.sleep(100);
				}

				return null;
			}

			@Override
			protected void cancelled() {
				super.cancelled();
				// JavaFX calls cancelled() on the FX application thread, so stopping discovery and
				// the loader is moved to a new thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppLogger.logInfo("Stopping network discovery process...", ScanNetworkAction.class);
						network.discover(false, false);

						networkLoader.stop();
					}
				}).start();
			}
		};
	}

	@Override
	public void startAction() {
		if (localDevice == null || !(localDevice instanceof XBeeModule))
			return;

		Network xstudioNetwork = XStudioAddon.getNetwork(localDevice);
		// Reuses the network already registered for this device; only a newly created network gets
		// this action's listener and is registered through updateNetwork.
		if (xstudioNetwork != null) {
			network = xstudioNetwork;
		} else {
			network = new Network(((XBeeModule) localDevice).getXBeeDevice(), null, null);
			network.addNetworkListener(networkListener);
			XStudioAddon.updateNetwork(network, localDevice);
		}

		super.startAction();

		// Set after super.startAction(); the disconnection service handlers in pauseAction clear
		// it.
		isRunning = true;

		if (actionTask != null) {
			// onFailed runs on the FX thread; it shows the exception message under a title holding
			// the device address, then sends STOP_DISCOVERY synchronously.
			actionTask.setOnFailed(event -> {
				TabPopup.openError(MessageFormat.format(XStudioAddon.getBundle().getString("error.scan.title"),
						localDevice.addressProperty().get()),
						event.getSource().getException().getMessage(), tabController);
				eventBroker.send("STOP_DISCOVERY", null);
			});
		}
	}

	@Override
	public void pauseAction() {
		super.pauseAction();

		// Runs in a Service so the polling wait and the disconnect stay off the FX thread, while
		// the handlers below run on it.
		Service<Void> disconnectionService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Wait until all the nodes have been read.
						while (!XStudioAddon.getInitializingDevices(localDevice).isEmpty()) {
							Thread.sleep(500);
						}

						XBeeAddon.getXBeeConnectionsManager()
								.disconnectDevice(((XBeeModule) localDevice).getXBeeDevice(), PROCESS_ID_SCAN_NETWORK);

						return null;
					}
				};
			}
		};

		disconnectionService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				isRunning = false;
				if (popup != null)
					popup.close();
				eventBroker.send("DISCOVERY_FINISHED", null);
			}
		});

		// Unlike the success handler, this one does not send DISCOVERY_FINISHED.
		disconnectionService.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				isRunning = false;
				if (popup != null)
					popup.close();
			}
		});

		// The popup opens before the service starts, so it already exists when either handler
		// tries to close it.
		if (showPopupOnPausing) {
			VBox popupNode = new VBox(10);
			popupNode.setPadding(new Insets(10));
			popupNode.getChildren().add(new ProgressIndicator());
			popupNode.getChildren().add(new Label(XStudioAddon.getBundle().getString("discovery.pausing_message")));
			popupNode.setAlignment(Pos.CENTER);

			popup = new TabPopup(TabPopupType.CUSTOM, tabController);
			popup.setLightStyle(true);
			popup.setPopupNode(popupNode);
			popup.show();
		}

		disconnectionService.start();
	}

	/**
	 * Sends an event with the given parameters.
	 * 
	 * @param networkDevice
	 *            The network node the event refers to.
	 * @param added
	 *            {@code true} if the node was added, {@code false} if it was removed.
	 */
	private void sendEvent(NetworkNode networkDevice, boolean added) {
		String event = added ? "NETWORK_DEVICE_ADDED" : "NETWORK_DEVICE_REMOVED";
		HashMap<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("NETWORK_DEVICE", networkDevice);

		eventBroker.send(event, paramsMap);
	}

	/**
	 * Adds or removes the node on the JavaFX thread, as the network list is shown by views, and waits for it.
	 * 
	 * @return Whether the list changed.
	 */
	private static boolean changeOnFxThread(List<NetworkNode> networkDevices, NetworkNode node, boolean add) {
		// A FutureTask lets the add or remove run on the FX thread while this thread blocks on
		// get(); an interrupt or an exception from the list change is reported as no change, so
		// the caller sends no event.
		FutureTask<Boolean> change = new FutureTask<>(() -> add ? networkDevices.add(node) : networkDevices.remove(node));
		XStudioAddon.runOnFxThread(change);
		try {
			return change.get();
		} catch (InterruptedException | ExecutionException e) {
			return false;
		}
	}

	/**
	 * Network listener.
	 */
	INetworkListener networkListener = new INetworkListener() {

		// Last scan count forwarded. SCAN_COUNTER_UPDATED is only sent when Network reports a
		// different count: a count of 2 after 1 sends once, and a repeated 2 sends nothing.
		private int scanCounter = 0;

		@Override
		public void updateNetworkDiscoveryStatus(String status) {
		}

		@Override
		public void updateScanInfo(Long timestamp) {
			if (scanCounter != network.getScanCounter()) {
				scanCounter = network.getScanCounter();
				HashMap<String, Object> paramsMap = new HashMap<>();
				paramsMap.put("SCAN_COUNTER", scanCounter);
				paramsMap.put("DEVICE", localDevice.addressProperty().get());
				eventBroker.send("SCAN_COUNTER_UPDATED", paramsMap);
			}
		}

		@Override
		public void updateNetworkInfo() {
			eventBroker.send("NETWORK_INFO_UPDATED", null);
		}

		// Synchronized on the listener object, so overlapping events are applied one at a time.
		@Override
		public synchronized void networkChanged(NetworkEvent updateEvent) {
			if (localDevice == null)
				return;

			// Get local device's network.
			ObservableList<NetworkNode> networkDevices = XStudioAddon.getNetworkDevices(localDevice);
			List<Node> nodes = updateEvent.getNodes();
			List<Boolean> addedStatus = updateEvent.getAddedStatus();
			AppLogger.logDebug(String.format("Network changed received for network '%s': Nodes (%s) and statuses (%s).",
					network.getPanId(),
					nodes.size(), addedStatus.size()), ScanNetworkAction.class);
			// Update the network with the given nodes and statuses.
			int minSize = Math.min(nodes.size(), addedStatus.size());
			// Nodes and statuses are paired by index, and extra entries in the longer list are
			// ignored; for example, 3 nodes with 2 statuses handles only the first 2 nodes.
			for (int i = 0; i < minSize; i++) {
				Node node = nodes.get(i);
				boolean added = addedStatus.get(i);
				// Check if the node is already present in the network.
				NetworkNode networkDevice = null;
				boolean nodeExists = false;
				// A listed device matches when its MAC address equals the node address; with no
				// match, networkDevice stays null.
				for (NetworkNode networkDev : networkDevices) {
					if (networkDev.getMacAddress().equals(node.getAddress())) {
						nodeExists = true;
						networkDevice = networkDev;
						break;
					}
				}
				if (added) {
					// Discovered node.
					if (nodeExists) {
						AppLogger.logDebug(String.format("Discovered node '%s' already exists.", networkDevice.getMacAddress()), ScanNetworkAction.class);
						// Check if the node needs to update its values.
						if (!networkDevice.initializedProperty().get()
								|| !node.equals(networkDevice.getNode())
								|| node.isReachable() != networkDevice.isReachable()) {
							// Reached when the device is not yet initialized, its node data
							// differs, or its reachability changed. A reachable remote node is
							// then initialized again with true, where a newly found node uses
							// false.
							AppLogger.logDebug(String.format("Updating node '%s'...", networkDevice.getMacAddress()), ScanNetworkAction.class);
							networkDevice.setNode(node);
							// If the node is remote, call its initialize.
							if (!networkDevice.isLocalDevice() && node.isReachable()) {
								XBeesManager.initializeRemoteXBeeModule((RemoteXBeeModule) networkDevice.getDigiDevice(), true);
							}
						}
					} else if (node.isReachable()) {
						// A node that is not listed and not reachable is skipped entirely.
						AppLogger.logDebug(String.format("Discovered new node '%s'.", node.getAddress()), ScanNetworkAction.class);
						// New node found.
						networkDevice = new NetworkNode(node, (LocalXBeeModule) localDevice);
						// The event and remote initialization only follow a successful insert into
						// the list.
						if (changeOnFxThread(networkDevices, networkDevice, true)) {
							AppLogger.logDebug(String.format("Device '%s' added to the network list.",
									networkDevice.macAddressProperty().get()), ScanNetworkAction.class);

							sendEvent(networkDevice, true);
							// If the node is remote, call its initialize.
							if (!networkDevice.isLocalDevice() && networkDevice.isReachable()) {
								XBeesManager.initializeRemoteXBeeModule((RemoteXBeeModule) networkDevice.getDigiDevice(), false);
							}
						}
					}
				} else {
					// Removed node.
					if (!updateEvent.getForceRemove() && !NetworkPreferencesManager.isRemoveUnreachableNodesEnabled()) {
						// When removal is neither forced nor enabled in preferences, the device
						// stays listed and only its node data is refreshed; an unknown node, where
						// networkDevice is null, is ignored.
						if (networkDevice != null && (!node.equals(networkDevice.getNode())
								|| node.isReachable() != networkDevice.isReachable())) {
							AppLogger.logDebug(
									String.format("Updating node '%s'...", networkDevice.getMacAddress()), ScanNetworkAction.class);
							networkDevice.setNode(node);
						}
					} else if (networkDevices.contains(networkDevice)) {
						// Reached only when removal is forced or enabled; the contains check above
						// is false for a null networkDevice, so unknown nodes are skipped.
						if (changeOnFxThread(networkDevices, networkDevice, false)) {
							AppLogger.logDebug(String.format("Device '%s' removed from the network list.",
									networkDevice.getMacAddress()), ScanNetworkAction.class);

							sendEvent(networkDevice, false);
						}
					}
				}

			}

			// Send event to refresh nodes list.
			eventBroker.send("NETWORK_CHANGED", null);
		}

	};
}
