package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

/**
 * Quick action panel for the Digi Remote Manager connection. It edits the DO, MO, DF, MT, K1 and
 * K2 settings of the device's firmware and enables the apply button only while all six settings
 * validate.
 */
public class QADrmConnectionController extends AbstractQuickActionController {
	
	// Constants.
	private static final String SETTING_DO = "DO";
	private static final String SETTING_MO = "MO";
	private static final String SETTING_DF = "DF";
	private static final String SETTING_MT = "MT";
	private static final String SETTING_K1 = "K1";
	private static final String SETTING_K2 = "K2";
	
	@FXML // View > Enable or disable Digi Remote Manager connection.
	private CheckBox enableCheckBox;
	@FXML // View > Controls to configure Digi Remote Manager.
	private GridPane controlsPane;
	
	@FXML // View > Digi Remote Manager connection mode.
	private ComboBox<String> connectionModeCombo;
	@FXML // View > Digi Remote Manager check interval label.
	private Label checkIntervalLabel;
	@FXML // View > Digi Remote Manager check interval text field.
	private TextField checkIntervalTextField;
	@FXML // View > Digi Remote Manager idle timeout label.
	private Label idleTimeoutLabel;
	@FXML // View > Digi Remote Manager idle timeout text field.
	private TextField idleTimeoutTextField;
	@FXML // View > Digi Remote Manager server keepalive label.
	private Label serverKeepaliveLabel;
	@FXML // View > Digi Remote Manager server keepalive text field.
	private TextField serverKeepaliveTextField;
	@FXML // View > Digi Remote Manager device keepalive label.
	private Label deviceKeepaliveLabel;
	@FXML // View > Digi Remote Manager device keepalive text field.
	private TextField deviceKeepaliveTextField;
	
	// Variables.
	private XBeeSettingNumber doSetting;
	private XBeeSettingNumber moSetting;
	private XBeeSettingNumber dfSetting;
	private XBeeSettingNumber mtSetting;
	private XBeeSettingNumber k1Setting;
	private XBeeSettingNumber k2Setting;
	
