package com.pelviza.xstudio.app.models;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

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
import javafx.collections.ObservableMap;
import javafx.scene.image.Image;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * A class that wraps different objects to represent 
 * a UI model for the different types of elements in the navigation tree view.
 * 
 * <p>It has the responsibility to hold a representation of a Digi device in the 
 * different views of the tree, a network or other entities.</p>
 */
public class NavigationNode {
	
	// Constants.
	private static final String DEVICE_ENABLED = "DEVICE_ENABLED";
	
	private ObjectProperty<NavigationNodeType> nodeTypeProperty;
	private StringProperty nameProperty;
	private StringProperty addressProperty;
	private ObjectProperty<XBeeProtocol> xbeeProtocolProperty;
	private ObjectProperty<DigiDeviceType> deviceTypeProperty;
	private ObjectProperty<Image> iconProperty;
	private MapProperty<DeviceAction, Boolean> actionsProperty;
	private BooleanProperty enabledProperty;
	private BooleanProperty fwSupportedProperty;
	private BooleanProperty deviceSupportedProperty;
	private BooleanProperty initializedProperty;
	
	private IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
	
	private String id;
	
	private final DigiDevice digiDevice;
	private final NavigationNode parentNode;
	
	public NavigationNode(NavigationNodeType nodeType) {
		this(nodeType, null, null);
	}
	
	public NavigationNode(NavigationNodeType nodeType, NavigationNode parentNode) {
		this(nodeType, parentNode, null);
	}

