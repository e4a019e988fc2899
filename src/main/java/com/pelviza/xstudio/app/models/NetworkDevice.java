package com.pelviza.xstudio.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

public class NetworkDevice {

	private static final int ASSOCIATION_TIMEOUT = 5000;

	private static final int MAX_INITIALIZATION_THREADS = 4;

	/**
	 * Not configured value for parameter ELAPSED.
	 */
	public static final String ELAPSED_TIME_NOT_CONFIG = "-1";

	/**
	 * Configured value for parameter ELAPSED.
	 */
	public static final String ELAPSED_TIME_CONFIG = "00:00";

	/**
	 * Programming status that indicates that a device is not configured.
	 */
	public static final ProgrammingStatus PROGRAMMING_STATUS_NOT_CONFIG = ProgrammingStatus.IDLE;

	/**
	 * Programming status that indicates that a device is configured.
	 */
	public static final ProgrammingStatus PROGRAMMING_STATUS_CONFIG = ProgrammingStatus.WAITING;

	// Attributes.
	private StringProperty macAddress = new SimpleStringProperty("");
	private StringProperty nwkAddress = new SimpleStringProperty("");
	private StringProperty nodeId = new SimpleStringProperty("");
	private StringProperty fwVersion = new SimpleStringProperty("");
	private StringProperty hwVersion = new SimpleStringProperty("");
	/**
	 * Stays at the not-configured marker "-1" until elapsed time is set.
	 */
	private StringProperty elapsed = new SimpleStringProperty(ELAPSED_TIME_NOT_CONFIG);
	private StringProperty details = new SimpleStringProperty("");
	private BooleanProperty selected = new SimpleBooleanProperty(false);
	private BooleanProperty prepared = new SimpleBooleanProperty(false);
	private BooleanProperty reachable = new SimpleBooleanProperty(true);
	private ObjectProperty<DeviceRole> role = new SimpleObjectProperty<>(DeviceRole.UNKNOWN);
	private ObjectProperty<ProgrammingStatus> status = new SimpleObjectProperty<>(PROGRAMMING_STATUS_NOT_CONFIG);
	/**
	 * Starts with the image for the UNKNOWN role. The constructor replaces it once the real role
	 * is known.
	 */
	private ObjectProperty<Image> roleImage = new SimpleObjectProperty<>(ImagesBundle.getImage(role.get().getImagePath()));
	private ObjectProperty<Image> statusIconImage = new SimpleObjectProperty<>(null);

	private List<Connection> connections = new ArrayList<>();

	private Node node;

	// Local device that contains the network the device belongs to.
	private XBeeDevice localDevice;

	/**
	 * Starts at 10000 in the constructor. After a successful updateDeviceData it holds the
	 * device's sleep timeout.
	 */
	private int packetTimeout;

	private boolean isBeingProgrammed = false;
	private boolean shouldBeProgrammed = false;

	private boolean isLocal = false;

	private List<DeviceAction> actions;

	/**
	 * Created lazily by initializeDevice and never shut down in this class.
	 */
	private static ExecutorService executor;

	/**
	 * Constructor. Returns new instance of {@link NetworkDevice} created from the given {@link Node} from
	 * network view.
	 * 
	 * @param node The {@link Node} containing all required information and to be used as base for this
	 *            {@link NetworkDevice}.
	 * @param localDevice The local device that holds the created device.
	 */
	public NetworkDevice(Node node, XBeeDevice localDevice) {
		this(node.getAddress(), node.get16bitAddress(), node.getNodeId(), node.getDeviceRole(),
				node.getXBeeDevice().getFirmwareVersion(),
				node.getXBeeDevice().getHardwareVersionString());
		// The node must be assigned before setReachable and the local check below. isLocalDevice
		// reads the node, and the reachable listener calls it when the value changes from its
		// initial true.
		this.node = node;
		this.localDevice = localDevice;
		setReachable(node.isReachable());
		// This runs after the delegated constructor, so the timeout is built from the default
		// packetTimeout of 10000.
		setPacketOptions(node.getXBeeDevice());
		if (isLocalDevice()) {
			statusIconImage.set(ImagesBundle.getImage("resources/graphics/obj16/serial_port.png"));
			// The local device counts as prepared from the start, and initializeNetworkDevice
			// never initializes it.
			setPrepared(true);
		}
	}

