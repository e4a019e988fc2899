package com.pelviza.xstudio.app.view;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.services.events.IEventBroker;

public class LoadController {

	@FXML
	private StackPane messagePane;

	@FXML
	private VBox loadingBox;

	@FXML
	private VBox errorBox;

	@FXML
	private Button retryButton;

	@FXML
	private Label errorLabel;

	@FXML
	private ImageView errorImageView;

	/**
	 * Resolved when the controller is created, so the Eclipse context must be ready before the
	 * FXML is loaded.
	 */
	private IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext()
			.get(IEventBroker.class);

	// ---------------------------------------------
	// UI MANAGEMENT
	// ---------------------------------------------

	/**
	 * Sets whether the loading content should be visible.
	 *
	 * @param visible {@code true} to show the loading content, {@code false} to
	 *                show the error box instead.
	 */
	public void showLoading(boolean visible) {
		// Runs on the FX thread so it can be called from any thread. Both boxes switch visibility
		// and z-order, so the shown one is always on top.
		Platform.runLater(() -> {
			loadingBox.setVisible(visible);
			errorBox.setVisible(!visible);
			if (visible) {
				loadingBox.toFront();
				errorBox.toBack();
			} else {
				loadingBox.toBack();
				errorBox.toFront();
			}
		});
	}

	/**
	 * Error message is displayed in errorBox (with retry button).
	 *
	 * @param message the message to show.
	 */
	public void displayErrorMessage(String message) {
		// Unlike showLoading, this changes nodes directly, so call it on the FX thread. It does
		// not switch boxes; showLoading(false) is still needed to show the message.
		errorImageView.setImage(ImagesBundle.getImage("resources/graphics/obj48/message_dialog_error.png"));
		errorLabel.setText(message);
	}

	/**
	 * Info message is displayed in errorBox (with retry button).
	 *
	 * @param message the message to show.
	 */
	public void displayInfoMessage(String message) {
		errorImageView.setImage(ImagesBundle.getImage("resources/graphics/obj48/message_dialog_info.png"));
		errorLabel.setText(message);
	}

	/**
	 * Sets whether the retry button should be displayed in error box. The button
	 * should be displayed in case of a loading error or a info message.
	 *
	 * @param visible {@code true} to show the button, {@code false} to leave it hidden.
	 */
	public void setShowButton(boolean visible) {
		// Only visibility changes, so a hidden button still takes its layout space.
		retryButton.setVisible(visible);
	}

	// ---------------------------------------------
	// LOADING PROCESS
	// ---------------------------------------------
	@FXML
	private void retryContentLoad() {
		// The topic carries no data; whoever subscribes to "RETRY_LOADING_SETTINGS" decides what
		// to reload.
		eventBroker.post("RETRY_LOADING_SETTINGS", null);
	}

}
