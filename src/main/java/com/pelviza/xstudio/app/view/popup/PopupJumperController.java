package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * 
 * <b>Description:</b> Controller to manage the jumper popups.
 * 
 * <b>Application:</b> xStudio
 *
 */
public class PopupJumperController {

	// Variables.
	@FXML
	private VBox root;

	@FXML
	private Text descriptionText;

	@FXML
	private ImageView jumperImage;

	// --------------------------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------------------------
	/**
	 * Initializes the controller class.
	 */
	@FXML
	private void initialize() {
		// Bind the text's wrapping width to the root width.
		descriptionText.wrappingWidthProperty().bind(root.widthProperty());
	}

	/**
	 * Sets the jumper popup type.
	 * 
	 * @param atPosition {@code true} if the jumper wants to be placed at a certain
	 *                   position, {@code false} otherwise.
	 * @param remove     {@code true} if the jumper wants to be removed,
	 *                   {@code false} otherwise.
	 */
	public void setType(boolean atPosition, boolean remove) {
		// Set description and image depending on action to perform.
		descriptionText.setText(XStudioAddon.getBundle()
				.getString(remove ? "jumper.remove" : (atPosition ? "jumper.put_at" : "jumper.put")));
		// Only the remove flag picks the image. atPosition changes just the text.
		jumperImage.setImage(ImagesBundle.getImage(remove ? "resources/graphics/images/action_remove_jumper.png"
				: "resources/graphics/images/action_put_jumper.png"));
	}

}
