// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): a part of the graph view
// (vertex, edge line, arrow, label) styled by CSS classes or an inline style.
package com.selrario.smartgraph.graphview;

import javafx.collections.ObservableList;

public interface SmartStylableNode {

	/** The node's CSS style classes (JavaFX Node.getStyleClass). */
	ObservableList<String> getStyleClass();

	/** Replaces all style classes by the given one. */
	default void setStyleClass(String cssClass) {
		getStyleClass().setAll(cssClass);
	}

	default void addStyleClass(String cssClass) {
		if (!getStyleClass().contains(cssClass))
			getStyleClass().add(cssClass);
	}

	default boolean removeStyleClass(String cssClass) {
		return getStyleClass().remove(cssClass);
	}

	/** Sets the inline CSS style (JavaFX Node.setStyle). */
	void setStyle(String css);
}
