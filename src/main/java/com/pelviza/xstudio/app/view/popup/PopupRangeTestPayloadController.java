/*
 * Keeps an ASCII text area and a hex text area in step while the user edits a range-test payload,
 * and rebuilds the payload bytes from the hex text. An edit in either area schedules, through
 * Platform.runLater, a rewrite of the other area followed by validateDialog. The settingText and
 * formattingText flags make the listeners ignore the text changes those rewrites cause.
 * setOkButton has to be called before any edit reaches validateDialog, because validateDialog
 * enables or disables that button.
 */
package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.TextUtils;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;

/**
 * Pop-up used to configure the payload of a range test.
 */
public class PopupRangeTestPayloadController {

	// Constants.
	private static final int BYTES_LIMIT = 84;

	private static final String STYLE_ERROR = "error";

	// Variables.
	private boolean settingText = false;
	/**
	 * Set while a hex reformat is pending, so further hex edits do not queue a second reformat.
	 */
	private boolean formattingText = false;

	/**
	 * Replaced only by setPayload or by a hex text that passes validation, so after an invalid
	 * edit it still holds the last valid bytes.
	 */
	private byte[] payload;

	private Button okButton;

	// Widgets.
	@FXML
	private ImageView titleImageView;
	@FXML
	private Label titleLabel;
	@FXML
	private TextArea asciiTextArea;
	@FXML
	private TextArea hexTextArea;
	@FXML
	private Label remainingBytesLabel;

	/**
	 * Component controller initialization.
	 */
	@FXML
	private void initialize() {
		hexTextArea.textProperty().addListener((prop, oldValue, newValue) -> {
			if (formattingText || settingText)
				return;
			formattingText = true;
			Platform.runLater(() -> {
				TextUtils.formatText(hexTextArea);
				formattingText = false;
				settingText = true;
				// Control characters other than CR, LF and tab are removed so that non-printable
				// bytes do not show up in the ASCII view.
				asciiTextArea.setText(TextUtils.hexStringToASCIIString(hexTextArea.getText())
						.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", ""));
				asciiTextArea.selectRange(asciiTextArea.getText().length(), asciiTextArea.getText().length());
				settingText = false;
				validateDialog();
			});
		});

		asciiTextArea.textProperty().addListener((prop, oldValue, newValue) -> {
			// Returns when the ASCII change came from the hex listener's own rewrite.
			if (settingText)
				return;
			settingText = true;
			Platform.runLater(() -> {
				// While settingText is true, the hex listener ignores this rewrite, so no reformat
				// runs in return.
				hexTextArea.setText(TextUtils.asciiStringToHexString(asciiTextArea.getText()));
				hexTextArea.selectRange(hexTextArea.getText().length(), hexTextArea.getText().length());
				settingText = false;
				validateDialog();
			});
		});
	}

	/**
	 * Sets the current payload to show in the dialog.
	 * 
	 * @param data The current payload.
	 */
	public void setPayload(byte[] data) {
		payload = data;
		asciiTextArea.setText(TextUtils.hexStringToASCIIString(HexUtils.byteArrayToHexString(data)));
		hexTextArea.setText(HexUtils.byteArrayToHexString(data));
		asciiTextArea.requestFocus();
	}

	/**
	 * Returns the configured payload.
	 * 
	 * @return The configured payload.
	 */
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Sets the OK button used for the validation of the dialog.
	 * 
	 * @param button The button to set.
	 */
	public void setOkButton(Button button) {
		okButton = button;
	}

	/**
	 * Validates the current configuration shown in the dialog and enables or
	 * disables the OK button accordingly.
	 */
	private void validateDialog() {
		// Remaining bytes.
		int remainingBytes = BYTES_LIMIT - hexTextArea.getText().trim().split(" ").length;
		remainingBytesLabel.setText("" + remainingBytes);
		if (remainingBytes <= 0) {
			if (!remainingBytesLabel.getStyleClass().contains(STYLE_ERROR))
				remainingBytesLabel.getStyleClass().add(STYLE_ERROR);
		} else {
			remainingBytesLabel.getStyleClass().remove(STYLE_ERROR);
		}

		// Validations.
		String error = null;
		if (hexTextArea.getText().trim().length() == 0) {
			error = XStudioAddon.getBundle().getString("rangetest.payload.error.data_empty");
			remainingBytesLabel.setText("" + BYTES_LIMIT);
		} else {
			String[] split = hexTextArea.getText().trim().split(" ");
			// A one-digit last token, as in "01 0", means the last byte is still being typed.
			if (split[split.length - 1].length() == 1)
				error = XStudioAddon.getBundle().getString("rangetest.payload.error.incomplete_last_byte");
			else if (split.length > BYTES_LIMIT)
				error = MessageFormat.format(XStudioAddon.getBundle().getString("rangetest.payload.error.data_too_long"),
						BYTES_LIMIT);
			else {
				// Each token is parsed as base 16, so "0A" becomes 10.
				payload = new byte[split.length];
				for (int i = 0; i < split.length; i++)
					payload[i] = (byte) (Integer.parseInt(split[i], 16) & 0xFF);
			}
		}

		if (error != null) {
			okButton.setDisable(true);
			titleImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/error.png"));
			if (!titleLabel.getStyleClass().contains(STYLE_ERROR))
				titleLabel.getStyleClass().add(STYLE_ERROR);
			titleLabel.setText(error);
		} else {
			titleImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/info.png"));
			titleLabel.getStyleClass().remove(STYLE_ERROR);
			titleLabel.setText(XStudioAddon.getBundle().getString("rangetest.payload.title"));
			okButton.setDisable(false);
		}
	}
}
