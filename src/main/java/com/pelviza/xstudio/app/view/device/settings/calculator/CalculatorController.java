package com.pelviza.xstudio.app.view.device.settings.calculator;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.Range;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.CalculatorSpecificValueChangedListener;
import com.pelviza.xstudio.app.listeners.CalculatorValueChangedlListener;
import com.pelviza.xstudio.app.utils.CalculatorUtils;
import com.pelviza.xstudio.app.utils.CustomScrollPaneSkin;
import com.pelviza.xstudio.app.utils.TextUtils;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Popup that edits a setting's hex value. Type 1 uses one bit-field row per byte; any other type
 * uses a single decimal time field. Child controllers report their edits back through the listener
 * methods.
 */
public class CalculatorController implements CalculatorSpecificValueChangedListener {

	// Constants.
	private static final String FXML_BYTE_LAYOUT = "/com/pelviza/xstudio/app/view/device/settings/calculator/BitFieldLayout.fxml";
	private static final String FXML_TIME_LAYOUT = "/com/pelviza/xstudio/app/view/device/settings/calculator/TimeFieldLayout.fxml";

	// Hexadecimal prefix.
	public static final String HEX_PREFIX = "0x";

	// Variables.
	@FXML
	private AnchorPane calculatorContainer;

	@FXML
	private ScrollPane scrollPane;

	@FXML
	private VBox contentVBox;

	@FXML
	private HBox contentHBox;

	@FXML
	private Label calculatorLabel;

	@FXML
	private Label hexLabel;

	@FXML
	private TextField valueText;

	private AbstractXBeeSetting setting;
	private CalculatorValueChangedlListener listener;
	private BitFieldController[] configBytes;
	private TimeFieldController timeController;

	private int calculatorFactor = 1;
	private int calculatorType;
	private String calculatorUnits = "";
	/**
	 * formattingText blocks re-entry while formatText rewrites the field. changeFromCustomControl
	 * stops a child control's own edit from being pushed back into it.
	 */
	private boolean formattingText = false;
	private boolean canGenerateCalculator = false;
	private boolean changeFromCustomControl = false;

	// Constructor:
	/**
	 * Constructor that receives the setting, custom value listeners and calculator type
	 * 
	 * @param setting the setting to which this calculator will be related
	 * @param listener the custom listener
	 * @param calculatorType the calculator type
	 */
	public CalculatorController(AbstractXBeeSetting setting, CalculatorValueChangedlListener listener, int calculatorType) {
		this.setting = setting;
		this.listener = listener;
		this.calculatorType = calculatorType;
	}

	/**
	 * Constructor that receives the setting, custom value listeners, calculator type, factor and units
	 * 
	 * @param setting the setting to which this calculator will be related
	 * @param listener the custom listener
	 * @param calculatorType the calculator type
	 * @param calculatorFactor the calculator factor
	 * @param calculatorUnits the calculator units
	 */
	public CalculatorController(AbstractXBeeSetting setting, CalculatorValueChangedlListener listener, int calculatorType, int calculatorFactor, String calculatorUnits) {
		this(setting, listener, calculatorType);
		this.calculatorFactor = calculatorFactor;
		this.calculatorUnits = calculatorUnits;
	}

