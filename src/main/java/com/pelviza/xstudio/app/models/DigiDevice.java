package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.models.metaprofile.QSRole;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

/**
 * This abstract class represents a device compatible with XBee Studio. This 
 * can be an XBee device or any other device hosted at a cloud service.
 */
@SuppressWarnings("restriction")
public abstract class DigiDevice {

	// Properties.
	private ObjectProperty<Image> iconProperty;
	private ObjectProperty<Image> iconBigProperty;
	private StringProperty idProperty;
	private StringProperty nameProperty;
	private StringProperty addressProperty;
	private StringProperty portProperty;
	private StringProperty fwProperty;
	private StringProperty hwProperty;
	private StringProperty networkProperty;
	private StringProperty channelProperty;
	private MapProperty<DeviceAction, Boolean> actionsProperty;
	private BooleanProperty inTabProperty;
	private BooleanProperty fwSupportedProperty;
	private BooleanProperty runsLatestFwProperty;
	private BooleanProperty deviceSupportedProperty;
	private BooleanProperty initializedProperty;
	private BooleanProperty boundValuesProperty;
	private BooleanProperty boundExtraValuesProperty;
	private BooleanProperty initializingProperty;
	private BooleanProperty xbeeReadyProperty;
	private BooleanProperty fwExcludedProperty;
	private BooleanProperty hasAvailableFwProperty;
	private StringProperty nwkAddressProperty;
	private ObjectProperty<QSRole> quickSetupRoleProperty;
	private ObjectProperty<XBeeProduct> productProperty;
	
	/**
	 * Subclasses fill this in fillCapabilities. LocalXBeeModule also appends to it from its
	 * background initialization thread. getCapabilities hands out this same list.
	 */
	protected ArrayList<AppCapability> capabilities = new ArrayList<>();
	private ObjectProperty<Location> locationProperty;
	
	/**
	 * Creates a generic Digi device.
	 */
	public DigiDevice() {
		// These are placeholder icons. Subclasses replace them in initializeInfo, as
		// LocalXBeeModule does.
		iconProperty = new SimpleObjectProperty<Image>(ImagesBundle.getImage("resources/graphics/obj32/unknown_device.png"));
		iconBigProperty = new SimpleObjectProperty<Image>(ImagesBundle.getImage("resources/graphics/images/navigation/unknown.png"));
		// The identity and version strings start empty rather than null. Once bound, a subclass
		// may still produce null, as LocalXBeeModule does for a blank node identifier.
		idProperty = new SimpleStringProperty("");
		nameProperty = new SimpleStringProperty("");
		addressProperty = new SimpleStringProperty("");
		portProperty = new SimpleStringProperty("");
		fwProperty = new SimpleStringProperty("");
		hwProperty = new SimpleStringProperty("");
		// Network and channel start null, not empty like the strings above; LocalXBeeModule later
		// sets them from its own reads, which come back empty when nothing could be read.
		networkProperty = new SimpleStringProperty(null);
		channelProperty = new SimpleStringProperty(null);
		// Wraps no map until a subclass sets one, so get() returns null until the device has
		// finished initializing.
		actionsProperty = new SimpleMapProperty<>(null);
		// There is no quick setup role, product or location until one is assigned or bound.
		quickSetupRoleProperty = new SimpleObjectProperty<>(null);
		productProperty = new SimpleObjectProperty<>();
		inTabProperty = new SimpleBooleanProperty(false);
		runsLatestFwProperty = new SimpleBooleanProperty(false);
		fwSupportedProperty = new SimpleBooleanProperty(false);
		deviceSupportedProperty = new SimpleBooleanProperty(false);
		initializedProperty = new SimpleBooleanProperty(false);
		boundValuesProperty = new SimpleBooleanProperty(false);
		boundExtraValuesProperty = new SimpleBooleanProperty(false);
		initializingProperty = new SimpleBooleanProperty(false);
		xbeeReadyProperty = new SimpleBooleanProperty(false);
		fwExcludedProperty = new SimpleBooleanProperty(false);
		hasAvailableFwProperty = new SimpleBooleanProperty(false);
		nwkAddressProperty = new SimpleStringProperty("");
		locationProperty = new SimpleObjectProperty<>(null);
	}
	