	public NavigationNode(NavigationNodeType nodeType,
			NavigationNode parentNode, DigiDevice device) {
		
		this.parentNode = parentNode;
		
		this.digiDevice = device;
		
		this.nodeTypeProperty = new SimpleObjectProperty<>(nodeType);

		// Protocol property. Only applies to modules.
		this.xbeeProtocolProperty = device == null || !(device instanceof AbstractXBeeModule) ?
				new SimpleObjectProperty<>(null) : ((AbstractXBeeModule)device).protocolProperty();
		
		this.deviceTypeProperty = new SimpleObjectProperty<>(device != null ? device.getDeviceType() : null);

		// The big icon is read once and not bound, so later icon changes on the device are not
		// followed unless updateNode copies them.
		this.iconProperty = new SimpleObjectProperty<>(nodeType == NavigationNodeType.PERIPHERAL && device != null ?
				device.iconBigProperty().get() : ImagesBundle.getImage(nodeType.getIconPath()));

		// A peripheral shares the device's actions property rather than copying it.
		if (nodeType.equals(NavigationNodeType.PERIPHERAL)) // Node is a peripheral, e.g. a module.
			this.actionsProperty = device != null ? device.actionsProperty() : new SimpleMapProperty<>();
		else {
			ObservableMap<DeviceAction, Boolean> actions = FXCollections.observableHashMap();

			// Each root node offers the layout action of the other root. Network nodes and other
			// types get an empty map.
			if (!nodeType.equals(NavigationNodeType.NETWORK)) {
				// Root
				if (nodeType.equals(NavigationNodeType.ROOT_COMPUTER))
					actions.put(DeviceAction.LAYOUT_CLOUD, true);
				else if (nodeType.equals(NavigationNodeType.ROOT_CLOUD))
					actions.put(DeviceAction.LAYOUT_COMPUTER, true);
			}

			this.actionsProperty = new SimpleMapProperty<>();
			this.actionsProperty.set(actions);
		}
		this.enabledProperty = new SimpleBooleanProperty(nodeType != NavigationNodeType.PERIPHERAL);
		// Nodes that are not peripherals count as supported and initialized.
		this.fwSupportedProperty = new SimpleBooleanProperty(nodeType == NavigationNodeType.PERIPHERAL
				&& device != null ? device.fwSupportedProperty().get() : true);
		this.deviceSupportedProperty = new SimpleBooleanProperty(nodeType == NavigationNodeType.PERIPHERAL
				&& device != null ? device.deviceSupportedProperty().get() : true);
		this.initializedProperty = new SimpleBooleanProperty(nodeType == NavigationNodeType.PERIPHERAL
				&& device != null ? device.initializedProperty().get() : true);

		// A peripheral shares the device's own address and name properties, so edits reach the
		// device.
		if (nodeType == NavigationNodeType.PERIPHERAL && device != null) {
			this.addressProperty = device.addressProperty();
			this.nameProperty = device.nameProperty();
		}
		// Network node: address and name follow the parent device's network ID and channel.
		else if (nodeType == NavigationNodeType.NETWORK && parentNode != null
				&& parentNode.getDigiDevice() != null) {
			
			this.addressProperty = new SimpleStringProperty("");
			// Bound to the parent device's network value, so it cannot be set directly and
			// updateNode leaves it alone.
			this.addressProperty.bind(Bindings.createStringBinding(() ->
				MessageFormat.format(XStudioAddon.getBundle().getString("devices.id"), 
						parentNode.getDigiDevice().networkProperty().get()),
						parentNode.getDigiDevice().networkProperty()));

			this.nameProperty = new SimpleStringProperty("");
			this.nameProperty.bind(Bindings.createStringBinding(() ->
				MessageFormat.format(XStudioAddon.getBundle().getString("devices.channel"), 
						parentNode.getDigiDevice().channelProperty().get()),
						parentNode.getDigiDevice().channelProperty()));
		} else {
			// Other nodes show their type ID as the address and have an empty name.
			this.addressProperty = new SimpleStringProperty(nodeType.getID());
			this.nameProperty = new SimpleStringProperty("");
		}
		
		// Generate the unique ID for the node.
		this.id = nodeTypeProperty.get().getID();
		if (nodeType == NavigationNodeType.PERIPHERAL && device != null)
			this.id += " - " + addressProperty.get();
		if (parentNode != null) {
			this.id += " - " + MessageFormat.format(XStudioAddon.getBundle()
					.getString("devicenode.id"), parentNode.getId());
		}
		
		// Bind and update values if the input node is a device.
		if (nodeType == NavigationNodeType.PERIPHERAL && device != null) {
			// For peripheral nodes these three flags follow the device from now on; the snapshot
			// values set above only hold until this point.
			initializedProperty.bind(device.initializedProperty());
			fwSupportedProperty.bind(device.fwSupportedProperty());
			deviceSupportedProperty.bind(device.deviceSupportedProperty());
			
			// A peripheral is enabled only while it has at least one action and is
			// firmware-supported, device-supported and initialized. The initial false from the
			// constructor is replaced by this binding.
			enabledProperty.bind(actionsProperty.emptyProperty().not().and(fwSupportedProperty)
					.and(deviceSupportedProperty).and(initializedProperty));
			
			// Fires on every change of the enabled state and sends the node itself under
			// DEVICE_ENABLED. IEventBroker.send delivers synchronously, so handlers run on the
			// thread that changed the flag.
			enabledProperty.addListener((observable, oldValue, newValue) -> {
				Map<String, Object> data = new HashMap<>();
				data.put(DEVICE_ENABLED, this);
				eventBroker.send(DEVICE_ENABLED, data);
			});
		}
	}
		
	public ObjectProperty<NavigationNodeType> nodeTypeProperty() {
		return nodeTypeProperty;
	}

	public StringProperty nameProperty() {
		return nameProperty;
	}

	public StringProperty addressProperty() {
		return addressProperty;
	}

	public ObjectProperty<XBeeProtocol> xbeeProtocolProperty() {
		return xbeeProtocolProperty;
	}

	public ObjectProperty<DigiDeviceType> deviceTypeProperty() {
		return deviceTypeProperty;
	}

	public ObjectProperty<Image> iconProperty() {
		return iconProperty;
	}

	public MapProperty<DeviceAction, Boolean> actionsProperty() {
		return actionsProperty;
	}

	public BooleanProperty enabledProperty() {
		return enabledProperty;
	}
	
	public BooleanProperty fwSupportedProperty() {
		return fwSupportedProperty;
	}
	
	public BooleanProperty deviceSupportedProperty() {
		return deviceSupportedProperty;
	}
	
	public BooleanProperty initializedProperty() {
		return initializedProperty;
	}
	
	public NavigationNodeType getNodeType() {
		return nodeTypeProperty.get();
	}