	/**
	 * Constructor. Returns new instance of {@link NetworkDevice} with the given data.
	 * 
	 * @param macAddr The MAC address of the device.
	 * @param nwkAddr The 16-bit network address of the device.
	 * @param nodeIdValue The node ID of the device.
	 * @param type The device type.
	 * @param fwVersionValue The firmware version of the device.
	 * @param hwVersionValue The hardware version of the device.
	 */
	public NetworkDevice(String macAddr, String nwkAddr, String nodeIdValue, XBeeDeviceType type,
			String fwVersionValue, String hwVersionValue) {
		macAddress.set(macAddr);
		nwkAddress.set(nwkAddr);
		nodeId.set(nodeIdValue);
		role.set(DeviceRole.get(type));
		roleImage.set(ImagesBundle.getImage(role.get().getImagePath()));
		fwVersion.set(fwVersionValue);
		hwVersion.set(hwVersionValue);
		packetTimeout = 10000;
		// Both constructors end up here, so the action list is never null for a constructed
		// device.
		actions = new ArrayList<>();
		// The listener fires only when reachability actually changes. The local device keeps its
		// serial port icon. For any other device, an unreachable state shows a warning icon and a
		// reachable one clears it.
		reachable.addListener((obs, oldV, newV) -> {
			if (!isLocalDevice())
				statusIconImage.set(newV ? null : ImagesBundle.getImage("resources/graphics/obj16/status_warning.png"));
		});
	}

	/**
	 * Retrieves the device status icon image property.
	 * 
	 * @return The device status icon image property.
	 * 
	 * @see ObjectProperty
	 * @see Image
	 */
	public ObjectProperty<Image> statusIconImageProperty() {
		return statusIconImage;
	}

	/**
	 * Retrieves the MAC address property.
	 * 
	 * @return The MAC address property.
	 * 
	 * @see StringProperty
	 */
	public StringProperty macAddressProperty() {
		return macAddress;
	}

	/**
	 * Retrieves the NWK address property.
	 * 
	 * @return The NWK address property.
	 * 
	 * @see StringProperty
	 */
	public StringProperty nwkAddressProperty() {
		return nwkAddress;
	}

	/**
	 * Retrieves the Node ID property.
	 * 
	 * @return The Node ID property.
	 * 
	 * @see StringProperty
	 */
	public StringProperty nodeIdProperty() {
		return nodeId;
	}

	/**
	 * Retrieves the role property.
	 * 
	 * @return The role property.
	 * 
	 * @see ObjectProperty
	 * @see DeviceRole
	 */
	public ObjectProperty<DeviceRole> roleProperty() {
		return role;
	}

	/**
	 * Retrieves the role image property.
	 * 
	 * @return The role image property.
	 * 
	 * @see ObjectProperty
	 * @see Image
	 */
	public ObjectProperty<Image> roleImageProperty() {
		return roleImage;
	}

	/**
	 * Retrieves the firmware version property.
	 * 
	 * @return The firmware version property.
	 * 
	 * @see StringProperty
	 */
	public StringProperty fwVersionProperty() {
		return fwVersion;
	}

	/**
	 * Retrieves the hardware version property.
	 * 
	 * @return The hardware version property.
	 * 
	 * @see StringProperty
	 */
	public StringProperty hwVersionProperty() {
		return hwVersion;
	}

	/**
	 * Retrieves the selected property.
	 *
	 * @return The selected property.
	 * 
	 * @see BooleanProperty
	 */
	public BooleanProperty selectedProperty() {
		return selected;
	}

	/**
	 * Retrieves the elapsed time property.
	 *
	 * @return The elapsed time property.
	 * 
	 * @see StringProperty
	 */
	public StringProperty elapsedProperty() {
		return elapsed;
	}

