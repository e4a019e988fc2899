package com.pelviza.xstudio.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.console.LineEnding;
import com.pelviza.xstudio.app.preferences.ConsolesPreferencesManager;
import com.pelviza.xstudio.app.utils.ControlUtils;

import java.text.MessageFormat;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * The class responsible for controlling the XBee Console preferences.
 *
 */
public class ConsolesPreferencesPageController extends AbstractPreferencesPageController {

	// Constants.
	private static final int ENTRIES_LIMIT_LOW	= 500;
	/**
	 * Accepted maximum entries run from 500 to 25000, both inclusive; the limits label and
	 * validatePage both use these two constants.
	 */
	private static final int ENTRIES_LIMIT_HIGH	= 25000;

	// Variables.
	@FXML private TextField maxEntriesTextField;
	@FXML private Label maxEntriesLimitsLabel;
	@FXML private ComboBox<LineEnding> lineEndingComboBox;

	/**
	 * Initializes the page controller.
	 */
	@FXML
	public void initialize() {
		// Set limits texts.
		maxEntriesLimitsLabel.setText(
				MessageFormat.format(XStudioAddon.getBundle().getString("preferences.limits.entries"), //$NON-NLS-1$
						ENTRIES_LIMIT_LOW, ENTRIES_LIMIT_HIGH));

		// Listen for changes in the text field.
		maxEntriesTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Set the page as dirty.
			setDirty(true);

			// Validate the page.
			validatePage();
		});

		// Set the available elements for the line ending combo box.
		lineEndingComboBox.setItems(FXCollections.observableArrayList(LineEnding.values()));

		// Add listener to be notified when the selected line ending option changes.
		lineEndingComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Set the page as dirty.
			setDirty(true);
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		// Set the values of the fields.
		maxEntriesTextField.setText(String.valueOf(ConsolesPreferencesManager.getEntriesLimit()));
		// Selecting an item runs the selection listener, which marks the page dirty.
		lineEndingComboBox.getSelectionModel().select(ConsolesPreferencesManager.getLineEnding());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		// Set new maximum entries count.
		ConsolesPreferencesManager.setEntriesLimit(Integer.parseInt(maxEntriesTextField.getText()));
		// Set new line ending attribute.
		ConsolesPreferencesManager.setLineEnding(lineEndingComboBox.getSelectionModel().getSelectedItem());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		// Set the default values of the fields.
		maxEntriesTextField.setText(String.valueOf(ConsolesPreferencesManager.getDefaultEntriesLimit()));
		// As in loadSettings, setting these values fires both listeners from initialize, so the
		// page is marked dirty and revalidated.
		lineEndingComboBox.getSelectionModel().select(ConsolesPreferencesManager.getDefaultLineEnding());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// Clear any error styles first.
		clearErrorStyles();

		// A null error at the end is the only condition for a valid page.
		String error = null;
		String input = maxEntriesTextField.getText();
		// A blank field gets its own message before parsing, so it is not reported as invalid.
		if (input == null || input.length() == 0) {
			error = XStudioAddon.getBundle().getString("preferences.consoles.xbee.max_entries.error.empty"); //$NON-NLS-1$
			ControlUtils.setErrorStyle(maxEntriesTextField, true);
		} else {
			// Maximum entries count.
			int threshold = 0;
			try {
				// Integer.parseInt rejects spaces, decimals and values past the int range, so
				// "2147483648" ends in the invalid message rather than the high one.
				threshold = Integer.parseInt(input);
				// 5000 passes; 25001 gets the high message and 499 the low one.
				if (threshold > ENTRIES_LIMIT_HIGH) {
					error = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.consoles.xbee.max_entries.error.high"), //$NON-NLS-1$
							ENTRIES_LIMIT_HIGH);
					ControlUtils.setErrorStyle(maxEntriesTextField, true);
				} else if (threshold < ENTRIES_LIMIT_LOW) {
					error = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.consoles.xbee.max_entries.error.low"), //$NON-NLS-1$
							ENTRIES_LIMIT_LOW);
					ControlUtils.setErrorStyle(maxEntriesTextField, true);
				}
			} catch (NumberFormatException ex) {
				error = XStudioAddon.getBundle().getString("preferences.consoles.xbee.max_entries.error.invalid"); //$NON-NLS-1$
				ControlUtils.setErrorStyle(maxEntriesTextField, true);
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
		// Runs at the start of each validation, so a corrected value drops the error style set by
		// an earlier pass.
		ControlUtils.setErrorStyle(maxEntriesTextField, false);
	}
}
