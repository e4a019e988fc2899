package com.pelviza.xstudio.app.utils;

import com.pelviza.efx.uicomponents.models.FormattedText;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

/**
 * Helpers for error styling, scroll bar lookup and hover popovers on JavaFX nodes.
 */
public class ControlUtils {
	
	public static final String STYLE_BG_ERROR = "qa-error-field";
	public static final String STYLE_LABEL_ERROR = "label-error";
	
	private static final String POPOVER_PROP_KEY = "com.pelviza.xstudio.app.utils.ControlUtils.PopOver";

	private static final int POPOVER_MAX_WIDTH = 350;
	private static final int POPOVER_OFFSET = -8;

	
	/**
	 * Adds or removes the error style classes of the given node.
	 * 
	 * @param n Node to update.
	 * @param hasError Whether the node should be shown with error style.
	 */
	public static void setErrorStyle(Node n, boolean hasError) {
		// Checking before add keeps each style class from being listed twice, which a single
		// remove would not fully undo.
		if(hasError) {
			if (!n.getStyleClass().contains(ControlUtils.STYLE_BG_ERROR))
				n.getStyleClass().add(ControlUtils.STYLE_BG_ERROR);
			if (!n.getStyleClass().contains(ControlUtils.STYLE_LABEL_ERROR))
				n.getStyleClass().add(ControlUtils.STYLE_LABEL_ERROR);
		} else {
			if (n.getStyleClass().contains(ControlUtils.STYLE_BG_ERROR))
				n.getStyleClass().remove(ControlUtils.STYLE_BG_ERROR);
			if (n.getStyleClass().contains(ControlUtils.STYLE_LABEL_ERROR))
				n.getStyleClass().remove(ControlUtils.STYLE_LABEL_ERROR);
		}
	}
	
	/**
	 * Retrieves the vertical ScrollBar from a scrollable Node.
	 * 
	 * @param sn Node to search the ScrollBar from.
	 * @return vertical ScrollBar if found, null otherwise.
	 */
	public static ScrollBar getVScroll(Node sn) {
		// Looks up by CSS class and returns the first vertical bar found, or null if none matches.
		for (Node n : sn.lookupAll(".scroll-bar")) {
			if (n instanceof ScrollBar) {
				ScrollBar bar = (ScrollBar)n;
				if (bar.getOrientation() == Orientation.VERTICAL) {
					return bar;
				}
			}
		}
		return null;
	}
	
	/**
	 * Adds a PopOver containing the provided text into a node.
	 * 
	 * @param node The node to add the PopOver to.
	 * @param text Text to show in the PopOver. Can be null.
	 */
	public static void addPopOver(Node node, String text) {
		addPopOver(node, text, null);
	}
	
	/**
	 * Adds a PopOver containing the provided text and/or image into a node.
	 * 
	 * @param node The node to add the PopOver to.
	 * @param text Text to show in the PopOver. Can be null.
	 * @param image {@code Image} to show in the PopOver. Can be null.
	 */
	public static void addPopOver(Node node, String text, Image image) {
		if (node == null)
			return;
		// Null text becomes empty so a label is always present.
		if (text == null)
			text = "";
		VBox vb = new VBox(10);
		vb.setPadding(new Insets(10));
		// Add text label.
		FormattedText label = new FormattedText(text);
		label.setMaxWidth(POPOVER_MAX_WIDTH);
		vb.getChildren().add(label);
		// Add image if available.
		if (image != null) {
			ImageView imageView = new ImageView(image);
			imageView.setPreserveRatio(true);
			// The image fits 20 px inside the text width: 350 - 20 = 330.
			imageView.setFitWidth(POPOVER_MAX_WIDTH - 20);
			vb.getChildren().add(imageView);
		}
		// Build the PopOver.
		PopOver popOver = new PopOver(vb);
		popOver.setDetachable(false);
		popOver.setAnimated(false);
		popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
		popOver.setCornerRadius(0);
		popOver.setHeaderAlwaysVisible(false);
		popOver.setConsumeAutoHidingEvents(false);
		// Stored on the node so removePopOver can find and hide this instance later.
		node.getProperties().put(POPOVER_PROP_KEY, popOver);
		// Add mouse listeners.
		node.setOnMouseEntered(e -> {
			// Avoids re-showing when the mouse re-enters while the popover is still open.
			if (!popOver.isShowing())
				popOver.show(node, POPOVER_OFFSET);
		});
		node.setOnMouseExited(e -> {
			popOver.hide();
		});
	}
	
	/**
	 * Removes any existing PopOver from the provided node
	 * 
	 * @param node The node to remove the PopOver from.
	 */
	public static void removePopOver(Node node) {
		if (node == null)
			return;
		// Null when no popover was added, in which case only the handlers are cleared.
		PopOver popOver = (PopOver)node.getProperties().remove(POPOVER_PROP_KEY);
		if (popOver != null)
			popOver.hide();
		node.setOnMouseEntered(null);
		node.setOnMouseExited(null);
	}

}
