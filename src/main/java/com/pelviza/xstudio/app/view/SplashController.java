package com.pelviza.xstudio.app.view;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class SplashController {

	// Variables.
	@FXML private ProgressBar progressBar;
	@FXML private Label statusLabel;
	@FXML private Label copyrightLabel;

	private SimpleDoubleProperty percentDoubleProperty;
	private SimpleStringProperty statusTextProperty;
	private double percentProgress;

	/**
	 * Initializes the controller class. This method is automatically called after
	 * the .fxml file has been loaded.
	 */
	@FXML
	public void initialize() {
		percentDoubleProperty = new SimpleDoubleProperty(0);
		statusTextProperty = new SimpleStringProperty(MessageFormat.format(XStudioAddon.getBundle().getString("task.loading_application"), XStudioAddon.getBundle().getString("general.app_name")));

		/* Bind label textProperty to statusTextProperty */
		statusLabel.textProperty().bind(statusTextProperty);

		/* Bind progress bar progressProperty to percentDoubleProperty */
		progressBar.progressProperty().bind(percentDoubleProperty);

		copyrightLabel.setText(XStudioAddon.getBundle().getString("splash.copyright"));
	}

	/**
	 * Takes 0–100. Values above 100 clamp to 1.0 and positive values are scaled, so 45 becomes
	 * 0.45. Zero and negatives pass through unchanged, and the bar shows negatives as
	 * indeterminate.
	 */
	public void setProgress(int progress) {
		percentProgress = progress;
		if (percentProgress > 100)
			percentProgress = 100;
		if (percentProgress > 0)
			percentProgress = percentProgress / 100;
		
		// May be called off the FX thread. The scaled value is captured here, so each
		// runnable applies the value computed by its own call.
		final double scaledProgress = percentProgress;
		Platform.runLater(() -> percentDoubleProperty.set(scaledProgress));
	}

	public void setStatusText(String text) {
		// The bound label must change on the FX thread.
		Platform.runLater(() -> statusTextProperty.set(text));
	}

}
