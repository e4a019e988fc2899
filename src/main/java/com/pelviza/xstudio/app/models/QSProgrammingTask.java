package com.pelviza.xstudio.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xctung.xbee.operations.ProfileUpdater;
import com.pelviza.xstudio.app.ProfileUpdateManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.metaprofile.QSConfiguration;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.models.metaprofile.QSRole;
import com.pelviza.xstudio.app.models.metaprofile.QSSetting;
import com.pelviza.xstudio.app.models.popup.ModemUpdateUsbPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.utils.CalculatorUtils;
import com.pelviza.xstudio.app.utils.TextUtils;
import com.pelviza.xstudio.app.utils.TimeUtils;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@SuppressWarnings("restriction")
public class QSProgrammingTask implements EventHandler {

	// Constants.
	public static final String PROGRESS_SEPARATOR = "#";
	/**
	 * Progress strings are "<value>#<KIND>", e.g. "0.25#PROGRESS", "-1#PROGRESS" for
	 * indeterminate, "1#SUCCESS"; "#ERROR" and "#ACTION" carry no value.
	 */
	public static final String PROGRESS_BAR_PROGRESS = PROGRESS_SEPARATOR + "PROGRESS";
	public static final String PROGRESS_BAR_SUCCESS = PROGRESS_SEPARATOR + "SUCCESS";
	public static final String PROGRESS_BAR_ERROR = PROGRESS_SEPARATOR + "ERROR";
	public static final String PROGRESS_BAR_ACTION = PROGRESS_SEPARATOR + "ACTION";

	/**
	 * Prefix put before the details text when the user must act on the device; see
	 * openModemUpdateUsbDialog.
	 */
	public static final String ACTION_SEPARATOR = "ACTION_REQUIRED@@@";

	// Variables.
	private DigiDevice digiDevice;
	private QSMetaProfile metaProfile;
	private QSRole role;

	private XBeeDevice xbeeDevice;
	private XBeeProfile xbeeProfile;
	private XBeeFirmware xbeeFirmware;
	private ProfileUpdateManager profileUpdateManager;
	private ProfileUpdater profileUpdater;

	/**
	 * Shared with the other tasks started together; each run awaits it exactly once through
	 * notifyFinish.
	 */
	private CyclicBarrier barrier;

	// Variables for the UI elements.
	private StringProperty roleProperty;
	private StringProperty deviceIdProperty;
	private StringProperty addressProperty;
	private StringProperty elapsedProperty;
	private ObjectProperty<ProgrammingStatus> statusProperty;
	private StringProperty progressProperty;
	private StringProperty detailsProperty;
	private Timer timer;

	private boolean stopped = false;
	private boolean continueModemUpdate = false;

	private TabController tabController;

	private final Object modemUpdateDialogLock = new Object();


	/**
	 * Constructor that receive the {@link DigiDevice} and the {@link QSRole}.
	 * 
	 * @param digiDevice  the device.
	 * @param role  the role.
	 * 
	 * @see DigiDevice
	 * @see QSRole
	 */
	public QSProgrammingTask(DigiDevice digiDevice, QSRole role, TabController tabController) {
		this.digiDevice = digiDevice;
		this.role = role;
		this.tabController = tabController;
		this.metaProfile = role.getMetaProfile();

		// The properties must exist before setDefaultValues, which sets their first values.
		roleProperty = new SimpleStringProperty(role.getName());
		deviceIdProperty = new SimpleStringProperty(digiDevice.nameProperty().get());
		addressProperty = new SimpleStringProperty(digiDevice.addressProperty().get());
		elapsedProperty = new SimpleStringProperty();
		statusProperty = new SimpleObjectProperty<ProgrammingStatus>();
		progressProperty = new SimpleStringProperty();
		detailsProperty = new SimpleStringProperty();

		setDefaultValues();

		// The event subscription is made by startProgramming and released by notifyFinish.

		profileUpdateManager = XStudioAddon.getProfileUpdateManager();
	}

	/**
	 * Returns the role property.
	 * 
	 * @return the role property.
	 */
	public StringProperty roleProperty() {
		return roleProperty;
	}

	/**
	 * Returns the device identifier property.
	 * 
	 * @return the device identifier property.
	 */
	public StringProperty deviceIdProperty() {
		return deviceIdProperty;
	}

	/**
	 * Returns the address property.
	 * 
	 * @return the address property.
	 */
	public StringProperty addressProperty() {
		return addressProperty;
	}

