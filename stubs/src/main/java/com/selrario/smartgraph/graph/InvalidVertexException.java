// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): a vertex that is not in the
// graph, or a vertex element already in it.
package com.selrario.smartgraph.graph;

public class InvalidVertexException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidVertexException(String message) {
		super(message);
	}
}
