package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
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

public class QASecureSessionController extends AbstractQuickActionController {

	private static final String SETTING_SA = "SA"; // $NON-NLS-1$

	// --------------------------------------------------------------------------
	// FXML components.
	// --------------------------------------------------------------------------

	@FXML
	private GridPane controlsPane;

	@FXML
	private Label descriptionLabel;

	@FXML
	private CheckBox enableCheckBox;

	@FXML
	private CheckBox secureATCommandsCheckBox;

	@FXML
	private CheckBox secureDataCheckBox;

	@FXML
	private TextField passwordTextField;
	@FXML
	private PasswordField passwordField;

	@FXML
	private ToggleButton passwordToggle;

	// --------------------------------------------------------------------------
	// Variables.
	// --------------------------------------------------------------------------

	private XBeeSettingNumber saSetting;
	private AbstractXBeeSetting asteriskSSetting;
	private AbstractXBeeSetting asteriskVSetting;
	private AbstractXBeeSetting asteriskWSetting;
	private AbstractXBeeSetting asteriskXSetting;
	private AbstractXBeeSetting asteriskYSetting;

	private String errorMessage = null;

	private SecureRandom secureRandom;
	private SRP6VerifierGenerator srpGenerator;

	// --------------------------------------------------------------------------
	// QA controller methods.
	// --------------------------------------------------------------------------

