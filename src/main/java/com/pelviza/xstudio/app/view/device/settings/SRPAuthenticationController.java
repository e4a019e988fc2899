package com.pelviza.xstudio.app.view.device.settings;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.TextUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Settings controller for SRP authentication. Basic mode derives a random salt and a verifier from
 * a typed password. Advanced mode takes both as hex text. Either way, the salt and the verifier
 * are written to five AT settings, with the verifier split across four of them.
 */
public class SRPAuthenticationController extends AbstractSpecialFunctionController {

	// Constants.
	private static final double OP_FULL = 1d;
	/**
	 * Half opacity dims the help and warning images of the inactive mode.
	 */
	private static final double OP_HALF = 0.5d;

	// Variables.
	@FXML
	private RadioButton basicRadioButton;

	@FXML
	private ImageView helpPasswordImage;

	@FXML
	private Label passwordLabel;

	@FXML
	private TextField passwordText;

	@FXML
	private PasswordField passwordField;

	@FXML
	private ToggleButton passwordToggle;

	@FXML
	private RadioButton advancedRadioButton;

	@FXML
	private ImageView helpSaltImage;

	@FXML
	private Label saltLabel;

	@FXML
	private TextField saltText;

	@FXML
	private Button copySaltButton;

	@FXML
	private ImageView helpVerifierImage;

	@FXML
	private Label verifierLabel;

	@FXML
	private TextArea verifierTextArea;

	@FXML
	private Button copyVerifierButton;

	@FXML
	private ImageView warningImage;

	@FXML
	private Label warningLabel;

	private SecureRandom secureRandom;

	// SRP values.
	private String srpUsername;

	private String atSalt;
	private String atV1;
	private String atV2;
	private String atV3;
	private String atV4;

	private SRP6VerifierGenerator srpGenerator;

