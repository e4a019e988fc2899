// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): a text that can be attached
// to an edge line (it then follows the middle of the line).
package com.selrario.smartgraph.graphview;

import javafx.scene.text.Text;

public class SmartLabel extends Text implements SmartStylableNode {

	public SmartLabel(String text) {
		super(text);
		getStyleClass().add("edge-label");
	}

	@Override
	public void setStyleClass(String cssClass) {
		getStyleClass().setAll(cssClass);
	}

	@Override
	public void addStyleClass(String cssClass) {
		if (!getStyleClass().contains(cssClass))
			getStyleClass().add(cssClass);
	}

	@Override
	public boolean removeStyleClass(String cssClass) {
		return getStyleClass().remove(cssClass);
	}
}
