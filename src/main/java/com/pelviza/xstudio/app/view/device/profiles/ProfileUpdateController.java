/*
 * Lets the user pick an .xpro profile, parses it on a background thread, shows its contents, and
 * applies it to a local, remote or cloud module. The browse button calls handleLoadProfile, which
 * calls loadProfile; the loading thread fills xbeeProfile, xbeeFirmware and xbeeProfileFile and
 * then hands the detail labels to the JavaFX thread. handleStartClicked and setTopBarInfo read
 * xbeeFirmware and xbeeProfile, so a profile must be loaded before they run. startProcess picks an
 * updater by device type, resynchronizes the device when something changed, and then resets the
 * tab.
 */
package com.pelviza.xstudio.app.view.device.profiles;

import com.pelviza.efx.uicomponents.models.HyperlinkText;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;
import com.pelviza.xctung.xbee.operations.ProfileUpdater;
import com.pelviza.xctung.xbee.operations.RemoteProfileUpdater;
import com.pelviza.xstudio.app.FirmwareUpdateManager;
import com.pelviza.xstudio.app.ProfileUpdateManager;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.view.device.fwupdate.AbstractUpdateController;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

/**
 * This class represents the controller of XBee profile update tab.
 */
public class ProfileUpdateController extends AbstractUpdateController {
	
	/**
	 * loadProfileBox holds the browse controls and loadedProfileBox the profile details view;
	 * loadProfile and startProcess always set their visibility opposite to each other.
	 */
	@FXML private VBox loadProfileBox;
	@FXML private VBox loadedProfileBox;
	@FXML private TextField profilePathField;
	@FXML private Button browseButton;
	@FXML private Label createProfileLabel;
	@FXML private VBox loadingPane;
	@FXML private GridPane detailsGrid;
	@FXML private TextArea profileDescriptionArea;
	@FXML private Label fwVersionLabel;
	@FXML private Label hwVersionLabel;
	@FXML private Label flashPolicyLabel;
	@FXML private Label resetDefaultsLabel;
	@FXML private Label bootloaderVersionLabel;
	@FXML private Label modemVersionLabel;
	@FXML private Label hasFilesystemLabel;
	@FXML private Label formatFilesystemLabel;
	@FXML private Button viewProfileButton;
	
	// top bar info
	@FXML private Label protocolLabel;
	@FXML private Label firmwareLabel;
	@FXML private Label hardwareLabel;
	@FXML private ImageView settingsImage;
	@FXML private ImageView firmwareImage;
	@FXML private ImageView filesystemImage;
	@FXML private Label profileNameLabel;
	@FXML private Label profileDescriptionLabel;
	
	/**
	 * Written by the loading thread only after a parse succeeds, so a failed load leaves the
	 * previously loaded profile and its firmware in place.
	 */
	private XBeeProfile xbeeProfile;
	private XBeeFirmware xbeeFirmware;
	
	/**
	 * Kept after a successful parse so the editor button and the cloud update path use the same
	 * file whose contents were shown; loadProfile(null) clears only the UI, not this field.
	 */
	private File xbeeProfileFile;
	
	private ProfileUpdateManager profileUpdateManager;
	
	/**
	 * Nothing runs after initialization for this tab.
	 */
	@Override
	protected void executePostInitActions() {
		// Ignore
	}
	
	@FXML
	public void initialize() {
		// Controls are initialized before the placeholder label is swapped out below.
		initializeControls();
		
		// Get the profile update manager.
		profileUpdateManager = XStudioAddon.getProfileUpdateManager();
		
		// The create link opens the profile editor with a null file, which starts it with no
		// profile loaded.
		HyperlinkText createProfileText = new HyperlinkText(XStudioAddon.getBundle().getString("profileupdate.create_profile"));
		createProfileText.setTextAlignment(TextAlignment.CENTER);
		createProfileText.setOnLinkClicked(event -> WorkspaceManager.openProfileEditorTab(null));
		ObservableList<Node> boxChildren = loadProfileBox.getChildren();
		// Replaces the placeholder label at its own index so the link keeps its place in the
		// layout; createProfileLabel must be a child of loadProfileBox, or indexOf gives -1 and
		// set throws.
		boxChildren.set(loadProfileBox.getChildren().indexOf(createProfileLabel), createProfileText);
		
		// Add listeners
		browseButton.setOnAction((event) -> handleLoadProfile());
		// The lambda reads xbeeProfileFile at click time, so it always opens the most recently
		// loaded profile.
		viewProfileButton.setOnAction((event) -> WorkspaceManager.openProfileEditorTab(xbeeProfileFile));
	}
	
