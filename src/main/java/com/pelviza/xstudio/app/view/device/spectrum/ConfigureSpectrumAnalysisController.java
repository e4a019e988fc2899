package com.pelviza.xstudio.app.view.device.spectrum;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

/**
 * Dialog controller for spectrum analysis. It holds a sampling interval plus one stop condition:
 * by time, by sample count, or looping. Getters read the text fields and fall back to the defaults
 * when the text is not a number.
 */
public class ConfigureSpectrumAnalysisController {

	// Constants.
	private static final int REPEAT_MIN = 1;
	/**
	 * Sampling interval bounds in milliseconds. Typed or set values are clamped into 1000..60000.
	 */
	private static final int INTERVAL_MAX = 60000;
	private static final int INTERVAL_MIN = 1000;
	private static final int TIME_MIN = 1;

	public static final int REPEAT_DEFAULT = 100;
	public static final int INTERVAL_DEFAULT = 1000;
	public static final int TIME_DEFAULT = 60;
	public static final boolean DEFAULT_IS_TIME = true;
	public static final boolean DEFAULT_IS_SAMPLES = false;
	public static final boolean DEFAULT_IS_LOOP = false;

	// Variables.
	@FXML
	private TextField samplingIntervalTextField;

	@FXML
	private RadioButton timeRadioButton;

	@FXML
	private TextField timeTextField;

	@FXML
	private RadioButton samplesRadioButton;

	@FXML
	private TextField numberSamplesTextField;

	@FXML
	private RadioButton infiniteRadioButton;

	/**
	 * Initializes the internal components of this controller.
	 */
	@FXML
	private void initialize() {
		// Initialize the sampling interval text field.
		samplingIntervalTextField.setText(String.valueOf(INTERVAL_DEFAULT));

		// Empty text is allowed while editing, and getSamplingInterval then returns the default.
		// Out-of-range numbers are clamped, and the setText re-enters with an in-range value,
		// which stops the recursion.
		samplingIntervalTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.isEmpty())
				return;

