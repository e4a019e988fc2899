package com.pelviza.xstudio.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAPI;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAT;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.functions.CleanShutdownSpecialFunction;

import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Identity is the wrapped XBeeDevice: equals and hashCode look only at it.
 */
public abstract class XBeeModule extends AbstractXBeeModule {
	
	protected SimpleObjectProperty<XBeeDevice> xbeeDevice = new SimpleObjectProperty<XBeeDevice>();
	
	protected SimpleObjectProperty<XBeeDevice> parentXBeeDevice = new SimpleObjectProperty<XBeeDevice>();
	
	protected SimpleObjectProperty<Node> nodeProperty = new SimpleObjectProperty<Node>();
	protected BooleanProperty boundNodeValuesProperty = new SimpleBooleanProperty(false);
	
	
	protected boolean fullInitialize = false;
	
	/**
	 * Creates a device with all its parameters in blank.
	 */
	XBeeModule() { }	
	
	/**
	 * Creates a device with all the given parameters.
	 * 
	 * @param xbeeDevice - XBeeDevice instance.
	 * 
	 * @throws NullPointerException if {@code xbeeDevice == null}.
	 */
	XBeeModule(XBeeDevice xbeeDevice) {
		this();
		
		this.xbeeDevice.set(xbeeDevice);

		// The parent is recorded only when this device's interface is itself an XBeeDevice.
		// Otherwise it stays null.
		if (xbeeDevice.getXBeeInterface() instanceof XBeeDevice)
			parentXBeeDevice.set((XBeeDevice)xbeeDevice.getXBeeInterface());
	}
	
	/**
	 * Creates a device with all the given parameters.
	 * 
	 * @param node Node to set.
	 * 
	 * @throws NullPointerException if {@code node == null} or {@code node.getXBeeDevice() == null}.
	 */
	public XBeeModule(Node node) {
		// A node without an XBeeDevice fails with NullPointerException at the getXBeeInterface
		// call in the delegated constructor.
		this(node.getXBeeDevice());
		
		this.nodeProperty.set(node);
	}
	
	/**
	 * Returns the Node property.
	 * 
	 * @return Node property.
	 * 
	 * @see com.pelviza.xctung.network.core.model.Node
	 * @see javafx.beans.property.SimpleObjectProperty
	 */
	public SimpleObjectProperty<Node> nodeProperty() {
		return nodeProperty;
	}
	
	/**
	 * Returns the device node.
	 * 
	 * @return Device node.
	 * 
	 * @see com.pelviza.xctung.network.core.model.Node
	 */
	public Node getNode() {
		return nodeProperty.get();
	}
	
	public void setNode(Node node) {
		setNode(node, true);
	}
	
