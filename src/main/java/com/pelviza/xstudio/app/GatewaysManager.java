package com.pelviza.xstudio.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.ScopedInetAddress;
import com.pelviza.xstudio.app.preferences.DiscoverModulesPreferencesManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Keeps the gateways of the local network in the local device list: the gateways reachable
 * through the local network interfaces are reported as found, the others as lost.
 */
public class GatewaysManager extends DigiDeviceManager {

	// Constants.
	private static final int REACHABLE_TIMEOUT = 2000; // milliseconds

	// Variables.
	private SimpleBooleanProperty isDiscoveryRunningProperty = new SimpleBooleanProperty(false);

	private final Set<Gateway> currentScanGateways = new HashSet<>();

	// By identity: a gateway's hash follows its ID, which its initialization sets.
	private final Set<Gateway> knownGateways = Collections.newSetFromMap(new IdentityHashMap<>());

	private final Object discoveryLock = new Object();

	public GatewaysManager(IEventBroker eventBroker) {
		super(eventBroker);
	}

	/**
	 * Checks the gateways found so far that are on the network of a local interface not excluded
	 * from the discovery: those that answer on their address and port are kept, or listed again
	 * when they are no longer listed (dropped by an earlier discovery or cleared), an initialized
	 * one with its device listener. The listed others are removed. Gateways on other networks are
	 * kept unchecked.
	 */
	public void discoverGateways() {
		List<DigiDevice> listed = new ArrayList<>(localDevices);
		List<Gateway> gateways;
		synchronized (discoveryLock) {
			for (DigiDevice device : listed)
				if (device instanceof Gateway)
					knownGateways.add((Gateway) device);
			gateways = new ArrayList<>(knownGateways);
			if (gateways.isEmpty() || isDiscoveryRunningProperty.get())
				return;
			isDiscoveryRunningProperty.set(true);
		}
		new Thread(() -> {
			for (Gateway gateway : gateways) {
				try {
					if (onLocalNetwork(gateway.getMainIPAddress()))
						checkAnswers(gateway);
					synchronized (discoveryLock) {
						currentScanGateways.add(gateway);
					}
					if (!listed.contains(gateway)) {
						deviceFound(gateway);
						if (gateway.initializedProperty().get())
							gateway.startDeviceListener();
					}
				} catch (IOException e) {
					AppLogger.logDebug(String.format("Gateway '%s' not found: %s", gateway, e.getMessage()), getClass());
				}
			}
			handleDiscoveryFinished(false);
		}, "Gateways discovery").start();
	}

	/**
	 * Handles a found gateway.
	 * 
	 * @param gateway The gateway.
	 * @param manual {@code true} if the user added it (it is listed without further check),
	 *               {@code false} if a scan found it (it must answer on its address and port).
	 * @param skipScanTracking Whether the gateway should not be tracked for possible loss during
	 *                         the scan.
	 * 
	 * @throws IOException If the gateway does not answer on its address and port.
	 */
	public void gatewayDiscovered(Gateway gateway, boolean manual, boolean skipScanTracking) throws IOException {
		if (!manual)
			checkAnswers(gateway);
		deviceFound(gateway);
		synchronized (discoveryLock) {
			knownGateways.add(gateway);
			if (!skipScanTracking)
				currentScanGateways.add(gateway);
		}
		AppLogger.logDebug(String.format("Gateway discovered: %s.", gateway), getClass());
	}

	/**
	 * Handles the end of a gateways discovery.
	 * 
	 * @param manual {@code true} if the user added a gateway (nothing is removed),
	 *               {@code false} if a scan finished (the listed gateways it did not find are
	 *               removed and their device listeners stopped).
	 */
	public void handleDiscoveryFinished(boolean manual) {
		synchronized (discoveryLock) {
			if (manual && isDiscoveryRunningProperty.get())
				return;
			if (!manual)
				for (DigiDevice device : new ArrayList<>(localDevices))
					if (device instanceof Gateway && !currentScanGateways.contains(device)) {
						((Gateway) device).stopDeviceListener();
						deviceLost(device);
					}
			currentScanGateways.clear();
			isDiscoveryRunningProperty.set(false);
		}
	}

	/**
	 * Returns whether the discovery process is or not running.
	 * 
	 * @return The property of the discovery state.
	 */
	public SimpleBooleanProperty isDiscoveryRunningProperty() {
		return isDiscoveryRunningProperty;
	}

	/**
	 * Checks that the given gateway accepts connections on its address and port.
	 * 
	 * @throws IOException If the gateway does not answer.
	 */
	private void checkAnswers(Gateway gateway) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(gateway.getMainIPAddress(), gateway.getPort()), REACHABLE_TIMEOUT);
		} catch (IOException e) {
			throw new IOException(MessageFormat.format(XStudioAddon.getBundle().getString("discovery.error.gateway_unreachable"),
					gateway.getMainIPAddress().getHostAddress()), e);
		}
	}

	/**
	 * Returns whether the given address is a loopback address or belongs to the network of a local
	 * interface that is not excluded from the discovery.
	 */
	private boolean onLocalNetwork(InetAddress address) {
		if (address.isLoopbackAddress())
			return true;
		List<String> excluded = DiscoverModulesPreferencesManager.getExcludedNetIfaces();
		for (Map.Entry<ScopedInetAddress, InterfaceAddress> entry : XStudioAddon.getLocalNetworkInterfaces().entrySet()) {
			if (excluded.contains(entry.getKey().toString()))
				continue;
			byte[] local = entry.getValue().getAddress().getAddress();
			byte[] remote = address.getAddress();
			if (local.length != remote.length)
				continue;
			int prefix = entry.getValue().getNetworkPrefixLength();
			boolean sameNetwork = true;
			for (int bit = 0; bit < prefix && sameNetwork; bit++)
				sameNetwork = ((local[bit / 8] ^ remote[bit / 8]) & (0x80 >> (bit % 8))) == 0;
			if (sameNetwork)
				return true;
		}
		return false;
	}
}
