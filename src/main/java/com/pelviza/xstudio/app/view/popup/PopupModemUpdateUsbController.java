package com.pelviza.xstudio.app.view.popup;

import com.pelviza.efx.uicomponents.models.HyperlinkText;

import javafx.fxml.FXML;
import javafx.scene.layout.GridPane;

public class PopupModemUpdateUsbController {
	
	// Variables.
	// FXML variables.
	@FXML
	private GridPane parentPane;

	/* *********************************
	 *        FXML Controller          *
	 * *********************************/
	
	/**
	 * Sets the text for the label.
	 * 
	 * @param text The text to set.
	 */
	public void setText(String text) {
		HyperlinkText link = new HyperlinkText(text);
		link.getStyleClass().add("description");
		// Each call adds another link at column 0, row 1 without removing earlier ones.
		parentPane.add(link, 0, 1);
	}
}
