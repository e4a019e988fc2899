/*
 * Backs the general preferences page, which edits an auto-check option, a regulatory firmware
 * option, the guard time, the command mode character and serial auto reset. Values are read from
 * GeneralPreferencesManager in loadSettings or restoreDefaults, edited through controls whose
 * listeners mark the page dirty and run validatePage, and written back in applySettings, which
 * also pushes guard time and command character to XBee. The command character has two linked
 * fields, ASCII and hex, and each field's listener rewrites the other. A shared flag stops those
 * two listeners from setting off each other.
 */
package com.pelviza.xstudio.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.preferences.FirmwareUpdatePreferencesManager;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.preferences.OverlayHelpPreferencesManager;
import com.pelviza.xstudio.app.utils.ControlUtils;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

/**
 * General preference page controller class.
 */
public class GeneralPreferencesPageController extends AbstractPreferencesPageController {

	// Constants.
	private static final int GUARD_TIME_LIMIT_LOW = 1; // in ms.
	/**
	 * Inclusive bounds, from GUARD_TIME_LIMIT_LOW to this value, used both in the limits label
	 * text and in validatePage's range check.
	 */
	private static final int GUARD_TIME_LIMIT_HIGH = 5000; // in ms.

	// Variables.
	@FXML
	private CheckBox autoCheckMetaProfileUpdatesCheckBox;
	@FXML
	private CheckBox regulatoryFwCheckBox;
	@FXML
	private CheckBox xbeeAutoResetCheckBox;

	@FXML
	private Button restoreUserChoicesButton;

	@FXML
	private ImageView guardTimeImageView;
	@FXML
	private ImageView cmdModeImageView;
	@FXML
	private ImageView xbeeAutoResetImageView;
	@FXML
	private ImageView regulatoryFwImageView;

	@FXML
	private TextField guardTimeTextField;
	@FXML
	private TextField cmdModeASCIITextField;
	@FXML
	private TextField cmdModeHEXTextField;

	@FXML
	private Label guardTimeLimitsLabel;

	/**
	 * Set while either command character listener is rewriting a field, so the change it makes to
	 * the other field is ignored and the two listeners don't call each other without end.
	 */
	private boolean updatingCmdChar = false;