	/**
	 * Initializes the internal components of this controller.
	 */
	@FXML
	public void initialize() {
		// Initialize password generation objects.
		secureRandom = new SecureRandom();
		srpGenerator = new SRP6VerifierGenerator();
		// A 1024-bit group gives a verifier of at most 128 bytes, which is 256 hex digits. That is
		// why the verifier is checked, padded and split at 256.
		srpGenerator.init(SRP6StandardGroups.rfc5054_1024, new SHA256Digest());

		// Help password tooltip for basic mode.
		Tooltip.install(helpPasswordImage, new Tooltip(XStudioAddon.getBundle().getString("settings.authentication.password.tooltip")));

		// Help salt tooltip for advanced mode.
		Tooltip.install(helpSaltImage, new Tooltip(XStudioAddon.getBundle().getString("settings.authentication.salt.tooltip")));

		// Help verifier tooltip for advanced mode.
		Tooltip.install(helpVerifierImage, new Tooltip(XStudioAddon.getBundle().getString("settings.authentication.verifier.tooltip")));

		// Define action listener for basic radio button.
		basicRadioButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
			enableBasicControls(true);
			enableAdvancedControls(false);
		});

		// Define action listener for password fields.
		passwordField.textProperty().bindBidirectional(passwordText.textProperty());
		// The two password fields share one text through the bidirectional bind, so a single
		// listener covers typing in either one.
		passwordField.textProperty().addListener((observable, oldValue, newValue) -> generateSaltVerifier(newValue));

		// Define action listener for password toggle button.
		passwordToggle.setOnAction(e -> {
			boolean selected = passwordToggle.isSelected();
			passwordText.setVisible(selected);

			Tooltip.install(passwordToggle, new Tooltip(XStudioAddon.getBundle().getString(selected ? "settings.authentication.hide_pwd.tooltip" : "settings.authentication.show_pwd.tooltip")));
		});

		// Define action listener for advanced radio button.
		advancedRadioButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
			enableBasicControls(false);
			enableAdvancedControls(true);
		});

		// Define action listener for salt field.
		saltText.textProperty().addListener((observable, oldValue, newValue) -> {
			// Only empty text or up to 8 hex digits (4 bytes) is kept, and it is upper-cased;
			// anything else reverts to the old text. The setText re-runs this listener, which then
			// finds the text unchanged.
			saltText.setText(newValue.isEmpty() || HexUtils.isHexString(newValue) && newValue.length() <= 8 ? newValue.toUpperCase() : oldValue);

			// Clear the password field when salt text changes in advanced mode.
			if (advancedRadioButton.isSelected())
				passwordField.setText("");
		});

		// Define action listener for copy salt button.
		copySaltButton.setOnAction(e -> TextUtils.copyToClipboard(saltText.getText()));

		// Define action listener for verifier text area.
		verifierTextArea.textProperty().addListener((observable, oldValue, newValue) -> {
			// Same filter as the salt field, with a limit of 256 hex digits.
			verifierTextArea.setText(newValue.isEmpty() || HexUtils.isHexString(newValue) && newValue.length() <= 256 ? newValue.toUpperCase() : oldValue);

			// Clear the password field when verifier text changes in advanced mode.
			if (advancedRadioButton.isSelected())
				passwordField.setText("");
		});

		// Define action listener for copy verifier button.
		copyVerifierButton.setOnAction(e -> TextUtils.copyToClipboard(verifierTextArea.getText()));

		// Start in basic mode.
		enableBasicControls(true);
		enableAdvancedControls(false);

		// Run a check for the valid property when components change.
		validProperty.bind(basicRadioButton.selectedProperty().and(passwordText.textProperty().isNotEmpty())
				.or(advancedRadioButton.selectedProperty().and(saltText.textProperty().length().isEqualTo(8))
						.and(verifierTextArea.textProperty().length().isEqualTo(256))));
	}

	/**
	 * Sets the needed SRP parameters to operate.
	 * 
	 * @param srpUsername The username of the SRP authentication.
	 * @param atSalt The salt AT setting ID.
	 * @param atV1 The verifier AT setting ID of value part 1.
	 * @param atV2 The verifier AT setting ID of value part 2.
	 * @param atV3 The verifier AT setting ID of value part 3.
	 * @param atV4 The verifier AT setting ID of value part 4.
	 */
	public void setSrpValues(String srpUsername, String atSalt, String atV1, String atV2, String atV3, String atV4) {
		this.srpUsername = srpUsername;
		this.atSalt = atSalt;
		this.atV1 = atV1;
		this.atV2 = atV2;
		this.atV3 = atV3;
		this.atV4 = atV4;

		// Update the fields.
		saltText.setText(xbeeFirmware.getAtSetting(atSalt).getCurrentValue());
		verifierTextArea.setText(xbeeFirmware.getAtSetting(atV1).getCurrentValue() + xbeeFirmware.getAtSetting(atV2).getCurrentValue()
				+ xbeeFirmware.getAtSetting(atV3).getCurrentValue() + xbeeFirmware.getAtSetting(atV4).getCurrentValue());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.settings.AbstractSpecialFunctionController#getSettingsToWrite()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getSettingsToWrite() {
		// Splits the verifier into four 64-digit parts at offsets 0, 64, 128 and 192. Text shorter
		// than 256 digits makes substring throw.
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();

		AbstractXBeeSetting at = xbeeFirmware.getAtSetting(atSalt);
		at.setCurrentValue(saltText.getText());
		settings.add(at);

		int pos = 0;
		int num = 64;

		at = xbeeFirmware.getAtSetting(atV1);
		at.setCurrentValue(verifierTextArea.getText().substring(pos, pos + num));
		settings.add(at);
		pos += num;

		at = xbeeFirmware.getAtSetting(atV2);
		at.setCurrentValue(verifierTextArea.getText().substring(pos, pos + num));
		settings.add(at);
		pos += num;

		at = xbeeFirmware.getAtSetting(atV3);
		at.setCurrentValue(verifierTextArea.getText().substring(pos, pos + num));
		settings.add(at);
		pos += num;

		at = xbeeFirmware.getAtSetting(atV4);
		at.setCurrentValue(verifierTextArea.getText().substring(pos, pos + num));
		settings.add(at);

		return settings;
	}

	/**
	 * Enables or disables the basic mode related controls.
	 * 
	 * @param enable {@code true} to enable the controls, {@code false} to
	 *            disable them.
	 */
	private void enableBasicControls(boolean enable) {
		helpPasswordImage.setDisable(!enable);
		helpPasswordImage.setOpacity(enable ? OP_FULL : OP_HALF);
		passwordLabel.setDisable(!enable);
		passwordField.setDisable(!enable);
		passwordText.setDisable(!enable);
		passwordToggle.setDisable(!enable);
	}

	/**
	 * Enables or disables the advanced mode related controls.
	 * 
	 * @param enable {@code true} to enable the controls, {@code false} to
	 *            disable them.
	 */
	private void enableAdvancedControls(boolean enable) {
		helpSaltImage.setDisable(!enable);
		helpSaltImage.setOpacity(enable ? OP_FULL : OP_HALF);
		saltLabel.setDisable(!enable);
		saltText.setDisable(!enable);
		copySaltButton.setDisable(!enable);

		helpVerifierImage.setDisable(!enable);
		helpVerifierImage.setOpacity(enable ? OP_FULL : OP_HALF);
		verifierLabel.setDisable(!enable);
		verifierTextArea.setDisable(!enable);
		copyVerifierButton.setDisable(!enable);

		warningImage.setOpacity(enable ? OP_FULL : OP_HALF);
		warningLabel.setDisable(!enable);
	}

	/**
	 * Generates the salt and verifier values that correspond to the provided
	 * password.
	 * 
	 * @param password The password of the user.
	 */
	private void generateSaltVerifier(String password) {
		if (password.isEmpty())
			return;

		// A fresh 4-byte salt is drawn on every password change, so the same password gives a
		// different salt and verifier each time.
		byte[] salt = new byte[4];
		secureRandom.nextBytes(salt);

		// Generate the verifier.
		BigInteger bi = srpGenerator.generateVerifier(salt, srpUsername.getBytes(), password.getBytes());

		// These setText calls run the field listeners. They clear the password only in advanced
		// mode, so a password typed in basic mode stays.
		saltText.setText(HexUtils.byteArrayToHexString(salt));
		verifierTextArea.setText(bi.toString(16).toUpperCase());

		// BigInteger.toString(16) drops leading zeros. For example, a verifier whose top byte is
		// 0x0A yields 255 digits and gets one leading "0", so the 64-digit split lines up.
		while (verifierTextArea.getText().length() < 256)
			verifierTextArea.setText("0" + verifierTextArea.getText());
	}
}
