/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * The network of a local device and its topology scan: on its own thread, scan after scan, it discovers the remote
 * nodes (node discovery of the xbee library), measures each link local <-> node by reading the received signal
 * strength (DB) on both ends, reports found and lost nodes, and reads the PAN ID and channel. Timing comes from
 * the registered INetworkPreferences (see NetworkAddon).
 */
package com.pelviza.xctung.network.core.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.pelviza.xbee.NodeDiscovery;
import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.INetworkListener;
import com.pelviza.xctung.network.core.NetworkEvent;
import com.pelviza.xctung.network.preferences.INetworkPreferences;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants.DefaultNetworkPreferences;

public class Network {

	private static final Logger LOGGER = Logger.getLogger(Network.class.getName());

	private final XBeeDevice localDevice;
	private final INetworkPreferences preferences;
	private final List<INetworkListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	private volatile String panId;
	private volatile String channel;
	private volatile int scanCounter;
	private volatile boolean running;
	private volatile NodeDiscovery nodeDiscovery;
	private Thread scanThread;

	/**
	 * @param listener Listener to add at once, or {@code null}.
	 * @param preferences Preferences to use, or {@code null} for those registered in NetworkAddon.
	 */
	public Network(XBeeDevice localDevice, INetworkListener listener, INetworkPreferences preferences) {
		this.localDevice = localDevice;
		this.preferences = preferences;
		if (listener != null)
			listeners.add(listener);
	}

