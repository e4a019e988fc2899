// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): a part of the graph view
// (vertex, edge line, arrow, label) styled by CSS classes or an inline style.
package com.selrario.smartgraph.graphview;

public interface SmartStylableNode {

	/** Replaces all style classes by the given one. */
	void setStyleClass(String cssClass);

	void addStyleClass(String cssClass);

	boolean removeStyleClass(String cssClass);

	/** Sets the inline CSS style (JavaFX Node.setStyle). */
	void setStyle(String css);
}
