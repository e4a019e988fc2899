package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.operations.AbstractFileSystemManager;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IGeneralProcessListener;
import com.pelviza.xstudio.app.listeners.ISaveProfileListener;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.FileSystemUtils;
import com.pelviza.xstudio.app.utils.FileUtils;
import com.pelviza.xstudio.app.view.tools.profileeditor.ProfileEditorController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

/**
 * Controller class for the 'Save XBee device profile' Quick Action.
 */
public class QADeviceSnapshotController extends AbstractQuickActionController implements ISaveProfileListener {

	// Constants.
	private static final String TEMP_DIR = "xstudio/snapshot_fs";
	private static final String FLASH_DIR = "/flash";
	private static final String REASON_USER_ABORTED = "USER_ABORTED";

	// Variables.
	private XBeeFirmware deviceFirmware = null;
	private ProgressPopup progressPopup;

	private XBeeDevice xbeeDevice;

	/**
	 * Whether the device is an XBee module (settings apply) or a gateway.
	 */
	private final BooleanProperty isXBeeProperty = new SimpleBooleanProperty(true);

	private String selectedModemVersion;
	private String destProfilePath;
	private List<AbstractXBeeSetting> deviceSettings;

	// File system and gateway variables.
	private String backupGWPath;
	private File fileSystemDir;
	private File tempFSDir;
	private boolean hasSecureFiles = false;
	private boolean isGenerateBackupStep = false;
	private boolean isBackup = true;

	// Outlets.
	@FXML
	private Text descriptionText;
	@FXML
	private CheckBox flashFwCheck;
	@FXML
	private CheckBox attachModemCheck;
	@FXML
	private CheckBox formatFsCheck;
	@FXML
	private CheckBox flashFsCheck;
	@FXML
	private CheckBox resetFactoryCheck;
	@FXML
	private RadioButton flashDifferentRadio;
	@FXML
	private RadioButton flashAlwaysRadio;
	@FXML
	private Label modemLabel;
	@FXML
	private ComboBox<String> modemComboBox;
	@FXML
	private GridPane settingsGridPane;
	@FXML
	private GridPane cellularModemPane;

	/**
	 * Called by the FXML engine to initialize the object.
	 */
	@FXML
	private void initialize() {
		ToggleGroup group = new ToggleGroup();
		flashDifferentRadio.setToggleGroup(group);
		flashAlwaysRadio.setToggleGroup(group);
		// The flash mode radios only matter when flashing firmware, so they stay disabled unless
		// the flash check is selected.
		flashDifferentRadio.disableProperty().bind(flashFwCheck.selectedProperty().not());
		flashAlwaysRadio.disableProperty().bind(flashFwCheck.selectedProperty().not());

		// Define visibility of fields depending on device.
		showAttachModemControl(false);
		showModemComboControl(false);
		// ----- Cellular modem.
		modemComboBox.disableProperty().bind(attachModemCheck.selectedProperty().not());
		// Attaching modem firmware only applies together with flashing firmware.
		cellularModemPane.disableProperty().bind(flashFwCheck.selectedProperty().not());

		settingsGridPane.visibleProperty().bind(isXBeeProperty);
		settingsGridPane.managedProperty().bind(isXBeeProperty);
	}

