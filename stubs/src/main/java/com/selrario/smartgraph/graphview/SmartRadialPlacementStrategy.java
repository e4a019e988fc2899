// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): places the vertices in rings
// around the root (parent links of the vertices); each subtree gets a sector as wide as its share of
// leaves. Display shape 0: root in the center, full circle; 1: root at the top, half circle below it.
package com.selrario.smartgraph.graphview;

import java.util.List;

public class SmartRadialPlacementStrategy extends SmartPlacementStrategy {

	private volatile int displayShape;

	/**
	 * Sets the display shape: 0 circle, 1 arc.
	 */
	public void setDisplayShape(int displayShape) {
		this.displayShape = displayShape;
	}

	@Override
	public <V> void place(double width, double height, List<SmartGraphVertexNode<V>> vertices) {
		if (vertices.isEmpty())
			return;
		Tree<V> tree = new Tree<>(vertices);
		double vertexSize = Math.max(max(vertices, SmartGraphVertexNode::getNodeWidth),
				max(vertices, SmartGraphVertexNode::getNodeHeight));
		double border = MARGIN + vertexSize / 2;
		int depth = Math.max(1, tree.depth(tree.root));

		double centerX = width / 2;
		double centerY;
		double start;
		double sweep;
		double ring;
		if (displayShape == 0) {
			centerY = height / 2;
			start = -Math.PI / 2;
			sweep = 2 * Math.PI;
			ring = (Math.min(width, height) / 2 - border) / depth;
		} else {
			centerY = border;
			start = 0;
			sweep = Math.PI;
			ring = Math.min(width / 2 - border, height - 2 * border) / depth;
		}
		ring = Math.max(ring, vertexSize * 1.2);
		place(tree, tree.root, 0, start, sweep, centerX, centerY, ring);
	}

	private <V> void place(Tree<V> tree, SmartGraphVertexNode<V> vertex, int depth, double start, double sweep,
			double centerX, double centerY, double ring) {
		double angle = start + sweep / 2;
		vertex.setPosition(centerX + Math.cos(angle) * ring * depth, centerY + Math.sin(angle) * ring * depth);
		double childStart = start;
		for (SmartGraphVertexNode<V> child : tree.children(vertex)) {
			double childSweep = sweep * tree.leaves(child) / tree.leaves(vertex);
			place(tree, child, depth + 1, childStart, childSweep, centerX, centerY, ring);
			childStart += childSweep;
		}
	}
}
