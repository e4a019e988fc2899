package com.pelviza.xstudio.app.models;

import static javafx.beans.binding.Bindings.createBooleanBinding;
import static javafx.beans.binding.Bindings.createObjectBinding;
import static javafx.beans.binding.Bindings.createStringBinding;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.WiSunUbusDevice;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.utils.InetFormatter;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAPI;
import com.pelviza.xstudio.app.DigiDeviceManager;
import com.pelviza.xstudio.app.XBeesManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.NetworkUtils;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Remote node shown under a local device. Its network and channel follow the local device, and its
 * node-related state is recomputed whenever its Node is replaced.
 */
public class RemoteXBeeModule extends XBeeModule {

	// Private constants.
	private static final int ASSOCIATION_TIMEOUT = 5000;
	
	// Variables.
	private BooleanProperty reachableProperty = new SimpleBooleanProperty(false);
	
	private BooleanProperty initializingProperty = new SimpleBooleanProperty(false);
	
	/**
	 * This is the default until updateDeviceData reads the sleep timeout. setPacketOptions adds
	 * ASSOCIATION_TIMEOUT, so the first default timeout is 10000 + 5000 = 15000.
	 */
	private int packetTimeout = 10000;
	
	private String initializationError;  
	
	/**
	 * Leaves properties unbound and packet options unset.
	 */
	public RemoteXBeeModule() {}
	