	@Override
	public void loadSettings() {
		synchronizeSettings();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getReadSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// Do nothing. Read settings when saving the configuration.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getWriteSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		// Do nothing. Write nothing.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationRead()
	 */
	@Override
	protected void configurationRead() {
		// Do nothing.
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationSaved()
	 */
	@Override
	protected void configurationSaved() {
		// Do nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#onControlPlaced(javafx.scene.layout.Region)
	 */
	@Override
	public void onControlPlaced(Region region) {
		// The description text wraps 60 pixels narrower than the region's maximum width.
		descriptionText.setWrappingWidth(region.getMaxWidth() - 60);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#saveConfiguration()
	 */
	@Override
	public void saveConfiguration() {
		// Start XBee device processes.
		if (device instanceof AbstractXBeeModule) {
			// Check if we can generate the profile.
			if (deviceFirmware == null) {
				// The firmware is left null by synchronizeSettings when none could be resolved for
				// the device. Without it, no XBee profile can be built.
				openError(
						XStudioAddon.getBundle().getString("qa.device_snapshot.error.fw_not_found.title"),
						XStudioAddon.getBundle().getString("qa.device_snapshot.error.fw_not_found.desc"));
				return;
			}
		}

		// Check if the process can start.
		if (dashboardController.canStartProcess(device) == false)
			return;

		// Indicate that communication is in progress.
		actionInProgress = true;

		// Popup to show the execution progress.
		progressPopup = new ProgressPopup(tabController, true);

		String outcome = XStudioAddon.getBundle().getString("qa.device_snapshot.outcome.snapshot"); 
		if (device instanceof AbstractXBeeModule)
			outcome = XStudioAddon.getBundle().getString("qa.device_snapshot.outcome.xbee_profile");
		else if (device instanceof Gateway)
			outcome = XStudioAddon.getBundle().getString("qa.device_snapshot.outcome.gw_profile");

		String progressMessage = MessageFormat.format(
				XStudioAddon.getBundle().getString("qa.device_snapshot.task.saving"), outcome);
		progressPopup.getProgressListener().startProgress(progressMessage, false);
		// -1: unknown amount of work.
		progressPopup.getProgressListener().beginTask(progressMessage, -1);
		progressPopup.show();

		// Show the save-file dialog and continue with the process in callback.
		FileChooser chooser = new FileChooser();
		chooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		String title = MessageFormat.format(
				XStudioAddon.getBundle().getString("profileeditor.save_profile.title"), outcome);
		chooser.setTitle(title);
		if (device instanceof AbstractXBeeModule) {
			// The suggested name carries the firmware version; version 1009 gives
			// "profile_1009.xpro".
			chooser.setInitialFileName(String.format("profile_%s.xpro", deviceFirmware.getFirmwareVersion()));
			chooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("profileeditor.load_profile.filter"), "*.xpro"));
		} else if (device instanceof Gateway) {
			chooser.setInitialFileName(String.format("profile_%s.gpro",((Gateway)device).fwProperty().get()));
			chooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("profileeditor.load_gw_profile.filter"), "*.gpro"));
		}
		File selectedFile = chooser.showSaveDialog(XStudioAddon.getMainStage().getOwner());

		// A cancelled save dialog closes the progress popup before any task starts.
		if (selectedFile == null) {
			processFinished();
			return;
		}

		destProfilePath = selectedFile.getAbsolutePath();
		GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
		fileSystemDir = null;
		hasSecureFiles = false;
		backupGWPath = null;

		// Start the process as task.
		if (device instanceof AbstractXBeeModule)
			startTask(getReadSettingsTask());
		else if (device instanceof Gateway)
			startTask(getBackupTask());
	}

	/**
	 * Downloads the file system of the local XBee device.
	 * 
	 * @return The temporary directory with the downloaded file system.
	 *         {@code null} if there is no file system in the module.
	 *         
	 * @throws Exception if an error happen while downloading the file system.
	 * 
	 * @see File
	 */
	private File downloadDeviceFS() throws Exception {
		// This uses the same naming as the backup directory, so each run downloads into a fresh
		// directory under the system temp folder.
		tempFSDir = new File(System.getProperty("java.io.tmpdir"), TEMP_DIR + System.currentTimeMillis());
		if (!tempFSDir.exists())
			tempFSDir.mkdirs();

		// Download deviceFiles.
		if (device instanceof AbstractXBeeModule) {

			// Open connection to device and initialize Manager.
			AbstractFileSystemManager fileSystemManager = ((AbstractXBeeModule)device).getFileSystemManager();
			if (fileSystemManager == null)
				throw new Exception(XStudioAddon.getBundle().getString("qa.device_snapshot.error.fs_not_supported"));

			// Open connection to device.
			fileSystemManager.open();

			progressPopup.getProgressListener().beginTask(
					XStudioAddon.getBundle().getString("qa.device_snapshot.task.downloading_fs"), -1);
			progressPopup.getProgressListener().subTask(
					XStudioAddon.getBundle().getString("qa.device_snapshot.subtask.listing_files"));
			// This is reset on every download because profileGenerated uses it to add the
			// secure-files note to the success message.
			hasSecureFiles = false;
			int filesToDownloadCount = 0;
			try {
				filesToDownloadCount = listFilesToDownload(fileSystemManager, FLASH_DIR);
			} catch (Exception e) {
				fileSystemManager.close();
				// A listing error mentioning "format required" is treated as a device without a
				// file system. The null result then leaves fsImagePath null in the profile.
				if (e.getMessage().contains("format required"))
					return null;
				throw new Exception(e);
			}

			// Secure files are never downloaded, so the user must agree to a profile without them.
			// Declining aborts with REASON_USER_ABORTED, and the failure handler does not report
			// that reason as an error.
			if (hasSecureFiles && !openQuestion(
					XStudioAddon.getBundle().getString("qa.device_snapshot.secure_files.title"),
					XStudioAddon.getBundle().getString("qa.device_snapshot.secure_files.question"))) {
				fileSystemManager.close();
				throw new Exception(REASON_USER_ABORTED);
			}

			List<FileSystemElement> files = fileSystemManager.listDirectory(FLASH_DIR);
			progressPopup.getProgressListener().startProgress(
					XStudioAddon.getBundle().getString("qa.device_snapshot.task.downloading_fs"), false);
			progressPopup.getProgressListener().beginTask(
					XStudioAddon.getBundle().getString("qa.device_snapshot.task.downloading_fs"), filesToDownloadCount);
			for (FileSystemElement fileSystemElement : files)
				if (!downloadFile(fileSystemManager, fileSystemElement, tempFSDir)) {
					fileSystemManager.close();
					throw new Exception(fileSystemManager.getErrorMessage());
				}
			fileSystemManager.close();
		}

		return tempFSDir;
	}

