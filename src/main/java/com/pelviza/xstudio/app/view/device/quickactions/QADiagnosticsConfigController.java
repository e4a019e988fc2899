package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeConnectionsManager;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.cellular.DiagnosticLoggingPacket;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.console.ConsoleDataEntry;
import com.pelviza.xstudio.app.models.console.ConsoleSession;
import com.pelviza.xstudio.app.models.console.ConsoleSessionManager;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

/**
 * {@link AbstractQuickActionController} implementation for the diagnostics action.
 */
public class QADiagnosticsConfigController extends AbstractQuickActionController {

	// Constants.
	private static final String SETTING_HASH_E = "#E";
	private static final String SETTING_HASH_D = "#D";
	private static final String SETTING_AP = "AP";
	
	private static final String HASH_E_ENABLED = "2";
	private static final String HASH_D_ENABLED = "FF";

	private static final String PROCESS_ID = "DIAGNOSTIC_LOGGING";
	
	// Variables.
	@FXML
	private Text descriptionText;
	
	private XBeeSettingNumber hashESetting;
	private XBeeSettingNumber hashDSetting;
	private XBeeSettingCombo apSetting;
	
	private ArrayList<AbstractXBeeSetting> updateSettings;

	private boolean refreshInfo = false;

	private boolean recordingLog = false;
	
	private File logFile;
	
	private String closeMessage;
	
	private long dataEntryID = -1;
	
	protected ECommandService commandService;
	protected EHandlerService handlerService;
	
	private XBeePacketReceiveListener listener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			
			// Respond only if it is a Diagnostic Logging packet.
			if (!(receivedPacket instanceof DiagnosticLoggingPacket))
				return;
			
			// Check device is abstract device.
			if (!(device instanceof AbstractXBeeModule))
				return;

			// Generate the log entry and write it to the log file.
			ConsoleDataEntry dataEntry = new ConsoleDataEntry(
					getNextID(), //Generate the next ID for this entry.
					receivedPacket,     //Packet itself.
					null,               //Source network address.
					true,               //Is application data.
					((AbstractXBeeModule)device).operatingModeProperty().get());//Operating mode of the XBee device.

			// The line is formatted for the operating mode the device is in when the packet
			// arrives.
			String entryLine = ConsoleSessionManager.getEntryLine(dataEntry, ((AbstractXBeeModule)device).operatingModeProperty().get());

