package com.pelviza.xstudio.app.models;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skin;
import javafx.scene.layout.StackPane;

/**
 * Popover shown over a {@link PositionableNode} of the map, drawn by a
 * {@link PositionableNodePopoverSkin}.
 */
public class PositionableNodePopover extends PopupControl {

	private final StackPane root = new StackPane();
	private final ObjectProperty<Node> contentNode = new SimpleObjectProperty<>();

	public PositionableNodePopover(Node content) {
		contentNode.set(content);
	}

	/**
	 * @return The root pane of the popover.
	 */
	public StackPane getRoot() {
		return root;
	}

	public Node getContentNode() {
		return contentNode.get();
	}

	public ObjectProperty<Node> contentNodeProperty() {
		return contentNode;
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new PositionableNodePopoverSkin(this);
	}
}
