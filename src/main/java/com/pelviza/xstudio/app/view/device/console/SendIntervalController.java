/*
 * Backs a dialog for setting a send interval and a repeat policy, and turns its fields into a
 * SendIntervalConfiguration. Both text fields are filtered to digits as they change. Each text
 * edit or radio switch runs validateDialog, which updates the status label, its icon, the field
 * highlighting and validProperty. Callers can watch validProperty, fill the dialog through
 * setIntervalConfiguration and read the result through getIntervalConfiguration.
 */
package com.pelviza.xstudio.app.view.device.console;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.console.SendIntervalConfiguration;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;

public class SendIntervalController {

	private static final String PATTERN_NUMBER = "\\d*";
	private static final String PATTERN_NOT_NUMBER_CHAR = "[^\\d]";

	@FXML
	private TextField intervalTextField;
	@FXML
	private TextField repeatTimesTextField;
	@FXML
	private RadioButton repeatEndlesslyButton;
	@FXML
	private RadioButton repeatTimesButton;
	@FXML
	private Label statusLabel;
	@FXML
	private ImageView statusImageView;

	private ToggleGroup repeatGroup = new ToggleGroup();

	private BooleanProperty validProperty = new SimpleBooleanProperty(false);

	@FXML
	private void initialize() {
		// The repeat count only matters for a fixed number of repeats, so its field is disabled
		// while endless repetition is selected.
		repeatTimesTextField.disableProperty().bind(repeatEndlesslyButton.selectedProperty());

		intervalTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Non-digits are stripped, for example "12a3" becomes "123". The nested setText fires
			// this listener again with the cleaned text before the outer call validates.
			if (!((String)newValue).matches(PATTERN_NUMBER))
				intervalTextField.setText(((String)newValue).replaceAll(PATTERN_NOT_NUMBER_CHAR, ""));

			validateDialog();
		});
		repeatTimesTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!((String)newValue).matches(PATTERN_NUMBER))
				repeatTimesTextField.setText(((String)newValue).replaceAll(PATTERN_NOT_NUMBER_CHAR, ""));

			validateDialog();
		});

		repeatEndlesslyButton.setToggleGroup(repeatGroup);
		repeatTimesButton.setToggleGroup(repeatGroup);

		// Switching radio buttons must revalidate, because the repeat count is only checked while
		// the repeat-times button is selected.
		repeatGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
			validateDialog();
		});

		// These setText and setSelected calls fire the listeners above, so the defaults are
		// validated and validProperty becomes true before the dialog is shown.
		loadDefaultValues();
	}

	/**
	 * The digit filter also applies here, so a negative value such as -5 shows up as "5".
	 */
	public void setIntervalConfiguration(SendIntervalConfiguration intervalConfiguration) {
		intervalTextField.setText(String.valueOf(intervalConfiguration.getSendInterval()));
		repeatTimesTextField.setText(String.valueOf(intervalConfiguration.getRepeatTimes()));
		repeatEndlesslyButton.setSelected(intervalConfiguration.isRepeatEndlessly());
		repeatTimesButton.setSelected(!intervalConfiguration.isRepeatEndlessly());
	}

	/**
	 * An empty or unparsable field falls back to 500 for the interval and 1 for the repeat count.
	 * For example, "99999999999" overflows int, throws NumberFormatException and yields 500. The
	 * repeat field is ignored unless the repeat-times button is selected.
	 */
	public SendIntervalConfiguration getIntervalConfiguration() {
		int intervalValue = 500;
		int repeatTimesValue = 1;
		if (intervalTextField.getText().length() > 0) {
			try { intervalValue = Integer.valueOf(intervalTextField.getText()); } 
			catch (NumberFormatException e) { /* Nothing to do. */ }
		}
		if (repeatTimesButton.isSelected() && repeatTimesTextField.getText().length() > 0) {
			try { repeatTimesValue = Integer.valueOf(repeatTimesTextField.getText()); } 
			catch (NumberFormatException e) { /* Nothing to do. */ }
		}

		return new SendIntervalConfiguration(intervalValue, repeatTimesValue, repeatEndlesslyButton.isSelected());
	}

	public BooleanProperty validProperty() {
		return validProperty;
	}

	private void loadDefaultValues() {
		intervalTextField.setText(String.valueOf(500));
		repeatTimesTextField.setText(String.valueOf(1));
		repeatEndlesslyButton.setSelected(false);
		repeatTimesButton.setSelected(true);
	}

	/**
	 * The interval is checked first, and the repeat count only if the interval passed, so at most
	 * one message is shown. Each failure highlights the offending field and clears the highlight
	 * on the other.
	 */
	private void validateDialog() {
		String error = null;

		if (intervalTextField.getText().isEmpty()) {
			error = XStudioAddon.getBundle().getString("console.sequence.error.invalid_interval");
			AddPacketController.setErrorStyle(intervalTextField, true);
			AddPacketController.setErrorStyle(repeatTimesTextField, false);
		} else {
			try {
				int value = Integer.valueOf(intervalTextField.getText());

				// Represents the minimum value.
				if (value < 0)
					error = XStudioAddon.getBundle().getString("console.sequence.error.invalid_interval");
			} catch (NumberFormatException e) {
				error = XStudioAddon.getBundle().getString("console.sequence.error.invalid_interval");
				AddPacketController.setErrorStyle(intervalTextField, true);
				AddPacketController.setErrorStyle(repeatTimesTextField, false);
			}
		}

		if (error == null && repeatTimesButton.isSelected()) {
			if (repeatTimesTextField.getText().isEmpty()) {
				error = XStudioAddon.getBundle().getString("console.sequence.error.invalid_repeat_times");
				AddPacketController.setErrorStyle(repeatTimesTextField, true);
				AddPacketController.setErrorStyle(intervalTextField, false);
			} else {
				try {
					// Digits-only text can still exceed the int range and throw
					// NumberFormatException. It is then reported like an empty field.
					int value = Integer.valueOf(repeatTimesTextField.getText());

					// Represents the minimum value.
					if (value < 1) {
						error = XStudioAddon.getBundle().getString("console.sequence.error.invalid_repeat_times");
						AddPacketController.setErrorStyle(repeatTimesTextField, true);
						AddPacketController.setErrorStyle(intervalTextField, false);
					}
				} catch (NumberFormatException e) {
					error = XStudioAddon.getBundle().getString("console.sequence.error.invalid_repeat_times");
					AddPacketController.setErrorStyle(repeatTimesTextField, true);
					AddPacketController.setErrorStyle(intervalTextField, false);
				}
			}
		}

		setError(error);
	}

	private void setError(String error) {
		// The dialog is valid exactly when no error was found. On success both field highlights
		// are cleared, which undoes any earlier failure.
		validProperty.set(error == null);

		if (error != null) {
			statusLabel.setText(error);
			AddPacketController.setErrorStyle(statusLabel, true);
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/error.png"));
		} else {
			statusLabel.setText(XStudioAddon.getBundle().getString("console.sequence.status"));
			AddPacketController.setErrorStyle(statusLabel, false);
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/info.png"));
			AddPacketController.setErrorStyle(intervalTextField, false);
			AddPacketController.setErrorStyle(repeatTimesTextField, false);
		}
	}
}