	/**
	 * Returns the icon image property.
	 * 
	 * @return The icon image property.
	 * 
	 * @see #iconProperty()
	 * @see #iconBigProperty()
	 */
	public ObjectProperty<Image> iconProperty() {
		return iconProperty;
	}
	
	/**
	 * Returns the big icon image property.
	 * 
	 * @return The big icon image property.
	 * 
	 * @see #iconProperty()
	 * @see #iconBigProperty()
	 */
	public ObjectProperty<Image> iconBigProperty() {
		return iconBigProperty;
	}
	
	/**
	 * Returns the ID property.
	 * 
	 * @return The ID property.
	 * 
	 * @see #idProperty()
	 * @see #nameProperty()
	 * @see #addressProperty()
	 * @see #portProperty()
	 * @see #fwProperty()
	 * @see #hwProperty()
	 * @see #networkProperty()
	 * @see #channelProperty()
	 */
	public StringProperty idProperty() {
		return idProperty;
	}
	
	/**
	 * Returns the name property.
	 * 
	 * @return The name property.
	 * 
	 * @see #idProperty()
	 * @see #nameProperty()
	 * @see #addressProperty()
	 * @see #portProperty()
	 * @see #fwProperty()
	 * @see #hwProperty()
	 * @see #networkProperty()
	 * @see #channelProperty()
	 */
	public StringProperty nameProperty() {
		return nameProperty;
	}
	
	/**
	 * Returns the address property.
	 * 
	 * @return The address property.
	 * 
	 * @see #idProperty()
	 * @see #nameProperty()
	 * @see #addressProperty()
	 * @see #portProperty()
	 * @see #fwProperty()
	 * @see #hwProperty()
	 * @see #networkProperty()
	 * @see #channelProperty()
	 */
	public StringProperty addressProperty() {
		return addressProperty;
	}
	
	/**
	 * Returns the serial port property.
	 * 
	 * @return The serial port property.
	 * 
	 * @see #idProperty()
	 * @see #nameProperty()
	 * @see #addressProperty()
	 * @see #portProperty()
	 * @see #fwProperty()
	 * @see #hwProperty()
	 * @see #networkProperty()
	 * @see #channelProperty()
	 */
	public StringProperty portProperty() {
		return portProperty;
	}
	
	/**
	 * Returns the firmware version property.
	 * 
	 * @return The firmware version property.
	 * 
	 * @see #idProperty()
	 * @see #nameProperty()
	 * @see #addressProperty()
	 * @see #portProperty()
	 * @see #fwProperty()
	 * @see #hwProperty()
	 * @see #networkProperty()
	 * @see #channelProperty()
	 */
	public StringProperty fwProperty() {
		return fwProperty;
	}
	
	/**
	 * Returns the hardware version property.
	 * 
	 * @return The hardware version property.
	 * 
	 * @see #idProperty()
	 * @see #nameProperty()
	 * @see #addressProperty()
	 * @see #portProperty()
	 * @see #fwProperty()
	 * @see #hwProperty()
	 * @see #networkProperty()
	 * @see #channelProperty()
	 */
	public StringProperty hwProperty() {
		return hwProperty;
	}
	
	/**
	 * Returns the network ID property.
	 * 
	 * @return The network ID property.
	 * 
	 * @see #idProperty()
	 * @see #nameProperty()
	 * @see #addressProperty()
	 * @see #portProperty()
	 * @see #fwProperty()
	 * @see #hwProperty()
	 * @see #networkProperty()
	 * @see #channelProperty()
	 */
	public StringProperty networkProperty() {
		return networkProperty;
	}
	
	/**
	 * Returns the channel property.
	 * 
	 * @return The channel property.
	 * 
	 * @see #idProperty()
	 * @see #nameProperty()
	 * @see #addressProperty()
	 * @see #portProperty()
	 * @see #fwProperty()
	 * @see #hwProperty()
	 * @see #networkProperty()
	 * @see #channelProperty()
	 */
	public StringProperty channelProperty() {
		return channelProperty;
	}
	
