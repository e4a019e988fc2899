package com.pelviza.xstudio.app.models;

import com.pelviza.client.resource.Geoposition;
import com.pelviza.commons.DeviceID;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.exceptions.DescriptorParsingException;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDescriptor;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xbee.cloud.operations.CloudFileSystemManager;
import com.pelviza.xbee.cloud.tools.CloudDescriptorParser;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.ResourcesManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Class that represents an XBee module obtained from the cloud.
 */
public class CloudXBeeModule extends AbstractXBeeModule {

	/** Property to hold the connected status */
	private BooleanProperty connectedProperty;
	/** Property to hold the SM UDP status */
	private BooleanProperty smUdpEnabledProperty;
	/** Property to hold the vendor ID */
	private LongProperty vendorIdProperty;
	/** Property to hold the cloud account of this device */
	private SimpleObjectProperty<CloudAccount> cloudAccountProperty;
	/** Property to hold the Device ID of this device */
	private SimpleObjectProperty<DeviceID> deviceIdProperty;

	/**
	 * Current cloud device; every binding made in bindProperties lists this property as a
	 * dependency, so replacing it recomputes them.
	 */
	private SimpleObjectProperty<CloudDevice> cloudDeviceProperty = new SimpleObjectProperty<>();

	private static String DESCRIPTOR_FILE_TEMPLATE = "%s/%s/descriptor_%s.xml";

	/**
	 * Constructor.
	 * 
	 * @param cloudDevice The xBee Cloud device.
	 */
	public CloudXBeeModule(CloudDevice cloudDevice) {
		// Default path runs the full initialization, which may read or download the descriptor
		// file on the calling thread.
		this(cloudDevice, true);
	}

	public CloudXBeeModule(CloudDevice cloudDevice, boolean fwInfo) {
		this.cloudDeviceProperty.set(cloudDevice);
		this.connectedProperty = new SimpleBooleanProperty(true);
		this.smUdpEnabledProperty = new SimpleBooleanProperty(true);
		this.vendorIdProperty = new SimpleLongProperty(0L);
		this.cloudAccountProperty = new SimpleObjectProperty<>();
		this.deviceIdProperty = new SimpleObjectProperty<>();
		
		// Store hardware version in number. 
		XBeeProduct xbProd = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProduct(cloudDevice.getType());
		// The product's hardware version text is read as hex after removing every "0x"/"0X", e.g.
		// "0x21" becomes 33; a non-hex value throws NumberFormatException.
		if (xbProd != null)
			cloudDevice.setHardwareVersion(HardwareVersion.get(Integer.parseInt(xbProd.getHardwareVersion().replaceAll("0[xX]", ""), 16)));

		// Without firmware info only the bindings are made: no descriptor, actions, capabilities
		// or initialized flag.
		if (fwInfo)
			this.initializeInfo();
		else
			this.bindProperties();
	}

	/**
	 * Getter for the connected status.
	 * 
	 * @return The connected status.
	 */
	public BooleanProperty connectedProperty() {
		return this.connectedProperty;
	}

	/**
	 * Getter for the SM UDP status.
	 * 
	 * @return The SM UDP status
	 */
	public BooleanProperty smUdpEnabledProperty() {
		return this.smUdpEnabledProperty;
	}

	/**
	 * Getter for the vendor ID.
	 * 
	 * @return The vendor ID.
	 */
	public LongProperty vendorIdProperty() {
		return this.vendorIdProperty;
	}

	/**
	 * Getter for the cloud account of this device.
	 * 
	 * @return The cloud account of this device.
	 */
	public SimpleObjectProperty<CloudAccount> cloudAccountProperty() {
		return this.cloudAccountProperty;
	}

	/**
	 * Getter for the Device ID of this device.
	 * 
	 * @return The Device ID of this device.
	 */
	public SimpleObjectProperty<DeviceID> deviceIdProperty() {
		return this.deviceIdProperty;
	}

	/* #inheritDoc */
	public void initialize() {
		this.initializeInfo();
	}

	public CloudDevice getCloudDevice() {
		return this.cloudDeviceProperty.get();
	}

