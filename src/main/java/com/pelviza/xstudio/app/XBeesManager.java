package com.pelviza.xstudio.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeIMEIAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IDeviceDiscoveryListener;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.ATSetting;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.network.IRemoteXBeeDiscoveryListener;
import com.pelviza.xstudio.app.network.RemoteXBeeDiscoverer;
import com.pelviza.xstudio.app.preferences.DiscoverModulesPreferencesManager;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Helper class to manage XBee devices.
 */
public class XBeesManager extends DigiDeviceManager implements EventHandler {

	// Constants.
	private static final String PROCESS_ID_SYNCHRONIZE = "SYNCHRONIZE_%d";
	public static final List<String> DEFAULT_BAUD_RATES = Arrays.asList(Baudrate.BD_9600.toString(),
			Baudrate.BD_115200.toString(), Baudrate.BD_38400.toString());
	public static final List<String> DEFAULT_DATA_BITS = Arrays.asList(DataBits.DATA_8.toString());
	public static final List<String> DEFAULT_PARITIES = Arrays.asList(Parity.NONE.toString());
	public static final List<String> DEFAULT_STOP_BITS = Arrays.asList(StopBits.SB_1.toString());
	public static final String DEFAULT_FLOW_CONTROL = FlowControl.NONE.toString();

	private static final int MAX_MISSING_DISCOVERIES = 1;
	private static final int TIMEOUT_REDISCOVER_MISSING_DEVICE = 2000;
	private static final int MAX_INITIALIZATION_THREADS = 4;

	private ArrayList<LocalXBeeModule> currentScanDevices = new ArrayList<>();
	private HashMap<LocalXBeeModule, Integer> devicesWithoutPresence = new HashMap<>();
	/**
	 * This map is static, so every manager instance shares it.
	 */
	private static ObservableMap<LocalXBeeModule, ObservableList<RemoteXBeeModule>> remoteModules = FXCollections.observableHashMap();

	private static ExecutorService executor;

	// Variables.
	private XBeeDeviceDiscovery devicesDiscoverer;
	private Boolean isDiscoveryCanceled = false;
	private SimpleBooleanProperty isDiscoveryRunningProperty = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty isManualDiscoveryRunningProperty = new SimpleBooleanProperty(false);
	/**
	 * The lock guards currentScanDevices and devicesWithoutPresence between discovery callbacks
	 * and the finish handling.
	 */
	private Object discoveryLock = new Object();

