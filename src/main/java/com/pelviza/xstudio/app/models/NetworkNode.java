package com.pelviza.xstudio.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.network.xml.MockedConnection;
import com.pelviza.xstudio.app.models.network.xml.MockedDevice;
import com.pelviza.xstudio.app.utils.ConnectionUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.image.Image;

public class NetworkNode {

	public static final String ELAPSED_TIME_NOT_CONFIG = "-1";
	public static final String ELAPSED_TIME_CONFIG = "00:00";

	public static final ProgrammingStatus PROGRAMMING_STATUS_NOT_CONFIG = ProgrammingStatus.IDLE;
	public static final ProgrammingStatus PROGRAMMING_STATUS_CONFIG = ProgrammingStatus.WAITING;

	private StringProperty macAddressProperty;
	private StringProperty nwkAddressProperty;
	private StringProperty nameProperty;
	private StringProperty fwProperty;
	private StringProperty hwProperty;
	private ObjectProperty<DeviceRole> roleProperty;
	private ObjectProperty<NavigationNodeType> nodeTypeProperty;
	private ObjectProperty<Image> iconProperty;
	private ObjectProperty<List<Connection>> connectionsProperty;

	private BooleanProperty enabledProperty;
	private BooleanProperty fwSupportedProperty;
	private BooleanProperty deviceSupportedProperty;
	private BooleanProperty initializedProperty;
	private BooleanProperty reachableProperty;
	private BooleanProperty runsLatestFwProperty;
	private BooleanProperty matchesSearchFilterProperty;
	private BooleanProperty initializingProperty;

	private MapProperty<DeviceAction,Boolean> actionsProperty;

	private LocalXBeeModule localModule;
	private XBeeModule xbeeModule;

	private boolean isLocal = false;

	private String id;

	/**
	 * One pool of 5 threads, shared by every instance, runs the delayed state changes of mocked
	 * nodes.
	 */
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

	public NetworkNode(Node node, LocalXBeeModule localModule) {
		// Save parent device.
		this.localModule = localModule;
		// Create the XBee module object for the node.
		AppLogger.logDebug(String.format("Creating XBeeModule object for node '%s'.", node.getAddress()), NetworkNode.class);
		// This must run before the module is chosen, because isLocalDevice() decides whether the
		// shared local module is reused or a RemoteXBeeModule is created.
		setLocalDevice(node.isLocalNode());
		this.xbeeModule = isLocalDevice() ? localModule : new RemoteXBeeModule(node.getXBeeDevice());
		this.xbeeModule.setNode(node);
		// Wait until XBee module object has been initialized.
		while(!this.xbeeModule.boundValuesProperty().get() || !this.xbeeModule.boundNodeValuesProperty().get()) {
			AppLogger.logDebug(String.format("Waiting for XBeeModule object properties to be bound to node '%s'.", node.getAddress()), NetworkNode.class);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Do nothing.
			}
		}
		// XBee module object initialized, assign properties to the node.
		AppLogger.logDebug(String.format("XBeeModule object properties bound to node '%s'.", node.getAddress()), NetworkNode.class);
		// Default properties.
		this.macAddressProperty = new SimpleStringProperty(xbeeModule.addressProperty().get());
		this.nwkAddressProperty = new SimpleStringProperty(xbeeModule.nwkAddressProperty().get());
		this.nameProperty = new SimpleStringProperty(xbeeModule.nameProperty().get());
		this.fwProperty = new SimpleStringProperty(xbeeModule.fwProperty().get());
		this.hwProperty = new SimpleStringProperty(xbeeModule.hwProperty().get());
		this.roleProperty = new SimpleObjectProperty<DeviceRole>(DeviceRole.get(node.getDeviceRole()));
		this.nodeTypeProperty = new SimpleObjectProperty<NavigationNodeType>(isLocalDevice() ? NavigationNodeType.ROOT_DEVICE : NavigationNodeType.PERIPHERAL);
		this.iconProperty = new SimpleObjectProperty<Image>(nodeTypeProperty.get() == NavigationNodeType.PERIPHERAL && xbeeModule != null ? xbeeModule.iconBigProperty().get() : ImagesBundle.getImage(nodeTypeProperty.get().getIconPath()));
		this.connectionsProperty = new SimpleObjectProperty<List<Connection>>(new ArrayList<Connection>());
		// Enabled property.
		this.enabledProperty = new SimpleBooleanProperty(isLocalDevice() ? true : nodeTypeProperty.get() != NavigationNodeType.PERIPHERAL);
		// Properties to check if node is enabled.
		this.fwSupportedProperty = new SimpleBooleanProperty(isLocalDevice() ? true : xbeeModule.fwSupportedProperty().get());
		this.deviceSupportedProperty = new SimpleBooleanProperty(isLocalDevice() ? true : xbeeModule.deviceSupportedProperty().get());
		this.initializedProperty = new SimpleBooleanProperty(isLocalDevice() ? true : xbeeModule.initializedProperty().get());
		// The cast only holds because the remote branch above always creates a RemoteXBeeModule.
		// The same applies to initializingProperty below.
		this.reachableProperty = new SimpleBooleanProperty(isLocalDevice() ? true : ((RemoteXBeeModule)xbeeModule).reachableProperty().get());
		this.runsLatestFwProperty = new SimpleBooleanProperty(xbeeModule.runsLatestFwProperty().get());
		this.matchesSearchFilterProperty = new SimpleBooleanProperty(true);
		this.initializingProperty = new SimpleBooleanProperty(!isLocalDevice() ? ((RemoteXBeeModule)xbeeModule).initializingProperty().get() : false);
		// Actions property.
		this.actionsProperty = xbeeModule.actionsProperty();

