// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): a directed graph kept as
// lists of vertices and edges. Thread-safe: the program inserts from worker threads while the panel
// draws on the JavaFX thread.
package com.selrario.smartgraph.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DigraphEdgeList<V, E> implements Graph<V, E> {

	private final Map<V, MyVertex> vertices = new LinkedHashMap<>();
	private final Map<E, MyEdge> edges = new LinkedHashMap<>();

	@Override
	public synchronized int numVertices() {
		return vertices.size();
	}

	@Override
	public synchronized int numEdges() {
		return edges.size();
	}

	@Override
	public synchronized Collection<Vertex<V>> vertices() {
		return new ArrayList<>(vertices.values());
	}

	@Override
	public synchronized Collection<Edge<E, V>> edges() {
		return new ArrayList<>(edges.values());
	}

	@Override
	public Vertex<V> insertVertex(V element) {
		return insertVertex(element, null);
	}

	@Override
	public synchronized Vertex<V> insertVertex(V element, V parentElement) {
		if (element == null || vertices.containsKey(element))
			throw new InvalidVertexException("Vertex element missing or already in the graph: " + element);
		MyVertex vertex = new MyVertex(element);
		vertex.parent = parentElement == null ? null : vertices.get(parentElement);
		vertices.put(element, vertex);
		return vertex;
	}

	@Override
	public synchronized Edge<E, V> insertEdge(Vertex<V> outbound, Vertex<V> inbound, E element) {
		MyVertex out = checkVertex(outbound);
		MyVertex in = checkVertex(inbound);
		if (element == null || edges.containsKey(element))
			throw new InvalidEdgeException("Edge element missing or already in the graph: " + element);
		MyEdge edge = new MyEdge(element, out, in);
		edges.put(element, edge);
		return edge;
	}

	@Override
	public synchronized V removeVertex(Vertex<V> vertex) {
		MyVertex removed = checkVertex(vertex);
		edges.values().removeIf(e -> e.outbound == removed || e.inbound == removed);
		for (MyVertex other : vertices.values()) {
			if (other.parent == removed)
				other.parent = removed.parent;
		}
		vertices.values().remove(removed);
		return removed.element;
	}

	@Override
	public synchronized E removeEdge(Edge<E, V> edge) {
		MyEdge removed = checkEdge(edge);
		edges.values().remove(removed);
		return removed.element;
	}

	@Override
	public synchronized E replace(Edge<E, V> edge, E newElement) {
		MyEdge replaced = checkEdge(edge);
		if (newElement == null || (edges.containsKey(newElement) && edges.get(newElement) != replaced))
			throw new InvalidEdgeException("Edge element missing or already in the graph: " + newElement);
		// Keep the edge's place in the insertion order.
		Map<E, MyEdge> copy = new LinkedHashMap<>(edges);
		edges.clear();
		E old = replaced.element;
		replaced.element = newElement;
		for (Map.Entry<E, MyEdge> entry : copy.entrySet())
			edges.put(entry.getValue() == replaced ? newElement : entry.getKey(), entry.getValue());
		return old;
	}

	private MyVertex checkVertex(Vertex<V> vertex) {
		if (!(vertex instanceof DigraphEdgeList.MyVertex) || !vertices.containsValue(vertex))
			throw new InvalidVertexException("Vertex not in the graph: " + vertex);
		@SuppressWarnings("unchecked")
		MyVertex v = (MyVertex) vertex;
		return v;
	}

	private MyEdge checkEdge(Edge<E, V> edge) {
		if (!(edge instanceof DigraphEdgeList.MyEdge) || !edges.containsValue(edge))
			throw new InvalidEdgeException("Edge not in the graph: " + edge);
		@SuppressWarnings("unchecked")
		MyEdge e = (MyEdge) edge;
		return e;
	}

	private class MyVertex implements Vertex<V> {
		private final V element;
		private volatile Vertex<V> parent;

		MyVertex(V element) {
			this.element = element;
		}

		@Override
		public V element() {
			return element;
		}

		@Override
		public void setParentVertex(Vertex<V> parent) {
			this.parent = parent;
		}

		@Override
		public Vertex<V> getParentVertex() {
			return parent;
		}

		@Override
		public String toString() {
			return "Vertex{" + element + "}";
		}
	}

	private class MyEdge implements Edge<E, V> {
		private volatile E element;
		private final MyVertex outbound;
		private final MyVertex inbound;

		MyEdge(E element, MyVertex outbound, MyVertex inbound) {
			this.element = element;
			this.outbound = outbound;
			this.inbound = inbound;
		}

		@Override
		public E element() {
			return element;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Vertex<V>[] vertices() {
			return new Vertex[] { outbound, inbound };
		}

		@Override
		public String toString() {
			return "Edge{" + outbound.element + " -> " + inbound.element + ": " + element + "}";
		}
	}
}