	/**
	 * Constructor.
	 * 
	 * @param eventBroker The event broker to send the events to the different components of the application.
	 */
	public XBeesManager(IEventBroker eventBroker) {
		super(eventBroker);
		// Subscribe to the specific events.
		eventBroker.subscribe("CLEAR_DEVICES", this);

		// This keeps one remote list for each local XBee module in localDevices. A newly added
		// module always starts with an empty list, replacing any earlier entry.
		localDevices.addListener(new ListChangeListener<DigiDevice>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends DigiDevice> c) {
				while (c.next()) {
					if (c.wasAdded()) {
						for (DigiDevice xbeeDevice : c.getAddedSubList()) {
							if (xbeeDevice instanceof LocalXBeeModule) {
								remoteModules.put((LocalXBeeModule)xbeeDevice,
										FXCollections.observableArrayList());
							}
						}
					}
					else if (c.wasRemoved()) {
						for (DigiDevice xbeeDevice : c.getRemoved()) {
							if (xbeeDevice instanceof LocalXBeeModule) {
								remoteModules.remove((LocalXBeeModule)xbeeDevice);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Starts a devices discovery process in all existing XBee interfaces of all serial ports, except those configured
	 * to ignore during discovery.
	 * 
	 * @see DiscoverModulesPreferencesManager#getExcludedSerialPorts()
	 */
	public void refreshPorts() {
		AppLogger.logDebug("Refreshing serial ports.", getClass());
		// Search available serial ports.
		ArrayList<String> allPorts = new ArrayList<>();
		XStudioAddon.refreshPorts().forEach(p -> allPorts.add(p.getPortName()));
		ArrayList<String> excludeSerialPortsList = DiscoverModulesPreferencesManager.getExcludedSerialPorts();
		// Excluded ports are dropped before the discovery so they are never opened.
		allPorts.removeIf(e -> excludeSerialPortsList.contains(e));

		// Search devices.
		startXBeeDevicesDiscovery(allPorts);
	}

	/**
	 * Cancels the refresh process.
	 */
	public void cancelRefresh() {
		if (devicesDiscoverer != null) {
			// The flag is set before stopping the process so the discoveryFinished callback sees
			// it and skips the presence bookkeeping.
			isDiscoveryCanceled = true;
			devicesDiscoverer.stopProcess();
		}
	}

	/**
	 * Checks if the given port is being used in the current discovery process.
	 * 
	 * @param portName The port name.
	 * 
	 * @return {@code true} if the port is being used, {@code false} otherwise.
	 */
	public boolean isPortInUseForDiscovery(String portName) {
		if (isDiscoveryRunningProperty.get()) {
			if (devicesDiscoverer.getPortList().contains(portName))
				return true;
		}
		return false;
	}

	/**
	 * Returns whether XBee devices are being initialized or not.
	 * 
	 * @return True if XBee devices are being initialized. False otherwise.
	 */
	public boolean areDevicesInitializing() {
		// This is true while any local device has not finished initializing, and false when there
		// are no devices.
		return XStudioAddon.getLocalDevices().stream().anyMatch(device -> !device.initializedProperty().get());
	}

	/**
	 * Starts a devices discovery process in all given serial ports using the default settings from the preferences
	 * manager.
	 * 
	 * @param portList The list of the desired serial ports.
	 */
	public void startXBeeDevicesDiscovery(ArrayList<String> portList) {
		startXBeeDevicesDiscovery(portList, DiscoverModulesPreferencesManager.getBaudRates(),
				DiscoverModulesPreferencesManager.getDataBits(), DiscoverModulesPreferencesManager.getParities(),
				DiscoverModulesPreferencesManager.getStopBits(),
				new ArrayList<String>(Arrays.asList(DiscoverModulesPreferencesManager.getFlowControl())), null);
	}

	/**
	 * Starts a devices discovery process in the given serial ports with the given settings.
	 * 
	 * @param portList The list of the desired serial ports.
	 * @param baudrates The list of baud rates to discover with.
	 * @param dataBits The list of data bits to discover with.
	 * @param parities The list of parities to discover with.
	 * @param stopBits The list of stop bits to discover with.
	 * @param flowControl The list of flow controls to discover with.
	 * @param scheduledModule Module that is being re-scanned after having been discovered during a normal scan but no longer discovered during
	 * the scheduled scan.
	 */
	private void startXBeeDevicesDiscovery(ArrayList<String> portList, ArrayList<String> baudrates, ArrayList<String> dataBits,
			ArrayList<String> parities, ArrayList<String> stopBits, ArrayList<String> flowControl,
			final LocalXBeeModule scheduledModule) {
		AppLogger.logDebug("Starting XBee discovery process.", getClass());
		// With no ports to scan, the flag is set and then cleared so observers still see the
		// process finish. The scheduled module's counter is still processed, for example when its
		// port was excluded.
		if(portList.isEmpty()) {
			isDiscoveryRunningProperty.set(true);
			handleDiscoveryFinished(scheduledModule);
			return;
		}
		// A request made while a discovery is running is dropped, not queued, and this includes
		// scheduled rescans. The flag is only reasserted.
		if ((devicesDiscoverer != null && devicesDiscoverer.isRunning()) || isDiscoveryRunningProperty.get()) {
			isDiscoveryRunningProperty.set(true);
			return;
		}

		isDiscoveryRunningProperty.set(true);
		// The flag is reset here so that a cancel from an earlier run does not skip presence
		// handling in this one.
		isDiscoveryCanceled = false;

		devicesDiscoverer = new XBeeDeviceDiscovery(portList, baudrates, dataBits, parities, stopBits, flowControl, null);
		devicesDiscoverer.discoverDevices(new IDeviceDiscoveryListener() {
			@Override
			public void discoveryFinished() {

				// If the discovery process was cancelled, then don't wait for devices to get their presence.
				if (!isDiscoveryCanceled) {
					handleDiscoveryFinished(scheduledModule);
				}
				else {
					setDiscoveryProcessFinished();
				}
			}

			@Override
			public void discoveryError(String error) {
			}

			@Override
			public void deviceDiscovered(XBeeDevice discoveredDevice) {
				xbeeDeviceDiscovered(discoveredDevice, false);
			}
		});
	}

	/**
	 * Handles the finished process of the discovery of XBee devices.
	 * 
	 * <p>Removes devices without presence on the local network.</p>
	 */
	public void handleDiscoveryFinished() {
		handleDiscoveryFinished(null);
	}

	/**
	 * Handles the finished process of the discovery of XBee devices.
	 * 
	 * <p>Removes devices without presence on the local network.</p>
	 * 
	 * @param scheduledModule Module that is being re-scanned after having been discovered during a normal scan but no longer discovered during
	 * the scheduled scan.
	 */
	public void handleDiscoveryFinished(LocalXBeeModule scheduledModule) {
		// Wait a little before to remove any devices to allow the search mechanism to finish.
		try {
			// This short pause lets late discovery callbacks add their devices before missing ones
			// are counted. An interruption only cuts the pause short.
			Thread.sleep(100);
		} catch (InterruptedException e1) {}
		synchronized (discoveryLock) {
			Iterator<Map.Entry<LocalXBeeModule, Integer>> iterator = devicesWithoutPresence.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<LocalXBeeModule, Integer> entry = iterator.next();
				LocalXBeeModule module = entry.getKey();
				// Don't remove scheduled modules yet.
				if (scheduledModule != null && !scheduledModule.equals(module))
					continue;
				// Only modules missing from this scan are counted, and only while they are
				// disconnected or have no actions. The counter starts at MAX_MISSING_DISCOVERIES
				// (1) on each sighting. The first missed scan lowers it to 0 and schedules a
				// rescan. A second miss lowers it to -1, and the module is dropped only if it also
				// has actions.
				if (!currentScanDevices.contains(module)
						&& (!module.getXBeeDevice().isConnected() || module.actionsProperty().isEmpty())) {
					int p = entry.getValue();
					--p;
					// A module whose counter went below zero but has no actions is not removed. It
					// is stored with the lower value and rescanned again after another
					// TIMEOUT_REDISCOVER_MISSING_DEVICE.
					if (p < 0 && !module.actionsProperty().isEmpty()) {
						deviceLost(module);
						iterator.remove();
					} else {
						AppLogger.logDebug("Add device without presence: " + entry.getKey() + ": " + p, getClass());
						devicesWithoutPresence.put(entry.getKey(), p);
						scheduleScan(entry.getKey());
					}
				}
			}
			// The per-scan sightings are cleared so the next scan starts counting from nothing.
			// The presence counters in devicesWithoutPresence are kept.
			currentScanDevices.clear();
		}
		setDiscoveryProcessFinished();
	}

	/**
	 * Marks the discovery process as finished.
	 */
	public void setDiscoveryProcessFinished() {
		isDiscoveryRunningProperty.set(false);
		AppLogger.logDebug("XBee discovery process finished.", getClass());
	}

	/**
	 * Schedules a scan for the given device.
	 * 
	 * @param xbeeModule Module to be scanned.
	 */
	private void scheduleScan(final LocalXBeeModule xbeeModule) {
		// The daemon timer does not keep the application alive. Each scheduled scan gets its own
		// timer thread, which fires once after 2000 ms.
		final Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort)xbeeModule.getXBeeDevice().getXBeeInterface();
				// Retrieve serial port parameters to search them exactly.
				XBeeSerialPortParameters serialParameters = serialPort.getPortParameters();
				ArrayList<String> ports = new ArrayList<>(Arrays.asList(serialPort.getPort()));
				ArrayList<String> bauds = new ArrayList<>(Arrays.asList(String.valueOf(serialParameters.baudrate)));
				ArrayList<String> dataBits = new ArrayList<>(Arrays.asList(String.valueOf(serialParameters.dataBits)));
				ArrayList<String> parities = new ArrayList<>(Arrays.asList(Parity.get(serialParameters.parity).getDescription()));
				ArrayList<String> stopBits = new ArrayList<>(Arrays.asList(String.valueOf(serialParameters.stopBits)));
				ArrayList<String> flowControls = new ArrayList<>(Arrays.asList(FlowControl.get(serialParameters.flowControl).getDescription()));

				// Exclude the ports configured to ignore from the search.
				ArrayList<String> excludeSerialPortsList = DiscoverModulesPreferencesManager.getExcludedSerialPorts();
				// If the port is now excluded, the list becomes empty. The discovery then finishes
				// at once and still processes this module's counter.
				ports.removeIf(e -> excludeSerialPortsList.contains(e));

				// Search the remaining ports again.
				startXBeeDevicesDiscovery(ports, bauds, dataBits, parities, stopBits, flowControls, xbeeModule);
			}
		}, TIMEOUT_REDISCOVER_MISSING_DEVICE);
	}

	/**
	 * Starts a devices discovery process in all given serial ports using the settings from the preferences
	 * manager.
	 * 
	 * @param portList The list of the desired serial ports.
	 * @param progressDialog Progress dialog to show progress.
	 */
	public void rediscoverDevices(ArrayList<String> portList, ProgressPopup progressDialog) {
		AppLogger.logDebug("Starting XBee re-discovery process.", getClass());
		// With no ports, nothing happens and the dialog is never shown.
		if (portList.isEmpty())
			return;

		if (progressDialog != null)
			Platform.runLater(() -> progressDialog.show());

		// Start searching devices.
		XBeeDeviceDiscovery discoverer = new XBeeDeviceDiscovery(portList, DiscoverModulesPreferencesManager.getBaudRates(),
				DiscoverModulesPreferencesManager.getDataBits(), DiscoverModulesPreferencesManager.getParities(),
				DiscoverModulesPreferencesManager.getStopBits(),
				new ArrayList<>(Arrays.asList(DiscoverModulesPreferencesManager.getFlowControl())), null);
		discoverer.discoverDevices(new IDeviceDiscoveryListener() {
			@Override
			public void discoveryFinished() {
				if (progressDialog != null)
					Platform.runLater(() -> progressDialog.close());
				AppLogger.logDebug("XBee re-discovery process finished.", getClass());
			}

			@Override
			public void discoveryError(String error) {
			}

			@Override
			public void deviceDiscovered(XBeeDevice discoveredDevice) {
				XStudioAddon.updateDevice(discoveredDevice, true);
				AppLogger.logDebug(String.format("XBee device re-discovered: %s.", discoveredDevice.getAddressString()), getClass());
			}
		});
	}

	/**
	 * Handles the event of a discovered XBee device.
	 * 
	 * @param discoveredDevice The discovered XBee device.
	 * @param skipScanTracking Whether the device should be tracked for possible loss during scan.
	 */
	public void xbeeDeviceDiscovered(XBeeDevice discoveredDevice, boolean skipScanTracking) {

		synchronized (discoveryLock) {
			// A new module object is built for every sighting, so the contains and map lookups
			// below rely on equals matching earlier instances.
			LocalXBeeModule discoveredModule = new LocalXBeeModule(discoveredDevice);
			deviceFound(discoveredModule);

			// Callers passing true report a device without affecting whether it is later counted
			// as missing.
			if (!skipScanTracking) {
				// Indicate that the device is still on the local network.
				if (!currentScanDevices.contains(discoveredModule)) {
					currentScanDevices.add(discoveredModule);
				}

				// Force the device to receive presence in the next discovery.
				devicesWithoutPresence.put(discoveredModule, MAX_MISSING_DISCOVERIES);
			}
		}

		AppLogger.logDebug(String.format("XBee device discovered: %s.", discoveredDevice.getAddressString()), getClass());
	}

	/**
	 * Returns whether the discovery process is or not running.
	 * 
	 * @return {@code true} if the discovery process is running, {@code false} otherwise.
	 */
	public Boolean isDiscoveryRunning() {
		return isDiscoveryRunningProperty.get();
	}

	/**
	 * Returns the boolean property that determines if the discovery process is or 
	 * not running.
	 * 
	 * @return The boolean property that determines if the discovery process is or 
	 *  not running.
	 */
	public SimpleBooleanProperty isDiscoveryRunningProperty() {
		return isDiscoveryRunningProperty;
	}

	/**
	 * Returns the boolean property that determines if the manual discovery process is or 
	 * not running.
	 * 
	 * @return The boolean property that determines if the manual discovery process is or 
	 *  not running.
	 */
	public SimpleBooleanProperty isManualDiscoveryRunningProperty() {
		return isManualDiscoveryRunningProperty;
	}

	/**
	 * Synchronizes the information of the given module with the information retrieved from the real device.
	 * 
	 * @param module The module to synchronize the information.
	 * @param controller Controller for the tab.
	 * @param progressDialog Progress dialog to show progress.
	 */
	public void synchronizeModuleInformation(AbstractXBeeModule module, TabController controller, ProgressPopup progressDialog) {
		synchronizeModuleInformation(module, controller, progressDialog, false);
	}

	/**
	 * Synchronizes the information of the given module with the information retrieved from the real device.
	 * 
	 * @param module The module to synchronize the information.
	 * @param controller Controller for the tab.
	 * @param progressDialog Progress dialog to show progress.
	 * @param onlySaveParamsToFlash Whether to skip showing and closing the progress dialog.
	 */
	public void synchronizeModuleInformation(AbstractXBeeModule module, TabController controller,
			ProgressPopup progressDialog, boolean onlySaveParamsToFlash) {
		if(!(module instanceof XBeeModule)) {
			if (progressDialog != null && progressDialog.isShown() && !onlySaveParamsToFlash)
				Platform.runLater(() -> progressDialog.close());
			return;
		}

		XBeeDevice xbeeDevice = ((XBeeModule)module).getXBeeDevice();
		// This is evaluated before the reset, because afterwards every flag reads false.
		boolean postUpdateNeeded = xbeeDevice.isPortConfigChanged() || xbeeDevice.isModeChanged() || xbeeDevice.isNameChanged()
				|| xbeeDevice.isFwChanged() || xbeeDevice.isTypeChanged() || xbeeDevice.isEncryptionChanged()
				|| xbeeDevice.isBleEnabledChanged() || xbeeDevice.isDrmIndicatorChanged() || xbeeDevice.isModemVersionChanged()
				|| xbeeDevice.isResetDevice();

		// These flags are copied before resetChangedFlags clears them. Every step below reads the
		// copies, not the device.
		boolean previousPortConfigChanged = xbeeDevice.isPortConfigChanged();
		boolean previousModeChanged = xbeeDevice.isModeChanged();
		boolean previousNameChanged = xbeeDevice.isNameChanged();
		boolean previousFwChanged = xbeeDevice.isFwChanged();
		boolean previousTypeChanged = xbeeDevice.isTypeChanged();
		boolean previousEncryptionChanged = xbeeDevice.isEncryptionChanged();
		boolean previousBleEnabledChanged = xbeeDevice.isBleEnabledChanged();
		boolean previousDrmIndicatorChanged = xbeeDevice.isDrmIndicatorChanged();
		boolean previousModemVersionChanged = xbeeDevice.isModemVersionChanged();
		boolean previousResetDevice = xbeeDevice.isResetDevice();
		xbeeDevice.resetChangedFlags();

		// When nothing changed, the dialog is closed and the method returns without calling
		// updateDevice.
		if(!postUpdateNeeded) {
			if(progressDialog != null && progressDialog.isShown() && !onlySaveParamsToFlash) {
				if(Platform.isFxApplicationThread()) {
					progressDialog.close();
				}
				else {
					Platform.runLater(() -> progressDialog.close());
				}
			}
			return;
		}

		// A temporary popup is created only when none was passed in. It is closed in the finally
		// block.
		ProgressPopup progressDialogTmp = progressDialog != null ? progressDialog : new ProgressPopup(controller, true);
		if(!onlySaveParamsToFlash) {
			if(Platform.isFxApplicationThread()) {
				showProgressPopup(progressDialogTmp);
			}
			else {
				Platform.runLater(() -> showProgressPopup(progressDialogTmp));
			}
		}
		try {
			// Search if there is a local device configured with the same information.
			XBeeDevice localDevice = null;
			// A remote device is matched to a local instance by IMEI for cellular devices and by
			// 64-bit address otherwise. Both objects then receive the same updates.
			if(xbeeDevice.isRemote()) {
				// Use IMEI address if the device uses the cellular protocol.
				if(xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR)
					localDevice = getLocalXBeeDevice(xbeeDevice.getIMEIAddress());
				else
					localDevice = getLocalXBeeDevice(xbeeDevice.get64bitAddress());
			}
			XBeeFirmware xbeeFw = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(module);

			/*
			 * Port configuration.
			 */
			if(previousPortConfigChanged) {
				if(!xbeeDevice.isRemote() && xbeeFw != null) {
					try {
						changePortConfiguration(xbeeDevice, xbeeFw.getSerialBaudRate(),
								xbeeFw.getSerialDataBits(), xbeeFw.getSerialStopBits(), xbeeFw.getSerialParity());
					} catch (XBeeException e) {
						e.printStackTrace();
					}
				}
				if(localDevice != null && xbeeFw != null) {
					try {
						changePortConfiguration(localDevice, xbeeFw.getSerialBaudRate(),
								xbeeFw.getSerialDataBits(), xbeeFw.getSerialStopBits(), xbeeFw.getSerialParity());
					} catch (XBeeException e) {
						e.printStackTrace();
					}
				}
			}

			/*
			 * Mode.
			 */
			if(previousModeChanged && xbeeFw != null) {
				// If the AP value is not a number, the remote device's actual mode is left
				// unchanged. The local instance is still set to DEFAULT.
				XBeeMode mode = XBeeMode.DEFAULT;
				String modeString = xbeeFw.getAtSetting(ATSetting.AT_AP.getID()).getCurrentValue();
				try {
					mode = XBeeMode.getById(Integer.parseInt(modeString));
					xbeeDevice.setActualMode(mode);
					xbeeDevice.isRemote();
				}
				catch (NumberFormatException e) {}
				if(localDevice != null) {
					localDevice.setMode(mode);
				}
			}

			/*
			 * Reset.
			 */
			if(previousResetDevice) {
				try {
					// The device waits the guard time plus 100 ms before sending FR.
					Thread.sleep(XBee.getGuardTime() + 100);
					xbeeDevice.setParameter(ATSetting.AT_FR.getID(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/*
			 * Type.
			 */
			if(previousTypeChanged) {
				try {
					xbeeDevice.setDeviceType(xbeeDevice.determineDeviceType());
				} catch (XBeeException | InvalidModeException e) {
				}
				if(localDevice != null)
					try {
						localDevice.setDeviceType(localDevice.determineDeviceType());
					} catch (XBeeException | InvalidModeException e) {}
			}

			/*
			 * Encryption.
			 */
			if(previousEncryptionChanged && xbeeFw != null) {
				boolean ee = false;
				String eeString = xbeeFw.getAtSetting("EE").getCurrentValue();
				try {
					// EE is parsed as decimal. A value that cannot be parsed leaves encryption
					// disabled.
					ee = Integer.parseInt(eeString) == 1;
				}
				catch (NumberFormatException e) {}
				xbeeDevice.setEncryptionEnabled(ee);
				if(localDevice != null)
					localDevice.setEncryptionEnabled(ee);
			}

			/*
			 * BLE.
			 */
			if(previousBleEnabledChanged && xbeeFw != null) {
				boolean ble = false;
				String bleString = xbeeFw.getAtSetting("BT").getCurrentValue();
				try {
					// BT is parsed as hexadecimal, and only the value 1 enables BLE.
					ble = Integer.parseInt(bleString, 16) == 1;
				}
				catch (NumberFormatException e) {}
				xbeeDevice.setBleEnabled(ble);
				if(localDevice != null)
					localDevice.setBleEnabled(ble);
			}

			/*
			 * DRM.
			 */
			if(previousDrmIndicatorChanged && xbeeFw != null) {
				// The value -1 is stored when DI cannot be parsed as hexadecimal.
				int drm = -1;
				String drmString = xbeeFw.getAtSetting("DI").getCurrentValue();
				try {
					drm = Integer.parseInt(drmString, 16);
				}
				catch (NumberFormatException e) {}
				xbeeDevice.setDrmIndicator(drm);
				if(localDevice != null)
					localDevice.setDrmIndicator(drm);
			}

			/*
			 * Modem version.
			 */
			if(previousModemVersionChanged && xbeeFw != null) {
				String mvString = xbeeFw.getAtSetting("MV").getCurrentValue();
				xbeeDevice.setModemVersion(mvString);
				if(localDevice != null)
					localDevice.setModemVersion(mvString);
			}

			/*
			 * Name.
			 */
			if(previousNameChanged && xbeeFw != null) {
				String name = xbeeFw.getAtSetting("NI").getCurrentValue();
				xbeeDevice.setNodeIdentifier(name);
				if(localDevice != null)
					localDevice.setNodeIdentifier(name);
			}

			/*
			 * Other device instances.
			 */
			if(previousFwChanged) {
				// The new firmware version is copied to every local instance equal to this device,
				// not only this one.
				for(DigiDevice device : XStudioAddon.getLocalDevices()) {
					XBeeDevice oldBeeFound = null;
					if(!(device instanceof XBeeModule))
						continue;
					XBeeDevice instance = ((XBeeModule)device).getXBeeDevice();
					if(!instance.equals(xbeeDevice))
						continue;
					instance.setFirmwareVersion(xbeeDevice.getFirmwareVersion());
				}

				// Show the firmware changed popup.
				if(Platform.isFxApplicationThread()) {
					showFirmwareChangedQuestion(module, controller);
				}
				else {
					Platform.runLater(() -> showFirmwareChangedQuestion(module, controller));
				}
			}

			// Make sure the device leaves AT command mode. The link is held as a process of the connections manager, so
			// that a process opening it meanwhile (the settings page reads again after a write) keeps it open.
			boolean alreadyConnected = xbeeDevice.isConnected();
			String process = String.format(PROCESS_ID_SYNCHRONIZE, Thread.currentThread().getId());
			try {
				if (!alreadyConnected)
					XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, process);
				if (xbeeDevice.isInATCommandMode())
					xbeeDevice.exitATCommandMode();
			} catch (XBeeException | InvalidModeException e) {
			} finally {
				if (!alreadyConnected)
					XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, process);
			}
		}
		finally {
			if(progressDialogTmp != null && !onlySaveParamsToFlash) {
				if(Platform.isFxApplicationThread()) {
					progressDialogTmp.close();
				}
				else {
					Platform.runLater(() -> progressDialogTmp.close());
				}
			}
			// Update the device in the resources manager.
			XStudioAddon.updateDevice(xbeeDevice);
		}
	}

	/**
	 * Shows the given progress dialog setting the corresponding information.
	 * 
	 * @param progressDialog Progress dialog to show progress.
	 */
	private void showProgressPopup(ProgressPopup progressDialog) {
		if(!progressDialog.isShown())
			progressDialog.show();
		progressDialog.setProgress(-1);
		progressDialog.setStatusText(XStudioAddon.getBundle().getString("settings.updating_information"));
		progressDialog.setSubText(null);
	}

	/**
	 * Shows the firmware changed question popup.
	 * 
	 * @param module The module to configure the firmware changed in the question.
	 * 
	 * @param controller Controller for the tab.
	 */
	private void showFirmwareChangedQuestion(AbstractXBeeModule module, TabController controller) {

		// Show the firmware question dialog.
		TabPopupButtonType ret = TabPopup.openQuestion(XStudioAddon.getBundle().getString("question.firmware_changed_title"),
				XStudioAddon.getBundle().getString("question.firmware_changed_description"), controller);
		if (ret == TabPopupButtonType.YES) {
			XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().removeXBeeFirmware(module);
			XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().addXBeeFirmware(module);

			HashMap<String, Object> paramsMap = new HashMap<>();
			paramsMap.put("DEVICE", module);
			eventBroker.post("REFRESH_TAB", paramsMap);
		}
	}

	/**
	 * Returns the local XBee device whose 64-bit address matches the given value.
	 * 
	 * @param addr The 64-bit address of the device to get.
	 * 
	 * @return The local XBee device found, {@code null} if there is not any device connected whose 64-bit address matches the given value.
	 */
	public XBeeDevice getLocalXBeeDevice(XBee64BitAddress addr) {
		XBeeDevice foundDevice = null;
		for (DigiDevice device : XStudioAddon.getLocalDevices()) {
			if(!(device instanceof LocalXBeeModule))
				continue;
			XBeeDevice instance = ((LocalXBeeModule)device).getXBeeDevice();
			if(instance.getXBeeProtocol() == XBeeProtocol.CELLULAR)
				continue;
			XBee64BitAddress addr64 = instance.get64bitAddress();
			// A null address matches the first non-cellular device whose 64-bit address is also
			// null.
			if(addr64 == null && addr == null) {
				foundDevice = instance;
				break;
			}
			if(addr64 != null && addr64.equals(addr)) {
				foundDevice = instance;
				break;
			}
		}
		return foundDevice;
	}

	/**
	 * Returns the local XBee device whose IMEI address matches the given value.
	 * 
	 * @param addr The IMEI address of the device to get.
	 * 
	 * @return The local XBee device found, {@code null} if there is not any device connected whose IMEI address matches the given value.
	 */
	public XBeeDevice getLocalXBeeDevice(XBeeIMEIAddress addr) {
		XBeeDevice foundDevice = null;
		for (DigiDevice device : XStudioAddon.getLocalDevices()) {
			if(!(device instanceof LocalXBeeModule))
				continue;
			XBeeDevice instance = ((LocalXBeeModule)device).getXBeeDevice();
			// Only cellular devices are compared here. The 64-bit lookup skips them.
			if(instance.getXBeeProtocol() != XBeeProtocol.CELLULAR)
				continue;
			XBeeIMEIAddress addrIMEI = instance.getIMEIAddress();
			if ((addrIMEI == null && addr == null) || (addrIMEI != null && addrIMEI.equals(addr))) {
				foundDevice = instance;
				break;
			}
		}
		return foundDevice;
	}

	/**
	 * Returns the local XBee device whose address matches the given value.
	 * 
	 * @param address The address of the device to get.
	 * 
	 * @return The local XBee device whose address matches the given input address.
	 * 
	 * @see com.pelviza.xbee.models.XBee16BitAddress
	 * @see com.pelviza.xbee.models.XBee64BitAddress
	 */
	public XBeeDevice getLocalXBeeDevice(String address) {
		XBeeDevice foundDevice = null;
		// Unlike the typed lookups, this one compares address strings of all protocols.
		for (DigiDevice device : XStudioAddon.getLocalDevices()) {
			if(!(device instanceof LocalXBeeModule))
				continue;
			XBeeDevice instance = ((LocalXBeeModule)device).getXBeeDevice();
			String address64 = instance.getAddressString();
			if(address64 == null && address == null) {
				foundDevice = instance;
				break;
			}
			if(address64 != null && address64.equals(address)) {
				foundDevice = instance;
				break;
			}
		}
		return foundDevice;
	}

	/**
	 * Updates the configuration of the serial communication port of the given XBee device to match with the new given parameters.
	 * 
	 * @param xbeeDevice The XBee device to which the communication port configuration will be updated.
	 * @param xbeeSerialPortParameters The new configuration for the communication port.
	 * 
	 * @throws XBeeException If the port parameters cannot be set.
	 * 
	 * @see com.pelviza.xbee.XBeeSerialPortParameters
	 * @see com.pelviza.xbee.AbstractXBeeSerialPort
	 */
	public void changePortConfiguration(XBeeDevice xbeeDevice, XBeeSerialPortParameters xbeeSerialPortParameters) throws XBeeException {
		changePortConfiguration(xbeeDevice, xbeeSerialPortParameters.baudrate,
				xbeeSerialPortParameters.dataBits, xbeeSerialPortParameters.stopBits, xbeeSerialPortParameters.parity);
	}

	/**
	 * Updates the configuration of the serial communication port of the given XBee device to match with the given parameters.
	 * 
	 * @param xbeeDevice The XBee device to which the communication port configuration will be updated.
	 * @param baudRate The new baud rate for the communication port.
	 * @param dataBits The new data bits for the communication port.
	 * @param stopBits The new stop bits for the communication port.
	 * @param parity The new parity for the communication port.
	 * 
	 * @throws XBeeException If the port parameters cannot be set.
	 * 
	 * @see com.pelviza.xbee.XBeeSerialPortParameters
	 * @see com.pelviza.xbee.AbstractXBeeSerialPort
	 */
	public void changePortConfiguration(XBeeDevice xbeeDevice, int baudRate, int dataBits, int stopBits, int parity) throws XBeeException {
		// Devices on interfaces other than serial ports are left unchanged without an error.
		if(!(xbeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort))
			return;
		try {
			AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface();
			// The current flow control setting is kept because this method never changes it.
			serialPort.setPortParameters(baudRate, dataBits, stopBits, parity,
					serialPort.getPortParameters().flowControl);
		}
		catch (XBeeException e) {
			// The exception is rethrown with code 99 and the original message. The original cause
			// is not attached.
			throw new XBeeException(99, e.getMessage());
		}
	}

	/**
	 * Refreshes the device information, such as node identifier.
	 * 
	 * @param module The XBee module to refresh its information.
	 */
	public void refreshDeviceInfo(AbstractXBeeModule module) {

		// Get the XBee module firmware.
		XBeeFirmware xbeeFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(module);
		if (xbeeFirmware == null)
			return;

		XBeeDevice xbeeDevice = ((XBeeModule)module).getXBeeDevice();

		// Node Identifier
		if (xbeeFirmware.getAtSetting(ATSetting.AT_NI.getID()) != null)
			xbeeDevice.setNodeIdentifier(xbeeFirmware.getAtSetting(ATSetting.AT_NI.getID()).getXBeeValue());
		else
			xbeeDevice.setNodeIdentifier("");
	}

	/**
	 * Refreshes the firmware of the XBee devices information cache that do not have one but have a template for its hardware version.
	 */
	public void refreshDevicesFirmware() {
		XBeeFirmwaresManager firmwaresManager = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager();
		for (DigiDevice device : XStudioAddon.getLocalDevices()) {
			if(!(device instanceof XBeeModule))
				continue;
			// Check if the device already has a firmware.
			if (firmwaresManager.getXBeeFirmware((XBeeModule)device) != null)
				continue;
			// Check if a firmware template can be added.
			if (firmwaresManager.getXBeeFirmwareTemplate((XBeeModule)device) != null) {
				firmwaresManager.addXBeeFirmware((XBeeModule)device);
				refreshDeviceInfo((XBeeModule)device);
			}
		}
	}

	/**
	 * Returns the remote modules discovered on the network of the given local module.
	 * 
	 * @param module The local module to get its network remote modules.
	 * 
	 * @return The list of the remote modules discovered on the network.
	 */
	public ObservableList<RemoteXBeeModule> getRemoteModules(LocalXBeeModule module) {
		return remoteModules.get(module);
	}

	/**
	 * Adds a single remote module to the cache of discovered remote modules.
	 * 
	 * @param localModule The local module related to the remote one.
	 * @param remoteModule The remote module to add
	 */
	public void addRemoteModule(LocalXBeeModule localModule, RemoteXBeeModule remoteModule) {
		addRemoteModules(localModule, Arrays.asList(remoteModule));
	}

	/**
	 * Adds a list of remote modules to the cache of discovered remote modules.
	 * 
	 * @param localModule The local module related to the remote ones.
	 * @param remoteModulesList The list of remote modules to add.
	 */
	public void addRemoteModules(LocalXBeeModule localModule, List<RemoteXBeeModule> remoteModulesList) {
		ObservableList<RemoteXBeeModule> currentList = remoteModules.get(localModule);
		// A list is created when the local module has not been registered by the localDevices
		// listener.
		if (currentList == null) {
			currentList = FXCollections.observableArrayList();
			remoteModules.put(localModule, currentList);
		}

		for (RemoteXBeeModule remoteModule : remoteModulesList) {
			// An entry that is already present, matched by equals, keeps its object and only takes
			// the new device. This keeps references held elsewhere valid.
			int index = currentList.indexOf(remoteModule);
			if (index != -1)
				currentList.get(index).setXBeeDevice(remoteModule.getXBeeDevice());
			else
				currentList.add(remoteModule);
		}
	}

	/**
	 * Discovers the remote modules connected to the given local module.
	 * 
	 * @param localModule Local module to discover its remote modules.
	 * @param controller Controller for the tab.
	 * 
	 * @return The list of discovered remote modules.
	 */
	public List<RemoteXBeeModule> discoverRemoteModules(LocalXBeeModule localModule, TabController controller) {
		return discoverRemoteModules(localModule, controller, null);
	}

	/**
	 * Discovers the remote modules connected to the given local module.
	 * 
	 * @param localModule Local module to discover its remote modules.
	 * @param controller Controller for the tab.
	 * @param listener IRemoteXBeeDiscoveryListener that will receive events.
	 * 
	 * @return The list of discovered remote modules.
	 */
	public List<RemoteXBeeModule> discoverRemoteModules(LocalXBeeModule localModule, TabController controller, IRemoteXBeeDiscoveryListener listener) {
		RemoteXBeeDiscoverer discoverer = new RemoteXBeeDiscoverer(localModule, controller);
		List<RemoteXBeeModule> modules = discoverer.discoverDevices(listener);
		// A null or empty result leaves the cache untouched, so remote modules found earlier
		// remain listed.
		if (modules == null || modules.isEmpty())
			return modules;
		addRemoteModules(localModule, modules);
		return modules;
	}

	/**
	 * Returns the instance of the local module which has the same address of the given remote module address.
	 * 
	 * @param remoteModule The remote module to compare.
	 * 
	 * @return The local instance, null if not found.
	 */
	public LocalXBeeModule getLocalInstance(DigiDevice remoteModule){
		if (!(remoteModule instanceof AbstractXBeeModule))
			return null;
		for (DigiDevice localDevice : localDevices) {
			if(!(localDevice instanceof LocalXBeeModule))
				continue;
			// Addresses are compared without regard to case. Both address properties are expected
			// to hold strings.
			boolean localInstance = ((String)localDevice.addressProperty().get()).equalsIgnoreCase((String)remoteModule.addressProperty().get());
			if (localInstance)
				return (LocalXBeeModule)localDevice;
		}
		return null;
	}

	/**
	 * Initializes the given remote XBee module in a thread pool.
	 * 
	 * @param module The remote XBee module to initialize.
	 * @param force Whether or not to force the initialization. If {@code true}, the initialization
	 *              is performed even if the given data item is already initialized.
	 */
	public static void initializeRemoteXBeeModule(final RemoteXBeeModule module, final boolean force) {
		// A single pool is shared by all instances. At most MAX_INITIALIZATION_THREADS (4) modules
		// initialize at once, and the rest wait in the queue.
		if (executor == null)
			executor = Executors.newFixedThreadPool(MAX_INITIALIZATION_THREADS);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				module.initializeDevice(force);
			}
		});
	}

	// --------------------------------------------------- //
	// ------- Methods inherited from EventHandler ------- //
	// --------------------------------------------------- //

	/* (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		switch(topic) {
		case "CLEAR_DEVICES":
			// Both structures are cleared together so no counter outlives its sightings.
			synchronized (discoveryLock) {
				currentScanDevices.clear();
				devicesWithoutPresence.clear();
			}
			break;
		default:
			break;
		}
	}
}