	/**
	 * Configures this remote node with the provided one. It is assigned to {@code this} device
	 * without applying any check.
	 * 
	 * @param node New remote node to set.
	 * 
	 * @throws NullPointerException if {@code node == null}.
	 */
	public void setNode(Node node, boolean useDeviceNode) {
		XBeeDevice xbeeDevice = node.getXBeeDevice();
		// The wrapped device is swapped only for a module that is not in the local device list,
		// whose node is reachable and reports a non-empty firmware version. Otherwise the current
		// device is kept and only the node is rebound.
		if (useDeviceNode	&& !XStudioAddon.getLocalDevices().contains(this)
							&& node.isReachable()
							&& xbeeDevice.getFirmwareVersion() != null
							&& !xbeeDevice.getFirmwareVersion().isEmpty())
			setXBeeDevice(xbeeDevice);
		
		// Node changed. Unbind first all shared properties & observer changes.
		unbindNodeProperties();
		
		// Create set & bind operation.
		Runnable runnable = () -> {
			// Set the new node.
			nodeProperty.set(node);
			
			// Rebind values between device, library device and device node.
			bindNodeProperties();
		};
		
		// Off the FX thread, setting and binding are posted to it and the caller polls every 20
		// ms. The flag is not cleared here, so the wait ends at the first true reading; if it
		// never turns true, the caller waits forever. Interrupts are swallowed and the wait goes
		// on.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> runnable.run());
			
			while (!boundNodeValuesProperty().get()) {	// Wait until all properties have been bound.
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {}
			}
		}
		else runnable.run();
	}
	
	public BooleanProperty boundNodeValuesProperty() {
		return boundNodeValuesProperty;
	}
	
	/**
	 * Performs full device information initialization.
	 */
	public void initialize() {
		// Set the full initialize flag.
		fullInitialize = true;
		
		initializeInfo();
	}
	
	public XBeeDevice getXBeeDevice() {
		return xbeeDevice.get();
	}
	
	public void setXBeeDevice(XBeeDevice xbeeDevice) {
		setXBeeDevice(xbeeDevice, false);
	}
	
	public void setXBeeDevice(XBeeDevice xbeeDevice, boolean refreshFilesystem) {
		// Unbinding runs on the calling thread, before the device is swapped.
		unbindProperties();
		
		// Always get the previous capabilities, if any.
		boolean previousCapabilityExistence = capabilities.contains(AppCapability.FILESYSTEM);
		
		// The semaphore blocks the caller until the FX thread has set the device, bound it and
		// filled capabilities. An interrupt ends that wait early.
		if (!Platform.isFxApplicationThread()) {
			Semaphore semaphore = new Semaphore(0);
			Platform.runLater(() -> {
				this.xbeeDevice.set(xbeeDevice);					
				
				bindProperties();
				
				fillCapabilities();
				
				semaphore.release();
			});
			
			try {
				semaphore.acquire(); // Wait until the semaphore is released.
			} catch (InterruptedException e) { }
			
			// Here the filesystem probe runs synchronously on the calling thread.
			if (refreshFilesystem && !xbeeDevice.isRemote())
				refreshFilesystemCapability();
			else if (previousCapabilityExistence) 
				this.capabilities.add(AppCapability.FILESYSTEM);
			
			while (!boundValuesProperty().get()) {	// Wait until all properties have been bound.
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {}
			}
		}
		else {
			this.xbeeDevice.set(xbeeDevice);
			
			bindProperties();
			
			fillCapabilities();
			
			// On the FX thread the serial probe runs on a new thread so the UI is not blocked.
			// Remote devices skip it.
			if (refreshFilesystem && !xbeeDevice.isRemote())
				new Thread(() -> refreshFilesystemCapability()).start();
			else if (previousCapabilityExistence) 
				this.capabilities.add(AppCapability.FILESYSTEM);
		}
	}
	
	/* Abstract methods */
	
	@Override
	protected abstract void initializeInfo();
	
	/**
	 * Unbinds common properties between device and device library. Subclasses should implement their own
	 * implementation to unbind their properties.
	 */
	protected abstract void unbindNodeProperties();
	
	/**
	 * Binds common properties between device and device library. Subclasses should implement their own
	 * implementation to bind their properties.
	 */
	protected abstract void bindNodeProperties();
	
	/**
	 * Opens the connection with the XBee device of this module for the given process.
	 * 
	 * @param processId The identifier of the process that uses the connection.
	 * 
	 * @throws XBeeException If there is no device or the connection fails.
	 */
	public void connect(String processId) throws XBeeException {
		if (xbeeDevice.get() == null)
			throw new XBeeException(2);
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice.get(), processId);
	}
	
	/**
	 * Unbinds property attributes between the XBeeDevice and this module.
	 */
	@Override
	protected void unbindProperties() {
		super.unbindProperties();
		
		nwkAddressProperty().unbind();
	}
	
	/**
	 * Fills the module capabilities according to the associated xbeeDevice protocol.
	 */
	@Override
	protected void fillCapabilities() {
		// Needs a non-null device with a non-null protocol. A null protocol throws
		// NullPointerException in the switch. 802.15.4 and DigiMesh share one capability set.
		super.fillCapabilities();
		
		// All XBee modules can use the share quick setup dialog.
		capabilities.add(AppCapability.QA_FACTORY_DEFAULT);
		capabilities.add(AppCapability.QA_MODE);
		capabilities.add(AppCapability.QA_PORT_CONFIGURATION);
		capabilities.add(AppCapability.QA_RESET);
		
		// XBee3 devices get the Bluetooth quick setup capability.
		if (isXBee3Device(xbeeDevice.get()))
			capabilities.add(AppCapability.QA_BLUETOOTH);

		// Capabilities specific to the protocol.
		switch (xbeeDevice.get().getXBeeProtocol()) {
		case RAW_802_15_4:
		case DIGI_MESH:
			capabilities.add(AppCapability.QA_DEVICE_NAME);
			capabilities.add(AppCapability.QA_NETWORK);
			capabilities.add(AppCapability.QA_POWER_MANAGEMENT);
			capabilities.add(AppCapability.QA_SECURE_SESSION);
			break;
		case ZIGBEE:
			capabilities.add(AppCapability.QA_DEVICE_NAME);
			capabilities.add(AppCapability.QA_NETWORK);
			capabilities.add(AppCapability.QA_ROLE);
			capabilities.add(AppCapability.QA_SECURE_SESSION);
			break;
		case BLUETOOTH:
			capabilities.add(AppCapability.QA_DEVICE_NAME);
			capabilities.add(AppCapability.QA_POWER_MANAGEMENT);
			break;
		case CELLULAR:
			capabilities.add(AppCapability.QA_CLEAN_SHUTDOWN);
			capabilities.add(AppCapability.QA_AIRPLANE_MODE);
			capabilities.add(AppCapability.QA_DRM_REGISTRATION);
			capabilities.add(AppCapability.QA_DRM_CONNECTION);
			capabilities.add(AppCapability.QA_DIAGNOSTIC_LOGGING);
			capabilities.add(AppCapability.QA_USB_DIRECT);
			capabilities.add(AppCapability.QA_POWER_MANAGEMENT);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns whether this XBee has associated/joined to a network, reading the AI value.
	 * 
	 * @return true if it has joined/associated, false otherwise.
	 * @throws XBeeException if the AI parameter cannot be read.
	 */
	public boolean isAssociated() throws XBeeException {
		String ai = XBeeConfiguration.readParameter(xbeeDevice.get(), "AI", null);
		if (ai != null) {
			// AI is read as hex: "00" means joined. Any other value, or null, gives false. A
			// non-hex reply throws NumberFormatException.
			if(Integer.parseInt(ai, 16) == 0) // 0x00 Has associated/joined to a network
				return true;
		}
		return false;
	}
	
	public void refreshFilesystemCapability() {
		// Requires the interface to be an AbstractXBeeSerialPort, otherwise ClassCastException.
		// The AT manager is opened only for the probe and closed afterwards.
		fsManagerAt = new FileSystemManagerAT((AbstractXBeeSerialPort)xbeeDevice.get().getXBeeInterface());
		fsManagerAt.open();
		if (fsManagerAt.supportsFS()) {
			deviceActions.put(DeviceAction.FILESYSTEM, true);
			capabilities.add(AppCapability.FILESYSTEM);
		}
		else {
			deviceActions.put(DeviceAction.FILESYSTEM, false);
			capabilities.remove(AppCapability.FILESYSTEM);
		}
		fsManagerAt.close();
		
		fsManagerApi = new FileSystemManagerAPI(xbeeDevice.get());
		// The API manager is kept only when the device supports it, so null means no API
		// filesystem access.
		if (!fsManagerApi.supportsFS())
			fsManagerApi = null;
		AppLogger.logDebug(String.format("File system manager of XBee device updated: %s.", xbeeDevice.get().getAddressString()), getClass());
	}
	
	@Override
	public boolean isCloud() {
		return false;
	}
	
	@Override
	public void reset() throws Exception {
		XBeeDevice device = getXBeeDevice();
		// Cellular modules are shut down cleanly before FR. A shutdown failure is logged and the
		// reset is still sent.
		if (xbeeDevice.get().getXBeeProtocol() == XBeeProtocol.CELLULAR) {
			try {
				CleanShutdownSpecialFunction.shutdownDevice(device);
			} catch (XBeeException e) {
				AppLogger.logError(e.getMessage(), e);
			}
		}
		
		XBeeConfiguration.sendATCommandAsync(device,  new ATCommand("FR"), true);
	}
	
	/**
	 * Returns if the given device is XBee RR device: xbee3-96k or xbee-rr-th
	 * 
	 * @param device - The Xbee device
	 * @return true if the device is XBee RR device,false otherwise.
	 */
	protected boolean isXBeeRRDevice(XBeeDevice device) {
		// A null hardware version counts as not RR.
		if (device.getHardwareVersion() != null
				&& (device.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_96K.getValue()
						|| device.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE_RR_TH.getValue()))
			return true;
		
		return false;
	}
		
	/**
	 * Returns if the given device is XBee3 device.
	 * 
	 * @param device - The Xbee device
	 * @return true if the device is XBee3 device,false otherwise.
	 * 
	 */
	protected boolean isXBee3Device(XBeeDevice device) {
		// Check if it is an XBee3 device.
		if (device.getHardwareVersion() != null 
			&& XBeeAddon.isXBee3Device(device.getHardwareVersion().getValue()))
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		// The hash follows the current device, so replacing it through setXBeeDevice changes the
		// hash of a module already held in a hash-based collection.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((xbeeDevice.get() == null) ? 0 : xbeeDevice.get().hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// this is never null, so this check only returns false for a null obj.
		if	(   (this == null && obj != null)
				|| 	(this != null && obj == null)) return false;
		if (this == obj) return true;
		// Exact class match: modules of different subclasses are never equal, even with the same
		// device.
		if (getClass() != obj.getClass()) return false;
		
		XBeeModule other = (XBeeModule) obj;
		if (this.xbeeDevice.get() == null) {
			if (other.xbeeDevice.get() != null) return false;
		} else if (!this.xbeeDevice.get().equals(other.xbeeDevice.get())) return false;
		
		return true;
	}

	@Override
	public String toString() {
		return String.format(	"%s (%s)", addressProperty().get(), 
								xbeeDevice.get() != null ? xbeeDevice.get().getXBeeInterface().toString() : "None");		
	}
}