	@Override
	public void loadSettings() {
		// The random source and SRP generator must exist before the password listener below can
		// call generateSaltVerifier.
		secureRandom = new SecureRandom();
		srpGenerator = new SRP6VerifierGenerator();
		srpGenerator.init(SRP6StandardGroups.rfc5054_1024, new SHA256Digest());

		// The settings are looked up before the listeners that use saSetting and *S to *Y are
		// registered.
		synchronizeSettings();

		// Monitor the "Show password" toggle button.
		passwordToggle.setOnAction(event -> {
			boolean show = passwordToggle.isSelected();
			passwordTextField.setVisible(show);
			passwordField.setVisible(!show);
			Tooltip.install(passwordToggle, new Tooltip(XStudioAddon.getBundle()
					.getString(show ? "settings.authentication.hide_pwd.tooltip" // $NON-NLS-1$
							: "settings.authentication.show_pwd.tooltip"))); //$NON-NLS-1$
		});

		// Configure checkboxes listeners.
		enableCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Clearing both options triggers their listeners, which clear bits 1 and 2 of SA.
			if (!newValue) {
				secureATCommandsCheckBox.setSelected(false);
				secureDataCheckBox.setSelected(false);
			}
			validateConfiguration();
		});
		secureATCommandsCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Bit 1 of SA secures AT commands. Only that bit changes, and the other bits of the
			// current value are kept.
			int mask = ByteUtils.setBitEnabled(Integer.valueOf(saSetting.getCurrentValue()), 1, newValue);
			saSetting.setCurrentValue(String.valueOf(mask));
			validateConfiguration();
		});
		secureDataCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Bit 2 of SA secures data. Only that bit changes, and the other bits of the current
			// value are kept.
			int mask = ByteUtils.setBitEnabled(Integer.valueOf(saSetting.getCurrentValue()), 2, newValue);
			saSetting.setCurrentValue(String.valueOf(mask));
			validateConfiguration();
		});

		// Enable controls if "Enable secure session" option is selected.
		controlsPane.disableProperty().bind(enableCheckBox.selectedProperty().not());

		// Monitor password changes.
		passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());
		// Every edit to the password creates a new random salt and verifier, so the stored values
		// only match the text currently typed.
		passwordField.textProperty().addListener((observable, oldValue, newValue) -> generateSaltVerifier(newValue));
	}

	@Override
	public void onControlPlaced(Region control) {
		// Nothing to do here.
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		ArrayList<AbstractXBeeSetting> modifiedSettings = new ArrayList<>();
		modifiedSettings.add(saSetting);
		return modifiedSettings;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		ArrayList<AbstractXBeeSetting> modifiedSettings = new ArrayList<>();
		modifiedSettings.add(saSetting);
		// Salt and verifier are sent only when the session is enabled and a password was typed.
		// Otherwise only SA is written.
		if (enableCheckBox.isSelected() && !passwordField.getText().isEmpty()) {
			modifiedSettings.add(asteriskSSetting);
			modifiedSettings.add(asteriskVSetting);
			modifiedSettings.add(asteriskWSetting);
			modifiedSettings.add(asteriskXSetting);
			modifiedSettings.add(asteriskYSetting);
		}
		return modifiedSettings;
	}

	@Override
	protected void configurationRead() {
		Platform.runLater(() -> {
			// Update UI.
			int saSettingValue = Integer.valueOf(saSetting.getCurrentValue());
			// Setting these checkboxes triggers their listeners, which write the same SA bits
			// back.
			enableCheckBox.setSelected(saSettingValue != 0);
			secureATCommandsCheckBox.setSelected((ByteUtils.isBitEnabled(saSettingValue, 1)));
			secureDataCheckBox.setSelected((ByteUtils.isBitEnabled(saSettingValue, 2)));
			// fire() is used instead of setSelected(false) so the toggle's action handler also
			// swaps the field visibility and tooltip.
			if (passwordToggle.isSelected())
				passwordToggle.fire();
			// Both password fields are bound, so this clears both. The empty text does not
			// generate a new verifier.
			passwordTextField.setText("");

			// Validate the configuration
			validateConfiguration();
		});
	}

	@Override
	protected void configurationSaved() {
		// Request a refresh of the device information.
		((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);
		XStudioAddon.updateDevice(device);

		// Validate again the configuration.
		validateConfiguration();
	}

	@Override
	public void synchronizeSettings() {
		XBeeFirmware info = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule) device);
		// The cast requires SA to be defined as a numeric setting in the firmware.
		saSetting = (XBeeSettingNumber) info.getAtSetting(SETTING_SA);
		asteriskSSetting = info.getAtSetting("*S"); //$NON-NLS-1$
		asteriskVSetting = info.getAtSetting("*V"); //$NON-NLS-1$
		asteriskWSetting = info.getAtSetting("*W"); //$NON-NLS-1$
		asteriskXSetting = info.getAtSetting("*X"); //$NON-NLS-1$
		asteriskYSetting = info.getAtSetting("*Y"); //$NON-NLS-1$
	}

	/**
	 * Validates the configuration of all controls in the quick action.
	 * <p>
	 * Updates the error message and description label in case any invalid option
	 * is detected in the configuration.
	 * </p>
	 */
	private void validateConfiguration() {
		// Reset the error message.
		errorMessage = null;

		// Secure session enabled but neither AT commands nor data are secured.
		if (enableCheckBox.isSelected() && !secureATCommandsCheckBox.isSelected() && !secureDataCheckBox.isSelected())
			errorMessage = XStudioAddon.getBundle().getString("qa.securesession.error.configure"); //$NON-NLS-1$

		// Update the error message in the description label.
		descriptionLabel.setText(
				errorMessage == null ? XStudioAddon.getBundle().getString("qa.securesession.description") //$NON-NLS-1$
						: errorMessage);

		// Update the current CSS style of the description label to indicate an error.
		if (errorMessage != null && !descriptionLabel.getStyleClass().contains("label-error")) //$NON-NLS-1$
			descriptionLabel.getStyleClass().add("label-error"); //$NON-NLS-1$
		else if (errorMessage == null && descriptionLabel.getStyleClass().contains("label-error")) //$NON-NLS-1$
			descriptionLabel.getStyleClass().remove("label-error"); //$NON-NLS-1$

		// Notify the validation listeners.
		if (quickActionValidationListener != null)
			quickActionValidationListener.controlValidated(errorMessage);
		// Apply stays disabled while the configuration has an error.
		applyButton.setDisable(errorMessage != null);
	}

	/**
	 * Generates the salt and verifier with the provided password.
	 * <p>
	 * Updates the corresponding parameters.
	 * </p>
	 *
	 * @param password The password to generate verifier.
	 *
	 * @see #passwordField
	 */
	private void generateSaltVerifier(String password) {
		// An empty password leaves *S to *Y untouched, and getWriteSettings then skips them, so
		// only SA is written.
		if (password.isEmpty())
			return;

		// Generate a random 4-byte salt.
		byte[] salt = new byte[4];
		secureRandom.nextBytes(salt);

		// Generate verifier.
		byte[] identity = "xbee".getBytes(); //$NON-NLS-1$
		BigInteger verifier = srpGenerator.generateVerifier(salt, identity, password.getBytes());

		// Adjust the verifier field to contain exactly 256 characters with leading zeroes.
		String verifierStr = verifier.toString(16).toUpperCase();
		// The SRP verifier is below the 1024-bit group modulus, so it fits in 256 hex digits (128
		// bytes). Left-padding with zeroes keeps every chunk the same width even when the
		// high-order bytes are zero.
		while (verifierStr.length() < 256)
			verifierStr = "0" + verifierStr; //$NON-NLS-1$

		// Set the generated salt and verifier in the *S, *V, *W, *X and *Y settings.
		asteriskSSetting.setCurrentValue(HexUtils.byteArrayToHexString(salt));
		int offset = 0;
		// The verifier is split into four 64-character chunks, most significant first: *V holds
		// characters 0-63, *W 64-127, *X 128-191 and *Y 192-255.
		asteriskVSetting.setCurrentValue(verifierStr.substring(offset, offset + 64));
		offset += 64;
		asteriskWSetting.setCurrentValue(verifierStr.substring(offset, offset + 64));
		offset += 64;
		asteriskXSetting.setCurrentValue(verifierStr.substring(offset, offset + 64));
		offset += 64;
		asteriskYSetting.setCurrentValue(verifierStr.substring(offset, offset + 64));
	}
}
