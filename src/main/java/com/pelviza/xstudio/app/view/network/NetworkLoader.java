package com.pelviza.xstudio.app.view.network;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.utils.ZipUtils;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.exception.LoadNetworkException;
import com.pelviza.xstudio.app.models.DeviceRole;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.WiSunDeviceRole;
import com.pelviza.xstudio.app.models.network.xml.MockedConnection;
import com.pelviza.xstudio.app.models.network.xml.MockedDevice;
import com.pelviza.xstudio.app.models.network.xml.MockedNetwork;
import com.pelviza.xstudio.app.utils.ConnectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javafx.collections.ObservableList;

import javax.xml.bind.JAXB;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.services.events.IEventBroker;

public class NetworkLoader {
	
	// Constants.
	private static final String FILE_SIMULATED_NETWORK = "simulated_network.xnet";   //$NON-NLS-1$
	private static final String EXTENSION_XNET = ".xnet"; //$NON-NLS-1$
	private static final String NETWORK_FILE = "network.xml"; //$NON-NLS-1$
	
	private static final String PREFIX_SIM_DEVICE_ADDRESS = "0013A2FFFFFF"; //$NON-NLS-1$
	private static final String PREFIX_SIM_DEVICE_NAME = "SIM"; //$NON-NLS-1$
	
	/**
	 * Upper bound in milliseconds, exclusive, for the random pause after each added node.
	 */
	private static final int MAX_TIME_BETWEEN_DEVICES = 5000;
	
	// Variables.
	private IEventBroker eventBroker;
		
	private LocalXBeeModule localModule;
	
	/**
	 * Cleared by stop(); the loaders check it once per device, so a stop takes effect only after
	 * the current pause.
	 */
	private volatile boolean loadingNetwork;

	/**
	 * Class constructor. Instantiates a new {@link NetworkLoader} object with
	 * the given XBee module as the local connected device.
	 * 
	 * @param localDevice The local XBee module.
	 */
	public NetworkLoader(LocalXBeeModule localDevice) {
		localModule = localDevice;
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
	}
	
	/**
	 * Simulates a network.
	 * <ul>
	 * <li>If there is a simulated network file {@value #FILE_SIMULATED_NETWORK}
	 * on the executable folder, loads it.
	 * <li>If not and there is an argument of execution configured like
	 * '-randomNetwork=[size]', generates a random size network taking into
	 * account the indicated size.
	 * </ul>
	 */
	public void simulateNetwork() {
		File simulatedNetworkFile = new File(XStudioAddon.getExecutionPath(), FILE_SIMULATED_NETWORK);
		// Check if a simulated network file exists.
		if (!simulatedNetworkFile.exists()) {
			// Check if there is a random network argument.
			String[] arguments = Platform.getApplicationArgs();
			// The simulated network file takes precedence over arguments. Every matching argument
			// builds a network, and a size that is not a number is ignored.
			for (String arg : arguments) {
				if (arg.startsWith("-randomNetwork")) { //$NON-NLS-1$
					// Try to get the number of devices.
					String[] parts = arg.split("=");  //$NON-NLS-1$
					// An argument without "=" or with more than one is ignored.
					if (parts.length == 2) {
						try {
							int numDevices = Integer.parseInt(parts[1]);
							// Create a random network.
							createRandomNetwork(numDevices);
						} catch (NumberFormatException e) {
							// Nothing to do.
						}
					}
				}
			}
			
			return;
		}
		
		// Load the simulated network file.
		try {
			// Load failures of the simulated file are only logged.
			loadNetwork(simulatedNetworkFile, true);
		} catch (LoadNetworkException e) {
			AppLogger.logError(e.getMessage(), e);
		}
	}
	
	/**
	 * Stops the loader execution.
	 */
	public void stop() {
		loadingNetwork = false;
	}
	
	/**
	 * Returns whether a simulated network exists or not.
	 * 
	 * @return {@code true} if a simulated network exists, {@code false}
	 *         otherwise.
	 */
	public boolean simulatedNetworkExists() {
		return new File(XStudioAddon.getExecutionPath(), FILE_SIMULATED_NETWORK).exists();
	}
	
	/**
	 * Loads the network from the given file. The Network must be in XNET
	 * format.
	 * 
	 * @param networkFile The network file to load.
	 * 
	 * @throws LoadNetworkException if there is any problem loading the network.
	 * 
	 * @see File
	 */
	public void loadNetwork(File networkFile) throws LoadNetworkException {
		loadNetwork(networkFile, false);
	}
	
