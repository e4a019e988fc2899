package com.pelviza.xstudio.app.view.device.fwupdate;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.DisplayPolicy;
import com.pelviza.xctung.firmware.models.ModemVersionNote;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.utils.VersionUtils;
import com.pelviza.xstudio.app.XBeeFirmwaresManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.INavigationTabListener;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.view.tab.TabController;
import com.pelviza.xstudio.app.view.tools.profileeditor.IValidationListener;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Abstract class to be implemented by the different firmware selector controllers.<p>
 * 
 * The method {@link #initializeUI()} must be implemented to set the desired UI controls 
 * configuration.<p>
 * 
 * The method {@link #getXBeeFirmware()} must return a {@link XBeeFirmware} object based on
 * the controls selection.<p>
 * 
 * The method {@link #configureSelectionControls(XBeeFirmware, boolean)} is used to configure
 * the controls enablement.
 */
public abstract class AbstractFirmwareSelectorController implements INavigationTabListener, EventHandler {

	public final static String FXML_FW_SELECTOR = "/com/pelviza/xstudio/app/view/device/fwupdate/FirmwareSelector.fxml"; //$NON-NLS-1$
	public final static String FXML_SIMPLE_FW_SELECTOR = "/com/pelviza/xstudio/app/view/device/fwupdate/SimpleFirmwareSelector.fxml"; //$NON-NLS-1$

	protected final static String TEXT_NEWEST = XStudioAddon.getBundle().getString("fwselector.newest"); //$NON-NLS-1$
	protected final static String TEXT_CURRENT = XStudioAddon.getBundle().getString("fwselector.current"); //$NON-NLS-1$
	protected final static String TEXT_NEWEST_CURRENT = XStudioAddon.getBundle().getString("fwselector.newest_current"); //$NON-NLS-1$
	protected final static String TEXT_REGULATORY = XStudioAddon.getBundle().getString("fwselector.regulatory"); //$NON-NLS-1$

	protected final static String STYLE_REGULATORY = "regulatory-label"; //$NON-NLS-1$
	protected final static String STYLE_CURRENT = "current-label"; //$NON-NLS-1$

	@FXML
	protected VBox optionsBox;
	
	@FXML
	protected Button releaseNotesButton;
	
	@FXML
	protected CheckBox resetDefaultsCheckBox;
	
	@FXML
	protected GridPane modemUpdateGridPane;
	
	@FXML
	protected CheckBox forceModemUpdateCheckBox;

	@FXML
	protected ComboBox<String> modemVersionCombo;
	
	@FXML
	protected Label modemWarningLabel;

	@FXML
	protected Label selectLabel;

	protected XBeeFirmwaresManager fwsManager;

	protected String currentProductFamily;
	protected String currentFunctionSet;
	protected String currentFirmwareVersion;

	protected String selectedModemVersion;
	
	private boolean forceModemUpdate = false;
	private boolean modemVersionSelected = false;

	protected boolean forProfile = false;
	protected boolean forExplorer = false;

	protected BooleanProperty validProperty = new SimpleBooleanProperty(false);
	protected ObjectProperty<XBeeFirmware> firmwareProperty = new SimpleObjectProperty<>(null);
	
	protected IValidationListener listener;
	
	protected DigiDevice digiDevice;

	protected TabController tabController;

	private ProgressPopup progressPopup;

	public AbstractFirmwareSelectorController() {
		// Subscribes once per instance. Each USE_REGULATORY_FIRMWARE event refills the version
		// list.
		this.fwsManager = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager();
		((IEventBroker)XStudioAddon.getEclipseContext().get(IEventBroker.class))
				.subscribe("USE_REGULATORY_FIRMWARE", this); //$NON-NLS-1$
	}

	@Override
	public void handleEvent(Event event) {
		// Topics other than USE_REGULATORY_FIRMWARE are ignored.
		switch (event.getTopic()) {
		case "USE_REGULATORY_FIRMWARE": //$NON-NLS-1$
			fillFirmwareVersionList();
			break;
		}
	}
	
	/**
	 * Returns the current product family.
	 * 
	 * @return The current product family, {@code null} if not set.
	 * @see #getSelectedProductFamily()
	 */
	public String getCurrentProductFamily() {
		return currentProductFamily;
	}

	/**
	 * Returns the current function set.
	 * 
	 * @return The current function set, {@code null} if not set.
	 * @see #getSelectedFunctionSet()
	 */
	public String getCurrentFunctionSet() {
		return currentFunctionSet;
	}

	/**
	 * Returns the current firmware version.
	 *  
	 * @return The current firmware version, {@code null} if not set.
	 * @see #getSelectedFirmwareVersion()
	 */
	public String getCurrentFirmwareVersion() {
		return currentFirmwareVersion;
	}

	/**
	 * Returns whether the user selected to restore the default parameters.
	 * 
	 * @return {@code true} if the user selected to restore the default parameters, {@code false}
	 *         otherwise.
	 * @see #setRecovery(boolean)
	 * @see #setDevice(DigiDevice)
	 */
	public boolean getResetDefaults() {
		return resetDefaultsCheckBox.isSelected();
	}

	/**
	 * Returns whether the user checked the option to update the cellular modem.
	 * 
	 * @return {@code true} if the user checked the option to update the cellular modem,
	 *         {@code false} otherwise.
	 * @see #getModemVersionName()
	 */
	public boolean getForceModemUpdate() {
		return forceModemUpdateCheckBox.isSelected();
	}

	/**
	 * Checks or unchecks the option to update the cellular modem.
	 * 
	 * @param force {@code true} if the option to update the cellular firmware must be checked,
	 *              {@code false} otherwise.
	 * @see #getForceModemUpdate()
	 */
	public void setForceModemUpdate(boolean force) {
		forceModemUpdateCheckBox.setSelected(force);
	}

	/**
	 * Returns the cellular modem version selected to be attached to the device firmware.
	 * 
	 * @return The selected modem version.
	 * @see #getForceModemUpdate()
	 */
	public String getModemVersionName() {
		return selectedModemVersion;
	}

	/**
	 * Selects the provided version in the list of available cellular firmware versions to
	 * attach to the device firmware.
	 * 
	 * @param version The cellular firmware version to be selected.
	 * @see #getModemVersionName()
	 */
	public void setModemVersionName(String version) {
		selectModemVersion(version);
	}

	/**
	 * Configures the <b>Restore default values</b> option enablement. In <b>Recovery</b> mode
	 * the user must not be able to check this option.
	 * 
	 * @param recovery {@code true} if the <b>Recovery</b> mode is enabled, {@code false} otherwise.
	 */
	public void setRecovery(boolean recovery) {
		// The box is hidden, removed from layout and disabled in recovery mode. Its disabled state
		// also feeds the options box visibility binding.
		resetDefaultsCheckBox.setVisible(!recovery);
		resetDefaultsCheckBox.setManaged(!recovery);
		resetDefaultsCheckBox.setDisable(recovery);		
	}

	/**
	 * Sets a validation listener.
	 * 
	 * @param listener A {@code IValidationListener} object.
	 */
	public void setValidationListener(IValidationListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Sets the {@code DigiDevice} for this firmware selector. 
	 * 
	 * @param digiDevice The {@code DigiDevice} assigned to this firmware selector. Null if
	 *                   no device must be assigned.
	 */
	public void setDevice(DigiDevice digiDevice) {
		this.digiDevice = digiDevice;
		// The UI is rebuilt on every call, including with a null device.
		initializeUI();
	}

	/**
	 * Returns the validation property which determines whether this firmware selector is 
	 * validated or not.
	 * 
	 * @return The firmware selector validation property.
	 * @see #getSelectedFirmware()
	 */
	public BooleanProperty validProperty() {
		return this.validProperty;
	}

	/**
	 * Returns the firmware property.
	 * 
	 * @return The current selected firmware (can be {@code null} if still not selected or 
	 *         could not be selected for any reason).
	 */
	public ObjectProperty<XBeeFirmware> firmwareProperty() {
		return this.firmwareProperty;
	}
	
	/**
	 * Sets the tab controller parent of the firmware selector. Needed to show popups.
	 * 
	 * @param tabController The tab controller parent of the firmware selector.
	 */
	public void setTabcontroller(TabController tabController) {
		this.tabController = tabController;
	}

	/**
	 * Resets the UI control hiding UI elements and restoring UI configurations to default
	 * ones.<p>
	 * 
	 * Should be invoked each time the associated tab to this controller is closed.
	 */
	public void resetControl() {
		uncheckForceModemFWUpdateButton();
		showModemVersionCombo(false);
	}
	
	/**
	 * Returns the currently selected firmware by this firmware selector.
	 * 
	 * @return The currently selected {@code XBeeFirmware}.
	 * @see #firmwareProperty
	 * @see #getXBeeFirmware()
	 */
	public XBeeFirmware getSelectedFirmware() {
		return firmwareProperty.get();
	}

	/**
	 * Sets the controls for profile management.
	 */
	public void setForProfile(XBeeFirmware selectedFw) {
		// Set before configuring so the controls and the modem label texts use profile mode.
		// Nothing in this class clears it again.
		forProfile = true;
		configureSelectionControls(selectedFw, false);		
	}

	/**
	 * Sets the controls for XBee Explorer erase firmware to factory defaults.
	 */
	public void setForExplorer(XBeeFirmware selectedFw) {
		// Set before configuring so the modem update controls stay hidden. Nothing in this class
		// clears it again.
		forExplorer = true;
		configureSelectionControls(selectedFw, true);		
	}

	/**
	 * Initializes the UI controls of this firmware selector and configures how the selection
	 * of the firmware to be found must be done.<p>
	 * 
	 * After this method is executed, the UI firmware controls must be in a state so the method
	 * {@link #getXBeeFirmware()} can obtain a {@code XBeeFirmware} object.<p>
	 * 
	 * This method is invoked by the base class {@code AbstractFirmwareSelectorController} when 
	 * the method {@link #setDevice(DigiDevice)} is invoked.
	 */
	protected abstract void initializeUI();

	/**
	 * Obtains a {@code XBeeFirmware} entry based on the current configuration of the user 
	 * input controls and returns it.<p>
	 * 
	 * <b>Note</b> that this method is used to obtain the current selection among the displayed
	 * firmwares. It could return {@code null} if the selection does not correspond to a real 
	 * firmware.
	 * 
	 * @return A {@code XBeeFirmware} corresponding to the user input.
	 */
	protected abstract XBeeFirmware getXBeeFirmware();
	
	/**
	 * Configures the enablement of the different controls that compose this firmware selector
	 * for the different available features.
	 * 
	 * @param xbeeFirmware the {@code XBeeFirmware} to configure the selection controls for.
	 * @param recoveryMode Whether this firmware selector is in <b>Recovery</b> mode or not.
	 */
	protected abstract void configureSelectionControls(XBeeFirmware xbeeFirmware, boolean recoveryMode);

	/**
	 * Returns the currently selected product family to upgrade/downgrade to.
	 * 
	 * @return The selected product family to upgrade/downgrade to.
	 * @see #getCurrentProductFamily()
	 */
	public abstract String getSelectedProductFamily();
	
	/**
	 * Returns the currently selected function set to upgrade/downgrade to.
	 * 
	 * @return The selected function set to upgrade/downgrade to.
	 * @see #getCurrentFunctionSet()
	 */
	public abstract String getSelectedFunctionSet();

	/**
	 * Returns the currently selected firmware version to upgrade/downgrade to.
	 * 
	 * @return The selected firmware version to upgrade/downgrade to.
	 * @see #getCurrentFirmwareVersion()
	 */
	public abstract String getSelectedFirmwareVersion();
	
	/**
	 * Selects the newest firmware version available for the currently selected product family
	 * and function set (if selectable).
	 */
	public abstract void selectNewestFirmware();

	/**
	 * Fills the list of firmware versions available for the selected product family/function
	 * set that represent the compatible firmware list for the selected device. 
	 */
	protected abstract void fillFirmwareVersionList();
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.listeners.INavigationTabListener#navigationTabSelected()
	 */
	@Override
	public void navigationTabSelected() {
		// Each time the tab is selected, the newest firmware is selected again, replacing any
		// earlier choice.
		selectNewestFirmware();
	}
	
	/**
	 * Validates the accuracy of this firmware selection and adjusts the UI to the provided
	 * {@link DigiDevice}.<p>
	 * 
	 * In that case, if there is a selection, the method {@link #configureModemFirmwareControl()}
	 * must be invoked to properly show the modem firmware version controls.
	 */
	protected void validateControl() {
		XBeeFirmware xbeeFirmware = getXBeeFirmware();
		// Published before the validity check so the release notes binding and other observers see
		// every selection, including one that is not valid.
		firmwareProperty.set(xbeeFirmware);
		// Stays false until something outside this class sets it. Until then only the firmware
		// property is updated.
		if (!validProperty.get())
			return;

		// Cloud devices cannot restore the default values.
		if (digiDevice != null && digiDevice.isCloud())
			resetDefaultsCheckBox.setDisable(true);

		// No firmware selected so no modem firmware update available.
		if (xbeeFirmware == null) {
			showModemUpdateControl(false);
			return;
		}

		// If modem version was recently selected do not revalidate the modem FW.
		if (modemVersionSelected) {
			// A new combo selection only changes which note applies, so the rest of the modem
			// check is skipped.
			updateModemHelpText();
			return;
		}

		// Check if the device is not a local cellular device.
		if (digiDevice != null) {
			// Modem options are cleared for any device that is not a local cellular module. A null
			// device, such as in profile mode, continues to the modem checks.
			if (!(digiDevice instanceof LocalXBeeModule) || 
					((LocalXBeeModule)digiDevice).protocolProperty().get() != XBeeProtocol.CELLULAR) {
				uncheckForceModemFWUpdateButton();
				showModemVersionCombo(false);
				updateModemHelpText();
				return;
			}
		}

		// Built with empty collaborators only to ask whether the modem firmware file exists
		// locally or on the server.
		CellularModemManager modemManager = new CellularModemManager(xbeeFirmware, null,
				new FirmwareUpdater(null, null, null, null), null);
		// The cast holds because non-local devices returned above.
		XBeeDevice XBeeServerDevice = digiDevice != null ? ((LocalXBeeModule)digiDevice).getXBeeDevice() : null;

		// Any of these conditions makes the remote lookup unnecessary, so the controls are
		// configured synchronously. Only a missing local file or a version range with no
		// initialized connection reaches the server check below.
		if (xbeeFirmware.getModemVersion() == null ||				// Modem Version not found or
				!CellularModemManager.supportsModemUpdate(XBeeServerDevice, xbeeFirmware) ||  // Firmware not in allowed range of firmwares or
				(modemManager.modemFirmwareExists() &&				// Modem Firmware file already exists and
				!xbeeFirmware.isModemVersionInRegexFormat()) ||		// File is not a range so it already exists and
				(XBeeAddon.getFtpConnectionManager().getSavedConnection(xbeeFirmware) != null &&  // Connection setting set up and
				XBeeAddon.getFtpConnectionManager().isConnectionInitialized(xbeeFirmware))) {	  // broker started
			// Skip the check and immediately validate firmware.
			configureModemFirmwareControl();
			updateModemHelpText();
			return;
		}

		// Remaining scenario: modem firmware is missing locally or is a range, so
		// check the modem firmware on the server asynchronously.
		progressPopup = new ProgressPopup(tabController, true);
		progressPopup.setStatusText(XStudioAddon.getBundle().getString("fwselector.check_modem_fw")); //$NON-NLS-1$
		progressPopup.show();

		Task<Boolean> checkFirmwareTask = createCheckFirmwareTask(modemManager);
		// The server query runs off the JavaFX thread so the UI stays responsive. As a daemon
		// thread it does not keep the application alive on exit.
		Thread checkFirmwareThread = new Thread(checkFirmwareTask);
		checkFirmwareThread.setDaemon(true);
		checkFirmwareThread.start();
	}

	private void configureModemFirmwareControl() {
		XBeeFirmware xbeeFirmware = getSelectedFirmware();
		// Explorer mode never offers a modem update.
		if (xbeeFirmware == null || forExplorer) {
			showModemUpdateControl(false);
			return;
		}
		
		// Obtain necessary information to know if file already exists on local file system.
		XBeeDevice XBeeServerDevice = digiDevice != null ? ((LocalXBeeModule)digiDevice).getXBeeDevice() : null;
		CellularModemManager modemManager = new CellularModemManager(xbeeFirmware, null,
				new FirmwareUpdater(null, null, null, null), null);

		// Show the force modem firmware update panel only if the device firmware includes
		// compatible modem firmwares and one of the following is true:
		//   - The modem firmware already exists on local file system.
		//   - The modem firmware exists on the server.
		boolean showControl = xbeeFirmware.getModemVersion() != null && 
				CellularModemManager.supportsModemUpdate(XBeeServerDevice, xbeeFirmware) && 
				XBeeAddon.getAvailableModemVersions(xbeeFirmware, XBeeServerDevice).length > 0 &&
				(modemManager.modemFirmwareExists() || modemManager.modemFirmwareExistsOnServer());
		showModemUpdateControl(showControl);

		if (!showControl)
			return; // Not allowed to update the modem FW!

		// Check if the firmware's target modem version is specific or a range.
		if (xbeeFirmware.isModemVersionInRegexFormat()) {
			// This is a range, show combo with modem versions.
			showModemVersionCombo(true);
			forceModemUpdateCheckBox.setText(getModemText(null));
			enableModemVersionCombo(forceModemUpdate);
			// Returns false when the device is not local or no versions are available. In that
			// case the option is hidden and unchecked.
			if (!populateModemVersionCombo()) {
				// No modem versions found, just hide the modem version combo.
				showModemVersionCombo(false);
				uncheckForceModemFWUpdateButton();
			} else if (modemVersionCombo.getItems().size() == 1) {
				// Only one compatible modem version found, just hide the combo to
				// not confuse the user with a useless combo.
				showModemVersionCombo(false);
				// The only version is used even though the combo is hidden.
				selectedModemVersion = modemVersionCombo.getSelectionModel().getSelectedItem();
				forceModemUpdateCheckBox.setText(getModemText(selectedModemVersion));
			}
		} else {
			// This is not a range, just use the modem version.
			showModemVersionCombo(false);
			selectedModemVersion = xbeeFirmware.getModemVersion();
			forceModemUpdateCheckBox.setText(getModemText(selectedModemVersion));
		}

		// While the update option is unchecked, getModemVersionName returns null even if a version
		// is shown in the label or combo.
		if (!forceModemUpdate)
			selectedModemVersion = null;
	}
	
	/**
	 * Configures the common UI elements of the firmware selector.
	 */
	protected void configureCommonUI() {
		// Release notes button.
		releaseNotesButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			// Depends on both properties so the button re-evaluates when the selection changes
			// even if validity does not.
			if (!validProperty.get() || !hasReleaseNotesInPdf())
				return true;
			return false;
		}, validProperty, firmwareProperty));
		releaseNotesButton.setOnAction(e -> openReleaseNotes());

		// The options box is visible if the reset option is visible, or if the modem panel is
		// visible and one of the two checkboxes is enabled.
		optionsBox.visibleProperty()
		.bind(resetDefaultsCheckBox.visibleProperty()
				.or(modemUpdateGridPane.visibleProperty()
						.and(resetDefaultsCheckBox.disabledProperty().not()
								.or(forceModemUpdateCheckBox.disabledProperty().not()))));
		// Managed mirrors the visible rule, using the reset checkbox's managed state.
		optionsBox.managedProperty()
		.bind(resetDefaultsCheckBox.managedProperty()
				.or(modemUpdateGridPane.visibleProperty()
						.and(resetDefaultsCheckBox.disabledProperty().not()
								.or(forceModemUpdateCheckBox.disabledProperty().not()))));
		// All options are locked while the selection is invalid.
		optionsBox.disableProperty().bind(validProperty().not());
		
		modemUpdateGridPane.setVisible(false);
		modemUpdateGridPane.setManaged(false);

		// Force modem update check box.
		forceModemUpdateCheckBox.selectedProperty().addListener(((observable, oldValue, newValue) -> {
			// Updated before validateControl runs, because configureModemFirmwareControl reads
			// this field to enable the combo and to keep or clear the selected version.
			forceModemUpdate = newValue;
			if (listener != null)
				listener.validate();
			// Reruns the modem configuration so the combo's enablement and the selected version
			// follow the new checkbox state.
			validateControl(); // To enable/disable modem version combo.
		}));

		// Modem version combo.
		modemVersionCombo.getSelectionModel().selectedItemProperty()
				.addListener(((observable, oldValue, newValue) -> {
					// The flag stays true only while this listener runs. It makes the nested
					// validateControl call take its early branch, which just refreshes the help
					// text. Without it, that call would reconfigure and repopulate the combo and
					// fire this listener again.
					modemVersionSelected = true;
					selectedModemVersion = newValue;
					if (listener != null)
						listener.validate();
					validateControl();
					// Cleared right away so later validateControl calls, such as a checkbox
					// toggle, run the full modem check again.
					modemVersionSelected = false;
				}));

		modemWarningLabel.setVisible(false);
		modemWarningLabel.setManaged(false);
		// Reset Defaults check box.
		resetDefaultsCheckBox.selectedProperty().addListener(((observable, oldValue, newValue) -> {
			// If we are in Remote mode and the check box is selected, show a
			// warning popup.
			if (newValue && digiDevice instanceof RemoteXBeeModule) {
				// Restoring defaults on a remote device needs confirmation. Answering NO unchecks
				// the box, and that fires this listener again with false, which does nothing.
				TabPopupButtonType result = TabPopup.openWarningYesNo(
						XStudioAddon.getBundle().getString("qa.restore_defaults.remote_device.title"), //$NON-NLS-1$
						XStudioAddon.getBundle().getString("qa.restore_defaults.remote_device.description"), //$NON-NLS-1$
						tabController);
				if (result == TabPopupButtonType.NO)
					resetDefaultsCheckBox.setSelected(false);
			}
		}));
	}
	
	/**
	 * A version counts as regulatory when it starts with "F" in either case. The name must not be
	 * null.
	 */
	protected boolean isRegulatory(String versionName) {
		return versionName.toUpperCase().startsWith("F"); //$NON-NLS-1$
	}

	protected void hideExtraControls(boolean hideSelectLabel) {
		// Hide Reset Defaults & Modem update panels.
		resetDefaultsCheckBox.setVisible(false);
		resetDefaultsCheckBox.setManaged(false);
		modemUpdateGridPane.setVisible(false);
		modemUpdateGridPane.setManaged(false);
		
		if (hideSelectLabel) {
			// And the Select Firmware version label.
			selectLabel.setVisible(false);
			selectLabel.setManaged(false);

			// Spacing and padding are only adjusted when the parent is a VBox.
			if (selectLabel.getParent() instanceof VBox) {
				((VBox)selectLabel.getParent()).setSpacing(0);
				((VBox)selectLabel.getParent()).setPadding(new Insets(0, 20, 0, 20));
			}
		}
	}

	public boolean hasReleaseNotesInPdf() {
		// The suffix check ignores case, so "notes.PDF" qualifies.
		if (getSelectedFirmware() == null ||
				getSelectedFirmware().getReleaseNotesFilePath() == null ||
				!getSelectedFirmware().getReleaseNotesFilePath().toLowerCase().endsWith("pdf")) //$NON-NLS-1$
			return false;
		return true;
	}

	/**
	 * Opens the release notes of the selected firmware using the system's default PDF reader.
	 * If the selected firmware has no release notes, the method returns doing nothing.
	 */
	public void openReleaseNotes() {
		String file = getSelectedFirmware().getReleaseNotesFilePath();
		if (hasReleaseNotesInPdf() && Desktop.isDesktopSupported()) {
			// The system viewer is opened on its own thread so the JavaFX thread is not blocked.
			// An I/O error is only printed.
			Thread th = new Thread(() -> {
				try {
					Desktop.getDesktop().open(new File(file));
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			th.start();
		}
	}

	/**
	 * Populates the modem version combo box with the compatible versions for the selected
	 * {@link DigiDevice} and the selected firmware configuration.<p>
	 * 
	 * This modems become available when updating or when {@link #setForProfile(XBeeFirmware)}
	 * is used.
	 * 
	 * @return <code>true</code> if combo was populated, <code>false</code> if not modems were
	 *         available.
	 */
	private boolean populateModemVersionCombo() {
		if (digiDevice != null && !(digiDevice instanceof LocalXBeeModule)) 
			return false;

		modemVersionCombo.setItems(FXCollections.observableArrayList(
				XBeeAddon.getAvailableModemVersions(
						getSelectedFirmware(),
						digiDevice == null ? null : ((LocalXBeeModule)digiDevice).getXBeeDevice()
						)
						)
				);

		// Keeps the previously selected version if it is still listed, and otherwise selects the
		// first entry.
		return selectModemVersion(selectedModemVersion);
	}

	private Task<Boolean> createCheckFirmwareTask(CellularModemManager modemManager) {
		Task<Boolean> checkFirmwareTask = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				return modemManager.modemFirmwareExistsOnServer();
			}
		};

		// Both handlers close the popup and reconfigure the controls. JavaFX runs these handlers
		// on the application thread.
		checkFirmwareTask.setOnSucceeded(e -> {
			if (progressPopup != null)
				progressPopup.close();
			configureModemFirmwareControl();
		});

		checkFirmwareTask.setOnFailed(e -> {
			if (progressPopup != null)
				progressPopup.close();
			if (tabController != null)
				TabPopup.openError(XStudioAddon.getBundle().getString("fwselector.error_check_modem_fw.title"), //$NON-NLS-1$
						MessageFormat.format(XStudioAddon.getBundle().getString("fwselector.error_check_modem_fw.description"), //$NON-NLS-1$
								checkFirmwareTask.getException().getMessage()),
						tabController);
			// The controls are still reconfigured after a failure, and that may query the server
			// again for a missing file.
			configureModemFirmwareControl();
		});

		return checkFirmwareTask;
	}
	
	private void showModemVersionCombo(boolean show) {		
		modemVersionCombo.setVisible(show);
		// The selected version follows the combo only while it is shown, and is null otherwise.
		selectedModemVersion = show ? modemVersionCombo.getSelectionModel().getSelectedItem() : null;
		
		if (show)
			forceModemUpdateCheckBox.setText(getModemText(null));
	}

	public void enableModemVersionCombo(boolean enable) {
		modemVersionCombo.setDisable(!enable);
		// The selected version follows the combo only while it is enabled, and is null otherwise.
		selectedModemVersion = enable ? modemVersionCombo.getSelectionModel().getSelectedItem() : null;
	}

	private void showModemUpdateControl(boolean show) {
		modemUpdateGridPane.setVisible(show);
		modemUpdateGridPane.setManaged(show);
		// A hidden panel must not leave the update option selected.
		if (!show)
			uncheckForceModemFWUpdateButton();
	}

	private void uncheckForceModemFWUpdateButton() {
		forceModemUpdateCheckBox.setSelected(false);
		forceModemUpdateCheckBox.setText(getModemText(null));
		// Set explicitly because the checkbox listener fires only on a change, so it does not run
		// when the box was already unchecked.
		forceModemUpdate = false;
		selectedModemVersion = null;
	}

	private boolean selectModemVersion(String modemVersion) {
		// Programmatic selections below fire the combo listener, which sets and clears this flag
		// itself. Resetting it here keeps a stale true from short-circuiting validation.
		modemVersionSelected = false;
		if (modemVersionCombo.getItems().size() > 0) {
			if (modemVersion != null && !modemVersion.isEmpty()) {
				// Select the given modem version.
				for (int i = 0; i < modemVersionCombo.getItems().size(); i++) {
					// Leaves the current selection untouched if a non-empty version is not in the
					// list. The method still returns true whenever the list is non-empty.
					if (modemVersionCombo.getItems().get(i).equals(modemVersion)) {
						modemVersionCombo.getSelectionModel().select(i);
					}
				}
			} else {
				// Otherwise select the first modem version.
				modemVersionCombo.getSelectionModel().select(0);
			}
			// Update modem version name.
			selectedModemVersion = modemVersionCombo.getSelectionModel().getSelectedItem();
			return true;
		} else {
			// No modem version to select.
			selectedModemVersion = null;
			return false;
		}
	}

	private void updateModemHelpText() {
		XBeeFirmware firmware = getSelectedFirmware();
		// If we have any FW selected.
		if (forceModemUpdateCheckBox.isSelected() && firmware != null && selectedModemVersion != null &&
				firmware.hasModemVersionNotes()) {
			ModemVersionNote modemVersionNote = firmware.getModemVersionNote(selectedModemVersion);
			if (modemVersionNote != null) {
				String oldFwVersion = getCurrentFirmwareVersion();
				String newFwVersion = firmware.getFirmwareVersion();
				// A result of 2 counts as an upgrade and 1 as a downgrade. Any other result, for
				// example equal versions, is neither, so only an ALWAYS note is shown then.
				boolean upgrade = VersionUtils.compareHexVersions(oldFwVersion, newFwVersion) == 2;
				boolean downgrade = VersionUtils.compareHexVersions(oldFwVersion, newFwVersion) == 1;
				// If there is no device OR
				//    (if there is a modem version note with display policy set to ALWAYS OR
				//    (there is an upgrade taking place and the modem version note's display policy is set to UPGRADE) OR
				//    (there is an downgrade taking place and the modem version note's display policy is set to DOWNGRADE))
				boolean show = digiDevice == null ||
						modemVersionNote.getDisplay() == DisplayPolicy.ALWAYS ||
						(upgrade && modemVersionNote.getDisplay() == DisplayPolicy.UPGRADE) ||
						(downgrade && modemVersionNote.getDisplay() == DisplayPolicy.DOWNGRADE);
				modemWarningLabel.setVisible(show);
				modemWarningLabel.setManaged(show);
				// The text is cleared whenever the note is hidden.
				modemWarningLabel.setText(show ? modemVersionNote.getText() : ""); //$NON-NLS-1$
			} else {
				modemWarningLabel.setVisible(false);
				modemWarningLabel.setManaged(false);
			}
		} else {
			modemWarningLabel.setVisible(false);
			modemWarningLabel.setManaged(false);
			modemWarningLabel.setText(""); //$NON-NLS-1$
		}
	}

	private String getModemText(String modemVersion) {
		// Profile mode uses the attach wording, and other modes use the force-update wording. A
		// null version gives the text without a version.
		if (forProfile)
			return modemVersion == null  ? 
				XStudioAddon.getBundle().getString("fwselector.attach_cell_fw") : //$NON-NLS-1$
				MessageFormat.format(
						XStudioAddon.getBundle().getString("fwselector.attach_cell_fw_version"), //$NON-NLS-1$
						modemVersion);

		return modemVersion == null  ? 
				XStudioAddon.getBundle().getString("fwselector.force_cell_update") : //$NON-NLS-1$
				MessageFormat.format(
						XStudioAddon.getBundle().getString("fwselector.force_cell_update_version"), //$NON-NLS-1$
						modemVersion);
	}

	/**
	 * Adds the cloud firmwares of the current digi device to the given list.
	 * 
	 * @param items The items list to add the Cloud FWs to.
	 */
	protected void addCloudFirmware(List<String> items) {
		// Only cloud modules have cloud firmware. For other devices the list is left unchanged.
		if (!(digiDevice instanceof CloudXBeeModule)) 
			return;
		
		ProgressPopup progressPopup = new ProgressPopup(tabController, true);
		progressPopup.setStatusText(XStudioAddon.getBundle().getString("fwselector.check_cloud_fw")); //$NON-NLS-1$
		
		Service<List<String>> cloudFirmware = new Service<List<String>>() {
			@Override
			protected Task<List<String>> createTask() {
				return new Task<List<String>>() {
					@Override
					protected List<String> call() throws Exception {
						// The cast holds because of the instanceof check above.
						return CloudUtils.listFirmwareVersions(((CloudXBeeModule)digiDevice).getCloudDevice());
					}
				};
			}
		};
		cloudFirmware.setOnSucceeded(e1 -> {
			progressPopup.resultProperty().set(TabPopupButtonType.OK);
			progressPopup.close();
			// Results are added only on success. On failure the list stays unchanged and an error
			// popup is shown.
			items.addAll(cloudFirmware.getValue());
		});
		cloudFirmware.setOnFailed(e -> {
			progressPopup.resultProperty().set(TabPopupButtonType.OK);
			progressPopup.close();
			TabPopup.openError(XStudioAddon.getBundle().getString("fwselector.error_check_cloud_fw.title"), //$NON-NLS-1$ 
					XStudioAddon.getBundle().getString("fwselector.error_check_cloud_fw.description"), //$NON-NLS-1$
					tabController);
		});
		cloudFirmware.start();
		// Waits on the popup until one of the handlers above closes it.
		progressPopup.showAndWait();
	}
}
