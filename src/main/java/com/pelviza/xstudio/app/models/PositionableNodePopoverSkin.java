/*
 * Skin that shows the popover's content node inside a transparent BorderPane, which it returns as
 * its node. It also ties the popover's root StackPane to the popover's style classes. A listener
 * keeps the BorderPane's centre in step when the content node is replaced.
 */
package com.pelviza.xstudio.app.models;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

/**
 * Default skin for {@link PositionableNodePopover} popover.
 * 
 */
public class PositionableNodePopoverSkin implements Skin<PositionableNodePopover> {

	private BorderPane content;
	private StackPane stackPane;
	
	private PositionableNodePopover popOver;
	
	/**
	 * Constructor for this class {@code PositionableNodePopoverSkin}.
	 * 
	 * @param popOver The popover associated to this skin.
	 */
	public PositionableNodePopoverSkin(PositionableNodePopover popOver) {
		this.popOver = popOver;
		stackPane = popOver.getRoot();
		// Empty, transparent parts of the root then let mouse clicks reach the nodes below.
		stackPane.setPickOnBounds(false);
		// Any later change to the popover's style classes is copied into the root's list.
		Bindings.bindContent(stackPane.getStyleClass(), popOver.getStyleClass());

		content = new BorderPane();
		content.setCenter(popOver.getContentNode());
		content.setStyle("-fx-background-color: transparent;");
		
		popOver.contentNodeProperty().addListener((observable, oldNode, newNode) -> {
			// A null new node clears the centre. setStyle replaces the node's whole inline style.
			if (newNode != null) {
				newNode.setStyle("-fx-background-color: transparent;");
			}
			content.setCenter(newNode);
		});
	}

	@Override
	public PositionableNodePopover getSkinnable() {
		return popOver;
	}

	@Override
	public Node getNode() {
		return content;
	}

	@Override
	public void dispose() {
		// Nothing to dispose.
	}
}
