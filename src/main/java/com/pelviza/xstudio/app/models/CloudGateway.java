package com.pelviza.xstudio.app.models;

import com.pelviza.commons.DeviceID;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * This class represents a gateway connected to a cloud account.
 *
 */
public class CloudGateway extends AbstractGateway {

	// Variables.
	/**
	 *  The observable property for the connected state.
	 */
	private BooleanProperty connectedProperty;

	/**
	 *  The observable property for the status of the UDP SM
	 */
	private BooleanProperty smUdpEnabledProperty;

	/**
	 *  The observable property for the vendor ID.
	 */
	private LongProperty vendorIdProperty;

	/**
	 *  The observable property for the cloud account.
	 */
	private ObjectProperty<CloudAccount> cloudAccountProperty;

	/**
	 *  The observable property for the device ID.
	 */
	private ObjectProperty<DeviceID> deviceIdProperty;

	/**
	 *  The observable property for the cloud device.
	 */
	private ObjectProperty<CloudDevice> cloudDeviceProperty;

	/**
	 * Constructor.
	 * 
	 * @param cloudDevice The cloud device.
	 */
	public CloudGateway(CloudDevice cloudDevice) {
		// A one-argument gateway is always fully initialized: its properties are bound and its
		// actions and capabilities are loaded before the constructor returns.
		this(cloudDevice, true);
	}

	/**
	 * Constructor.
	 * 
	 * @param cloudDevice The cloud device.
	 * @param fullyInitialize Whether this cloud gateway must be fully initialized.
	 */
	public CloudGateway(CloudDevice cloudDevice, boolean fullyInitialize) {
		// The device is stored before the other properties are created and before initializeInfo,
		// because bindProperties reads it at once. The id and address calls there need a non-null
		// device.
		this.cloudDeviceProperty = new SimpleObjectProperty<>();
		this.cloudDeviceProperty.set(cloudDevice);

		// These are the starting values until bindProperties binds them: connected and UDP SM
		// start as true, and the vendor ID starts as 0.
		this.connectedProperty = new SimpleBooleanProperty(true);
		this.smUdpEnabledProperty = new SimpleBooleanProperty(true);
		this.vendorIdProperty = new SimpleLongProperty(0);
		this.cloudAccountProperty = new SimpleObjectProperty<>();
		this.deviceIdProperty = new SimpleObjectProperty<>();

		// With fullyInitialize false, nothing is bound and no actions or capabilities are loaded.
		// The properties keep their starting values until initialize() is called.
		if (fullyInitialize)
			initializeInfo();
	}

	/**
	 * Returns the observable property for the connected state.
	 * 
	 * @return The observable property for the connected state.
	 */
	public BooleanProperty connectedProperty() {
		return connectedProperty;
	}

	/**
	 * Returns the observable property for the status of the UDP SM
	 * 
	 * @return The observable for the status of the UDP SM
	 */
	public BooleanProperty smUdpEnabledProperty() {
		return smUdpEnabledProperty;
	}

	/**
	 * Returns the observable property for the vendor ID.
	 * 
	 * @return The observable property for the vendor ID.
	 */
	public LongProperty vendorIdProperty() {
		return vendorIdProperty;
	}

	/**
	 * Returns observable property for the cloud account.
	 * 
	 * @return The observable property for the cloud account.
	 */
	public ObjectProperty<CloudAccount> cloudAccountProperty() {
		return cloudAccountProperty;
	}

	/**
	 * Returns the observable property for the device ID.
	 * 
	 * @return The observable property for the device ID.
	 */
	public ObjectProperty<DeviceID> deviceIdProperty() {
		return deviceIdProperty;
	}

	public void initialize() {
		initializeInfo();
	}

	/**
	 * Returns the cloud device associated to this cloud gateway.
	 * 
	 * @return The cloud device associated to this cloud gateway.
	 * 
	 * @see com.pelviza.xbee.cloud.models.CloudDevice
	 */
	public CloudDevice getCloudDevice() {
		return cloudDeviceProperty.get();
	}

	/**
	 * Sets the given cloud device as this cloud gateway cloud device.
	 * 
	 * @param cloudDevice The cloud device to set.
	 * 
	 * @see com.pelviza.xbee.cloud.models.CloudDevice
	 */
	public void setCloudDevice(CloudDevice cloudDevice) {
		// The new device is stored first so that the rebinding reads it. The id and address
		// properties are set once rather than bound, so only this rebind refreshes them.
		cloudDeviceProperty.set(cloudDevice);

		unbindProperties();
		bindProperties();
	}

	/**
	 * @see com.pelviza.xstudio.app.models.AbstractGateway#getXBeeConnType()
	 */
	@Override
	public GatewayXBeeCommType getXBeeConnType() {
		return GatewayXBeeCommType.CLOUD;
	}
	
	@Override
	public boolean isCloud() {
		return true;
	}

