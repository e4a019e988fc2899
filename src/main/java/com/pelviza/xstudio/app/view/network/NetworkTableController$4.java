/*
 * Renders a network node's action controls by passing this cell and a shared HBox to the
 * controller's refreshActions. A null action map shows the HBox with its loading indicator, while
 * an empty row or empty map clears the cell. When the cell moves to another row item, its one
 * listener is moved to that item's three state properties, so later changes redraw the actions on
 * the FX thread.
 */
package com.pelviza.xstudio.app.view.network;

import com.pelviza.xstudio.app.models.DeviceAction;
import com.pelviza.xstudio.app.models.NetworkNode;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableMap;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * Custom cells defination for Actions.
 */
class NetworkTableController$4 extends TableCell<NetworkNode, ObservableMap<DeviceAction, Boolean>> {

	/**
	 * Reused for every item this cell shows and handed to refreshActions on each redraw.
	 */
	private HBox hbox = new HBox(5);
	private ChangeListener<Boolean> changeListener;
	private NetworkNode listenedItem;
	final NetworkTableController controller;

	NetworkTableController$4(NetworkTableController controller) {
		this.controller = controller;
		hbox.getStyleClass().add("actions-box");

		// Add a default progress indicator.
		ProgressIndicator loadingIndicator = new ProgressIndicator();
		loadingIndicator.setPrefSize(16, 16);
		loadingIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		hbox.getChildren().add(loadingIndicator);
	}

	@Override
	protected void updateItem(ObservableMap<DeviceAction, Boolean> actions, boolean empty) {
		super.updateItem(actions, empty);

		// A null map is treated as still loading, so only an empty map clears the cell.
		if (empty || (actions != null && actions.isEmpty())) {
			setText(null);
			setGraphic(null);
		} else {
			if (actions == null)
				// Loading indicator.
				setGraphic(hbox);
			else {
				NetworkNode item = (NetworkNode) getTableRow().getItem();
				// Handle initialization job.
				if (item != null) {
					// Listeners follow the row item currently shown by this cell. Any
					// change to initialization or support state re-renders the actions on the FX
					// thread.
					if (item != listenedItem) {
						// Created once and reused, so removeListener detaches the same instance
						// from the previous item.
						if (changeListener == null) {
							changeListener = (ChangeListener<Boolean>) (o, oldVal, newVal) -> {
								Platform.runLater(() -> controller.refreshActions(this, hbox));
							};
						}
						if (listenedItem != null) {
							listenedItem.initializedProperty().removeListener(changeListener);
							listenedItem.deviceSupportedProperty().removeListener(changeListener);
							listenedItem.fwSupportedProperty().removeListener(changeListener);
						}
						item.initializedProperty().addListener(changeListener);
						item.deviceSupportedProperty().addListener(changeListener);
						item.fwSupportedProperty().addListener(changeListener);
						listenedItem = item;
					}
				}
				// Runs on every non-empty update, even when the row item is null.
				controller.refreshActions(this, hbox);
			}
		}
	}
}
