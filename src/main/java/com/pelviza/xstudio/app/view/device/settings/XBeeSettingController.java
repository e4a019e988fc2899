/*
 * Drives one row of the device settings view: it builds the input control that matches the
 * setting's type code, keeps the setting's current value in step with that control, and styles the
 * row by comparing that value with the device value and the default. setSetting builds the row,
 * and user edits flow through setCurrentValueFromControl into validateSetting, which works out a
 * SettingState, restyles the row, revalidates dependent rows and notifies the validation listener.
 * The read and write buttons run a background Task against a local module or a cloud device. That
 * task may block on popups until the user answers, and onTaskComplete restores the row on the FX
 * thread. setSetting reads the mode flags, device and popup controller set by setParentController,
 * setDevice and setPopupController, so those need to run first.
 */
package com.pelviza.xstudio.app.view.device.settings;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.Range;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.functions.AbstractSpecialFunction;
import com.pelviza.xstudio.app.functions.SpecialFunction;
import com.pelviza.xstudio.app.listeners.CalculatorValueChangedlListener;
import com.pelviza.xstudio.app.listeners.NopResettableProgressListener;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.utils.BluetoothUtils;
import com.pelviza.xstudio.app.utils.CalculatorUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.TextUtils;
import com.pelviza.xstudio.app.view.device.settings.calculator.CalculatorController;
import com.pelviza.xstudio.app.view.tools.profileeditor.IValidationListener;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

/**
 * Controller for XBee setting.
 */
public class XBeeSettingController implements CalculatorValueChangedlListener {

	// Constants.
	/** Description view height. */
	private static final int DESCRIPTION_HEIGHT = 100;

	/** The class CSS style for default settings. */
	private static final String STYLE_SETTING_DEFAULT  = "setting-default";

	/** The class CSS style for written settings. */
	private static final String STYLE_SETTING_WRITTEN      = "setting-written";
	/** The class CSS style for changed settings. */
	private static final String STYLE_SETTING_CHANGED      = "setting-changed";
	/** The class CSS style for highlighted settings. */
	private static final String STYLE_SETTING_HIGHLIGHTED  = "setting-highlighted";
	/** The class CSS style for selected settings. */
	private static final String STYLE_SETTING_SELECTED     = "setting-selected";
	/** The class CSS style for error settings. */
	private static final String STYLE_SETTING_ERROR        = "setting-error";

	/** The class CSS style for italic text settings. */
	private static final String STYLE_TEXT_ITALIC = "setting-text-italic";

	/** The class CSS style for the read-only setting controller. */
	private static final String STYLE_NO_CONTROL    = "no-control";

	// Signal Strength.
	private static final String DB_SETTING = "DB";
	/**
	 * Thresholds that updateSignalStrengthImage checks in ascending order against the DB value
	 * parsed as hexadecimal. A value below the first shows signal_strength_4, each higher band
	 * shows one image lower, and a value at or above the fourth shows signal_strength_0.
	 */
	private static final int DB_LIMIT_1 = 0x3F;
	private static final int DB_LIMIT_2 = 0x4C;
	private static final int DB_LIMIT_3 = 0x58;
	private static final int DB_LIMIT_4 = 0x65;

	/** Calculator controller FXML location. */
	private static final String FXML_CALCULATOR_LAYOUT = "/com/pelviza/xstudio/app/view/device/settings/calculator/CalculatorLayout.fxml";

	/** Pattern handling time Calculator. */
	public static final String PATTERN_CALCULATOR_TIME = " ?(\\*|x|X) ?([0-9]+) ?(.*)";
	/** Pattern handling bitfield Calculator. */
	public static final String PATTERN_CALCULATOR_BITFIELD = " ?(Bitfield)|(bitfield)";

	/**
	 * Opacity setLoading applies to dim the value controls while a read or write task runs; the
	 * controls return to full opacity when the task ends.
	 */
	private static final double OPACITY_LOW = 0.2;
	private static final double OPACITY_FULL = 1;

	// Variables.
	/** JavaFX controls. */
	@FXML
	private ScrollPane descriptionPane;

	/**
	 * Its height bounds the maximum height of stylePane, bound in initialize.
	 */
	@FXML
	private GridPane parentGridPane;

	@FXML
	private GridPane settingGridPane;

	@FXML
	private StackPane extraControlsPane;

	@FXML
	private HBox controlBox;

	/**
	 * Carries the written, changed, error and selected style classes, while settingGridPane
	 * carries default, highlighted and selected, so each style method below touches the panes
	 * separately.
	 */
	@FXML
	private Pane stylePane;

	@FXML
	private Label idLabel;

	@FXML
	private Label nameLabel;

	@FXML
	private Label descriptionTitleLabel;

	@FXML
	private Label descriptionLabel;

	@FXML
	private Label unitsLabel;

	/**
	 * Anchor the calculator PopOver points at; setSetting shows it only for calculator-capable
	 * number settings.
	 */
	@FXML
	private Button calculatorButton;

	@FXML
	private ImageView descriptionIcon;

	/**
	 * Visible only for the DB setting of a cellular device; its image is refreshed by
	 * updateSignalStrengthImage.
	 */
	@FXML
	private ImageView signalStrengthImage;

	/**
	 * Its visibility is bound to scheduledTaskProperty in initialize, so it follows
	 * setScheduledFlag and clearScheduledFlag.
	 */
	@FXML
	private ImageView scheduledImage;

	@FXML
	private ImageView readSettingImage;

	@FXML
	private ImageView writeSettingImage;

	@FXML
	private ImageView restoreSettingImage;

	@FXML
	private Button readSettingButton;

	@FXML
	private Button writeSettingButton;

	@FXML
	private Button restoreSettingButton;

	/**
	 * Mirrors the setting's selected flag in profile mode; the listener installed in initialize
	 * writes every change back to the setting.
	 */
	@FXML
	private CheckBox selectedCheckBox;

	/**
	 * Shown by setLoading while a read or write task runs, and takes focus so the disabled
	 * controls lose it.
	 */
	@FXML
	private ProgressIndicator loadingIndicator;

	/**
	 * Editable field shared by number (type 0) and text (type 3) settings; it stays null for the
	 * other types, so code reaches it only after a type or null check.
	 */
	private TextField settingText;

	/**
	 * Created only for combo settings (type 1).
	 */
	private ComboBox<String> settingComboBox;

	/**
	 * Read-only field created only for no-control settings (type 2); updateValue writes read
	 * values into it.
	 */
	private TextField settingNoControl;

	/**
	 * Hover text for number and text fields, rebuilt by the requirements listener's updateControls
	 * when requirements change.
	 */
	private Tooltip settingTooltip;

	/**
	 * Tracks whether the description pane is open; setDescriptionBoxHeight flips it on every call,
	 * so callers only call it for a real open or close.
	 */
	private boolean descriptionExpanded = false;

	/**
	 * Set by generateCalculator when the units match a bitfield or time pattern; it decides
	 * calculator button visibility and the extra hover text.
	 */
	private boolean isCalculatorCapable = false;

	/**
	 * Remembers that validateSetting opened the description box to show an error, so the box
	 * closes again once the value becomes valid, while a box the user opened stays open.
	 */
	private boolean showInformationFromError = false;

	/**
	 * Re-entrancy guard: TextUtils.formatText rewrites the number field's text, which fires the
	 * same text listener again, and while this is set that nested call returns at once.
	 */
	private boolean formattingText = false;

	/** Determines whether the current setting is highlighted. */
	private boolean isHighlighted = false;

	/**
	 * True when setDevice received a null device outside explorer mode; then edits tick the
	 * selection checkbox and the restore button replaces read and write.
	 */
	private boolean forProfile = false;

	/**
	 * Copied from the parent in setParentController; it disables special-function buttons and
	 * hides read and write.
	 */
	private boolean forExplorer = false;

	/**
	 * Supplies the shared button lock, port busy flags, device synchronization and the sibling row
	 * controllers used by validateDependencies.
	 */
	private XBeeSettingsController parentController;

	/** Calculator controller for this setting controller. */
	private CalculatorController calculatorController;

	/** Calculator AnchorPane for this setting controller. */
	private AnchorPane calculatorPane;

	/** PopOver related to the calculator. */
	private PopOver calculatorPopOver;

	/**
	 * Looked up from the function number of a button setting; null for the other types or when no
	 * function matches.
	 */
	private AbstractSpecialFunction specialFunction;

	/**
	 * The model this row edits; most methods assume setSetting has already set it.
	 */
	private AbstractXBeeSetting setting;

	// Controllers.
	private IPopupController popupController;

	/**
	 * An XBeeModule for a local device, a CloudXBeeModule for a remote one, or null for profile
	 * editing; the tasks branch on its runtime type.
	 */
	private AbstractXBeeModule device;

