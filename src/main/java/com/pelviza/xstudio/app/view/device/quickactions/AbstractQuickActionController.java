package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IControlValidationListener;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.QuickAction;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.view.device.dashboard.DeviceDashboardController;
import com.pelviza.xstudio.app.view.device.settings.XBeeSettingController;
import com.pelviza.xstudio.app.view.popup.PopupQuickActionController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Region;
import javafx.util.Callback;

/**
 * Class that wraps a Quick Action UI and serves as an controller to manage the 
 * quick action operations.
 */
public abstract class AbstractQuickActionController {
	
	// Constants.
	protected static final String STYLE_BG_ERROR = "qa-error-field";
	protected static final String STYLE_LABEL_ERROR = "label-error";
	/**
	 * Also matches the empty string, because of the "*" quantifier.
	 */
	protected static final String REGEX_ONLY_NUMBERS = "\\d*";
	/**
	 * Matches exactly one character that is not a digit.
	 */
	protected static final String REGEX_NO_NUMBERS = "[^\\d]";
	/**
	 * Group 1 is everything before a trailing bracket holding 1 or 2 hex digits. "Entry name [1F]"
	 * gives "Entry name ", while "Mode [100]" does not match.
	 */
	protected static final String REGEX_COMBO_ENTRY = "^(.*)\\[[0-9a-fA-F]{1,2}\\]$";
	
	// Variables.
	protected DigiDevice device;
	
	protected TabController tabController;
	
	protected QuickAction qa;
	
	protected IControlValidationListener quickActionValidationListener;
	
	/**
	 * Set after the first refresh attempt, whatever its outcome. For offline cloud devices it
	 * decides whether the user is asked to choose between the cache and the device.
	 */
	protected boolean settingsReadForFirstTime = false;
	
	/**
	 * Set on the worker thread when a task starts and cleared when the task succeeds or fails.
	 */
	protected boolean actionInProgress = false;
	
	protected DeviceDashboardController dashboardController;
	
	protected PopupQuickActionController parentController;

	protected Button applyButton;
	
	/**
	 * Each call builds a new cell, so every combo box using this factory gets its own cells that
	 * show entries without their bracketed code.
	 */
	protected Callback<ListView<String>, ListCell<String>> comboBoxCellFactory = 
			new Callback<ListView<String>, ListCell<String>>() {
		@Override 
        public ListCell<String> call(ListView<String> listView) {
			return createComboBoxListCell();
        } 
    };
	
	/**
	 * Sets the parent tab controller.
	 * 
	 * @param tabController The tab controller where the action takes place.
	 */
	public void setTabController(TabController tabController) {
		this.tabController = tabController;
	}
	
	/**
	 * Sets the device object associated to this quick action.
	 * 
	 * @param device The device for this quick action.
	 */
	public void setDevice(DigiDevice device) {
		this.device = device;
	}
	
	/**
	 * Sets the Quick Action object associated to this controller quick action.
	 * 
	 * @param qa The quick action for this control.
	 */
	public void setQuickAction(QuickAction qa) {
		this.qa = qa;
	}
	
	/**
	 * Sets the listener to notify when the user's input needs validation.
	 * 
	 * <p>When the user changes the input values in the quick action control 
	 * and therefore, the settings, the validation process for displaying the 
	 * proper options to the user should take place.</p>
	 * 
	 * @param quickActionValidationListener Control validation listener.
	 */
	public void setQuickActionValidationListener(IControlValidationListener quickActionValidationListener) {
		this.quickActionValidationListener = quickActionValidationListener;
	}
	
	/**
	 * Sets the parent controller of this quick action controller.
	 * 
	 * @param parentController Parent controller of this quick action controller.
	 */
	public void setParentController(PopupQuickActionController parentController) {
		this.parentController = parentController;
	}
	