	public String getName() {
		return nameProperty.get();
	}

	public String getAddress() {
		return addressProperty.get();
	}

	public XBeeProtocol getXBeeProtocol() {
		return xbeeProtocolProperty.get();
	}

	public DigiDeviceType getDeviceType() {
		return deviceTypeProperty.get();
	}

	public Image getIcon() {
		return iconProperty.get();
	}
	
	public String getId() {
		return id;
	}
	
	public DigiDevice getDigiDevice() {
		return digiDevice;
	}
	
	public NavigationNode getParentNode() {
		return parentNode;
	}
	
	public Map<DeviceAction, Boolean> getActions() {
		return actionsProperty.get();
	}
	
	public boolean isEnabled() {
		return enabledProperty.get();
	}

	/**
	 * Indicates whether this navigation node's type is of a root type or not.
	 * 
	 * @return {@code true} if the navigation node type is a root type, {@code false} otherwise.
	 */
	public boolean isRootNode() {
		return nodeTypeProperty.get() == NavigationNodeType.ROOT_COMPUTER
				|| nodeTypeProperty.get() == NavigationNodeType.ROOT_CLOUD
				|| nodeTypeProperty.get() == NavigationNodeType.ROOT_DEVICE;
	}
	
	/**
	 * Updates this navigation node using the provided one.
	 * 
	 * Only unbound values are updated.
	 * 
	 * @param navigationNode The node to use as source to update the unbound
	 *                       values of the current one.
	 */
	public void updateNode(final NavigationNode navigationNode) {
		// Setting a bound JavaFX property throws, so bound values are skipped. The name of a
		// network node and the device-backed properties of a peripheral stay as they are.
		if (!xbeeProtocolProperty.isBound())
			xbeeProtocolProperty.set(navigationNode.xbeeProtocolProperty().get());
		if (!iconProperty.isBound())
			iconProperty.set(navigationNode.iconProperty().get());
		if (!nameProperty.isBound())
			nameProperty().set(navigationNode.nameProperty().get());
		// For a peripheral this is the device's own map property, so the new map replaces the
		// device's actions as well.
		if (!actionsProperty.isBound())
			actionsProperty().set(navigationNode.actionsProperty().get());
	}
	
	/**
	 * Returns whether this navigation node is capable of the provided app
	 * capability or not.
	 * <p>
	 * For network capabilities, the support comes from the parent node.
	 * 
	 * @param capability The {@code AppCapability} to check.
	 * @return {@code true} if this navigation node is capable of {@code capability}, 
	 *         {@code false} otherwise.
	 *         
	 * @see AppCapability
	 */
	public boolean isAppCapable(final AppCapability capability) {
		// No required capability means any node qualifies.
		if (capability == null)
			return true;
		
		// Network capabilities come from the parent's device whatever this node's type is.
		if (capability == AppCapability.NETWORK_UPDATE
				|| capability == AppCapability.NETWORK_TOPOLOGY) {
			if (parentNode == null || parentNode.getDigiDevice() == null)
				return false;
			// Extract device support from parent node.
			return parentNode.getDigiDevice().getCapabilities().contains(capability);
		}
		
		// Network nodes have no capability.
		if (nodeTypeProperty.get() == NavigationNodeType.NETWORK)
			return false;
		
		if (digiDevice == null)
			return false;
		
		// Check capabilities.
		if (digiDevice.getCapabilities().contains(capability))
			return true;

		if (actionsProperty == null || actionsProperty.get() == null)
			return false;
		
		// Check actions too.
		for (DeviceAction action:actionsProperty.get().keySet()) {
			// Only actions mapped to true count.
			if (actionsProperty.get().get(action)
					&& action.getID().equals(capability))
				return true;
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		// Hashing and equality walk the whole parent chain, so their cost grows with the depth of
		// the node.
		result = prime * result + ((parentNode == null) ? 0 : parentNode.hashCode());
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
		NavigationNode other = (NavigationNode) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (parentNode == null) {
			if (other.parentNode != null)
				return false;
		} else if (!parentNode.equals(other.parentNode))
			return false;
		return true;
	}
}