	/**
	 * @see com.pelviza.xstudio.app.models.AbstractGateway#reset()
	 */
	@Override
	public void reset() {
		// Not implemented.
	}

	/**
	 * @see com.pelviza.xstudio.app.models.AbstractGateway#initializeInfo()
	 */
	@Override
	protected void initializeInfo() {
		// Bind properties.
		bindProperties();

		// Load actions.
		deviceActions.put(DeviceAction.SETTINGS, true);
		deviceActions.put(DeviceAction.FIRMWARE, true);
		actionsProperty().set(deviceActions);

		// Load capabilities.
		fillCapabilities();

		// Set as initialized.
		initializedProperty().set(true);
	}

	/**
	 * @see com.pelviza.xstudio.app.models.AbstractGateway#fillCapabilities()
	 */
	@Override
	protected void fillCapabilities() {
		// Each call builds a new list that replaces any earlier capabilities. It does not add to
		// them.
		capabilities = new ArrayList<>(Arrays.asList(AppCapability.SETTINGS, AppCapability.FIRMWARE_UPDATE, AppCapability.PROFILES));
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = super.hashCode();
		// The parent hash is combined with the device hash. A null device contributes 0.
		result = prime * result + ((cloudDeviceProperty.get() == null) ? 0 : cloudDeviceProperty.get().hashCode());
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
		// The instanceof check lets a subclass instance compare equal to a gateway that holds the
		// same device.
		if (!(obj instanceof CloudGateway))
			return false;
		CloudGateway other = (CloudGateway) obj;
		// Two gateways that both have a null device are equal.
		if (cloudDeviceProperty.get() == null) {
			if (other.cloudDeviceProperty.get() != null)
				return false;
		} else if (!cloudDeviceProperty.get().equals(other.cloudDeviceProperty.get()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// This needs a non-null device and device ID, or it throws NullPointerException.
		return cloudDeviceProperty.get().getDeviceID().toString();
	}

	/**
	 * @see com.pelviza.xstudio.app.models.AbstractGateway#unbindProperties()
	 */
	@Override
	protected void unbindProperties() {
		super.unbindProperties();
		connectedProperty().unbind();
		smUdpEnabledProperty().unbind();
		vendorIdProperty().unbind();
		cloudAccountProperty().unbind();
		deviceIdProperty().unbind();
	}

	/**
	 * @see com.pelviza.xstudio.app.models.AbstractGateway#bindProperties()
	 */
	@Override
	protected void bindProperties() {
		// Binding - Graphical.
		iconProperty().bind(Bindings.createObjectBinding(() -> ImagesBundle.getImage("resources/graphics/obj32/device_gateway.png"), cloudDeviceProperty));
		// The large icon is set once, not bound, and is the same for every gateway.
		iconBigProperty().set(ImagesBundle.getImage("resources/graphics/images/navigation/router.png"));

		// Binding - XCTU.
		idProperty().set(cloudDeviceProperty.get().getDeviceID().toString());
	    // A null or blank device name falls back to the localized generic name, so the name is
	    // never empty.
	    nameProperty().bind(Bindings.createStringBinding(() -> {
	    	String name = cloudDeviceProperty.get().getName();
	    	return name != null && !name.trim().isEmpty() ? name : XStudioAddon.getBundle().getString("devices.xbee.generic_name");
		}, cloudDeviceProperty));
		addressProperty().set(cloudDeviceProperty.get().getAddress());
		// These bindings depend only on the device property. They are recomputed when a different
		// device instance is set, not when fields of the current device change.
		connectedProperty().bind(Bindings.createBooleanBinding(() -> cloudDeviceProperty == null ? false : cloudDeviceProperty.get().isConnected(), cloudDeviceProperty));
		smUdpEnabledProperty().bind(Bindings.createBooleanBinding(() -> cloudDeviceProperty == null ? false : cloudDeviceProperty.get().isSmUdpEnabled(), cloudDeviceProperty));
		vendorIdProperty().bind(Bindings.createLongBinding(() -> cloudDeviceProperty == null ? 0L : cloudDeviceProperty.get().getVendorId(), cloudDeviceProperty));
		cloudAccountProperty().bind(Bindings.createObjectBinding(() -> cloudDeviceProperty == null ? null : cloudDeviceProperty.get().getAccount(), cloudDeviceProperty));
		deviceIdProperty().bind(Bindings.createObjectBinding(() -> cloudDeviceProperty == null ? null : cloudDeviceProperty.get().getDeviceID(), cloudDeviceProperty));
		// A gateway always reports that it runs the latest firmware, whatever its firmware value.
		runsLatestFwProperty().bind(Bindings.createBooleanBinding(() -> {
			return true;
		}, cloudDeviceProperty, fwProperty()));

		// Binding done.
		boundValuesProperty().set(true);
	}

}
