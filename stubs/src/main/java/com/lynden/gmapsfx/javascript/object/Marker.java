// Stand-in: stands in for the fork of GMapsFX; replaces the served class of the same name (GMapsFX 2.12.0
// Marker, must come first on the classpath). A google.maps.Marker: the members the program calls, among them
// setOpacity and setZIndex, which the served class lacks, and setMap, which GoogleMap and the served
// DirectionsPane call.
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

public class Marker extends JavascriptObject {

	public Marker(MarkerOptions options) {
		super(GMapObjectType.MARKER, options);
	}

	/**
	 * Shows the marker on the given map, or removes it from its map when {@code null}.
	 */
	protected void setMap(GoogleMap map) {
		invokeJavascript("setMap", map);
	}

	public void setVisible(boolean visible) {
		invokeJavascript("setVisible", visible);
	}

	public boolean getVisible() {
		return Boolean.TRUE.equals(invokeJavascript("getVisible"));
	}

	/**
	 * Sets the opacity of the marker, from 0 (transparent) to 1 (opaque).
	 */
	public void setOpacity(double opacity) {
		invokeJavascript("setOpacity", opacity);
	}

	/**
	 * Sets the stacking order of the marker; higher values are drawn above lower ones.
	 */
	public void setZIndex(int zIndex) {
		invokeJavascript("setZIndex", zIndex);
	}
}
