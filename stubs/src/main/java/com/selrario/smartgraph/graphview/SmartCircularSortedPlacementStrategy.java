// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): places the vertices on a
// circle, sorted by the text of their elements, the first one at the top.
package com.selrario.smartgraph.graphview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SmartCircularSortedPlacementStrategy extends SmartPlacementStrategy {

	@Override
	public <V> void place(double width, double height, List<SmartGraphVertexNode<V>> vertices) {
		if (vertices.isEmpty())
			return;
		List<SmartGraphVertexNode<V>> sorted = new ArrayList<>(vertices);
		sorted.sort(Comparator.comparing(v -> String.valueOf(v.getUnderlyingVertex().element())));
		double border = MARGIN + Math.max(max(vertices, SmartGraphVertexNode::getNodeWidth),
				max(vertices, SmartGraphVertexNode::getNodeHeight)) / 2;
		double radius = sorted.size() == 1 ? 0 : Math.max(0, Math.min(width, height) / 2 - border);
		for (int i = 0; i < sorted.size(); i++) {
			double angle = -Math.PI / 2 + 2 * Math.PI * i / sorted.size();
			sorted.get(i).setPosition(width / 2 + Math.cos(angle) * radius, height / 2 + Math.sin(angle) * radius);
		}
	}
}
