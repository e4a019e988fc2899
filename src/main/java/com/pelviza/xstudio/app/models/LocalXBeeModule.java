package com.pelviza.xstudio.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAPI;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAT;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.SecureSessionListener;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * This class represents an {@code XBeeDevice} compatible with XBee Studio.
 */
@SuppressWarnings("restriction")
public class LocalXBeeModule extends XBeeModule {

	// Properties.
	private ObjectProperty<AbstractXBeeSerialPort> serialPortProperty = new SimpleObjectProperty<>(null);
	/**
	 * Starts with the same text the DRM binding uses for unknown indicator values, and shows it
	 * until bindProperties runs.
	 */
	private StringProperty drmIndicatorProperty = new SimpleStringProperty(XStudioAddon.getBundle().getString("general.not_configured"));
	
	/**
	 * Creates a generic Local XBee device.
	 */
	public LocalXBeeModule() {
	}
	
	/**
	 * Creates a Local XBee device with the provided information.
	 * 
	 * @param xbeeDevice The XBee device this device is associated to.
	 * 
	 * @throws NullPointerException If {@code xbeeDevice} is {@code null}.
	 */
	public LocalXBeeModule(XBeeDevice xbeeDevice) {
		super(xbeeDevice);
		// Assign the Studio implementation of the secure session listener.
		xbeeDevice.setSecureSessionListener(new SecureSessionListener());
		// Runs after the listener is set. xbeeDevice must not be null, or the call above throws.
		initializeInfo();
	}
	
	/**
	 * Returns the serial port property.
	 * 
	 * @return The serial port property.
	 * 
	 * @see #serialPortProperty()
	 */
	public ObjectProperty<AbstractXBeeSerialPort> serialPortProperty() {
		return serialPortProperty;
	}
	
