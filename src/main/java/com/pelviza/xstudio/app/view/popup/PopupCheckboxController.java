package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

/**
 * Controller for a popup body with an icon, a wrapping description and a checkbox.
 */
public class PopupCheckboxController {

	// Variables.
	@FXML
	private ImageView iconImageView;

	@FXML
	private Text descriptionText;

	@FXML
	private CheckBox checkbox;

	// --------------------------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------------------------
	/**
	 * Initializes the controller class.
	 */
	@FXML
	private void initialize() {
		// Bind the max text width to the max width of the parent minus the icon width.
		descriptionText.wrappingWidthProperty().bind(((GridPane) descriptionText.getParent()).maxWidthProperty()
				.subtract(iconImageView.fitWidthProperty()).subtract(4));
	}

	/**
	 * Sets the popup image.
	 * 
	 * @param image The image to be set.
	 */
	public void setImage(String image) {
		// The image is looked up by resource path through ImagesBundle.
		iconImageView.setImage(ImagesBundle.getImage(image));
	}

	/**
	 * Sets the popup description.
	 * 
	 * @param description The description to be set.
	 */
	public void setDescription(String description) {
		descriptionText.setText(description);
	}

	/**
	 * Sets whether the checkbox is selected by default.
	 * 
	 * @param checked {@code true} if checkbox is selected by default, {@code false}
	 *                otherwise.
	 */
	public void setDefaultChecked(boolean checked) {
		checkbox.setSelected(checked);
	}

	/**
	 * Returns whether the checkbox is selected.
	 * 
	 * @return {@code true} if checkbox is selected, {@code false} otherwise.
	 */
	public boolean isChecked() {
		return checkbox.isSelected();
	}

	/**
	 * Requests the focus for the proper node.
	 */
	public void requestFocus() {
		// Deferred to the FX thread so focus is requested after pending layout and visibility
		// changes.
		Platform.runLater(() -> {
			// When the checkbox is hidden, focus goes to the text's container, so keyboard focus
			// still lands inside the popup.
			if (checkbox.isVisible())
				checkbox.requestFocus();
			else
				descriptionText.getParent().requestFocus();
		});
	}

}
