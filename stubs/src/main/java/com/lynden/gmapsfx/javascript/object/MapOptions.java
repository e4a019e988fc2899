// Stand-in: stands in for the fork of GMapsFX; replaces the served class of the same name (GMapsFX 2.12.0
// MapOptions, must come first on the classpath). Options of a google.maps.Map: the members the program calls,
// among them clickableIcons, fullscreenControl, disableDoubleClickZoom and keyboardShortcuts, which the served
// class lacks.
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

public class MapOptions extends JavascriptObject {

	public MapOptions() {
		super(GMapObjectType.OBJECT);
	}

	public MapOptions center(LatLong center) {
		setProperty("center", center);
		return this;
	}

	public MapOptions mapType(MapTypeIdEnum mapType) {
		setProperty("mapTypeId", mapType);
		return this;
	}

	public MapOptions zoom(double zoom) {
		setProperty("zoom", zoom);
		return this;
	}

	public MapOptions minZoom(double minZoom) {
		setProperty("minZoom", minZoom);
		return this;
	}

	public MapOptions mapTypeControl(boolean show) {
		setProperty("mapTypeControl", show);
		return this;
	}

	public MapOptions overviewMapControl(boolean show) {
		setProperty("overviewMapControl", show);
		return this;
	}

	public MapOptions panControl(boolean show) {
		setProperty("panControl", show);
		return this;
	}

	public MapOptions rotateControl(boolean show) {
		setProperty("rotateControl", show);
		return this;
	}

	public MapOptions scaleControl(boolean show) {
		setProperty("scaleControl", show);
		return this;
	}

	public MapOptions streetViewControl(boolean show) {
		setProperty("streetViewControl", show);
		return this;
	}

	public MapOptions zoomControl(boolean show) {
		setProperty("zoomControl", show);
		return this;
	}

	public MapOptions fullscreenControl(boolean show) {
		setProperty("fullscreenControl", show);
		return this;
	}

	/**
	 * Sets whether points of interest on the map react to clicks.
	 */
	public MapOptions clickableIcons(boolean clickable) {
		setProperty("clickableIcons", clickable);
		return this;
	}

	public MapOptions disableDoubleClickZoom(boolean disable) {
		setProperty("disableDoubleClickZoom", disable);
		return this;
	}

	/**
	 * Sets whether the map answers keyboard shortcuts (arrows to pan, +/- to zoom).
	 */
	public MapOptions keyboardShortcuts(boolean enabled) {
		setProperty("keyboardShortcuts", enabled);
		return this;
	}

	/**
	 * Sets the map styles from a JavaScript array literal of style rules.
	 */
	public MapOptions styleString(String styles) {
		setProperty("styles", runtime.execute(styles));
		return this;
	}
}