	/**
	 * (Default) Reads the settings of the quick action.
	 * 
	 * @return {@code true} if the refresh operation has been started successfully or there 
	 *         is nothing to read, {@code false} otherwise.
	 * 
	 * @see #synchronizeSettings()
	 */
	public boolean refreshConfiguration() {
		// Get the settings to read.
		ArrayList<AbstractXBeeSetting> readSettings = getReadSettings();
		// With nothing to read, the method reports success without starting a task, and
		// configurationRead() is not called.
		if (readSettings == null || readSettings.isEmpty())
			return true;
		
		// Calculate the number of settings to read.
		int ticks = XBeeConfiguration.calculateSettingsTicks(device instanceof XBeeModule 
				? ((XBeeModule)device).getXBeeDevice() : null, readSettings, true);
		
		// An AtomicBoolean lets the lambdas share this flag: the worker thread sets it and the
		// FX-thread callbacks read it. It records whether the port was already in use before this
		// task, so the task only releases a port it claimed itself.
		AtomicBoolean portIsBusy = new AtomicBoolean(); // Let's default it to not busy.
		
		// Launch the task.
		final Task<String> refreshTask = new Task<String>() {
			@Override 
			protected String call() throws Exception {
				actionInProgress = true;
				
				try {
					// Variable to store the read settings result.
					String readResult = null;
					// Check if the device is a local XBee or a cloud XBee.
					if (device instanceof XBeeModule) {
						// Check if it is busy.
						String port = dashboardController.getSerialPortFromDevice(device);
						portIsBusy.set(dashboardController.isSerialPortInUse(port));
						if (!portIsBusy.get())
							dashboardController.setPortBusy(port, true);
						
						readResult = XBeeConfiguration.readSettings(((XBeeModule)device).getXBeeDevice(), 
								readSettings, parentController.getOperationProgressListener(), false);
						
					} else if (device instanceof CloudXBeeModule) {
						CloudDevice cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
						if (cloudDevice.isConnected()) {
							readResult = CloudConfiguration.readSettings(cloudDevice, readSettings, 
									parentController.getOperationProgressListener(), false, false, false);
							
						} else {	
							// Tri-state answer: null means the user cancelled, true means read
							// from cache, false means read from the device.
							Boolean readFromCache = null;
							// If settings have been previously read from device, ask to read 
							// from cache, don't force read from device.
							if (settingsReadForFirstTime) {
								// Ask the user if the settings have to be read from cache ticket or the device.
								readFromCache = XBeeSettingController.askReadFromCache(tabController);
								// Ending here returns a null result, and onSucceeded treats a null
								// result the same as a successful read.
								if (readFromCache == null)
									return null;
							}

							// The first read of an offline cloud device always goes to the cache
							// ticket without asking the user. Later reads ask first.
							if (!settingsReadForFirstTime || (readFromCache != null && readFromCache)) {
								// Read settings from cache ticket.
								readResult = CloudConfiguration.readSettings(cloudDevice, readSettings, 
										parentController.getOperationProgressListener(), true, false, false);
								
							} else {
								// Run the pre-schedule process.
								readResult = XBeeSettingController.runPreScheduleProcess(cloudDevice, 
										tabController, false);
								
								// A null result from the pre-schedule process means it raised no
								// error, so the read is scheduled. Any other value is passed on as
								// the error text.
								if (readResult == null) {
									// Schedule a cache ticket to read the settings from the device.
									readResult = CloudConfiguration.scheduleReadSettings(cloudDevice, readSettings, 
											parentController.getOperationProgressListener());
								}
							}
						}
					}
					
					return readResult;
				} finally {
					 // Update all the settings of the device cache.
					settingsReadForFirstTime = true;
					// This runs even when the read fails, is cancelled or returns early, so the
					// device cache is always refreshed. It also flips the first-read flag above,
					// so a failed first attempt still counts as a read.
					synchronizeDeviceInformation((AbstractXBeeModule) device);
				}
			}
		};
		
		// Configure the task.
		refreshTask.setOnSucceeded(event -> {
			actionInProgress = false;
			
			// Check the read result.
			String readResult = refreshTask.getValue();
			
			// Release the port only if this task marked it busy. If another process already held
			// it, that process keeps it.
			if (!portIsBusy.get())
				dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
			
			// A null result means success. Any other string is the error detail shown in the
			// popup.
			if (readResult == null) {
				// Configuration read successfully.
				configurationRead();
			} else 
				TabPopup.openErrorAsync(
						XStudioAddon.getBundle().getString("qa.refresh_data.error.title"),
						MessageFormat.format(
								XStudioAddon.getBundle().getString("qa.refresh_data.error.description"), 
								readResult), 
						tabController);
			
			// Hide loading box and enable UI controls.
			parentController.hideLoadingBox();
		});
		
		refreshTask.setOnFailed(event -> {
			actionInProgress = false;
			
			// getMessage() may be null, in which case MessageFormat inserts the text "null".
			TabPopup.openErrorAsync(
					XStudioAddon.getBundle().getString("qa.refresh_data.error.title"),
					MessageFormat.format(
							XStudioAddon.getBundle().getString("qa.refresh_data.error.description"), 
							refreshTask.getException().getMessage()), 
					tabController);
			
			// Hide loading box and enable UI controls.
			parentController.hideLoadingBox();
			
			if (!portIsBusy.get())
				dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
		});
		
		// Launch task.
		if (!dashboardController.canStartProcess(device))
			return false;
		// The canStartProcess check above runs after the task is built. If it fails, the task
		// never runs, so neither its finally block nor the port handling takes place, and false is
		// returned.
		parentController.executeTask(refreshTask, XStudioAddon.getBundle().getString("qa.refresh_data"), ticks);
		return true;
	}
	
