package com.pelviza.xstudio.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.CloudGateway;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.DigiDeviceType;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This class analyzes all the devices found on the device browser.
 * It also labels them as supported or not and updates the device collections.
 * 
 */
public class DigiDeviceManager {

	// Variables.
	protected ObservableList<DigiDevice> localDevices;
	protected ObservableList<DigiDevice> cloudDevices;
	
	protected IEventBroker eventBroker = null;
	
	/**
	 * Constructor.
	 */
	DigiDeviceManager(IEventBroker eventBroker) {
		// These are the collections shared through XStudioAddon, so changes here reach every view
		// bound to them.
		this.localDevices = XStudioAddon.getLocalDevices();
		this.cloudDevices = XStudioAddon.getCloudDevices();
		
		this.eventBroker = eventBroker;
	}
	
	/**
	 * This method is invoked when a new device is found.
	 * @param device The device found
	 */
	protected void deviceFound(DigiDevice device) {
		// Every change to the shared device collections and every event runs later on the JavaFX
		// application thread, in submission order, so callers may report devices from any thread.
		Platform.runLater(() -> {
			// Analyze the device properties (with the products list, which a re-read swaps from its own thread).
			synchronized (XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts()) {
				device.deviceSupportedProperty().set(supportedDevice(device));
				// Both support flags are recomputed on every report, including repeated reports of a
				// known device.
				device.fwSupportedProperty().set(fwSupportedForDevice(device));
				device.fwExcludedProperty().set(fwExcludedForDevice(device));
				device.hasAvailableFwProperty().set(availableFwForDevice(device));
			}
			if (!device.isCloud()) {
				// Membership uses equals, so a repeated report refreshes the stored entry instead
				// of adding a duplicate.
				if (!localDevices.contains(device)) {
					// Add the device to the collection and send an ADD device event.
					if (device instanceof LocalXBeeModule) {
						// Initialize the device before adding it to the collection.
						((LocalXBeeModule)device).initialize();
					}
					localDevices.add(device);
					sendEvent(EventConstants.TOPIC_LOCAL_DEVICE_ADDED, device);
					
					AppLogger.logInfo(String.format("Device '%s' (%s) connected.", 
							device.getDeviceID(), device.getDeviceType()),
							getClass());
				} else {
					// Substitute the device in the collection or update the XBee 
					// device object of the existing one.
					int index = localDevices.indexOf(device);
					DigiDevice oldDevice = localDevices.get(index);
					
					// The stored local module is kept and only its XBee device is swapped, so
					// references others hold stay valid. An equal stored entry must be the same
					// class, or the cast fails.
					if (device instanceof LocalXBeeModule)
						((LocalXBeeModule)oldDevice).setXBeeDevice(((LocalXBeeModule)device).getXBeeDevice());
					else {
						localDevices.set(index, device);
						oldDevice = device;
					}
					copySupportFlags(device, oldDevice);
					
					// The event carries the instance kept in the list.
					sendEvent(EventConstants.TOPIC_TAB_DEVICE_UPDATED, oldDevice);

					AppLogger.logInfo(String.format("Device '%s' (%s) updated.", 
							oldDevice.getDeviceID(), oldDevice.getDeviceType()),
							getClass());
				}
			} else {
				if (!cloudDevices.contains(device)) {
					// Add the device to the collection and send an ADD device event.
					cloudDevices.add(device);
					sendEvent(EventConstants.TOPIC_CLOUD_DEVICE_ADDED, device);
					
					AppLogger.logInfo(String.format("Cloud device '%s' (%s) connected.", 
							device.getDeviceID(), device.getDeviceType()),
							getClass());
				} else {
					// Substitute the device in the collection or update the cloud 
					// device object of the existing one.
					int index = cloudDevices.indexOf(device);
					DigiDevice oldDevice = cloudDevices.get(index);
					
					// Same rule as for local modules: stored cloud modules and gateways keep their
					// identity and only take the new cloud device.
					if (device instanceof CloudXBeeModule)
						((CloudXBeeModule)oldDevice).setCloudDevice(((CloudXBeeModule)device).getCloudDevice());
					else if (device instanceof CloudGateway)
						((CloudGateway)oldDevice).setCloudDevice(((CloudGateway)device).getCloudDevice());
					else
						cloudDevices.set(index, device);
					copySupportFlags(device, oldDevice);

					sendEvent(EventConstants.TOPIC_TAB_DEVICE_UPDATED, oldDevice);
					
					AppLogger.logInfo(String.format("Cloud device '%s' (%s) updated.", 
							oldDevice.getDeviceID(), oldDevice.getDeviceType()),
							getClass());
				}
			}
		});
	}
	
	/**
	 * This method is invoked when a device becomes lost.
	 * 
	 * @param device The device lost.
	 */
	protected void deviceLost(DigiDevice device) {
		Platform.runLater(() -> {
			// Remove the device from the collection and send a REMOVE device event.
			if (!device.isCloud()) {
				// If the device is absent, nothing is removed, but the event is still sent and
				// logged.
				localDevices.remove(device);
				sendEvent(EventConstants.TOPIC_LOCAL_DEVICE_REMOVED, device);
				AppLogger.logInfo(String.format("Device '%s' (%s) disconnected.",
						device.getDeviceID(), device.getDeviceType()),
						getClass());
			} else {
				cloudDevices.remove(device);
				sendEvent(EventConstants.TOPIC_CLOUD_DEVICE_REMOVED, device);
				AppLogger.logInfo(String.format("Cloud device '%s' (%s) disconnected.",
						device.getDeviceID(), device.getDeviceType()),
						getClass());
			}
		});
	}
	