	/**
	 * Handles the 'load profile' event.
	 */
	@FXML
	private void handleLoadProfile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("profiles.chooser.select_profile"));
		// Starts browsing in the directory remembered from the last chooser use.
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		fileChooser.getExtensionFilters().addAll(
				// XPRO
				new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("profiles.chooser.filter_xpro"), "*.xpro"));
		// showOpenDialog returns null when the user cancels, which the check below turns into a
		// no-op.
		File selectedFile = fileChooser.showOpenDialog(browseButton.getScene().getWindow());
		
		if (selectedFile != null) {
			// The parent directory is stored so the next chooser opens where this file was found.
			GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
			loadProfile(selectedFile);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractUpdateController#handleStartClicked()
	 */
	@Override
	@FXML
	protected void handleStartClicked() {
		// Ensure the port is available if the device is an XBee module (local or remote).
		if (device instanceof XBeeModule && !canStartProcess(getSerialPortFromDevice(device)))
			return;
		
		// If the profile is compatible with the device, check the update preconditions.
		String devFwVersion = null;
		String devHwVersion = null;
		// Local and remote modules report versions through their XBee device, cloud modules
		// through their cloud device; any other type leaves both null.
		if (device instanceof XBeeModule) {
			devFwVersion = ((XBeeModule)device).getXBeeDevice().getFirmwareVersion();
			devHwVersion = ((XBeeModule)device).getXBeeDevice().getHardwareVersionString();
		} else if (device instanceof CloudXBeeModule) {
			devFwVersion = ((CloudXBeeModule)device).getCloudDevice().getFirmwareVersion();
			devHwVersion = ((CloudXBeeModule)device).getCloudDevice().getHardwareVersionString();
		}
		// When either version is unknown, all compatibility and precondition checks are skipped
		// and the start goes straight to the base class.
		if (devFwVersion != null && devHwVersion != null) {
			// Compatibility is a case-insensitive string compare, so a device hardware version of
			// "2b" matches a profile value of "2B".
			boolean compatible = devHwVersion.equalsIgnoreCase(xbeeFirmware.getHardwareVersion());
			// Decides whether this run will flash firmware, which drives both the incompatibility
			// handling and the precondition check.
			boolean flashFirmware = ProfileUpdateManager.isFlashRequired(xbeeProfile, xbeeFirmware, device);
			
			// An incompatible device blocks the update outright when firmware must be flashed;
			// without flashing, the user may still choose to go on.
			if (!compatible) {
				if (flashFirmware) {
					TabPopup.openError(
							XStudioAddon.getBundle().getString("profileupdate.error.not_compatible.title"),
							XStudioAddon.getBundle().getString("profileupdate.error.not_compatible.desc"),
							tabController);
					return;
				}
				TabPopupButtonType answer = TabPopup.openQuestion(
						XStudioAddon.getBundle().getString("profileupdate.error.not_compatible.title"),
						XStudioAddon.getBundle().getString("profileupdate.error.not_compatible.question"),
						tabController);
				// Closing the question or answering anything but YES cancels the start.
				if (answer != TabPopupButtonType.YES)
					return;
			}
			
			if (flashFirmware) {
				// Firmware preconditions are checked only when a flash is required, since a
				// settings-only profile does not touch the firmware.
				if (!FirmwareUpdateManager.checkUpdatePreconditions(device, xbeeFirmware, tabController, flashFirmware))
					return;
			}
		}
		
		// Only reached once every check above has passed or been skipped.
		super.handleStartClicked();
	}
	
	/**
	 * Method executed when the update process must start.
	 */
	@Override
	protected void startProcess() {
		// Get the port of the device.
		String port = null;
		// Cloud modules have no serial port, so port stays null and the release at the end is
		// skipped.
		if (device instanceof XBeeModule) {
			port = getSerialPortFromDevice(device);
		}

		// Marks the update as running until the flag is cleared after the result is shown.
		updateInProgress = true;
		boolean updateSuccess = false;
		boolean firmwareUpdated = false;
		// Created for every device type because resyncDevice logs through it, even though the
		// cloud update reports through its own listener.
		LocalUpdateListener updateListener = new LocalUpdateListener(tabController);
		if (device instanceof XBeeModule) {
			// Set this port busy.
			setPortBusy(port, true);
			if (device instanceof LocalXBeeModule) {
				// The local updater gets the base firmware looked up by the profile's firmware
				// file name from the firmwares manager.
				ProfileUpdater updater = new ProfileUpdater(
						((LocalXBeeModule)device).getXBeeDevice(),
						xbeeProfile, updateListener);
				// Get the base firmware from the resources manager.
				updater.setBaseFirmware(XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(xbeeProfile.getFirmwareFile()));
				// Update the XBee profile.
				updateSuccess = profileUpdateManager.updateProfile(updater);
				// Recorded separately so a device whose firmware changed is resynchronized even if
				// the overall update failed.
				firmwareUpdated = updater.firmwareUpdated();
			} else if (device instanceof RemoteXBeeModule) {
				// Gathers the XBee devices of every network node under the same local device that
				// is a remote module, and passes them to the remote updater.
				ObservableList<NetworkNode> nodes = XStudioAddon.getNetworkDevices(((RemoteXBeeModule)device).getLocalDevice());
				ArrayList networkNodes = new ArrayList<>(nodes.stream().filter(node -> node.getDigiDevice() instanceof RemoteXBeeModule)
						.map(node -> ((RemoteXBeeModule)node.getDigiDevice()).getXBeeDevice())
						.collect(Collectors.toList()));
				
				// Set the updater task.
				RemoteProfileUpdater updater = new RemoteProfileUpdater(
						((RemoteXBeeModule)device).getXBeeDevice(),
						xbeeProfile, networkNodes, updateListener);
				// Update the XBee profile.
				updateSuccess = profileUpdateManager.updateProfile(updater);
				// Same as the local branch: captures whether firmware was written, regardless of
				// the overall result.
				firmwareUpdated = updater.firmwareUpdated();
			}
		} else if (device instanceof CloudXBeeModule) {
			// The cloud path sends the profile file itself rather than the parsed profile object.
			updateSuccess = profileUpdateManager.updateProfile(((CloudXBeeModule)device).getCloudDevice(), xbeeProfileFile, new CloudUpdateListener());
		}

		// The &= lets a failed resync turn success into failure but never the reverse; for
		// example, a failed update with firmwareUpdated true still resyncs and stays failed.
		if (updateSuccess || firmwareUpdated)
			updateSuccess &= resyncDevice(device, updateListener);
		
		if (updateSuccess) {
			resultController.getProgressControl().setSuccess(XStudioAddon.getBundle().getString("fwupdate.update_success"));
			// After success the loaded profile details are cleared so the tab is ready for a new
			// file.
			loadProfile(null);
		} else {
			resultController.getProgressControl().setError(XStudioAddon.getBundle().getString("fwupdate.update_error"));
		}

		// Show back button and enable close tab.
		resultController.getBackButton().setDisable(false);
		updateInProgress = false;
		// On success the browse view returns; on failure the details stay visible so the same
		// profile can be retried.
		loadProfileBox.setVisible(updateSuccess);
		loadedProfileBox.setVisible(!updateSuccess);
		
		// Set this port available....
		if (port != null)
			setPortBusy(port, false);
	}
	
	/**
	 * Loads the given profile file in a background thread, or clears the
	 * loaded profile info if it is {@code null}.
	 * 
	 * @param xbeeProfileFile Profile file to load.
	 */
	private void loadProfile(File xbeeProfileFile) {
		// The clear path hides the details and start button but leaves the box visibility to the
		// caller, as startProcess sets it right after.
		if (xbeeProfileFile == null) {
			profilePathField.setText("");
			loadingPane.setVisible(false);
			detailsGrid.setVisible(false);
			startButton.setVisible(false);
			return;
		}
		
		// Browse is disabled while loading so a second load cannot start until the finally block
		// re-enables it.
		loadProfileBox.setVisible(false);
		loadedProfileBox.setVisible(true);
		browseButton.setDisable(true);
		loadingPane.setVisible(true);
		detailsGrid.setVisible(false);
		Thread loadingProfileThread = new Thread(() -> {
			// Each load extracts into a fresh subdirectory of the profile temp dir, named by the
			// current time in milliseconds.
			File parentFile = new File(XStudioAddon.PROFILE_TEMP_DIR+File.separator+System.currentTimeMillis());
			try {
				// Parsing runs off the JavaFX thread; the fields below are assigned only if it
				// returns without a ParsingException.
				xbeeProfile = ZIPProfileParser.parseProfile(xbeeProfileFile.getAbsolutePath(), parentFile);
				this.xbeeProfileFile = xbeeProfileFile;
				xbeeFirmware = xbeeProfile.getXBeeFirmware();
				
				// Control updates are posted to the JavaFX thread because JavaFX controls must
				// only be changed there.
				Platform.runLater(() -> {
					String yes = XStudioAddon.getBundle().getString("general.yes");
					String no = XStudioAddon.getBundle().getString("general.no");
					
					profilePathField.setText(xbeeProfileFile.getAbsolutePath());
					profileDescriptionArea.setText(xbeeProfile.getDescription());
					fwVersionLabel.setText(String.format("%s - %s - %s", xbeeFirmware.getProductName(), xbeeFirmware.getFunction(), xbeeFirmware.getFirmwareVersion()));
					hwVersionLabel.setText(xbeeFirmware.getHardwareVersion());
					flashPolicyLabel.setText(xbeeProfile.getFlashRadioFirmwareAction().getDescription());
					resetDefaultsLabel.setText(xbeeProfile.shouldResetSettings() ? yes : no);
					// The bootloader version is shown only when the profile actually includes a
					// bootloader; otherwise the empty text is used.
					bootloaderVersionLabel.setText(xbeeProfile.hasBootloader() ? xbeeFirmware.getBootloaderVersion() : XStudioAddon.getBundle().getString("general.empty"));
					modemVersionLabel.setText(getModemVersion(xbeeProfile, xbeeFirmware));
					// Reports a filesystem when the profile carries either a local or a remote
					// one.
					hasFilesystemLabel.setText((xbeeProfile.hasFileSystem() || xbeeProfile.hasRemoteFileSystem()) ? yes : no);
					formatFilesystemLabel.setText(xbeeProfile.shouldFormatFileSystem() ? yes : no);
					loadingPane.setVisible(false);
					detailsGrid.setVisible(true);
					startButton.setVisible(true);
				});
			} catch (ParsingException e) {
				Platform.runLater(() -> {
					// If an earlier profile is still loaded, its details and start button stay
					// visible after the error; on a first failed load both are hidden.
					boolean isLoaded = xbeeProfile != null;
					loadingPane.setVisible(false);
					detailsGrid.setVisible(isLoaded);
					startButton.setVisible(isLoaded);
					TabPopup.openError(XStudioAddon.getBundle().getString("profileupdate.error.invalid_profile"), e.getMessage(), tabController);
				});
				return;
			} finally {
				// The finally block runs on success, on the catch's return and on any other
				// exception, so browse is always re-enabled.
				Platform.runLater(() -> browseButton.setDisable(false));
			}
		});
		loadingProfileThread.start();
	}
	
	@Override
	protected void setTopBarInfo() {
		String protocolText = XStudioAddon.getBundle().getString("profileupdate.protocol.default");
		// The hardware version hex text is turned into bytes and then an int, for example "4A"
		// becomes 74, and combined with the firmware version to pick the protocol.
		XBeeProtocol protocol = XBeeProtocol.determineProtocol(
				HardwareVersion.get(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(xbeeFirmware.getHardwareVersion()))), xbeeFirmware.getFirmwareVersion());
		// A GENERIC result keeps the default protocol text instead of a short name.
		if (!protocol.equals(XBeeProtocol.GENERIC))
			protocolText = protocol.getShortName();
		protocolLabel.setText(protocolText);
		
		// Set the firmware and hardware info.
		firmwareLabel.setText(xbeeFirmware.getFirmwareVersion());
		hardwareLabel.setText(xbeeFirmware.getHardwareVersion());
		
		// Set the settings info.
		boolean settings = !xbeeProfile.getATSettings().isEmpty();
		// Content that the profile lacks is shown at half opacity, with a tooltip saying it is
		// absent.
		settingsImage.setOpacity(settings ? 1 : 0.5);
		String tooltip = XStudioAddon.getBundle().getString(settings ? "profileupdate.contents.settings" : "profileupdate.contents.no_settings");
		Tooltip.install(settingsImage, new Tooltip(tooltip));
		
		// Set the firmware update info.
		boolean firmwareUpdate = xbeeProfile.getFlashRadioFirmwareAction() != FlashFirmwareAction.DONT_FLASH;
		firmwareImage.setOpacity(firmwareUpdate ? 1 : 0.5);
		tooltip = XStudioAddon.getBundle().getString(firmwareUpdate ? "profileupdate.contents.firmware" : "profileupdate.contents.no_firmware");
		Tooltip.install(firmwareImage, new Tooltip(tooltip));
		
		// Set the filesystem info.
		boolean filesystem = xbeeProfile.hasFileSystem() || xbeeProfile.hasRemoteFileSystem();
		filesystemImage.setOpacity(filesystem ? 1 : 0.5);
		tooltip = XStudioAddon.getBundle().getString(filesystem ? "profileupdate.contents.filesystem" : "profileupdate.contents.no_filesystem");
		Tooltip.install(filesystemImage, new Tooltip(tooltip));
		
		// Set the profile name and description info.
		File profileFile = new File(xbeeProfile.getProfileFilePath());
		String profileName = profileFile.getName();
		// Drops the extension, so "sensor.xpro" shows as "sensor".
		profileName = profileName.substring(0, profileName.lastIndexOf("."));
		profileNameLabel.setText(profileName);
		String description = xbeeProfile.getDescription();
		boolean hasDescription = description != null && !description.isEmpty();
		// Without a description the name label spans both rows and the description label is
		// emptied.
		GridPane.setRowSpan(profileNameLabel, hasDescription ? 1 : 2);
		profileDescriptionLabel.setText(hasDescription ? description : "");
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractUpdateController#verifyDevice()
	 */
	@Override
	protected boolean verifyDevice(DigiDevice device) {
		// Only XBee modules (local or remote) and cloud modules can take a profile; any other
		// device is rejected.
		if (!(device instanceof XBeeModule) && !(device instanceof CloudXBeeModule)) {
			return false;
		}
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractUpdateController#showCloseMessage()
	 */
	@Override
	public boolean showCloseMessage() {
		// Informs the user with the profile update close message and always returns false.
		TabPopup.openInformation(
				XStudioAddon.getBundle().getString("close_tab.title"),
				XStudioAddon.getBundle().getString("close_tab.description.profile_update"),
				tabController);
		return false;
	}
	
	/**
	 * This tab never shares or closes the device connection and has no process to stop by port, so
	 * these all return false.
	 */
	@Override
	public boolean canShareDeviceConnection() {
		return false;
	}
	
	@Override
	public boolean canCloseDeviceConnection() {
		return false ;
	}
	
	@Override
	public boolean stopDeviceProcess(String port) {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractUpdateController#getAppCapability()
	 */
	@Override
	public AppCapability getAppCapability() {
		// Marks this tab as the profiles capability.
		return AppCapability.PROFILES;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractUpdateController#deviceUpdated()
	 */
	@Override
	protected void deviceUpdated() {
		// Ignore.
	}
	
	/**
	 * Returns the modem version of the given profile.
	 * 
	 * @param profile Profile to get the modem version from.
	 * @param fw Firmware of the profile.
	 * @return The modem version, or the empty text if it cannot be determined.
	 */
	private String getModemVersion(XBeeProfile profile, XBeeFirmware fw) {
		// Check the profile has cellular modem firmware.
		if (!profile.hasCellularModemFirmware())
			return XStudioAddon.getBundle().getString("general.empty");
		
		// If the XML does not have a regular expression format, return the XML version directly.
		if (!fw.isModemVersionInRegexFormat()) {
			// A plain (non-regex) modem version is returned exactly as stored in the firmware.
			return fw.getModemVersion();
		}
		
		// The modem version specified in the XML is a regular expression. Execute it to get the version.
		for (String modemFwName : profile.getAttachedModemFirmwarePaths()) {
			File modemFwFile = new File(modemFwName);
			String fwName = modemFwFile.getName();
			fwName = fwName.substring(0,  fwName.lastIndexOf("."));
			
			String pattern = fw.getModemVersion();
			// Names are expected to start with "fw_", so the pattern gets that prefix if it lacks
			// it.
			if (!pattern.startsWith("fw_")) pattern = "fw_" + pattern;
			
			// Pattern.matches needs the whole name to match; with pattern "1\.2\..*" and file
			// "fw_1.2.3.bin", "fw_1.2.3" matches and "1.2.3" is returned.
			if (Pattern.matches(pattern, fwName)) {
				return fwName.replace("fw_", "");
			}
		}
		// Reached when no attached modem firmware name matches the pattern.
		return XStudioAddon.getBundle().getString("general.empty");
	}
	
	/**
	 * Resync the given device.
	 * 
	 * @param device Device to re-synchronize.
	 * @param listener listener to show the progress to the user.
	 */
	private boolean resyncDevice(DigiDevice device, LocalUpdateListener listener) {
		// Devices that are not AbstractXBeeModule need no resync and count as success.
		if (!(device instanceof AbstractXBeeModule))
			return true;
		
		((AbstractXBeeModule)device).setShouldRefreshDeviceInfo(true);
		if (device instanceof LocalXBeeModule) {
			XStudioAddon.updateDevice(device);
		} else if (device instanceof RemoteXBeeModule) {
	    	// Resynchronize device
    		listener.beginTask(XStudioAddon.getBundle().getString("fwumanager.task.resynchronizing_remote"), -1);
    		listener.subTask("");
    		listener.addLogText(XStudioAddon.getBundle().getString("fwumanager.details.resynchronizing_remote"));
    		// A failed remote data refresh logs the error and purge lines and returns false, which
    		// makes startProcess report the update as failed.
    		if (!((RemoteXBeeModule)device).updateDeviceData(true)) {
    			listener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.error"));
    			listener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.error.purge"));
    			return false;
    		} else {
    			listener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.ok"));
    			// The remote device is pushed to updateDevice only after its data was refreshed
    			// successfully.
    			XStudioAddon.updateDevice(device);
    		}
		} else if (device instanceof CloudXBeeModule) {
			XStudioAddon.updateDevice(device);
		}
		// Local and cloud modules, and any other AbstractXBeeModule, are treated as resynchronized
		// once the refresh flag is set and any matching update has been issued.
		return true;
	}
}