	/**
	 * (Default) Saves the new settings of the quick action.
	 */
	public void saveConfiguration() {
		// Check whether a process can be started before sending the settings to the device.
		if (!dashboardController.canStartProcess(device))
			return;
		
		// Get the settings to write.
		ArrayList<AbstractXBeeSetting> writeSettings = getWriteSettings();
		// With nothing to write, the method returns without any message and without calling
		// configurationSaved().
		if (writeSettings == null || writeSettings.isEmpty())
			return;
		
		// Calculate the number of settings to write.
		int ticks = XBeeConfiguration.calculateSettingsTicks(device instanceof XBeeModule 
				? ((XBeeModule)device).getXBeeDevice() : null, writeSettings, false);
		
		AtomicBoolean portIsBusy = new AtomicBoolean(); // Let's default it to not busy.
		
		// Launch the task.
		final Task<String> writeTask = new Task<String>() {
			@Override 
			protected String call() throws Exception {
				try {
					// The flag is set on the worker thread and cleared in the FX-thread callbacks.
					actionInProgress = true;

					// Variable to store the write settings result.
					String writeResult = null;
					// Check if the device is a local XBee or a cloud XBee.
					if (device instanceof XBeeModule) {
						// Check if it is busy.
						String port = dashboardController.getSerialPortFromDevice(device);
						portIsBusy.set(dashboardController.isSerialPortInUse(port));
						if (!portIsBusy.get())
							dashboardController.setPortBusy(port, true);
						
						// Process group of settings.
						writeResult = XBeeConfiguration.writeSettings(((XBeeModule)device).getXBeeDevice(), 
								writeSettings, parentController.getOperationProgressListener(), true, false);
						
					} else if (device instanceof CloudXBeeModule) {
						CloudDevice cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
						if (cloudDevice.isConnected()) {
							writeResult = CloudConfiguration.writeSettings(cloudDevice, writeSettings, 
									parentController.getOperationProgressListener(), true, false, false);

						} else {
							// Run the pre-schedule built-in process.
							writeResult = XBeeSettingController.runPreScheduleProcess(cloudDevice, 
									tabController, true);
							// A null result from the pre-schedule process means it raised no
							// error, so the write is scheduled. Any other value is reported as the
							// error text.
							if (writeResult == null) {
								// Process group of settings: schedule them.
								writeResult = CloudConfiguration.scheduleWriteSettings(cloudDevice, writeSettings, 
										parentController.getOperationProgressListener());
							}
						}
					}
					
					return writeResult;
				} finally {
					// Update all the settings of the device cache.
					synchronizeDeviceInformation((AbstractXBeeModule) device); 
				}
			}
		};
		
		// Configure the task.
		writeTask.setOnSucceeded(event -> {
			actionInProgress = false;
			
			// Check the write result.
			String writeResult = writeTask.getValue();
			
			// Release the port only if this task marked it busy, not when another process already
			// held it.
			if (!portIsBusy.get())
				dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
			
			if (writeResult == null) {
				// Configuration written successfully.
				configurationSaved();
			} else
				TabPopup.openError(
						XStudioAddon.getBundle().getString("qa.save_data.error.title"),
						MessageFormat.format(
								XStudioAddon.getBundle().getString("qa.save_data.error.description"), 
								writeResult),
						tabController);
			
			// Hide loading box and enable UI controls.
			parentController.hideLoadingBox();
		});
		
		writeTask.setOnFailed(event -> {
			actionInProgress = false;
			
			TabPopup.openError(
					XStudioAddon.getBundle().getString("qa.save_data.error.title"),
					MessageFormat.format(
							XStudioAddon.getBundle().getString("qa.save_data.error.description"), 
							writeTask.getException().getMessage()), 
					tabController);
			
			// Hide loading box and enable UI controls.
			parentController.hideLoadingBox();
			
			if (!portIsBusy.get())
				dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
		});
		
		// Launch task.
		if (!dashboardController.canStartProcess(device))
			return;
		parentController.executeTask(writeTask, XStudioAddon.getBundle().getString("qa.save_data"), ticks);
	}
	
