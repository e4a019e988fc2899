package com.pelviza.xstudio.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Background loop that rescans serial ports when forced, on the first pass, or on USB attach and
 * detach events.
 */
@SuppressWarnings("restriction")
public class DeviceRefreshTask extends Task<Void> implements EventHandler {
	
	private final static int REFRESH_PERIOD = 10000; // milliseconds

	/**
	 * Shared by all instances: one port refresh runs at a time.
	 */
	private static final Semaphore SEMAPHORE = new Semaphore(1);

	private static final ArrayList<XBee.PortInfo> SERIAL_PORTS = new ArrayList<XBee.PortInfo>();
	
	private XBeesManager xbeesManager;
	private GatewaysManager gatewaysManager;
	private MultiProgrammersManager mpManager;
	
	private UsbServices usbServices;
	private UsbServicesListener usbServicesListener;
	private boolean usbListenerRegistered = false;
	
	private IEventBroker eventBroker;
	
	private boolean force = false;
	
	/**
	 * Static, so after any instance has scanned once, USB events in every instance trigger scans.
	 */
	private static boolean isFirstScan = true;
	
    public DeviceRefreshTask(boolean force) {
    	this.force = force;
		eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class); 
		eventBroker.subscribe("DISCOVER_LOCAL_DEVICES", this);
		eventBroker.subscribe("STOP_LOCAL_DISCOVERY", this);
		
            xbeesManager = XStudioAddon.getXBeesManager();
	    gatewaysManager = XStudioAddon.getGatewaysManager();
            mpManager = XStudioAddon.getMultiProgrammersManager();
            