	/**
	 * Calculates how many files must be downloaded from the given directory and its sub-directories.
	 * 
	 * @param fileSystemManager The XBee device file system manager.
	 * @param path Directory path to get the files to download.
	 * 
	 * @return How many files must be downloaded.
	 * 
	 * @throws Exception if there is any error.
	 */
	private int listFilesToDownload(AbstractFileSystemManager fileSystemManager, String path) throws Exception {
		int downloadCount = 0;
		List<FileSystemElement> files = fileSystemManager.listDirectory(path);
		if (files == null) {
			fileSystemManager.close();
			throw new Exception(fileSystemManager.getErrorMessage());
		}
		for (FileSystemElement fileSystemElement : files) {
			// The '.' and '..' entries are skipped so the recursion cannot loop over the current
			// or parent directory.
			if (fileSystemElement.getName().equals(".")
					|| fileSystemElement.getName().equals("..")) {
				// Do nothing if the element is the current or parent directory '.' or '..'.
			} else if (fileSystemElement.isDirectory()) {
				// Sub-directory counts are added recursively, so the result covers the whole tree
				// below the given path.
				downloadCount += listFilesToDownload(fileSystemManager, fileSystemElement.getPath());
			} else if (fileSystemElement.isSecure()) {
				// Secure files are flagged but not counted, because downloadFile skips them.
				hasSecureFiles = true;
			} else
				downloadCount++;
		}
		return downloadCount;
	}