	/**
	 * Returns the elapsed time property.
	 * 
	 * @return the elapsed time property.
	 */
	public StringProperty elapsedProperty() {
		return elapsedProperty;
	}

	/**
	 * Returns the status property.
	 * 
	 * @return the status property.
	 */
	public ObjectProperty<ProgrammingStatus> statusProperty() {
		return statusProperty;
	}

	/**
	 * Returns the progress property.
	 * 
	 * @return the progress property.
	 */
	public StringProperty progressProperty() {
		return progressProperty;
	}

	/**
	 * Returns the details property.
	 * 
	 * @return the details property.
	 */
	public StringProperty detailsProperty() {
		return detailsProperty;
	}

	/**
	 * Returns the {@link DigiDevice}.
	 * 
	 * @return the {@link DigiDevice}.
	 */
	public DigiDevice getDigiDevice() {
		return digiDevice;
	}

	@Override
	public void handleEvent(Event event) {
		// Do we need to process this event?
		QSProgrammingTask task = (QSProgrammingTask)event.getProperty("org.eclipse.e4.data");
		// The event data names the target task; events for other tasks are ignored.
		if (!equals(task))
			return;

		switch (event.getTopic()) {
		case "QS_ACTION_REQUIRED":
			invokeActionRequired();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the programming task.
	 */
	public void startProgramming(CyclicBarrier barrier) {
		// Every path of the worker thread below ends in notifyFinish, so the other parties on the
		// barrier are released even when parsing fails.
		this.barrier = barrier;
		// Listen for events while this run lasts; notifyFinish stops listening. Every task
		// receives every event on this topic; handleEvent keeps only the ones whose data is this
		// task.
		IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.unsubscribe(this);
		eventBroker.subscribe("QS_ACTION_REQUIRED", this);
		setDefaultValues();
		statusProperty.set(ProgrammingStatus.IN_PROGRESS);
		startElapsedTime();

		// Parse the profile and program in a new thread.
		new Thread(() -> {
			// Get the XBee device depending on the device type.
			AppLogger.logInfo(String.format("[%s] Start programming device.", digiDevice.toString()), getClass());
			switch (digiDevice.getDeviceType()) {
			case XBEE:
				xbeeDevice = ((LocalXBeeModule)digiDevice).getXBeeDevice();
				break;
			case GATEWAY:
			// These device types are not programmed; they are reported as successful straight
			// away.
			case MULTI_PROGRAMMER:
				updateSuccess();
				notifyFinish();
				return;
			default:
				break;
			}

			// Parse the profile if it hasn't been parsed yet.
			if (xbeeProfile == null) {
				// The profile is parsed only once per task and reused on later runs; the timestamp
				// gives each parse its own temporary directory.
				File tempDir = new File(XStudioAddon.PROFILE_TEMP_DIR + File.separator + System.currentTimeMillis());
				try {
					// Parse the profile.
					xbeeProfile = ZIPProfileParser.parseProfile(role.getProfile(digiDevice), tempDir);
					// If the latest firmware should be used, update it in the profile.
					if (role.shouldUseLatestFwVersion(digiDevice)) {
						XBeeFirmware firmware = xbeeProfile.getXBeeFirmware();
						XBeeFirmware fw = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getLatestFirmware(firmware.getProductName(), firmware.getFunction());
						if (fw != null) {
							int currentVersion = -1;
							int profileVersion = -1;
							try {
								// Compute the current version.
								String fwVersion = firmware.getFirmwareVersion().toLowerCase().replace("0x", "");
								// Versions are hex, e.g. "0x1009" becomes "1009" and parses to
								// 4105.
								currentVersion = Integer.parseInt(fwVersion, 16);
								// Compute the latest available version.
								fwVersion = fw.getFirmwareVersion().toLowerCase().replace("0x", "");
								profileVersion = Integer.parseInt(fwVersion, 16);
							} catch (NumberFormatException e) { /* Ignore it, currentVersion or profileVersion remain -1. */ }
							// If the latest version fails to parse it stays -1 and the profile
							// firmware is kept; if only the current one fails, the latest is used.
							if (profileVersion > currentVersion) {
								try {
									// The clone gives the profile its own firmware object instead
									// of the manager's instance.
									xbeeProfile.setXBeeFirmware(fw.cloneFirmware());
								} catch (CloneNotSupportedException e) { /* Keep the profile firmware. */ }
							}
						}
					}
					xbeeFirmware = xbeeProfile.getXBeeFirmware();
				} catch (ParsingException e) {
					AppLogger.logError(String.format("[%s] Error reading profile: %s", digiDevice.toString(), e.getMessage()), e, getClass());
					updateError(e.getMessage());
					notifyFinish();
					return;
				}
			}

			// Create the profile updater instance and update the profile.
			profileUpdater = new ProfileUpdater(xbeeDevice, xbeeProfile, new OperationProgressListener());
			profileUpdater.setBaseFirmware(XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(xbeeProfile.getFirmwareFile()));
			profileUpdater.addExtraSettings(getExtraSettings());
			if (profileUpdateManager.updateProfile(profileUpdater))
				updateSuccess();
			else
				updateError(profileUpdater.getErrorMessage());
			notifyFinish();
		}).start();
	}

	/**
	 * Returns the available extra settings list.
	 * <p>The settings are the {@link QSSetting settings plus configurations} that
	 * will be applied together with the firmware profile.</p>
	 * 
	 * @return the available extra settings list.
	 * 
	 * @see AbstractXBeeSetting
	 * @see QSSetting
	 */
	private List<AbstractXBeeSetting> getExtraSettings() {
		// Role settings are added first, then configuration settings, in their source order.
		List<AbstractXBeeSetting> settings = new ArrayList<>();

		// Get the role settings.
		if (role.hasSettings()) {
			for (QSSetting setting : role.getSettings()) {
				// xbeeFirmware is set when the profile is parsed in startProgramming, which runs
				// before this method.
				AbstractXBeeSetting xbeeSetting = xbeeFirmware.getAtSetting(setting.getAtCommand());
				String currentValue = metaProfile.formatSettingValue(setting.getValue(), role, digiDevice);
				xbeeSetting.setCurrentValue(currentValue);
				settings.add(xbeeSetting);
			}
		}

		// Get the configuration settings.
		if (metaProfile.hasConfigurations()) {
			// A configuration is added only if it is enabled, has a value (per device or shared),
			// matches the role targets when any are set, and selects this device when individual
			// targets are used.
			for (QSConfiguration configuration : metaProfile.getConfigurations()) {
				// If the configuration is enabled...
				if (configuration.isEnabled()) {
					// ...and has a value...
					if (configuration.useIndividualValues() ? configuration.hasCurrentValue(digiDevice) : configuration.hasCurrentValue()) {
						// ...and is compatible with the device...
						if (!configuration.hasTargetRoles() || configuration.isDeviceCompatible(role, digiDevice)) {
							// ...and this device is selected as a target...
							if (!configuration.useIndividualTargets() || configuration.getIndividualTargets().get(digiDevice)) {
								// ...add the configuration settings to the list.
								AbstractXBeeSetting xbeeSetting = xbeeFirmware.getAtSetting(configuration.getAtCommand());
								String currentValue = configuration.useIndividualValues() ? configuration.getCurrentValue(digiDevice) : configuration.getCurrentValue();
								// Configuration values go through the unit conversion; role
								// setting values are formatted by the meta profile instead.
								currentValue = formatValue(xbeeSetting, currentValue);
								xbeeSetting.setCurrentValue(currentValue);
								settings.add(xbeeSetting);
							}
						}
					}
				}
			}
		}
		return settings;
	}

	/**
	 * For numeric settings whose units hold a factor such as "x 100" or "* 10 ms", the value and
	 * that factor (100 or 10) are passed to calculateHexValue; all other values are returned
	 * unchanged.
	 */
	private String formatValue(AbstractXBeeSetting setting, String value) {
		switch (setting.getType()) {
		case 0: // Numeric setting.
			String units = ((XBeeSettingNumber)setting).getUnits();
			if (units != null && !units.isEmpty()) {
				// Optional spaces, a multiplier sign (*, x or X), the integer factor, then any
				// unit text.
				Pattern p = Pattern.compile(" ?(\\*|x|X) ?([0-9]+) ?(.*)");
				Matcher m = p.matcher(units);
				if (m.matches())
					return CalculatorUtils.calculateHexValue(value, Integer.parseInt(m.group(2)));
			}
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * Sets the UI elements to their default values.
	 */
	private void setDefaultValues() {
		elapsedProperty.set("00:00");
		statusProperty.set(ProgrammingStatus.WAITING);
		// -1 marks an indeterminate progress bar.
		progressProperty.set("-1" + PROGRESS_BAR_PROGRESS);
		detailsProperty.set(null);
	}

	private void notifyFinish() {
		IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.unsubscribe(this);
		try {
			// A run that never reaches this call leaves the other tasks blocked on the barrier.
			barrier.await();
		} catch (InterruptedException | BrokenBarrierException e1) {
			e1.printStackTrace();
		}
	}


	// Updating UI elements methods.

	private void startElapsedTime() {
		Long startTime = System.currentTimeMillis();
		// Daemon timer so it does not keep the JVM alive; it ticks at once and then every second.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Long endTime = System.currentTimeMillis();
				// Whole seconds, e.g. 65432 ms gives 65.
				elapsedProperty.set(TimeUtils.formatTime((endTime - startTime) / 1000, false));
			}
		}, 0, 1000);
	}

	private void stopElapsedTime() {
		if (timer != null)
			timer.cancel();
	}

	private void updateSuccess() {
		statusProperty.set(ProgrammingStatus.SUCCESS);
		detailsProperty.set(null);
		progressProperty.set(1 + PROGRESS_BAR_SUCCESS);
		stopElapsedTime();
	}

	private void updateError(String error) {
		statusProperty.set(ProgrammingStatus.ERROR);
		progressProperty.set(PROGRESS_BAR_ERROR);
		// A null error keeps the last details message on screen.
		if (error != null)
			detailsProperty.set(error);
		stopElapsedTime();
	}

	/**
	 * Runs on the event thread; the answer is stored before notifyAll so the worker waiting in
	 * openModemUpdateUsbDialog reads it on waking.
	 */
	private void invokeActionRequired() {
		// If the user should do an action with the device and click on OK that means we should continue.
		ModemUpdateUsbPopup dialog = new ModemUpdateUsbPopup(true, tabController);
		continueModemUpdate = dialog.showAndWait() == TabPopupButtonType.OK;
		synchronized (modemUpdateDialogLock) {
			modemUpdateDialogLock.notifyAll();
		}
	}

	// Inner classes.

	private class OperationProgressListener implements IOperationProgressListener {

		private DeviceRecoverer deviceRecoverer;

		private long totalWork = 0;
		private long currentWork = 0;

		/*
		 * Used to lock and unlock the thread when applying settings to the XBee Device.
		 * The thread should be unlocked when the user resets the device.
		 */
		private final Object resetLock = new Object();
		// Set by finishAction once the current reset action is finished.
		private volatile boolean actionFinished = false;


		// Implementation of IOperationProgressListener interface methods.

		@Override
		public void beginTask(String s, int totalWork) {
			if (stopped) return;

			AppLogger.logDebug(String.format("[%s] Begin task: %s.", digiDevice.toString(), s), getClass());
			// This task changes neither the details nor the progress.
			if (!s.contains("Finishing module recovery process...")) {
				detailsProperty.set(TextUtils.removeEndDots(s));
				// This is the parameter, not the field; -1 means indeterminate.
				if (totalWork == -1)
					progressProperty.set("-1" + PROGRESS_BAR_PROGRESS);
				else {
					this.totalWork = totalWork;
					currentWork = 0;
				}
			}
		}

		public void done() {
		}

		@Override
		public void subTask(String s) {
			if (stopped) return;

			// The prefixes come from the templates cut at the colon ("Programming module",
			// "Programming cellular modem"); these per-percent messages are dropped.
			if (s.startsWith("Programming module:    %%PERCENT%%%".split(":")[0].trim()) ||
					s.startsWith("Programming cellular modem:    %s%%".split(":")[0].trim()))
				return;
			if (!s.isEmpty()) {
				AppLogger.logDebug(String.format("[%s] Begin subtask: %s.", digiDevice.toString(), s), getClass());
				detailsProperty.set(TextUtils.removeEndDots(s));
			}
		}

		@Override
		public void worked(int work) {
			// totalWork is 0 until beginTask receives a known size, which also avoids a division
			// by zero.
			if (stopped || totalWork == 0) return;

			currentWork += work;
			// e.g. 250 of 1000 units gives "0.25#PROGRESS".
			progressProperty.set((((double)currentWork / totalWork)) + PROGRESS_BAR_PROGRESS);
		}

		@Override
		public void startProgress(String message, boolean indeterminate) {
		}

		public void startAction(DeviceRecoverer deviceRecoverer, int actionToken) {
			if (stopped) return;

			// Only tokens 3 and 4 are handled; any other token returns at once.
			if (actionToken == 3 || actionToken == 4) {
				// WARNING: due to the thread locking mechanism the lock always has to be notified when the reset finishes.

				// The given 'deviceRecoverer' gives the control of the update process to this application when
				// a reset is necessary to complete another step in the update process. When the reset action
				// finishes or is cancelled, 'finishAction' gives back the control to the module/profile updater.
				AppLogger.logDebug(String.format("[%s] Device recover: reset device.", digiDevice.toString()), getClass());
				actionFinished = false;
				this.deviceRecoverer = deviceRecoverer;
				if (deviceRecoverer.isResettable() && deviceRecoverer.supportsBreakReset()) {
					detailsProperty.set(XStudioAddon.getBundle().getString("qs.prog.resetting_device"));
					deviceRecoverer.waitForResetToStart();
					int timeout = deviceRecoverer.getDeviceResetTimeout();
					int acc = 0;
					int sleep = 100;
					// Polls every 100 ms until the timeout in ms runs out, e.g. a 5000 ms timeout
					// allows at most 50 polls.
					while (acc < timeout && deviceRecoverer != null && deviceRecoverer.isResetProcessRunning()) {
						try {
							Thread.sleep(sleep);
						} catch (InterruptedException e) { /* Do nothing. */ }
						acc += sleep;
					}
					if (deviceRecoverer != null)
						deviceRecoverer.setResetProcessRunning(false);
				}
				// If the device was not reset, the worker thread blocks here until finishAction
				// notifies resetLock.
				if (deviceRecoverer != null && !deviceRecoverer.wasReset()) {
					statusProperty.set(ProgrammingStatus.ACTION_REQUIRED);
					detailsProperty.set(XStudioAddon.getBundle().getString("qs.prog.reset_device")); //$NON-NLS-1$
					synchronized (resetLock) {
						try {
							while (!actionFinished)
								resetLock.wait();
						} catch (InterruptedException e) { /* Do nothing. */ }
					}
				}
			}
		}

		/**
		 * Releases the thread blocked in startAction, clears the reset UI and hands control back;
		 * clearing the field makes repeated calls do nothing.
		 */
		public void finishAction() {
			if (stopped) return;
			AppLogger.logDebug(String.format("[%s] Device recover: reset completed.", digiDevice.toString()), getClass());
			// Give back (by notifying the lock) the control to the module/profile updater indicating that the reset has been completed (or cancelled).
			if (deviceRecoverer != null) {
				synchronized (resetLock) {
					actionFinished = true;
					resetLock.notifyAll();
				}
				clearResetStatus();
				deviceRecoverer.finishRecovery();
				deviceRecoverer = null;
			}
		}

		public void startUpdate() {
		}

		public void finishUpdate() {
		}

		public void finishProgress() {
		}

		@Override
		public boolean isCanceled() {
			// Cancellation is never reported to the updater.
			return false;
		}

		@Override
		public void addLogText(String s) {
		}

		@Override
		public void addLogLine(String s) {
			AppLogger.logDebug(String.format("[%s] Log line: %s", digiDevice.toString(), s), getClass());
		}

		/**
		 * No dialog is shown: the first available modem version is chosen, or null when there is
		 * none.
		 */
		public String openModemVersionDialog(XBeeFirmware firmware, XBeeDevice xbeeDevice) {
			String[] modemVersions = XBeeAddon.getAvailableModemVersions(firmware, xbeeDevice);
			if (modemVersions != null && modemVersions.length > 0)
				return modemVersions[0];
			return null;
		}

		/**
		 * Asks the user to update the modem through USB and waits for the answer.
		 */
		public boolean openModemUpdateUsbDialog(boolean reprogramMode) {
			// Blocks the calling worker thread until invokeActionRequired notifies
			// modemUpdateDialogLock with the user's answer.
			statusProperty.set(ProgrammingStatus.ACTION_REQUIRED);
			progressProperty.set(PROGRESS_BAR_ACTION);
			detailsProperty.set(ACTION_SEPARATOR + XStudioAddon.getBundle().getString("qs.prog.modem_update"));
			synchronized (modemUpdateDialogLock) {
				try {
					modemUpdateDialogLock.wait();
				} catch (InterruptedException ignored) { /* Do nothing. */ }
			}
			// Restore the UI states.
			statusProperty.set(continueModemUpdate ? ProgrammingStatus.IN_PROGRESS : ProgrammingStatus.ERROR);
			detailsProperty.set("");
			// Declining stops the updater and returns false.
			if (!continueModemUpdate)
				profileUpdater.stop();
			return continueModemUpdate;
		}

		@Override
		public void openError(final String title, final String message) {
			detailsProperty.set(message);
		}

		/**
		 * Clear the UI state from reset action.
		 */
		private void clearResetStatus() {
			statusProperty.set(ProgrammingStatus.IN_PROGRESS);
			detailsProperty.set(null);
		}
	}
}
