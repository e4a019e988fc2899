// Stand-in: stands in for the fork of GMapsFX; replaces the served class of the same name (GMapsFX 2.12.0
// MarkerOptions, must come first on the classpath). Options of a google.maps.Marker: the members the program
// calls, among them icon(Icon), draggable and zIndex, which the served class lacks.
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

public class MarkerOptions extends JavascriptObject {

	public MarkerOptions() {
		super(GMapObjectType.OBJECT);
	}

	/**
	 * Sets the position of the marker.
	 */
	public MarkerOptions position(LatLong position) {
		setProperty("position", position);
		return this;
	}

	/**
	 * Sets the icon of the marker (image URL and label origin).
	 */
	public MarkerOptions icon(Icon icon) {
		setProperty("icon", icon);
		return this;
	}

	/**
	 * Sets whether the user can drag the marker.
	 */
	public MarkerOptions draggable(boolean draggable) {
		setProperty("draggable", draggable);
		return this;
	}

	/**
	 * Sets the stacking order of the marker; higher values are drawn above lower ones.
	 */
	public MarkerOptions zIndex(int zIndex) {
		setProperty("zIndex", zIndex);
		return this;
	}
}
