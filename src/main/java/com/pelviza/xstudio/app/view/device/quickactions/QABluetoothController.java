/*
 * Connects the Bluetooth quick-action panel to the device's firmware settings. loadSettings first
 * resolves the BL, BT, BI, BP and $S–$Y settings through synchronizeSettings, then wires listeners
 * so that each control edit goes straight into its setting and re-runs validateConfiguration.
 * configurationRead copies the values read from the device back into the controls.
 * getWriteSettings decides which settings are sent. A typed password never reaches the device as
 * text: generateSaltVerifier turns it into an SRP-6 salt and verifier, spread across the five $
 * settings. BP is optional, and every use of bpSetting is guarded against null.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class QABluetoothController extends AbstractQuickActionController {
	
	// Settings.
	private static final String SETTING_BL = "BL";
	private static final String SETTING_BT = "BT";
	private static final String SETTING_BI = "BI";
	private static final String SETTING_BP = "BP";
	private static final String SETTING_$S = "$S";
	private static final String SETTING_$V = "$V";
	private static final String SETTING_$W = "$W";
	private static final String SETTING_$X = "$X";
	private static final String SETTING_$Y = "$Y";
	
	// Variables.
	@FXML
	private GridPane controlsPane;
	@FXML
	private Label addressLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private Label bpSettingLabel;
	@FXML
	private CheckBox enableCheckBox;
	@FXML
	private ComboBox<String> bpComboBox;
	@FXML
	private TextField biTextField;
	@FXML
	private TextField passwordTextField;
	@FXML
	private TextField addressTextField;
	@FXML
	private PasswordField passwordField;
	@FXML
	private ToggleButton passwordToggle;
	@FXML
	private Region spacerRegion;

	// Update settings
	private XBeeSettingNoControl blSetting;
	private XBeeSettingCombo btSetting;
	private XBeeSettingText biSetting;
	/**
	 * Set by synchronizeSettings; stays null when the firmware has no BP setting, and the BP label
	 * and combo box are then hidden.
	 */
	private XBeeSettingCombo bpSetting;
	/**
	 * $S receives the 8-character hex salt, and $V to $Y each receive one 64-character slice of
	 * the verifier.
	 */
	private AbstractXBeeSetting $sSetting;
	private AbstractXBeeSetting $vSetting;
	private AbstractXBeeSetting $wSetting;
	private AbstractXBeeSetting $xSetting;
	private AbstractXBeeSetting $ySetting;

	/**
	 * Holds the first validation message found, or null when every checked setting is valid.
	 */
	private String error = null;
	
	private SecureRandom random;
	/**
	 * Configured in loadSettings with the 1024-bit RFC 5054 group and SHA-256, which bounds every
	 * verifier to 256 hex digits.
	 */
	private SRP6VerifierGenerator srp6vg;

	@Override
	public void loadSettings() {
		// Both must exist before the password listener registered below can fire.
		random = new SecureRandom();
		srp6vg = new SRP6VerifierGenerator();
		srp6vg.init(SRP6StandardGroups.rfc5054_1024, new SHA256Digest());

		// Update value of synchronizable settings.
		synchronizeSettings();
		
		// Layout-only bindings: the address field tracks the BI field's width, and the spacer
		// tracks the toggle's width.
		addressTextField.prefWidthProperty().bind(biTextField.widthProperty());
		spacerRegion.prefWidthProperty().bind(passwordToggle.widthProperty());
		// Swaps which of the two text-sharing password fields is shown, and changes the tooltip to
		// describe what the next click will do.
		passwordToggle.setOnAction(e -> {
			boolean showPassword = passwordToggle.isSelected();
			passwordTextField.setVisible(showPassword);
			passwordField.setVisible(!showPassword);
			Tooltip.install(passwordToggle, new Tooltip(XStudioAddon.getBundle()
					.getString(showPassword ? "settings.authentication.hide_pwd.tooltip"
							: "settings.authentication.show_pwd.tooltip")));
		});
		
		// Enable Bluetooth.
		enableCheckBox.selectedProperty().addListener((l, oldV, newV) -> {
			// BT is stored as "1" or "0"; configurationRead turns a BT value of exactly 1 back
			// into a checked box.
			btSetting.setCurrentValue(newV ? "1" : "0");
		});
		// While Bluetooth is unchecked, the controls are disabled, which matches getWriteSettings
		// sending only BT in that state.
		controlsPane.disableProperty().bind(enableCheckBox.selectedProperty().not());
		biTextField.textProperty().addListener((l, oldV, newV) -> {
			// oldV is null on the first assignment, so the null check keeps the first value from
			// being skipped or throwing.
			if (oldV != null && oldV.equals(newV)) return;
			biSetting.setCurrentValue(newV);
			validateConfiguration();
		});
		// Because both fields share one text property, a single listener covers typing in either
		// field, and each change produces a fresh salt and verifier.
		passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());
		passwordField.textProperty().addListener((l, oldV, newV) -> generateSaltVerifier(newV));

		// BP combo box.
		if (bpSetting != null) {
			// The item order matters, because the value written to BP is the selected item's index
			// in this list.
			if (bpComboBox.getItems().isEmpty()) bpComboBox.setItems(FXCollections.observableArrayList(bpSetting.getItems()));
			bpComboBox.valueProperty().addListener((l, oldV, newV) -> {
				if (oldV != null && oldV.equals(newV)) return;
				// The selected item's position is written in hex; for example, choosing the third
				// item writes index 2, which configurationRead turns back into a selection of
				// index 2.
				bpSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(
						ParsingUtils.integerToHexString(bpSetting.getItems().indexOf(newV), 1)));
				validateConfiguration();
			});
			bpComboBox.setCellFactory(comboBoxCellFactory);
			bpComboBox.setButtonCell(createComboBoxListCell());
		}
		// Changing managed as well as visible makes the layout close the gap left by the hidden BP
		// controls.
		bpSettingLabel.setVisible(bpSetting != null);
		bpSettingLabel.setManaged(bpSetting != null);
		bpComboBox.setVisible(bpSetting != null);
		bpComboBox.setManaged(bpSetting != null);
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		settings.add(blSetting);
		settings.add(btSetting);
		settings.add(biSetting);
		if (bpSetting != null) settings.add(bpSetting);
		return settings;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		ArrayList<AbstractXBeeSetting> changed = new ArrayList<>();
		// BT is always sent so that disabling can be saved. The other fields are sent only while
		// enabled, and the $ settings only when a password was typed, so an empty field leaves the
		// device's stored verifier untouched.
		changed.add(btSetting);
		if (enableCheckBox.isSelected()) {
			changed.add(biSetting);
			if (bpSetting != null) changed.add(bpSetting);
			if (!passwordField.getText().isEmpty()) {
				changed.add($sSetting);
				changed.add($vSetting);
				changed.add($wSetting);
				changed.add($xSetting);
				changed.add($ySetting);
			}
		}
		return changed;
	}

	@Override
	protected void configurationRead() {
		Platform.runLater(() -> {
			// Wrapped in runLater because it updates controls, which must happen on the FX thread.
			addressTextField.setText(blSetting.getCurrentValue());
			if (bpSetting != null) bpComboBox.getSelectionModel().select(
					ParsingUtils.hexStringToInt(bpSetting.getCurrentValue()));
			enableCheckBox.setSelected(ParsingUtils.hexStringToInt(btSetting.getCurrentValue()) == 1);
			biTextField.setText(biSetting.getCurrentValue());
			// Firing the toggle runs its action handler, which returns the view to the masked
			// field. Clearing the text then empties both password fields, and generateSaltVerifier
			// ignores the resulting empty string.
			if (passwordToggle.isSelected()) passwordToggle.fire();
			passwordTextField.setText("");
			validateConfiguration();
		});
	}

	@Override
	protected void configurationSaved() {
		// Force refresh device info.
		((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);
		XStudioAddon.updateDevice(device);
		
		validateConfiguration();
	}

	@Override
	public void onControlPlaced(Region region) {
	}

	private void validateConfiguration() {
		clearErrorStyles();
		error = null;
		// Settings are checked in the order BP, BI, BT, and only the first one that fails is
		// reported and highlighted.
		if (bpSetting != null && !bpSetting.validateSetting()) {
			error = bpSetting.getValidationErrorMessage();
			bpComboBox.getStyleClass().add("qa-error-field");
		} else if (!biSetting.validateSetting()) {
			error = biSetting.getValidationErrorMessage();
			biTextField.getStyleClass().add("qa-error-field");
		} else if (!btSetting.validateSetting()) {
			error = btSetting.getValidationErrorMessage();
			enableCheckBox.getStyleClass().add("qa-error-field");
		}

		// Update QA description label.
		descriptionLabel.setText(error == null ? XStudioAddon.getBundle().getString("qa.bluetooth.description") : error);
		// The contains checks keep at most one copy of the label-error class on the label.
		if (error != null && !descriptionLabel.getStyleClass().contains("label-error"))
			descriptionLabel.getStyleClass().add("label-error");
		else if (error == null && descriptionLabel.getStyleClass().contains("label-error"))
			descriptionLabel.getStyleClass().remove("label-error");

		// Notify that the data of the control has changed.
		if (quickActionValidationListener != null) quickActionValidationListener.controlValidated(error);

		applyButton.setDisable(error != null);
	}
	
	private void clearErrorStyles() {
		if (bpComboBox.getStyleClass().contains("qa-error-field"))
			bpComboBox.getStyleClass().remove("qa-error-field");
		if (biTextField.getStyleClass().contains("qa-error-field"))
			biTextField.getStyleClass().remove("qa-error-field");
		if (enableCheckBox.getStyleClass().contains("qa-error-field"))
			enableCheckBox.getStyleClass().remove("qa-error-field");
	}

	/**
	 * Generates the verifier and the salt factor from the given password.
	 * 
	 * @param password The password.
	 */
	private void generateSaltVerifier(String password) {
		// An empty password changes nothing, so the $ settings keep the last values generated.
		if (password.isEmpty()) return;
		
		// Salt.
		byte[] salt = new byte[4];
		// Four new random bytes on every call mean the same password yields a different salt and
		// verifier each time.
		random.nextBytes(salt);
		
		byte[] inI = "apiservice".getBytes();
		byte[] inP = password.getBytes();
		
		BigInteger serviceIdentityVerifier = srp6vg.generateVerifier(salt, inI, inP);
		String verifierString = HexUtils.byteArrayToHexString(salt);
		// The verifier is below the 1024-bit group modulus, so it has at most 256 hex digits;
		// leading zeros restore the fixed width, so a 250-digit value gets 6 zeros.
		String verifier = serviceIdentityVerifier.toString(16).toUpperCase();

		// Pad the verifier with zeros until it has a length of 256.
		while (verifier.length() < 256) {
			verifier = "0" + verifier;
		}
		// verifierString ends up as the 8 salt characters plus 4 × 64 verifier characters, 264 in
		// total, which the next lines cut back into the five setting values.
		int split = 64;
		verifierString += verifier.substring(0, split);
		verifierString += verifier.substring(split, split + split);
		verifierString += verifier.substring(split + split, split + split + split);
		verifierString += verifier.substring(split + split + split, split + split + split + split);
		
		// Set values.
		$sSetting.setCurrentValue(verifierString.substring(0, 8));
		$vSetting.setCurrentValue(verifierString.substring(8, 8 + split));
		$wSetting.setCurrentValue(verifierString.substring(8 + split, 8 + split + split));
		$xSetting.setCurrentValue(verifierString.substring(8 + split + split, 8 + split + split + split));
		$ySetting.setCurrentValue(verifierString.substring(8 + split + split + split, 8 + split + split + split + split));
	}
	
	@Override
	public void synchronizeSettings() {
		// Looks each setting up by its AT name in the device's firmware; the casts assume that
		// firmware's concrete setting types.
		XBeeFirmware xBeeFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule) device);
		blSetting = (XBeeSettingNoControl)xBeeFirmware.getAtSetting(SETTING_BL);
		btSetting = (XBeeSettingCombo)xBeeFirmware.getAtSetting(SETTING_BT);
		biSetting = (XBeeSettingText) xBeeFirmware.getAtSetting(SETTING_BI);
		bpSetting = (XBeeSettingCombo)xBeeFirmware.getAtSetting(SETTING_BP);
		$sSetting = xBeeFirmware.getAtSetting(SETTING_$S);
		$vSetting = xBeeFirmware.getAtSetting(SETTING_$V);
		$wSetting = xBeeFirmware.getAtSetting(SETTING_$W);
		$xSetting = xBeeFirmware.getAtSetting(SETTING_$X);
		$ySetting = xBeeFirmware.getAtSetting(SETTING_$Y);
	}
}
