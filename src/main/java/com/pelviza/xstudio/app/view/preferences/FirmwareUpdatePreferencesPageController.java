/*
 * Edits three millisecond timeouts used in modem firmware updates (the foat update, modem
 * initialization and USB drivers waits) as text fields backed by FirmwareUpdatePreferencesManager.
 * initialize shows each field's allowed range in its label and hooks every field so any text
 * change marks the page dirty and reruns validatePage. loadSettings and restoreDefaults fill the
 * fields from stored or default values, and their setText calls fire those same listeners when the
 * text changes. applySettings parses the text back and stores it. validatePage checks the fields
 * in a fixed order and stops at the first failure, so the page shows at most one message and is
 * valid only when all three pass.
 */
package com.pelviza.xstudio.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.preferences.FirmwareUpdatePreferencesManager;
import com.pelviza.xstudio.app.utils.ControlUtils;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * The class responsible for controlling the firmware update preferences.
 *
 */
public class FirmwareUpdatePreferencesPageController extends AbstractPreferencesPageController {

	// Constants.
	private static final int FOAT_UPDATE_TIME_LIMIT_LOW			= 500;
	/**
	 * Bounds are inclusive: validatePage rejects only values strictly above HIGH or strictly below
	 * LOW, so 500 and 240000 both pass.
	 */
	private static final int FOAT_UPDATE_TIME_LIMIT_HIGH		= 240000;
	private static final int MODEM_INIT_TIME_LIMIT_LOW			= 500;
	private static final int MODEM_INIT_TIME_LIMIT_HIGH			= 240000;
	/**
	 * The USB drivers range runs from 1000 to 3600000 ms, so a value such as 800 that fits the
	 * other two fields is rejected here.
	 */
	private static final int USB_DRIVERS_TIME_LIMIT_LOW			= 1000;
	private static final int USB_DRIVERS_TIME_LIMIT_HIGH		= 3600000;

	// Variables.
	@FXML private TextField foatTimeoutTextField;
	/**
	 * Each text field pairs with the limits label of the same prefix, which initialize fills with
	 * that field's LOW and HIGH constants.
	 */
	@FXML private TextField modemInitTimeoutTextField;
	@FXML private TextField usbDriversTimeoutTextField;
	@FXML private Label foatTimeoutLimitsLabel;
	@FXML private Label modemInitTimeoutLimitsLabel;
	@FXML private Label usbDriversTimeoutLimitsLabel;

