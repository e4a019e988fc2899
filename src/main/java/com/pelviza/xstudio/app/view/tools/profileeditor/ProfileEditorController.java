package com.pelviza.xstudio.app.view.tools.profileeditor;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.tools.MXIProfileParser;
import com.pelviza.xctung.firmware.tools.XMLProfileParser;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;
import com.pelviza.xctung.firmware.tools.ZIPProfileWriter;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.ISaveProfileListener;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;

public class ProfileEditorController extends AbstractPageController implements IValidationListener, ISaveProfileListener {

	public static final String FXML_CONFIGURATION = "/com/pelviza/xstudio/app/view/tools/profileeditor/ProfileConfigurationLayout.fxml";
	public static final String FXML_FIRMWARE = "/com/pelviza/xstudio/app/view/tools/profileeditor/ProfileFirmwareLayout.fxml";
	public static final String FXML_SETTINGS = "/com/pelviza/xstudio/app/view/tools/profileeditor/ProfileSettingsLayout.fxml";
	public static final String FXML_FILESYSTEM = "/com/pelviza/xstudio/app/view/tools/profileeditor/ProfileFilesystemLayout.fxml";
	public static final String FXML_SCRIPTS = "/com/pelviza/xstudio/app/view/tools/profileeditor/ProfileScriptsLayout.fxml";

	public static final String DEFAULT_NAME = "profile_%s.xpro";

	private static final String STYLE_TAB_PANE_HIDDEN = "nav-tab-pane-hidden";
	private static final String STYLE_STEP = "step";
	private static final String STYLE_CURRENT_STEP = "current-step";
	private static final String STYLE_STEP_NUMBER = "step-number";
	private static final String STYLE_STEP_TITLE = "step-title";
	private static final String STYLE_LINE = "line";

	public static final String EXTENSION_XPRO = "*.xpro";
	public static final String DEFAULT_GATEWAY_NAME = "profile_%s.gpro";
	public static final String EXTENSION_GPRO = "*.gpro";
	public static final String GATEWAY_PROFILE_DESCRIPTOR = "profile.properties";

	private static final int STEPS_RADIUS = 15;

	@FXML
	private Label errorLabel;
	@FXML
	private Label profilePathLabel;
	@FXML
	private MenuButton saveProfileButton;
	@FXML
	private HBox profileLocationBox;

	@FXML
	private VBox backgroundBox;
	@FXML
	private BorderPane editPane;
	@FXML
	private HBox stepsBox;
	@FXML
	private TabPane tabPane;

	@FXML
	private Tab configurationTab;
	@FXML
	private Tab firmwareTab;
	@FXML
	private Tab settingsTab;
	@FXML
	private Tab filesystemTab;
	@FXML
	private Tab scriptsTab;

	@FXML
	private AnchorPane configurationPane;
	@FXML
	private AnchorPane firmwarePane;
	@FXML
	private AnchorPane settingsPane;
	@FXML
	private AnchorPane filesystemPane;
	@FXML
	private AnchorPane scriptsPane;

	@FXML
	private ButtonBar buttonBar;
	@FXML
	private Button backButton;
	@FXML
	private Button nextButton;
	@FXML
	private Button finishButton;

	private GridPane stepsGrid;
	private ArrayList<Circle> stepCircles;

	private ProgressPopup progressPopup;

	private ProfileConfigurationController configurationController;
	private ProfileFirmwareController firmwareController;
	private ProfileSettingsController settingsController;
	private ProfileFilesystemController filesystemController;
	private ProfileScriptsController scriptsController;

