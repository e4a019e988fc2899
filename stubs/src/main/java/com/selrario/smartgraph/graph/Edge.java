// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): an edge of a Graph holding
// an element, from its outbound (source) to its inbound (destination) vertex.
package com.selrario.smartgraph.graph;

public interface Edge<E, V> {

	E element();

	/**
	 * Returns the two vertices: [0] the outbound (source), [1] the inbound (destination).
	 */
	Vertex<V>[] vertices();
}
