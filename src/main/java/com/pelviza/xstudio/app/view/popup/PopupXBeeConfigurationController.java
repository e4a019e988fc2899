/*
 * Hands out the live text and progress properties of the popup's FXML-injected nodes, so callers
 * can bind or set them after loading.
 */
package com.pelviza.xstudio.app.view.popup;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;

public class PopupXBeeConfigurationController {

	@FXML
	private Text taskText;

	@FXML
	private Text subTaskText;

	@FXML
	private ProgressBar progressBar;

	public StringProperty taskProperty() {
		return taskText.textProperty();
	}

	public StringProperty subTaskProperty() {
		return subTaskText.textProperty();
	}

	/**
	 * Progress values follow ProgressBar rules, where a negative value shows an indeterminate bar.
	 */
	public DoubleProperty progressProperty() {
		return progressBar.progressProperty();
	}
}