	// Error message if there is some problem with settings, null otherwise.
	private String errorMessage = null;
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#loadSettings()
	 */
	@Override
	public void loadSettings() {
		
		// Synchronize settings of the configuration.
		synchronizeSettings();
		
		// Add a listener to the enable Digi Remote Manager connection check box.
		enableCheckBox.selectedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
			
			// DO setting.
			int drmEnabled = ByteUtils.setBitEnabled(ParsingUtils.hexStringToInt(doSetting.getCurrentValue()), 0, newValue);
			// Only bit 0 of DO follows the check box. The current DO value is the starting point,
			// so the other bits are written back with it in hex.
			doSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(drmEnabled, 1)));

			// Re-validate the new settings.
			validateConfiguration();
		});		
		
		// Bind controls to state of enable Digi Remote Manager connection check box.
		controlsPane.disableProperty().bind(enableCheckBox.selectedProperty().not());
		
		// Set values for the Digi Remote Manager connection mode combo.
		connectionModeCombo.setItems(FXCollections.observableArrayList(
				XStudioAddon.getBundle().getString("qa.drm_connection.connection_mode.periodically"),
				XStudioAddon.getBundle().getString("qa.drm_connection.connection_mode.always")));
		// Add a listener to the Digi Remote Manager connection mode combo.
		connectionModeCombo.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			
			// Check if must enable or disable Digi Remote Manager periodic connection parameters.
			checkIntervalLabel.setDisable(newValue.intValue() == 1);
			// Index 1 ("always") disables the check interval and idle timeout fields, and index 0
			// disables the keepalive fields. With no selection (index -1), every field stays
			// enabled.
			checkIntervalTextField.setDisable(newValue.intValue() == 1);
			idleTimeoutLabel.setDisable(newValue.intValue() == 1);
			idleTimeoutTextField.setDisable(newValue.intValue() == 1);
			serverKeepaliveLabel.setDisable(newValue.intValue() == 0);
			serverKeepaliveTextField.setDisable(newValue.intValue() == 0);
			deviceKeepaliveLabel.setDisable(newValue.intValue() == 0);
			deviceKeepaliveTextField.setDisable(newValue.intValue() == 0);
			
			// MO setting.
			int drmAlways = ByteUtils.setBitEnabled(ParsingUtils.hexStringToInt(moSetting.getCurrentValue()), 0, newValue.intValue() == 1);
			// Bit 0 of MO is set only for index 1. Index 0 and no selection both clear it, and the
			// other MO bits are carried over.
			moSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(drmAlways, 1)));

			// Re-validate the new settings.
			validateConfiguration();
		});
		
		// Add a listener to Digi Remote Manager check interval text field to allow only numbers.
		checkIntervalTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Do not continue if nothing changed.
			if (newValue.isEmpty() || oldValue != null && oldValue.equals(newValue)) return;
			// Only allow numbers in the field.
			if (!newValue.matches("\\d*")) {
				// Rewriting the text fires this listener again with digits only, and that second
				// call updates DF. The return stops non-digit text from reaching the parse below.
				// Empty text is ignored, so clearing the field keeps the last DF value.
				checkIntervalTextField.setText(newValue.replaceAll("[^\\d]", ""));
				return;
			}
			
			// DF setting.
			dfSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(Integer.parseInt(newValue), 1)));

			// Re-validate the new settings.
			validateConfiguration();
		});
		
		// Add a listener to Digi Remote Manager idle timeout text field to allow only numbers.
		idleTimeoutTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Do not continue if nothing changed.
			if (newValue.isEmpty() || oldValue != null && oldValue.equals(newValue)) return;
			// Only allow numbers in the field.
			if (!newValue.matches("\\d*")) {
				idleTimeoutTextField.setText(newValue.replaceAll("[^\\d]", ""));
				return;
			}
			
			// MT setting.
			mtSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(Integer.parseInt(newValue), 1)));

			// Re-validate the new settings.
			validateConfiguration();
		});
		
		// Add a listener to Digi Remote Manager server keepalive text field to allow only numbers.
		serverKeepaliveTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Do not continue if nothing changed.
			if (newValue.isEmpty() || oldValue != null && oldValue.equals(newValue)) return;
			// Only allow numbers in the field.
			if (!newValue.matches("\\d*")) {
				serverKeepaliveTextField.setText(newValue.replaceAll("[^\\d]", ""));
				return;
			}
			
			// K1 setting.
			k1Setting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(Integer.parseInt(newValue), 1)));

			// Re-validate the new settings.
			validateConfiguration();
		});
		
		// Add a listener to Digi Remote Manager device keepalive text field to allow only numbers.
		deviceKeepaliveTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Do not continue if nothing changed.
			if (newValue.isEmpty() || oldValue != null && oldValue.equals(newValue)) return;
			// Only allow numbers in the field.
			if (!newValue.matches("\\d*")) {
				deviceKeepaliveTextField.setText(newValue.replaceAll("[^\\d]", ""));
				return;
			}
			
			// K2 setting.
			k2Setting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(Integer.parseInt(newValue), 1)));

			// Re-validate the new settings.
			validateConfiguration();
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationRead()
	 */
	@Override
	protected void configurationRead() {
		// The controls are updated on the JavaFX application thread. Setting each control fires
		// its listener, which writes the value back into its setting. The final validation covers
		// the case where no control value changed, so no listener ran.
		Platform.runLater(() -> {
			// DO setting.
			boolean drmEnabled = ByteUtils.isBitEnabled(ParsingUtils.hexStringToInt(doSetting.getCurrentValue()), 0);
			// The DO listener runs only when the selection actually changes.
			enableCheckBox.setSelected(drmEnabled);
			
			// MO setting.
			boolean drmAlways = ByteUtils.isBitEnabled(ParsingUtils.hexStringToInt(moSetting.getCurrentValue()), 0);
			// Selecting the mode also sets which fields are disabled, through the combo listener.
			connectionModeCombo.getSelectionModel().select(drmAlways ? 1 : 0);
			
			// DF setting.
			checkIntervalTextField.setText(String.valueOf(ParsingUtils.hexStringToInt(dfSetting.getCurrentValue())));
			
			// MT setting.
			idleTimeoutTextField.setText(String.valueOf(ParsingUtils.hexStringToInt(mtSetting.getCurrentValue())));
			
			// K1 setting.
			serverKeepaliveTextField.setText(String.valueOf(ParsingUtils.hexStringToInt(k1Setting.getCurrentValue())));
			
			// K2 setting.
			deviceKeepaliveTextField.setText(String.valueOf(ParsingUtils.hexStringToInt(k2Setting.getCurrentValue())));
			
			// Validate configuration.
			validateConfiguration();
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationSaved()
	 */
	@Override
	protected void configurationSaved() {
		
		// Important: Execute only if it is an XBee module.
		if (!(device instanceof AbstractXBeeModule)) return;
		
		// Refresh device info to read the new values of configuration settings.
		((AbstractXBeeModule)device).setShouldRefreshDeviceInfo(true);
		// The flag is set before the update, so the update reads the saved values back from the
		// device.
		XStudioAddon.updateDevice(device);
		
		// Re-validates against the settings after the save.
		validateConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#onControlPlaced(javafx.scene.layout.Region)
	 */
	@Override
	public void onControlPlaced(Region controlPane) {
		// No tasks to perform after control is placed.
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getReadSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// Every setting is read, whatever the check box and combo state, so the panel shows all
		// values.
		ArrayList<AbstractXBeeSetting> readSettings = new ArrayList<>();
		readSettings.add(doSetting);
		readSettings.add(moSetting);
		readSettings.add(dfSetting);
		readSettings.add(mtSetting);
		readSettings.add(k1Setting);
		readSettings.add(k2Setting);
		
		return readSettings;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getWriteSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		ArrayList<AbstractXBeeSetting> writeSettings = new ArrayList<>();
		// DO is always written, so turning the connection off is saved. The other settings are
		// written only while the connection is enabled.
		writeSettings.add(doSetting);
		
		if (enableCheckBox.isSelected()) {
			writeSettings.add(moSetting);
			// DF and MT are written unless the combo is at index 1 ("always"), K1 and K2 unless it
			// is at index 0 ("periodically"): the fields each mode enables.
			if (connectionModeCombo.getSelectionModel().getSelectedIndex() != 1) {
				writeSettings.add(dfSetting);
				writeSettings.add(mtSetting);
			}
			if (connectionModeCombo.getSelectionModel().getSelectedIndex() != 0) {
				writeSettings.add(k1Setting);
				writeSettings.add(k2Setting);
			}
		}

		return writeSettings;
	}
	
	/**
	 * Validates the configuration panel by evaluating the settings and setting
	 * the apply button enabled/disabled.
	 */
	private void validateConfiguration() {
		// Clearing first makes the styles mark only the settings that fail in this pass.
		clearErrorStyles();
		
		errorMessage = null;
		
		// Check DO setting.
		if (!doSetting.validateSetting()) {
			errorMessage = doSetting.getValidationErrorMessage();
			enableCheckBox.getStyleClass().add("qa-error-field");
		}
		
		// Check MO setting.
		if (!moSetting.validateSetting()) {
			// Messages from failing settings are joined with ", " in the order DO, MO, DF, MT, K1,
			// K2. The error message stays null only when all six pass.
			errorMessage = errorMessage == null || errorMessage.isEmpty() ? moSetting.getValidationErrorMessage() :
				new StringBuilder(errorMessage).append(", ").append(moSetting.getValidationErrorMessage()).toString();
			connectionModeCombo.getStyleClass().add("qa-error-field");
		}
		
		// Check DF setting.
		if (!dfSetting.validateSetting()) {
			errorMessage = errorMessage == null || errorMessage.isEmpty() ? dfSetting.getValidationErrorMessage() :
				new StringBuilder(errorMessage).append(", ").append(dfSetting.getValidationErrorMessage()).toString();
			checkIntervalTextField.getStyleClass().add("qa-error-field");
		}
		
		// Check MT setting.
		if (!mtSetting.validateSetting()) {
			errorMessage = errorMessage == null || errorMessage.isEmpty() ? mtSetting.getValidationErrorMessage() :
				new StringBuilder(errorMessage).append(", ").append(mtSetting.getValidationErrorMessage()).toString();
			idleTimeoutTextField.getStyleClass().add("qa-error-field");
		}
		
		// Check K1 setting.
		if (!k1Setting.validateSetting()) {
			errorMessage = errorMessage == null || errorMessage.isEmpty() ? k1Setting.getValidationErrorMessage() :
				new StringBuilder(errorMessage).append(", ").append(k1Setting.getValidationErrorMessage()).toString();
			serverKeepaliveTextField.getStyleClass().add("qa-error-field");
		}
		
		// Check K2 setting.
		if (!k2Setting.validateSetting()) {
			errorMessage = errorMessage == null || errorMessage.isEmpty() ? k2Setting.getValidationErrorMessage() :
				new StringBuilder(errorMessage).append(", ").append(k2Setting.getValidationErrorMessage()).toString();
			deviceKeepaliveTextField.getStyleClass().add("qa-error-field");
		}
		
		// Check if all settings have correct values.
		if (quickActionValidationListener != null)
			quickActionValidationListener.controlValidated(errorMessage);
		
		// Any failure, even one with an empty message, leaves errorMessage non-null and disables
		// apply.
		applyButton.setDisable(errorMessage != null);
	}
	
	/**
	 * Removes all error styles applied to the controls.
	 */
	private void clearErrorStyles() {
		// A single removal is enough, because validation adds the style at most once per control
		// after each clear.
		if (enableCheckBox.getStyleClass().contains("qa-error-field"))
			enableCheckBox.getStyleClass().remove("qa-error-field");
		if (connectionModeCombo.getStyleClass().contains("qa-error-field"))
			connectionModeCombo.getStyleClass().remove("qa-error-field");
		if (checkIntervalTextField.getStyleClass().contains("qa-error-field"))
			checkIntervalTextField.getStyleClass().remove("qa-error-field");
		if (idleTimeoutTextField.getStyleClass().contains("qa-error-field"))
			idleTimeoutTextField.getStyleClass().remove("qa-error-field");
		if (serverKeepaliveTextField.getStyleClass().contains("qa-error-field"))
			serverKeepaliveTextField.getStyleClass().remove("qa-error-field");
		if (deviceKeepaliveTextField.getStyleClass().contains("qa-error-field"))
			deviceKeepaliveTextField.getStyleClass().remove("qa-error-field");
	}

	/**
	 * Fetches the six settings from the firmware of the current XBee module. Each one is cast to
	 * XBeeSettingNumber, so a firmware that defines any of them as another type throws here. For
	 * other devices the fields keep their previous values.
	 */
	@Override
	public void synchronizeSettings() {
		
		// Important: Execute only if it is an XBee module.
		if (!(device instanceof AbstractXBeeModule)) return;
		
		// Get the current XBee firmware.
		XBeeFirmware xBeeFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule)device);
		
		// Assign the settings in the correct order.
		doSetting = (XBeeSettingNumber)xBeeFirmware.getAtSetting(SETTING_DO);
		// Each field must hold the setting named by its constant, because the listeners and
		// validation address them by field.
		moSetting = (XBeeSettingNumber)xBeeFirmware.getAtSetting(SETTING_MO);
		dfSetting = (XBeeSettingNumber)xBeeFirmware.getAtSetting(SETTING_DF);
		mtSetting = (XBeeSettingNumber)xBeeFirmware.getAtSetting(SETTING_MT);
		k1Setting = (XBeeSettingNumber)xBeeFirmware.getAtSetting(SETTING_K1);
		k2Setting = (XBeeSettingNumber)xBeeFirmware.getAtSetting(SETTING_K2);
	}
}
