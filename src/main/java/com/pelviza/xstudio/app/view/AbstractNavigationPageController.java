package com.pelviza.xstudio.app.view;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Page bound to one device that refreshes itself when a "TAB_DEVICE_UPDATED" event carries an
 * equal device.
 */
public abstract class AbstractNavigationPageController extends AbstractPageController implements EventHandler {
	
	public static final double MAX_WIDTH = 1200;

	protected DigiDevice device;

	/**
	 * Constructor;
	 */
	public AbstractNavigationPageController() {
		// The subscription starts in the constructor, so events can arrive before setDevice.
		// handleEvent covers this by ignoring them while device is null.
		IEventBroker eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.subscribe("TAB_DEVICE_UPDATED", this);
	}
	
	public DigiDevice getDevice() {
		return device;
	}

	public void setDevice(DigiDevice device) {
		// A rejected device keeps the previous one and skips the post-init actions.
		if (!verifyDevice(device))
			return;
		this.device = device;
		// Execute Post-init actions.
		executePostInitActions();
	}
	
	/**
	 * Verifies if the provided {@code DigiDevice} object is suitable for the controller.
	 * 
	 * @param device The {@code DigiDevice} object to verify.
	 * 
	 * @return {@code true} if the {@code DigiDevice} is valid, {@code false} otherwise.
	 */
	protected abstract boolean verifyDevice(DigiDevice device);
	
	/**
	 * Executes actions after device data has been set in controller.
	 */
	protected abstract void executePostInitActions();
	
	/**
	 * Method called when device has been updated.<Br>
	 * Should be overridden by controllers that need to act when the device is updated.
	 */
	protected abstract void deviceUpdated();
	
	@Override
	public void handleEvent(Event event) {
		switch(event.getTopic()) {
		case "TAB_DEVICE_UPDATED":
			DigiDevice deviceUpdated = (DigiDevice)((Event)event).getProperty("DEVICE");
			// Events before a device is set, or for devices without an address property, are
			// ignored.
			if (deviceUpdated == null || device == null
					|| deviceUpdated.addressProperty() == null || device.addressProperty() == null)
				return;
			// equals decides whether it is the same device even when the objects differ. The
			// incoming object replaces the stored one so later reads see the new data, then the
			// subclass is notified.
			if (deviceUpdated.equals(device)) {
				device = deviceUpdated;
				deviceUpdated();
			}
			break;
		}
	}
	
}