	/**
	 * Retrieves the status property.
	 *
	 * @return The status property.
	 * 
	 * @see ObjectProperty
	 * @see ProgrammingStatus
	 */
	public ObjectProperty<ProgrammingStatus> statusProperty() {
		return status;
	}

	/**
	 * Retrieves the details property.
	 *
	 * @return The details property.
	 * 
	 * @see StringProperty
	 */
	public StringProperty detailsProperty() {
		return details;
	}

	/**
	 * Retrieves the prepared property.
	 *
	 * @return The prepared property.
	 * 
	 * @see BooleanProperty
	 */
	public BooleanProperty preparedProperty() {
		return prepared;
	}

	/**
	 * Retrieves the reachable property.
	 * 
	 * @return The reachable property.
	 * 
	 * @see BooleanProperty
	 */
	public BooleanProperty reachableProperty() {
		return reachable;
	}

	/**
	 * Returns the status icon image.
	 * 
	 * @return The status icon image.
	 * 
	 * @see Image
	 */
	public Image getStatusIconImage() {
		return statusIconImage.get();
	}

	/**
	 * Retrieves the MAC address of the device.
	 * 
	 * @return The MAC address of the device.
	 */
	public String getMacAddress() {
		return macAddress.get();
	}

	/**
	 * Retrieves the NWK address of the device.
	 *
	 * @return The NWK address of the device.
	 */
	public String getNwkAddress() {
		return nwkAddress.get();
	}

	/**
	 * Retrieves the ID of the device.
	 *
	 * @return The ID of the device.
	 */
	public String getNodeId() {
		return nodeId.get();
	}

	/**
	 * Retrieves the role of the device.
	 *
	 * @return The role of the device.
	 * 
	 * @see DeviceRole
	 * @see ObjectProperty
	 */
	public DeviceRole getRole() {
		return role.get();
	}

	/**
	 * Retrieves the role image of the device.
	 *
	 * @return The role image of the device.
	 * 
	 * @see DeviceRole
	 */
	public Image getRoleImage() {
		return this.roleImage.get();
	}

	/**
	 * Retrieves the type of the device.
	 *
	 * @return The type of the device.
	 * 
	 * @see XBeeDeviceType
	 * @see ObjectProperty
	 */
	public XBeeDeviceType getDeviceType() {
		return role.get().getDeviceType();
	}

	/**
	 * Retrieves the firmware version of the device.
	 *
	 * @return The firmware version of the device.
	 */
	public String getFwVersion() {
		return fwVersion.get();
	}

	/**
	 * Retrieves the hardware version of the device.
	 *
	 * @return The hardware version of the device.
	 */
	public String getHwVersion() {
		return hwVersion.get();
	}

	/**
	 * Returns whether device is selected.
	 * 
	 * @return {@code true} if the device is selected, {@code false} otherwise.
	 * 
	 * @see #setSelected(boolean)
	 */
	public boolean isSelected() {
		return selected.get();
	}

	/**
	 * Sets the selected of the device.
	 *
	 * @param selected {@code true} to select the device, {@code false} to unselect it.
	 * 
	 * @see #isSelected()
	 */
	public void setSelected(boolean selected) {
		selectedProperty().set(selected);
	}

	/**
	 * Retrieves the elapsed time of the device.
	 *
	 * @return The elapsed time of the device.
	 * 
	 * @see #setElapsed(String)
	 */
	public String getElapsed() {
		return elapsed.get();
	}

	/**
	 * Sets the elapsed time for the device.
	 *
	 * @param elapsed The elapsed time for the device.
	 * 
	 * @see #getElapsed()
	 */
	public void setElapsed(String elapsed) {
		elapsedProperty().set(elapsed);
	}

	/**
	 * Retrieves the programming status of the device.
	 *
	 * @return The programming status of the device.
	 * 
	 * @see ProgrammingStatus
	 * @see #setStatus(ProgrammingStatus)
	 */
	public ProgrammingStatus getStatus() {
		return status.get();
	}

	/**
	 * Sets the programming status of the device.
	 *
	 * @param status The programming status of the device.
	 * 
	 * @see ProgrammingStatus
	 * @see #getStatus()
	 */
	public void setStatus(ProgrammingStatus status) {
		statusProperty().set(status);
	}