	/**
	 * When true the row's texts turn italic; the owner sets it through cachedProperty().
	 */
	private BooleanProperty cachedProperty = new SimpleBooleanProperty(false);

	/**
	 * Drives the visibility of the scheduled icon through the binding made in initialize.
	 */
	private BooleanProperty scheduledTaskProperty = new SimpleBooleanProperty(false);

	private Tooltip scheduleTooltip;

	/**
	 * Notified after validations and selection changes so the surrounding editor can recheck its
	 * own state.
	 */
	private IValidationListener listener;

	/**
	 * Built from the popup controller in setPopupController and passed to every read, write and
	 * schedule operation.
	 */
	private IOperationProgressListener progressListener;

	/**
	 * State from the latest getSettingState call; the requirements listener compares it with a
	 * fresh state to detect entering or leaving ERROR.
	 */
	private SettingState lastState = null;

	/**
	 * Registered on the setting in setSetting. When the setting's requirements change, it
	 * refreshes this row only if the change moved the state into or out of ERROR, resetting the
	 * control and the stored device value to the default.
	 */
	private AbstractXBeeSetting.IRequirementsListener requirementsListener = new AbstractXBeeSetting.IRequirementsListener() {
		@Override
		public void settingUpdated(AbstractXBeeSetting s, AbstractXBeeSetting atcomSetting, int type, String lastValue, String newValue) {
			// The callback carries the updated setting, and updates for any other setting are
			// ignored.
			if (!setting.equals(s))
				return;

			// Captured before getSettingState runs, because that call overwrites lastState.
			SettingState oldState = lastState;
			SettingState newState = getSettingState();
			// A change that is not ERROR before or after leaves the row as it is; for example
			// CHANGED to WRITTEN returns here.
			if (oldState != SettingState.ERROR && newState != SettingState.ERROR)
				return;
			// The control update is posted to the FX thread, where JavaFX controls must be
			// touched; both arguments are the default value, so the control and the stored device
			// value go back to the default.
			XStudioAddon.runOnFxThread(() -> updateControls(setting.getDefaultValue(), setting.getDefaultValue()));
		}

		// Rebuilds the description title and hover text, puts selectedValue into the control for
		// the setting's type, then stores defaultValue as the device value. A missing control
		// returns early, which also skips storing defaultValue.
		private void updateControls(String selectedValue, String defaultValue) {

			descriptionTitleLabel.setText(getDescriptionTitle());
			if (settingTooltip != null)
				settingTooltip.setText(getHoverContent());

			switch (setting.getType()) {
				case 0: // Number.
					if (settingText == null)
						return;

					settingText.setText(selectedValue);
					break;

				case 1: // Combo.
					if (settingComboBox == null)
						return;

					XBeeSettingCombo cbSetting = (XBeeSettingCombo)setting;
					// The items are reloaded from the setting before selecting, so the combo shows
					// the setting's current item list.
					settingComboBox.setItems(FXCollections.observableArrayList(cbSetting.getItems()));
					settingComboBox.getSelectionModel().select(cbSetting.getIndexFromValue(selectedValue));
					break;

				case 2: // No control.
					if (settingNoControl == null)
						return;

					break;

				case 3: // Text.
					if (settingText == null)
						return;

					settingText.setText(selectedValue);
					break;

				case 4: // Button.
				default:
					break;
			}

			// Runs after the control update; a null default leaves the stored device value
			// unchanged.
			if (defaultValue != null)
				setting.setXBeeValue(defaultValue);
		}
	};

	/**********************************************************************************
	 ************************************ METHODS *************************************
	 ******************************** INITIALIZATION **********************************
	 *********************************************************************************/

