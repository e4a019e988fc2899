// Stand-in: replaces GMapPoint of the served GMapsFX 2.12.0 (same name, must come first on the classpath).
// Keeps the served members (JSObject constructor, getX, getY, toString) and adds the (x, y) constructor
// the program calls, which creates a google.maps.Point in the map's page.
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

import netscape.javascript.JSObject;

public class GMapPoint extends JavascriptObject {

	public GMapPoint(JSObject obj) {
		super(GMapObjectType.POINT, obj);
	}

	/**
	 * Creates a new point in the map page with the given coordinates in pixels.
	 */
	public GMapPoint(double x, double y) {
		super(GMapObjectType.POINT, x, y);
	}

	public double getX() {
		return ((Number) getProperty("x")).doubleValue();
	}

	public double getY() {
		return ((Number) getProperty("y")).doubleValue();
	}

	@Override
	public String toString() {
		return "GMapPoint[" + getX() + ", " + getY() + "]";
	}
}