		// The id is the node type ID, then " - " and the MAC for peripherals, then the parent
		// suffix for non-local nodes. For example, a remote peripheral becomes "<type> - <mac> -
		// <parent text>", while the local node keeps only the type ID.
		this.id = nodeTypeProperty.get().getID();
		if (nodeTypeProperty.get() == NavigationNodeType.PERIPHERAL && xbeeModule != null)
			this.id+=" - "+macAddressProperty.get();
		// Append parent device ID.
		if (localModule != null && !this.isLocal)
			this.id+=" - "+MessageFormat.format(XStudioAddon.getBundle().getString("devicenode.id"), localModule.addressProperty().get());

		// Bind properties.
		bindProperties();
	}

	/**
	 * Builds a node from a MockedDevice without any module. It starts uninitialized and
	 * initializing, and the scheduled task below switches both flags.
	 */
	public NetworkNode(MockedDevice device, LocalXBeeModule localModule) {
		this.localModule = localModule;
		this.isLocal = false;
		// Default properties.
		this.macAddressProperty = new SimpleStringProperty(device.getAddress());
		this.nwkAddressProperty = new SimpleStringProperty(device.getNetworkAddress());
		this.nameProperty = new SimpleStringProperty();
		this.fwProperty = new SimpleStringProperty(device.getFwVersion());
		this.hwProperty = new SimpleStringProperty(device.getHwVersion());
		this.roleProperty = new SimpleObjectProperty<DeviceRole>(DeviceRole.get(device.getRole()));
		this.nodeTypeProperty = new SimpleObjectProperty<NavigationNodeType>(NavigationNodeType.PERIPHERAL);
		this.iconProperty = new SimpleObjectProperty<Image>(ImagesBundle.getImage(nodeTypeProperty.get().getIconPath()));
		this.connectionsProperty = new SimpleObjectProperty<List<Connection>>(new ArrayList<Connection>());
		// Enabled property.
		this.enabledProperty = new SimpleBooleanProperty(false);
		// Properties to check if node is enabled.
		this.fwSupportedProperty = new SimpleBooleanProperty(true);
		this.deviceSupportedProperty = new SimpleBooleanProperty(true);
		this.initializedProperty = new SimpleBooleanProperty(false);
		this.reachableProperty = new SimpleBooleanProperty(true);
		this.runsLatestFwProperty = new SimpleBooleanProperty(true);
		this.matchesSearchFilterProperty = new SimpleBooleanProperty(true);
		this.initializingProperty = new SimpleBooleanProperty(true);
		// Actions property.
		this.actionsProperty = new SimpleMapProperty<DeviceAction, Boolean>(FXCollections.observableHashMap());
		// The map only needs to be non-empty for the enabled binding. Both values are false, but
		// emptiness is all that is checked, so the mock node becomes enabled once
		// initializedProperty turns true.
		actionsProperty.put(DeviceAction.SETTINGS, false);
		actionsProperty.put(DeviceAction.FIRMWARE, false);
		// Enabled property binding.
		enabledProperty.bind(actionsProperty.emptyProperty().not().and(fwSupportedProperty()).and(deviceSupportedProperty()).and(initializedProperty()).and(reachableProperty()));
		// Connections.
		for (MockedConnection mockedConn: device.getConnections())
			ConnectionUtils.updateConnection(mockedConn.getConnection(), XStudioAddon.getManualConnections(localModule));

		// Mocked nodes are always peripherals, so the id is the type ID plus the MAC, with no
		// parent suffix.
		this.id = nodeTypeProperty.get().getID()+" - "+macAddressProperty.get();

		// Change initializing status.
		scheduler.schedule(() -> {
			// This runs on a scheduler thread after a random delay. The bound passed to nextInt is
			// exclusive, so end devices wait 0–29 s and other roles wait 0–4 s. The flags and the
			// name drive the views, so they are set on the FX thread.
			Platform.runLater(() -> {
				initializingProperty.set(false);
				initializedProperty.set(true);
				nameProperty.set(device.getNodeId());
			});
		}, ThreadLocalRandom.current().nextInt(this.roleProperty.get() == DeviceRole.END_DEVICE ? 30 : 5), TimeUnit.SECONDS);
	}

	/**
	 * Binds the network node properties with the XBee module properties.
	 */
	@SuppressWarnings("unchecked")
	private void bindProperties() {
		// Must not be called on the JavaFX application thread. The bindings below run through
		// runLater, and this thread then waits on a zero-permit semaphore, so waiting on the FX
		// thread itself would keep the runnable from ever running.
		Semaphore sem = new Semaphore(0);
		Platform.runLater(() -> {
			macAddressProperty.bind(xbeeModule.addressProperty());
			nwkAddressProperty.bind(xbeeModule.nwkAddressProperty());
			nameProperty.bind(xbeeModule.nameProperty());
			fwProperty.bind(xbeeModule.fwProperty());
			hwProperty.bind(xbeeModule.hwProperty());
			roleProperty.bind(Bindings.createObjectBinding(() -> DeviceRole.get(xbeeModule.roleProperty().get()), xbeeModule.roleProperty()));
			iconProperty.bind(Bindings.createObjectBinding(()
					-> nodeTypeProperty.get() == NavigationNodeType.PERIPHERAL
					&& xbeeModule != null ? xbeeModule.iconBigProperty().get() : ImagesBundle.getImage(nodeTypeProperty.get().getIconPath()),
					nodeTypeProperty, xbeeModule.iconBigProperty()));
			// Check if the node is enabled.
			fwSupportedProperty.bind(xbeeModule.fwSupportedProperty());
			deviceSupportedProperty.bind(xbeeModule.deviceSupportedProperty());
			initializedProperty.bind(xbeeModule.initializedProperty());
			runsLatestFwProperty.bind(xbeeModule.runsLatestFwProperty());
			// The local node leaves reachableProperty unbound, so it stays true, and reachability
			// is not part of its enabled condition.
			if (isLocalDevice())
				enabledProperty.bind(actionsProperty.emptyProperty().not().and(xbeeModule.fwSupportedProperty()).and(xbeeModule.deviceSupportedProperty()).and(xbeeModule.initializedProperty()));
			else {
				// For remote nodes, reachable and initializing follow the module from now on.
				reachableProperty.bind(((RemoteXBeeModule)xbeeModule).reachableProperty());
				enabledProperty.bind(actionsProperty.emptyProperty().not().and(xbeeModule.fwSupportedProperty()).and(xbeeModule.deviceSupportedProperty()).and(xbeeModule.initializedProperty()).and(((RemoteXBeeModule)xbeeModule).reachableProperty()));
				initializingProperty.bind(((RemoteXBeeModule)xbeeModule).initializingProperty());
			}
			// Released only after every binding above is in place, so the waiting caller never
			// sees a half-bound node.
			sem.release();
		});
		try {
			// If the calling thread is interrupted, the wait ends early and this method can return
			// before the bindings exist.
			sem.acquire();
		} catch (InterruptedException e) {
			// Do nothing.
		}
		AppLogger.logDebug(String.format("Properties for device '%s' are bound.", macAddressProperty().get()), NetworkNode.class);
	}

	/** Getters and Setters. */
	/**
	 * The macAddress of the network node.
	 * @return The macAddress of the network node.
	 */
	public StringProperty macAddressProperty() {
		return macAddressProperty;
	}

	/**
	 * The networkAddress of the network node.
	 * @return The networkAddress of the network node.
	 */
	public StringProperty nwkAddressProperty() {
		return nwkAddressProperty;
	}

	/**
	 * The name of the node.
	 *
	 * @return The name of the node.
	 */
	public StringProperty nameProperty(){
		return nameProperty;
	}
	/**
	 * The firmware version of the network node.
	 * @return The firmware version of the network node.
	 */
	public StringProperty fwProperty() {
		return fwProperty;
	}
	/**
	 * The hardware version of the network node.
	 * @return The hardware version of the network node.
	 */
	public StringProperty hwProperty() {
		return hwProperty;
	}
	/**
	 * The role of the network node.
	 * @return The role of the network node.
	 */
	public ObjectProperty<DeviceRole> roleProperty() {
		return roleProperty;
	}

	/**
	 * The reachability of the network node.
	 *
	 * @return The reachability of the network node.
	 */
	public BooleanProperty reachableProperty() {
		return reachableProperty;
	}

	/**
	 * The running firmware version property of the network node.
	 *
	 * @return The running firmware version property of the network node.
	 */
	public BooleanProperty runsLatestFwProperty() {
		return runsLatestFwProperty;
	}

	/**
	 * The matching search filter property of the network node.
	 *
	 * @return The matching search filter property of the network node.
	 */
	public BooleanProperty matchesSearchFilterProperty() {
		return matchesSearchFilterProperty;
	}

	/**
	 * Returns the id of this node.
	 *
	 * @return The id of this node.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the MAC address of this node.
	 *
	 * @return The MAC address of this node.
	 */
	public String getMacAddress() {
		return macAddressProperty.get();
	}

	/**
	 * Returns the network address of this node.
	 *
	 * @return The network address of this node.
	 */
	public String getNwkAddress() {
		return nwkAddressProperty.get();
	}

	/**
	 * The name of the node.
	 *
	 * @return The name of the node.
	 */
	public String getName(){
		return nameProperty.get();
	}

	/**
	 * The firmware version of the node.
	 *
	 * @return The firmware version of the node.
	 */
	public String getFirmware() {
		return fwProperty.get();
	}

	/**
	 * The hardware version of the node.
	 *
	 * @return The hardware version of the node.
	 */
	public String getHardware() {
		return hwProperty.get();
	}

	/**
	 * Returns the role of this node.
	 *
	 * @return The role of this node.
	 */
	public DeviceRole getRole() {
		return roleProperty.get();
	}

	/**
	 * Returns the type of this node.
	 *
	 * @return The type of this node.
	 */
	public XBeeDeviceType getDeviceType() {
		// Derived from the role, so this follows roleProperty and its binding.
		return roleProperty.get().getDeviceType();
	}

	/**
	 * Returns whether this node is the local device or not.
	 * @return {@code true} if this node is the local device, {@code false}
	 * 		   otherwise.
	 */
	public boolean isLocalDevice() {
		return isLocal;
	}

	/**
	 * Sets whether this node is the local device or not.
	 */
	public void setLocalDevice(boolean isLocal) {
		this.isLocal = isLocal;
	}

	/**
	 * Returns the local XBee device linked to this node.
	 *
	 * @return The local XBee device linked to this node.
	 */
	public DigiDevice getLocalDevice() {
		return localModule;
	}

	/**
	 * Returns the XBee device linked to this node.
	 *
	 * @return The XBee device linked to this node.
	 */
	public DigiDevice getDigiDevice() {
		return xbeeModule;
	}

	/**
	 * Returns the connections list of this node.
	 *
	 * @return The connections list of this node.
	 */
	public List<Connection> getConnections() {
		// Built fresh from the addon's connection list for the parent module, not from
		// connectionsProperty. MACs are compared ignoring case, so a connection matches whether
		// this node is its source or its destination.
		return XStudioAddon.getConnections(localModule).stream().filter(c ->
		// The source address of the connection equals this.
		c.getSourceAddress().equalsIgnoreCase(macAddressProperty.get()) ||
		// The destination address of the connection equals this.
		c.getDestinationAddress().equalsIgnoreCase(macAddressProperty.get())).collect(Collectors.toList());
	}

	/**
	 * Returns the discovery node object of this node.
	 *
	 * @return The discovery node object of this node.
	 */
	public Node getNode() {
		return xbeeModule.getNode();
	}

	/**
	 * Sets the provided discovery node for this node.
	 *
	 * @param node The discovery node to associate to.
	 */
	public void setNode(Node node) {
		xbeeModule.setNode(node);
		AppLogger.logDebug(String.format("Node updated: %s", node.toString()), getClass());
	}

	/**
	 * Returns whether the current node is reachable or not.
	 *
	 * @return {@code true} if the node is reachable, {@code false} otherwise.
	 */
	public boolean isReachable() {
		return reachableProperty.get();
	}

	/**
	 * Returns whether the current node is running the latest firmware or not.
	 *
	 * @return {@code true} if the node is running the latest firmware,
	 *         {@code false} otherwise.
	 */
	public boolean runsLatestFw() {
		return runsLatestFwProperty.get();
	}


	/**
	 * Sets whether the current node is reachable or not.
	 *
	 * @param reachable {@code true} if the node should be set as reachable,
	 *                  {@code false} otherwise.
	 */
	public void setReachable(boolean reachable) {
		// For a remote node, reachableProperty is bound once bindProperties() has run, and JavaFX
		// throws when a bound property is set. Only an unbound node, such as the local or a mocked
		// one, accepts this.
		reachableProperty().set(reachable);
	}

	/**
	 * The icon of the node.
	 *
	 * @return The icon of the node.
	 */
	public ObjectProperty<Image> iconProperty(){
		return iconProperty;
	}
	/**
	 * The connections of the node.
	 *
	 * @return The connections of the node.
	 */
	public ObjectProperty<List<Connection>> connectionsProperty(){
		return connectionsProperty;
	}

	/**
	 * The supported actions for this node.
	 *
	 * @return The supported actions for this node.
	 */
	public MapProperty<DeviceAction,Boolean> actionsProperty(){
		return actionsProperty;
	}

	/**
	 * Indicates if the node is enabled or not to allow {@code DeviceAction}s.
	 * @return A {boolean} property indicating if the node is enable.
	 */
	public BooleanProperty enabledProperty() {
		return enabledProperty;
	}

	/**
	 * Indicates if the node firmware is supported or not by the current Studio
	 * version.
	 *
	 * @return {@code true} if the node firmware is supported, {@code false}
	 *         otherwise.
	 */
	public BooleanProperty fwSupportedProperty() {
		return fwSupportedProperty;
	}

	/**
	 * Indicates if the node hardware is supported or not by the current Studio
	 * version.
	 *
	 * @return {@code true} if the node hardware is supported, {@code false}
	 *         otherwise.
	 */
	public BooleanProperty deviceSupportedProperty() {
		return deviceSupportedProperty;
	}

	/**
	 * Indicates if the node has been correctly initialized by the Studio
	 * framework.
	 *
	 * @return {@code true} if the node is initialized, {@code false} otherwise.
	 */
	public BooleanProperty initializedProperty() {
		return initializedProperty;
	}

	/**
	 * Indicates if the node is being initialized by the Studio framework.
	 *
	 * @return {@code true} if the node is being initialized, {@code false}
	 *         otherwise.
	 */
	public BooleanProperty initializingProperty() {
		return initializingProperty;
	}

	/**
	 * Returns the type of this node.
	 *
	 * @return The type of this node.
	 */
	public NavigationNodeType getNodeType() {
		return nodeTypeProperty.get();
	}

	/**
	 * Returns whether this node is enabled or not.
	 *
	 * @return {@code true} if this node is enabled, {@code false} otherwise.
	 */
	public boolean isEnabled() {
		return enabledProperty.get();
	}

	/**
	 * Returns the map of actions and their support.
	 *
	 * @return The map of actions and their support.
	 */
	public Map<DeviceAction, Boolean> getActions() {
		return actionsProperty.get();
	}

	@Override
	public String toString() {
		return id;
	}

	/**
	 * Uses the same three fields as equals(), so equal nodes hash alike. The id alone is not
	 * unique across parent devices.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((xbeeModule == null) ? 0 : xbeeModule.hashCode());
		result = prime * result + ((localModule == null) ? 0 : localModule.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NetworkNode other = (NetworkNode) obj;
		// Compares via the getters of the other node, which return the same fields.
		if (id == null) {
			if (other.getId() != null)
				return false;
		} else if (!id.equals(other.getId()))
			return false;
		if (xbeeModule == null) {
			if (other.getDigiDevice() != null)
				return false;
		} else if (!xbeeModule.equals(other.getDigiDevice()))
			return false;
		if (localModule == null) {
			if (other.getLocalDevice() != null)
				return false;
		} else if (!localModule.equals(other.getLocalDevice()))
			return false;
		return true;
	}

	/**
	 * Returns whether the node is capable or not for the provided app.
	 *
	 * @param cap The target app capability.
	 *
	 * @return {@code true} if the node is supported, {@code false} otherwise.
	 */
	@SuppressWarnings("unlikely-arg-type")
	public boolean isAppCapable(AppCapability cap) {
		// A null capability means no requirement, so any node qualifies.
		if (cap == null) return true;
		// Mocked nodes have no module and are never capable.
		if (xbeeModule == null) return false;

		// Check if the module reports the capability.
		if (xbeeModule.getCapabilities().contains(cap)) return true;

		// Evaluate the properties in case the data couldn't be retrieved.
		if (actionsProperty != null && actionsProperty.get() != null) {
			// Fallback when the module lists nothing: an action counts only when its value is true
			// and its ID equals the requested capability.
			for (DeviceAction d: actionsProperty.get().keySet())
				if (actionsProperty.get().get(d) && d.getID().equals(cap))
					return true;
		}
		return false;
	}

}
