/*
 * Keeps one CloudDeviceDiscovery per configured cloud account and turns their discovery and
 * connection callbacks into device found and lost notifications for the inherited device manager.
 * Account added and removed events from the broker edit the discovery list. startDiscovery and the
 * connection listening methods then run over every entry in that list. Devices from the XBee
 * Cellular or IX15 gateway vendors are wrapped in CloudXBeeModule or CloudGateway models before
 * being reported. The discovery list stays null until initializeDiscoveryList or a broker event
 * builds it, so startDiscovery, startConnectionListening and stopConnectionListening need one of
 * those to run first.
 */
package com.pelviza.xstudio.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceConnectionListener;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
import com.pelviza.xbee.cloud.operations.CloudDeviceDiscovery;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.CloudGateway;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.preferences.CloudPreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@SuppressWarnings("restriction")
public class CloudManager extends DigiDeviceManager implements EventHandler {

	// Constants.
	private static final List<CloudPlatform> PLATFORMS = Arrays.asList(CloudPlatform.XBEE_CELLULAR);

	// Variables.
	private List<CloudDeviceDiscovery> discoveryList;

	/**
	 * Observable flag for the UI: it is set true on start and recomputed from all discoveries in
	 * discoveryFinished, so it only drops to false once no discovery still reports running.
	 */
	private SimpleBooleanProperty isDiscoveryRunningProperty = new SimpleBooleanProperty(false);

	/**
	 * Mirrors the size of the discovery list and is reset every time the list is built, added to
	 * or shrunk.
	 */
	private IntegerProperty numAccountsProperty = new SimpleIntegerProperty(0);

	/**
	 * Remembers that connection listening was started, so a discovery added later for a new
	 * account also gets the connection listener, and a removed one is stopped.
	 */
	private boolean isListening = false;

