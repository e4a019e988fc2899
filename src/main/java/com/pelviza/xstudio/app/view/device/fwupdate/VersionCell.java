/*
 * Renders each version string of the owner's firmware list as a label, adding a styled regulatory
 * tag, and marks the row with the owner's currentFw pseudo-class when the string carries a
 * current-version suffix.
 */
package com.pelviza.xstudio.app.view.device.fwupdate;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

class VersionCell extends ListCell<String> {
	final SimpleFirmwareSelectorController owner;
	
	VersionCell(SimpleFirmwareSelectorController owner) {
		this.owner = owner;
	}
	
	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty) {
			HBox box = new HBox();
			box.setAlignment(Pos.CENTER_LEFT);
			box.setSpacing(10);
		
			Label version = new Label(item);
			box.getChildren().add(version);
			
			// Check if we need to mark the firmware as regulatory.
			if (owner.isRegulatory(item) && !item.contains(SimpleFirmwareSelectorController.TEXT_REGULATORY)) {
				// Reached only when the string doesn't already contain the regulatory text, so the
				// tag is never shown twice.
				Label regLabel = new Label(SimpleFirmwareSelectorController.TEXT_REGULATORY);
				regLabel.getStyleClass().add("regulatory-label");
				box.getChildren().add(regLabel);
			}
			
			// Both suffixes count, since the newest entry that is also the current one carries
			// TEXT_NEWEST_CURRENT instead.
			pseudoClassStateChanged(owner.currentFw, item.contains(SimpleFirmwareSelectorController.TEXT_CURRENT) || item.contains(SimpleFirmwareSelectorController.TEXT_NEWEST_CURRENT));
			setGraphic(box);
		} else {
			setText(null);
			setGraphic(null);
			pseudoClassStateChanged(owner.currentFw, false);
		}
	}
}