	/**
	 * Returns the available configuration actions for this device.
	 * 
	 * @return The available actions property.
	 * 
	 * @see #actionsProperty()
	 */
	public MapProperty<DeviceAction, Boolean> actionsProperty() {
		return actionsProperty;
	}
	
	/**
	 * Returns the quick setup role property.
	 * 
	 * @return The quick setup role property.
	 * 
	 * @see #quickSetupRoleProperty()
	 */
	public ObjectProperty<QSRole> quickSetupRoleProperty() {
		return quickSetupRoleProperty;
	}
	
	/**
	 * Returns the location property.
	 * 
	 * @return The location property.
	 * 
	 * @see #locationProperty()
	 */
	public ObjectProperty<Location> locationProperty() {
		return locationProperty;
	}
	
	/**
	 * Returns the property that specifies whether if this device is running 
	 * the latest available firmware.
	 * 
	 * @return The latest firmware running property.
	 * 
	 * @see #runsLatestFwProperty()
	 */
	public BooleanProperty runsLatestFwProperty() {
		return runsLatestFwProperty;
	}
	
	/**
	 * Returns the device product property.
	 * 
	 * @return The product property.
	 * 
	 * @see #productProperty()
	 */
	public ObjectProperty<XBeeProduct> productProperty() {
		return productProperty;
	}
	
	/**
	 * Returns the property indicating whereas this device is added to a tab or not.
	 * 
	 * @return <code>true</code> if this device is added to a tab.
	 * 
	 * @see #inTabProperty()
	 */
	public BooleanProperty inTabProperty() {
		return inTabProperty;
	}
	
	/**
	 * Returns the property that specifies whether or not this device firmware version 
	 * is supported.
	 * 
	 * @return The firmware supported property.
	 * 
	 * @see #fwSupportedProperty()
	 */
	public BooleanProperty fwSupportedProperty() {
		return fwSupportedProperty;
	}
	
	/**
	 * Returns the property that specifies whether or not this device is 
	 * supported.
	 * 
	 * @return The device supported property.
	 * 
	 * @see #deviceSupportedProperty()
	 */
	public BooleanProperty deviceSupportedProperty() {
		return deviceSupportedProperty;
	}
	
	/**
	 * Returns the property that specifies whether if the device is initialized or not.
	 * 
	 * @return The initialized property.
	 * 
	 * @see #initializedProperty()
	 */
	public BooleanProperty initializedProperty() {
		return initializedProperty;
	}
	
	/**
	 * Returns the property that specifies whether the device values (address, firmware
	 * version, network, etc.) are bound.
	 * 
	 * @return The status of the bindings for the device values.
	 * 
	 * @see #boundValuesProperty()
	 */
	public BooleanProperty boundValuesProperty() {
		return boundValuesProperty;
	}
	
	/**
	 * Returns the property that specifies whether the extra device values are bound.
	 * 
	 * @return The status of the bindings for the extra device values.
	 * 
	 * @see #boundExtraValuesProperty()
	 */
	public BooleanProperty boundExtraValuesProperty() {
		return boundExtraValuesProperty;
	}
	
	/**
	 * Returns the property that specifies whether the device is being initialized.
	 * 
	 * @return The initializing property.
	 */
	public BooleanProperty initializingProperty() {
		return initializingProperty;
	}
	
	/**
	 * Returns the property that specifies whether the XBee radio of the device is ready to
	 * be used.
	 * 
	 * @return The XBee ready property.
	 */
	public BooleanProperty xbeeReadyProperty() {
		return xbeeReadyProperty;
	}
	
	/**
	 * Returns the property that specifies whether the device firmware is excluded from the
	 * available firmware.
	 * 
	 * @return The firmware excluded property.
	 * 
	 * @see #fwSupportedProperty()
	 */
	public BooleanProperty fwExcludedProperty() {
		return fwExcludedProperty;
	}
	