	/**
	 * Initializes the page controls, popovers and listeners.
	 */
	@FXML
	public void initialize() {
		autoCheckMetaProfileUpdatesCheckBox.selectedProperty().addListener((value, oldValue, newValue) -> {
			setDirty(true);
		});

		// Add tooltip popover.
		ControlUtils.addPopOver(regulatoryFwImageView, XStudioAddon.getBundle().getString("preferences.general.regulatory_fw.help"),  null);

		regulatoryFwCheckBox.selectedProperty().addListener((value, oldValue, newValue) -> {
			setDirty(true);
		});

		// Add tooltip popover.
		ControlUtils.addPopOver(guardTimeImageView, XStudioAddon.getBundle().getString("preferences.general.atmode.guard_time.help"), null);

		// Guard time.
		guardTimeLimitsLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("preferences.limits.ms"),
                GUARD_TIME_LIMIT_LOW,
                GUARD_TIME_LIMIT_HIGH));

		guardTimeTextField.textProperty().addListener((value, oldValue, newValue) -> {
			setDirty(true);
			validatePage();
		});

		// Add tooltip popover.
		ControlUtils.addPopOver(cmdModeImageView, XStudioAddon.getBundle().getString("preferences.general.atmode.mode_char.help"), null);

		// ASCII command mode char.
		cmdModeASCIITextField.textProperty().addListener((value, oldValue, newValue) -> {
			// Skips changes made by the other listener, or by this listener reverting its own
			// text.
			if (updatingCmdChar)
				return;

			updatingCmdChar = true;
			// Holds the ASCII field to one character: a paste of "ab" puts the previous text back,
			// and the flag is already set so that revert is not handled again.
			if (newValue.length() > 1) {
				cmdModeASCIITextField.setText(oldValue);
				updatingCmdChar = false;
				return;
			}

			setDirty(true);
			// Cleared first so that an emptied ASCII field leaves the hex field empty too, which
			// validatePage then reports.
			cmdModeHEXTextField.setText("");
			String value_ = cmdModeASCIITextField.getText();
			if (value_ != null && value_.length() > 0)
				cmdModeHEXTextField.setText(HexUtils.byteArrayToHexString(value_.getBytes()));
			validatePage();
			updatingCmdChar = false;
		});

		// Hex Command Mode Char
		cmdModeHEXTextField.textProperty().addListener((value, oldValue, newValue) -> {
			if (updatingCmdChar)
				return;

			updatingCmdChar = true;
			// Two hex digits cover one byte, so a third character is rejected by restoring the old
			// text, as in the ASCII listener.
			if (newValue.length() > 2) {
				cmdModeHEXTextField.setText(oldValue);
				updatingCmdChar = false;
				return;
			}

			setDirty(true);
			cmdModeASCIITextField.setText("");
			String value_ = cmdModeHEXTextField.getText();
			if (value_ != null && value_.length() > 0)
				cmdModeASCIITextField.setText(new String(HexUtils.hexStringToByteArray(value_)));
			validatePage();
			updatingCmdChar = false;
		});

		// Add tooltip popover.
		ControlUtils.addPopOver(xbeeAutoResetImageView, XStudioAddon.getBundle().getString("preferences.general.serial.auto_reset.help"), null);

		xbeeAutoResetCheckBox.selectedProperty().addListener((value, oldValue, newValue) -> {
			setDirty(true);
		});

		// Restore user choices.
		restoreUserChoicesButton.setOnMouseClicked(event -> {
			restoreUserChoicesButton.setDisable(true);
			restoreUserChoices();
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		autoCheckMetaProfileUpdatesCheckBox.setSelected(GeneralPreferencesManager.isAutoCheckMetaProfileUpdatesEnabled());
		regulatoryFwCheckBox.setSelected(GeneralPreferencesManager.getUseRegulatoryFirmwarePreference());
		guardTimeTextField.setText(String.valueOf(GeneralPreferencesManager.getGuardTime()));
		// The ASCII field is set first and its listener fills the hex field from those bytes; the
		// next line then sets the hex field straight from the stored hex string.
		cmdModeASCIITextField.setText(new String(HexUtils.hexStringToByteArray(GeneralPreferencesManager.getCommandModeChar())));
		cmdModeHEXTextField.setText(GeneralPreferencesManager.getCommandModeChar());
		xbeeAutoResetCheckBox.setSelected(GeneralPreferencesManager.isXBeeAutoResetEnabled());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		GeneralPreferencesManager.enableAutoCheckMetaProfileUpdates(autoCheckMetaProfileUpdatesCheckBox.isSelected());
		GeneralPreferencesManager.setUseRegulatoryFirmwarePreference(regulatoryFwCheckBox.isSelected());
		// Parses without a guard, so it relies on the field holding an integer; validatePage
		// reports a non-integer as invalid.
		GeneralPreferencesManager.setGuardTime(Integer.parseInt(guardTimeTextField.getText()));
		GeneralPreferencesManager.setCommandModeChar(cmdModeHEXTextField.getText());
		GeneralPreferencesManager.enableXBeeAutoReset(xbeeAutoResetCheckBox.isSelected());
		// The library values are read back from the manager after being stored, so XBee receives
		// what was saved.
		XBee.setGuardTime(GeneralPreferencesManager.getGuardTime());
		XBee.setCommandModeChar(GeneralPreferencesManager.getCommandModeChar());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		autoCheckMetaProfileUpdatesCheckBox.setSelected(GeneralPreferencesManager.getDefaultAutoCheckMetaProfileUpdatesEnabled());
		regulatoryFwCheckBox.setSelected(GeneralPreferencesManager.getDefaultUseRegulatoryFirmwarePreference());
		guardTimeTextField.setText(String.valueOf(GeneralPreferencesManager.getDefaultGuardTime()));
		// Same order as loadSettings: ASCII first, then the stored hex string, which is the value
		// the hex field keeps.
		cmdModeASCIITextField.setText(new String(HexUtils.hexStringToByteArray(GeneralPreferencesManager.getDefaultCommandModeChar())));
		cmdModeHEXTextField.setText(GeneralPreferencesManager.getDefaultCommandModeChar());
		xbeeAutoResetCheckBox.setSelected(GeneralPreferencesManager.getDefaultXBeeAutoResetEnabled());
		// Unlike the fields above, this writes the user-choice flags straight into the preference
		// managers instead of waiting for applySettings.
		restoreUserChoices();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// Reset control visual errors.
		clearErrorStyles();

		// Only the first error found is kept: command character checks run only while this is
		// still null.
		String errorMessage = null;

		// Validate guard time.
		String guardTimeText = guardTimeTextField.getText();
		if (guardTimeText != null && !guardTimeText.isEmpty()) {
			try {
				int guardTime = Integer.parseInt(guardTimeText);
				// With limits 1 to 5000, "6000" gives the high error, "0" the low error and "5s"
				// the invalid error from the catch.
				if (guardTime > GUARD_TIME_LIMIT_HIGH) {
					errorMessage = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.general.atmode.guard_time.error.high"),
			                GUARD_TIME_LIMIT_HIGH);
					ControlUtils.setErrorStyle(guardTimeTextField, true);
				}
				else if (guardTime < GUARD_TIME_LIMIT_LOW) {
					errorMessage = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.general.atmode.guard_time.error.low"),
			                GUARD_TIME_LIMIT_LOW);
					ControlUtils.setErrorStyle(guardTimeTextField, true);
				}
			} catch (NumberFormatException e) {
				errorMessage = XStudioAddon.getBundle().getString("preferences.general.atmode.guard_time.error.invalid");
				ControlUtils.setErrorStyle(guardTimeTextField, true);
			}
		}
		else {
			errorMessage = XStudioAddon.getBundle().getString("preferences.general.atmode.guard_time.error.empty");
			ControlUtils.setErrorStyle(guardTimeTextField, true);
		}

		// If there is no error, proceed to validate the command mode character.
		if (errorMessage == null) {
			String cmdModeCharText = cmdModeHEXTextField.getText();
			if (cmdModeCharText != null && !cmdModeCharText.isEmpty()) {
				try {
					// The field holds at most two characters, so with base 16 "FF" gives 255 and
					// "-1" gives -1, which the range check below catches.
					int cmdModeChar = Integer.parseInt(cmdModeCharText, 16);
					if (cmdModeChar < 0 || cmdModeChar > 0xFF) {
						errorMessage = XStudioAddon.getBundle().getString("preferences.general.atmode.mode_char.error.invalid");
						ControlUtils.setErrorStyle(cmdModeHEXTextField, true);
					}
				} catch (NumberFormatException e) {
					errorMessage = XStudioAddon.getBundle().getString("preferences.general.atmode.mode_char.error.invalid");
					// When called from the hex listener the flag is already set, so clearing the
					// ASCII field here does not feed back into the hex field.
					cmdModeASCIITextField.setText("");
					ControlUtils.setErrorStyle(cmdModeHEXTextField, true);
				}
			}
			else {
				errorMessage = XStudioAddon.getBundle().getString("preferences.general.atmode.mode_char.error.empty");
				cmdModeASCIITextField.setText("");
				// Both fields are marked because an empty hex value means there is no character in
				// either field.
				ControlUtils.setErrorStyle(cmdModeASCIITextField, true);
				ControlUtils.setErrorStyle(cmdModeHEXTextField, true);
			}
		}

		// The message, or null, and the validity flag are passed on together so that they agree.
		setError(errorMessage);
		setPageValid(errorMessage == null);
	}

	/**
	 * Restores the user choices for actions, such as show or no more tips, to the default values.
	 */
	private void restoreUserChoices() {
		// Each line stores the default from its own preference manager, putting back the page's
		// show or no-more-tips choices.
		GeneralPreferencesManager.showWelcomeAtStartup(GeneralPreferencesManager.getDefaultShowWelcomeAtStartup());
		FirmwareUpdatePreferencesManager.setShowDialogCellUsbUpdate(FirmwareUpdatePreferencesManager.getDefaultShowDialogCellUsbUpdate());
		FirmwareUpdatePreferencesManager.setShowWarningModemFWUpdate(FirmwareUpdatePreferencesManager.getDefaultShowWarningModemFWUpdate());
		OverlayHelpPreferencesManager.setDisplayQSDeviceSelection(OverlayHelpPreferencesManager.getDefaultDisplayQSDeviceSelection());
	}

	/**
	 * Clears all the control error styles.
	 */
	private void clearErrorStyles() {
		// Run at the start of each validation so highlights from an earlier failed check don't
		// stay after the input is corrected.
		ControlUtils.setErrorStyle(guardTimeTextField, false);
		ControlUtils.setErrorStyle(cmdModeASCIITextField, false);
		ControlUtils.setErrorStyle(cmdModeHEXTextField, false);
	}
}