	/**
	 * Retrieves the last status details of the device.
	 *
	 * @return The last status details of the device.
	 * 
	 * @see #setDetails(String)
	 */
	public String getDetails() {
		return details.get();
	}

	/**
	 * Sets the last status details of the device.
	 *
	 * @param details The last status details of the device.
	 * 
	 * @see #getDetails()
	 */
	public void setDetails(String details) {
		detailsProperty().set(details);
	}

	/**
	 * Returns whether this device is the local device.
	 *
	 * @return @{@code true} if this device is the local device, @{@code false}
	 *         otherwise.
	 * 
	 * @see #setLocalDevice(boolean)
	 */
	public boolean isLocalDevice() {
		// When a node is attached, its own local flag decides the result and the value from
		// setLocalDevice is ignored. setLocalDevice still changes the icon, though.
		if (node != null)
			return node.isLocalNode();
		else
			return isLocal;
	}

	/**
	 * Sets local device with the given value.
	 *
	 * @param isLocal @{@code true} if this device is the local device, @{@code false}
	 *         otherwise.
	 * 
	 * @see #isLocalDevice()
	 */
	public void setLocalDevice(boolean isLocal) {
		this.isLocal = isLocal;
		// Clearing the flag also removes any status icon, including a reachability warning.
		statusIconImage.set(isLocal ? ImagesBundle.getImage("resources/graphics/obj16/serial_port.png") : null);
	}

	/**
	 * Returns the local device.
	 * 
	 * @return The local device.
	 * 
	 * @see XBeeDevice
	 */
	public XBeeDevice getLocalDevice() {
		return localDevice;
	}

	/**
	 * Returns the list of connections the node belongs to.
	 * 
	 * @return The list of connections the node belongs to.
	 */
	public List<Connection> getConnections() {
		// While a node is attached, connections come from the node, and a list given to
		// setConnections is not returned.
		return node != null ? node.getConnectionsList() : connections;
	}

	/**
	 * Sets the list of connections the node belongs to.
	 * 
	 * @param connections The list of connections the node belongs to.
	 */
	public void setConnections(List<Connection> connections) {
		this.connections = connections;
	}

	/**
	 * Returns the node from which this device was created.
	 * 
	 * @return The node from which this device was created.
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * Sets the given node as base of this network device.
	 * 
	 * @param node The node to set.
	 */
	public void setNode(Node node) {
		// The node and the packet options change right away on the calling thread. The displayed
		// properties change later on the JavaFX application thread, so readers may briefly see old
		// values. The node must not be null.
		this.node = node;
		setPacketOptions(node.getXBeeDevice());
		Platform.runLater(() -> {
			macAddress.set(node.getAddress());
			nwkAddress.set(node.get16bitAddress());
			String nodeIdValue = node.getNodeId();
			// A null node ID, or an empty or null firmware or hardware version, keeps the previous
			// value rather than blanking it.
			if (nodeIdValue != null)
				nodeId.set(nodeIdValue);
			String firmwareVersion = node.getXBeeDevice().getFirmwareVersion();
			if (firmwareVersion != null && !firmwareVersion.isEmpty())
				fwVersion.set(firmwareVersion);
			String hardwareVersion = node.getXBeeDevice().getHardwareVersionString();
			if (hardwareVersion != null && !hardwareVersion.isEmpty())
				hwVersion.set(hardwareVersion);

			role.set(DeviceRole.get(node.getDeviceRole()));
			roleImage.set(ImagesBundle.getImage(role.get().getImagePath()));
		});
		setReachable(node.isReachable());
		AppLogger.logDebug(String.format("Device updated: %s", node.toString()), this.getClass());
	}

	/**
	 * Returns whether this device should be programmed.
	 * 
	 * @return {@code true} if this device should be programmed, {@code false}
	 *         otherwise.
	 */
	public boolean shouldBeProgrammed() {
		return shouldBeProgrammed;
	}