	public void setCloudDevice(final CloudDevice cloudDevice) {
		// Runs before the swap so it still reads the old device; both devices must be non-null.
		syncCloudDevice(cloudDevice);

		// Bound properties are changed on the FX thread; from other threads the swap is deferred
		// and happens after this method returns.
		if (Platform.isFxApplicationThread()) {
			// Reset cloud device binding.
			this.cloudDeviceProperty.set(null);
			// Going through null first invalidates the bindings even when the same instance is
			// passed again, since the property only notices a change of reference.
			this.cloudDeviceProperty.set(cloudDevice);

			// Unbind and back to bind again all properties in order to get the 
			// cloudDeviceProperty() updated with the new cloud device.
			unbindProperties();
			// Rebinding is also what refreshes id, address and port, which are set once rather
			// than bound.
			bindProperties();
		} else {
			Platform.runLater(() -> {
				// Reset cloud device binding.
				this.cloudDeviceProperty.set(null);
				this.cloudDeviceProperty.set(cloudDevice);

				// Unbind and back to bind again all properties in order to get the 
				// cloudDeviceProperty() updated with the new cloud device.
				unbindProperties();
				bindProperties();
			});
		}
	}

	@Override
	/* inheritDoc */
	public boolean isCloud() {
		return true;
	}

	@Override
	/* #inheritDoc */
	public void reset() throws Exception {
		// The reboot is requested through the cloud for the current device.
		CloudUtils.rebootDevice(getCloudDevice());
	}

	@Override
	/* #inheritDoc */
	protected void initializeInfo() {

		// Runs before binding so the product and latest-firmware lookups see the descriptor
		// registered here.
		updateFwInfo();

		// Bind all module properties.
		bindProperties();

		this.deviceActions.put(DeviceAction.SETTINGS, true);
		this.deviceActions.put(DeviceAction.FIRMWARE, true);

		this.actionsProperty().set(deviceActions);

		// May add the FILESYSTEM action to the same map already given to the actions property.
		fillCapabilities();

		// Set last, once bindings, actions and capabilities are in place.
		this.initializedProperty().set(true);
	}

	@Override
	/* #inheritDoc */
	protected void fillCapabilities() {
		super.fillCapabilities();

		/* Quick Access Buttons */
		this.capabilities.add(AppCapability.QA_DEVICE_NAME);
		this.capabilities.add(AppCapability.QA_POWER_MANAGEMENT);
		this.capabilities.add(AppCapability.QA_MODE);
		this.capabilities.add(AppCapability.QA_RESET);
		this.capabilities.add(AppCapability.QA_DEVICE_SNAPSHOT);
		this.capabilities.add(AppCapability.QA_DRM_CONNECTION);
		this.capabilities.add(AppCapability.QA_BLUETOOTH);

		// The MicroPython terminal is offered only when the device reports a CLI.
		if (getCloudDevice().isCliAvailable())
			this.capabilities.add(AppCapability.MICROPYTHON_TERMINAL);

		// A new manager is created on each call; its file system support decides both the action
		// and the capability.
		fsManagerCloud = new CloudFileSystemManager(getCloudDevice());
		if(fsManagerCloud.supportsFS()) {
			this.deviceActions.put(DeviceAction.FILESYSTEM, true);
			this.capabilities.add(AppCapability.FILESYSTEM);
        }
	}

	/**
	 * Download and parse the descriptor file to update the firmware information.
	 */
	private void updateFwInfo() {
		// Download, or use the descriptor file stored in the XStudio
		// folder.
		File descriptorFile = downloadDescriptor();
		// Null means the descriptor is neither cached nor downloadable; the error is already
		// logged and firmware info stays unchanged.
		if (descriptorFile == null)
			return;

		// Parse the descriptor file and store it on the CloudDescriptorsManager.
		CloudDescriptor cloudDescriptor = null;
		try {
			// A parse failure is logged and leaves the descriptor and firmware managers untouched.
			cloudDescriptor = CloudDescriptorParser.parseFile(descriptorFile, true);
		} catch (DescriptorParsingException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			return;
		}

		ResourcesManager rm = XStudioAddon.getResourcesManager();
		// Add descriptor to the CloudDescriptorManager.
		rm.getCloudDescriptorsManager().addCloudDescriptor(cloudDescriptor);

		// Retrieve the firmware matching the device and add the cloud information to it.
		XBeeFirmware xbeeFW = rm.getXBeeFirmwaresManager().getXBeeFirmware(
				cloudDeviceProperty.get().getFirmwareVersion(),
				cloudDeviceProperty.get().getHardwareVersionString());
		rm.addCloudInfoToFirmware(xbeeFW);
	}
	
