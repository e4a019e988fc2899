/*
 * Binds a device's sleep mode, sleep and awake times and power level firmware settings to a combo
 * box, two numeric text fields and a slider in a quick-action form. synchronizeSettings looks the
 * settings up in the device firmware and gathers the ones found into updateSettings, the list
 * returned for both reading and writing. loadSettings calls it first, then sets up the controls
 * and their listeners; each listener turns the edited value into a hex string, stores it in its
 * setting and revalidates. configurationRead copies the settings' current values into the
 * controls, and getWriteSettings may ask the user to enable D8 before handing the list over when a
 * pin sleep mode is selected.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.utils.CalculatorUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class QAPowerManagementController extends AbstractQuickActionController {
	
	private static final String SETTING_SM = "SM";
	private static final String SETTING_SP = "SP";
	private static final String SETTING_ST = "ST";
	private static final String SETTING_PL = "PL";
	private static final String SETTING_D8 = "D8";
	private static final String VALUE_PIN = "pin";
	private static final String VALUE_CYCLIC = "cyclic";
	/**
	 * D8 is compared against this value as a hex string built the same way as the other stored
	 * values, and is set to it if the user agrees in getWriteSettings.
	 */
	private static final int D8_ENABLED_VALUE = 1;
	
	@FXML
	private GridPane sleepGridPane;
	
	@FXML
	private VBox powerLevelVBox;

	@FXML
	private Label descriptionLabel;
	
	@FXML
	private Label sleepTimeLabel;
	
	@FXML
	private Label awakeTimeLabel;
	
	@FXML
	private ComboBox<String> smComboBox;
	
	@FXML
	private TextField spTextField;
	
	@FXML
	private TextField stTextField;
	
	@FXML
	private Slider plSlider;
	
	/**
	 * A null field means the firmware lookup found no setting of that name, and such a setting is
	 * never added to updateSettings.
	 */
	private XBeeSettingCombo smSetting;
	private XBeeSettingCombo d8Setting;
	private XBeeSettingCombo plSetting;
	private XBeeSettingNumber spSetting;
	private XBeeSettingNumber stSetting;
	
	/**
	 * Shared by reads, writes and validation; showSPControls and showSTControls add or remove SP
	 * and ST as the sleep mode changes, and validateConfiguration checks SP, ST and PL only while
	 * they are in it.
	 */
	private ArrayList<AbstractXBeeSetting> updateSettings;
	
	private String errorMessage = null;
	/**
	 * Multipliers between the number typed in a time field and the stored setting value, parsed
	 * from the setting's units in loadSettings; they stay 1 when the units carry no factor.
	 */
	private int spCalculatorFactor = 1;
	private int stCalculatorFactor = 1;
	
	/**
	 * Indices in this filtered view can differ from the SM setting's item indices, so
	 * getSourceIndex and indexOf translate between the two.
	 */
	private FilteredList<String> filteredSmList;

	@Override
	public void synchronizeSettings() {
		// Update the firmware settings list.
		XBeeFirmware firmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule) device);
		// The casts rely on the firmware defining SM, D8 and PL as combo settings and SP and ST as
		// number settings.
		smSetting = (XBeeSettingCombo) firmware.getAtSetting(SETTING_SM);
		spSetting = (XBeeSettingNumber) firmware.getAtSetting(SETTING_SP);
		stSetting = (XBeeSettingNumber) firmware.getAtSetting(SETTING_ST);
		d8Setting = (XBeeSettingCombo) firmware.getAtSetting(SETTING_D8);
		plSetting = (XBeeSettingCombo) firmware.getAtSetting(SETTING_PL);
		
		// A new list on each call, so entries from an earlier lookup don't linger; it holds only
		// the settings found, in SM, SP, ST, D8, PL order.
		updateSettings = new ArrayList<AbstractXBeeSetting>();
		if (smSetting != null)
			updateSettings.add(smSetting);
		if (spSetting != null)
			updateSettings.add(spSetting);
		if (stSetting != null)
			updateSettings.add(stSetting);
		if (d8Setting != null) 
			updateSettings.add(d8Setting);
		if (plSetting != null)
			updateSettings.add(plSetting);
	}
	
	@Override
	public void loadSettings() {
		// Synchronize the settings.
		synchronizeSettings();
		
		// Show/hide the power level vbox.
		powerLevelVBox.setVisible(plSetting != null);
		// Unmanaged as well as invisible, so a hidden power level box takes no room in the layout.
		powerLevelVBox.setManaged(plSetting != null);
		
		// Initialize the power level if applicable.
		if (plSetting != null) {
			plSlider.setMin(0);
			// The slider ranges over item indices: with 4 PL items it spans 0 to 3, and a current
			// hex value of "3" places the thumb at 3.
			plSlider.setMax(plSetting.getItems().size() - 1);
			plSlider.setValue(ParsingUtils.hexStringToInt(CloudUtils.replaceLeadingZeros(plSetting.getCurrentValue())));
			plSlider.setBlockIncrement(1);
			plSlider.setShowTickLabels(true);
			plSlider.setMajorTickUnit(1);
			plSlider.setMinorTickCount(0);
			// Snapping to unit ticks keeps the slider on whole indices, which its listener
			// truncates to an int.
			plSlider.setSnapToTicks(true);
		}
		
		// Only fill the combobox if it is empty, so it is not filled more than once.
		if (smSetting != null && smComboBox.getItems().isEmpty()) {
			// Initialize the combo box.
			filteredSmList = createFilteredList(smSetting.getItems());
			smComboBox.setItems(filteredSmList);
		}
		
		// Obtain the units from the settings.
		if (spSetting != null) {
			// Units such as "x 100 ms" give a factor of 100 and the label unit "ms". With no
			// match, the factor keeps its previous value (1 at first) and the label text is left
			// as it is.
			Matcher matcher = Pattern.compile(" ?(\\*|x|X) ?([0-9]+) ?(.*)").matcher(spSetting.getUnits().trim());
			if (matcher.matches()) {
				spCalculatorFactor = Integer.valueOf(matcher.group(2));
				sleepTimeLabel.textProperty().set(MessageFormat.format(XStudioAddon.getBundle().getString("qa.power_management.time_asleep"), matcher.group(3)));
			}
		}
		if (stSetting != null) {
			// Same unit parsing as for SP; units of "x 10 s" give a factor of 10 and the awake
			// label shows "s".
			Matcher matcher = Pattern.compile(" ?(\\*|x|X) ?([0-9]+) ?(.*)").matcher(stSetting.getUnits().trim());
			if (matcher.matches()) {
				stCalculatorFactor = Integer.valueOf(matcher.group(2));
				awakeTimeLabel.textProperty().set(MessageFormat.format(XStudioAddon.getBundle().getString("qa.power_management.time_awake"), matcher.group(3)));
			}
		}
		
		// Add observers to the controls.
		smComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Ignores a cleared selection and a repeat of the same value.
			if (newValue == null || (oldValue != null && oldValue.equals(newValue)))
				return;
			// Maps the chosen entry back to its index in the unfiltered item list and stores that
			// index as a hex string, so the stored value does not depend on which items the filter
			// hides.
			smSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(filteredSmList.getSourceIndex(smComboBox.getItems().indexOf(newValue)), 1)));
			// Only modes whose label contains "cyclic" show the SP and ST fields; all other modes
			// hide them and drop SP and ST from updateSettings.
			if (isCyclicSleep()) {
				showSPControls(true);
				showSTControls(true);
			} else {
				showSPControls(false);
				showSTControls(false);
			}
			// Deferred so it runs after the updates queued by showSPControls and showSTControls
			// have changed updateSettings; validating at once would still check SP and ST against
			// the old list.
			Platform.runLater(() -> validateConfiguration());
		});
		smComboBox.setCellFactory(comboBoxCellFactory);
		smComboBox.setButtonCell(createComboBoxListCell());
		spTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// An empty field leaves the setting unchanged; text with non-digits is replaced by its
			// digits alone, which fires this listener again with the cleaned text, and only then
			// is the setting updated.
			if (newValue.isEmpty() || (oldValue != null && oldValue.equals(newValue)))
				return;
			if (!newValue.matches("\\d*"))
				spTextField.setText(newValue.replaceAll("[^\\d]", ""));
			else {
				// Calculate new hex value and update setting.
				spSetting.setCurrentValue(CalculatorUtils.calculateHexValue(newValue, spCalculatorFactor));
				validateConfiguration();
			}
		});
		stTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.isEmpty() || (oldValue != null && oldValue.equals(newValue)))
				return;
			// Same filtering as the SP field, scaled by the ST factor instead.
			if (!newValue.matches("\\d*"))
				stTextField.setText(newValue.replaceAll("[^\\d]", ""));
			else {
				// Calculate new hex value and update setting.
				stSetting.setCurrentValue(CalculatorUtils.calculateHexValue(newValue, stCalculatorFactor));
				validateConfiguration();
			}
		});
		plSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue != null && oldValue.equals(newValue))
				return;
			// The slider position is the PL item index, written back as a hex string.
			plSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString((int)plSlider.getValue(), 1)));
			validateConfiguration();
		});
	}
	
	@Override
	public void onControlPlaced(Region controlRegion) {
		// Do nothing.
	}
	
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// Returns the shared list itself, so SP and ST removals made when the mode is not cyclic
		// also apply here.
		return updateSettings;
	}
	
	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		// The user is asked only when a pin sleep mode is selected and D8 exists but does not
		// already hold the enabled value.
		if (isPinSleep() && d8Setting != null && !d8Setting.getCurrentValue().equals(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(D8_ENABLED_VALUE, 1)))) {
			TabPopupButtonType result = TabPopup.openQuestion(XStudioAddon.getBundle().getString("qa.power_management.sleep_pin_control.title"), MessageFormat.format(XStudioAddon.getBundle().getString("qa.power_management.sleep_pin_control.description"), SETTING_D8), tabController);
			// Yes sets D8 to the enabled value so it goes out with the other settings; any other
			// answer returns null instead of the list.
			if (result == TabPopupButtonType.YES)
				d8Setting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(D8_ENABLED_VALUE, 1)));
			else
				return null;
		}
		return updateSettings;
	}
	
	/**
	 * Indicates if the currently selected sleep mode is pin sleep.
	 * 
	 * @return {@code true} if sleep is pin sleep, {@code false} otherwise.
	 */
	private boolean isPinSleep() {
		// Finds the selected label among the SM items and matches a case-insensitive "pin"
		// substring; with no selection nothing matches and the result is false.
		for (String item: smSetting.getItems()) {
			if (item.equals(smComboBox.getSelectionModel().getSelectedItem())) {
				if (item.toLowerCase().contains(VALUE_PIN))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Indicates if the currently selected sleep mode is cyclic sleep.
	 * 
	 * @return {@code true} if sleep is cyclic, {@code false} otherwise.
	 */
	private boolean isCyclicSleep() {
		// Same lookup as isPinSleep, matching a case-insensitive "cyclic" substring instead.
		for (String item: smSetting.getItems()) {
			if (item.equals(smComboBox.getSelectionModel().getSelectedItem())) {
				if (item.toLowerCase().contains(VALUE_CYCLIC))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows the Sleep Period configuration controls.
	 * 
	 * @param showSPControls {@code true} to show the controls, {@code false} to hide them.
	 */
	private void showSPControls(boolean showSPControls) {
		// Runs on the JavaFX thread, so control changes and updateSettings edits happen there in
		// the order the calls were queued.
		Platform.runLater(() -> {
			spTextField.setVisible(showSPControls);
			sleepTimeLabel.setVisible(showSPControls);
			
			// Add/Remove SP from the list of configurations.
			if (updateSettings != null) {
				// SP is added at most once and only if the firmware has it; removing it when
				// hidden makes reads, writes and validation skip it.
				if (showSPControls && spSetting != null && !updateSettings.contains(spSetting))
					updateSettings.add(spSetting);
				if (!showSPControls && updateSettings.contains(spSetting))
					updateSettings.remove(spSetting);
			}
		});
	}

	/**
	 * Shows the Time Before Sleep configuration controls.
	 * 
	 * @param showSTControls {@code true} to show the controls, {@code false} to hide them.
	 */
	private void showSTControls(boolean showSTControls) {
		Platform.runLater(() -> {
			stTextField.setVisible(showSTControls);
			awakeTimeLabel.setVisible(showSTControls);
			
			// Add/Remove ST from the list of configurations.
			if (updateSettings != null) {
				// Same add-once and remove-when-hidden rule as for SP, applied to ST.
				if (showSTControls && stSetting != null && !updateSettings.contains(stSetting))
					updateSettings.add(stSetting);
				if (!showSTControls && updateSettings.contains(stSetting))
					updateSettings.remove(stSetting);
			}
		});
	}

	@Override
	protected void configurationRead() {
		Platform.runLater(() -> {
			if (smSetting != null) {
				// The stored SM value is a hex index into the full item list; that item is then
				// found in the filtered list, so a value of "2" selects the third source item
				// wherever the filter places it.
				smComboBox.getSelectionModel().select(filteredSmList.indexOf(smSetting.getItems().get(ParsingUtils.hexStringToInt(smSetting.getCurrentValue()))));
			}
			if (spSetting != null) {
				// Turns the stored hex bytes back into the typed number using the unit factor;
				// setting the text fires the field listener, which writes the setting again.
				spTextField.setText(CalculatorUtils.calculateValue(HexUtils.hexStringToByteArray(spSetting.getCurrentValue()), spCalculatorFactor));
				// Moves the caret to the end of the new text.
				spTextField.selectRange(spTextField.getText().length(), spTextField.getText().length());
			}
			if (stSetting != null) {
				stTextField.setText(CalculatorUtils.calculateValue(HexUtils.hexStringToByteArray(stSetting.getCurrentValue()), stCalculatorFactor));
				stTextField.selectRange(stTextField.getText().length(), stTextField.getText().length());
			}
			if (plSetting != null) {
				// Unlike loadSettings, the hex value is parsed here without stripping leading
				// zeros; it sets the slider to that item index.
				plSlider.setValue(ParsingUtils.hexStringToInt(plSetting.getCurrentValue()));
			}
			
			// Runs after all controls are filled, so the error state reflects every value just
			// read.
			validateConfiguration();
		});
	}
	
	@Override
	protected void configurationSaved() {
		// The device information of the current device needs to be updated.
		((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);
		// Refresh the device.
		XStudioAddon.updateDevice(device);
		
		// Recomputes the error label and Apply button state after the device refresh is requested.
		validateConfiguration();
	}
	
	/**
	 * Validates the configuration provided in the fields of the form.
	 */
	private void validateConfiguration() {
		// Clear previous messages.
		clearErrorStyles();
		// Rebuilt on every call; each failing setting appends its message, joined by ", ", so
		// failures in SM and ST give "smMessage, stMessage".
		errorMessage = null;
		
		// Check specific settings
		if (smSetting != null && !smSetting.validateSetting()) {
			errorMessage = smSetting.getValidationErrorMessage();
			smComboBox.getStyleClass().add("qa-error-field");
		}
		// SP, ST and PL count only while they are in updateSettings, so hidden SP and ST fields
		// never disable the Apply button.
		if (spSetting != null && updateSettings.contains(spSetting) && !spSetting.validateSetting()) {
			errorMessage = errorMessage != null && !errorMessage.isEmpty() ? errorMessage + ", " + spSetting.getValidationErrorMessage() : spSetting.getValidationErrorMessage();
			spTextField.getStyleClass().add("qa-error-field");
		}
		if (stSetting != null && updateSettings.contains(stSetting) && !stSetting.validateSetting()) {
			errorMessage = errorMessage != null && !errorMessage.isEmpty() ? errorMessage + ", " + stSetting.getValidationErrorMessage() : stSetting.getValidationErrorMessage();
			stTextField.getStyleClass().add("qa-error-field");
		}
		if (plSetting != null && updateSettings.contains(plSetting) && !plSetting.validateSetting()) {
			errorMessage = errorMessage != null && !errorMessage.isEmpty() ? errorMessage + ", " + plSetting.getValidationErrorMessage() : plSetting.getValidationErrorMessage();
			plSlider.getStyleClass().add("qa-error-field");
		}
		
		// Show/hide description label.
		descriptionLabel.setText(errorMessage == null ? XStudioAddon.getBundle().getString("qa.power_management.select_config"): errorMessage);
		// The label-error class is added at most once and removed only when present, so the style
		// list never holds duplicates.
		if (errorMessage != null && !descriptionLabel.getStyleClass().contains("label-error"))
			descriptionLabel.getStyleClass().add("label-error");
		else if (errorMessage == null && descriptionLabel.getStyleClass().contains("label-error"))
			descriptionLabel.getStyleClass().remove("label-error");
		
		// Notify the listener if it is set.
		if (quickActionValidationListener != null)
			quickActionValidationListener.controlValidated(errorMessage);
		
		// Enables/disables button.
		applyButton.setDisable(errorMessage != null);
	}
	
	/**
	 * Clears all the existing error styles in the controls.
	 */
	private void clearErrorStyles() {
		// Each error class is removed only if present; validateConfiguration adds it back to the
		// fields that still fail.
		if (smComboBox.getStyleClass().contains("qa-error-field"))
			smComboBox.getStyleClass().remove("qa-error-field");
		if (spTextField.getStyleClass().contains("qa-error-field"))
			spTextField.getStyleClass().remove("qa-error-field");
		if (stTextField.getStyleClass().contains("qa-error-field"))
			stTextField.getStyleClass().remove("qa-error-field");
		if (plSlider.getStyleClass().contains("qa-error-field"))
			plSlider.getStyleClass().remove("qa-error-field");
	}
}