	private ICloudDeviceDiscoveryListener discoveryListener = new ICloudDeviceDiscoveryListener() {

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener#discoveryStarted()
		 */
		@Override
		public void discoveryStarted() {
			AppLogger.logDebug("Cloud discovery process started.", getClass());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener#discoveryFinished()
		 */
		@Override
		public void discoveryFinished() {
			AppLogger.logDebug("Cloud discovery process finished.", getClass());
			// One account finishing does not end the whole process: with two accounts, the first
			// finish leaves the property true while the second is still running.
			isDiscoveryRunningProperty.set(isDiscoveryRunning());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener#devicesDiscovered(java.util.ArrayList)
		 */
		@Override
		public void devicesDiscovered(ArrayList<CloudDevice> devices) {
			for (CloudDevice device: devices) {
				// Drops the rest of a batch once no discovery is running, for example after
				// stopDiscovery was called mid-batch.
				if (!isDiscoveryRunning())
					return;

				AppLogger.logDebug(String.format("Cloud device discovered: %s.", device.getDeviceID().toString()),
						getClass());
				notifyDeviceUpdated(device);
			}
		}
	};

	private ICloudDeviceConnectionListener connectionListener = new ICloudDeviceConnectionListener() {
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudDeviceConnectionListener#deviceAdded(com.pelviza.xbee.cloud.models.CloudDevice)
		 */
		@Override
		public void deviceAdded(CloudDevice cloudDevice) {
			AppLogger.logDebug(String.format("Cloud device added: %s.", cloudDevice.getDeviceID().toString()),
					getClass());
			notifyDeviceUpdated(cloudDevice);
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudDeviceConnectionListener#deviceDeleted(com.pelviza.xbee.cloud.models.CloudDevice)
		 */
		@Override
		public void deviceDeleted(CloudDevice cloudDevice) {
			AppLogger.logDebug(String.format("Cloud device deleted: %s.", cloudDevice.getDeviceID().toString()),
					getClass());
			notifyDeviceDeleted(cloudDevice);
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudDeviceConnectionListener#deviceUpdated(com.pelviza.xbee.cloud.models.CloudDevice)
		 */
		@Override
		public void deviceUpdated(CloudDevice cloudDevice) {
			AppLogger.logDebug(String.format("Cloud device updated: %s.", cloudDevice.getDeviceID().toString()),
					getClass());
			notifyDeviceUpdated(cloudDevice);
		}
	};

	/**
	 * Instantiates a new CloudManager for the given iventBroker.
	 * 
	 * @param iventBroker
	 *            the event broker to add/remove handlers.
	 */
	public CloudManager(IEventBroker iventBroker) {
		super(iventBroker);
		iventBroker.subscribe("CLOUD_ACCOUNT_ADDED", this);
		iventBroker.subscribe("CLOUD_ACCOUNT_REMOVED", this);
	}

	@Override
	public void handleEvent(final Event event) {
		// The event data is taken as the CloudAccount being added or removed.
		CloudAccount cloudAccount = (CloudAccount)event.getProperty(IEventBroker.DATA);
		// Builds the list from preferences only if it is null or empty; if the new account is
		// already in preferences, addDiscovery then replaces that equal entry instead of
		// duplicating it.
		initializeDiscoveryList();
		switch (event.getTopic()) {
			case "CLOUD_ACCOUNT_ADDED":
				addDiscovery(cloudAccount);
				break;
			case "CLOUD_ACCOUNT_REMOVED":
				removeDiscovery(cloudAccount);
				break;
			default:
				break;
		}
	}

	/**
	 * Starts the discovery of Cloud nodes for every configured Cloud account.
	 * 
	 * @see #stopDiscovery()
	 */
	public void startDiscovery() {
		AppLogger.logDebug("Starting cloud discovery process.", getClass());
		isDiscoveryRunningProperty.set(true);
		// An empty account list ends discovery at once, so the running flag goes back to false
		// without any callback.
		if (discoveryList.isEmpty()) {
			AppLogger.logDebug("DRM accounts list is empty. Cloud discovery finished.", getClass());
			isDiscoveryRunningProperty.set(false);
			return;
		}

		// Each account's search groups are looked up in the cloud preferences by that account's
		// client username.
		for (CloudDeviceDiscovery discovery: discoveryList)
			discovery.discoverDevices(discoveryListener,
					CloudPreferencesManager.getSearchGroups(discovery.getCloudAccount().getClient().getUsername()));
	}

	/**
	 * Stops the discovery of Cloud nodes.
	 * 
	 * @see #startDiscovery()
	 */
	public void stopDiscovery() {
		AppLogger.logDebug("Stop cloud discovery process.", getClass());
		// The null check lets stopDiscovery be called before any discovery list exists.
		if (discoveryList != null) {
			for (CloudDeviceDiscovery discovery: discoveryList)
				discovery.stopProcess();
		}
		isDiscoveryRunningProperty.set(false);
	}

	public boolean isDiscoveryRunning() {
		// Returns false before the list is built; otherwise it returns true as soon as any single
		// discovery reports running.
		return discoveryList != null ? discoveryList.stream().anyMatch(discovery -> discovery.isRunning()) : false;
	}

	public SimpleBooleanProperty isDiscoveryRunningProperty() {
		return isDiscoveryRunningProperty;
	}

	public IntegerProperty numAccountsProperty() {
		return numAccountsProperty;
	}
	
    /**
     * Starts the connection listening of added Cloud nodes.
     * 
     * @see #stopConnectionListening()
     */
    public void startConnectionListening() {
    	for (CloudDeviceDiscovery discovery: discoveryList)
    		discovery.startConnectionListening(connectionListener);
    	isListening = true;
    }
    
    /**
     * Stops the connection listening of added Cloud nodes.
     * 
     * @see #startConnectionListening()
     */
    public void stopConnectionListening() {
    	for (CloudDeviceDiscovery discovery: discoveryList)
    		discovery.stopConnectionListening();
    	isListening = false;
    }
    
    public boolean isConnectionListening() {
    	return isListening;
    }

    /**
     * Initializes the Cloud account's discovery list.
     */
    public void initializeDiscoveryList() {
        // A populated list is kept as is, so preferences are re-read only when there is no list or
        // the list is empty.
        if (discoveryList != null && !discoveryList.isEmpty())
            return;

        discoveryList = new ArrayList<>();
        for (CloudAccount account: CloudPreferencesManager.getCloudAccounts()) {
        	discoveryList.add(new CloudDeviceDiscovery(account, PLATFORMS));
        }
        // The count is set from the rebuilt list, which may be zero when no accounts are
        // configured.
        numAccountsProperty.set(discoveryList.size());
    }

    /**
	 * Notifies the CloudManager that the device has been discovered or its parameters have been updated.
	 * 
	 * @param cloudDevice the discovered or updated Cloud node.
	 */
	private void notifyDeviceUpdated(CloudDevice cloudDevice) {
		ObservableList<DigiDevice> devices = XStudioAddon.getCloudDevices();
		CloudXBeeModule cNode = null;
		// The vendor id chooses the model type; devices from any other vendor are ignored.
		if (cloudDevice.getVendorId() == CloudPlatform.XBEE_CELLULAR.getVendorId()) {
			cNode = new CloudXBeeModule(cloudDevice, false);
			// A new model is built for every notification and contains relies on model equality,
			// so initialize runs only for devices not yet listed, while deviceFound receives the
			// fresh model in both cases.
			if (!devices.contains(cNode)) {
				cNode.initialize();
			}
			deviceFound(cNode);
		} else if (cloudDevice.getVendorId() == CloudPlatform.GATEWAY_IX15.getVendorId()) {
			CloudGateway gw = new CloudGateway(cloudDevice, false);
			if (!devices.contains(gw)) {
				gw.initialize();
			}
			deviceFound(gw);
		}
	}

	/**
	 * Notifies the CloudManager that the device has been deleted.
	 * 
	 * @param cloudDevice the deleted Cloud node.
	 */
	private void notifyDeviceDeleted(CloudDevice cloudDevice) {
		if (cloudDevice.getVendorId() == CloudPlatform.XBEE_CELLULAR.getVendorId()) {
			// deviceLost is given a freshly built model, so matching it to the stored device
			// depends on model equality.
			deviceLost(new CloudXBeeModule(cloudDevice, false));
			
		} else if (cloudDevice.getVendorId() == CloudPlatform.GATEWAY_IX15.getVendorId()) {
			deviceLost(new CloudGateway(cloudDevice, false));
		}
	}

	private void addDiscovery(CloudAccount cloudAccount) {
		CloudDeviceDiscovery discovery = new CloudDeviceDiscovery(cloudAccount, PLATFORMS);
		// contains and indexOf rely on CloudDeviceDiscovery equality. An equal existing entry has
		// its connection listening stopped and is replaced, so the count is unchanged: with two
		// accounts, re-adding one still gives 2.
		if (discoveryList.contains(discovery)) {
			CloudDeviceDiscovery oldDiscovery = discoveryList.get(discoveryList.indexOf(discovery));
			oldDiscovery.stopConnectionListening();
			discoveryList.remove(oldDiscovery);
		}
		discoveryList.add(discovery);
		numAccountsProperty.set(discoveryList.size());

		// Discovery for the new account starts straight away, without the search groups that
		// startDiscovery passes.
		discovery.discoverDevices(discoveryListener);
		// The new discovery joins connection listening only if the manager is already listening.
		if (isListening)
			discovery.startConnectionListening(connectionListener);
	}
	
	private void removeDiscovery(CloudAccount cloudAccount) {
		CloudDeviceDiscovery discoveryToRemove = null;
		// Only the first discovery whose account equals the given one is removed.
		for (CloudDeviceDiscovery discovery: discoveryList) {
			if (discovery.getCloudAccount().equals(cloudAccount)) {
				discoveryToRemove = discovery;
				break;
			}
		}
		if (discoveryToRemove != null) {
			if (isListening)
				discoveryToRemove.stopConnectionListening();
			discoveryList.remove(discoveryToRemove);
			numAccountsProperty.set(discoveryList.size());
		}

		// Iterator.remove lets this loop drop the removed account's cloud devices from the add-on
		// list while walking it, and each dropped device is also passed to deviceLost.
		Iterator<DigiDevice> it = XStudioAddon.getCloudDevices().iterator();
		while (it.hasNext()) {
			DigiDevice device = it.next();
			CloudDevice cloudDevice = null;
			if (device instanceof CloudXBeeModule) {
				cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
			} else if (device instanceof CloudGateway) {
				cloudDevice = ((CloudGateway)device).getCloudDevice();
			} else {
				// Devices that are neither cloud modules nor cloud gateways are left alone.
				continue;
			}
			if (cloudDevice != null) {
				if (cloudDevice.getAccount().equals(cloudAccount)) {
					it.remove();
					deviceLost(device);
				}
			}
		}
	}
}
