package com.pelviza.xstudio.app.view.devices;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.ResetType;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.popup.PopupResetController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ResetDialog {
	// Constants.
	private static final String FXML_RESET_DIALOG = "/com/pelviza/xstudio/app/view/popup/PopupResetLayout.fxml"; //$NON-NLS-1$
	
	private static final String STYLE_DIALOG_BUTTONS = "reset-button-container"; //$NON-NLS-1$
	
	// Variables.
	private ResetType resetType;
	
	private PopupResetController popupResetController;
	
	private Stage stage;
	
	/**
	 * The reset dialog property for showing the result of the dialog buttons.
	 */
	protected ObjectProperty<ButtonType> resultProperty = new SimpleObjectProperty<>();
	
	/**
	 * The reset dialog constructor.
	 * 
	 * @param resetType The reset type.
	 */
	public ResetDialog(ResetType resetType) {
		this.resetType = resetType;
		// The popup is built through runOnFxThread, so the JavaFX nodes are created by that helper
		// and not directly by the caller's thread.
		XStudioAddon.runOnFxThread(() -> configurePopup());
	}
	
	/**
	 * Sets the reset timeout to the dialog with the given value.
	 * 
	 * @param resetTimeout The reset timeout to be set.
	 */
	public void setResetTimeout(int resetTimeout) {
		// The controller stays null if the layout failed to load, so the timeout is then silently
		// ignored.
		if (popupResetController != null)
			XStudioAddon.runOnFxThread(() -> popupResetController.setResetTimeout(resetTimeout));
	}
	
	/**
	 * Shows this dialog.
	 */
	public void show() {
		XStudioAddon.runOnFxThread(() -> {
			// The countdown runs only for automatic resets; manual ones wait for the user instead.
			if (popupResetController != null && resetType == ResetType.AUTO)
				popupResetController.startRemainingTimeTask();
			stage.show();
		});
	}
	
	/**
	 * Shows this dialog and waits for it to be closed.
	 */
	public void showAndWait() {
		XStudioAddon.runOnFxThread(() -> {
			if (popupResetController != null && resetType == ResetType.AUTO)
				popupResetController.startRemainingTimeTask();
			stage.showAndWait();
		});
	}
	
	/**
	 * Closes this dialog.
	 */
	public void close() {
		XStudioAddon.runOnFxThread(() -> {
			// Both checks let close() run even when loading the layout failed.
			if (popupResetController != null)
				popupResetController.stopRemainingTimeTask();
			if (stage != null)
				stage.close();
		});
	}
	
	/**
	 * The reset dialog property to get the result.
	 */
	public ObjectProperty<ButtonType> resultProperty() {
		return resultProperty;
	}
	
	/**
	 * Configures the dialog making it ready to be shown.
	 */
	private void configurePopup() {
		List<ButtonType> buttonTypes = new ArrayList<>();
		// Only manual resets get a Cancel button; an automatic reset shows an empty button row.
		if (resetType == ResetType.MANUAL)
			buttonTypes.add(ButtonType.CANCEL);
		
		// Load the reset dialog.
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESET_DIALOG));
			fxmlLoader.setResources(XStudioAddon.getBundle());
			VBox root = fxmlLoader.load();
			
			popupResetController = fxmlLoader.getController();
			popupResetController.setResetType(resetType);
			
			// The window is built only once; an existing stage is kept as it is.
			if (stage != null)
				return;
			
			HBox buttonContainer = new HBox();
			buttonContainer.getStyleClass().add(STYLE_DIALOG_BUTTONS);
			for (ButtonType buttonType:buttonTypes) {
				Button btn = new Button(buttonType.getText());
				btn.setOnAction(e -> {
					// The result is set before closing, so listeners see the choice while the
					// window is still open.
					resultProperty.set(buttonType);
					close();
				});
				buttonContainer.getChildren().add(btn);
			}
			
			root.getChildren().add(buttonContainer);
			
			Scene dialogScene = new Scene(root);
			stage = new Stage();
			stage.setTitle(XStudioAddon.getBundle().getString("reset.title")); //$NON-NLS-1$
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(XStudioAddon.getMainStage());
			stage.setScene(dialogScene);
			stage.setResizable(false);
			// Only manual resets can be cancelled by closing the window.
			stage.setOnCloseRequest(e -> {
				if (resetType == ResetType.MANUAL) {
					resultProperty.set(ButtonType.CANCEL);
					close();
				} else {
					// Consuming the request vetoes it, so an automatic reset window closes only
					// through close().
					e.consume();
				}
			});
			stage.getIcons().add(ImagesBundle.getImage("resources/graphics/icon/application.png")); //$NON-NLS-1$
			stage.getScene().getStylesheets().add("css/default.css"); //$NON-NLS-1$
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
