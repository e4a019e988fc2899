// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): an arrow head at one end of
// an edge line (each line has one at its source and one at its destination), style class "arrow".
package com.selrario.smartgraph.graphview;

import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

public class SmartArrow extends Path implements SmartStylableNode {

	private static final double SIZE = 8;

	private final Translate translate = new Translate();
	private final Rotate rotate = new Rotate();

	/**
	 * Creates an arrow with its tip at the origin pointing along +x.
	 */
	public SmartArrow() {
		getElements().addAll(new MoveTo(0, 0), new LineTo(-SIZE, -SIZE / 2), new LineTo(-SIZE, SIZE / 2), new ClosePath());
		getTransforms().addAll(translate, rotate);
		getStyleClass().add("arrow");
	}

	/**
	 * Puts the tip at the given point, pointing in the given direction (degrees).
	 */
	void pointTo(double tipX, double tipY, double angle) {
		translate.setX(tipX);
		translate.setY(tipY);
		rotate.setAngle(angle);
	}
}
