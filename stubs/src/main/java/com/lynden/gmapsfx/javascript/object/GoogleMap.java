// Stand-in: stands in for the fork of GMapsFX; replaces the served class of the same name (GMapsFX 2.12.0
// GoogleMap, must come first on the classpath). A google.maps.Map in the page of the GoogleMapView stand-in:
// the members the program calls, among them setOptions and getMapType, which the served class lacks.
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;
import com.lynden.gmapsfx.javascript.event.EventHandlers;
import com.lynden.gmapsfx.javascript.event.GFXEventHandler;
import com.lynden.gmapsfx.javascript.event.MapStateEventType;
import com.lynden.gmapsfx.javascript.event.StateEventHandler;
import com.lynden.gmapsfx.javascript.event.UIEventHandler;
import com.lynden.gmapsfx.javascript.event.UIEventType;

import java.util.HashSet;
import java.util.Set;

import netscape.javascript.JSObject;

public class GoogleMap extends JavascriptObject {

	/**
	 * Script expression of the element the map is drawn in (see GoogleMapView).
	 */
	public static final String MAP_ELEMENT = "document.getElementById('map-canvas')";

	// Page member through which the page calls back the Java event handlers of this map.
	private static final String HANDLERS_MEMBER = "gmapsfxHandlers";

	// Held here as well: the page keeps Java objects only weakly.
	private final EventHandlers handlers = new EventHandlers();
	private boolean handlersInPage = false;

	private final Set<Marker> markers = new HashSet<>();

	public GoogleMap(MapOptions options) {
		super(GMapObjectType.MAP, MAP_ELEMENT, options);
	}

	public void setOptions(MapOptions options) {
		invokeJavascript("setOptions", options);
	}

	public int getZoom() {
		Object zoom = invokeJavascript("getZoom");
		return zoom instanceof Number ? ((Number) zoom).intValue() : 0;
	}

	public void setZoom(int zoom) {
		invokeJavascript("setZoom", zoom);
	}

	public LatLong getCenter() {
		return new LatLong((JSObject) invokeJavascript("getCenter"));
	}

	public void setCenter(LatLong center) {
		invokeJavascript("setCenter", center);
	}

	public void panTo(LatLong position) {
		invokeJavascript("panTo", position);
	}

	/**
	 * Returns the visible area, or {@code null} while the map is not laid out yet.
	 */
	public LatLongBounds getBounds() {
		return invokeJavascriptReturnValue("getBounds", LatLongBounds.class);
	}

	public void fitBounds(LatLongBounds bounds) {
		invokeJavascript("fitBounds", bounds);
	}

	public void panToBounds(LatLongBounds bounds) {
		invokeJavascript("panToBounds", bounds);
	}

	/**
	 * Returns the projection of the map, or {@code null} while the map is not laid out yet.
	 */
	public Projection getProjection() {
		Object projection = invokeJavascript("getProjection");
		return projection instanceof JSObject ? new Projection((JSObject) projection) : null;
	}

	public void setMapType(MapTypeIdEnum mapType) {
		invokeJavascript("setMapTypeId", mapType);
	}

	/**
	 * Returns the constant of the shown map type, or {@code null} for a type that is none of them.
	 */
	public MapTypeIdEnum getMapType() {
		Object id = invokeJavascript("getMapTypeId");
		for (MapTypeIdEnum mapType : MapTypeIdEnum.ALL) {
			if (mapType.getEnumValue().equals(id))
				return mapType;
		}
		return null;
	}

	public void addMarker(Marker marker) {
		markers.add(marker);
		marker.setMap(this);
	}

	public void removeMarker(Marker marker) {
		markers.remove(marker);
		marker.setMap(null);
	}

	public void clearMarkers() {
		for (Marker marker : markers)
			marker.setMap(null);
		markers.clear();
	}

	/**
	 * Calls the handler with the event object each time the map raises the given event.
	 */
	public void addUIEventHandler(UIEventType type, UIEventHandler handler) {
		addUIEventHandler(this, type, handler);
	}

	/**
	 * Calls the handler with the event object each time the given map object raises the given event.
	 */
	public void addUIEventHandler(JavascriptObject source, UIEventType type, UIEventHandler handler) {
		String key = registerHandler(handler);
		addListener(source, type.name(), "function(event) {document." + HANDLERS_MEMBER + ".handleUIEvent('" + key + "', event);}");
	}

	/**
	 * Calls the handler each time the map raises the given state event.
	 */
	public void addStateEventHandler(MapStateEventType type, StateEventHandler handler) {
		String key = registerHandler(handler);
		addListener(this, type.name(), "function() {document." + HANDLERS_MEMBER + ".handleStateEvent('" + key + "');}");
	}

	// Puts the handler table into the page once and returns the key of the handler in it.
	private String registerHandler(GFXEventHandler handler) {
		if (!handlersInPage) {
			runtime.execute("document").setMember(HANDLERS_MEMBER, handlers);
			handlersInPage = true;
		}
		return handlers.registerHandler(handler);
	}

	private void addListener(JavascriptObject source, String event, String function) {
		runtime.execute("google.maps.event.addListener(" + source.getVariableName() + ", '" + event + "', " + function + ");");
	}
}
