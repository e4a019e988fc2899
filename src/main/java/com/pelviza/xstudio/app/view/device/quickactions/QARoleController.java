/*
 * Lets the user pick an XBee device role (coordinator, router or end device, or FFN/LFN on Wi-SUN)
 * and its sleep timing, and maps those choices onto the CE, SM, SP, ST and D8 settings of the
 * device firmware. loadSettings fetches the settings through synchronizeSettings, fills the combo
 * boxes and attaches listeners. Each control change updates the current value of the matching
 * setting and then calls validateConfiguration. configurationRead pushes values read from the
 * device back into the controls, and getWriteSettings builds an ordered write list. The
 * configureTimeSleep and configureTimeAwake flags decide which time fields are validated and which
 * are written.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.utils.CalculatorUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

public class QARoleController extends AbstractQuickActionController {
	private static final String SETTING_CE = "CE";
	private static final String SETTING_SM = "SM";
	private static final String SETTING_SP = "SP";
	private static final String SETTING_ST = "ST";
	private static final String SETTING_D8 = "D8";
	
	/**
	 * Both values are matched ignoring case as substrings of the selected SM item text in
	 * isPinSleep and isCyclicSleep.
	 */
	private static final String VALUE_PIN ="pin";
	private static final String VALUE_CYCLIC="cyclic";
	
	
	private static final int D8_ENABLED_VALUE = 1;
	/**
	 * CE values used outside Wi-SUN: 0 selects router and 1 selects coordinator.
	 */
	private static final int CE_ROUTER_INDEX = 0;
	private static final int CE_COORDINATOR_INDEX = 1;
	/**
	 * On Wi-SUN the same CE setting uses 0 for FFN and 1 for LFN.
	 */
	private static final int CE_FFN_INDEX = 0;
	private static final int CE_LFN_INDEX = 1;
	/**
	 * An SM value of 0 marks a non-sleeping device; getWriteSettings and configurationRead treat
	 * any other value as an end device.
	 */
	private static final int SM_ROUTER_INDEX = 0;
	
	private static final String ROLE_COORDINATOR = XStudioAddon.getBundle().getString("qa.role.device.coordinator");
	private static final String ROLE_ROUTER = XStudioAddon.getBundle().getString("qa.role.device.router");
	private static final String ROLE_END_DEVICE = XStudioAddon.getBundle().getString("qa.role.device.end_device");
	
	private static final String ROLE_FFN = XStudioAddon.getBundle().getString("qa.role.device.ffn");
	private static final String ROLE_LFN = XStudioAddon.getBundle().getString("qa.role.device.lfn");
	
	/**
	 * A control-less setting named AC that getWriteSettings inserts next to CE and SM; being
	 * static, every controller instance shares this one object.
	 */
	private static XBeeSettingNoControl AC_SETTING = new XBeeSettingNoControl("AC", "", "", " ", null, null);
	
	@FXML
	private Label descriptionLabel;
	
	@FXML
	private Label sleepModeLabel;
	
	@FXML
	private Label sleepTimeLabel;
	
	@FXML
	private Label bufferTimeLabel;
	
	@FXML
	private Label awakeTimeLabel;
	
	@FXML
	private ComboBox<String> roleComboBox;
	
	@FXML
	private ComboBox<String> smComboBox;
	
	@FXML
	private TextField spTextField;
	
	@FXML
	private TextField stTextField;

	private XBeeSettingCombo ceSetting;
	private XBeeSettingCombo smSetting;
	private XBeeSettingCombo d8Setting;
	
	private XBeeSettingNumber spSetting;
	private XBeeSettingNumber stSetting;
	
	/**
	 * Null means the configuration is valid; validateConfiguration rebuilds it from scratch on
	 * each call.
	 */
	private String errorMessage = null;
	
	/**
	 * Multipliers parsed from the units text of SP and ST in loadSettings; they stay 1 when the
	 * units text does not match the pattern.
	 */
	private int spCalculatorFactor = 1;
	private int stCalculatorFactor = 1;
	
	private boolean configureTimeSleep = false;
	private boolean configureTimeAwake = false;
	// Distinguishes write behavior when the device already had a sleep configuration.
	// Otherwise, CE and AC have to be written before SM.
	private boolean wasEndDevice = false;
	
	/**
	 * View of the SM items without item 0, so the non-sleep mode is never offered; getSourceIndex
	 * maps a combo position back to the real SM value.
	 */
	private FilteredList<String> filteredSmList;
	
	private ObservableList<String> roles = FXCollections.observableArrayList(
			ROLE_COORDINATOR, 
			ROLE_ROUTER, 
			ROLE_END_DEVICE);
	
	private ObservableList<String> ws_roles = FXCollections.observableArrayList(
			ROLE_FFN, 
			ROLE_LFN);

	@Override
	public void loadSettings() {
		if (!(device instanceof AbstractXBeeModule))
			return;

		// The settings must be fetched before the listeners below dereference them.
		synchronizeSettings();
		
		if (((AbstractXBeeModule)device).protocolProperty().get() == XBeeProtocol.WISUN)
			roleComboBox.setItems(ws_roles);
		else
			roleComboBox.setItems(roles);
		
		// Selecting a non-sleeping role hides the sleep mode row, shows only the buffer time field
		// and forces SM to 0; selecting a sleeping role re-encodes SM from the combo. Both paths
		// set CE and then revalidate.
		roleComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue != null && oldValue.equals(newValue)) return;
			
			if (newValue.equals(ROLE_COORDINATOR) || newValue.equals(ROLE_ROUTER) || newValue.equals(ROLE_FFN)) {
				setSleepModeVisible(false);
				showTimeBufferControls();

				if (((AbstractXBeeModule)device).protocolProperty().get() == XBeeProtocol.WISUN)
					ceSetting.setCurrentValue(ParsingUtils.integerToHexString(newValue.equals(ROLE_FFN) ? CE_FFN_INDEX : CE_LFN_INDEX, 1));
				else {
					ceSetting.setCurrentValue(ParsingUtils.integerToHexString(newValue.equals(ROLE_COORDINATOR) ? CE_COORDINATOR_INDEX : CE_ROUTER_INDEX, 1));
				}
				// Non-sleeping roles force SM back to the router index.
				smSetting.setCurrentValue(ParsingUtils.integerToHexString(SM_ROUTER_INDEX, 1));
			} else {
				setSleepModeVisible(true);
				
				// With nothing selected, choosing the first filtered item fires the SM listener,
				// which calls setSmValue. Otherwise the existing choice is re-applied, because an
				// earlier non-sleep selection may have reset SM to 0.
				if (smComboBox.getSelectionModel().getSelectedItem() == null)
					smComboBox.getSelectionModel().select(0);
				else
					setSmValue((String) smComboBox.getSelectionModel().getSelectedItem());
				
				if (((AbstractXBeeModule)device).protocolProperty().get() == XBeeProtocol.WISUN)
					ceSetting.setCurrentValue(ParsingUtils.integerToHexString(CE_LFN_INDEX, 1));
				else
					ceSetting.setCurrentValue(ParsingUtils.integerToHexString(CE_ROUTER_INDEX, 1));
			}
			// SM was validated above against the previous CE.
			validateConfiguration();
		});
		
		// Sleep mode section.
		if (smSetting != null && smComboBox.getItems().isEmpty()) {
			// Items are built only once, so a later call does not replace the list that
			// filteredSmList indexes.
			filteredSmList = createSMList(smSetting.getItems());
			smComboBox.setItems(filteredSmList);
		}
		
		smComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			// A null value occurs when the selection is cleared and is ignored so that SM keeps
			// its value.
			if (newValue == null || (oldValue != null && oldValue.equals(newValue))) return;
			setSmValue(newValue);
		});
		
		smComboBox.setCellFactory(comboBoxCellFactory);
		smComboBox.setButtonCell(createComboBoxListCell());
		
		if (spSetting != null) {
			// Units such as "x 10 ms" match, giving group 2 = "10" as the factor and group 3 =
			// "ms" as the unit shown in the label texts.
			Matcher matcher = Pattern.compile(" ?(\\*|x|X) ?([0-9]+) ?(.*)").matcher(spSetting.getUnits().trim());
			if (matcher.matches()) {
				spCalculatorFactor = Integer.valueOf(matcher.group(2));
				sleepTimeLabel.textProperty().set(MessageFormat.format(XStudioAddon.getBundle().getString("qa.power_management.time_asleep"), matcher.group(3)));
				bufferTimeLabel.textProperty().set(MessageFormat.format(XStudioAddon.getBundle().getString("qa.role.buffer_time"), matcher.group(3)));
			}
		}
		spTextField.textProperty().addListener((ChangeListener<String>)(observable, oldValue, newValue) -> {
			if (oldValue != null && oldValue.equals(newValue)) return;
			// Non-digits are stripped, for example "12a" becomes "12". setText fires this listener
			// again with the clean text, which then performs the update, so the return skips the
			// invalid text.
			if (!newValue.matches("\\d*")) {
				spTextField.setText(newValue.replaceAll("[^\\d]", ""));
				return; 
			}
			// CalculatorUtils turns the typed number into the hex value of the setting using the
			// factor parsed above.
			spSetting.setCurrentValue(CalculatorUtils.calculateHexValue(newValue, spCalculatorFactor));
			validateConfiguration();
		});
		
		if (stSetting != null) {
			Matcher matcher = Pattern.compile(" ?(\\*|x|X) ?([0-9]+) ?(.*)").matcher(stSetting.getUnits().trim());
			if (matcher.matches()) {
				stCalculatorFactor = Integer.valueOf(matcher.group(2));
				awakeTimeLabel.textProperty().set(MessageFormat.format(XStudioAddon.getBundle().getString("qa.power_management.time_awake"), matcher.group(3)));
			}
		}
		// Mirrors the SP listener for the awake time, using the ST setting and its factor.
		stTextField.textProperty().addListener((ChangeListener<String>)(observable, oldValue, newValue) -> {
			if (oldValue != null && oldValue.equals(newValue)) return;
			if (!newValue.matches("\\d*")) {
				stTextField.setText(newValue.replaceAll("[^\\d]", ""));
				return; 
			}
			stSetting.setCurrentValue(CalculatorUtils.calculateHexValue(newValue, stCalculatorFactor));
			validateConfiguration();
		});
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		settings.add(ceSetting);
		
		settings.add(smSetting);
		settings.add(spSetting);
		settings.add(stSetting);
		
		settings.add(d8Setting);
		return settings;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		// Any nonzero SM means the new role sleeps.
		boolean isEndDevice = ParsingUtils.hexStringToInt(smSetting.getCurrentValue()) != SM_ROUTER_INDEX;
		
		// Order settings in a proper way to avoid errors.
		if (isEndDevice) {
			// A device that already slept only needs SM rewritten. Otherwise CE and AC go first,
			// and when leaving sleep SM is written first, before AC and CE.
			if (wasEndDevice == false) {
				// CE and AC must be sent before SM.
				settings.add(ceSetting);
				settings.add(AC_SETTING);
			}
			settings.add(smSetting);
		} else {
			settings.add(smSetting);
			settings.add(AC_SETTING);
			settings.add(ceSetting);
		}
		
		// D8 is added before the prompt below may change its value; the list holds the same
		// object, so the changed value is the one written.
		settings.add(d8Setting);
		
		// Time settings are written only when their fields are shown, as set by the show/hide
		// helpers.
		if (configureTimeSleep) settings.add(spSetting);
		if (configureTimeAwake) settings.add(stSetting);
		
		// With pin sleep selected, ask the user to enable D8 if it is not enabled yet.
		if (isPinSleep() && 
				(d8Setting != null && !d8Setting.getCurrentValue().equals(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(D8_ENABLED_VALUE, 1))))) {
			// If the user does not confirm enabling D8 for pin sleep, null is returned instead of
			// a list.
			if (TabPopup.openQuestion(
					XStudioAddon.getBundle().getString("qa.power_management.sleep_pin_control.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("qa.power_management.sleep_pin_control.description"), "D8"),
					tabController) != TabPopupButtonType.YES)
				return null;
			
			// The enabled value uses the same leading-zero-stripped form as the comparison above,
			// so a later call finds D8 already enabled and skips the prompt.
			d8Setting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(D8_ENABLED_VALUE, 1)));
		}

		return settings;
	};

	@Override
	protected void configurationRead() {
		if (!(device instanceof AbstractXBeeModule))
			return;
		
		// Platform.runLater moves the control updates onto the JavaFX application thread.
		Platform.runLater(() -> {
			if(((AbstractXBeeModule)device).protocolProperty().get() == XBeeProtocol.WISUN) {
				// On Wi-SUN, CE 0 selects FFN and every other value selects LFN; selecting a role
				// fires the role listener, which rewrites CE and SM.
				int ce = ParsingUtils.hexStringToInt(ceSetting.getCurrentValue());
				
				if (ce == CE_FFN_INDEX)
					roleComboBox.getSelectionModel().select(ROLE_FFN);
				else
					roleComboBox.getSelectionModel().select(ROLE_LFN);
				
				if (smSetting != null) {
					int sm = ParsingUtils.hexStringToInt(smSetting.getCurrentValue());
					// The SM value indexes the full item list to get the item text, and indexOf
					// finds that text in the filtered list. For example, SM 1 gives source item 1,
					// which sits at combo position 0.
					if (ce == CE_LFN_INDEX)
						smComboBox.getSelectionModel().select(filteredSmList.indexOf(smSetting.getItems().get(sm)));
				}
			} else {
				boolean coordinator = false;
				boolean router = false;
				
				if (ceSetting != null) 
					coordinator = ParsingUtils.hexStringToInt(ceSetting.getCurrentValue()) == CE_COORDINATOR_INDEX;
				
				if (smSetting != null) {
					int sm = ParsingUtils.hexStringToInt(smSetting.getCurrentValue());
					router = sm == SM_ROUTER_INDEX;
					// Records whether SM was nonzero at read time, for the write ordering in
					// getWriteSettings.
					wasEndDevice = !router;
					// SM is selected before the role so that the end-device branch of the role
					// listener finds a selection and re-applies it instead of choosing the first
					// item.
					if (!router) smComboBox.getSelectionModel().select(filteredSmList.indexOf(smSetting.getItems().get(sm)));
				}
				
				// A coordinator CE wins over the SM-based router check.
				if (coordinator)
					roleComboBox.getSelectionModel().select(ROLE_COORDINATOR);
				else if (router)
					roleComboBox.getSelectionModel().select(ROLE_ROUTER);
				else
					roleComboBox.getSelectionModel().select(ROLE_END_DEVICE);
			}

			// Sleep mode section.
			if (spSetting != null) {
				// Converts the stored hex value back into display units using the factor and puts
				// the caret at the end of the text.
				spTextField.setText(CalculatorUtils.calculateValue(HexUtils.hexStringToByteArray(spSetting.getCurrentValue()), spCalculatorFactor));
				spTextField.selectRange(spTextField.getText().length(), spTextField.getText().length());
			}
			if (stSetting != null) {
				stTextField.setText(CalculatorUtils.calculateValue(HexUtils.hexStringToByteArray(stSetting.getCurrentValue()), stCalculatorFactor));
				stTextField.selectRange(stTextField.getText().length(), stTextField.getText().length());
			}
			
			validateConfiguration();
		});
	}

	@Override
	protected void configurationSaved() {
		// After saving, the device is flagged for a device-info refresh, passed to
		// XStudioAddon.updateDevice, and the panel is revalidated.
		if (!(device instanceof AbstractXBeeModule))
			return;

		((AbstractXBeeModule)device).setShouldRefreshDeviceInfo(true);
		XStudioAddon.updateDevice(device);
		
		validateConfiguration();
	}
	
	@Override
	public void onControlPlaced(Region parent) {
	}

	/**
	 * True only when the selected SM item text contains "pin", ignoring case.
	 */
	private boolean isPinSleep() {
		for (String value : smSetting.getItems()) {
			if (value.equals(smComboBox.getSelectionModel().getSelectedItem()) && value.toLowerCase().contains(VALUE_PIN))
				return true;
		}
		
		return false;
	}

	private boolean isCyclicSleep() {
		for (String value : smSetting.getItems()) {
			if (value.equals(smComboBox.getSelectionModel().getSelectedItem()) && value.toLowerCase().contains(VALUE_CYCLIC))
				return true;
		}
		
		return false;
	}

	/**
	 * Swaps grid rows 1 and 2 so that a hidden sleep mode row leaves no gap: the SP row moves up
	 * to row 1 and the SM row drops to row 2.
	 */
	private void setSleepModeVisible(boolean visible) {
		sleepModeLabel.setVisible(visible);
		smComboBox.setVisible(visible);
		
		GridPane.setRowIndex(bufferTimeLabel, visible ? 2 : 1);
        GridPane.setRowIndex(spTextField, visible ? 2 : 1);
        GridPane.setRowIndex(sleepModeLabel, visible ? 1 : 2);
        GridPane.setRowIndex(smComboBox, visible ? 1 : 2);
	}
	
	/**
	 * Non-sleeping roles show SP as a buffer time; only SP is validated and written.
	 */
	private void showTimeBufferControls() {
		sleepTimeLabel.setVisible(false);
		bufferTimeLabel.setVisible(true);
		spTextField.setVisible(true);
		
		awakeTimeLabel.setVisible(false);
		stTextField.setVisible(false);
		
		configureTimeSleep = true;
		configureTimeAwake = false;
	}

	/**
	 * Cyclic sleep shows SP as the sleep time and also shows ST, so both are validated and
	 * written.
	 */
	private void showTimeSleepControls() {
		sleepTimeLabel.setVisible(true);
		bufferTimeLabel.setVisible(false);
		spTextField.setVisible(true);
		
		awakeTimeLabel.setVisible(true);
		stTextField.setVisible(true);
		
		configureTimeSleep = true;
		configureTimeAwake = true;
	}

	/**
	 * Used for non-cyclic sleep modes; neither time setting is validated or written.
	 */
	private void hideTimeControls() {
		sleepTimeLabel.setVisible(false);
		bufferTimeLabel.setVisible(false);
		spTextField.setVisible(false);
		
		awakeTimeLabel.setVisible(false);
		stTextField.setVisible(false);
		
		configureTimeSleep = false;
		configureTimeAwake = false;
	}
	
	/**
	 * Checks SM, then SP and ST when their flags are set, joining messages with ", ", and then
	 * updates the description, the listener and the apply button.
	 */
	private void validateConfiguration() {
		clearErrorStyles();
		errorMessage = null;
		
		// SM validation.
		if (smSetting != null && !smSetting.validateSetting()) {
			errorMessage = smSetting.getValidationErrorMessage();
			smComboBox.getStyleClass().add("qa-error-field");
		}
		
		// Sleep time validation.
		if (spSetting != null && configureTimeSleep) {
			if(!spSetting.validateSettingWithFactor()) {
				errorMessage = (errorMessage == null || errorMessage.isEmpty()) ? spSetting.getValidationErrorMessage() : errorMessage + ", " + spSetting.getValidationErrorMessage();
				spTextField.getStyleClass().add("qa-error-field");
			} else {
				// After range validation passes, the typed number must be a multiple of the
				// factor; for example, factor 10 and text "25" give 25 % 10 = 5, which is reported
				// as an error.
				if (!spTextField.getText().isEmpty() && (Integer.parseInt(spTextField.getText()) % spCalculatorFactor != 0)) {
					String message = MessageFormat.format(XStudioAddon.getBundle().getString("qa.role.error.multiple"), spCalculatorFactor);
					errorMessage = (errorMessage == null || errorMessage.isEmpty()) ? message : errorMessage + ", " + message;
					spTextField.getStyleClass().add("qa-error-field");
				}
			}
		}

		// Awake time validation.
		if (stSetting != null && configureTimeAwake) {
			if(!stSetting.validateSettingWithFactor()) {
				errorMessage = (errorMessage == null || errorMessage.isEmpty()) ? stSetting.getValidationErrorMessage() : errorMessage + ", " + stSetting.getValidationErrorMessage();
				stTextField.getStyleClass().add("qa-error-field");
			} else {
				if (!stTextField.getText().isEmpty() && (Integer.parseInt(stTextField.getText()) % stCalculatorFactor != 0)) {
					String message = MessageFormat.format(XStudioAddon.getBundle().getString("qa.role.error.multiple"), stCalculatorFactor);
					errorMessage = (errorMessage == null || errorMessage.isEmpty()) ? message : errorMessage + ", " + message;
					stTextField.getStyleClass().add("qa-error-field");
				}
			}
		}
		
		// The default description is shown only when no message was collected.
		descriptionLabel.setText(errorMessage == null ? XStudioAddon.getBundle().getString("qa.role.description") : errorMessage);
		
        // Change the style of the description label based on if there are error messages or not.
      	if (errorMessage != null && !descriptionLabel.getStyleClass().contains("label-error"))
      		descriptionLabel.getStyleClass().add("label-error");
      	else if (errorMessage == null && descriptionLabel.getStyleClass().contains("label-error"))
      		descriptionLabel.getStyleClass().remove("label-error");
        
        // The listener receives null when the configuration is valid; apply stays disabled while
        // any error exists.
        if (quickActionValidationListener != null) quickActionValidationListener.controlValidated(errorMessage);
        
        applyButton.setDisable(errorMessage != null);
	}

	/**
	 * Removes one error style from each field, matching the single add per validation pass.
	 */
	private void clearErrorStyles() {
		if (smComboBox.getStyleClass().contains("qa-error-field"))
			smComboBox.getStyleClass().remove("qa-error-field");
		if (spTextField.getStyleClass().contains("qa-error-field"))
			spTextField.getStyleClass().remove("qa-error-field");
		if (stTextField.getStyleClass().contains("qa-error-field"))
			stTextField.getStyleClass().remove("qa-error-field");
	}
	
	private FilteredList<String> createSMList (List<String> sourceList) {
		// Keeps every item whose first occurrence in the source list is after index 0, which drops
		// the non-sleep mode at SM_ROUTER_INDEX.
		return createFilteredList(sourceList, item -> (sourceList.indexOf(item) > 0));
	}

	@Override
	public void synchronizeSettings() {
		if (!(device instanceof AbstractXBeeModule))
			return;
		
		// The settings are looked up in the firmware for this device and cast to their expected
		// control types, replacing the previous fields on each call.
		XBeeFirmware firmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule)device);
		ceSetting = (XBeeSettingCombo)firmware.getAtSetting(SETTING_CE);
		smSetting = (XBeeSettingCombo)firmware.getAtSetting(SETTING_SM);
		spSetting = (XBeeSettingNumber)firmware.getAtSetting(SETTING_SP);
		stSetting = (XBeeSettingNumber)firmware.getAtSetting(SETTING_ST);
		d8Setting = (XBeeSettingCombo)firmware.getAtSetting(SETTING_D8);
	}
	
	/**
	 * Maps the combo position of the item to its source index. For example, combo position 1 gives
	 * source index 2, which is stored as SM in hex with leading zeros removed. Time controls are
	 * then shown or hidden by whether the mode is cyclic.
	 */
	private void setSmValue (String smItem) {
		smSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(
				ParsingUtils.integerToHexString(filteredSmList.getSourceIndex(smComboBox.getItems().indexOf(smItem)), 1)));
		
		if (isCyclicSleep())
			showTimeSleepControls();
		else
			hideTimeControls();
		
		validateConfiguration();
	}
}