	/**
	 * Returns the DRM indication property.
	 * 
	 * @return The DRM indication property.
	 * 
	 * @see #drmIndicatorProperty()
	 */
	public StringProperty drmIndicatorProperty() {
		return drmIndicatorProperty;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.DigiDevice#initializeInfo()
	 */
	@Override
	protected void initializeInfo() {
		// Set the icons.
		iconProperty().set(ImagesBundle.getImage("resources/graphics/obj32/device_xbee.png"));
		iconBigProperty().set(ImagesBundle.getImage("resources/graphics/images/navigation/xbee.png"));
		// Bind the properties.
		if (Platform.isFxApplicationThread()) {
			// These bindings feed properties observed by the UI, so they are installed on the FX
			// thread. From any other thread they are deferred and may not exist yet when this
			// method returns.
			bindProperties();
		} else {
			Platform.runLater(() -> bindProperties());
		}
		
		// Settings, firmware and console actions are supported.
		deviceActions.put(DeviceAction.SETTINGS, true);
		deviceActions.put(DeviceAction.FIRMWARE, true);
		deviceActions.put(DeviceAction.CONSOLE, true);
		
		// Without fullInitialize no background read runs, so actionsProperty and
		// initializedProperty are not set by this method.
		if (fullInitialize) {
			// Read the device information in the background.
			new Thread(() -> {
				AppLogger.logDebug(String.format("Initializing local device '%s'...",
						addressProperty().get()), getClass());
				// Check if the device is supported before anything else. Otherwise, there is no
				// point to retrieve more information.
				if (deviceSupportedProperty().get() && fwSupportedProperty().get()) {
					// Retrieve some information of the device.
					AtomicReference<String> networkId = new AtomicReference<>("");
					// Results are gathered in holders that the lambdas can capture. Both default
					// to empty, and empty is what is shown if a read returns null or fails.
					AtomicReference<String> channel = new AtomicReference<>("");
					// Network identifier.
					try {
						if (isAssociated()) {
							if (xbeeDevice.get().getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
								// Set the Extended PAN ID for ZigBee devices.
								String nwk = XBeeConfiguration.readParameter(xbeeDevice.get(), "OP", null);
								if (nwk != null)
									networkId.set(HexUtils.longToHexString(Long.parseUnsignedLong(nwk, 16), 2));
							} else {
								// Set the PAN ID for the rest of the protocols.
								String nwk = XBeeConfiguration.readParameter(xbeeDevice.get(), "ID", null);
								if (nwk != null)
									networkId.set(HexUtils.longToHexString(Long.parseLong(nwk, 16), 2));
							}
							String ch = XBeeConfiguration.readParameter(xbeeDevice.get(), "CH", null);
							if (ch != null)
								channel.set(ch);
						}
					} catch (Exception e) {
						// A failed read or a non-hex value ends up here. Every read after the
						// failing one is skipped, so a bad ID value also leaves the channel empty.
						AppLogger.logError(e.getMessage(), e, LocalXBeeModule.class);
					}
					// Property changes are posted to the FX thread because this code runs on the
					// background thread.
					Platform.runLater(() -> {
						networkProperty().set(networkId.get());
						channelProperty().set(channel.get());
					});
					
					// Add the filesystem managers.
					// First the AT one over the serial port.
					if (xbeeDevice.get().getXBeeInterface() instanceof AbstractXBeeSerialPort) {
						fsManagerAt = new FileSystemManagerAT((AbstractXBeeSerialPort)xbeeDevice.get().getXBeeInterface());
						fsManagerAt.open();
						if (fsManagerAt.supportsFS()) {
							deviceActions.put(DeviceAction.FILESYSTEM, true);
							capabilities.add(AppCapability.FILESYSTEM);
						}
						// The AT manager is opened only to probe for filesystem support and is closed
						// again right after.
						fsManagerAt.close();
					}

					// Now API.
					fsManagerApi = new FileSystemManagerAPI(xbeeDevice.get());
					// Kept only when the device supports the filesystem over API. Otherwise it is
					// null, which code using fsManagerApi must check.
					if (!fsManagerApi.supportsFS())
						fsManagerApi = null;
				}
				
				// This also runs for unsupported devices. Those then keep only the settings,
				// firmware and console actions.
				Platform.runLater(() -> {
					// Set and update the actions.
					actionsProperty().set(deviceActions);
					// Notify the device has been initialized and is ready.
					initializedProperty().set(true);
				});
				
				AppLogger.logDebug(String.format("Device '%s' initialized.",
						xbeeDevice.get().getAddressString()), getClass());
			}).start();
		}
		// Fill the capabilities.
		fillCapabilities();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.XBeeModule#fillCapabilities()
	 */
	@Override
	protected void fillCapabilities() {
		// Before anything else, add the generic device capabilities.
		super.fillCapabilities();

		// Local XBee device specific capabilities.
		capabilities.add(AppCapability.CONSOLE);
		// The MicroPython terminal is offered only for XBee 3 devices that are not RR devices.
		if (isXBee3Device(xbeeDevice.get()) && !isXBeeRRDevice(xbeeDevice.get()))
			capabilities.add(AppCapability.MICROPYTHON_TERMINAL);
		capabilities.add(AppCapability.QA_DEVICE_SNAPSHOT);
		// Network tools are not offered for cellular or Bluetooth protocol devices.
		if (xbeeDevice.get().getXBeeProtocol() != XBeeProtocol.CELLULAR &&
				xbeeDevice.get().getXBeeProtocol() != XBeeProtocol.BLUETOOTH) {
			capabilities.add(AppCapability.NETWORK_TOPOLOGY);
			capabilities.add(AppCapability.NETWORK_UPDATE);
			capabilities.add(AppCapability.RANGE_TEST);
			capabilities.add(AppCapability.SPECTRUM);
			capabilities.add(AppCapability.THROUGHPUT);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.XBeeModule#unbindProperties()
	 */
	@Override
	protected void unbindProperties() {
		super.unbindProperties();
		serialPortProperty().unbind();
		boundNodeValuesProperty().set(false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.XBeeModule#bindProperties()
	 */
	@Override
	protected void bindProperties() {
		AppLogger.logDebug(String.format("Binding properties of device '%s'...",xbeeDevice.get().getAddressString()), 
				LocalXBeeModule.class);
		super.bindProperties();
		
		// Every binding here depends only on xbeeDevice. Values recompute when that property is
		// invalidated, not when the device's internal values change on their own.
		idProperty().bind(Bindings.createStringBinding(() -> xbeeDevice.get().getAddressString(), xbeeDevice));
		// A blank or whitespace-only node identifier becomes null, not empty.
		nameProperty().bind(Bindings.createStringBinding(() -> {
			if (xbeeDevice.get().getNodeIdentifier() == null || xbeeDevice.get().getNodeIdentifier().trim().isEmpty())
				return null;
			return xbeeDevice.get().getNodeIdentifier();
		}, xbeeDevice));
		addressProperty().bind(Bindings.createStringBinding(() -> xbeeDevice.get().getAddressString(), xbeeDevice));
		nwkAddressProperty().bind(Bindings.createStringBinding(() -> xbeeDevice.get().get16bitAddress().toString(),
				xbeeDevice));
		// Serial interfaces show the port and the mode, for example "COM3 - " followed by the mode
		// name. Other interfaces show only the mode name.
		portProperty().bind(Bindings.createStringBinding(() -> {
			XBeeInterface xbeeIf = xbeeDevice.get().getXBeeInterface();
			if (xbeeIf instanceof AbstractXBeeSerialPort) {
				return String.format("%s - %s",
						((AbstractXBeeSerialPort)xbeeIf).getPort(),
						xbeeDevice.get().getActualMode().getName());
			}
			return xbeeDevice.get().getActualMode().getName();
		}, xbeeDevice));
		fwProperty().bind(Bindings.createStringBinding(() -> xbeeDevice.get().getFirmwareVersion(), xbeeDevice));
		// Upper-cases the text, then turns every X back to lower case, so "0x4a" becomes "0x4A".
		hwProperty().bind(Bindings.createStringBinding(() -> xbeeDevice.get().getHardwareVersionString()
				.toUpperCase().replace("X", "x"), xbeeDevice));
		productProperty().bind(Bindings.createObjectBinding(() -> {
			// There is no product when no known firmware matches this device.
			XBeeFirmware firmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(this);
			if (firmware != null)
				return XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProduct(firmware);
			return null;
		}, xbeeDevice));
		// Also depends on fwProperty, so a change of firmware version re-evaluates it.
		runsLatestFwProperty().bind(Bindings.createBooleanBinding(() -> 
		XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().runsNewestFirmware(this), 
		xbeeDevice, fwProperty()));
		serialPortProperty().bind(Bindings.createObjectBinding(() -> {
			XBeeInterface xbeeIf = xbeeDevice.get().getXBeeInterface();
			if (xbeeIf instanceof AbstractXBeeSerialPort) {
				return (AbstractXBeeSerialPort)xbeeIf;
			}
			return null;
		}, xbeeDevice));
		protocolProperty().bind(Bindings.createObjectBinding(() -> xbeeDevice.get().getXBeeProtocol(),
				xbeeDevice));
		operatingModeProperty().bind(Bindings.createObjectBinding(() -> xbeeDevice.get().getActualMode(),
				xbeeDevice));
		roleProperty().bind(Bindings.createObjectBinding(() -> xbeeDevice.get().getXBeeProtocol() == XBeeProtocol.WISUN
				? WiSunDeviceRole.get(xbeeDevice.get().getDeviceType()) : DeviceRole.get(xbeeDevice.get().getDeviceType()), xbeeDevice));
		regionProperty().bind(Bindings.createObjectBinding(() -> xbeeDevice.get().getRegionLock(), xbeeDevice));
		compatibilitiyNumberProperty().bind(Bindings.createObjectBinding(
				() -> xbeeDevice.get().getCompatibilityNumber(), xbeeDevice));
		bleEnabledProperty().bind(Bindings.createBooleanBinding(() -> xbeeDevice.get().isBleEnabled(), xbeeDevice));
		// Always false for local modules.
		mpRunningProperty().bind(Bindings.createBooleanBinding(() -> {
			return false;
		}, xbeeDevice));
		encryptionEnabledProperty().bind(Bindings.createBooleanBinding(() -> xbeeDevice.get().isEncryptionEnabled(),
				xbeeDevice));
		// Indicator values 0, 5 and 6 read as connected, 1 to 3 as disconnected, and anything else
		// as not configured.
		drmIndicatorProperty.bind(Bindings.createStringBinding(() -> {
			switch (xbeeDevice.get().getDrmIndicator()) {
			// Connected indicator values.
			case 0:
			case 5:
			case 6:
				return XStudioAddon.getBundle().getString("general.connected");
				
			// Disconnected indicator values.
			case 1:
			case 2:
			case 3:
				return XStudioAddon.getBundle().getString("general.disconnected");
				
			default:
				return XStudioAddon.getBundle().getString("general.not_configured");
			}
		}, xbeeDevice));
		// A null or empty modem version shows the not-initialized text.
		modemVersionProperty().bind(Bindings.createStringBinding(() -> {
			String version = xbeeDevice.get().getModemVersion();
			if (version == null || version.isEmpty())
				return XStudioAddon.getBundle().getString("general.not_initialized");
			return version;
		}, xbeeDevice));
		
		// Set the bound values property flag.
		boundValuesProperty().set(true);
		// The flags are raised only after every binding above is in place.
		boundNodeValuesProperty().set(true);
	}
	
	/**
	 * Local modules bind everything in bindProperties, so there are no separate node bindings to
	 * manage.
	 */
	@Override
	protected void unbindNodeProperties() {
		// Not needed for Local XBee devices.
	}
	
	@Override
	protected void bindNodeProperties() {
		// Not needed for Local XBee devices.
	}
}