	/**
	 * Retrieve the descriptor file from the config folder. 
	 * If it doesn't exist, download it from the cloud.
	 * 
	 * @return a File object with the device descriptor.
	 */
	private File downloadDescriptor() {
		// Check if descriptor file already exists.
		File descriptorFile = new File(
				String.format(DESCRIPTOR_FILE_TEMPLATE,
						XStudioAddon.getCloudDescriptorsDirPath(),
						// Vendor ID folder
						String.valueOf(cloudDeviceProperty.get().getVendorId()),
						// File name
						cloudDeviceProperty.get().getFirmwareVersion()));

		// A cached file is reused as is; otherwise it goes to the same path, e.g. dir "d", vendor
		// 1, firmware "1009" gives "d/1/descriptor_1009.xml".
		if (!descriptorFile.exists()) {
			try {
				// Download it and save it in the XStudio descriptors folder.
				CloudConfiguration.downloadDescriptors(cloudDeviceProperty.get(), descriptorFile);
			} catch (CloudException e) {
				AppLogger.logError(e.getMessage(), e, this.getClass());
				// Null tells updateFwInfo to skip parsing.
				return null;
			}
		}
		return descriptorFile;
	}

	/**
	 * Copies desired data into the cloud device from current cloud module.
	 * 
	 * @param cloudDevice The cloud device to sync values into.
	 */
	private void syncCloudDevice(CloudDevice cloudDevice) {
		// Keeps hardware and modem versions already known, such as the one set from the product
		// table, when the new device lacks them.
		if (!cloudDevice.hasHardwareVersion() && cloudDeviceProperty.get().hasHardwareVersion())
			cloudDevice.setHardwareVersion(cloudDeviceProperty.get().getHardwareVersion());
		if (!cloudDevice.hasModemVersion() && cloudDeviceProperty.get().hasModemVersion())
			cloudDevice.setModemVersion(cloudDeviceProperty.get().getModemVersion());
	}