            usbServicesListener = new UsbServicesListener() {

				@Override
				public void usbDeviceAttached(UsbServicesEvent event) {
					AppLogger.logDebug(String.format("USB device attached: %s", event.getUsbDevice()),
						getClass());
					// USB events are ignored until the first scan has run.
					if (!isFirstScan)
						scanSerialPorts();
				}

				@Override
				public void usbDeviceDetached(UsbServicesEvent event) {
					AppLogger.logDebug(String.format("USB device detached: %s", event.getUsbDevice()),
							getClass());
					if (!isFirstScan)
						scanSerialPorts();
				}
			};
    }

    @Override
    protected Void call() throws Exception {
        // Register the UsbServices listener if auto discovery is enabled.
        if (GeneralPreferencesManager.isAutoDiscoveryEnabled())
            registerUSBService();

        // The device refresh periodic task.
        while (!isCancelled()) {
            // Each missing manager is fetched again after one period; the loop restarts so they
            // are checked in this order.
            if (xbeesManager == null) {
            	// Wait specific amount of time until fully initialized.
            	Thread.sleep(REFRESH_PERIOD);
            	xbeesManager = XStudioAddon.getXBeesManager();
            	continue;
            }
            if (gatewaysManager == null) {
            	// Wait specific amount of time until fully initialized.
            	Thread.sleep(REFRESH_PERIOD);
            	gatewaysManager = XStudioAddon.getGatewaysManager();
            	continue;
            }
            if (mpManager == null) {
            	// Wait specific amount of time until fully initialized.
            	Thread.sleep(REFRESH_PERIOD);
            	mpManager = XStudioAddon.getMultiProgrammersManager();
            	continue;
            }

            /* If the USB listener is not registered we need to scan the serial ports
             * because we can not be sure a USB device has been attached. */
            if ((GeneralPreferencesManager.isAutoDiscoveryEnabled() && !usbListenerRegistered)
            		|| isFirstScan) {
            	scanSerialPorts();
            	isFirstScan = false;
            }

            if (isCancelled())
                return null;

            // Check the gateways of the local network.
            gatewaysManager.discoverGateways();

            if (isCancelled())
                return null;

            // Check the multi programmer boards.
            mpManager.refreshHardware(null);

            if (isCancelled())
                return null;

            // Sleep for the refresh period time.
            Thread.sleep(REFRESH_PERIOD);
            if (isCancelled())
                return null;
        }

        return null;
    }
    
    @Override
    protected void cancelled() {
    	super.cancelled();
    	
    	unregisterListeners();
    }
    
    /**
     * Scans the serial/COM ports available in the system and refreshes the object status accordingly.
     */
    private synchronized void scanSerialPorts() {
    	if (!force && !hasPortListChanged())
    		return;
    	// Cleared before the scan thread starts, so later calls need a port list change unless
    	// forced again.
    	force = false;
    	new Thread(() -> {
    		// A scan already waiting for the permit makes this one return; otherwise it waits for
    		// the running scan.
    		if (SEMAPHORE.getQueueLength() > 0)
    			return;	
    		else {
    			try {
    				SEMAPHORE.acquire();
    		    	xbeesManager.refreshPorts();
                    // Keeps the permit until discovery and device initialization end, so the next
                    // scan cannot overlap them.
                    while ((xbeesManager.isDiscoveryRunning() || xbeesManager.areDevicesInitializing()) && !isCancelled()) {
                        try { Thread.sleep(100); } catch (InterruptedException e) {}
                    }
                    if (isCancelled())
                    	return;
    			} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
    				SEMAPHORE.release();
    			}
    		}
	    }).start();
    }

    /**
     * Returns whether or not the available COM/Serial port list has changed.
     * 
     * @return {@code true} if the port list has changed since the last check, {@code false} otherwise.
     */
    private boolean hasPortListChanged() {
    	// Despite its name, this stays true only while the port list looks unchanged; the method
    	// returns its inverse.
    	boolean changed = true;
    	ArrayList<XBee.PortInfo> currentPorts = new ArrayList<XBee.PortInfo>();
    	if (XStudioAddon.isLinux()) {
    		currentPorts.addAll(XBeeAddon.getLinuxPorts());
    	} else {
    		if (!isFirstScan) {
            	try {
                	Thread.sleep(1000);
            	} catch (InterruptedException e) {}
    		}
    		currentPorts.addAll(XBee.listSerialPortsInfo());
    	}
    	// A different port count, or any current port name missing from the last snapshot, counts
    	// as a change.
    	if (currentPorts.size() == SERIAL_PORTS.size()) {
	    	for (XBee.PortInfo port: currentPorts) {
	    		boolean found = false;
	    		for (XBee.PortInfo registeredPort: SERIAL_PORTS) {
	    			if (registeredPort.getPortName().equals(port.getPortName())) {
	    				found = true;
	    				break;
	    			}
	    		}
	    		if (!found) {
	    			changed = false;
	    			break;
	    		}
	    	}
    	}
    	else
    		changed = false;
    	
    	// Last check: if the number of ports differs from the number of local devices,
    	// every current port must belong to a local XBee module.
    	ObservableList<DigiDevice> devices = XStudioAddon.getLocalDevices();
    	// With the same ports but a device count that differs, any port not held by a local XBee
    	// module also counts as a change.
    	if (changed && (currentPorts.size() != devices.size())) {
    		List<XBee.PortInfo> foundPorts = new ArrayList<>();
    		for (DigiDevice device: devices) {
    			if (!(device instanceof LocalXBeeModule))
    				continue;
    			AbstractXBeeSerialPort xbeeInterface = ((AbstractXBeeSerialPort)
    					((LocalXBeeModule)device).getXBeeDevice().getXBeeInterface());
    			for (XBee.PortInfo port: currentPorts) {
    				if (xbeeInterface.getPort().equals(port.getPortName())) {
    					foundPorts.add(port);
    					break;
    				}
    			}
    		}
    		if (foundPorts.size() < currentPorts.size())
    			changed = false;
    	}
    	
    	// The snapshot is replaced on every call, whatever the result.
    	SERIAL_PORTS.clear();
    	SERIAL_PORTS.addAll(currentPorts);
    	return !changed;
    }
    
    /**
     * Registers the UsbServicesListener to detect new USB devices when connected/disconnected.
     */
    private void registerUSBService() {
        try {
            usbServices = UsbHostManager.getUsbServices();
            usbServices.addUsbServicesListener(usbServicesListener);
            // Once set, periodic scans stop unless this is the first scan.
            usbListenerRegistered = true;
            try {
            	Thread.sleep(1000);
            } catch (InterruptedException e) {}
        } catch (SecurityException | UsbException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "DISCOVER_LOCAL_DEVICES":
			// Forcing skips the port list comparison in scanSerialPorts.
			force = true;
			if (xbeesManager != null)
				scanSerialPorts();
			// The gateways of the local network are checked too, as each period does.
			GatewaysManager gateways = XStudioAddon.getGatewaysManager();
			if (gateways != null)
				gateways.discoverGateways();
			break;
		case "STOP_LOCAL_DISCOVERY":
			if (xbeesManager != null)
				xbeesManager.cancelRefresh();
			break;
		}
	}
	
    public void unregisterListeners() {
    	// Unregister USB services listener.
        if (usbServices != null && usbListenerRegistered)
            usbServices.removeUsbServicesListener(usbServicesListener);
        
        if (xbeesManager != null)
            xbeesManager.cancelRefresh();
        
        eventBroker.unsubscribe(this);
    }
}