	/**
	 * Synchronizes all the edited information of the given device in order to keep 
	 * its cache up to date.
	 * 
	 * @param device The device to synchronize.
	 */
	public void synchronizeDeviceInformation(AbstractXBeeModule device) {
		// Show activity panel while synchronizing (unknown amount of work).
		parentController.getOperationProgressListener().beginTask(
				XStudioAddon.getBundle().getString("settings.updating_information"), 
				-1);
		// Clears any sub-task text left over from the previous operation.
		parentController.getOperationProgressListener().subTask("");
		
		if (device instanceof CloudXBeeModule) {
			// Get the specific device information.
			CloudDevice cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
			cloudDevice.refreshDevice();
			
			// Update devices list with current information.
			XStudioAddon.updateDevice(cloudDevice);
			
		} else if (device instanceof XBeeModule) {
			// Synchronize the device information.
			XStudioAddon.getXBeesManager().synchronizeModuleInformation(device, tabController, null, true);
		}
	}
	
	/**
	 * Indicates if the quick action controller should show or not the configuration buttons.
	 * 
	 * <p>The configuration buttons are Refresh Data and Save Data.</p>
	 * 
	 * @return {@code true} if the configuration buttons should be displayed, {@code false} 
	 * otherwise.
	 */
	public boolean showConfigurationButtons() {
		// Default is to show the buttons. Subclasses override this to hide them.
		return true;
	}
	
	/**
	 * Returns whether a process is being performed or not.
	 * 
	 * @return {@code true} if there is an action in progress, {@code false} otherwise.
	 */
	public boolean isActionInProgress() {
		return actionInProgress;
	}
	
	/**
	 * Returns the message of the quick action when the user tries to close it.
	 * 
	 * @return Close action confirmation message.
	 */
	public String getCloseMessage() {
		return null;
	}
	
	/**
	 * Executes additional close actions.
	 */
	public void executeCloseActions() {
		
	}
	
	/**
	 * Sets this QA controller dashboard controller.
	 * 
	 * @param dashboardController Device dashboard controller.
	 */
	public void setDashboardController(DeviceDashboardController dashboardController) {
		this.dashboardController = dashboardController;
	}
	
	/**
	 * Sets this QA controller apply button reference.
	 * 
	 * @param applyButton QA controller apply button.
	 */
	public void setApplyButton(Button applyButton) {
		this.applyButton = applyButton;
	}
	
	/**
	 * Loads the current settings of the quick action and updates the UI controls 
	 * to represent their values.
	 */
	public abstract void loadSettings();

	/**
	 * Synchronizes all edited information of the quick action and updates the 
	 * corresponding UI controls.
	 * 
	 * <p>This method must be used to perform all the necessary content changes 
	 * within the UI due to parameter modifications made by the user.</p>
	 */
	public abstract void synchronizeSettings();
	
	/**
	 * Executed when the quick action control is going to be placed within the 
	 * popup.
	 * 
	 * <p>Place here all the business logic to launch before the control is 
	 * shown to the user.</p>
	 * 
	 * @param qaControl Quick action UI control.
	 */
	public abstract void onControlPlaced(Region qaControl);
	
	/**
	 * Asks to the user if he wants to save the current changes or not.
	 * 
	 * @return {@code true} if the user wants to discard changes, {@code false} otherwise.
	 */
	protected boolean discardChanges() {
		// Ask to the user to save the configuration before closing the popup.
		TabPopupButtonType result = TabPopup.openQuestion(
				XStudioAddon.getBundle().getString("qa.unsaved_changes.title"),
				XStudioAddon.getBundle().getString("qa.unsaved_changes.question"),
				tabController);
		// Any answer other than YES, including closing the dialog, counts as keeping the changes.
		return result == TabPopupButtonType.YES;
	}
	
