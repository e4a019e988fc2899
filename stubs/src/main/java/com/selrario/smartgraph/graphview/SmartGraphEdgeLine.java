// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): the straight line of an edge
// between the centers of its vertices (style class "edge"), with an arrow at each end and an optional
// attached label that follows the middle of the line.
package com.selrario.smartgraph.graphview;

import com.selrario.smartgraph.graph.Edge;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.scene.shape.Line;

public class SmartGraphEdgeLine<V, E> extends Line implements SmartStylableNode {

	private final Edge<E, V> underlyingEdge;
	private final SmartGraphVertexNode<V> outbound;
	private final SmartGraphVertexNode<V> inbound;
	private final SmartArrow sourceArrow = new SmartArrow();
	private final SmartArrow destinationArrow = new SmartArrow();
	private SmartLabel attachedLabel;

	public SmartGraphEdgeLine(Edge<E, V> edge, SmartGraphVertexNode<V> outbound, SmartGraphVertexNode<V> inbound) {
		this.underlyingEdge = edge;
		this.outbound = outbound;
		this.inbound = inbound;
		getStyleClass().add("edge");
		startXProperty().bind(outbound.centerXProperty());
		startYProperty().bind(outbound.centerYProperty());
		endXProperty().bind(inbound.centerXProperty());
		endYProperty().bind(inbound.centerYProperty());

		InvalidationListener arrowsListener = observable -> updateArrows();
		startXProperty().addListener(arrowsListener);
		startYProperty().addListener(arrowsListener);
		endXProperty().addListener(arrowsListener);
		endYProperty().addListener(arrowsListener);
		outbound.nodeWidthProperty().addListener(arrowsListener);
		outbound.nodeHeightProperty().addListener(arrowsListener);
		inbound.nodeWidthProperty().addListener(arrowsListener);
		inbound.nodeHeightProperty().addListener(arrowsListener);
		sourceArrow.visibleProperty().bind(visibleProperty());
		destinationArrow.visibleProperty().bind(visibleProperty());
		updateArrows();
	}

	public Edge<E, V> getUnderlyingEdge() {
		return underlyingEdge;
	}

	/**
	 * Attaches the given label: it is kept centered on the middle of this line.
	 */
	public void attachLabel(SmartLabel label) {
		attachedLabel = label;
		label.translateXProperty().bind(Bindings.createDoubleBinding(
				() -> (getStartX() + getEndX()) / 2 - label.getLayoutBounds().getWidth() / 2,
				startXProperty(), endXProperty(), label.layoutBoundsProperty()));
		label.translateYProperty().bind(Bindings.createDoubleBinding(
				() -> (getStartY() + getEndY()) / 2 + label.getLayoutBounds().getHeight() / 4,
				startYProperty(), endYProperty(), label.layoutBoundsProperty()));
	}

	public SmartLabel getAttachedLabel() {
		return attachedLabel;
	}

	SmartArrow getSourceArrow() {
		return sourceArrow;
	}

	SmartArrow getDestinationArrow() {
		return destinationArrow;
	}

	/*
	 * Puts each arrow tip on the rim of its vertex (its inscribed circle), pointing at the vertex.
	 */
	private void updateArrows() {
		double dx = getEndX() - getStartX();
		double dy = getEndY() - getStartY();
		double length = Math.hypot(dx, dy);
		if (length == 0) {
			sourceArrow.pointTo(getStartX(), getStartY(), 0);
			destinationArrow.pointTo(getEndX(), getEndY(), 0);
			return;
		}
		double ux = dx / length;
		double uy = dy / length;
		double angle = Math.toDegrees(Math.atan2(dy, dx));
		double inboundRadius = Math.min(inbound.getNodeWidth(), inbound.getNodeHeight()) / 2;
		double outboundRadius = Math.min(outbound.getNodeWidth(), outbound.getNodeHeight()) / 2;
		destinationArrow.pointTo(getEndX() - ux * inboundRadius, getEndY() - uy * inboundRadius, angle);
		sourceArrow.pointTo(getStartX() + ux * outboundRadius, getStartY() + uy * outboundRadius, angle + 180);
	}
}