	private ObjectProperty<XBeeProfile> loadedProfile = new SimpleObjectProperty<>();
	private BooleanProperty loadingProperty = new SimpleBooleanProperty(false);
	private BooleanProperty validProperty = new SimpleBooleanProperty(false);
	private BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);

	private XBeeFirmware currentFirmware;

	/**
	 * Initializes the controller class.
	 */
	@FXML
	private void initialize() {
		// Load configuration layout.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONFIGURATION));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node child = loader.load();
			configurationController = loader.getController();
			configurationController.setValidationListener(this);
			configurationPane.getChildren().add(child);
			// Anchor it to all sides.
			AnchorPane.setTopAnchor(child, 0.0d);
			AnchorPane.setRightAnchor(child, 0.0d);
			AnchorPane.setBottomAnchor(child, 0.0d);
			AnchorPane.setLeftAnchor(child, 0.0d);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Load firmware layout.
		loader = new FXMLLoader(getClass().getResource(FXML_FIRMWARE));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node child = loader.load();
			firmwareController = loader.getController();
			firmwareController.setValidationListener(this);
			firmwarePane.getChildren().add(child);
			// Anchor it to all sides.
			AnchorPane.setTopAnchor(child, 0.0d);
			AnchorPane.setRightAnchor(child, 0.0d);
			AnchorPane.setBottomAnchor(child, 0.0d);
			AnchorPane.setLeftAnchor(child, 0.0d);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Load settings layout.
		loader = new FXMLLoader(getClass().getResource(FXML_SETTINGS));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node child = loader.load();
			settingsController = loader.getController();
			settingsController.setValidationListener(this);
			settingsPane.getChildren().add(child);
			// Anchor it to all sides.
			AnchorPane.setTopAnchor(child, 0.0d);
			AnchorPane.setRightAnchor(child, 0.0d);
			AnchorPane.setBottomAnchor(child, 0.0d);
			AnchorPane.setLeftAnchor(child, 0.0d);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Load filesystem layout.
		loader = new FXMLLoader(getClass().getResource(FXML_FILESYSTEM));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node child = loader.load();
			filesystemController = loader.getController();
			filesystemController.setValidationListener(this);
			filesystemPane.getChildren().add(child);
			// Anchor it to all sides.
			AnchorPane.setTopAnchor(child, 0.0d);
			AnchorPane.setRightAnchor(child, 0.0d);
			AnchorPane.setBottomAnchor(child, 0.0d);
			AnchorPane.setLeftAnchor(child, 0.0d);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Load scripts layout.
		loader = new FXMLLoader(getClass().getResource(FXML_SCRIPTS));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node child = loader.load();
			scriptsController = loader.getController();
			scriptsController.setValidationListener(this);
			scriptsPane.getChildren().add(child);
			// Anchor it to all sides.
			AnchorPane.setTopAnchor(child, 0.0d);
			AnchorPane.setRightAnchor(child, 0.0d);
			AnchorPane.setBottomAnchor(child, 0.0d);
			AnchorPane.setLeftAnchor(child, 0.0d);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Initialize steps.
		initializeSteps();

		// Bind properties.
		saveProfileButton.disableProperty().bind(
				validProperty.not()
				.or(dirtyProperty.not())
				.or(loadedProfile.isNull()));

		// Visible only for non-empty text. updateButtonsStatus() disables Next while it is
		// visible.
		errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotNull().and(errorLabel.textProperty().isNotEmpty()));

		// The background placeholder appears only while the edit pane is hidden; the managed
		// binding keeps it from taking layout space otherwise.
		backgroundBox.visibleProperty().bind(editPane.visibleProperty().not());
		backgroundBox.managedProperty().bind(editPane.visibleProperty().not());

		// Consume up, down, left and right arrow keys if pressed to prevent changing tabs on arrow keys pressed.
		tabPane.addEventFilter(KeyEvent.ANY, (keyEvent) -> {
			KeyCode keyCode = keyEvent.getCode();
			// Tabs are changed only through the step buttons, so arrow keys are consumed before
			// the TabPane can switch tabs with them.
			if (EnumSet.of(KeyCode.UP, KeyCode.DOWN, KeyCode.LEFT, KeyCode.RIGHT).contains(keyCode)) {
				keyEvent.consume();
			}
		});

		// Add listener when user changes tab
		tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Revalidates so errorLabel shows the error of the newly selected tab.
			doValidate();
		});

		// With a loaded profile, the path box is shown and the wizard steps and button bar are
		// hidden. With none, the reverse holds.
		profileLocationBox.visibleProperty().bind(loadedProfile.isNotNull());
		profileLocationBox.managedProperty().bind(loadedProfile.isNotNull());
		stepsBox.visibleProperty().bind(loadedProfile.isNull());
		stepsBox.managedProperty().bind(loadedProfile.isNull());
		buttonBar.visibleProperty().bind(loadedProfile.isNull());
		buttonBar.managedProperty().bind(loadedProfile.isNull());

		updateButtonsStatus();
	}

	@FXML
	private void handleCreateNewProfile() {
		// Asks only when there are unsaved changes. If close() returns false, the action is
		// abandoned and the current edits stay.
		if (areThereUnsavedChanges())
			if (!close())
				return;
		// Style class lists accept duplicates, so the class is added only if absent.
		if (!tabPane.getStyleClass().contains(STYLE_TAB_PANE_HIDDEN))
			tabPane.getStyleClass().add(STYLE_TAB_PANE_HIDDEN);
		// A null profile marks new-profile mode, in which the step wizard and the Back/Next/Finish
		// bar are shown.
		loadedProfile.set(null);
		editPane.setVisible(true);

		resetAll();
		tabPane.getSelectionModel().select(0);
		doValidate();
	}

	@FXML
	private void handleLoadProfile() {
		if (areThereUnsavedChanges())
			if (!close())
				return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("profileeditor.load_profile.title"));
		// Set initial directory
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));

		// Set extension filter
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("profileeditor.load_profile.filter"), EXTENSION_XPRO));

		// Show dialog
		File file = fileChooser.showOpenDialog(profilePathLabel.getScene().getWindow());

		// If a file has been selected, store it as last used path and load the profile.
		if (file != null) {
			GeneralPreferencesManager.setLastFileChooserPath(file.getParent());
			loadProfile(file);
		}
	}

	@FXML
	private void handleSaveProfile() {
		saveProfileStep1(false);
	}

	@FXML
	private void handleSaveNewProfile() {
		saveProfileStep1(true);
	}

	@FXML
	private void handleBackButtonPressed() {
		// The index is read before selecting the other tab. Back is enabled only when an earlier
		// enabled tab exists, so currentIndex is at least 1 here.
		int currentIndex = tabPane.getSelectionModel().getSelectedIndex();
		Tab openTab = getTab(currentIndex, false);
		if (openTab != null) {
			tabPane.getSelectionModel().select(openTab);
		}
		updateButtonsStatus();
		stepCircles.get(currentIndex).getStyleClass().remove(STYLE_CURRENT_STEP);
		stepCircles.get(tabPane.getSelectionModel().getSelectedIndex()).getStyleClass().add(STYLE_CURRENT_STEP);
	}

	@FXML
	private void handleNextButtonPressed() {
		// Next is enabled only when a later enabled tab exists, so currentIndex + 1 is a valid
		// circle index.
		int currentIndex = tabPane.getSelectionModel().getSelectedIndex();
		Tab openTab = getTab(currentIndex, true);
		if (openTab != null) {
			tabPane.getSelectionModel().select(openTab);
		}
		updateButtonsStatus();
		stepCircles.get(currentIndex).getStyleClass().remove(STYLE_CURRENT_STEP);
		stepCircles.get(tabPane.getSelectionModel().getSelectedIndex()).getStyleClass().add(STYLE_CURRENT_STEP);
	}

	@FXML
	private void handleFinishButtonPressed() {
		saveProfileStep1(true);
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	@Override
	public boolean canClose() {
		return !areThereUnsavedChanges();
	}

	@Override
	public boolean showCloseMessage() {
		// Closing proceeds only on YES; any other answer keeps the page open.
		if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("profileeditor.question.unsaved.title"),
				XStudioAddon.getBundle().getString("profileeditor.question.unsaved.description"), tabController) == TabPopupButtonType.YES)
			return true;
		else
			return false;
	}

	@Override
	public void setTabController(TabController tabController) {
		// A sub-controller is null if its FXML failed to load in initialize(), so each one is
		// checked.
		super.setTabController(tabController);

		if (configurationController != null)
			configurationController.setTabController(tabController);
		if (firmwareController != null)
			firmwareController.setTabController(tabController);
		if (settingsController != null)
			settingsController.setTabController(tabController);
		if (filesystemController != null)
			filesystemController.setTabController(tabController);
		if (scriptsController != null)
			scriptsController.setTabController(tabController);
	}

	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	@Override
	public boolean stopDeviceProcess(String deviceProcessName) {
		return true;
	}

	@Override
	public AppCapability getAppCapability() {
		return AppCapability.PROFILE_EDITOR;
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	@Override
	public void validate() {
		// Only a loaded profile can become dirty. A new profile counts as unsaved through
		// areThereUnsavedChanges() while the edit pane is visible.
		dirtyProperty.set(loadedProfile.get() != null);
		doValidate();
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	@Override
	public void downloadModemFinished(boolean success, boolean saveNew) {
		// On a failed download the modem attachment is switched off and the save stops; the user
		// has to save again.
		if (!success)
			firmwareController.setAttachModemFirmware(false);
		else
			saveProfileStep2(saveNew);
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	@Override
	public void profileGenerated(boolean success, boolean loadAfterSave, String pathToNewProfile) {
		// The new file is reloaded only after Save As or a first save. The dirty flag is cleared
		// only when the save succeeded.
		if (success && loadAfterSave) {
			TabPopup.openInformation(XStudioAddon.getBundle().getString("profileeditor.save_success.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.save_success.description"), pathToNewProfile),
					tabController);
			loadProfile(new File(pathToNewProfile));
		}
		if (success)
			dirtyProperty.set(false);
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	public void loadProfile(File file) {
		// The popup is kept in a field so the load task can close it when it succeeds or fails.
		progressPopup = new ProgressPopup(tabController, true);
		progressPopup.show();
		progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("profileeditor.task.loading_profile"), -1);
		ProfileEditorController.startTask(createLoadProfileTask(file));
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	/**
	 * Downloads the modem firmware for the provided radio firmware if it is a Cellular firmware and modem firmware needs to be
	 * downloaded.
	 *
	 * @param saveNew Boolean indicating whether the profile needs to be stored in another location.
	 * @param firmware The radio firmware to download the modem binaries for.
	 * @param attachModem Boolean indicating whether the modem firmware needs to be downloaded.
	 * @param modemVersionRegex (Optional) Version String in regex to get only a specific modem version. Required if the provided
	 *            firmware modem version is in regex format.
	 * @param modemProgressPopup The progress popup to show modem download progress, {@code null} if it needs to be created here.
	 * @param tabController The tab controller to show the popup in.
	 * @param listener The listener to notify when the modem firmware has been downloaded.
	 * @return {@code True} if downloading the modem firmware has started and must be waited for to continue the profile saving
	 *         process. {@code False} otherwise.
	 */
	public static boolean downloadModemFirmware(boolean saveNew, XBeeFirmware firmware, boolean attachModem, String modemVersionRegex,
			ProgressPopup modemProgressPopup, TabController tabController, ISaveProfileListener listener) {
		// Returns true only for Cellular firmware with attachModem set whose modem files are not
		// yet present. The caller then waits for downloadModemFinished before saving.
		XBeeProtocol protocol = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getFirmwareProtocol(firmware);

		if (protocol == XBeeProtocol.CELLULAR && attachModem) {
			if (modemProgressPopup == null)
				modemProgressPopup = new ProgressPopup(tabController, true);
			modemProgressPopup.getProgressListener()
					.beginTask(XStudioAddon.getBundle().getString("profileeditor.task.downloading_modem_fw"), -1);
			FirmwareUpdater updater = new FirmwareUpdater(null, null, null, modemProgressPopup.getProgressListener());
			if (firmware.isModemVersionInRegexFormat() && modemVersionRegex != null)
				updater.setModemVersionName(modemVersionRegex);
			CellularModemManager cellularModemManager = new CellularModemManager(firmware, null, updater,
					modemProgressPopup.getProgressListener());

			// If the modem files already exist, nothing is downloaded and the caller saves
			// directly.
			if (!cellularModemManager.modemFirmwareExists()) {
				// The caller's popup may already be visible, so it is shown only if needed.
				if (!modemProgressPopup.isShown())
					modemProgressPopup.show();
				ProfileEditorController.startTask(createDownloadModemFirmwareTask(cellularModemManager, modemProgressPopup, saveNew,
						tabController, listener));
				return true;
			}
		}

		return false;
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	/**
	 * Generates an XPRO profile (.xpro file) with the given configuration and saves it in the specified location.
	 *
	 * @param saveNew If a new profile needs to be saved.
	 * @param description The description of the profile, could be {@code null} if none.
	 * @param firmware The firmware applied to the profile. Cannot be {@code null}.
	 * @param flashFwAction The action for flashing the firmware. Cannot be {@code null}.
	 * @param attachModem Whether the modem firmware is attached or not.
	 * @param modemVersionRegex (Optional) Version String in regex to get only a specific modem version. Required if the provided
	 *            firmware modem version is in regex format.
	 * @param settings The list of configured settings in the profile. Could be {@code null} if none.
	 * @param resetSettings The flag to reset settings factory default.
	 * @param formatFileSystem The flag to format firmware file system.
	 * @param localFsPath Path to the local file system folder. Could be {@code null} if none.
	 * @param remoteFsPath Path to the remote file system folder. Could be {@code null} if none.
	 * @param preScriptCommand The command of the pre-script. Could be {@code null} if none.
	 * @param preScriptTimeout The timeout to wait for pre-script finish.
	 * @param preScriptPath The path to the pre-script file. Could be empty or {@code null} if none.
	 * @param postScriptCommand The command of the post-script. Could be {@code null} if none.
	 * @param postScriptTimeout The timeout to wait for post-script finish.
	 * @param postScriptPath The path to the post-script file. Could be empty or {@code null} if none.
	 * @param secureFiles The remote file system secure files.
	 * @param currentProfilePath The currently loaded profile. If {@code saveNew} is {@code false}, this value will be used as the
	 *            path to the destination profile. Could be empty or {@code null} if none.
	 * @param progressPopup The caller's progress popup; the saving process shows its own popup.
	 * @param tabController The main tab controller to obtain the main window.
	 * @param listener The listener to call when all operations are finished.
	 */
	public static void generateAndSaveProfile(boolean saveNew, String description, XBeeFirmware firmware,
			FlashFirmwareAction flashFwAction, boolean attachModem, String modemVersionRegex,
			List<AbstractXBeeSetting> settings, boolean resetSettings, boolean formatFileSystem,
			String localFsPath, String remoteFsPath,
			String preScriptCommand, String preScriptTimeout, String preScriptPath,
			String postScriptCommand, String postScriptTimeout, String postScriptPath,
			List<String> secureFiles,
			String currentProfilePath,
			ProgressPopup progressPopup, TabController tabController, ISaveProfileListener listener) {

		// The user picks a destination on Save As, or when there is no current path yet, i.e. a
		// new profile. Only in those cases is the saved file loaded back afterwards.
		boolean loadAfterSave = saveNew || currentProfilePath == null;

		XBeeProtocol protocol = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getFirmwareProtocol(firmware);

		// Let user select a path to store the profile.
		String pathToStore = currentProfilePath;
		if (loadAfterSave) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(XStudioAddon.getBundle().getString("profileeditor.save_profile.title"));
			// Set initial directory
			fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
			// Set default name.
			fileChooser.setInitialFileName(String.format(DEFAULT_NAME, firmware.getFirmwareVersion()));
			// Set extension filter
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(
							XStudioAddon.getBundle().getString("profileeditor.load_profile.filter"), EXTENSION_XPRO));
			// Cancelling the chooser ends the save with nothing written and no listener call.
			File selectedFile = fileChooser
					.showSaveDialog(XStudioAddon.getMainStage().getOwner());
			if (selectedFile != null) {
				GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
				pathToStore = selectedFile.getAbsolutePath();
			} else
				return;
		}

		// Extract definition file relative (to firmwares directory) path.
		String fwDefinitionFile = firmware.getDefinitionFileLocation();
		// Strips the firmwares directory so the profile stores a path relative to it. For example,
		// "/fw/xb3/def.xml" with a firmwares dir of "/fw/" becomes "xb3/def.xml". replace()
		// removes every occurrence, not only a leading one.
		String firmwaresDir = XStudioAddon.sanitizeFirmwareDirPath();
		fwDefinitionFile = fwDefinitionFile.replace("\\", "/").replace(firmwaresDir, "");
		// The stored definition path must be non-empty and end in ".xml" (any case); otherwise an
		// error popup is shown and nothing is saved.
		if (fwDefinitionFile == null || fwDefinitionFile.length() == 0 || !fwDefinitionFile.toLowerCase().endsWith(".xml")) {
			TabPopup.openError(XStudioAddon.getBundle().getString("profileeditor.error.save.title"),
					XStudioAddon.getBundle().getString("profileeditor.error.save.invalid_description_file"),
					tabController);
			return;
		}

		XBeeProfile generatedProfile = new XBeeProfile(fwDefinitionFile);
		// Generated profiles are always written as profile version 1.
		generatedProfile.setProfileVersion(1);
		generatedProfile.setFlashRadioFirmwareAction(flashFwAction);
		generatedProfile.setShouldResetSettings(resetSettings);
		generatedProfile.setShouldFormatFileSystem(formatFileSystem);

		// Firmware binaries and the bootloader are attached only for actions that may flash. Other
		// actions leave them out of the profile.
		if (flashFwAction == FlashFirmwareAction.FLASH_ALWAYS || flashFwAction == FlashFirmwareAction.FLASH_DIFFERENT) {
			// Populate the paths for bin/hex firmwares attached to the profile.
			List<String> standardFirmwaresBins = firmware.getFirmwareBinariesPaths();
			List<String> binPaths = new ArrayList<>();
			for (String path : standardFirmwaresBins)
				binPaths.add(path.replace("\\", "/").replace(firmwaresDir, ""));
			// An empty list is not set, leaving the profile's attached binaries unset.
			if (binPaths.size() > 0)
				generatedProfile.setAttachedFirmwareBinariesPaths(binPaths);
			// Attach bootloader if available.
			XBee3BootloaderType bootloaderType = XBeeAddon.getBootloaderType(firmware);
			String bootloaderFile = firmware.getBootloaderFileName(bootloaderType);
			if (bootloaderFile != null) {
				String bootlaoderPath = firmware.getBootloaderFilePath(bootloaderType);
				if (bootlaoderPath != null)
					generatedProfile.setAttachedBootloaderPath(bootlaoderPath.replace("\\", "/").replace(firmwaresDir, ""));
			}
		}

		generatedProfile.setDescription(description);

		// Modem paths are attached whenever attachModem is set, but the regex modem version name
		// is stored only for Cellular firmware.
		if (attachModem) {
			CellularModemManager cellularModemManager;
			// This updater has no progress listener. It only carries the modem version name so the
			// manager resolves the matching files.
			FirmwareUpdater updater = new FirmwareUpdater(null, null, null, null);
			if (firmware.isModemVersionInRegexFormat() && modemVersionRegex != null)
				updater.setModemVersionName(modemVersionRegex);
			cellularModemManager = new CellularModemManager(firmware, null, updater, null);

			// Associate modem firmware paths.
			List<File> modemFirmwares = cellularModemManager.getModemFirmwareFiles();
			ArrayList<String> modemFirmwaresPaths = new ArrayList<>();
			for (File modemFile : modemFirmwares)
				modemFirmwaresPaths.add(modemFile.getPath().replace("\\", "/").replace(firmwaresDir, ""));

			List<File> bootloaderFirmware = cellularModemManager.getBootloaderFirmwareFiles();
			ArrayList<String> modemBootloaderFirmwaresPaths = new ArrayList<>();
			for (File modemFile : bootloaderFirmware)
				modemBootloaderFirmwaresPaths.add(modemFile.getPath().replace("\\", "/").replace(firmwaresDir, ""));

			// Set them into the profile.
			if (!modemFirmwaresPaths.isEmpty())
				generatedProfile.setAttachedModemFirmwarePaths(modemFirmwaresPaths);
			if (!modemBootloaderFirmwaresPaths.isEmpty())
				generatedProfile.setAttachedModemBootloaderPaths(modemBootloaderFirmwaresPaths);

			// Set Cellular version name.
			if (protocol == XBeeProtocol.CELLULAR && firmware.isModemVersionInRegexFormat() && modemVersionRegex != null)
				generatedProfile.setModemVersionName(modemVersionRegex);
		}

		generatedProfile.setAttachedFileSystemPath(localFsPath);
		generatedProfile.setFileSystemSecureFiles(secureFiles);
		generatedProfile.setAttachedRemoteFileSystemPath(remoteFsPath);

		generatedProfile.setPreScriptCommand(preScriptCommand);
		generatedProfile.setPostScriptCommand(postScriptCommand);

		generatedProfile.setPreScriptTimeout(preScriptTimeout);
		generatedProfile.setPostScriptTimeout(postScriptTimeout);

		generatedProfile.setAttachedPreScriptPath(preScriptPath);
		generatedProfile.setAttachedPostScriptPath(postScriptPath);

		// Set AT settings into the profile.
		if (settings != null) {
			// Buttons and not-applicable settings carry no value to save.
			for (AbstractXBeeSetting setting : settings) {
				// Do not save buttons and not applicable settings.
				if (setting instanceof XBeeSettingButton || setting instanceof XBeeSettingNoControl)
					continue;
				XBeeProfileSetting profileSetting = new XBeeProfileSetting(setting.getATCommand(), setting.isCustomDefault());
				// Network profile IDs are 1-based: a setting with 3 networks stores values for IDs
				// 1, 2 and 3.
				for (int i = 0; i < setting.getNumberOfNetworks(); i++) {
					int profileId = i + 1;
					profileSetting.setValue(setting.getCurrentValue(profileId), profileId);
				}
				generatedProfile.addATSetting(profileSetting);
			}
		}

		// Create and show the progress popup.
		ProgressPopup savePopup = new ProgressPopup(tabController, true);
		savePopup.show();
		savePopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("profileeditor.task.saving_profile"), -1);

		// Runs on a new thread; the outcome reaches the caller only through
		// listener.profileGenerated.
		ProfileEditorController.startTask(createSaveProfileTask(generatedProfile, pathToStore, loadAfterSave, tabController, savePopup, listener));
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	private void doValidate() {
		boolean valid = true;
		String error = null;

		// First, find if the page that is being shown has an error for prioritizing it.
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();

		String configurationError = configurationController.getValidationError();
		// Each tab must define a graphic in its FXML; getGraphic() is used here without a null
		// check.
		configurationTab.getGraphic().setVisible(configurationError != null);
		valid &= configurationError == null;
		if (error == null && Objects.equals(selectedTab, configurationTab))
			error = configurationError;

		String firmwareError = firmwareController.getValidationError();
		firmwareTab.getGraphic().setVisible(firmwareError != null);
		valid &= firmwareError == null;
		if (error == null && Objects.equals(selectedTab, firmwareTab))
			error = firmwareError;

		String filesystemError = filesystemController.getValidationError();
		filesystemTab.getGraphic().setVisible(filesystemError != null);
		valid &= filesystemError == null;
		if (error == null && Objects.equals(selectedTab, filesystemTab))
			error = filesystemError;

		String scriptsError = scriptsController.getValidationError();
		scriptsTab.getGraphic().setVisible(scriptsError != null);
		valid &= scriptsError == null;
		if (error == null && Objects.equals(selectedTab, scriptsTab))
			error = scriptsError;

		// Reload the settings in the background if the selected firmware has changed.
		XBeeFirmware selectedFirmware = firmwareController.getSelectedFirmware();
		// The settings are reloaded only when the selected firmware differs from currentFirmware.
		// currentFirmware is updated at once, so repeated validations while the load runs do not
		// start another load. A null selection leaves the previous currentFirmware in place.
		if (selectedFirmware != null) {
			if (!Objects.equals(currentFirmware, selectedFirmware)) {
				ProfileEditorController.startTask(createLoadFirmwareTask(selectedFirmware));
			}
			currentFirmware = selectedFirmware;
		}

		// Update remote file system control visibility depending on firmware.
		if (selectedFirmware != null)
			filesystemController.updateRemoteFsControlVisibility(selectedFirmware);

		// Settings depend on a valid firmware, so the tab stays disabled while the firmware page
		// has an error. getTab() skips disabled tabs, so Back and Next jump over it.
		settingsTab.setDisable(firmwareError != null);

		validProperty.set(valid);
		final String finalError = error;
		// The label text is set later on the FX thread. updateButtonsStatus below queues its own
		// runLater after this one, and queued runnables run in order, so its
		// errorLabel.isVisible() check sees the new error text.
		Platform.runLater(() -> errorLabel.setText(finalError));
		updateButtonsStatus();
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	private XBeeProfile getProfile(String filePath) throws ParsingException {
		// Clear the temp folder.
		FileUtils.delete(XBeeProfile.PROFILE_TEMP_DIR_LOAD);
		XBeeProfile profile = null;
		String parseException = null;

		try {
			// Picks the parser by extension, in any case: ".pro", ".xml" or ".xpro". Any other
			// extension is reported as not a profile.
			if (filePath.toLowerCase().endsWith(".pro"))
				profile = MXIProfileParser.parseProfile(filePath);
			else if (filePath.toLowerCase().endsWith(".xml"))
				profile = XMLProfileParser.parseProfile(filePath);
			else if (filePath.toLowerCase().endsWith(".xpro"))
				profile = ZIPProfileParser.parseProfile(filePath);
			else
				parseException = XStudioAddon.getBundle().getString("profileeditor.error.not_profile");
		} catch (ParsingException e) {
			parseException = MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.error.parsing_exception"), e.getMessage());
		}

		// A parser returning null without throwing still produces an error. The method either
		// returns a non-null profile or throws.
		if (profile == null && parseException == null)
			parseException = MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.error.parsing_exception"),
					XStudioAddon.getBundle().getString("profileeditor.error.parsing_generic"));

		if (parseException != null)
			throw new ParsingException(parseException);
		return profile;
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	private void saveProfileStep1(boolean saveNew) {
		// Download and save modem firmware if there is an attached modem.
		boolean startedDownloadingModem = downloadModemFirmware(saveNew, firmwareController.getSelectedFirmware(), firmwareController
				.getAttachModemFirmware(), firmwareController.getModemVersionName(), progressPopup, tabController, this);

		// If no modem is being downloaded, start saving it.
		if (!startedDownloadingModem)
			saveProfileStep2(saveNew);
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	private void saveProfileStep2(boolean saveNew) {
		generateAndSaveProfile(saveNew, configurationController.getDescription(), firmwareController.getSelectedFirmware(),
				firmwareController.getFlashFirmwareAction(), firmwareController.getAttachModemFirmware(),
				firmwareController.getModemVersionName(), settingsController.getSelectedSettings(), settingsController
				.getResetFactoryDefaults(), filesystemController.getFormatFilesystem(), filesystemController.getLocalFilesystemPath(),
				filesystemController.getRemoteFilesystemPath(),
				scriptsController.getPreScriptCommand(), scriptsController.getPreScriptTimeout(), scriptsController.getPreScriptPath(),
				scriptsController.getPostScriptCommand(), scriptsController.getPostScriptTimeout(), scriptsController.getPostScriptPath(),
				filesystemController.getFileSystemSecureFiles(),
				loadedProfile.get() != null ? loadedProfile.get().getProfileFilePath() : null,
						progressPopup,
				tabController, this);
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	/**
	 * Updates the status of the position navigation buttons, depending on the current tab position.
	 */
	private void updateButtonsStatus() {
		// The index is captured now, and the button states are applied on the FX thread. Next is
		// blocked while an error shows. Finish is enabled only when no enabled tab follows and all
		// pages are valid.
		int currentIndex = tabPane.getSelectionModel().getSelectedIndex();
		Platform.runLater(() -> {
			backButton.setDisable(getTab(currentIndex, false) == null);
			boolean nextAvailable = getTab(currentIndex, true) != null;
			nextButton.setDisable(!nextAvailable || errorLabel.isVisible());
			finishButton.setDisable(nextAvailable || !validProperty.get());
		});
	}

	/**
	 * Returns the next (or previous if isForward is false) enabled Tab, or {@code null} if there is none.
	 */
	private Tab getTab(int currentTabIndex, boolean isForward) {
		// Steps one tab at a time and skips disabled tabs, returning null past either end. For
		// example, with five tabs and Settings (index 2) disabled, going forward from index 1
		// returns index 3. Going back from index 0 returns null.
		int selectedIndex = currentTabIndex + (isForward ? 1 : -1);
		if ((isForward && selectedIndex >= tabPane.getTabs().size()) || (!isForward && selectedIndex < 0))
			return null;
		while ((isForward && selectedIndex < tabPane.getTabs().size()) || (!isForward && selectedIndex >= 0)) {
			Tab tab = tabPane.getTabs().get(selectedIndex);
			if (tab != null && !tab.isDisable()) {
				return tab;
			}
			selectedIndex += isForward ? 1 : -1;
		}
		return null;
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	private void resetAll() {
		configurationController.resetControl();
		// Clearing currentFirmware makes the next doValidate() reload settings for whatever
		// firmware is selected.
		firmwareController.resetControl();
		settingsController.resetControl();
		filesystemController.resetControl();
		scriptsController.resetControl();

		currentFirmware = null;

		// Steps circles.
		for (Circle stepCircle : stepCircles)
			stepCircle.getStyleClass().remove(STYLE_CURRENT_STEP);
		// The first step is marked current to match selecting tab 0.
		stepCircles.get(0).getStyleClass().add(STYLE_CURRENT_STEP);
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	/**
	 * Creates a task to load the profile in the provided file and updates the UI.
	 *
	 * @param file The file to load.
	 *
	 * @return The loading profile task.
	 */
	private Task<Void> createLoadProfileTask(File file) {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				loadingProperty.set(true);

				final XBeeProfile profile;
				try {
					// If parsing throws, loadedProfile keeps its previous value. The error is
					// shown and the exception is rethrown, so the task ends as failed.
					profile = getProfile(file.getAbsolutePath());
					// Matching currentFirmware to the profile's firmware means the next
					// doValidate() starts a settings reload only if the firmware selection differs
					// from it.
					currentFirmware = profile.getXBeeFirmware();
				} catch (Exception e) {
					e.printStackTrace();
					Platform.runLater(() -> TabPopup.openError(XStudioAddon.getBundle().getString("profileeditor.error.load.title"),
							e.getMessage(), tabController));
					throw e;
				}

				// The sub-controllers update UI nodes, so they are filled on the FX thread, not on
				// the task thread.
				Platform.runLater(() -> {
					loadedProfile.set(profile);
					configurationController.load(loadedProfile.get());
					firmwareController.load(loadedProfile.get());
					settingsController.load(loadedProfile.get());
					filesystemController.load(loadedProfile.get());
					scriptsController.load(loadedProfile.get());
				});
				return null;
			}
		};
		task.setOnSucceeded(e -> {
			// validate() sets dirty to true because a profile is now loaded, so it is cleared
			// right after. It is cleared again through runLater, after events already queued on
			// the FX thread, such as validation callbacks from the sub-controller loads.
			validate();
			dirtyProperty.set(false);
			Platform.runLater(() -> dirtyProperty.set(false));
			profilePathLabel.setText(file.getAbsolutePath());
			tabPane.getStyleClass().remove(STYLE_TAB_PANE_HIDDEN);
			editPane.setVisible(true);
			progressPopup.close();
			loadingProperty.set(false);
			tabPane.getSelectionModel().select(0);
		});
		task.setOnFailed(e -> {
			progressPopup.close();
			loadingProperty.set(false);
		});
		return task;
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	/**
	 * Creates a task that populates the provided firmware content and sets it into the settings controller.
	 *
	 * @param firmware The firmware to load.
	 * @return The firmware loading task.
	 */
	private Task<Void> createLoadFirmwareTask(XBeeFirmware firmware) {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Contents are filled only once per firmware. A parsing failure is only printed,
				// and the firmware is still passed to the settings page.
				if (!firmware.isInitialized()) {
					try {
						firmware.fillContents();
					} catch (ParsingException e) {
						e.printStackTrace();
					}
				}
				// This call runs on the task thread, not the FX thread.
				settingsController.setXBeeFirmware(firmware, null, true);
				return null;
			}
		};
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	private boolean areThereUnsavedChanges() {
		// Unsaved means either edits to a loaded profile, or a new profile being edited that has
		// never been saved.
		return dirtyProperty.get() || (loadedProfile.get() == null && editPane.isVisible());
	}

	/**
	 * Row 0 holds the circles and lines; row 1 holds the step titles.
	 */
	private void initializeSteps() {
		stepsGrid = new GridPane();

		RowConstraints rowConstraint = new RowConstraints();
		RowConstraints rowConstraintSteps = new RowConstraints();
		stepsGrid.getRowConstraints().addAll(rowConstraint, rowConstraintSteps);

		stepsBox.getChildren().add(stepsGrid);

		int number = 1;
		stepCircles = new ArrayList<>();

		// Configuration.
		createCircle(number, XStudioAddon.getBundle().getString("profileeditor.configuration"), true);
		createLine();
		// Firmware.
		number++;
		createCircle(number, XStudioAddon.getBundle().getString("profileeditor.firmware"), false);
		createLine();
		// Settings
		number++;
		createCircle(number, XStudioAddon.getBundle().getString("profileeditor.settings"), false);
		createLine();
		// Filesystem
		number++;
		createCircle(number, XStudioAddon.getBundle().getString("profileeditor.filesystem"), false);
		createLine();
		// Scripts
		number++;
		createCircle(number, XStudioAddon.getBundle().getString("profileeditor.scripts"), false);
	}

	/**
	 * Creates a new step.
	 *
	 * @param number The number shown inside the step circle.
	 * @param name The title shown below the step circle.
	 * @param isEnabled Whether the step is marked as the current one.
	 */
	private void createCircle(int number, String name, boolean isEnabled) {
		// Each step adds three columns: 30 (twice STEPS_RADIUS), flexible, 30. The circle goes in
		// the middle column and the title spans all three in row 1. The first step uses columns 0
		// to 2, with the circle in column 1.
		Circle circle = new Circle(STEPS_RADIUS);
		circle.getStyleClass().add(STYLE_STEP);
		if (isEnabled)
			circle.getStyleClass().add(STYLE_CURRENT_STEP);
		stepCircles.add(circle);

		Label number_label = new Label(String.valueOf(number));
		number_label.getStyleClass().add(STYLE_STEP_NUMBER);

		StackPane circleNumber = new StackPane(circle, number_label);

		Label activeSteap = new Label(name);
		activeSteap.getStyleClass().add(STYLE_STEP_TITLE);

		ColumnConstraints column = new ColumnConstraints(STEPS_RADIUS * 2);
		ColumnConstraints columnBetweenImage = new ColumnConstraints();
		ColumnConstraints columnBetweenLabel = new ColumnConstraints(STEPS_RADIUS * 2);
		stepsGrid.getColumnConstraints().addAll(column, columnBetweenImage, columnBetweenLabel);

		int colNumber = stepsGrid.getColumnConstraints().size();
		stepsGrid.add(circleNumber, colNumber - 2, 0);
		stepsGrid.add(activeSteap, colNumber - 3, 1, 3, 1);
		GridPane.setHalignment(activeSteap, HPos.CENTER);
	}

	/**
	 * Creates a line connecting two steps.
	 */
	private void createLine() {
		// Create line between images.
		Line line = new Line();
		// Line length in pixels between two step circles.
		double width = 60;
		line.setEndX(width);
		line.getStyleClass().add(STYLE_LINE);
		ColumnConstraints columnConstraintsLine = new ColumnConstraints();
		// Adds one gap column and spans the line over three columns starting at size - 2. After
		// the first step (columns 0 to 2) the gap is column 3 and the line covers columns 2 to 4.
		// That reaches into the next step's first column, whose circle lands in column 5.
		stepsGrid.getColumnConstraints().add(columnConstraintsLine);
		stepsGrid.add(line, stepsGrid.getColumnConstraints().size() - 2, 0, 3, 1);
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	private static Task<String> createSaveProfileTask(XBeeProfile xbeeProfile, String destPath, boolean loadAfterSave, TabController tabController, ProgressPopup popup, ISaveProfileListener listener) {
		Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {
				// The writer's result is an error message, or null on success.
				return ZIPProfileWriter.writeXPROProfile(xbeeProfile, new File(destPath), XStudioAddon.getFirmwaresDirPath());
			}
		};
		task.setOnSucceeded(e -> {
			popup.close();
			try {
				// The task has already finished here, so get() returns at once.
				String error = task.get();
				if (error != null) {
					TabPopup.openError(XStudioAddon.getBundle().getString("profileeditor.error.save.title"), MessageFormat.format(
							XStudioAddon.getBundle().getString("profileeditor.error.save.could_not_save"), error), tabController);
					// On a write error the listener gets false, so the caller neither reloads
					// nor clears its dirty flag.
					if (listener != null) {
						listener.profileGenerated(false, loadAfterSave, destPath);
					}
					return;
				}
				if (listener != null) {
					listener.profileGenerated(true, loadAfterSave, destPath);
				}
			} catch (InterruptedException | ExecutionException e1) {
				e1.printStackTrace();
			}
		});
		// A thrown exception closes the popup and reports failure to the listener without an error
		// popup.
		task.setOnFailed(e -> {
			popup.close();
			if (listener != null) {
				listener.profileGenerated(false, loadAfterSave, destPath);
			}
		});
		return task;
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	/**
	 * Creates a task that downloads the modem firmware with the provided modem manager.
	 *
	 * @param cellularModemManager The Cellular modem manager to launch the firmware download.
	 * @param progressPopup The popup to close when the operation finishes.
	 * @param saveNew Boolean indicating whether the profile needs to be stored in another location.
	 * @param tabController The tab controller to show dialogs if error is encountered.
	 * @param listener The listener to notify when the task finishes.
	 * @return The modem firmware download task.
	 */
	private static Task<Boolean> createDownloadModemFirmwareTask(CellularModemManager cellularModemManager, ProgressPopup progressPopup, boolean saveNew, TabController tabController, ISaveProfileListener listener) {
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				// Success needs both a reported download and the modem files being present
				// afterwards.
				if (cellularModemManager.downloadModemFirmware() && cellularModemManager.modemFirmwareExists()) {
					return true;
				}
				return false;
			}
		};
		task.setOnSucceeded(e -> {
			progressPopup.close();
			try {
				// On failure the listener is told first, turning off the modem attachment, and
				// then the error popup is opened.
				if (!task.get()) {
					if (listener != null) {
						listener.downloadModemFinished(false, saveNew);
					}
					TabPopup.openError(XStudioAddon.getBundle().getString("profileeditor.error.modem_fw.title"),
							MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.error.modem_fw.description"),
									cellularModemManager.getErrorMessage()), tabController);
					return;
				}
				if (listener != null) {
					listener.downloadModemFinished(true, saveNew);
				}
			} catch (InterruptedException | ExecutionException e1) {
				e1.printStackTrace();
			}
		});
		// If the task throws, the popup closes and the listener is not notified, so the save does
		// not continue.
		task.setOnFailed(e -> progressPopup.close());
		return task;
	}

	// **************************************************************************************************************************//
	// **************************************************************************************************************************//
	// **************************************************************************************************************************//

	/**
	 * Saves a gateway profile: a ZIP file holding the gateway backup file and a
	 * {@value #GATEWAY_PROFILE_DESCRIPTOR} file with the description, product, firmware version
	 * and whether the attached file is a backup.
	 *
	 * @param saveNew {@code true} to ask the user for the destination, {@code false} to use
	 *            {@code currentProfilePath}.
	 * @param description The profile description.
	 * @param backupFile The gateway backup file to attach.
	 * @param isBackup Whether the attached file is a backup of the gateway.
	 * @param productName The gateway product name.
	 * @param firmwareVersion The gateway firmware version.
	 * @param currentProfilePath The destination profile path. Could be {@code null} to ask for it.
	 * @param progressPopup The caller's progress popup.
	 * @param tabController The main tab controller to show errors.
	 * @param listener The listener to call when the profile is saved.
	 */
	public static void deriveAndSaveGatewayProfile(boolean saveNew, String description, File backupFile, boolean isBackup,
			String productName, String firmwareVersion, String currentProfilePath,
			ProgressPopup progressPopup, TabController tabController, ISaveProfileListener listener) {
		String pathToStore = currentProfilePath;
		if (saveNew || pathToStore == null) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(XStudioAddon.getBundle().getString("profileeditor.save_profile.title"));
			fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
			fileChooser.setInitialFileName(String.format(DEFAULT_GATEWAY_NAME, firmwareVersion));
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
					XStudioAddon.getBundle().getString("profileeditor.load_profile.filter"), EXTENSION_GPRO));
			File selectedFile = fileChooser.showSaveDialog(XStudioAddon.getMainStage().getOwner());
			if (selectedFile == null)
				return;
			GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
			pathToStore = selectedFile.getAbsolutePath();
		}
		String destPath = pathToStore;
		Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {
				Properties descriptor = new Properties();
				descriptor.setProperty("description", description);
				descriptor.setProperty("product", productName);
				descriptor.setProperty("firmware", firmwareVersion);
				descriptor.setProperty("backup", String.valueOf(isBackup));
				try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destPath))) {
					zip.putNextEntry(new ZipEntry(GATEWAY_PROFILE_DESCRIPTOR));
					descriptor.store(zip, null);
					zip.putNextEntry(new ZipEntry(backupFile.getName()));
					Files.copy(backupFile.toPath(), zip);
					zip.closeEntry();
				} catch (IOException e) {
					return e.getMessage();
				}
				return null;
			}
		};
		task.setOnSucceeded(e -> {
			if (task.getValue() != null)
				TabPopup.openError(XStudioAddon.getBundle().getString("profileeditor.error.save.title"), MessageFormat.format(
						XStudioAddon.getBundle().getString("profileeditor.error.save.could_not_save"), task.getValue()), tabController);
			if (listener != null)
				listener.profileGenerated(task.getValue() == null, saveNew, destPath);
		});
		task.setOnFailed(e -> {
			if (listener != null)
				listener.profileGenerated(false, saveNew, destPath);
		});
		startTask(task);
	}

	private static void startTask(Runnable task) {
		// Each task runs on its own new thread, so tasks started one after another, such as a
		// firmware load and a save, may overlap.
		Thread taskThread = new Thread(task);
		taskThread.start();
	}
}