	/**
	 * Initializes the controls of this controller.
	 */
	@FXML
	public void initialize() {
		// The name takes 1/2.5, that is 40%, of the grid width, and the description text is 25
		// pixels narrower than its scroll pane, so both follow the view as it resizes.
		nameLabel.prefWidthProperty().bind(settingGridPane.widthProperty().divide(2.5));
		descriptionLabel.prefWidthProperty().bind(descriptionPane.widthProperty().subtract(25));

		// All icons are square: 16 pixels for the description icon and 18 for the action icons.
		setSize(descriptionIcon, 16);
		setSize(scheduledImage, 18);
		setSize(readSettingImage, 18);
		setSize(writeSettingImage, 18);
		setSize(restoreSettingImage, 18);

		// Italics follow cachedProperty from now on; setSetting applies the current value once
		// more after creating the value control, which does not exist yet here.
		cachedProperty.addListener((observable, oldValue, newValue) -> setTextsItalic(newValue));

		scheduleTooltip = new Tooltip();
		Tooltip.install(scheduledImage, scheduleTooltip);
		scheduledImage.visibleProperty().bind(scheduledTaskProperty);

		// The restore button and the checkbox start hidden and unmanaged, so they take no space
		// until setDevice decides the mode.
		restoreSettingButton.setVisible(false);
		restoreSettingButton.setManaged(false);

		selectedCheckBox.setVisible(false);
		selectedCheckBox.setManaged(false);
		// Keeps the setting's selected flag in step with the checkbox. The selected style is added
		// only when it is missing and the row is not highlighted, because highlighting removes it;
		// unchecking removes it from both panes.
		selectedCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			setting.setSelected(newValue);
			if (newValue && !settingGridPane.getStyleClass().contains(STYLE_SETTING_SELECTED)) {
				if (!isHighlighted) {
					settingGridPane.getStyleClass().add(STYLE_SETTING_SELECTED);
					stylePane.getStyleClass().add(STYLE_SETTING_SELECTED);
				}
			} else if (!newValue) {
				settingGridPane.getStyleClass().remove(STYLE_SETTING_SELECTED);
				stylePane.getStyleClass().remove(STYLE_SETTING_SELECTED);
			}
			if (listener != null)
				listener.validate();
		});

		/*
		 * Bind "maxHeightProperty" of this "stylePane" pane to the height of the
		 * "parentGridPane" pane.
		 */
		stylePane.maxHeightProperty().bind(parentGridPane.heightProperty());
	}

	/**
	 * Handles the event when the description button is pressed.
	 */
	@FXML
	public void handleDescriptionButtonPressed() {
		// Toggles the box: an open box collapses to 0 and a closed one grows to
		// DESCRIPTION_HEIGHT.
		setDescriptionBoxHeight(descriptionExpanded ? 0 : DESCRIPTION_HEIGHT);
	}

	/**
	 * Handles the event when the calculator button is pressed.
	 */
	@FXML
	public void handleCalculatorButtonPressed() {
		// Do not show the calculator if the setting is not calculator capable.
		if (!isCalculatorCapable)
			return;

		// A PopOver that is already showing is only logged here and then hidden by the toggle at
		// the end; otherwise the calculator is prepared before it is shown.
		if (calculatorPopOver != null && calculatorPopOver.isShowing())
			AppLogger.logDebug(String.format("Close calculator for setting: %s.", setting.getATCommand()), getClass()); //$NON-NLS-1$
		else {
			AppLogger.logDebug(String.format("Open calculator for setting: %s.", setting.getATCommand()), getClass()); //$NON-NLS-1$

			// The calculator layout is loaded once, with the CalculatorController built by
			// generateCalculator as its controller; later opens push the setting's current value
			// into it instead. A failed load is logged and leaves calculatorPane null.
			if (calculatorPane == null) {
				FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CALCULATOR_LAYOUT));
				loader.setResources(XStudioAddon.getBundle());

				try {
					calculatorController.setSetting(setting);
					loader.setController(calculatorController);
					calculatorPane = (AnchorPane)loader.load();

					AppLogger.logDebug(String.format("Loaded calculator controller for setting: %s.", setting.getATCommand()), getClass()); //$NON-NLS-1$
				} catch (IOException e) {
					AppLogger.logError(e.getMessage(), e, getClass());
				}

			} else if (calculatorController != null) {
				calculatorController.settingChanged(setting.getCurrentValue());
			}
		}

		// The PopOver is built once around the loaded pane and reused; auto-hide closes it when
		// the user clicks elsewhere.
		if (calculatorPopOver == null) {
			calculatorPopOver = new PopOver(calculatorPane);
			calculatorPopOver.setDetachable(false);
			calculatorPopOver.setAnimated(false);
			calculatorPopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_CENTER);
			calculatorPopOver.setCornerRadius(0);
			calculatorPopOver.setHeaderAlwaysVisible(false);
			calculatorPopOver.setConsumeAutoHidingEvents(false);
			calculatorPopOver.setAutoHide(true);
		}

		// Shown with its arrow at the bottom centre pointing at the calculator button, at an
		// offset of -10.
		if (!calculatorPopOver.isShowing())
			calculatorPopOver.show(calculatorButton, -10);
		else
			calculatorPopOver.hide();
	}

	/**
	 * Handles the event when the refresh setting button is pressed.
	 * <p>
	 * The read/write buttons are disabled while the setting is being read.
	 * </p>
	 */
	@FXML
	private void handleRefreshSettingButtonPressed() {
		// Check that other operations are not in progress.
		if (!parentController.canStartProcess(device))
			return;

		// Disable read/write buttons and activate the loading indicator.
		parentController.setButtonsDisabled(true, true, setting.getATCommand());
		// Dims this row and shows the spinner; onTaskComplete undoes this and the parent's button
		// lock when the task ends.
		setLoading(true);
		loadingIndicator.requestFocus();

		// Create the task to read the setting and start it.
		Task<String> readTask = createReadSettingTask();
		// The task runs on its own daemon thread, and its handlers return to the FX thread.
		startTask(readTask);
	}

	/**
	 * Writes the value shown in the control to the device. An empty value only brings up an
	 * information popup, and an invalid value is written only if the user answers YES to the
	 * confirmation.
	 */
	@FXML
	private void handleWriteSettingButtonPressed() {
		// The control's value is copied into the setting first, so validation and the write both
		// use what the user sees.
		setCurrentValueFromControl();
		boolean isSettingOK = true;
		boolean confirmed = false;

		isSettingOK = setting.validateSetting();

		if (setting.getCurrentValue() != null && !setting.getCurrentValue().isEmpty()) {
			if (!isSettingOK) {
				TabPopupButtonType response = TabPopup.openQuestion(
						XStudioAddon.getBundle().getString("question.invalid_setting.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("question.invalid_setting.description"),
							setting.getCurrentValue(),  setting.getATCommand()),
						popupController);

				if (response == TabPopupButtonType.YES)
					confirmed = true;
			}

			// Reached for a valid value or a confirmed invalid one; a refused confirmation falls
			// through without starting anything.
			if (isSettingOK || confirmed) {

				// Check that other operations are not in progress.
				if (!parentController.canStartProcess(device))
					return;

				// Disable read/write buttons and activate the loading indicator.
				parentController.setButtonsDisabled(true, false, setting.getATCommand());
				// The second argument to setButtonsDisabled is false here and true for a read,
				// matching the read flag onTaskComplete passes back when it re-enables the
				// buttons.
				setLoading(true);
				loadingIndicator.requestFocus();

				// Create the task to write the setting and start it.
				Task<String> writeTask = createWriteSettingTask();
				startTask(writeTask);
			}

		} else
			TabPopup.openInformation(
					XStudioAddon.getBundle().getString("info.empty_setting.title"),
					XStudioAddon.getBundle().getString("info.empty_setting.description"),
					popupController);
	}

	/**
	 * Puts the default back into the control only and writes nothing to the device. For text and
	 * number settings, the field's text listener then copies the default into the setting and
	 * revalidates.
	 */
	@FXML
	private void handleRestoreSettingButtonPressed() {
		String defaultValue = setting.getDefaultValue();
		switch(setting.getType()) {
			case 3: // Text.
			case 0: // Number.
				settingText.setText(defaultValue);
				break;

			case 1: // Combo.
				// Combo settings restore by the default item's index rather than by the default
				// string.
				settingComboBox.getSelectionModel().select(((XBeeSettingCombo)setting).getDefaultSelectedIndex());
				break;

			case 2: // No control.
				settingNoControl.setText(defaultValue);
				break;

			case 4: // Button.
			default:
				break;
		}
	}

	/**
	 * Builds the background read. call() returns null on success or an error message, and both
	 * handlers route to onTaskComplete, which JavaFX runs on the FX thread.
	 */
	private Task<String> createReadSettingTask() {
		Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {
				// Local module: its serial port is marked busy for the read, and onTaskComplete
				// clears the mark.
				if (device instanceof XBeeModule) {
					parentController.setPortBusy(parentController.getSerialPortFromDevice(device), true);
					return XBeeConfiguration.readSetting(((XBeeModule)device).getXBeeDevice(),
							setting, progressListener);
				} else if (device instanceof CloudXBeeModule) {
					CloudDevice cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
					// A connected cloud device is read directly.
					if (cloudDevice.isConnected())
						return CloudConfiguration.readSetting(cloudDevice, setting, progressListener);

					// Offline cloud device: the user chooses between the cached value and a
					// scheduled read, and this background thread waits for the answer. A dismissed
					// question returns null, which onTaskComplete handles like a successful read.
					Boolean readCache = askReadFromCache(popupController);
					if (readCache == null)
						return null;
					else if (readCache)
						return CloudConfiguration.readSetting(cloudDevice, setting, progressListener, true);

					// Scheduling may first need SM/UDP confirmed or enabled; a refusal or failure
					// comes back as the error message and stops the read.
					String errorMessage = runPreScheduleProcess(cloudDevice, popupController, false);
					if (errorMessage != null)
						return errorMessage;

					// Schedule the read setting task.
					errorMessage = CloudConfiguration.scheduleReadSetting(cloudDevice, setting, progressListener);
					// The scheduled icon is set through runLater because call() runs off the FX
					// thread; false selects the read tooltip.
					if (errorMessage == null)
						Platform.runLater(() -> setScheduledFlag(false));
					return errorMessage;
				}
				// Any other device type, including null, runs no read and reports no error.
				return null;
			}
		};

		// Succeeded only means call() returned; a returned message is still treated as an error in
		// onTaskComplete.
		task.setOnSucceeded(e -> onTaskComplete(task, true, true));
		task.setOnFailed(e -> onTaskComplete(task, true, false));

		return task;
	}

	/**
	 * Builds the background write; it follows the read task, except that an offline cloud device
	 * always goes to scheduling and is never offered a cache choice.
	 */
	private Task<String> createWriteSettingTask() {
		Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {
				if (device instanceof XBeeModule) {
					parentController.setPortBusy(parentController.getSerialPortFromDevice(device), true);
					// Local module: marks the serial port busy and writes the setting's current
					// value through the XBee device.
					return XBeeConfiguration.writeSetting(((XBeeModule)device).getXBeeDevice(),
							setting, progressListener);
				} else if (device instanceof CloudXBeeModule) {
					CloudDevice cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
					if (cloudDevice.isConnected())
						return CloudConfiguration.writeSetting(cloudDevice, setting, progressListener);

					// For writes, runPreScheduleProcess also asks for confirmation when SM/UDP is
					// already enabled.
					String errorMessage = runPreScheduleProcess(cloudDevice, popupController, true);
					if (errorMessage != null)
						return errorMessage;

					// Schedule the write setting task.
					errorMessage = CloudConfiguration.scheduleWriteSetting(cloudDevice, setting, progressListener);
					// true selects the write tooltip on the scheduled icon.
					if (errorMessage == null)
						Platform.runLater(() -> setScheduledFlag(true));
					return errorMessage;
				}
				// Any other device type, including null, writes nothing and reports no error.
				return null;
			}
		};

		// Both outcomes go to onTaskComplete with read set to false.
		task.setOnSucceeded(e -> onTaskComplete(task, false, true));
		task.setOnFailed(e -> onTaskComplete(task, false, false));

		return task;
	}

	/**
	 * Finishes a read or write on the FX thread. A non-null task value or a thrown exception
	 * becomes an error popup, and a null value on success refreshes the control. In every case the
	 * buttons, spinner, focus and port busy flag are then restored.
	 */
	private void onTaskComplete(Task<String> task, boolean read, boolean success) {
		if (success) {
			if (task.getValue() != null) {
				// On success a non-null value is the error message the operation returned, and it
				// fills the popup body.
				renderErrorContent(MessageFormat.format(
						XStudioAddon.getBundle().getString(read ? "error.reading_setting_extended" : "error.writing_setting_extended"),
						setting.getATCommand()),
						task.getValue() != null ? task.getValue() : task.getException().getMessage());

			} else {
				// updateValue copies the setting's current value into the control and revalidates
				// it; device information is then synchronized on a new thread, so the FX thread is
				// not held during that work.
				updateValue();

				// Synchronize information.
				new Thread(() -> parentController.synchronizeDeviceInformation(device, null)).start();

				// If Bluetooth is being enabled, check the authentication.
				if (!read && BluetoothUtils.isEnablingBluetooth(setting))
					BluetoothUtils.checkAuthentication(device, popupController);
			}
		} else {
			// A failed task has no value, so the exception message fills the popup.
			renderErrorContent(MessageFormat.format(
					XStudioAddon.getBundle().getString(read ? "error.reading_setting_extended" : "error.writing_setting_extended"),
					setting.getATCommand()),
					task.getValue() != null ? task.getValue() : task.getException().getMessage());
		}

		// Enable buttons and stop the loading indicator.
		parentController.setButtonsDisabled(false, read, setting.getATCommand());
		setLoading(false);
		// Focus returns to the button of the operation that just ran.
		if (read)
			readSettingButton.requestFocus();
		else
			writeSettingButton.requestFocus();

		// Cleared for both outcomes, undoing the busy mark set at the start of a local read or
		// write.
		parentController.setPortBusy(parentController.getSerialPortFromDevice(device), false);
	}

	/**
	 * Prepares a cloud device for a scheduled operation and returns null to go ahead or a message
	 * to stop. A write to a device with SM/UDP enabled asks for confirmation, a device without
	 * SM/UDP asks to enable it and then enables it, and a read with SM/UDP enabled needs nothing.
	 * It waits on a semaphore until the FX thread answers, so it must be called off the FX thread.
	 */
	public static String runPreScheduleProcess(CloudDevice device, IPopupController pController, boolean write) {
		String result = null;
		// Starts with no permits, so acquire waits until the popup handler releases it.
		Semaphore semaphore = new Semaphore(0);
		// Set on the FX thread by the popup handler and read here after the semaphore handoff.
		AtomicBoolean aborted = new AtomicBoolean();
		if (write && device.isSmUdpEnabled()) {
			Platform.runLater(() -> {
				TabPopupButtonType response = TabPopup.openQuestion(XStudioAddon.getBundle().getString("settings.schedule.title"),
						XStudioAddon.getBundle().getString("settings.schedule.write.description"), pController);
				// Any answer other than YES aborts.
				aborted.set(response != TabPopupButtonType.YES);
				semaphore.release();
			});
			try {
				semaphore.acquire();
			} catch (InterruptedException e) { }

			if (aborted.get())
				return XStudioAddon.getBundle().getString("settings.error.aborted");
		} else if (!device.isSmUdpEnabled()) {
			Platform.runLater(() -> {
				TabPopupButtonType response = TabPopup.openQuestion(XStudioAddon.getBundle().getString("settings.schedule.title"),
						XStudioAddon.getBundle().getString(write ? "settings.enable_smudp.write.description" : "settings.enable_smudp.read.description"), pController);
				aborted.set(response != TabPopupButtonType.YES);
				semaphore.release();
			});
			try {
				semaphore.acquire();
			} catch (InterruptedException e) { }

			if (aborted.get())
				return XStudioAddon.getBundle().getString("settings.error.aborted");

			// A failure to enable SM/UDP is printed and turned into a localized error message
			// instead of being thrown.
			try {
				device.enableSmUdp();
			} catch (CloudException e) {
				e.printStackTrace();
				return MessageFormat.format(XStudioAddon.getBundle().getString("settings.error.enabling_smudp"), e.getMessage());
			}
		}
		// Reaching here means the scheduled operation may go ahead.
		return result;
	}

	/**
	 * Asks how to read an offline cloud device through a popup with two custom buttons. Returns
	 * TRUE for reading the cache, FALSE for creating a schedule, or null when the popup closes
	 * without either button. Like runPreScheduleProcess, it blocks until the FX thread releases
	 * the semaphore, so it must run off the FX thread.
	 */
	public static Boolean askReadFromCache(IPopupController pController) {
		// Ask the user how to read the setting.
		Boolean result = null;
		Semaphore semaphore = new Semaphore(0);
		AtomicBoolean tryReadingCache = new AtomicBoolean(false);
		AtomicBoolean tryScheduleReading = new AtomicBoolean(false);
		TabPopup popup = new TabPopup(TabPopupType.QUESTION_YES_NO, pController);
		Button readCacheButton = new Button(XStudioAddon.getBundle().getString("settings.schedule.read.read_cache"));
		readCacheButton.setOnAction(e -> {
			tryReadingCache.set(true);
			popup.close();
			semaphore.release();
		});
		Button createScheduleButton = new Button(XStudioAddon.getBundle().getString("settings.schedule.read.create_schedule"));
		createScheduleButton.setOnAction(e -> {
			tryScheduleReading.set(true);
			popup.close();
			semaphore.release();
		});
		List<Button> buttons = Arrays.asList(readCacheButton, createScheduleButton);
		popup.setTitle(XStudioAddon.getBundle().getString("settings.schedule.title"));
		popup.setImage(TabPopupType.QUESTION_YES_NO.getImagePath());
		// The stock yes/no buttons are cleared so that only the two choices are offered.
		popup.clearButtons();
		popup.setCustomButtons(buttons);
		popup.setDescription(XStudioAddon.getBundle().getString("settings.schedule.read.description"));
		// Releasing on any result change lets a dismissed popup end the wait with both flags still
		// false.
		popup.resultProperty().addListener((observable, oldValue, newValue) -> semaphore.release());
		// The popup is shown on the FX thread while this thread waits below.
		Platform.runLater(() -> popup.show());
		try {
			semaphore.acquire();
		} catch (InterruptedException e) { }

		// A button press sets its own flag, and the result is whether the cache was chosen; with
		// neither flag set the result stays null.
		if (tryReadingCache.get() || tryScheduleReading.get())
			result = tryReadingCache.get();
		return result;
	}

	/*********************************************************************************
	 ************************************ METHODS *************************************
	 ********************************** GETTERS/SETTERS *******************************
	 *********************************************************************************/

	public GridPane getSettingGridPane() {
		return settingGridPane;
	}

	/**
	 * Returns the XBee setting of this controller.
	 *
	 * @return The XBee setting of this controller.
	 *
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting
	 */
	public AbstractXBeeSetting getSetting() {
		return setting;
	}

	/**
	 * Sets the XBee setting for this controller. All the components of this
	 * controller are updated accordingly.
	 *
	 * @param setting The XBee setting to set for this controller.
	 *
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting
	 * @see com.pelviza.xctung.firmware.models.XBeeSettingCombo
	 * @see com.pelviza.xctung.firmware.models.XBeeSettingNumber
	 * @see com.pelviza.xctung.firmware.models.XBeeSettingNoControl
	 * @see com.pelviza.xctung.firmware.models.XBeeSettingText
	 */
	public void setSetting(AbstractXBeeSetting setting) {
		// The requirements listener is registered before the controls are built, so later
		// requirement changes can refresh this row.
		this.setting = setting;
		this.setting.setRequirementsListener(requirementsListener);

		idLabel.setText(this.setting.getATCommand());
		nameLabel.setText(this.setting.getName());
		descriptionTitleLabel.setText(getDescriptionTitle());
		descriptionLabel.setText(this.setting.getDescription().isEmpty() ? "" : this.setting.getDescription());

		// The column span used in the grid pane for the setting controller.
		// When/if there is a units label this value is decreased.
		int columnSpan = 3;
		// Each type code builds its own control: 0 number, 1 combo, 2 no control, 3 text, 4
		// button, as the case comments say.
		switch(this.setting.getType()) {
			case 0: // Number.
				XBeeSettingNumber numberSetting = (XBeeSettingNumber)setting;

				// The field starts with the default value until a read or an edit replaces it.
				settingText = new TextField(numberSetting.getDefaultValue());
				settingText.setMaxWidth(Double.MAX_VALUE);
				settingText.setMinWidth(0.0);
				// Every edit is formatted, copied into the setting and validated; in profile mode
				// an edit also ticks the selection checkbox.
				settingText.textProperty().addListener((observable, oldValue, newValue) -> {
					if (formattingText)
						return;

					formattingText = true;
					TextUtils.formatText(settingText, true);
					formattingText = false;

					setCurrentValueFromControl();
					if (forProfile)
						selectedCheckBox.setSelected(true);
					validateSetting();
				});
				// Must run before the units check and the tooltip below, which read
				// isCalculatorCapable and calculatorController.
				generateCalculator();
				controlBox.getChildren().add(settingText);
				controlBox.toFront();

				HBox.setHgrow(settingText, Priority.ALWAYS);

				// Check if this setting has units.
				if (numberSetting.getUnits() != null) {
					// Units shrink the control to one column; without a calculator the units label
					// also takes the calculator's column by spanning 2.
					columnSpan = 1;
					unitsLabel.setText(numberSetting.getUnits());
					unitsLabel.setVisible(true);

					if (!isCalculatorCapable)
						GridPane.setColumnSpan(unitsLabel, 2);
				}

				if (isCalculatorCapable && columnSpan > 1)
					columnSpan = 2;

				calculatorButton.setVisible(isCalculatorCapable);

				// The hover text shows the ranges and, for calculator settings, the decoded value.
				settingTooltip = new Tooltip(getHoverContent());
				Tooltip.install(settingText, settingTooltip);
				break;

			case 1: // Combo.
				XBeeSettingCombo comboSetting = (XBeeSettingCombo) this.setting;
				settingComboBox = new ComboBox<>();
				settingComboBox.setMaxWidth(Double.MAX_VALUE);
				settingComboBox.setItems(FXCollections.observableArrayList(comboSetting.getItems()));
				extraControlsPane.toBack();
				// The default item is preselected until a read or updateValue changes it.
				settingComboBox.getSelectionModel().select(comboSetting.getDefaultSelectedIndex());
				// On selection the value is copied into the setting and validated, and in profile
				// mode the row is ticked, as for text edits.
				settingComboBox.setOnAction(e -> {
					setCurrentValueFromControl();
					if (forProfile)
						selectedCheckBox.setSelected(true);
					validateSetting();
				});
				// Pressing the combo moves focus to it.
				settingComboBox.setOnMousePressed(e -> settingComboBox.requestFocus());
				controlBox.getChildren().add(settingComboBox);

				HBox.setHgrow(settingComboBox, Priority.ALWAYS);
				break;

			case 2: // No control.
				// The read-only field starts with the default value and is updated only through
				// updateValue.
				settingNoControl = new TextField(this.setting.getDefaultValue());
				settingNoControl.setEditable(false);
				settingNoControl.maxWidth(Double.MAX_VALUE);
				settingNoControl.getStyleClass().add(STYLE_NO_CONTROL);
				controlBox.getChildren().add(settingNoControl);
				controlBox.toFront();

				HBox.setHgrow(settingNoControl, Priority.ALWAYS);

				// The signal image appears only for the DB setting on a cellular module, checked
				// through the local device or the cloud module's protocol property; this needs
				// device, so setDevice must run first.
				boolean isSignalStrength = this.setting.getATCommand().equals(DB_SETTING);
				if (device instanceof XBeeModule)
					isSignalStrength = isSignalStrength && ((XBeeModule)device).getXBeeDevice().getXBeeProtocol() == XBeeProtocol.CELLULAR;
				else if (device instanceof CloudXBeeModule)
					isSignalStrength = isSignalStrength && ((CloudXBeeModule)device).protocolProperty().get() == XBeeProtocol.CELLULAR;
				// Leaves a grid column free for the signal image.
				if (isSignalStrength)
					columnSpan = 2;
				signalStrengthImage.setVisible(isSignalStrength);

				// Hide the write button, a read-only setting cannot be written.
				writeSettingButton.setVisible(false);
				restoreSettingButton.setVisible(false);
				selectedCheckBox.setVisible(false);
				break;

			case 3: // Text.
				settingText = new TextField(this.setting.getDefaultValue());
				settingText.setMaxWidth(Double.MAX_VALUE);
				// Text edits are copied and validated without the formatting step the number field
				// uses.
				settingText.textProperty().addListener((observable, oldValue, newValue) -> {
					setCurrentValueFromControl();
					if (forProfile)
						selectedCheckBox.setSelected(true);
					validateSetting();
				});
				controlBox.getChildren().add(settingText);
				controlBox.toFront();

				HBox.setHgrow(settingText, Priority.ALWAYS);

				// Hover text gives the allowed character count and format.
				settingTooltip = new Tooltip(getHoverContent());
				Tooltip.install(settingText, settingTooltip);
				break;

			case 4: // Button.
				// Button settings have no value to read, write, restore or select, so those
				// controls are hidden.
				readSettingButton.setVisible(false);
				writeSettingButton.setVisible(false);
				restoreSettingButton.setVisible(false);
				selectedCheckBox.setVisible(false);

				XBeeSettingButton buttonSetting = (XBeeSettingButton)this.setting;
				specialFunction = SpecialFunction.get(buttonSetting.getFunctionNumber());
				// An unknown function number leaves the row without a button and also skips the
				// column span, italics and selection sync at the end of this method.
				if (specialFunction == null)
					return;

				// The function takes the popup controller and device as they are now, so both must
				// already be set.
				specialFunction.setPopupController(popupController);
				specialFunction.setDevice(device);

				if (specialFunction != null) {
					Button button = new Button();
					button.setText(specialFunction.getButtonCaption());
					// Disabled in explorer mode or when the function reports itself unavailable.
					button.setDisable(forExplorer || !specialFunction.isEnabled());
					button.setCursor(Cursor.HAND);
					// Runs the function against the setting's firmware; in profile mode a function
					// that changed settings ticks this row and notifies the validation listener.
					button.setOnAction(event -> {
						if (specialFunction != null) {
							specialFunction.runFunction(setting.getOwnerFirmware());
							if (forProfile && specialFunction.settingsChanged()) {
								selectedCheckBox.setSelected(true);
								if (listener != null)
									listener.validate();
							}
						}
					});
					controlBox.getChildren().add(button);
					controlBox.setAlignment(Pos.CENTER_RIGHT);
					controlBox.toFront();

					// If the setting has no description, use the one of the special function.
					if (this.setting.getDescription().isEmpty())
						descriptionLabel.setText(specialFunction.getDescription());

					// Only these three functions can be selected for a profile; other button rows
					// keep the checkbox hidden.
					if (buttonSetting.getFunctionNumber() == SpecialFunction.FUNCTION_BLUETOOTH_AUTHENTICATION.getID() ||
							buttonSetting.getFunctionNumber() == SpecialFunction.FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG.getID() ||
							buttonSetting.getFunctionNumber() == SpecialFunction.FUNCTION_SECURE_SESSION_AUTHENTICATION.getID())
						selectedCheckBox.setVisible(forProfile);
				}
				break;

			default:
				break;
		}

		GridPane.setColumnSpan(controlBox, columnSpan);

		// Applied again now that the value control exists.
		setTextsItalic(cachedProperty.get());

		// Profile rows restore the setting's stored selection; a true value fires the checkbox
		// listener, which writes it back and styles the row.
		if (forProfile)
			selectedCheckBox.setSelected(this.setting.isSelected());
	}

	/**
	 * Copies the control's value into the setting; for no-control and button settings the value
	 * stored is null.
	 */
	public void setCurrentValueFromControl() {
		setting.setCurrentValue(getControlValue());
	}

	/**
	 * Number and text settings return the raw field text. A combo maps its selected index to a
	 * value through getValueFromIndex and passes the setting's default value along with it.
	 */
	private String getControlValue() {
		String result = null;
		switch (setting.getType()) {
			case 0: // Number.
			case 3: // Text.
				result = settingText.getText();
				break;

			case 1: // Combo.
				result = ((XBeeSettingCombo)setting).getValueFromIndex(
						settingComboBox.getSelectionModel().getSelectedIndex(),
						setting.getDefaultValue());
				break;
		}
		return result;
	}

	public boolean isHighlighted(){
		return isHighlighted;
	}

	// Methods for this controller.

	/**
	 * Opens the description box.
	 */
	private void openDescriptionBox() {	setDescriptionBoxHeight(DESCRIPTION_HEIGHT); }

	/**
	 * Closes the description box.
	 */
	private void collapseDescriptionBox() {	setDescriptionBoxHeight(0); }


	/**
	 * Sets the description box height (0 to collapse).
	 * <p>Performs the necessary animations for expanding / contraction.</p>
	 * @param value The description box height.
	 */
	private void setDescriptionBoxHeight(int value) {

		// Animates the description pane's preferred height to value over 200 ms and flips
		// descriptionExpanded. The icon stays disabled until the animation finishes, so a second
		// press cannot start an overlapping animation.
		AppLogger.logDebug(new StringBuilder(value==0?"Hide":"Show").append(" setting description button pressed.").toString(), getClass());

		// Disable the button from being pressed during the animation.
		descriptionIcon.setDisable(true);

		KeyValue value1 = new KeyValue(descriptionPane.prefHeightProperty(), value);

		// Invert the expansion state.
		descriptionExpanded = !descriptionExpanded;

		// Create the animation.
		final Timeline timeline = new Timeline();
		// A single run without reversing, so the pane stays at the target height.
		timeline.setCycleCount(1);
		timeline.setAutoReverse(false);
		final Duration animationDuration = Duration.millis(200);
		timeline.setOnFinished(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent event) {
				// Enable the button again when the animation has finished.
				descriptionIcon.setDisable(false);
			}
		});

		KeyFrame keyFrame1 = new KeyFrame(animationDuration, value1);
		timeline.getKeyFrames().add(keyFrame1);
		timeline.play();
	}

	/**
	 * Updates the parent setting controller value regarding the setting value.
	 */
	public void updateValue() {

		// Pushes the setting's current value into the matching control. Every path ends in
		// validateSetting, whether or not the control changed.
		String currentValue = setting.getCurrentValue();

		if (setting instanceof XBeeSettingCombo) {
			if (settingComboBox == null) {
				validateSetting();
				return;
			}

			// -1 means the value has no item. An unknown value, an out-of-range index or the index
			// already selected leaves the combo as it is.
			int selectedIndex = ((XBeeSettingCombo)setting).getIndexFromValue(currentValue, -1);
			if (selectedIndex < 0 || selectedIndex >= settingComboBox.getItems().size() ||
					selectedIndex == settingComboBox.getSelectionModel().getSelectedIndex()) {
				validateSetting();
				return;
			}

			// Validation runs at the end of the method after the new item is selected.
			settingComboBox.getSelectionModel().select(selectedIndex);
		} else if (setting instanceof XBeeSettingText || setting instanceof XBeeSettingNumber) {
			// Equal text is left alone, so no change event fires.
			if (settingText == null || settingText.getText().equals(currentValue)) {
				validateSetting();
				return;
			}

			// Setting the text fires the field's listener, which stores the value back into the
			// setting and validates it.
			settingText.setText(currentValue);
		} else if (setting instanceof XBeeSettingNoControl) {

			if (settingNoControl == null || settingNoControl.getText().equals(currentValue)) {
				validateSetting();
				return;
			}

			// The read-only field has no listener, so the final validateSetting updates the style
			// and signal icon.
			settingNoControl.setText(currentValue);
		}
		validateSetting();
	}

	/**
	 * Validates the current value of the setting associated to this setting
	 * controller.
	 *
	 * <p>The length and format of the setting is checked and the GUI components are
	 * updated to render the results.</p>
	 *
	 * <p>Checks are not performed if the setting is read only or an action.</p>
	 *
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting#validateSetting
	 */
	public void validateSetting() {

		// No-control and button settings are not validated.
		if (setting instanceof XBeeSettingNoControl || setting instanceof XBeeSettingButton) {

			// Set default style class and finish.
			setStyleDefault();
			// Refreshes the signal icon each time a DB value is revalidated, for example after a
			// read.
			updateSignalStrengthImage();
			return;
		}

		// Dependent rows are validated first, so their styles reflect this setting's new value.
		validateDependencies();

		// Get the validation status.
		SettingState state = getSettingState();

		// Set the information icon and description.
		if (state == SettingState.ERROR) {

			descriptionIcon.setImage(ImagesBundle.getImage("resources/graphics/obj16/status_error.png")); //$NON-NLS-1$
			// In the error state the description box shows the validation message in place of the
			// setting's description.
			descriptionLabel.setText(setting.getValidationErrorMessage());
			setStyleError();

			// Show the description box if it's not visible.
			if (!descriptionExpanded) {
				// Flags the box as opened by the error, so it closes again once the value becomes
				// valid.
				showInformationFromError = true;
				openDescriptionBox();
			}
		} else {

			// The error style is cleared here because setStyleWritten and setStyleChanged do not
			// remove it.
			stylePane.getStyleClass().removeAll(STYLE_SETTING_ERROR);
			descriptionIcon.setImage(ImagesBundle.getImage("resources/graphics/obj16/info.png")); //$NON-NLS-1$
			descriptionLabel.setText(setting.getDescription());

			switch (state) {
				case DEFAULT:
					setStyleDefault();
					break;

				case WRITTEN:
					setStyleWritten();
					break;

				case CHANGED:
					setStyleChanged();
					break;

				default:
					// UNKNOWN, meaning no current value, returns here: the previous style stays
					// and the validation listener is not notified.
					return;
			}

			// Collapse the box if needed.
			if (showInformationFromError) {
				// Closes the box only if an error opened it and it is still open.
				showInformationFromError = false;
				if (descriptionExpanded)
					collapseDescriptionBox();
			}

		}
		if (listener != null)
			listener.validate();
	}

	// Methods for this class.

	/**
	 * Gets the setting state
	 *
	 * @return The setting state.
	 *
	 * @see com.pelviza.xstudio.app.view.device.settings.XBeeSettingController.SettingState
	 */
	private SettingState getSettingState() {

		// Check if the content of the setting is correct.
		if (!setting.validateSetting()) {
			// A failed validation outranks every comparison below.
			lastState = SettingState.ERROR;
			return lastState;
		}

		// No current value means the state cannot be compared and is UNKNOWN.
		String currentValue = setting.getCurrentValue();
		if (currentValue == null) {
			lastState = SettingState.UNKNOWN;
			return lastState;
		}

		String xbeeValue = setting.getXBeeValue();
		String defaultValue = setting.getDefaultValue();

		// Compare numbers by their decimal value and IPv6 addresses ignoring case.
		if (setting instanceof XBeeSettingNumber &&
				(currentValue != null && currentValue.length() > 0 && ParsingUtils.isHexadecimal(currentValue)) &&
				(xbeeValue != null && xbeeValue.length() > 0 && ParsingUtils.isHexadecimal(xbeeValue)) &&
				(defaultValue != null && defaultValue.length() > 0 && ParsingUtils.isHexadecimal(defaultValue))) {
			// All three are normalized through getBigInt only when each one is a non-empty
			// hexadecimal string, so differently written forms of the same number compare equal;
			// if any one fails the check, all three keep their raw text.
			currentValue = ParsingUtils.getBigInt(currentValue).toString();
			xbeeValue = ParsingUtils.getBigInt(xbeeValue).toString();
			defaultValue = ParsingUtils.getBigInt(defaultValue).toString();
		} else if (setting instanceof XBeeSettingText &&
				((XBeeSettingText)setting).getFormat() == Format.IPV6) {
			// IPv6 text compares case-insensitively; the device value and the default may be null.
			currentValue = currentValue.toLowerCase();
			xbeeValue = xbeeValue != null ? xbeeValue.toLowerCase() : null;
			defaultValue = defaultValue != null ? defaultValue.toLowerCase() : null;
		}

		// Equal to the device value gives DEFAULT when it also equals the default, otherwise
		// WRITTEN. Any difference from the device value, including a null device value, gives
		// CHANGED.
		if (currentValue.equals(xbeeValue)) {
			if (!currentValue.equals(defaultValue))
				lastState = SettingState.WRITTEN;
			else
				lastState = SettingState.DEFAULT;
		} else {
			lastState = SettingState.CHANGED;
		}

		return lastState;
	}

	/**
	 * Validates all the settings that depend on the current setting.
	 */
	private void validateDependencies() {
		// Looks up the settings the firmware lists as depending on this one and revalidates the
		// rows the parent shows for them; a dependent without a row is skipped.
		List<String> dependencies = setting.getOwnerFirmware().getDependencies(setting.getATCommand());
		for (String atCommand : dependencies) {
			AbstractXBeeSetting dpdSetting = setting.getOwnerFirmware().getAtSetting(atCommand);
			XBeeSettingController sc = parentController.getSettingController(dpdSetting);
			if (sc != null)
				sc.validateSetting();
		}
	}

	/**
	 * Generates the calculator for this setting by checking if the setting has
	 * units.
	 */
	private void generateCalculator(){
		// Only number settings with non-empty units can get a calculator.
		if (!(setting instanceof XBeeSettingNumber))
			return;

		String units = ((XBeeSettingNumber)setting).getUnits();
		if (units == null || units.length() == 0)
			return;

		// Prepare bitfield Calculator patterns and matches.
		Pattern timeCalculatorPattern = Pattern.compile(PATTERN_CALCULATOR_BITFIELD);
		// Units "Bitfield" or "bitfield", after trimming, select the bitfield calculator, type 1.
		Matcher timeCalculatorMatcher = timeCalculatorPattern.matcher(units.trim());
		if (timeCalculatorMatcher.matches()) {
			isCalculatorCapable = true;
			// Bitfield calculator type.
			calculatorController = new CalculatorController(setting, this, 1);
		}

		// Prepare time Calculator patterns and matches.
		timeCalculatorPattern = Pattern.compile(PATTERN_CALCULATOR_TIME);
		// Units such as "x 100 ms" or "*1000 ms" select the time calculator, type 0: group 2 is
		// the factor (100) and group 3 the units shown ("ms"). A digit run too large for an int
		// makes Integer.valueOf throw NumberFormatException.
		timeCalculatorMatcher = timeCalculatorPattern.matcher(units.trim());
		if (timeCalculatorMatcher.matches()) {
			isCalculatorCapable = true;

			// Get the units value and the factor.
			int factor = Integer.valueOf(timeCalculatorMatcher.group(2));
			String newUnits = timeCalculatorMatcher.group(3);

			// Time calculator type.
			calculatorController = new CalculatorController(setting, this, 0, factor, newUnits);
		}
	}

	/**
	 * Method to update the signal strength image.
	 */
	public void updateSignalStrengthImage() {

		// Only the DB setting has a signal icon.
		if (signalStrengthImage == null ||
				setting.getATCommand() == null || !setting.getATCommand().equals(DB_SETTING))
			return;

		try {
			// Get the signal strength value to know what image to show.
			int value = Integer.parseInt(setting.getCurrentValue(), 16);

			// Example: a current value of "50" parses to 0x50, which is at least DB_LIMIT_2 (0x4C)
			// and below DB_LIMIT_3 (0x58), so signal_strength_2 is shown; larger values show
			// lower-numbered images.
			if (value < DB_LIMIT_1) {
				signalStrengthImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/signal_strength_4.png"));
			} else if (value >= DB_LIMIT_1 && value < DB_LIMIT_2) {
				signalStrengthImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/signal_strength_3.png"));
			} else if (value >= DB_LIMIT_2 && value < DB_LIMIT_3) {
				signalStrengthImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/signal_strength_2.png"));
			} else if (value >= DB_LIMIT_3 && value < DB_LIMIT_4) {
				signalStrengthImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/signal_strength_1.png"));
			} else {
				signalStrengthImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/signal_strength_0.png"));
			}

		} catch (NumberFormatException e) {
			// A null, empty or non-hex value shows the lowest image.
			signalStrengthImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/signal_strength_0.png"));
		}
	}

	/**
	 * Generates the text to be shown in the description title.
	 * @return The description title text.
	 */
	public String getDescriptionTitle() {
		// Builds the title per type. For example, a number with one range 0x0 to 0xFF and default
		// "5" gets the ranges text followed by the localized default label and "5" in parentheses.
		String text = "";
		switch(setting.getType()) {
			case 0: // Number.
				// Retrieve the min and maximum range values.
				String ranges = generateRangesText();
				text = String.format("%s (%s %s)",
						ranges,
						XStudioAddon.getBundle().getString("settings.text.default"),
						setting.getDefaultValue() != null ? setting.getDefaultValue().toUpperCase() : "-"); //$NON-NLS-1$ //$NON-NLS-2$
				break;

			case 1: // Combo.
				text = String.format("%s %s",
						XStudioAddon.getBundle().getString("settings.text.default"),
						setting.getDefaultValue() != null ? setting.getDefaultValue().toUpperCase() : "-"); //$NON-NLS-1$ //$NON-NLS-2$
				break;

			case 2: // No control.
				text = XStudioAddon.getBundle().getString("settings.text.readonly");
				break;

			case 3: // Text.
				XBeeSettingText textSetting = (XBeeSettingText)setting;
				// Text settings get "min - max " plus the localized character-count phrase with
				// the format description, and then the default in quotes.
				text = String.format("%s - %s ", textSetting.getMinChars(), textSetting.getMaxChars()); //$NON-NLS-1$
				text += MessageFormat.format(XStudioAddon.getBundle().getString("settings.text.num_chars"),
						textSetting.getFormat().getDescription());
				text = String.format("%s (%s '%s')",
						text,
						XStudioAddon.getBundle().getString("settings.text.default"),
						setting.getDefaultValue() != null ? setting.getDefaultValue().toUpperCase() : "-"); //$NON-NLS-1$ //$NON-NLS-2$
				break;

			case 4: // Button.
				// Stays empty for a button whose function was not found.
				if(specialFunction != null)
					text = specialFunction.getName();
				break;

			default:
				// Unknown type codes fall back to a localized phrase naming the AT command.
				text = MessageFormat.format(XStudioAddon.getBundle().getString("settings.text.parameter"), setting.getATCommand());
				break;
		}
		return text;
	}

	/**
	 * Generates the text to show in the setting description which indicates the
	 * list of ranges of the setting.
	 * @return The ranges text.
	 */
	private String generateRangesText() {
		String rangesText = XStudioAddon.getBundle().getString("settings.text.range");

		// Iterate and add the ranges to the text.
		for (Range range : ((XBeeSettingNumber)setting).getRanges()) {
			String min = range.getRangeMin().toUpperCase();
			String max = range.getRangeMax().toUpperCase();
			// Each range is uppercased and every "X" is turned back into "x", so the range "0x0"
			// to "0xff" becomes "[0x0 - 0xFF], ".
			rangesText += String.format("[%s - %s], ", min, max).replace("X", "x"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Cuts the final ", "; this expects at least one range to have been appended, since
		// otherwise the cut falls on the label itself.
		rangesText = rangesText.substring(0, rangesText.length() - 2);

		// Add the additional values (if any).
		for (String value : ((XBeeSettingNumber)setting).getAdditionalValues())
			rangesText += ", " + value.toUpperCase(); //$NON-NLS-1$

		return rangesText;
	}

	/**
	 * Sets the default style class to this setting controller.
	 */
	public void setStyleDefault(){
		// The default class is set on settingGridPane, not stylePane, and stays there through the
		// written and changed states; only setStyleHighlighted removes it.
		stylePane.getStyleClass().removeAll(STYLE_SETTING_WRITTEN);
		stylePane.getStyleClass().removeAll(STYLE_SETTING_CHANGED);
		stylePane.getStyleClass().removeAll(STYLE_SETTING_ERROR);
		settingGridPane.getStyleClass().add(STYLE_SETTING_DEFAULT);
	}

	/**
	 * Sets the written style class to this setting controller.
	 */
	public void setStyleWritten(){
		// Written and changed replace each other on stylePane; validateSetting clears the error
		// style before either one is applied.
		stylePane.getStyleClass().removeAll(STYLE_SETTING_CHANGED);
		stylePane.getStyleClass().add(STYLE_SETTING_WRITTEN);
	}

	/**
	 * Sets the modified style class to this setting controller.
	 */
	public void setStyleChanged(){
		stylePane.getStyleClass().removeAll(STYLE_SETTING_WRITTEN);
		stylePane.getStyleClass().add(STYLE_SETTING_CHANGED);
	}

	/**
	 * Sets the error style class to this setting controller.
	 */
	public void setStyleError(){
		// Error replaces both written and changed.
		stylePane.getStyleClass().removeAll(STYLE_SETTING_WRITTEN);
		stylePane.getStyleClass().removeAll(STYLE_SETTING_CHANGED);
		stylePane.getStyleClass().add(STYLE_SETTING_ERROR);
	}


	/**
	 * Sets the highlighted style class to this setting controller.
	 * <p>Will remove all other style classes that exist.</p>
	 */
	public void setStyleHighlighted(){

		// Highlighting wins over the default, error and selected styles; isHighlighted also stops
		// the checkbox listener from adding the selected style back.
		settingGridPane.getStyleClass().removeAll(STYLE_SETTING_DEFAULT);
		settingGridPane.getStyleClass().removeAll(STYLE_SETTING_ERROR);
		settingGridPane.getStyleClass().removeAll(STYLE_SETTING_SELECTED);
		stylePane.getStyleClass().removeAll(STYLE_SETTING_SELECTED);
		settingGridPane.getStyleClass().add(STYLE_SETTING_HIGHLIGHTED);
		isHighlighted = true;
	}

	/**
	 * Removes the highlighted style class from this setting controller.
	 */
	public void removeStyleHighlighted(){

		// Restores the selected style from the setting's flag, since highlighting removed it.
		settingGridPane.getStyleClass().removeAll(STYLE_SETTING_HIGHLIGHTED);
		isHighlighted = false;
		if (setting.isSelected()) {
			settingGridPane.getStyleClass().add(STYLE_SETTING_SELECTED);
			stylePane.getStyleClass().add(STYLE_SETTING_SELECTED);
		}
	}

	public void setPopupController(IPopupController pController) {
		// The progress listener is rebuilt from the same controller, so read and write tasks need
		// this called first.
		popupController = pController;
		progressListener = new NopResettableProgressListener(pController);
	}

	public void setDevice(AbstractXBeeModule d) {
		device = d;
		// A null device outside explorer mode means profile editing; explorer mode has to be known
		// already, so setParentController must run before this.
		forProfile = device == null && !forExplorer;
		// Read and write appear only when a device is being viewed; restore appears in profile and
		// explorer modes, and the checkbox appears only in profile mode.
		readSettingButton.setVisible(!forProfile && !forExplorer);
		readSettingButton.setManaged(!forProfile && !forExplorer);
		writeSettingButton.setVisible(!forProfile && !forExplorer);
		writeSettingButton.setManaged(!forProfile && !forExplorer);
		restoreSettingButton.setVisible(forProfile || forExplorer);
		restoreSettingButton.setManaged(forProfile || forExplorer);
		selectedCheckBox.setVisible(forProfile && !forExplorer);
		selectedCheckBox.setManaged(forProfile && !forExplorer);
	}

	public BooleanProperty cachedProperty() {
		return cachedProperty;
	}

	public void setScheduledFlag(boolean write) {
		// The icon turns on only here and off only in clearScheduledFlag; write selects the
		// tooltip text.
		scheduledTaskProperty.set(true);
		scheduleTooltip.setText(
				XStudioAddon.getBundle().getString(write ? "settings.scheduled.write" : "settings.scheduled.read"));
	}

	public void clearScheduledFlag() {
		scheduledTaskProperty.set(false);
	}

	private void startTask(Task<?> task) {
		Thread thread = new Thread(task);
		// A daemon thread, so an unfinished read or write does not keep the JVM running at exit.
		thread.setDaemon(true);
		thread.start();
	}

	private void renderErrorContent(String title, String content) {
		// Logs right away and posts the popup to the FX thread, so it can be called from the task
		// threads.
		AppLogger.logError(content, getClass());
		Platform.runLater(() -> TabPopup.openError(title, content, popupController));
	}

	@Override
	public void valueChanged(String newValue) {

		// Calculator callback: the computed value goes into the setting, and updateValue copies it
		// into the field, whose listener formats and revalidates it.
		setting.setCurrentValue(newValue);
		updateValue();
	}

	private void setTextsItalic(boolean italic) {
		// The contains checks keep at most one copy of the class per control; the value controls
		// are null-checked because only one of them exists for each type.
		if (italic) {
			if (!nameLabel.getStyleClass().contains(STYLE_TEXT_ITALIC))
				nameLabel.getStyleClass().add(STYLE_TEXT_ITALIC);
			if (!descriptionLabel.getStyleClass().contains(STYLE_TEXT_ITALIC))
				descriptionLabel.getStyleClass().add(STYLE_TEXT_ITALIC);
			if (!unitsLabel.getStyleClass().contains(STYLE_TEXT_ITALIC))
				unitsLabel.getStyleClass().add(STYLE_TEXT_ITALIC);
			if (settingNoControl != null && !settingNoControl.getStyleClass().contains(STYLE_TEXT_ITALIC))
				settingNoControl.getStyleClass().add(STYLE_TEXT_ITALIC);
			if (settingComboBox != null && !settingComboBox.getStyleClass().contains(STYLE_TEXT_ITALIC))
				settingComboBox.getStyleClass().add(STYLE_TEXT_ITALIC);
			if (settingText != null && !settingText.getStyleClass().contains(STYLE_TEXT_ITALIC))
				settingText.getStyleClass().add(STYLE_TEXT_ITALIC);
		} else {
			if (nameLabel.getStyleClass().contains(STYLE_TEXT_ITALIC))
				nameLabel.getStyleClass().remove(STYLE_TEXT_ITALIC);
			if (descriptionLabel.getStyleClass().contains(STYLE_TEXT_ITALIC))
				descriptionLabel.getStyleClass().remove(STYLE_TEXT_ITALIC);
			if (unitsLabel.getStyleClass().contains(STYLE_TEXT_ITALIC))
				unitsLabel.getStyleClass().remove(STYLE_TEXT_ITALIC);
			if (settingNoControl != null && settingNoControl.getStyleClass().contains(STYLE_TEXT_ITALIC))
				settingNoControl.getStyleClass().remove(STYLE_TEXT_ITALIC);
			if (settingComboBox != null && settingComboBox.getStyleClass().contains(STYLE_TEXT_ITALIC))
				settingComboBox.getStyleClass().remove(STYLE_TEXT_ITALIC);
			if (settingText != null && settingText.getStyleClass().contains(STYLE_TEXT_ITALIC))
				settingText.getStyleClass().remove(STYLE_TEXT_ITALIC);
		}
	}

	/**
	 * Sets the selected state of this setting.
	 * @param selected The value to set.
	 */
	public void setSelected(boolean selected) {
		// Goes through the checkbox, so its listener updates the setting, the style and the
		// validation listener.
		selectedCheckBox.setSelected(selected);
	}

	/**
	 * Returns the selected state of this setting.
	 * @return The selected state of this setting.
	 */
	public boolean isSelected() {
		return selectedCheckBox.isSelected();
	}

	public void setValidationListener(IValidationListener listener) {
		this.listener = listener;
	}

	public void setParentController(XBeeSettingsController c) {
		// Also copies explorer mode, which setDevice and setSetting read.
		parentController = c;
		forExplorer = parentController.isForExplorer();
	}

	public void focus() {
		// No-control rows and unknown types do not take focus.
		switch (setting.getType()) {
			case 0: // Number.
			case 3: // Text.
				settingText.requestFocus();
				break;

			case 1: // Combo.
				settingComboBox.requestFocus();
				break;

			case 4: // Button.
				// The button is the last child that setSetting added to controlBox.
				Node buttonNode = controlBox.getChildren().get(controlBox.getChildren().size() - 1);
				buttonNode.requestFocus();
				break;

			default:
				break;
		}
	}

	public void setLoading(boolean loading) {
		// Dims and disables the value controls while loading; the units label is touched only when
		// a number setting has units.
		loadingIndicator.setVisible(loading);

		controlBox.setOpacity(loading ? OPACITY_LOW : OPACITY_FULL);
		controlBox.setDisable(loading);

		if (setting instanceof XBeeSettingNumber && ((XBeeSettingNumber)setting).getUnits() != null) {
			unitsLabel.setOpacity(loading ? OPACITY_LOW : OPACITY_FULL);
			unitsLabel.setDisable(loading);
		}

		extraControlsPane.setOpacity(loading ? OPACITY_LOW : OPACITY_FULL);
		extraControlsPane.setDisable(loading);
	}

	public void setButtonsDisabled(boolean disable) {
		// Affects only this row's read and write buttons, unlike the parent's three-argument
		// version.
		readSettingButton.setDisable(disable);
		writeSettingButton.setDisable(disable);
	}

	private String getHoverContent() {
		// Number hover text is the ranges text plus, for calculator settings, a decoded view of
		// the current field value. Text hover text gives the allowed length and format, and the
		// other types get an empty string.
		if (setting.getType() == 0) { // Number.
			XBeeSettingNumber numberSetting = (XBeeSettingNumber)setting;
			String ranges = generateRangesText();

			if (!isCalculatorCapable)
				return ranges;

			int numBytes = 0;
			// Type 1 lists each byte of the value from the highest down; the other type shows the
			// field text passed through calculateValue with the factor.
			switch (calculatorController.getCalculatorType()) {
				case 1: // Bitfield calculator.
					numBytes = getCalculatorNumBytes();

					// Example with 2 bytes: i = 1 gives bits "15-08" and i = 0 gives "07-00", each
					// followed by that byte's bits taken from the field text.
					for (int i = numBytes - 1; i > -1; i--) {
						String bit1 = String.valueOf(i * 8 + 7);
						if (bit1.length() == 1)
							bit1 = '0' + bit1;

						String bit0 = String.valueOf(i * 8);
						if (bit0.length() == 1)
							bit0 = '0' + bit0;

						ranges += "\n";
						ranges += XStudioAddon.getBundle().getString("settings.bits") + " ";
						ranges += bit1;
						ranges += "-";
						ranges += bit0;
						ranges += ": ";
						ranges += CalculatorUtils.getBitsFromByte(settingText.getText(), i);
					}
					break;

				default:
					// A missing measure falls back to the localized default label.
					String measure = numberSetting.getMeasure();

					ranges += "\n";
					ranges += MessageFormat.format(XStudioAddon.getBundle().getString("measure.value"),
							((measure != null) ? measure : XStudioAddon.getBundle().getString("measure.default")),
							calculatorController.getCalculatorUnits());
					ranges += " " + CalculatorUtils.calculateValue(settingText.getText(), calculatorController.getCalculatorFactor());
					break;
			}
			return ranges;
		} else if (setting.getType() == 3) { // Text.
			XBeeSettingText textSetting = (XBeeSettingText)setting;
			return String.format("%s - %s %s %s",
					textSetting.getMinChars(),
					textSetting.getMaxChars(),
					textSetting.getFormat().getDescription(),
					XStudioAddon.getBundle().getString("settings.characters"));
		}
		return "";
	}

	private int getCalculatorNumBytes() {
		// Byte count of the widest range maximum; with no ranges it is 0, and the bitfield hover
		// text then has no byte lines.
		int numBytes = 0;
		for (Range range : ((XBeeSettingNumber)setting).getRanges()) {
			int bytes = CalculatorUtils.getNumBytes(range.getRangeMax());
			if (bytes > numBytes)
				numBytes = bytes;
		}
		return numBytes;
	}

	private void setSize(ImageView node, int size) {
		// Height and width are set to the same size, so the image is fitted into a square.
		node.setFitHeight(size);
		node.setFitWidth(size);
	}

	/**
	 * Nested "SettingState". Gives the state of this setting.
	 * <p>Could be one of the following possibilities:</p>
	 * <ul>
	 * <li>DEFAULT.</li>
	 * <li>ERROR.</li>
	 * <li>WRITTEN.</li>
	 * <li>CHANGED.</li>
	 * <li>UNKNOWN.</li>
	 * </ul>
	 */
	enum SettingState {
		/**
		 * The current value equals both the device value and the default.
		 */
		DEFAULT,
		/**
		 * The setting's own validation failed.
		 */
		ERROR,
		/**
		 * The current value equals the device value but differs from the default.
		 */
		WRITTEN,
		/**
		 * The current value differs from the device value.
		 */
		CHANGED,
		/**
		 * There is no current value yet.
		 */
		UNKNOWN
	}
}
