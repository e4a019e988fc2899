// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): the view of a vertex. Unlike
// the served SmartGraph (shapes), a vertex hosts any JavaFX node (setNode) and has a size (setSize);
// it is placed by its center. Style class "vertex"; until setNode it shows a circle.
package com.selrario.smartgraph.graphview;

import com.selrario.smartgraph.graph.Vertex;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

public class SmartGraphVertexNode<T> extends StackPane implements SmartStylableNode {

	private final Vertex<T> underlyingVertex;
	private final DoubleProperty centerX = new SimpleDoubleProperty();
	private final DoubleProperty centerY = new SimpleDoubleProperty();
	private final DoubleProperty nodeWidth = new SimpleDoubleProperty();
	private final DoubleProperty nodeHeight = new SimpleDoubleProperty();
	// Being dragged by the user: automatic layout leaves it alone.
	boolean dragging;

	public SmartGraphVertexNode(Vertex<T> vertex, double width, double height) {
		this.underlyingVertex = vertex;
		getStyleClass().add("vertex");
		Circle shape = new Circle(Math.min(width, height) / 2);
		shape.getStyleClass().add("vertex-shape");
		getChildren().add(shape);
		setSize(width, height);
	}

	public Vertex<T> getUnderlyingVertex() {
		return underlyingVertex;
	}

	/**
	 * Shows the given node as this vertex (replaces what it showed).
	 */
	public void setNode(Node node) {
		if (node == null)
			getChildren().clear();
		else
			getChildren().setAll(node);
	}

	/**
	 * Sets the size of the vertex; it stays centered on its position.
	 */
	public void setSize(double width, double height) {
		nodeWidth.set(width);
		nodeHeight.set(height);
		setMinSize(width, height);
		setPrefSize(width, height);
		setMaxSize(width, height);
		relocateToCenter();
	}

	/**
	 * Moves the center of the vertex to the given point of the panel.
	 */
	public void setPosition(double x, double y) {
		centerX.set(x);
		centerY.set(y);
		relocateToCenter();
	}

	public double getPositionCenterX() {
		return centerX.get();
	}

	public double getPositionCenterY() {
		return centerY.get();
	}

	DoubleProperty centerXProperty() {
		return centerX;
	}

	DoubleProperty centerYProperty() {
		return centerY;
	}

	DoubleProperty nodeWidthProperty() {
		return nodeWidth;
	}

	DoubleProperty nodeHeightProperty() {
		return nodeHeight;
	}

	double getNodeWidth() {
		return nodeWidth.get();
	}

	double getNodeHeight() {
		return nodeHeight.get();
	}

	private void relocateToCenter() {
		relocate(centerX.get() - nodeWidth.get() / 2, centerY.get() - nodeHeight.get() / 2);
	}

	@Override
	public String toString() {
		return "SmartGraphVertexNode{" + underlyingVertex.element() + "}";
	}
}