	/**
	 * Obtains the list of the settings that must be read within the current quick action.
	 * 
	 * <p>If the quick actions executes other operations beyond the reading and writing 
	 * of both scope or grouped settings, this list must be empty.</p>
	 * 
	 * @return List of the settings to read, or empty list if there are no settings to read.
	 */
	protected abstract ArrayList<AbstractXBeeSetting> getReadSettings();
	
	/**
	 * Obtains the list of the settings that must be written within the current quick action.
	 * 
	 * <p>If the quick actions executes other operations beyond the reading and writing 
	 * of both scope or grouped settings, this list must be empty.</p>
	 * 
	 * @return List of the settings to write, or empty list if there are no settings to write.
	 */
	protected abstract ArrayList<AbstractXBeeSetting> getWriteSettings();
	
	/**
	 * Executed when the settings have been successfully read from the device.
	 */
	protected abstract void configurationRead();
	
	/**
	 * Executed when the settings have been successfully written to the device.
	 */
	protected abstract void configurationSaved();

	/**
	 * Creates and returns a new filtered list from the {@code List} of {@code String} values.
	 * 
	 * <p>Values that are not available or reserved are filtered out.</p>
	 * 
	 * @param valuesList The list of {@code String} elements with the available values.
	 * 
	 * @return List of filtered values.
	 * 
	 * @see #createFilteredList(List, Predicate)
	 */
	protected FilteredList<String> createFilteredList(List<String> valuesList) {
		return createFilteredList(valuesList, null);
	}
	
	/**
	 * Creates and returns a new filtered list from the {@code List} of {@code String} values.
	 * 
	 * <p>Values that are not available or reserved are filtered out, and the 
	 * remaining ones must also match the specified predicate, if any.</p>
	 * 
	 * @param valuesList The list of {@code String} elements with the available values.
	 * @param predicate The predicate to apply, or {@code null} for none.
	 * 
	 * @return List of filtered values.
	 * 
	 * @see #createFilteredList(List)
	 */
	protected FilteredList<String> createFilteredList(List<String> valuesList, Predicate<String> predicate) {
		// Comparison is case-insensitive. "n/a" is rejected anywhere in the value, but "na [" and
		// "reserved [" only as prefixes. So "Reserved [03]" and "NA [0]" are dropped while "Narrow
		// [1]" stays. A null entry would throw here.
		Predicate<String> basePredicate = value -> !value.toLowerCase().contains("n/a") && 
				!value.toLowerCase().startsWith("na [") && 
				!value.toLowerCase().startsWith("reserved [");
		
		// The values are copied into a new observable list, so later changes to valuesList are not
		// reflected in the result.
		return new FilteredList<>(FXCollections.observableArrayList(valuesList), 
				predicate == null ? basePredicate : basePredicate.and(predicate));
	}

	/**
	 * Creates a {@code ListCell} for combo box entries.
	 * 
	 * <p>The content (text) of the new {@code ListCell} is the part of the 
	 * item before a trailing hexadecimal value between square brackets ({@code []}).</p>
	 * 
	 * <p>Example: {@code Entry name [01]} will show just {@code Entry name}.</p>
	 * 
	 * @return The new {@code ListCell}.
	 */
	protected ListCell<String> createComboBoxListCell() {
		return new ListCell<String>() {
			@Override 
			protected void updateItem(String item, boolean empty) {
				// super.updateItem must run first so the cell's item and empty state are updated
				// before the text is set.
				super.updateItem(item, empty);
				if(empty || item == null) {
					// Clear the cell text.
					setText("");
				} else {
					// Set just the text that is not between brackets [].
					Matcher matcher = Pattern.compile(REGEX_COMBO_ENTRY).matcher(item);
					// Entries without a matching bracket suffix are shown unchanged. Only the
					// displayed text is trimmed; the item value keeps its bracketed code.
					if (matcher.matches())
						setText(matcher.group(1).trim());
					else 
						setText(item);
				}
			}
		};
	}
}
