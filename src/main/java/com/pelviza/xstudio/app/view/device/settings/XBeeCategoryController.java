package com.pelviza.xstudio.app.view.device.settings;

import com.pelviza.xctung.firmware.models.XBeeCategory;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

/**
 * Class controller for the XBee category layout.
 * <p>
 * Represents a XCTU XBee firmware category and its settings in the main configuration 
 * section.
 * </p>
 */
public class XBeeCategoryController {
	
	@FXML
	private Label titleLabel;
	
	@FXML
	private Label descriptionLabel;
	
	@FXML
	private ProgressIndicator loadingIndicator;
	
	/**
	 * Sets the XBee sections category.
	 * 
	 * @param category The XBee sections category.
	 */
	public void setCategory(XBeeCategory category) {
		// category must not be null.
		titleLabel.setText(category.getName());
		descriptionLabel.setText(category.getDescription());
	}
	
	/**
	 * Sets whether the category is expanding (loading) or not.
	 * 
	 * @param isExpanding {@code true} if the category is expanding, {@code false} otherwise.
	 */
	public void setLoading(boolean isExpanding) {
		// Only visibility changes; a hidden indicator still keeps its space in the layout.
		loadingIndicator.setVisible(isExpanding);
	}
	
}
