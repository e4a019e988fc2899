// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): the graph model the panel
// draws. Elements are unique: a vertex element or an edge element is in the graph at most once.
package com.selrario.smartgraph.graph;

import java.util.Collection;

public interface Graph<V, E> {

	int numVertices();

	int numEdges();

	/** Returns a copy of the vertices (the graph may be changed while it is walked). */
	Collection<Vertex<V>> vertices();

	/** Returns a copy of the edges (the graph may be changed while it is walked). */
	Collection<Edge<E, V>> edges();

	Vertex<V> insertVertex(V element) throws InvalidVertexException;

	/**
	 * Inserts a vertex hanging from the vertex of the given parent element (no parent if
	 * {@code parentElement} is {@code null} or not in the graph).
	 */
	Vertex<V> insertVertex(V element, V parentElement) throws InvalidVertexException;

	Edge<E, V> insertEdge(Vertex<V> outbound, Vertex<V> inbound, E element)
			throws InvalidVertexException, InvalidEdgeException;

	/** Removes the vertex and its edges; returns its element. */
	V removeVertex(Vertex<V> vertex) throws InvalidVertexException;

	E removeEdge(Edge<E, V> edge) throws InvalidEdgeException;

	/** Replaces the element of the given edge; returns the old one. */
	E replace(Edge<E, V> edge, E newElement) throws InvalidEdgeException;
}
