// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): an edge that is not in the
// graph, or an edge element already in it.
package com.selrario.smartgraph.graph;

public class InvalidEdgeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidEdgeException(String message) {
		super(message);
	}
}