	public RemoteXBeeModule(XBeeDevice xbeeDevice) {
		super(xbeeDevice);
		// Field initializers have already run, so this uses the 10000 default timeout. It must
		// come before initializeInfo.
		setPacketOptions(xbeeDevice);
		// Initialize info.
		initializeInfo();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.XBeeModule#connect(java.lang.String)
	 */
	@Override
	public void connect(String password) throws XBeeException {
		// Get the XBee device.
		XBeeDevice xbee = xbeeDevice.get();
		if (xbee == null) throw new XBeeException(2);
		// Get the local device.
		LocalXBeeModule localDevice = getLocalDevice();
		if (localDevice == null) throw new XBeeException(2);
		// If the local device is a gateway, try to open an SSH connection first.
		if (localDevice instanceof GatewayXBeeModule) {
			// Get the local XBee device.
			XBeeDevice localXBee = localDevice.xbeeDevice.get();
			if (localXBee == null) throw new XBeeException(2);
			// Get the parent gateway.
			Gateway gateway = ((GatewayXBeeModule)localDevice).getParentGateway();
			if (!localXBee.isConnected() && gateway.getXBeeConnType() == GatewayXBeeCommType.SSH) {
				try {
					// The session is only a probe and is disconnected right away. A null session
					// counts as failure.
					Session session = gateway.connectSession(1, null);
					if (session == null) throw new XBeeException(2);
					else session.disconnect();
				} catch (Credentials.CredentialsException | JSchException e) {
					// Handle and throw any exception as an XBee one.
					throw new XBeeException(2, e.getMessage(), e);
				}
			}
		}
		// Open an XBee connection.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xbee, password);
	}

	/**
	 * Returns the reachable property of this node.
	 * 
	 * @return The reachable property of this node.
	 */
	public BooleanProperty reachableProperty() {
		return reachableProperty;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.XBeeModule#initializingProperty()
	 */
	@Override
	public BooleanProperty initializingProperty() {
		return initializingProperty;
	}
	
	/**
	 * Returns the parent XBee device of this remote one.
	 *
	 * @return The parent XBee device of this remote one.
	 * @see XBeeDevice
	 */
	public XBeeDevice getParentDevice() {
		return parentXBeeDevice.get();
	}
	
	/**
	 * Returns the local {@code XBeeDevice} associated with this one.
	 * 
	 * @return The local {@code XBeeDevice} associated with this one.
	 * 
	 * @see LocalXBeeModule
	 */
	public LocalXBeeModule getLocalDevice() {
		return XStudioAddon.getLocalDevice(this);
	}

	/*
	 * (non-Javadoc)
	 * @see models.XBeeModule#initializeInfo()
	 */
	@Override
	protected void initializeInfo() {
		// getLocalDevice() is dereferenced below without a null check, so a local device must
		// already exist.
		iconProperty().set(ImagesBundle.getImage("resources/graphics/obj32/device_xbee_remote.png"));
		iconBigProperty().set(ImagesBundle.getImage("resources/graphics/images/navigation/xbee.png"));
		// Associate the network with the local device's network.
		networkProperty().bind(getLocalDevice().networkProperty());
		// Associate the channel with the local device's one.
		channelProperty().bind(getLocalDevice().channelProperty());
		// Bind properties.
		XStudioAddon.runOnFxThread(() -> { bindProperties(); });
		// Enabled actions for this device.
		boolean enabled = getXBeeDevice().getXBeeProtocol() != XBeeProtocol.WISUN;
		// Settings and firmware actions are disabled only for Wi-SUN.
		deviceActions.put(DeviceAction.SETTINGS, enabled);
		deviceActions.put(DeviceAction.FIRMWARE, enabled);
		// Initialize device information from the local one.
		if (fullInitialize) XBeesManager.initializeRemoteXBeeModule(this, true);
		actionsProperty().set(deviceActions);
		AppLogger.logDebug(String.format("Device '%s' initialized.", xbeeDevice.get().getAddressString()), getClass());
		// Fill the device capabilities.
		fillCapabilities();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.XBeeModule#fillCapabilities()
	 */
	@Override
	protected void fillCapabilities() {
		super.fillCapabilities();
	}

	/*
	 * (non-Javadoc)
	 * @see models.XBeeModule#bindProperties()
	 */
	@Override 
	protected void bindProperties() {
		AppLogger.logDebug(String.format("Binding properties of device '%s'...", xbeeDevice.get().getAddressString()), 
				RemoteXBeeModule.class);
		super.bindProperties();
		// ID.
		idProperty().bind(createStringBinding(() -> xbeeDevice.get().getAddressString(), xbeeDevice));
		// Name.
		nameProperty().bind(createStringBinding(() -> {
			// Blank or whitespace-only identifiers become null; any other identifier is returned
			// untrimmed.
			if (xbeeDevice.get().getNodeIdentifier() == null
					|| xbeeDevice.get().getNodeIdentifier().trim().isEmpty())
				return null;
			else
				return xbeeDevice.get().getNodeIdentifier();
		}, xbeeDevice));
		// Address.
		addressProperty().bind(createStringBinding(() -> xbeeDevice.get().getAddressString(), xbeeDevice));
		// Mesh address.
		nwkAddressProperty().bind(createStringBinding(() -> {
			// Wi-SUN nodes show their IPv6 address; every other protocol shows the 16-bit address.
			switch (xbeeDevice.get().getXBeeProtocol()) {
			case WISUN:
				return InetFormatter.fromInetAddress(xbeeDevice.get().getIPv6Address());
			default:
				return xbeeDevice.get().get16bitAddress().toString();
			}
		}, xbeeDevice));
		// Port.
		portProperty().bind(networkProperty());
		// FW version.
		fwProperty().bind(createStringBinding(() -> xbeeDevice.get().getFirmwareVersion(), xbeeDevice));
		// HW version.
		hwProperty().bind(createStringBinding(() -> 
		xbeeDevice.get().getHardwareVersionString().toUpperCase().replace("X", "x"), xbeeDevice));
		// Device product.
		productProperty().bind(createObjectBinding(() -> {
			// With no matching firmware the product is null.
			XBeeFirmware firmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(this);
			if (firmware != null)
				return XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProduct(firmware);
			return null;
		}, xbeeDevice));
		// Whether device runs newest FW version.
		runsLatestFwProperty().bind(createBooleanBinding(() -> 
			XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().runsNewestFirmware(this), 
			xbeeDevice, fwProperty()));
		// Protocol.
		protocolProperty().bind(createObjectBinding(() -> xbeeDevice.get().getXBeeProtocol(), xbeeDevice));
		// Operating mode.
		operatingModeProperty().bind(createObjectBinding(() -> xbeeDevice.get().getActualMode(), xbeeDevice));
		// Device role.
		roleProperty().bind(createObjectBinding(() -> {
			XBeeDeviceType deviceType = xbeeDevice.get().getDeviceType();
			switch (xbeeDevice.get().getXBeeProtocol()) {
			case WISUN:
				return WiSunDeviceRole.get(deviceType);
			default:
				return DeviceRole.get(deviceType);
			}
		}, xbeeDevice));
		// Region.
		regionProperty().bind(createObjectBinding(() -> xbeeDevice.get().getRegionLock(), xbeeDevice));
		// Compatibility.
		compatibilitiyNumberProperty().bind(createObjectBinding(() -> xbeeDevice.get().getCompatibilityNumber(),
				xbeeDevice));
		// BLE enabled.
		bleEnabledProperty().bind(createBooleanBinding(() -> xbeeDevice.get().isBleEnabled(), xbeeDevice));
		// Multipoint firmware running.
		mpRunningProperty().bind(createBooleanBinding(() -> false, xbeeDevice));
		// Encryption enabled.
		encryptionEnabledProperty().bind(createBooleanBinding(() -> xbeeDevice.get().isEncryptionEnabled(), xbeeDevice));
		// Update bound values property.
		boundValuesProperty().set(true);
	}
	
	/**
	 * Binds this {@code RemoteXBeeModule} to its {@code Node}.
	 */
	@Override
	public void bindNodeProperties() {
		// These bindings observe only nodeProperty. They recompute when the Node is replaced, as
		// updateDeviceData does, not when a value inside the current Node changes.
		AppLogger.logDebug(String.format("Binding device '%s' to its node...", addressProperty().get()), 
		RemoteXBeeModule.class);
		// Bind reachable property.
		reachableProperty().bind(createBooleanBinding(() -> nodeProperty.get().isReachable(), nodeProperty));
		// Verify if FW is supported.
		fwSupportedProperty().bind(createBooleanBinding(() -> {
			// A Wi-SUN node under a WiSunUbusDevice parent is always treated as supported,
			// bypassing DigiDeviceManager.
			if (protocolProperty().get() == XBeeProtocol.WISUN && parentXBeeDevice.get() instanceof WiSunUbusDevice)
				return true;
			return DigiDeviceManager.fwSupportedForDevice(this);
		}, nodeProperty));
		// Verify if device is supported.
		deviceSupportedProperty().bind(createBooleanBinding(() -> {
			if (protocolProperty().get() == XBeeProtocol.WISUN && parentXBeeDevice.get() instanceof WiSunUbusDevice)
				return true;
			return DigiDeviceManager.supportedDevice(this);
		}, nodeProperty));
		// Update bound node values property.
		boundNodeValuesProperty().set(true);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.XBeeModule#unbindNodeProperties()
	 */
	@Override
	protected void unbindNodeProperties() {
		// Undoes exactly the bindings made in bindNodeProperties.
		reachableProperty().unbind();
		fwSupportedProperty().unbind();
		deviceSupportedProperty().unbind();
		boundNodeValuesProperty().set(false);
	}
	
	/**
	 * Initializes this {@code RemoteXBeeModule}.
	 * 
	 * <p>The initialization consists in retrieving the information of the remote device.</p>
	 * 
	 * @param force Whether initialization must occur even if it already did before.
	 */
	public void initializeDevice(boolean force) {
		AppLogger.logDebug(String.format("Verifying remote device '%s' can be initialized.", addressProperty().get()), 
				RemoteXBeeModule.class);
		// Get parent local device.
		LocalXBeeModule localDevice = getLocalDevice();
		// If the device is being initialized just return.
		List<DigiDevice> initializingDevices = XStudioAddon.getInitializingDevices(localDevice);
		// This return is outside the try, so the finally block does not remove another caller's
		// entry or clear its initializing flag.
		if (initializingDevices.contains(this)) return;
		// Validate the device can be initialized.
		boolean reachable = reachableProperty().get();
		boolean initialized = initializedProperty().get();
		try {
			// Without force, initialization happens only while remote discovery runs, the node is
			// reachable and it is not yet initialized.
			if (!force
					&& (!XStudioAddon.isRemoteDiscoveryInProgress(localDevice) || !reachable || initialized)) {
				// Log a debug message.
				AppLogger.logDebug(String.format("Device '%s' was not initialized. Cause: %s", 
						addressProperty().get(), reachable ? "Device already initialized." : "Device not reachable."), 
						RemoteXBeeModule.class);
				return;
			}
			// Mark the device as initializing.
			initializingProperty.set(true);
			// Add the device to the initializing list.
			synchronized (initializingDevices) {
				initializingDevices.add(this);
			}
			// Reads with initializeParameters. Most failures come back as false rather than as an
			// exception.
			updateDeviceData(false);
		} catch (Exception e) {
			// Errors are ignored; the device is cleaned up below.
		} finally {
			// Remove the device from the initializing list.
			synchronized (initializingDevices) {
				// This block also runs on the early return above, so the initializing flag is
				// false after every call that gets past the list check.
				if (initializingDevices.contains(this)) initializingDevices.remove(this);
			}
			// Mark the device as not initializing.
			initializingProperty.set(false);
		}
	}
	
	/**
	 * Updates the XBee device information.
	 * 
	 * @param force Whether to only read the device information instead of initializing its parameters.
	 * 
	 * @return {@code true} if device was initialized, {@code false} otherwise.
	 */
	public boolean updateDeviceData(boolean force) {
		try {
			// Order matters here. packetTimeout is read before setPacketOptions, so the new
			// default timeout is the sleep timeout plus 5000. The new Node keeps the old network
			// and re-triggers the node bindings.
			AppLogger.logDebug(String.format("Initializing remote device '%s'...", addressProperty().get()), getClass());
			// Update the remote device info.
			XBeeDevice remoteXBee = getXBeeDevice();
			// With force, only device info is read. Otherwise parameters are initialized, and
			// failures are tolerated for Wi-SUN.
			if (force)
				remoteXBee.readDeviceInfo();
			else {
				try {
					remoteXBee.initializeParameters();
				} catch (XBeeException e) {
					if (remoteXBee.getXBeeProtocol() != XBeeProtocol.WISUN)
						throw e;
				}
			}
			// Get the packet transmit timeout.
			packetTimeout = NetworkUtils.getSleepTimeout(xbeeDevice.get());
			// Update the device node.
			setNode(new Node(remoteXBee, nodeProperty.get().getNetwork()));
			// Always use apply changes option.
			setPacketOptions(remoteXBee);
			// Create its file system manager.
			fsManagerApi = new FileSystemManagerAPI(xbeeDevice.get());
			// Verify whether the device supports file system.
			if (fsManagerApi.supportsFS()) {
				deviceActions.put(DeviceAction.FILESYSTEM, true);
				// The FILESYSTEM action and capability are only ever added here. An unsupported
				// file system just clears fsManagerApi.
				capabilities.add(AppCapability.FILESYSTEM);
			} else
				fsManagerApi = null;
		} catch (XBeeException e) {
			AppLogger.logDebug(String.format("Error initializing remote device '%s': %s", 
					addressProperty().get(), e.getMessage()), getClass());
			// Kept for getInitializationError. A later successful run does not reset it.
			initializationError = e.getMessage();
			initializedProperty().set(false);
			return false;
		}
		// Set later on the FX thread, so the property may still read false when this method
		// returns true. The failure path sets it on the calling thread.
		Platform.runLater(() -> initializedProperty().set(true));
		AppLogger.logDebug(String.format("Remote device '%s' was initialized", addressProperty().get()), getClass());
		return true;
	}
	
	/**
	 * Configures the packet transmission/reading options of the given device.
	 * 
	 * @param remoteXBee The remote device to configure.
	 */
	public void setPacketOptions(XBeeDevice remoteXBee) {
		// Update timeout and the remote AT command options (0x42) to automatically apply configuration changes.
		remoteXBee.setDefaultTimeout(packetTimeout + ASSOCIATION_TIMEOUT);
		remoteXBee.setRemoteATCommandOptions(66);
	}

	/**
	 * Returns the XBee device initialization error message.
	 * 
	 * @return The XBee device initialization error if it exists or {@code null} if not.
	 */
	public String getInitializationError() {
		// This is null until an initialization has failed.
		return initializationError;
	}
}
