// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): a text that can be attached
// to an edge line (it then follows the middle of the line).
package com.selrario.smartgraph.graphview;

import javafx.scene.text.Text;

public class SmartLabel extends Text implements SmartStylableNode {

	public SmartLabel(String text) {
		super(text);
		getStyleClass().add("edge-label");
	}
}
