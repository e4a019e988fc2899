// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): how the panel places the
// vertices. The panel runs place on the JavaFX thread; isPlacingInProgress is true from the request
// (any thread) until the vertices are placed. Also the tree helpers of the parent and radial layouts.
package com.selrario.smartgraph.graphview;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToDoubleFunction;

import com.selrario.smartgraph.graph.Vertex;

public abstract class SmartPlacementStrategy {

	/** Free space kept at the border of the panel. */
	protected static final double MARGIN = 10;

	private final AtomicInteger pendingPlacements = new AtomicInteger();

	/**
	 * Sets the center of every vertex node inside a panel of the given size.
	 */
	public abstract <V> void place(double width, double height, List<SmartGraphVertexNode<V>> vertices);

	public boolean isPlacingInProgress() {
		return pendingPlacements.get() > 0;
	}

	void placingRequested() {
		pendingPlacements.incrementAndGet();
	}

	void placingDone() {
		pendingPlacements.decrementAndGet();
	}

	/** The largest width (or height, as {@code size} gives) of the vertex nodes, 0 when there is none. */
	protected static <V> double max(List<SmartGraphVertexNode<V>> vertices,
			ToDoubleFunction<SmartGraphVertexNode<V>> size) {
		double max = 0;
		for (SmartGraphVertexNode<V> vertex : vertices)
			max = Math.max(max, size.applyAsDouble(vertex));
		return max;
	}

	/**
	 * The vertices as a tree of parent links: the root is the first vertex without a parent in
	 * the list; other vertices without one (or in a parent loop) hang from the root.
	 */
	protected static final class Tree<V> {
		final SmartGraphVertexNode<V> root;
		private final Map<SmartGraphVertexNode<V>, List<SmartGraphVertexNode<V>>> children = new IdentityHashMap<>();
		private final Map<SmartGraphVertexNode<V>, Integer> leaves = new IdentityHashMap<>();

		Tree(List<SmartGraphVertexNode<V>> vertices) {
			Map<Vertex<V>, SmartGraphVertexNode<V>> byVertex = new IdentityHashMap<>();
			for (SmartGraphVertexNode<V> vertex : vertices)
				byVertex.put(vertex.getUnderlyingVertex(), vertex);
			SmartGraphVertexNode<V> first = null;
			for (SmartGraphVertexNode<V> vertex : vertices) {
				if (parentOf(vertex, byVertex) == null) {
					first = vertex;
					break;
				}
			}
			root = first != null ? first : vertices.get(0);
			for (SmartGraphVertexNode<V> vertex : vertices) {
				children.put(vertex, new ArrayList<>());
			}
			for (SmartGraphVertexNode<V> vertex : vertices) {
				if (vertex == root)
					continue;
				SmartGraphVertexNode<V> parent = parentOf(vertex, byVertex);
				if (parent == null || reaches(parent, vertex, byVertex, vertices.size()))
					parent = root;
				children.get(parent).add(vertex);
			}
			countLeaves(root);
		}

		List<SmartGraphVertexNode<V>> children(SmartGraphVertexNode<V> vertex) {
			return children.get(vertex);
		}

		int leaves(SmartGraphVertexNode<V> vertex) {
			return leaves.get(vertex);
		}

		int depth(SmartGraphVertexNode<V> vertex) {
			int depth = 0;
			for (SmartGraphVertexNode<V> child : children(vertex))
				depth = Math.max(depth, 1 + depth(child));
			return depth;
		}

		private int countLeaves(SmartGraphVertexNode<V> vertex) {
			int count = 0;
			for (SmartGraphVertexNode<V> child : children(vertex))
				count += countLeaves(child);
			count = Math.max(1, count);
			leaves.put(vertex, count);
			return count;
		}

		private static <V> SmartGraphVertexNode<V> parentOf(SmartGraphVertexNode<V> vertex,
				Map<Vertex<V>, SmartGraphVertexNode<V>> byVertex) {
			Vertex<V> parent = vertex.getUnderlyingVertex().getParentVertex();
			return parent == null ? null : byVertex.get(parent);
		}

		/* True if walking up the parents from 'from' reaches 'target' (a loop). */
		private static <V> boolean reaches(SmartGraphVertexNode<V> from, SmartGraphVertexNode<V> target,
				Map<Vertex<V>, SmartGraphVertexNode<V>> byVertex, int limit) {
			SmartGraphVertexNode<V> current = from;
			for (int i = 0; current != null && i <= limit; i++) {
				if (current == target)
					return true;
				current = parentOf(current, byVertex);
			}
			return current != null;
		}
	}
}