	@Override
	/* #inheritDoc */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 31 * super hash + device hash, with 0 standing for no device.
		result = prime * result + ((cloudDeviceProperty.get()) == null ? 0 : cloudDeviceProperty.get().hashCode());
		return result;
	}

	@Override
	/* #inheritDoc */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof CloudXBeeModule)) return false;

		CloudXBeeModule other = (CloudXBeeModule)obj;
		// Modules are equal when their cloud devices are equal or both null.
		if (this.cloudDeviceProperty.get() == null) {
			if (other.cloudDeviceProperty.get() != null)
				return false;
		} else if (!this.cloudDeviceProperty.get().equals(other.cloudDeviceProperty.get()))
			return false;
		return true;
	}

	@Override
	/* #inheritDoc */
	public String toString() {
		// Requires a current device with a device ID.
		return cloudDeviceProperty.get().getDeviceID().toString();
	}

	@Override
	/* inheritDoc */
	protected void unbindProperties() {
		// Clears the bindings so bindProperties can bind them again to the new device.
		super.unbindProperties();
		// Unbind cloud specific properties.
		this.connectedProperty().unbind();
		this.smUdpEnabledProperty().unbind();
		this.vendorIdProperty().unbind();
		this.cloudAccountProperty().unbind();
		this.deviceIdProperty().unbind();
	}

	@Override
	/* inheritDoc */
	synchronized protected void bindProperties() {
		// Bind all properties to the cloud device.
		this.iconProperty().bind(Bindings.createObjectBinding(() ->
		ImagesBundle.getImage(cloudDeviceProperty != null &&
		cloudDeviceProperty.get() != null &&
		cloudDeviceProperty.get().isConnected() ?
				"resources/graphics/obj32/device_xbee_connected.png" :
					"resources/graphics/obj32/device_xbee_disconnected.png"), cloudDeviceProperty));
		this.iconBigProperty().set(ImagesBundle.getImage("resources/graphics/images/navigation/xbee.png"));
		this.idProperty().set(cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
				cloudDeviceProperty.get().getDeviceID().toString() : null);
		this.nameProperty().bind(Bindings.createStringBinding(() -> {
			String name = cloudDeviceProperty != null &&  cloudDeviceProperty.get() != null ?
					cloudDeviceProperty.get().getName() : null;
					// Blank names become null.
					return name != null && !name.trim().isEmpty()  ? name : null;
		}, cloudDeviceProperty));
		this.addressProperty().set(cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
				cloudDeviceProperty.get().getAddress() : null);
		// The port field shows the cloud account text.
		this.portProperty().set(cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
				cloudDeviceProperty.get().getAccount().toString() : null);
		this.fwProperty().bind(Bindings.createStringBinding(() ->
		cloudDeviceProperty != null && cloudDeviceProperty.get() != null ? 
				cloudDeviceProperty.get().getFirmwareVersion() : null, cloudDeviceProperty));
		this.hwProperty().bind(Bindings.createStringBinding(() ->
		cloudDeviceProperty != null && cloudDeviceProperty.get() != null ? 
				cloudDeviceProperty.get().getHardwareVersionString() : null, cloudDeviceProperty));
		this.productProperty().bind(Bindings.createObjectBinding(() -> {
			// The lookup is given this module; it is recomputed only when the device changes.
			XBeeFirmware xbf = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(this);
			return xbf != null ? XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProduct(xbf) : null;
		}, cloudDeviceProperty));
		// Also recomputed when the firmware version changes.
		this.runsLatestFwProperty().bind(Bindings.createBooleanBinding(() -> {
			return XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().runsNewestFirmware(this);
		}, cloudDeviceProperty, fwProperty()));
		this.locationProperty().bind(Bindings.createObjectBinding(() -> {
			Geoposition position = cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
					cloudDeviceProperty.get().getGeoposition() : null;
					if (position != null)
						return new Location(position.getLatitude(), position.getLongitude());
					return null;	
		}, cloudDeviceProperty));
		// Without a device the module reads as disconnected, SM UDP off, vendor 0 and no account
		// or ID.
		this.connectedProperty().bind(Bindings.createBooleanBinding(() ->
		cloudDeviceProperty != null && cloudDeviceProperty.get() != null ? 
				cloudDeviceProperty.get().isConnected() : false, cloudDeviceProperty));
		this.smUdpEnabledProperty().bind(Bindings.createBooleanBinding(() ->
		cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
				cloudDeviceProperty.get().isSmUdpEnabled() : false, cloudDeviceProperty));
		this.vendorIdProperty().bind(Bindings.createLongBinding(() ->
		cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
				cloudDeviceProperty.get().getVendorId() : 0L, cloudDeviceProperty));
		this.cloudAccountProperty().bind(Bindings.createObjectBinding(() ->
		cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
				cloudDeviceProperty.get().getAccount() : null, cloudDeviceProperty));
		this.deviceIdProperty().bind(Bindings.createObjectBinding(() ->
		cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
				cloudDeviceProperty.get().getDeviceID() : null, cloudDeviceProperty));

		this.networkProperty().set("");
		this.protocolProperty().bind(Bindings.createObjectBinding(() -> {
			try {
				// Any failure while determining the protocol falls back to GENERIC; the firmware
				// value is read but is not a dependency.
				return XBeeProtocol.determineProtocol(cloudDeviceProperty != null && cloudDeviceProperty.get() != null ?
						cloudDeviceProperty.get().getHardwareVersion() : null, fwProperty().get());
			} catch (Exception e) {
				return XBeeProtocol.GENERIC;
			}
		}, cloudDeviceProperty));
		// The cloud device supplies none of these values, so they stay null or false.
		this.operatingModeProperty().bind(Bindings.createObjectBinding(() -> {
			return null;
		}, cloudDeviceProperty));
		this.roleProperty().bind(Bindings.createObjectBinding(() -> {
			return null;
		}, cloudDeviceProperty));
		this.regionProperty().bind(Bindings.createObjectBinding(() -> {
			return null;
		}, cloudDeviceProperty));
		this.compatibilitiyNumberProperty().bind(Bindings.createObjectBinding(() -> {
			return null;
		}, cloudDeviceProperty));
		this.bleEnabledProperty().bind(Bindings.createBooleanBinding(() -> {
			return false;
		}, cloudDeviceProperty));
		this.mpRunningProperty().bind(Bindings.createBooleanBinding(() -> {
			return false;
		}, cloudDeviceProperty));
		this.encryptionEnabledProperty().bind(Bindings.createBooleanBinding(() -> {
			return false;
		}, cloudDeviceProperty));

		// Set the properties as bounded.
		this.boundValuesProperty().set(true);
	}

	/* #inheritDoc */
	@Override
	public void bindExtraProperties() {
		// Binds only once; the flag is never cleared here.
		if (this.boundExtraValuesProperty().get())
			return;

		// Bind extra cloud properties.
		this.modemVersionProperty().bind(Bindings.createStringBinding(() ->
		cloudDeviceProperty != null && cloudDeviceProperty.get() != null ? 
				cloudDeviceProperty.get().getModemVersion() : null, cloudDeviceProperty));

		// Set the extra properties as bounded.
		this.boundExtraValuesProperty().set(true);
	}

}