			try {
				// A write failure is only logged. Recording continues with the next packet.
				ConsoleSessionManager.writeConsoleSessionLine(entryLine, logFile);
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, this.getClass());
			}
		}
	};

	/**
	 * Create a new instance of {@link QADiagnosticsConfigController}.
	 */
	public QADiagnosticsConfigController() {
		super();

		// Both services are looked up once. They are used to run the command that shows the log
		// file when logging stops.
		commandService = (ECommandService) XStudioAddon.getEclipseContext().get(ECommandService.class);
		handlerService = (EHandlerService) XStudioAddon.getEclipseContext().get(EHandlerService.class);
	}
	
	@Override
	public void loadSettings() {
		synchronizeSettings();
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// Reading and writing use the same list, so every setting that is read back is also
		// written.
		return updateSettings;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		return updateSettings;
	}

	@Override
	protected void configurationRead() {
		// API mode must be enabled to enable diagnostics.
		boolean apiModeEnabled = false;
		try {
			// If AP does not parse, apiModeEnabled stays false.
			XBeeMode mode = XBeeMode.getById(Integer.parseInt(apSetting.getCurrentValue()));
			apiModeEnabled = mode == XBeeMode.API || mode == XBeeMode.API_ESCAPE;

		} catch (NumberFormatException e) {}

		// Check if API mode was changed on the device.
		if (recordingLog && !apiModeEnabled) {
			// If a refresh finds API mode off while recording, logging stops. An AP value that
			// does not parse also counts as API mode off.
			recordingLog = false;
			configureLogging();
		}

		// Set the port to busy if the diagnostic logging session is in progress.
		if (recordingLog) {
			actionInProgress = true;
			dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), true, AppCapability.QA_DIAGNOSTIC_LOGGING.getName());
		}
		
		// UI controls must be changed on the JavaFX application thread. The labels follow
		// recordingLog: while logging, they offer to disable it.
		Platform.runLater(() -> {
			descriptionText.setText(XStudioAddon.getBundle().getString(recordingLog ? "qa.diagnostics.description_disable" : "qa.diagnostics.description"));
			applyButton.setText(XStudioAddon.getBundle().getString(recordingLog ? "qa.diagnostics.disable" : "qa.diagnostics.enable"));
		});
	}
	
	@Override
	protected void configurationSaved() {

		// Check device is abstract device.
		if (!(device instanceof AbstractXBeeModule))
			return;
		
		// Refresh the device information.
		if (refreshInfo)
			XStudioAddon.updateDevice(device);
		
		((AbstractXBeeModule)device).setShouldRefreshDeviceInfo(true);
		configureLogging();
	}
	
	@Override
	public void onControlPlaced(Region parentRegion) {
		// The 60 pixels leave room for padding. For example, a maximum width of 400 gives a
		// wrapping width of 340.
		descriptionText.setWrappingWidth(parentRegion.getMaxWidth() - 60);
	}
	
	@Override
	public void saveConfiguration() {
		if (!dashboardController.canStartProcess(device))
			return;
		
		refreshInfo = false;
		
		XBeeDevice xbeeDevice = ((LocalXBeeModule)device).getXBeeDevice();
		
		if (!recordingLog) {
			XBeeMode mode = XBeeMode.AT;
			try {
				// If AP does not parse, mode stays AT, so the user is asked to switch to API mode.
				mode = XBeeMode.getById(Integer.parseInt(apSetting.getCurrentValue()));
			} catch (NumberFormatException e) {}

			// API mode must be enabled to enable diagnostics.
			if (mode != XBeeMode.API && mode != XBeeMode.API_ESCAPE) {
				String title = XStudioAddon.getBundle().getString("qa.diagnostics.question.api.title");
				String description = XStudioAddon.getBundle().getString("qa.diagnostics.question.api.description");
				if (TabPopup.openQuestion(title, description, tabController) != TabPopupButtonType.YES)
					return;
				
				// AP is about to change, so configurationSaved must refresh the device
				// information.
				refreshInfo = true;
				apSetting.setCurrentValue(String.valueOf(XBeeMode.API.getID()));
			}

			// Ask the user the file to save the log to.
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(XStudioAddon.getBundle().getString("qa.diagnostics.save.title"));
			fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
			// This produces a name of the form "<prefix>_<date and time>.log".
			String defFileName = String.format("%s_%s%s", XStudioAddon.getBundle().getString("qa.diagnostics.file_prefix"), DateUtils.getDateAndTimeNow(true), ".log");
			fileChooser.setInitialFileName(defFileName);
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("console.log.toolbar.load.filter"), "*.log"));
			
			logFile = fileChooser.showSaveDialog(XStudioAddon.getMainStage().getOwner());
			// A null file means the user cancelled the dialog. No setting has been touched at that
			// point, so nothing is written.
			if (logFile == null)
				return;
			
			GeneralPreferencesManager.setLastFileChooserPath(logFile.getParent());
			
			// Create the log file.
			try {
				// The entry ID is reset below, so the first packet written to each new log file
				// gets ID 0.
				logFile.createNewFile();
				
				// Reset the data entry ID of the console session.
				dataEntryID = -1;
				
				// Save the properties of the console to the log file.
				ConsoleSession session = new ConsoleSession();
				session.setTimestamp(new Date().getTime());
				session.setXBeeDevice(xbeeDevice);
				session.setXBeeMode(xbeeDevice.getMode());
				ConsoleSessionManager.saveSession(session, logFile.getAbsolutePath());
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e);
				String title = XStudioAddon.getBundle().getString("qa.diagnostics.error.create_file.title");
				String description = MessageFormat.format(XStudioAddon.getBundle().getString("qa.diagnostics.error.create_file.description"), e.getMessage());
				TabPopup.openError(title, description, tabController);
				return;
			}
			
			// These values are only staged here. They reach the device when
			// super.saveConfiguration() runs below.
			hashESetting.setCurrentValue(HASH_E_ENABLED);
			hashDSetting.setCurrentValue(HASH_D_ENABLED);
			// The flag is flipped before the save, so configurationSaved() -> configureLogging()
			// acts on the new state: it starts logging here and stops it in the else branch.
			recordingLog = true;
			
		} else {
			// Restore the default values for the settings.
			hashESetting.setCurrentValue(hashESetting.getDefaultValue());
			hashDSetting.setCurrentValue(hashDSetting.getDefaultValue());
			recordingLog = false;
		}
		
		// This writes updateSettings (#E, #D and AP), then configurationSaved() runs.
		super.saveConfiguration();
	}
	
	@Override
	public String getCloseMessage() {
		return closeMessage;
	}
	
	@Override
	public void executeCloseActions() {
		if (recordingLog) {
			// If the tab closes while logging, the default #E and #D values are written back to
			// the device.
			hashESetting.setCurrentValue(hashESetting.getDefaultValue());
			hashDSetting.setCurrentValue(hashDSetting.getDefaultValue());
			recordingLog = false;
			super.saveConfiguration();
		}
	}
	
	/**
	 * Configures the module to start or stop logging.
	 * 
	 * <p>If logging is enabled, incoming packets are logged and the device is connected and its port marked as busy.</p>
	 * <p>If logging is disabled, the device is disconnected, its port released and the log file shown.</p>
	 */
	private void configureLogging() {
		XBeeConnectionsManager connManager = XBeeAddon.getXBeeConnectionsManager();
		
		XBeeDevice xbeeDevice = ((LocalXBeeModule)device).getXBeeDevice();
		// The listener is registered before the connection opens, so packets that arrive right
		// after connecting are also written.
		if (recordingLog) {
			// Log incoming packets from the device.
			xbeeDevice.addPacketReceiveListener(listener);
			
			try {
				connManager.connectDevice(xbeeDevice, PROCESS_ID);
				dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), true, AppCapability.QA_DIAGNOSTIC_LOGGING.getName());
				closeMessage = XStudioAddon.getBundle().getString("qa.diagnostics.close");
				actionInProgress = true;
			} catch (XBeeException e) {
				xbeeDevice.removePacketReceiveListener(listener);
				recordingLog = false;
				AppLogger.logError(e.getMessage(), e);
				String title = XStudioAddon.getBundle().getString("qa.diagnostics.error.open.title");
				String message = MessageFormat.format(XStudioAddon.getBundle().getString("qa.diagnostics.error.open.description"), e.getMessage());
				TabPopup.openError(title, message, tabController);
			}
		} else {
			
			// The listener is removed before disconnecting, so no further lines are written to a
			// file that is about to be shown.
			xbeeDevice.removePacketReceiveListener(listener);
			
			// Disconnect from the device.
			connManager.disconnectDevice(xbeeDevice, PROCESS_ID);
			
			dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
			
			closeMessage = null;
			actionInProgress = false;
			
			// Show the log file.
			Map<String, Object> parameters = new HashMap<>();
			// logFile is the file chosen when logging started. This branch is only reached after
			// that, once recordingLog has been true.
			parameters.put("com.pelviza.xstudio.app.commandParameters.filePath", logFile.getAbsolutePath());
			ParameterizedCommand command = commandService.createCommand("com.pelviza.xstudio.app.commands.showFileExplorer", parameters);
			handlerService.executeHandler(command);
		}
	}
	
	/**
	 * Returns the next available data entry ID and updates the current one.
	 * 
	 * @return The next available data entry ID.
	 */
	private synchronized long getNextID() {
		// Counting wraps from Long.MAX_VALUE back to 0 instead of overflowing to a negative ID.
		// Starting at -1, the first call returns 0, then 1, 2 and so on. The method is
		// synchronized so that two callers never receive the same ID.
		if (dataEntryID == Long.MAX_VALUE)
			dataEntryID = 0;
		else
			dataEntryID++;
		return dataEntryID;
	}
	
	/**
	 * Loads the settings to read and write from the firmware of the device.
	 */
	@Override
	public void synchronizeSettings() {
		if (!(device instanceof AbstractXBeeModule))
			return;
		
		XBeeFirmware firmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule)device);
		hashESetting = (XBeeSettingNumber) firmware.getAtSetting(SETTING_HASH_E);
		hashDSetting = (XBeeSettingNumber) firmware.getAtSetting(SETTING_HASH_D);
		apSetting = (XBeeSettingCombo) firmware.getAtSetting(SETTING_AP);
		
		// Settings absent from the device firmware are left out of the list, so only existing
		// settings are read or written.
		updateSettings = new ArrayList<>();
		if (hashESetting != null)
			updateSettings.add(hashESetting);
		if (hashDSetting != null)
			updateSettings.add(hashDSetting);
		if (apSetting != null)
			updateSettings.add(apSetting);
	}
}