	/**
	 * Sets if this device should be programmed.
	 * 
	 * @param shouldBeProgrammed {@code true} if this device should be programmed,
	 *            {@code false} otherwise.
	 */
	public void setShouldBeProgrammed(boolean shouldBeProgrammed) {
		this.shouldBeProgrammed = shouldBeProgrammed;
	}

	/**
	 * Returns whether this device is being programmed.
	 * 
	 * @return {@code true} if this device is being programmed, {@code false}
	 *         otherwise.
	 */
	public boolean isBeingProgrammed() {
		return isBeingProgrammed;
	}

	/**
	 * Sets if this device is being programmed.
	 * 
	 * @param isBeingProgrammed {@code true} if this device is being programmed,
	 *            {@code false} otherwise.
	 */
	public void setBeingProgrammed(boolean isBeingProgrammed) {
		this.isBeingProgrammed = isBeingProgrammed;
	}

	/**
	 * Returns whether this network device is prepared for programming.
	 * 
	 * @return {@code true} if this device is prepared, {@code false} otherwise.
	 * 
	 * @see #setPrepared(boolean)
	 */
	public boolean isPrepared() {
		return prepared.get();
	}

	/**
	 * Sets whether this network device is prepared for programming.
	 * 
	 * @param prepared {@code true} if this device is prepared, {@code false}
	 *            otherwise.
	 * 
	 * @see #isPrepared()
	 */
	public void setPrepared(boolean prepared) {
		preparedProperty().set(prepared);
	}

	/**
	 * Returns whether this network device is reachable.
	 * 
	 * @return {@code true} if this device is reachable, {@code false} otherwise.
	 * 
	 * @see #setReachable(boolean)
	 */
	public boolean isReachable() {
		return reachable.get();
	}

	/**
	 * Sets whether this network device is reachable.
	 * 
	 * @param reachable {@code true} to set this device as reachable, {@code false}
	 *            otherwise.
	 * 
	 * @see #isReachable()
	 */
	public void setReachable(boolean reachable) {
		reachableProperty().set(reachable);
	}

	/**
	 * Prepares this device for programming by checking its availability and
	 * retrieving basic information.
	 * 
	 * @param forceInitialize {@code true} to force the device initialization,
	 *            {@code false} otherwise.
	 */
	public void initializeNetworkDevice(boolean forceInitialize) {
		// Do not initialize this device if this is local.
		if (node.isLocalNode())
			return;

		// Do not continue if this device is already being initialized.
		List<NetworkDevice> initializingDevices = XStudioAddon.getInitializingDevices(localDevice);
		// This skips a device that another pool task is already initializing for the same local
		// device. Equality follows equals(), so a different instance with the same node or MAC
		// also counts.
		if (initializingDevices.contains(this))
			return;

		// Add this device to the list of devices being initialized.
		synchronized (initializingDevices) {
			initializingDevices.add(this);
		}

		try {
			// Data is only refreshed while remote discovery runs for the local device and the node
			// is reachable. A device that is already prepared is skipped unless the caller forces
			// it.
			if (XStudioAddon.isRemoteDiscoveryInProgress(localDevice) && node.isReachable()
					&& (!isPrepared() || forceInitialize))
				updateDeviceData(false);
		} catch (Exception e) {
			// Initialization errors are ignored.
		} finally {
			// Remove this device from the list of devices being initialized.
			synchronized (initializingDevices) {
				// The finally block removes the device even after a failure, so a later call can
				// try again.
				if (initializingDevices.contains(this))
					initializingDevices.remove(this);
			}
		}
	}