	/**
	 * Initializes the page controller.
	 */
	@FXML
	public void initialize() {
		// Set limits texts.
		foatTimeoutLimitsLabel.setText(
				MessageFormat.format(XStudioAddon.getBundle().getString("preferences.limits.ms"), //$NON-NLS-1$
						FOAT_UPDATE_TIME_LIMIT_LOW, FOAT_UPDATE_TIME_LIMIT_HIGH));
		// Listen for changes in the text fields.
		foatTimeoutTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Set the page as dirty.
			setDirty(true);
			// Validate the page.
			validatePage();
		});
		
		// Set limits texts.
		modemInitTimeoutLimitsLabel.setText(
				MessageFormat.format(XStudioAddon.getBundle().getString("preferences.limits.ms"), //$NON-NLS-1$
						MODEM_INIT_TIME_LIMIT_LOW, MODEM_INIT_TIME_LIMIT_HIGH));
		// Listen for changes in the text fields.
		modemInitTimeoutTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Set the page as dirty.
			setDirty(true);
			// Validate the page.
			validatePage();
		});

		// Set limits texts.
		usbDriversTimeoutLimitsLabel.setText(
				MessageFormat.format(XStudioAddon.getBundle().getString("preferences.limits.ms"), //$NON-NLS-1$
						USB_DRIVERS_TIME_LIMIT_LOW, USB_DRIVERS_TIME_LIMIT_HIGH));
		// Listen for changes in the text fields.
		usbDriversTimeoutTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Set the page as dirty.
			setDirty(true);
			// Validate the page.
			validatePage();
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		// Set the values of the fields.
		foatTimeoutTextField.setText(String.valueOf(FirmwareUpdatePreferencesManager.getModemFWUpdateTimeout()));
		// Each getter's int is turned into text with String.valueOf, and validatePage later parses
		// it back with Integer.parseInt.
		modemInitTimeoutTextField.setText(String.valueOf(FirmwareUpdatePreferencesManager.getModemInitTime()));
		usbDriversTimeoutTextField.setText(String.valueOf(FirmwareUpdatePreferencesManager.getModemUsbDriversTimeout()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		// Parsing expects each field to hold an int that validatePage accepted; text such as "abc"
		// or "" would make Integer.parseInt throw NumberFormatException.
		FirmwareUpdatePreferencesManager.setModemFWUpdateTimeout(Integer.parseInt(foatTimeoutTextField.getText()));
		FirmwareUpdatePreferencesManager.setModemInitTime(Integer.parseInt(modemInitTimeoutTextField.getText()));
		FirmwareUpdatePreferencesManager.setModemUsbDriversTimeout(Integer.parseInt(usbDriversTimeoutTextField.getText()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		// Set the default values of the fields.
		foatTimeoutTextField.setText(String.valueOf(FirmwareUpdatePreferencesManager.getDefaultModemFWUpdateTimeout()));
		// Setting default text goes through the field listeners, so a restore marks the page dirty
		// and revalidates it whenever the text actually changes.
		modemInitTimeoutTextField.setText(String.valueOf(FirmwareUpdatePreferencesManager.getDefaultModemInitTime()));
		usbDriversTimeoutTextField.setText(String.valueOf(FirmwareUpdatePreferencesManager.getDefaultModemUsbDriversTimeout()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// Clear any error styles first.
		clearErrorStyles();

		// Stays null until a check fails; each later section runs only while it is still null,
		// which is how the first failure wins.
		String error = null;
		
		//  Modem OTA timeout.
		String input = foatTimeoutTextField.getText();
		// Checked before parsing so an empty field gets its own message rather than the
		// invalid-number one.
		if (input == null || input.length() == 0) {
			error = XStudioAddon.getBundle().getString("preferences.fw_update.modem.foat_timeout.error.empty"); //$NON-NLS-1$
			ControlUtils.setErrorStyle(foatTimeoutTextField, true);
		} else {
			int threshold = 0;
			try {
				// Integer.parseInt throws for text such as "3.5", " 700" or "99999999999" (beyond
				// int range); the catch below turns each of these into the invalid message.
				threshold = Integer.parseInt(input);
				// The high check comes first; for example 240001 gets the high message, 499 the
				// low one, and 240000 none.
				if (threshold > FOAT_UPDATE_TIME_LIMIT_HIGH) {
					// The bound is the only argument passed to MessageFormat for the bundle
					// pattern.
					error = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.fw_update.modem.foat_timeout.error.high"), //$NON-NLS-1$
							FOAT_UPDATE_TIME_LIMIT_HIGH);
					ControlUtils.setErrorStyle(foatTimeoutTextField, true);
				} else if (threshold < FOAT_UPDATE_TIME_LIMIT_LOW) {
					error = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.fw_update.modem.foat_timeout.error.low"), //$NON-NLS-1$
							FOAT_UPDATE_TIME_LIMIT_LOW);
					ControlUtils.setErrorStyle(foatTimeoutTextField, true);
				}
			} catch (NumberFormatException ex) {
				// Reached only on a parse failure, so a numeric input never gets this message.
				error = XStudioAddon.getBundle().getString("preferences.fw_update.modem.foat_timeout.error.invalid"); //$NON-NLS-1$
				ControlUtils.setErrorStyle(foatTimeoutTextField, true);
			}
		}

		//  Modem init timeout.
		if (error == null) {
			// Runs only if the foat field passed, so while it fails an out-of-range value here
			// stays unmarked and unreported.
			input = modemInitTimeoutTextField.getText();
			if (input == null || input.length() == 0) {
				error = XStudioAddon.getBundle().getString("preferences.fw_update.modem.modem_init_timeout.error.empty"); //$NON-NLS-1$
				ControlUtils.setErrorStyle(modemInitTimeoutTextField, true);
			} else {
				int threshold = 0;
				try {
					threshold = Integer.parseInt(input);
					if (threshold > MODEM_INIT_TIME_LIMIT_HIGH) {
						error = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.fw_update.modem.modem_init_timeout.error.high"), //$NON-NLS-1$
								MODEM_INIT_TIME_LIMIT_HIGH);
						ControlUtils.setErrorStyle(modemInitTimeoutTextField, true);
					} else if (threshold < MODEM_INIT_TIME_LIMIT_LOW) {
						error = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.fw_update.modem.modem_init_timeout.error.low"), //$NON-NLS-1$
								MODEM_INIT_TIME_LIMIT_LOW);
						ControlUtils.setErrorStyle(modemInitTimeoutTextField, true);
					}
				} catch (NumberFormatException ex) {
					error = XStudioAddon.getBundle().getString("preferences.fw_update.modem.modem_init_timeout.error.invalid"); //$NON-NLS-1$
					ControlUtils.setErrorStyle(modemInitTimeoutTextField, true);
				}
			}
		}

		//  USB drivers timeout.
		if (error == null) {
			// Runs only when both earlier fields passed; for example foat 1000, modem init 1000
			// and USB 999 gives only the USB low message.
			input = usbDriversTimeoutTextField.getText();
			if (input == null || input.length() == 0) {
				error = XStudioAddon.getBundle().getString("preferences.fw_update.modem.usb_drivers_timeout.error.empty"); //$NON-NLS-1$
				ControlUtils.setErrorStyle(usbDriversTimeoutTextField, true);
			} else {
				int threshold = 0;
				try {
					threshold = Integer.parseInt(input);
					if (threshold > USB_DRIVERS_TIME_LIMIT_HIGH) {
						error = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.fw_update.modem.usb_drivers_timeout.error.high"), //$NON-NLS-1$
								USB_DRIVERS_TIME_LIMIT_HIGH);
						ControlUtils.setErrorStyle(usbDriversTimeoutTextField, true);
					} else if (threshold < USB_DRIVERS_TIME_LIMIT_LOW) {
						error = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.fw_update.modem.usb_drivers_timeout.error.low"), //$NON-NLS-1$
								USB_DRIVERS_TIME_LIMIT_LOW);
						ControlUtils.setErrorStyle(usbDriversTimeoutTextField, true);
					}
				} catch (NumberFormatException ex) {
					error = XStudioAddon.getBundle().getString("preferences.fw_update.modem.usb_drivers_timeout.error.invalid"); //$NON-NLS-1$
					ControlUtils.setErrorStyle(usbDriversTimeoutTextField, true);
				}
			}
		}

		// Set the error in the page.
		setError(error);

		// Mark the page as valid if there are no errors.
		setPageValid(error == null);
	}

	/**
	 * Clears all error styles.
	 */
	private void clearErrorStyles() {
		// All three styles are reset on every run because at most one field gets marked per pass,
		// and a field that was fixed since the last run must lose its error style.
		ControlUtils.setErrorStyle(foatTimeoutTextField, false);
		ControlUtils.setErrorStyle(modemInitTimeoutTextField, false);
		ControlUtils.setErrorStyle(usbDriversTimeoutTextField, false);
	}
}