	/**
	 * Downloads the file contained in the given {@link FileSystemElement} to the destination folder
	 * specified as parameter.
	 * 
	 * @param fileSystemManager The XBee device file system manager.
	 * @param fileSystemElement The {@code FileSystemElement} to download.
	 * @param destinationFolder The destination folder to download the file.
	 * 
	 * @return {@code true} if there was no problem downloading the file, {@code false} otherwise.
	 * 
	 * @see AbstractFileSystemManager
	 * @see FileSystemElement
	 */
	private boolean downloadFile(AbstractFileSystemManager fileSystemManager,
			FileSystemElement fileSystemElement, File destinationFolder) {
		if (fileSystemElement.getName().equals(".")
				|| fileSystemElement.getName().equals("..")) {
			// Do nothing if the element is the current or parent directory '.' or '..'.
			return true;
		} else if (fileSystemElement.isDirectory()) {
			// Create directory in local file system.
			File directory = new File(destinationFolder, fileSystemElement.getName());
			directory.mkdir();
			// getFile and listDirectory() work on the current remote directory, so the manager
			// enters the sub-directory before recursing and returns with ".." afterwards.
			fileSystemManager.changeDirectory(fileSystemElement.getPath());

			// Go over all files and folders.
			List<FileSystemElement> files = fileSystemManager.listDirectory();
			if (files != null) {
				for (FileSystemElement file : files)
					if (!downloadFile(fileSystemManager, file, directory)) {
						return false;
					}
			}
			fileSystemManager.changeDirectory("..");
		} else if (fileSystemElement.isSecure()) {
			// Secure files are not downloaded; skip them.
			return true;
		} else {
			// Create an empty file with 0 bytes.
			if (fileSystemElement.getSize() == 0) {
				try {
					File file = new File(destinationFolder, fileSystemElement.getName());
					if (file.exists())
						file.delete();
					file.createNewFile();
				} catch (IOException e) {
					// If the creation of the file fails consider it passed anyway.
				}
			} else {
				progressPopup.getProgressListener().subTask(
						MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.task.download_file"),
								fileSystemElement.getPath(),
								FileSystemUtils.getHumanReadableByteCount(fileSystemElement.getSize())));
				// Download the file from the device.
				boolean result = fileSystemManager.getFile(
						fileSystemElement.getName(),
						destinationFolder.getAbsolutePath(), null);
				// The error is shown here, and the caller also turns the false result into an
				// exception carrying the same manager error message.
				if (result == false) {
					String message = fileSystemManager.getErrorMessage();
					openError(
							XStudioAddon.getBundle().getString("filesystem.error.download.title"), message);
				}
				progressPopup.getProgressListener().worked(1);
				return result;
			}
		}
		return true;
	}

	/**
	 * Returns the changed settings of the device.
	 * 
	 * @return The XBee device changed settings.
	 */
	private List<AbstractXBeeSetting> readDeviceSettings() {
		List<AbstractXBeeSetting> deviceChangedSettings = new ArrayList<>();
		// Create and fill list of settings to profile.
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (AbstractXBeeSetting s: deviceFirmware.getAtSettings()) {
			// No-control and button settings are excluded from the read and from the comparison,
			// so they never end up in the profile.
			if (!(s instanceof XBeeSettingNoControl) && !(s instanceof XBeeSettingButton))
				settings.add(s);
		}

		// Read the settings from the device.
		boolean readOK;
		// Any XBee module that is not local is handled as a cloud module.
		if (device instanceof LocalXBeeModule) {
			readOK = XBeeConfiguration.readSettings(((LocalXBeeModule)device).getXBeeDevice(),
					settings, progressPopup.getProgressListener());
		} else {
			readOK = CloudConfiguration.readSettings(((CloudXBeeModule)device).getCloudDevice(),
					settings, progressPopup.getProgressListener(), true);
		}
		if (!readOK)
			return null;

		// Obtain the changed settings comparing them with the firmware ones.
		for (AbstractXBeeSetting s: settings) {
			String deviceValue = s.getXBeeValue();
			String fwValue = s.getDefaultValue();
			// Compare numeric values as big integers.
			if (s instanceof XBeeSettingNumber && deviceValue != null && deviceValue.length() > 0 && fwValue != null && fwValue.length() > 0) {
				deviceValue = ParsingUtils.getBigInt(deviceValue).toString();
				fwValue = ParsingUtils.getBigInt(fwValue).toString();
			}
			if (!deviceValue.equals(fwValue))
				deviceChangedSettings.add(s);
		}

		return deviceChangedSettings;
	}

	/**
	 * Shows or hides the components to attach the cellular modem firmware.
	 * 
	 * @param show {@code true} to show the controls, {@code false} to hide them.
	 */
	private void showAttachModemControl(boolean show) {
		cellularModemPane.setVisible(show);
		cellularModemPane.setManaged(show);
	}

	/**
	 * Shows the modem version combo box or, instead, the modem version label.
	 * 
	 * @param show {@code true} to show the combo box, {@code false} to show the label.
	 */
	private void showModemComboControl(boolean show) {
		modemComboBox.setVisible(show);
		modemLabel.setVisible(!show);
	}

	/**
	 * Shows or hides the components to format the file system.
	 * 
	 * @param show {@code true} to show the controls, {@code false} to hide them.
	 */
	private void showFormatFSControl(boolean show) {
		formatFsCheck.setVisible(show);
		formatFsCheck.setManaged(show);
		// Showing the option also checks it, and hiding it unchecks it, so a hidden option is
		// never written to the profile.
		formatFsCheck.setSelected(show);
	}

	/**
	 * Shows or hides the components to attach the file system component.
	 * 
	 * @param show {@code true} to show the controls, {@code false} to hide them.
	 */
	private void showAttachFSControl(boolean show) {
		flashFsCheck.setVisible(show);
		flashFsCheck.setManaged(show);
		// Showing the option also checks it, and hiding it unchecks it, so a hidden file system is
		// never downloaded.
		flashFsCheck.setSelected(show);
	}

	/**
	 * Fills the modem version combo box.
	 * 
	 * @return {@code true} if there are modem versions to show, {@code false} otherwise.
	 */
	private boolean populateModemVersionCombo() {
		// If we support multiple versions, hide the modem field and show the combox instead.
		modemComboBox.setItems(FXCollections.observableArrayList(
				XBeeAddon.getAvailableModemVersions(deviceFirmware, xbeeDevice)));
		if (modemComboBox.getItems().size() > 0) {
			modemComboBox.getSelectionModel().select(0);
			selectedModemVersion = modemComboBox.getSelectionModel().getSelectedItem();
			return true;
		}
		selectedModemVersion = null;
		return false;
	}

	/**
	 * Downloads the modem firmware from the local repository or the DM server if required,
	 * otherwise generates the profile.
	 */
	private void saveProfile() {
		if (device instanceof AbstractXBeeModule) {
			// A true result means the modem download continues asynchronously and the flow resumes
			// in downloadModemFinished. Returning here keeps generateProfile from running twice.
			if (ProfileEditorController.downloadModemFirmware(true, deviceFirmware, attachModemCheck.isSelected(),
					selectedModemVersion, progressPopup, tabController, this))
				return;
		}

		// If it was not necessary to download the modem, generate the profile.
		generateProfile();
	}

	/**
	 * Generates the profile once all the data is collected.
	 */
	private void generateProfile() {
		// Generate profile dependant on the device.
		String deviceDescription = 
				XStudioAddon.getBundle().getString("qa.device_snapshot.profile.description");
		if (device instanceof AbstractXBeeModule) {
			FlashFirmwareAction flashFirmwareAction = FlashFirmwareAction.DONT_FLASH;
			// This maps the UI to a flash action. Unchecked means DONT_FLASH; checked uses the
			// selected radio, with FLASH_DIFFERENT unless "always" is selected.
			if (flashFwCheck.isSelected())
				flashFirmwareAction = flashAlwaysRadio.isSelected() ? FlashFirmwareAction.FLASH_ALWAYS : FlashFirmwareAction.FLASH_DIFFERENT;
			boolean attachModem = attachModemCheck.isSelected();
			boolean resetFactory = resetFactoryCheck.isSelected();
			boolean formatFs = formatFsCheck.isSelected();
			// The path is null when the file system was not requested or the device reported none.
			String fsImagePath = fileSystemDir != null? fileSystemDir.getAbsolutePath(): null;
			ProfileEditorController.generateAndSaveProfile(
					false, deviceDescription, deviceFirmware,
					flashFirmwareAction, attachModem, selectedModemVersion, deviceSettings,
					resetFactory, formatFs,
					fsImagePath, null, null, null, null, null, null, null, null,
					destProfilePath, progressPopup, tabController, this);
		} else if (device instanceof Gateway) {
			// Backup.
			File backupFile = new File(String.format("%s/%s", tempFSDir.getAbsolutePath().replace("\\", "/"), FileUtils.getFileNameFromPath(backupGWPath, true)));
			Gateway gw = (Gateway) device;
			String gwName = gw.productProperty().get().getName();
			String gwFw = gw.fwProperty().get();
			ProfileEditorController.deriveAndSaveGatewayProfile(
					false, deviceDescription, backupFile, isBackup, gwName,  gwFw, destProfilePath,
					progressPopup, tabController, this);
		}
	}

	/**
	 * Retrieves the task that reads the device settings.
	 * 
	 * @return A new task to read the device settings.
	 */
	private Task<Void> getReadSettingsTask() {
		// Create process task to read the device settings.
		Task<Void> processTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				deviceSettings = readDeviceSettings();
				return null;
			}
		};

		// Define actions when task is successfully executed.
		processTask.setOnSucceeded(event -> {
			// A null list means the read itself failed. An empty list is valid and means no
			// setting differs from its firmware default.
			if (deviceSettings == null) {
				// Something went wrong while reading the settings.
				processFinished();
			} else {
				// The file system is downloaded only when the user asked to attach it. Otherwise
				// the profile is built with the settings alone.
				if (flashFsCheck.isSelected())
					startTask(getDownloadFSTask());
				else
					saveProfile();
			}
		});

		// The process finished with errors.
		processTask.setOnFailed(event -> {
			// Close the progress dialog.
			processFinished();
			// Inform the user about the failure.
			openError(
					XStudioAddon.getBundle().getString("qa.device_snapshot.error.read_settings.title"),
					MessageFormat.format(
							XStudioAddon.getBundle().getString("qa.device_snapshot.error.read_settings.desc"),
							processTask.getException().getMessage()));
		});

		return processTask;
	}

	/**
	 * Retrieves the task that downloads the XBee device file system.
	 * 
	 * @return A new task to download the file system from the XBee device.
	 */
	private Task<Void> getDownloadFSTask() {
		// Create process task to get the file system.
		Task<Void> processTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				fileSystemDir = downloadDeviceFS();
				return null;
			}
		};

		// Define actions when task is successfully executed.
		processTask.setOnSucceeded(event -> {
			saveProfile();
		});

		// The process finished with errors.
		processTask.setOnFailed(event -> {
			// Close the progress dialog.
			processFinished();
			// Don't inform about the process abortion error.
			if (processTask.getException().getMessage().equals(REASON_USER_ABORTED))
				return;
			// Inform the user about the failure.
			openError(
					XStudioAddon.getBundle().getString("qa.device_snapshot.error.get_fs.title"),
					MessageFormat.format(
							XStudioAddon.getBundle().getString("qa.device_snapshot.error.get_fs.desc"),
							processTask.getException().getMessage()));
		});

		return processTask;
	}

	/**
	 * Retrieves the task that generates the gateway backup.
	 * 
	 * @return A new task to generate the gateway backup.
	 */
	private Task<Void> getBackupTask() {
		// The directory name is TEMP_DIR plus the current time in milliseconds, with no separator
		// between them. For example, a time of 1234 gives "<tmpdir>/xstudio/snapshot_fs1234".
		tempFSDir = new File(System.getProperty("java.io.tmpdir"), TEMP_DIR + System.currentTimeMillis());
		if (!tempFSDir.exists())
			tempFSDir.mkdirs();

		// Create process task to generate the backup.
		Task<Void> processTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				progressPopup.getProgressListener().startProgress(
						XStudioAddon.getBundle().getString("qa.device_snapshot.task.generating_backup"), false);
				progressPopup.getProgressListener().beginTask(
						XStudioAddon.getBundle().getString("qa.device_snapshot.task.generating_backup"),
						-1);
				// This flag must be set before generateBackup starts, because logLine only
				// captures the backup path while it is true. Both the succeeded and failed
				// handlers reset it, so later output lines can't change backupGWPath.
				isGenerateBackupStep = true;
				String backupName = FileUtils.getFileNameFromPath(destProfilePath, false);
				((Gateway)device).getCommandService().generateBackup(backupName, new GatewayProfileUpdateListener());
				return null;
			}
		};

		// Define actions when task is successfully executed.
		processTask.setOnSucceeded(event -> {
			isGenerateBackupStep = false;
			// A null path means no line of the backup output contained a path starting with a
			// slash, so there is nothing to transfer.
			if ( backupGWPath == null) {
				// Something went wrong while retrieving the backup.
				processFinished();
			} else {
				startTask(getDownloadBackupFileTask());
			}
		});

		// The process finished with errors.
		processTask.setOnFailed(event -> {
			isGenerateBackupStep = false;
			// Close the progress dialog.
			processFinished();
			openError(
					XStudioAddon.getBundle().getString("qa.device_snapshot.error.generate_backup.title"),
					MessageFormat.format(
							XStudioAddon.getBundle().getString("qa.device_snapshot.error.generate_backup.desc"),
							processTask.getException().getMessage()));
		});

		return processTask;
	}

	/**
	 * Retrieves the task that downloads the gateway backup file.
	 * 
	 * @return A new task to download the gateway backup file.
	 * 
	 */
	private Task<Void> getDownloadBackupFileTask() {
		// Create process task to get the backup file.
		Task<Void> processTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				progressPopup.getProgressListener().beginTask(
						XStudioAddon.getBundle().getString("qa.device_snapshot.task.transferring_backup"),
						-1);
				((Gateway)device).getCommandService().transferFile(tempFSDir.getAbsolutePath(), backupGWPath, false, new GatewayProfileUpdateListener());
				return null;
			}
		};

		// Define actions when task is successfully executed.
		processTask.setOnSucceeded(event -> {
			saveProfile();
		});

		// The process finished with errors.
		processTask.setOnFailed(event -> {
			// Close the progress dialog.
			processFinished();
			// Don't inform about the process abortion error.
			if (processTask.getException().getMessage().equals(REASON_USER_ABORTED))
				return;
			// Inform the user about the failure.
			openError(
					XStudioAddon.getBundle().getString("qa.device_snapshot.error.transfer_backup.title"),
					MessageFormat.format(
							XStudioAddon.getBundle().getString("qa.device_snapshot.error.transfer_backup.desc"),
							processTask.getException().getMessage()));
		});

		return processTask;
	}

	/**
	 * Remove the temporary file system folder if any.
	 */
	private void removeTempFSDir() {
		if (tempFSDir != null && tempFSDir.exists()) {
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(tempFSDir);
			} catch (IOException e) {
				AppLogger.logError("Error removing the temp. file system folder.", e);
			}
		}
	}

	/**
	 * Shows an error popup with the given title and message.
	 * 
	 * @param title The title for the error popup.
	 * @param message The message for the error popup.
	 * 
	 * @see TabPopup
	 */
	private void openError(String title, String message) {
		XStudioAddon.runOnFxThread(() -> TabPopup.openError(title, message, tabController));
	}

	/**
	 * Shows an info popup with the given title and message.
	 * 
	 * @param title The title for the info popup.
	 * @param message The message for the info popup.
	 * 
	 * @see TabPopup
	 */
	private void openInfo(String title, String message) {
		XStudioAddon.runOnFxThread(() -> TabPopup.openInformation(title, message, tabController));
	}

	/**
	 * Opens a popup asking the user for confirmation.
	 * 
	 * @param title The title for the confirmation popup.
	 * @param message The message for the confirmation popup.
	 * 
	 * @return {@code true} is the user accepted the confirmation, {@code false} otherwise.
	 * 
	 * @see TabPopup
	 */
	private boolean openQuestion(String title, String message) {
		// On the FX thread the question popup is opened directly. From a worker thread, the popup
		// is posted to the FX thread and the caller blocks until the user answers.
		if (Platform.isFxApplicationThread()) {
			if (TabPopup.openQuestion(title, message, tabController) == TabPopupButtonType.YES)
				return true;
			return false;
		}

		AtomicBoolean result = new AtomicBoolean(false);
		Semaphore semaphore = new Semaphore(0);
		Platform.runLater(() -> {
			result.set(TabPopup.openQuestion(title, message, tabController) == TabPopupButtonType.YES);
			semaphore.release();
		});

		try {
			// If the thread is interrupted while waiting, result keeps its initial false value and
			// the question counts as declined.
			semaphore.acquire();
		} catch (InterruptedException e) {
			// Do nothing.
		}

		return result.get();
	}

	/**
	 * Starts the specified task.
	 * 
	 * @param task The task to start.
	 */
	private void startTask(Runnable task) {
		// Each step runs on its own plain thread. The Task's onSucceeded and onFailed handlers
		// still run on the FX thread, and they chain the next step.
		new Thread(task).start();
	}

	/**
	 * To be called when the process finished or fails.
	 */
	private void processFinished() {
		// This deletes the downloaded file system or backup, so it must only run once the profile
		// has been generated or the process has been abandoned.
		removeTempFSDir();
		actionInProgress = false;
		// The popup is closed only if it is still shown, since an earlier step may already have
		// closed it.
		if (progressPopup.isShown())
			progressPopup.close();
		parentController.hideLoadingBox();
	}

	//---------------------------------------------------------------------
	// Methods from 'ISaveProfileListener'
	//---------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.listeners.ISaveProfileListener#downloadModemFinished(boolean, boolean)
	 */
	@Override
	public void downloadModemFinished(boolean result, boolean canceled) {
		if (result)
			generateProfile();
		else {
			processFinished();
			openError(
					XStudioAddon.getBundle().getString("qa.device_snapshot.error.get_modem.title"),
					XStudioAddon.getBundle().getString("qa.device_snapshot.error.get_modem.desc"));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.listeners.ISaveProfileListener#profileGenerated(boolean, boolean, java.lang.String)
	 */
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#setDevice(com.pelviza.xstudio.app.models.DigiDevice)
	 */
	@Override
	public void setDevice(DigiDevice device) {
		super.setDevice(device);
		isXBeeProperty.set(device instanceof AbstractXBeeModule);
	}

	@Override
	public void profileGenerated(boolean success, boolean canceled, String info) {
		processFinished();

		// Show final message.
		if (success) {
			// If everything finished well inform the user.
			String title = XStudioAddon.getBundle().getString("profileeditor.save_success.title");
			String msg = MessageFormat.format(
					XStudioAddon.getBundle().getString("profileeditor.save_success.description"),
					info);
			// The user is reminded that secure files were left out of the profile.
			if (hasSecureFiles)
				msg = String.format("%s\n\n%s", msg,
						XStudioAddon.getBundle().getString("qa.device_snapshot.info.secure_files"));
			openInfo(title, msg);
		}

		parentController.hideLoadingBox();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#synchronizeSettings()
	 */
	@Override
	public void synchronizeSettings() {
		if (device instanceof AbstractXBeeModule) {
			// Get XBee module (of a local module) and firmware.
			if (device instanceof LocalXBeeModule)
				xbeeDevice = ((LocalXBeeModule)device).getXBeeDevice();
			try {
				deviceFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager()
						.getXBeeFirmware((AbstractXBeeModule)device).cloneFirmware();
			} catch (CloneNotSupportedException e) {
				// Do nothing.
			}
			if (deviceFirmware == null)
				return;

			// First check if we should show the attach modem componentes.
			CellularModemManager cellularModemManager = new CellularModemManager(deviceFirmware, null, new FirmwareUpdater(null, null, null, null), null);
			// The modem option is shown only for a local module when the firmware declares a modem
			// version, the device supports modem updates, at least one version is available, and
			// the modem firmware exists locally or on the server.
			boolean showModem = device instanceof LocalXBeeModule && deviceFirmware.getModemVersion() != null 
					&& CellularModemManager.supportsModemUpdate(xbeeDevice, deviceFirmware)
					&& XBeeAddon.getAvailableModemVersions(deviceFirmware, xbeeDevice).length > 0
					&& (cellularModemManager.modemFirmwareExists() || cellularModemManager.modemFirmwareExistsOnServer());
			showAttachModemControl(showModem);
			if (showModem) {
				// Fill supported versions.
				if (deviceFirmware.isModemVersionInRegexFormat()) {
					showModemComboControl(true);
					// With no versions to offer, the combo box is hidden and attaching the modem
					// is unchecked, so no modem is put in the profile.
					if (!populateModemVersionCombo()) {
						showModemComboControl(false);
						attachModemCheck.setSelected(false);
					}
					else if(modemComboBox.getItems().size() == 1) {
						showModemComboControl(false);
						modemLabel.setText(selectedModemVersion);
					}
				} else {
					showModemComboControl(false);
					selectedModemVersion = deviceFirmware.getModemVersion();
					modemLabel.setText(selectedModemVersion);
				}
				// This keeps selectedModemVersion equal to the combo box choice after the initial
				// selection.
				modemComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> selectedModemVersion = newValue);
			}

			// If the device does not support file system, do not show or select the format file system option.
			if (!device.getCapabilities().contains(AppCapability.FILESYSTEM)) {
				showFormatFSControl(false);
				showAttachFSControl(false);
			}
		}
	}

	public class GatewayProfileUpdateListener implements IGeneralProcessListener {
		boolean isStopped = false;

		@Override
		public void stopProcess() {
			isStopped = true;
		}

		@Override
		public boolean isStopped() {
			return isStopped;
		}

		@Override
		public void error(String title, String message) {
			openError(title, message);
		}

		@Override
		public void info(String title, String message) {
			openInfo(title, message);
		}

		@Override
		public boolean question(String question, String title) {
			// Every question raised during the gateway process is answered no.
			return false;
		}

		@Override
		public IPopupController getPopupController() {
			return tabController;
		}

		@Override
		public void setOutputStream(OutputStream outputStream) {

		}

		@Override
		public void newProgress(int progress) {
			// Progress reported by the gateway is forwarded directly as work done.
			progressPopup.getProgressListener().worked(progress);
		}

		@Override
		public void finishTask() {

		}

		@Override
		public void logLine(String line) {
			// While generating the backup, capture the backup file path from the output.
			if (isGenerateBackupStep) {
				// The first run of non-whitespace characters that starts with a slash is taken as
				// the backup path. For example, "Backup saved to /tmp/b1.bin" yields
				// "/tmp/b1.bin". Each later line that holds such a path overwrites the earlier
				// one.
				Pattern pattern = Pattern.compile("(/[^\\s]+)"); 
				Matcher matcher = pattern.matcher(line);
				if( matcher.find())
					backupGWPath = matcher.group(1);
			}
		}

		@Override
		public void startTask(String taskName) {
			progressPopup.getProgressListener().subTask(taskName);
		}
	}
}