	/**
	 * Initializes the controller class. This method is automatically called after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		// Set calculator title.
		calculatorLabel.setText(XStudioAddon.getBundle().getString(calculatorType == 1 ? "calculator.bitfield" : "calculator.time"));
		// Configure text field value.
		valueText.textProperty().addListener((ChangeListener<String>)(observable, arg1, arg2) -> {
			if (formattingText)
				return;
			formattingText = true;
			TextUtils.formatText(valueText, true);
			formattingText = false;
			// Update the setting.
			setting.setCurrentValue(valueText.getText());
			// The flag is consumed by exactly one text change.
			if (!changeFromCustomControl)
				updateCustomControl(valueText.getText());
			else
				changeFromCustomControl = false;

			// Notify the listener about value changes.
			if (listener != null)
				listener.valueChanged(valueText.getText());
		});

		// Create the corresponding custom layout.
		if (calculatorType == 1) {
			FXMLLoader fxmlLoader;
			BitFieldController controller;

			// The byte count is the widest maximum among the setting's ranges. With no ranges the
			// array is empty.
			configBytes =  new BitFieldController[getCalculatorNumBytes()];
			for (int i = 0; i < configBytes.length; i++) {
				fxmlLoader = new FXMLLoader(getClass().getResource(FXML_BYTE_LAYOUT));
				fxmlLoader.setResources(XStudioAddon.getBundle());
				controller = new BitFieldController(i, this);
				configBytes[i] = controller;
				fxmlLoader.setController(controller);
				try {
					// Each row is inserted at index 0, so later rows appear above earlier ones.
					contentVBox.getChildren().add(0, (AnchorPane)fxmlLoader.load());
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				// A new bind replaces the previous one, so the text field's width follows the last
				// row created.
				valueText.minWidthProperty().bind(controller.getByteValuesGridPane().widthProperty());
				valueText.maxWidthProperty().bind(controller.getByteValuesGridPane().widthProperty());
			}
		}
		else {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_TIME_LAYOUT));
			fxmlLoader.setResources(XStudioAddon.getBundle());
			// The time layout requires the setting to be an XBeeSettingNumber; any other setting
			// type throws here.
			timeController = new TimeFieldController(calculatorFactor, ((XBeeSettingNumber)setting).getMeasure(), calculatorUnits, this);
			fxmlLoader.setController(timeController);
			try {
				contentVBox.getChildren().add(0, (AnchorPane)fxmlLoader.load());
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			valueText.minWidthProperty().bind(timeController.getMeasureTextField().widthProperty());
			valueText.maxWidthProperty().bind(timeController.getMeasureTextField().widthProperty());
		}

		// This runs after the layouts exist, so the resulting change event can push the initial
		// value into them.
		valueText.setText(this.setting.getCurrentValue());

		// Set the custom skin for the scroll pane.
		scrollPane.setSkin(new CustomScrollPaneSkin(scrollPane));
	}

	/**
	 * Returns the number of bytes that compounds the BitField value.
	 * 
	 * @return The number of bytes that compounds the BitField value.
	 */
	private int getCalculatorNumBytes() {
		int numBytes = 0;

		for (Range range: ((XBeeSettingNumber)setting).getRanges()) {
			int currentNumBytes = CalculatorUtils.getNumBytes(range.getRangeMax());
			if (currentNumBytes > numBytes)
				numBytes = currentNumBytes;
		}
		return numBytes;
	}

	/**
	 * Updates the BitField layout with the given hexadecimal value.
	 * 
	 * @param value The hexadecimal value to update the BitField layout with.
	 */
	private void updateCustomControl(String value) {
		if (value == null || value.length() == 0)
			return;

		// Every byte row receives the whole array.
		byte[] bytes = HexUtils.hexStringToByteArray(value);
		if (calculatorType == 1) {
			for (int i = 0; i < configBytes.length; i++)
				configBytes[i].setValue(bytes);
		}
		else
			timeController.setValue(bytes);
	}

	/**
	 * Returns a boolean indicating if this controller object can generate a calculator layout or not.
	 * 
	 * @return true if a calculator layout can be generated, false otherwise.
	 */
	public boolean canGenerateCalculator() {
		return canGenerateCalculator;
	}

	/**
	 * Returns the calculator type.
	 * 
	 * @return The calculator type.
	 */
	public int getCalculatorType () {
		return calculatorType;
	}

	/**
	 * Sets a new XBeeSetting object.
	 * 
	 * @param setting The new XBeeSetting to set.
	 */
	public void setSetting(AbstractXBeeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void byteValueChanged(int bit, int byteOffset, boolean set) {
		// The old value must not have more bytes than configBytes, or the copy below indexes out
		// of range.
		byte[] newValue =  new byte[configBytes.length];
		byte[] oldValue = HexUtils.hexStringToByteArray(valueText.getText());

		for (int i =0; i < newValue.length; i++)
			newValue[i] = 0;

		// Copy the current value right-aligned into the new buffer.
		for (int i = 0; i < oldValue.length; i++)
			newValue[(newValue.length - 1) - i] = oldValue[(oldValue.length -1) - i];

		if (set) {
			// byteOffset counts from the least significant byte, which is the last array element.
			// For example, setting bit 3 at offset 0 of 0100 gives 0108.
			newValue[(newValue.length - 1) - byteOffset] |= (1 << bit);
		}
		else {
			newValue[(newValue.length - 1) - byteOffset] &= ~(1 << bit);
		}

		changeFromCustomControl = true;
		// Leading zeros are stripped but one digit is kept: 0000 becomes 0, and 00A5 becomes A5.
		valueText.setText(HexUtils.byteArrayToHexString(newValue).replaceFirst("^0+(?!$)", ""));
	}

	@Override
	public void textValueChanged(String value) {
		// Marks the change so the time field is not rewritten with the value it just produced.
		changeFromCustomControl = true;
		valueText.setText(value);
	}

	/**
	 * External updates leave the flag clear, so the custom controls are refreshed.
	 */
	public void settingChanged(String value) {
		valueText.setText(value);
	}

	/**
	 * Returns the calculator factor.
	 * 
	 * @return The calculator factor.
	 */
	public int getCalculatorFactor() {
		return calculatorFactor;
	}

	/**
	 * Returns the calculator units.
	 * 
	 * @return The calculator units.
	 */
	public String getCalculatorUnits() {
		return calculatorUnits;
	}
}