	/**
	 * Updates the network device data. It either reads the XBee device information
	 * or initializes the parameters of the XBee.
	 * 
	 * @param readInfo {@code true} to read the device information, 
	 *                             {@code false} to initialize the device parameters.
	 * 
	 * @return {@code true} if the info update completes successfully, {@code false} otherwise.
	 */
	public boolean updateDeviceData(boolean readInfo) {
		XBeeDevice deviceToInitialize = getNode().getXBeeDevice();
		try {
			AppLogger.logDebug(String.format("Initializing device '%s'...", getMacAddress()), this.getClass());
			if (readInfo)
				deviceToInitialize.readDeviceInfo();
			else
				deviceToInitialize.initializeParameters();
			// Get the sleep timeout of the device.
			packetTimeout = NetworkUtils.getSleepTimeout(deviceToInitialize);
			
			// The properties are bound to the UI, and this method runs on pool threads, so the
			// writes are posted to the JavaFX application thread.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					macAddressProperty().set(deviceToInitialize.getAddressString());
					nwkAddressProperty().set(deviceToInitialize.get16bitAddress().toString());
					fwVersionProperty().set(deviceToInitialize.getFirmwareVersion());
					hwVersionProperty().set(deviceToInitialize.getHardwareVersionString());
					nodeIdProperty().set(deviceToInitialize.getNodeIdentifier());
					roleProperty().set(DeviceRole.get(deviceToInitialize.getDeviceType()));
					roleImageProperty().set(ImagesBundle.getImage(roleProperty().get().getImagePath()));
				}
			});

			// This may be local device.
			if (isLocalDevice()) {
				setPacketOptions(deviceToInitialize);
				XStudioAddon.updateLocalDevices(deviceToInitialize);
			} else
				// Update the node.
				setNode(new Node(deviceToInitialize, getNode().getNetwork()));
		} catch (XBeeException e) {
			AppLogger.logDebug(String.format("Error initializing device '%s': %s", getMacAddress(), e.getMessage()), this.getClass());
			setPrepared(false);
			return false;
		}
		setPrepared(true);
		AppLogger.logDebug(String.format("Device '%s' initialized", getMacAddress()), this.getClass());
		return true;
	}

	/**
	 * Every request timeout on the XBee is the device's packet timeout plus the association
	 * margin. With the 10000 set in the constructor this is 10000 + 5000 = 15000. After
	 * updateDeviceData reads the sleep timeout, the sum grows with it. The remote AT command
	 * option value is applied unchanged on every call.
	 */
	private void setPacketOptions(XBeeDevice xbeeDevice) {
		xbeeDevice.setDefaultTimeout(packetTimeout + ASSOCIATION_TIMEOUT);
		// Options used for remote AT commands.
		xbeeDevice.setRemoteATCommandOptions(66);
	}

	/**
	 * Returns the list of actions to be performed in the device.
	 * 
	 * @return The list of programming actions.
	 */
	public List<DeviceAction> getActions() {
		return actions;
	}

	/**
	 * Adds a new action to this network device if it is not contained in the list of pending actions.
	 * 
	 * @param action The action to add.
	 */
	public void addAction(DeviceAction action) {
		// Adding an action that is already pending does nothing, so each action appears at most
		// once.
		if (actions != null && !actions.contains(action))
			actions.add(action);
	}

	/**
	 * Removes an action from this network device.
	 * 
	 * @param action The action to remove.
	 */
	public void removeAction(DeviceAction action) {
		if (actions != null && actions.contains(action)) {
			actions.remove(action);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NetworkDevice))
			return false;

		NetworkDevice d = (NetworkDevice) obj;
		// Two devices that both have nodes are compared by node. Otherwise the MAC address
		// decides.
		if (node != null && d.getNode() != null)
			return node.equals(d.getNode());
		return macAddress.get().equals(d.getMacAddress());
	}

	@Override
	public int hashCode() {
		// The hash uses only the MAC address.
		return Objects.hash(getMacAddress());
	}

	/**
	 * Initializes/updates the given network device in a shared thread pool.
	 * 
	 * @param device The network device to initialize/update.
	 * @param forceInitialize {@code true} to force the device initialization, {@code false} otherwise.
	 * 
	 * @see NetworkDevice
	 */
	public static void initializeDevice(NetworkDevice device, boolean forceInitialize) {
		// The pool is created on first use and shared by every device. At most four
		// initializations run at once, and the rest wait in the pool's queue.
		if (executor == null)
			executor = Executors.newFixedThreadPool(MAX_INITIALIZATION_THREADS);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				device.initializeNetworkDevice(forceInitialize);
			}
		});
	}

	@Override
	public String toString() {
		// Shows the MAC address, which may be empty for a device created without one.
		return macAddress.get();
	}
}
