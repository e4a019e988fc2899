/*
 * Shows one byte of a calculator value as eight clickable bit cells and reports user edits to a
 * listener. The FXML loader fills the grid panes and the index label, then initialize builds the
 * cells, putting bit b in column 7 - b so that bit 0 sits at the right. Clicking a cell toggles it
 * through setBitStatus, which restyles the cell, shows 1 or 0 and calls byteValueChanged. setValue
 * writes a whole byte from an array, and the settingValue and changeAware flags keep those writes
 * from being reported back to the listener.
 */
package com.pelviza.xstudio.app.view.device.settings.calculator;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.CalculatorSpecificValueChangedListener;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

public class BitFieldController {
	
	private static final String CLASS_PANE_VALUE_ON = "pane-value-on";
	private static final String CLASS_PANE_VALUE_OFF = "pane-value-off";
	
	private static final String VALUE_ENABLED = "1";
	private static final String VALUE_DISABLED = "0";
	
	private static final Background BACKGROUND_ENABLED = new Background(
			new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY));
	
	// GUI Variables.
	
	@FXML
	private GridPane byteLabelsGridPane;
	
	@FXML
	private GridPane byteValuesGridPane;
	
	@FXML
	private Label byteIndexLabel;

	// Variables
				
	private int byteIndex;
	
	private CalculatorSpecificValueChangedListener valueChangedListener;
	
	private Pane[] bitValuePanes = new Pane[8];
	private Label[] bitValueLabels = new Label[8];
	
	/**
	 * True while setValue writes the bits, so these programmatic changes are not sent to the
	 * listener.
	 */
	private boolean settingValue = false;
	
	/**
	 * Suppresses the report of the next setBitStatus call only, since that call resets it to
	 * false.
	 */
	private boolean changeAware = false;
	
	public BitFieldController(int byteIndex, CalculatorSpecificValueChangedListener listener) {
		this.byteIndex = byteIndex;
		this.valueChangedListener = listener;
	}
	
	@FXML
	private void initialize() {
		// The index is padded to two digits, so byte 3 shows as 03.
		byteIndexLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("byte.value"),
				String.format("%2d", byteIndex).replace(' ', '0')));
		
		drawBits();
	}
	
	/**
	 * Paints the bits.
	 */
	private void drawBits() {
		for (int b = 0; b < 8; b++) {
			int colIndex = 8 - b - 1;
			// Add a label in the first row for the bit index.
			Label indexLabel = new Label();
			// The bit number counts across bytes: with byteIndex 2, bit 0 shows 16.
			indexLabel.setText(String.valueOf(byteIndex * 8 + b));
			byteLabelsGridPane.add(indexLabel, colIndex, 0);
			// Add a pane in the values row.
			Pane valuePane = new Pane();
			valuePane.setBackground(BACKGROUND_ENABLED);
			valuePane.setCursor(Cursor.HAND);
			valuePane.setUserData(b);
			valuePane.setOnMouseClicked(event -> {
				if (event.getButton() == MouseButton.PRIMARY)
					toggleBit((Integer) valuePane.getUserData());
			});
			byteValuesGridPane.add(valuePane, colIndex, 0);
			bitValuePanes[b] = valuePane;
			// Add a label to the pane with the value.
			Label valueLabel = new Label();
			valueLabel.setText(String.valueOf(0));
			// The label sits over the pane in the same cell, and making it mouse transparent lets
			// clicks reach the pane's handler.
			valueLabel.setMouseTransparent(true);
			byteValuesGridPane.add(valueLabel, colIndex, 0);
			bitValueLabels[b] = valueLabel;
		}
	}
	
	/**
	 * Toggles the bit with the specified index. If the bit value was set to on
	 * it will be set to off and viceverse.
	 * 
	 * @param bit The bit index to change its value.
	 */
	private void toggleBit(int bit) {
		// A cell showing 0 is switched on, and any other text switches it off.
		setBitStatus(bit, bitValueLabels[bit].getText().equals(VALUE_DISABLED));
	}
	
	private void setBitStatus(int bit, boolean enable) {
		// Labels stay null until drawBits has run, so calls made before initialize do nothing.
		if (bitValueLabels[bit] ==  null)
			return;
		
		if (enable) {
			bitValuePanes[bit].getStyleClass().removeAll(CLASS_PANE_VALUE_OFF);
			if (!bitValuePanes[bit].getStyleClass().contains(CLASS_PANE_VALUE_ON))
				bitValuePanes[bit].getStyleClass().add(CLASS_PANE_VALUE_ON);
			bitValueLabels[bit].setText(VALUE_ENABLED);
		} else {
			bitValuePanes[bit].getStyleClass().removeAll(CLASS_PANE_VALUE_ON);
			if (!bitValuePanes[bit].getStyleClass().contains(CLASS_PANE_VALUE_OFF))
				bitValuePanes[bit].getStyleClass().add(CLASS_PANE_VALUE_OFF);
			bitValueLabels[bit].setText(VALUE_DISABLED);
		}
		if (!settingValue && !changeAware)
			valueChangedListener.byteValueChanged(bit, byteIndex, enable);
		changeAware = false;
	}
	
	public void setValue (byte[] value) {
		// When the value has fewer bytes than this row needs, the row is cleared.
		settingValue = true;
		changeAware = true;
		// Byte index 0 reads the last array element. For {0x12, 0x34}, row 0 reads 0x34 (00110100)
		// and turns on bits 2, 4 and 5, while row 1 reads 0x12.
		int byteValue = byteIndex >= value.length ? 0
				: ByteUtils.byteToInt(value[value.length - 1 - byteIndex]);
		for (int b = 0; b < 8; b++) {
			// Only bits 0 to 7 are read, so sign extension of a negative byte does not change the
			// result.
			byte bit = (byte)((byteValue >> b) & 0x01);
			setBitStatus(b, bit == 1);
		}
		settingValue = false;
	}

	public GridPane getByteValuesGridPane() {
		return byteValuesGridPane;
	}

	public Label getByteIndexLabel() {
		return byteIndexLabel;
	}
	
}