	public void addNetworkListener(INetworkListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Starts or stops the topology scan.
	 *
	 * @param start {@code true} to start scanning, {@code false} to stop.
	 * @param clear With {@code start}, forget the nodes and links found before (also done when the clear-before-start
	 *            preference is set).
	 */
	public synchronized void discover(boolean start, boolean clear) {
		if (!start) {
			running = false;
			NodeDiscovery discovery = nodeDiscovery;
			if (discovery != null)
				discovery.stop();
			return;
		}
		if (running)
			return;
		INetworkPreferences prefs = getPreferences();
		if (clear || (prefs != null && prefs.getClearBeforeStartPreference())) {
			synchronized (nodes) {
				nodes.clear();
			}
			connections.clear();
			scanCounter = 0;
		}
		running = true;
		scanThread = new Thread(this::scanLoop, "Network scan " + localDevice.getAddressString());
		scanThread.setDaemon(true);
		scanThread.start();
	}

	private void scanLoop() {
		try {
			while (running) {
				scan();
				INetworkPreferences prefs = getPreferences();
				int stopAt = prefs == null ? 0 : prefs.getStopAtScanPreference();
				if (stopAt > 0 && scanCounter >= stopAt)
					break;
				long end = System.currentTimeMillis() + 1000L * (prefs == null ? 10 : prefs.getTimeBetweenScansPreference());
				while (running && System.currentTimeMillis() < end)
					Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			LOGGER.log(Level.WARNING, "Network scan failed", e);
			fireStatus("Network scan failed: " + e.getMessage());
		} finally {
			running = false;
			nodeDiscovery = null;
			fireStatus("Network scan stopped");
		}
	}

	/**
	 * One scan: network information, node discovery, link measures, then the events.
	 */
	private void scan() throws InterruptedException {
		readNetworkInfo();
		fireStatus("Discovering nodes...");
		List<XBeeDevice> found = discoverNodes();
		if (!running)
			return;

		INetworkPreferences prefs = getPreferences();
		String family = DefaultNetworkPreferences.get(localDevice.getXBeeProtocol()).getPrefix();
		boolean removeLost = prefs != null && prefs.getRemovedNotDiscoveredNodesPreference();
		int timeBetweenNodes = prefs == null ? 0 : prefs.getTimeBetweenNodesPreference(family);
		NetworkEvent event = new NetworkEvent(removeLost);

		Node localNode = new Node(localDevice, this);
		List<String> seen = new ArrayList<>();
		seen.add(localNode.getAddress().toUpperCase());
		putNode(localNode);
		event.addNode(localNode, true);

		for (XBeeDevice remote : found) {
			if (!running)
				return;
			Node node = new Node(remote, this);
			if (seen.contains(node.getAddress().toUpperCase()))
				continue;
			seen.add(node.getAddress().toUpperCase());
			fireStatus("Measuring link with " + node.getAddress() + "...");
			int[] quality = measureLink(remote);
			Connection connection = new Connection(localNode, node, quality[0], quality[1], RouteStatus.ACTIVE,
					RouteStatus.ACTIVE);
			connections.remove(connection);
			connections.add(connection);
			putNode(node);
			event.addNode(node, true);
			for (int i = 0; i < timeBetweenNodes * 10 && running; i++)
				Thread.sleep(100);
		}

		List<Node> known;
		synchronized (nodes) {
			known = new ArrayList<>(nodes.values());
		}
		for (Node old : known) {
			if (seen.contains(old.getAddress().toUpperCase()))
				continue;
			Node lost = new Node(old.getXBeeDevice(), this);
			lost.setReachable(false);
			connections.removeIf(c -> lost.getAddress().equalsIgnoreCase(c.getSourceAddress())
					|| lost.getAddress().equalsIgnoreCase(c.getDestinationAddress()));
			synchronized (nodes) {
				if (removeLost)
					nodes.remove(lost.getAddress().toUpperCase());
				else
					nodes.put(lost.getAddress().toUpperCase(), lost);
			}
			event.addNode(lost, false);
		}

		for (INetworkListener listener : listeners)
			listener.networkChanged(event);
		scanCounter++;
		for (INetworkListener listener : listeners)
			listener.updateScanInfo(System.currentTimeMillis());
		fireStatus(String.format("Scan %d finished: %d nodes", scanCounter, seen.size()));
	}

	private List<XBeeDevice> discoverNodes() throws InterruptedException {
		List<XBeeDevice> found = new CopyOnWriteArrayList<>();
		INetworkPreferences prefs = getPreferences();
		String family = DefaultNetworkPreferences.get(localDevice.getXBeeProtocol()).getPrefix();
		int timeout = prefs == null ? -1 : prefs.getDiscoveryTimeoutPreference(family) * 1000;
		NodeDiscovery discovery = new NodeDiscovery(localDevice, 1, timeout > 0 ? timeout : -1);
		nodeDiscovery = discovery;
		discovery.discoverDevices(new NodeDiscovery.INodeDiscoveryListener() {
			@Override
			public void deviceDiscovered(XBeeDevice local, XBeeDevice discovered) {
				found.add(discovered);
			}

			@Override
			public void discoveryError(XBeeDevice local, String error) {
				fireStatus("Discovery error: " + error);
			}

			@Override
			public void discoveryFinished(XBeeDevice local) {
			}
		});
		while (!discovery.hasFinished())
			Thread.sleep(100);
		return found;
	}

	/**
	 * @return The quality local -> node (read on the node) and node -> local (read on the local device): LQI 0-255 for
	 *         Zigbee, dBm for the others, -9999 when unknown.
	 */
	private int[] measureLink(XBeeDevice remote) {
		int[] quality = {Connection.LQI_UNKNOWN, Connection.LQI_UNKNOWN};
		try {
			quality[0] = toQuality(Integer.parseInt(remote.readParameter("DB"), 16));
			quality[1] = toQuality(Integer.parseInt(localDevice.readParameter("DB"), 16));
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No signal strength for " + remote.getAddressString() + ": " + e.getMessage());
		}
		return quality;
	}

	private int toQuality(int rssiMinusDbm) {
		if (DefaultNetworkPreferences.get(localDevice.getXBeeProtocol()) != DefaultNetworkPreferences.ZIGBEE)
			return -rssiMinusDbm;
		// -100 dBm and below is LQI 0, -30 dBm and above 255.
		int lqi = (100 - rssiMinusDbm) * 255 / 70;
		return Math.max(0, Math.min(255, lqi));
	}

	private void readNetworkInfo() {
		try {
			String pan = trimHex(localDevice.readParameter(localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE ? "OP" : "ID"));
			String ch = trimHex(localDevice.readParameter("CH"));
			boolean changed = !pan.equals(panId) || !ch.equals(channel);
			panId = pan;
			channel = ch;
			if (changed)
				for (INetworkListener listener : listeners)
					listener.updateNetworkInfo();
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Cannot read the network information: " + e.getMessage());
		}
	}

	private static String trimHex(String hex) {
		String text = hex == null ? "" : hex.replaceFirst("^0+", "");
		return text.isEmpty() ? "0" : text;
	}

	private void putNode(Node node) {
		synchronized (nodes) {
			nodes.put(node.getAddress().toUpperCase(), node);
		}
	}

	private void fireStatus(String status) {
		for (INetworkListener listener : listeners)
			listener.updateNetworkDiscoveryStatus(status);
	}

	private INetworkPreferences getPreferences() {
		return preferences != null ? preferences : NetworkAddon.getNetworkPreferences();
	}

	public XBeeDevice getLocalDevice() {
		return localDevice;
	}

	/**
	 * @return The nodes known from the scans, local node first.
	 */
	public List<Node> getNodes() {
		synchronized (nodes) {
			return new ArrayList<>(nodes.values());
		}
	}

	public List<Connection> getConnectionsList() {
		return new ArrayList<>(connections);
	}

	/**
	 * @return The PAN ID read at the last scan (hex), or {@code null} before.
	 */
	public String getPanId() {
		return panId;
	}

	/**
	 * @return The channel read at the last scan (hex), or {@code null} before.
	 */
	public String getChannel() {
		return channel;
	}

	public XBeeProtocol getProtocol() {
		return localDevice.getXBeeProtocol();
	}

	public int getScanCounter() {
		return scanCounter;
	}
}