			try {
				int interval = Integer.parseInt(newValue);
				// The minimum is applied when the field is left, so that larger values can be typed.
				if (interval > INTERVAL_MAX)
					samplingIntervalTextField.setText(String.valueOf(INTERVAL_MAX));
			} catch (NumberFormatException ignore) {
				// Non-numeric input is rejected, and so are numbers beyond int range such as
				// "9999999999", which revert instead of clamping to the maximum.
				samplingIntervalTextField.setText(oldValue);
			}
		});

		samplingIntervalTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue)
				setSamplingInterval(getSamplingInterval());
		});

		// Initialize the group of radio buttons.
		ToggleGroup toggleGroup = new ToggleGroup();
		// The shared group makes the three stop conditions mutually exclusive.
		timeRadioButton.setToggleGroup(toggleGroup);
		samplesRadioButton.setToggleGroup(toggleGroup);
		infiniteRadioButton.setToggleGroup(toggleGroup);

		// Each count field is editable only while its own option is selected.
		timeTextField.disableProperty().bind(timeRadioButton.selectedProperty().not());
		numberSamplesTextField.disableProperty().bind(samplesRadioButton.selectedProperty().not());

		// Initialize the time text field.
		timeTextField.setText(String.valueOf(TIME_DEFAULT));
		timeTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.isEmpty())
				return;

			try {
				// Parsed as long with only a lower bound. A value above the int range stays in the
				// field, but getTime then returns TIME_DEFAULT.
				long time = Long.parseLong(newValue);
				if (time < TIME_MIN)
					timeTextField.setText(String.valueOf(TIME_MIN));
			} catch (NumberFormatException ignore) {
				timeTextField.setText(oldValue);
			}
		});

		// Initialize the number of samples text field.
		numberSamplesTextField.setText(String.valueOf(REPEAT_DEFAULT));
		numberSamplesTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.isEmpty())
				return;

			try {
				// Same handling as the time field; values below 1 become 1.
				long samples = Long.parseLong(newValue);
				if (samples < REPEAT_MIN)
					numberSamplesTextField.setText(String.valueOf(REPEAT_MIN));
			} catch (NumberFormatException ignore) {
				numberSamplesTextField.setText(oldValue);
			}
		});
	}

	/**
	 * Returns the value of the sampling interval. This value is retrieved from
	 * the related field at this controller.
	 * 
	 * @return The sampling interval value in milliseconds.
	 * @see #INTERVAL_DEFAULT
	 * @see #INTERVAL_MAX
	 * @see #INTERVAL_MIN
	 * @see #setSamplingInterval(int)
	 */
	public int getSamplingInterval() {
		try {
			return Math.max(INTERVAL_MIN, Integer.parseInt(samplingIntervalTextField.getText()));
		} catch (NumberFormatException e) {
			// Reached for empty text, which the field listener allows.
			return INTERVAL_DEFAULT;
		}
	}

	/**
	 * Sets the value of the sampling interval.
	 * <p>
	 * This method will update the internal field at this controller with the
	 * given value.
	 * 
	 * @param interval The sampling interval value in milliseconds.
	 * @see #INTERVAL_DEFAULT
	 * @see #INTERVAL_MAX
	 * @see #INTERVAL_MIN
	 * @see #getSamplingInterval()
	 */
	public void setSamplingInterval(int interval) {
		// The text goes through the field listener, so setSamplingInterval(90000) leaves "60000" in
		// the field; below the minimum, getSamplingInterval reads 1000.
		samplingIntervalTextField.setText(String.valueOf(interval));
	}

	/**
	 * Returns whether spectrum analysis must be used by executing time.
	 * 
	 * @return {@code true} if spectrum analysis must be used by executing time,
	 *         {@code false} otherwise.
	 * @see #DEFAULT_IS_TIME
	 * @see #getTime()
	 * @see #setByTime(boolean)
	 * @see #setTime(int)
	 */
	public boolean isByTime() {
		return timeRadioButton.isSelected();
	}

	/**
	 * Sets whether spectrum analysis must be used by executing time.
	 * 
	 * @param isTime {@code true} if spectrum analysis must be used by executing
	 *            time, {@code false} otherwise.
	 * @see #DEFAULT_IS_TIME
	 * @see #getTime()
	 * @see #isByTime()
	 * @see #setTime(int)
	 */
	public void setByTime(boolean isTime) {
		// Passing false to the selected button leaves no button in the group selected, so all
		// three is* methods return false.
		timeRadioButton.setSelected(isTime);
	}

	/**
	 * Returns the number of seconds to use spectrum analysis. This value is
	 * retrieved from the related field at this controller.
	 * 
	 * @return The number of seconds to use spectrum analysis.
	 * @see #isByTime()
	 * @see #setByTime(boolean)
	 * @see #setTime(int)
	 * @see #TIME_DEFAULT
	 */
	public int getTime() {
		try {
			// Integer parsing, so a long value accepted by the field falls back to TIME_DEFAULT
			// here.
			return Integer.parseInt(timeTextField.getText());
		} catch (NumberFormatException e) {
			return TIME_DEFAULT;
		}
	}

	/**
	 * Sets the number of seconds to use spectrum analysis.
	 * <p>
	 * This method will update the internal field at this controller with the
	 * given value.
	 * 
	 * @param secs The number of seconds to use spectrum analysis.
	 * @see #getTime()
	 * @see #isByTime()
	 * @see #setByTime(boolean)
	 * @see #TIME_DEFAULT
	 */
	public void setTime(int secs) {
		// Values below 1 are raised to 1 by the field listener.
		timeTextField.setText(String.valueOf(secs));
	}

	/**
	 * Returns whether spectrum analysis must be used by number of samples.
	 * 
	 * @return {@code true} if spectrum analysis must be used by number of
	 *         samples, {@code false} otherwise.
	 * @see #DEFAULT_IS_SAMPLES
	 * @see #getNumberSamples()
	 * @see #setBySamples(boolean)
	 * @see #setNumberOfSamples(int)
	 */
	public boolean isBySamples() {
		return samplesRadioButton.isSelected();
	}

	/**
	 * Sets whether spectrum analysis must be used by number of samples.
	 * 
	 * @param isSamples {@code true} if spectrum analysis must be used by number
	 *            of samples, {@code false} otherwise.
	 * @see #DEFAULT_IS_SAMPLES
	 * @see #getNumberSamples()
	 * @see #isBySamples()
	 * @see #setNumberOfSamples(int)
	 */
	public void setBySamples(boolean isSamples) {
		samplesRadioButton.setSelected(isSamples);
	}

	/**
	 * Returns the number of samples to use spectrum analysis. This value is
	 * retrieved from the related field at this controller.
	 * 
	 * @return The number of samples to use spectrum analysis.
	 * @see #isBySamples()
	 * @see #setBySamples(boolean)
	 * @see #setNumberOfSamples(int)
	 * @see #REPEAT_DEFAULT
	 */
	public int getNumberSamples() {
		try {
			return Integer.parseInt(numberSamplesTextField.getText());
		} catch (NumberFormatException e) {
			return REPEAT_DEFAULT;
		}
	}

	/**
	 * Sets the number of samples to use spectrum analysis.
	 * <p>
	 * This method will update the internal field at this controller with the
	 * given value.
	 * 
	 * @param samples The number of samples to use spectrum analysis.
	 * @see #getNumberSamples()
	 * @see #isBySamples()
	 * @see #setBySamples(boolean)
	 * @see #REPEAT_DEFAULT
	 */
	public void setNumberOfSamples(int samples) {
		// Values below 1 are raised to 1 by the field listener.
		numberSamplesTextField.setText(String.valueOf(samples));
	}

	/**
	 * Returns whether spectrum analysis must be performed in loop until it is
	 * stopped.
	 * 
	 * @return {@code true} if spectrum analysis must be performed in loop,
	 *         {@code false} otherwise.
	 * @see #DEFAULT_IS_LOOP
	 * @see #setLoop(boolean)
	 */
	public boolean isLoop() {
		return infiniteRadioButton.isSelected();
	}

	/**
	 * Sets whether spectrum analysis must be performed in loop until it is
	 * stopped.
	 * 
	 * @param isLoop {@code true} if spectrum analysis must be performed in loop,
	 *            {@code false} otherwise.
	 * @see #DEFAULT_IS_LOOP
	 * @see #isLoop()
	 */
	public void setLoop(boolean isLoop) {
		infiniteRadioButton.setSelected(isLoop);
	}
}