	/**
	 * Loads the network from the given file. The Network must be in XNET
	 * format.
	 * 
	 * @param networkFile The network file to load.
	 * 
	 * @throws LoadNetworkException if there is any problem loading the network.
	 * 
	 * @see File
	 */
	private void loadNetwork(File networkFile, boolean simulated) throws LoadNetworkException {
		if (networkFile == null || !networkFile.exists())
			throw new LoadNetworkException(
					XStudioAddon.getBundle().getString("network.loader.error.file_not_exists")); //$NON-NLS-1$
		
		// Check if the file is XNET.
		if (!networkFile.getAbsolutePath().toLowerCase().endsWith(EXTENSION_XNET)) {
			throw new LoadNetworkException(
					XStudioAddon.getBundle().getString("network.loader.error.invalid_file")); //$NON-NLS-1$
		}
		
		// Extract the file.
		ArrayList<String> entries = new ArrayList<>();
		try {
			entries = ZipUtils.listZipFiles(networkFile);
		} catch (Exception e) {
			throw new LoadNetworkException(
					XStudioAddon.getBundle().getString("network.loader.error.listing_files")); //$NON-NLS-1$
		}
		
		// Check if the network.xml file is present.
		boolean found = false;
		// Only an exact root entry named network.xml counts; the same name inside a subfolder does
		// not match.
		for (String entry : entries) {
			if (entry.equals(NETWORK_FILE)) {
				found = true;
				break;
			}
		}
		// If not, throw an exception.
		if (!found) {
			throw new LoadNetworkException(
					XStudioAddon.getBundle().getString("network.loader.error.no_descriptor_file")); //$NON-NLS-1$
		}
		
		// Prepare the temporal directory.
		File tmpFolder = new File(XStudioAddon.NETWORK_TEMP_DIR, String.valueOf(System.currentTimeMillis()));
		tmpFolder.mkdirs();
		
		// Unzip the files.
		ZipUtils.unZip(networkFile, tmpFolder);
		
		File networkXmlFile = new File(tmpFolder, NETWORK_FILE);
		// Checked again after extraction because the listing alone does not guarantee the file was
		// written.
		if (!networkXmlFile.exists())
			throw new LoadNetworkException(
					XStudioAddon.getBundle().getString("network.loader.error.no_descriptor_file")); //$NON-NLS-1$
		
		// Convert the XML file to a MockedNetwork model.
		MockedNetwork mockedNetwork = JAXB.unmarshal(networkXmlFile, MockedNetwork.class);
		
		// Set before the wait, so a stop() issued during the wait ends the load.
		loadingNetwork = true;
		// Wait until at least the local device is in the network.
		while (loadingNetwork && XStudioAddon.getNetworkDevices(localModule).size() < 1) {
			try {
				// Wait for 100ms.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		
		ObservableList<NetworkNode> network = XStudioAddon.getNetworkDevices(localModule);
		
		// Set the first device as connected to local.
		String firstDeviceAddress = null;
		
		for (MockedDevice mockedDevice : mockedNetwork.getDevices()) {
			if (!loadingNetwork)
				break;
			
			// If it is an initial node, add a connection to the local to have something to start exploring the network.
			NetworkNode nd = null;
			// Simulated devices and their links take the protocol of the local module.
			mockedDevice.setXbeeProtocol(localModule.protocolProperty().get());
			mockedDevice.getConnections().forEach(connection -> connection.setXbeeProtocol(mockedDevice.getXbeeProtocol()));
			// Only the first device in the file gets an extra active link to the local module. It
			// is added to the mocked model, so it must happen before the NetworkNode is built from
			// it.
			if (firstDeviceAddress == null) {
				// Save its address.
				firstDeviceAddress = mockedDevice.getAddress();

				// Create a new connection to the local.
				MockedConnection mockedConn = new MockedConnection(firstDeviceAddress,
						localModule.addressProperty().get(),
						getRandomStrength(mockedDevice.getXbeeProtocol()),
						RouteStatus.ACTIVE.getID());
				mockedConn.setXbeeProtocol(mockedDevice.getXbeeProtocol());
				mockedDevice.getConnections().add(mockedConn);
			}
			
			nd = new NetworkNode(mockedDevice, localModule);
			
			// Nodes already in the list are skipped, with no event and no delay.
			if (!network.contains(nd)) {
				network.add(nd);
				HashMap<String, Object> eventData = new HashMap<>();
				eventData.put("NETWORK_DEVICE", nd);
				eventBroker.send("NETWORK_DEVICE_ADDED", eventData);
				
				try {
					// Wait for a while to simulate that the network is being loaded.
					Thread.sleep(getRandomNumber(MAX_TIME_BETWEEN_DEVICES));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates a random network with the given size.
	 * 
	 * @param size The size of the network.
	 */
	private void createRandomNetwork(int size) {
		if (size < 1)
			return;
		ObservableList<NetworkNode> network = XStudioAddon.getNetworkDevices(localModule);
		List<NetworkNode> routers = new ArrayList<>();
		NetworkNode nd = null;
		
		loadingNetwork = true;
		for (int i = 0; i < size && loadingNetwork; i++) {
			
			// Two random bytes appended to the fixed prefix form the 64-bit address, so two
			// devices can draw the same address.
			String address = getRandomAddress(2);
			
			// The first 40% of indices are never end devices; after that each is one with about
			// even odds. E.g. size 10: i 0..4 are routers (4 > 4.0 is false), i 5..9 are a coin
			// flip.
			boolean isEndDevice = i > size * 0.4 && getRandomNumber(2) == 0;

			MockedDevice mockedDevice = new MockedDevice();
			mockedDevice.setAddress(PREFIX_SIM_DEVICE_ADDRESS + address);
			mockedDevice.setNetworkAddress(address);
			mockedDevice.setNodeId(PREFIX_SIM_DEVICE_NAME + i);
			// Simulated devices copy the protocol, hardware and firmware versions of the local
			// module.
			mockedDevice.setXbeeProtocol(localModule.protocolProperty().get());
			switch (localModule.protocolProperty().get()) {
			case WISUN:
				mockedDevice.setRole(isEndDevice ? WiSunDeviceRole.LFN.getName() : WiSunDeviceRole.FFN.getName());
				break;
			default:
				mockedDevice.setRole(isEndDevice ? DeviceRole.END_DEVICE.getName() : DeviceRole.ROUTER.getName());
			}
			mockedDevice.setHwVersion(localModule.hwProperty().get());
			mockedDevice.setFwVersion(localModule.fwProperty().get());

			// Create random connections.
			List<MockedConnection> connections = new ArrayList<>();
			
			if (!isEndDevice) {
				// Connect the first devices to the local.
				if (i == 0 || i == 1 || i <= size * getRandomNumber(8, 12) / 100) {
					MockedConnection mockedConn = new MockedConnection(mockedDevice.getAddress(),
							localModule.addressProperty().get(),
							getRandomStrength(localModule.protocolProperty().get()),
							RouteStatus.ACTIVE.getID());
					mockedConn.setXbeeProtocol(mockedDevice.getXbeeProtocol());
					connections.add(mockedConn);
				}
				if (routers.size() > 0) {
					// Generate a number of connections to routers between 1 and 7.
					int numConns = getRandomNumber(1, Math.min(8, routers.size()));
					ArrayList<String> alreadyConnected = new ArrayList<>();
					for (int j = 0; j < numConns; j++) {
						// Get a random router from the network.
						NetworkNode randomRouter = getRandomRouter(routers);
						
						String deviceAddress = randomRouter.getMacAddress();
						if (!alreadyConnected.contains(deviceAddress)) {
							MockedConnection mockedConn = new MockedConnection(mockedDevice.getAddress(),
									deviceAddress,
									getRandomStrength(localModule.protocolProperty().get()),
									RouteStatus.ACTIVE.getID());
							mockedConn.setXbeeProtocol(mockedDevice.getXbeeProtocol());
							connections.add(mockedConn);
							alreadyConnected.add(deviceAddress);
							
							// Add some bidirectional connections.
							boolean bidirectional = getRandomNumber(2) == 0;
							if (bidirectional) {
								mockedConn.setLqiDestSrc(getRandomStrength(localModule.protocolProperty().get()));
								mockedConn.setStatusDestSrc(RouteStatus.ACTIVE.getID());
							}
						}
					}
				}
			} else {
				// End devices get no entry in their own connection list; their only link goes from
				// a random router to them and is registered as a manual connection.
				if (routers.size() > 0) {
					NetworkNode randomRouter = getRandomRouter(routers);
					Connection manualConn = new Connection(
							randomRouter.getMacAddress(), mockedDevice.getAddress(),
							Integer.parseInt(getRandomStrength(localModule.protocolProperty().get())),
							-9999,
							RouteStatus.ACTIVE, RouteStatus.UNKNOWN);
					manualConn.setProtocol(mockedDevice.getXbeeProtocol());
					ConnectionUtils.updateConnection(manualConn, XStudioAddon.getManualConnections(localModule));
				}
			}
			
			// Set the connections.
			mockedDevice.setConnections(connections);
			
			// Set the network object and send the event.
			nd = new NetworkNode(mockedDevice, localModule);
			
			if (!network.contains(nd)) {
				network.add(nd);
				// Every added node goes into this list, end devices included, which is why
				// getRandomRouter filters by device type.
				routers.add(nd);
				HashMap<String, Object> eventData = new HashMap<>();
				eventData.put("NETWORK_DEVICE", nd);
				eventBroker.send("NETWORK_DEVICE_ADDED", eventData);
				
				try {
					// Wait for a while to simulate that the network is being loaded.
					Thread.sleep(getRandomNumber(MAX_TIME_BETWEEN_DEVICES));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns a <code>String</code> representing a random number belonging to
	 * the strength range or link quality range.
	 * 
	 * @param protocol The protocol of the XBee module
	 * 
	 * @return The number representing the strength or link quality.
	 */
	private String getRandomStrength(XBeeProtocol protocol) {
		int rangeFrom;
		int rangeTo;
		// Only DigiMesh uses its own range; every other protocol, Wi-SUN included, draws from the
		// Zigbee range. The top value is never produced because the upper bound is exclusive.
		if (protocol == XBeeProtocol.DIGI_MESH) {
			rangeFrom = NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE.getMinimum();
			rangeTo = NetworkPreferenceConstants.DIGIMESH_VERY_STRONG_RANGE.getMaximum();
		} else {
			rangeFrom = NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE.getMinimum();
			rangeTo = NetworkPreferenceConstants.ZIGBEE_VERY_STRONG_RANGE.getMaximum();
		}
		int strength = getRandomNumber(rangeFrom, rangeTo);
		return String.valueOf(strength);
	}

	/**
	 * Generates a random number.
	 * <p>
	 * The range is from 0 to {@code size}, including 0, excluding {@code size}.
	 * </p>
	 * <p>
	 * E.g. 0, 1, 2, 3, 4, 5, 6, 7, 8 when size is 9
	 * </p>
	 * 
	 * @param size The size of the range.
	 * 
	 * @return A random number.
	 */
	private int getRandomNumber(int size) {
		return getRandomNumber(0, size);
	}

	/**
	 * Generates a random number.
	 * <p>
	 * The range is from {@code from} to {@code to}, including
	 * {@code from}, excluding {@code to}.
	 * </p>
	 * <p>
	 * E.g. 3, 4, 5, 6, 7, 8 when from is 3 and to is 9
	 * </p>
	 * 
	 * @param from The range first number (included).
	 * @param to The range last number (excluded).
	 * 
	 * @return A random number.
	 */
	private int getRandomNumber(int from, int to) {
		// nextInt requires from < to; equal bounds return from instead of throwing. from > to
		// still throws.
		if (from == to)
			return from;
		return ThreadLocalRandom.current().nextInt(from, to);
	}

	/**
	 * Returns a random x sequence, where x is an integer between 0 and the
	 * given number.
	 * <p>
	 * E.g. For {@code size} = 5 -> x sequence = [0, 4, 2, 3, 1]
	 * 
	 * @param size The size of the sequence.
	 * 
	 * @return The random x sequence.
	 */
	private int[] getRandomSequence(int size) {
		// Builds a random permutation of 0..size-1 by inside-out shuffling: each i goes to a
		// random slot j ≤ i and the value there moves to i. When j == i the read takes the default
		// 0 and is overwritten at once. E.g. size 3 can give [2, 0, 1].
		int[] seq = new int[size];
		for (int i = 0; i < size; ++i) {
			int j = getRandomNumber(i + 1);
			seq[i] = seq[j];
			seq[j] = i;
		}
		return seq;
	}

	/**
	 * Returns one random router of the provided list of routers.
	 * 
	 * @param routers The list of routers.
	 * 
	 * @return A random router.
	 */
	private NetworkNode getRandomRouter(List<NetworkNode> routers) {
		if (routers == null || routers.isEmpty())
			return null;
		
		// Generate a random sequence of numbers according to the list size.
		int[] sequence = getRandomSequence(routers.size());
		
		// Look for a router device in the list, in a random way.
		for (int i = 0; i < routers.size(); i++) {
			// Visits every index once in random order and returns the first ROUTER; returns null
			// when none of the nodes is a router.
			NetworkNode nd = routers.get(sequence[i]);
			if (nd.getDeviceType() == XBeeDeviceType.ROUTER) {
				return nd;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a random address following the number of bytes provided.
	 * 
	 * @param numBytes The number of bytes
	 * 
	 * @return The random address
	 * 
	 * @see HexUtils#integerToHexString(int, int)
	 */
	private String getRandomAddress(int numBytes) {
		// numBytes must stay at 3 or less so that 2^(8 * numBytes) fits in an int. E.g. 2 gives a
		// value from 0 to 65535.
		return HexUtils.integerToHexString(getRandomNumber((int)Math.pow(2, numBytes * 8)), numBytes);
	}
}
