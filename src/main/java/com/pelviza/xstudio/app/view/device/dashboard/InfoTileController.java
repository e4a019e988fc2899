/*
 * Fills an FXML-loaded tile: the constructor keeps a title and a content node, then initialize,
 * run after the FXML fields are injected, shows both.
 */
package com.pelviza.xstudio.app.view.device.dashboard;

import com.pelviza.xstudio.app.models.popup.IPopupController;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class InfoTileController {

	@FXML private Label infoPaneTitle;
	@FXML private HBox infoPaneContent;

	private StringProperty title;
	private Node node;

	public InfoTileController(StringProperty title, Node node, IPopupController controller) {
		this.title = title;
		this.node = node;
	}

	@FXML
	public void initialize() {
		// Binding rather than setting text keeps the label following later title changes.
		infoPaneTitle.textProperty().bind(title);
		infoPaneContent.getChildren().add(node);
	}
}
