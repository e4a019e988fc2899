package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

/**
 * Popup with an icon, a description and an optional text input.
 */
public class PopupTextController {

	@FXML
	private ImageView iconImageView;

	@FXML
	private Text descriptionText;

	@FXML
	private TextField textField;

	/**
	 * The description's parent must be a GridPane or the cast throws. Text wraps at the pane's max
	 * width minus the icon width minus 4, e.g. 400 - 48 - 4 = 348.
	 */
	@FXML
	private void initialize() {
		// Initialize controller fields.
		descriptionText.wrappingWidthProperty()
				.bind(((GridPane) descriptionText.getParent()).maxWidthProperty().subtract(iconImageView.fitWidthProperty())
						.subtract(4));
		// Hidden and unmanaged until showInput(true), so the field takes no layout space.
		textField.setVisible(false);
		textField.setManaged(false);
	}

	/**
	 * Sets the image to show in the popup.
	 * 
	 * @param imagePath The path of the image to show in the popup.
	 */
	public void setImage(String imagePath) {
		iconImageView.setImage(ImagesBundle.getImage(imagePath));
	}

	/**
	 * Sets the popup description text.
	 * 
	 * @param description The popup description text.
	 */
	public void setDescription(String description) {
		descriptionText.setText(description);
	}

	/**
	 * Sets whether or not the text field is shown in the popup.
	 * 
	 * @param show {@code true} to show the text field, {@code false} otherwise.
	 */
	public void showInput(boolean show) {
		textField.setVisible(show);
		textField.setManaged(show);
	}

	/**
	 * Sets the text to set in the input.
	 * 
	 * @param defaultText The text to show in the input.
	 */
	public void setDefaultInput(String defaultText) {
		textField.setText(defaultText);
	}

	/**
	 * Returns the value introduced in the input.
	 * 
	 * @return The value introduced in the input.
	 */
	public String getInputValue() {
		return textField.getText();
	}

	/**
	 * Requests focus on one of the popup components.
	 */
	public void requestFocus() {
		// Deferred through Platform.runLater onto the FX thread queue.
		Platform.runLater(() -> {
			if (textField.isVisible()) {
				textField.requestFocus();
				// Selecting all lets typing replace the default input.
				textField.selectAll();
			} else {
				descriptionText.getParent().requestFocus();
			}
		});
	}
}
