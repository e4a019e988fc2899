package com.pelviza.xstudio.app.models;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * This class represents each of the connections between a node and a destination.
 */
public class NavigationConnection {
	
	// Variables
	private final NavigationNode source;
	private final NavigationNode dest;
	private StringProperty connectionInfoProperty;
	
	/**
	 * Creates a navigation connection.
	 * 
	 * @param source The source node.
	 * @param dest The destination node.
	 */
	public NavigationConnection(NavigationNode source, NavigationNode dest) {
		this(source, dest, null);
	}

	/**
	 * Creates a navigation connection.
	 * 
	 * @param source The source node.
	 * @param dest The destination node.
	 * @param connectionInfoProperty The property with the connection info.
	 */
	public NavigationConnection(NavigationNode source, NavigationNode dest, StringProperty connectionInfoProperty) {
		this.source = source;
		this.dest = dest;
		// Always a fresh property. A property passed in is mirrored through a binding, so setting
		// this one directly fails while it is bound. Without one, the info stays null until set.
		this.connectionInfoProperty = new SimpleStringProperty();
		if (connectionInfoProperty != null)
			this.connectionInfoProperty.bind(connectionInfoProperty);
	}
	
	/**
	 * Returns the connection info property.
	 * 
	 * @return The connection info property.
	 * 
	 * @see #connectionInfoProperty
	 */
	public StringProperty connectionInfoProperty() {
		return connectionInfoProperty;
	}
	
	/**
	 * Returns the connection source.
	 * 
	 * @return The connection source.
	 */
	public NavigationNode getSource() {
		return source;
	}
	
	/**
	 * Returns the connection destination.
	 * 
	 * @return The connection destination.
	 */
	public NavigationNode getDest() {
		return dest;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// May return null when no info property was given and none was set.
		return connectionInfoProperty.get();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionInfoProperty == null) ? 0 : connectionInfoProperty.hashCode());
		result = prime * result + ((dest == null) ? 0 : dest.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NavigationConnection other = (NavigationConnection)obj;
		if (connectionInfoProperty == null) {
			if (other.connectionInfoProperty != null)
				return false;
		} else if (!connectionInfoProperty.equals(other.connectionInfoProperty))
			return false;
		// Source and destination may each be null, and two nulls count as a match.
		if (dest == null) {
			if (other.dest != null)
				return false;
		} else if (!dest.equals(other.dest))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		return true;
	}
}