	private void sendEvent(String topic, DigiDevice device) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(EventConstants.TOPIC_PROPERTY_DEVICE, device);
		// Posting is asynchronous, so handlers may run after this method returns.
		eventBroker.post(topic, parameters);
	}
	
	private static void copySupportFlags(DigiDevice from, DigiDevice to) {
		to.deviceSupportedProperty().set(from.deviceSupportedProperty().get());
		to.fwSupportedProperty().set(from.fwSupportedProperty().get());
		to.fwExcludedProperty().set(from.fwExcludedProperty().get());
		to.hasAvailableFwProperty().set(from.hasAvailableFwProperty().get());
	}
	
	/**
	 * This method returns whether or not the given device is supported by this application.
	 *  
	 * @param device The device to analyze.
	 * 
	 * @return {@code true} if the device is supported, {@code false} otherwise.
	 */
	public static boolean supportedDevice(DigiDevice device) {
		// We only care of XBee devices.
		if (!(device instanceof AbstractXBeeModule))
			return true;
		
		// Check device type.
		if (device.getDeviceType() != DigiDeviceType.XBEE)
			return false;
		
		// Check the hardware version.
		AbstractXBeeModule xbee = (AbstractXBeeModule)device;
		ObservableList<XBeeProduct> xbeeProducts = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts();
		boolean supportedDevice = false;

		// With no known products, every XBee module is reported as unsupported.
		if (xbeeProducts == null || xbeeProducts.isEmpty())
			return false;
		
		for (XBeeProduct xbeeProduct:xbeeProducts) {
			String xbeeHW = xbeeProduct.getHardwareVersion().toUpperCase().replace("X", "x");
			// The comparison ignores letter case, so the case change above does not affect the
			// match.
			if (xbeeHW.equalsIgnoreCase(xbee.hwProperty().get())) {
				supportedDevice = true;
				break;
			}
		}
		
		return supportedDevice;
	}
	
	/**
	 * This method returns whether or not the given device has a supported firmware by this application.
	 *  
	 * @param device The device to analyze.
	 * 
	 * @return {@code true} if the device firmware is supported, {@code false} otherwise.
	 */
	public static boolean fwSupportedForDevice(DigiDevice device) {
		// We only care of XBee devices.
		if (!(device instanceof AbstractXBeeModule))
			return true;
		
		// Check the firmware version.
		ObservableList<XBeeProduct> xbeeProducts = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts();
		boolean supportedDevice = false;

		if (xbeeProducts == null || xbeeProducts.isEmpty())
			return false;
		
		for (XBeeProduct xbeeProduct:xbeeProducts) {
			for (XBeeProductFirmware xbeeFirmware:xbeeProduct.getAvailableFirmware()) {
				XBeeFirmware firmware = xbeeFirmware.getXBeeFirmware();
				// Product firmware entries without firmware details are skipped.
				if (firmware != null && firmware.getFirmwareVersion().equalsIgnoreCase(device.fwProperty().get())) {
					supportedDevice = true;
					// This leaves only the inner loop; the outer loop keeps scanning, but the
					// result stays true.
					break;
				}
			}
		}
		
		return supportedDevice;
	}
	/**
	 * This method returns whether or not the given device runs a firmware that is excluded from
	 * the available firmware of the XBee products.
	 *  
	 * @param device The device to analyze.
	 * 
	 * @return {@code true} if the device firmware is excluded, {@code false} otherwise.
	 */
	public static boolean fwExcludedForDevice(DigiDevice device) {
		// We only care of XBee devices.
		if (!(device instanceof AbstractXBeeModule))
			return false;
		
		ObservableList<XBeeProduct> xbeeProducts = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts();
		if (xbeeProducts == null)
			return false;
		
		for (XBeeProduct xbeeProduct:xbeeProducts)
			for (XBeeProductFirmware xbeeFirmware:xbeeProduct.getExcludedFirmware())
				if (xbeeFirmware.getVersion().equalsIgnoreCase(device.fwProperty().get()))
					return true;
		return false;
	}
	
	/**
	 * This method returns whether or not there is available firmware for the hardware of the
	 * given device.
	 *  
	 * @param device The device to analyze.
	 * 
	 * @return {@code true} if there is available firmware for the device, {@code false} otherwise.
	 */
	public static boolean availableFwForDevice(DigiDevice device) {
		// We only care of XBee devices.
		if (!(device instanceof AbstractXBeeModule))
			return false;
		
		ObservableList<XBeeProduct> xbeeProducts = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts();
		if (xbeeProducts == null)
			return false;
		
		for (XBeeProduct xbeeProduct:xbeeProducts)
			if (xbeeProduct.getHardwareVersion().equalsIgnoreCase(((AbstractXBeeModule)device).hwProperty().get())
					&& !xbeeProduct.getAvailableFirmware().isEmpty())
				return true;
		return false;
	}
}
