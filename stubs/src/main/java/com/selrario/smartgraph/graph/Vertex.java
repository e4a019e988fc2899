// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): a vertex of a Graph holding
// an element; the fork adds a parent link used by the parent and radial placement strategies.
package com.selrario.smartgraph.graph;

public interface Vertex<V> {

	V element();

	/**
	 * Sets the vertex this one hangs from in a tree layout ({@code null} for a root).
	 */
	void setParentVertex(Vertex<V> parent);

	Vertex<V> getParentVertex();
}
