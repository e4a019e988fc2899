package com.pelviza.xstudio.app.view.device.settings.calculator;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.CalculatorSpecificValueChangedListener;
import com.pelviza.xstudio.app.utils.CalculatorUtils;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Shows a setting's hex value as a decimal measure, converting through the factor in both
 * directions.
 */
public class TimeFieldController {

	@FXML
	private TextField measureText;

	@FXML
	private Label measureLabel;

	private int factor;
	private String measure;
	private String units;
	private CalculatorSpecificValueChangedListener valueChangedListener;
	private boolean changeAware = false;

	/**
	 * Creates a new instance of the TimeFieldController class with the provided parameters.
	 * 
	 * @param factor The factor of the calculator.
	 * @param measure The measure of the value to calculate.
	 * @param units The units of the measure value.
	 * @param valueChangedListener The listener to notify when the value has changed.
	 */
	public TimeFieldController(int factor, String measure, String units, CalculatorSpecificValueChangedListener valueChangedListener) {
		this.factor = factor;
		this.measure = measure;
		this.units = units;
		this.valueChangedListener = valueChangedListener;
	}

	@FXML
	private void initialize() {
		measureLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("measure.value"), measure != null ? measure : XStudioAddon.getBundle().getString("measure.default"), units));
		// Rejects any edit whose resulting text has a non-digit character. Empty text is allowed.
		measureText.setTextFormatter(new TextFormatter<>(change -> {
			return change.getControlNewText().matches("[0-9]*") ? change : null; 
		}));
		measureText.textProperty().addListener((ChangeListener<String>)(observable, oldValue, newValue) -> {
			// changeAware marks a value pushed in by setValue so it is not reported back as a user
			// edit. The flag is cleared on every change.
			if (!changeAware)
				valueChangedListener.textValueChanged(CalculatorUtils.calculateHexValue(newValue, factor));
			changeAware = false;
		});
	}

	/**
	 * Sets the byte array value to represent in the calculator.
	 * 
	 * @param bytes The value to represent in the calculator.
	 */
	public void setValue(byte[] bytes) {
		// Must be set before setText, because the listener runs synchronously inside that call.
		changeAware = true;
		measureText.setText(CalculatorUtils.calculateValue(bytes, factor));
		changeAware = false;
	}
	
	public TextField getMeasureTextField() {
		return measureText;
	}

	/**
	 * Returns the measure label.
	 * 
	 * @return the measure label.
	 */
	public Label getMeasureLabel() {
		return measureLabel;
	}
}
