// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): places the vertices as a tree
// under its root (parent links of the vertices): the root on top, each level below its parent, every
// parent centered over its children.
package com.selrario.smartgraph.graphview;

import java.util.List;

public class SmartParentPlacementStrategy extends SmartPlacementStrategy {

	@Override
	public <V> void place(double width, double height, List<SmartGraphVertexNode<V>> vertices) {
		if (vertices.isEmpty())
			return;
		Tree<V> tree = new Tree<>(vertices);
		double vertexWidth = max(vertices, SmartGraphVertexNode::getNodeWidth);
		double vertexHeight = max(vertices, SmartGraphVertexNode::getNodeHeight);
		int leaves = tree.leaves(tree.root);
		int depth = tree.depth(tree.root);

		double slot = Math.max(vertexWidth + MARGIN, Math.min(vertexWidth * 2, (width - 2 * MARGIN) / leaves));
		double left = Math.max(MARGIN, (width - leaves * slot) / 2);
		double level = depth == 0 ? 0 : Math.max(vertexHeight + 2 * MARGIN,
				Math.min(vertexHeight * 2.5, (height - 2 * MARGIN - vertexHeight) / depth));
		double top = MARGIN + vertexHeight / 2;
		place(tree, tree.root, 0, 0, left, slot, top, level);
	}

	/* Places the subtree whose first leaf is the given leaf slot; returns the x of its root. */
	private <V> double place(Tree<V> tree, SmartGraphVertexNode<V> vertex, int depth, int firstLeaf,
			double left, double slot, double top, double level) {
		List<SmartGraphVertexNode<V>> children = tree.children(vertex);
		double x;
		if (children.isEmpty()) {
			x = left + (firstLeaf + 0.5) * slot;
		} else {
			int leaf = firstLeaf;
			double first = 0;
			double last = 0;
			for (int i = 0; i < children.size(); i++) {
				double childX = place(tree, children.get(i), depth + 1, leaf, left, slot, top, level);
				leaf += tree.leaves(children.get(i));
				if (i == 0)
					first = childX;
				last = childX;
			}
			x = (first + last) / 2;
		}
		vertex.setPosition(x, top + depth * level);
		return x;
	}
}