	/**
	 * Returns the property that specifies whether there is available firmware for the device.
	 * 
	 * @return The available firmware property.
	 */
	public BooleanProperty hasAvailableFwProperty() {
		return hasAvailableFwProperty;
	}
	
	/**
	 * Returns the network (16-bit or mesh) address property.
	 * 
	 * @return The network address property.
	 */
	public StringProperty nwkAddressProperty() {
		return nwkAddressProperty;
	}
	
	/**
	 * Returns whether the device has the given capability.
	 * 
	 * @param capability The capability.
	 * 
	 * @return {@code true} if the device has the capability, {@code false} otherwise.
	 */
	public boolean isAppCapable(AppCapability capability) {
		return getCapabilities().contains(capability);
	}
	
	/**
	 * Binds the device properties.
	 */
	protected abstract void bindProperties();
	
	/**
	 * Returns the device type.
	 * 
	 * @return The device type.
	 * 
	 * @see #getDeviceType()
	 */
	public abstract DigiDeviceType getDeviceType();
	
	/**
	 * Indicates whether this device is a cloud device or not.
	 * 
	 * @return <code>true</code> if this is a cloud device, <code>false</code> 
	 *         otherwise.
	 */
	public abstract boolean isCloud();
	
	/**
	 * Resets the device.
	 * 
	 * @throws Exception If there is any error resetting the device.
	 */
	public abstract void reset() throws Exception;
	
	/**
	 * Returns the unique device ID: it identifies the device in the manager list.
	 * This is typically bound to the <code>addressProperty()</code>.
	 * 
	 * @return The device ID.
	 * 
	 * @see #getDeviceID()
	 */
	public String getDeviceID() {
		// Empty until a subclass binds idProperty. LocalXBeeModule binds it to the same address
		// string as addressProperty.
		return idProperty.get();
	}
	
	/**
	 * Returns the list of the capabilities currently available for this device.
	 * 
	 * @return The device capabilities.
	 * 
	 * @see AppCapability
	 * @see #getCapabilities()
	 */
	public ArrayList<AppCapability> getCapabilities() {
		// Returns the live list, not a copy, so changes made by callers are seen by the device
		// itself.
		return capabilities;
	}
	
	/**
	 * Initializes the information for the device.
	 * 
	 * @see #initializeInfo()
	 */
	protected abstract void initializeInfo();
	
	/**
	 * Fills the device capabilities.
	 * 
	 * @see #fillCapabilities()
	 */
	protected abstract void fillCapabilities();
	
	/**
	 * Unbinds all information bindings.
	 * 
	 * @see #unbindProperties()
	 */
	protected void unbindProperties() {
		// Only these bindings are released here. Subclasses release their own extra bindings after
		// calling this.
		idProperty().unbind();
		nameProperty().unbind();
		addressProperty().unbind();
		portProperty().unbind();
		fwProperty().unbind();
		hwProperty().unbind();
		runsLatestFwProperty().unbind();
		// Clearing both flags marks the values as unbound. bindProperties sets boundValuesProperty
		// back to true once it rebinds.
		boundValuesProperty.set(false);
		boundExtraValuesProperty.set(false);
	}
	
	/**
	 * Has to bind all the extra property fields.
	 * 
	 * @see #bindExtraProperties()
	 */
	public void bindExtraProperties() {
		// The default implementation does nothing.
		// Override this method on the children devices to add extra functionality.
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((addressProperty.get() == null) ? 0 : addressProperty.get().hashCode());
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so devices of different subclasses never compare equal,
		// even with the same address.
		if (getClass() != obj.getClass())
			return false;
		DigiDevice other = (DigiDevice)obj;
		// Equality rests only on the current address value, and two null addresses match. Because
		// the address is bound, two devices can start or stop being equal after they are placed in
		// a collection.
		if (addressProperty.get() == null) {
			if (other.addressProperty().get() != null)
				return false;
		} else if (!addressProperty.get().equals(other.addressProperty().get()))
			return false;
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints the address followed by the ID in parentheses. For a LocalXBeeModule both come
		// from the same address string, so the text reads "A (A)".
		return String.format("%s (%s)", addressProperty.get(), idProperty.get());
	}
}
