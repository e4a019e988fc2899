package com.pelviza.xstudio.app.utils;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.handler.OpenUrlHandler;
import com.pelviza.xstudio.app.models.Location;
import com.pelviza.xstudio.app.preferences.MapPreferencesManager;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;

import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.util.Callback;

/**
 * Utility class that contains useful methods for using the map and managing the
 * map site information.
 *
 */
public class MapUtils {

	public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

	/**
	 * The %d placeholder takes the lightness computed in getDefaultMapOptions; values use single
	 * quotes so the whole style fits in one Java string.
	 */
	public static final String GOOGLE_MAP_STYLE = "[" +
			"{'stylers': [{'lightness': %d}]}, " +
			"{'featureType': 'poi', 'stylers': [{'visibility': 'off'}]}, " +
			"{'featureType': 'poi.park', 'stylers': [{'visibility': 'on'}]}" +
			"]";

	public static final String LATLONG_MEMBER = "latLng";

	public static final String[] EXTENSIONS_JPG = { "*.jpg", "*.JPG" };
	public static final String[] EXTENSIONS_PNG = { "*.png", "*.PNG" };

	public static final String LABEL_COLOR_GRAY = "#555555";
	public static final String LABEL_COLOR_WHITE = "#FFFFFF";

	public static final double FULL_OPACITY = 1;
	public static final double HALF_OPACITY = 0.6;

	/**
	 * Count of trailing characters kept by trimMacAddress, separators included.
	 */
	private static final int MARKER_MAC_DIGITS = 6;

	/**
	 * Replaces map link popups by opening the hovered link through the URL
	 * handler and returning a null WebEngine.
	 * 
	 * @param googleMapView The GoogleMap view.
	 */
	public static void invalidateRedirections(GoogleMapView googleMapView) {
		// Link clicks on the map would otherwise open a new WebView window; this handler sends
		// them to the URL handler instead.
		googleMapView.getWebview().getEngine().setCreatePopupHandler(
				new Callback<PopupFeatures, WebEngine>() {
			@Override
			public WebEngine call(PopupFeatures config) {
				// Walks hovered elements from the last one back and takes the first href found, so
				// the innermost hovered link wins.
				Object result = googleMapView.getWebview().getEngine()
						.executeScript("var list = document.querySelectorAll( ':hover' );" +
								"for (i=list.length-1; i>-1; i--) " +
								"{ if ( list.item(i).getAttribute('href') ) " +
								"{ list.item(i).getAttribute('href'); break; } }");
				// A null or undefined result opens nothing but still blocks the popup.
				if (result != null && !"undefined".equals(result))
					OpenUrlHandler.openUrl(result.toString());

				// Returning null from the popup handler tells the WebView not to create a window.
				return null;
			}
		});
	}

	/**
	 * Returns the default map options for any map containing in the application.
	 * 
	 * @return The default map options.
	 * 
	 * @see MapOptions
	 */
	public static MapOptions getDefaultMapOptions() {
		MapOptions options = new MapOptions();
		// Set location or read from preferences if not available.
		Location location = XStudioAddon.getDynamicMapLocation();
		if (location == null)
			location = new Location(
					MapPreferencesManager.getLastLatitude(),
					MapPreferencesManager.getLastLongitude());
		// LatLong takes latitude first, so posY is passed before posX.
		options.center(new LatLong(location.getPosY(), location.getPosX()));

		// Set zoom or read from preferences if not available.
		int zoom = XStudioAddon.getDynamicMapZoom();
		// -1 means the addon holds no zoom, so the stored zoom is used.
		if (zoom == -1)
			zoom = MapPreferencesManager.getLastZoomLevel();
		options.zoom(zoom);
		options.minZoom(3);

		options.mapType(MapTypeIdEnum.ROADMAP);
		options.mapTypeControl(false);
		options.overviewMapControl(false);
		options.panControl(false);
		options.rotateControl(false);
		options.scaleControl(false);
		options.streetViewControl(false);
		options.zoomControl(false);
		options.clickableIcons(false);
		options.fullscreenControl(false);
		options.disableDoubleClickZoom(true);
		options.keyboardShortcuts(false);
		// Lightness is derived from the stored map opacity.
		options.styleString(String.format(GOOGLE_MAP_STYLE,
				(int)(100 - (MapPreferencesManager.getLastMapOpacity() * 100))));

		return options;
	}

	/**
	 * Trims the given MAC address returning only the last 6 digits.
	 * 
	 * @return The trimmed MAC address.
	 * 
	 * @param macAddress The MAC address.
	 */
	public static String trimMacAddress(String macAddress) {
		// Null yields an empty string, and input shorter than six characters comes back unchanged.
		if (macAddress == null)
			return "";
		if (macAddress.length() < MARKER_MAC_DIGITS)
			return macAddress;
		// For example, "0013A20040A1B2C3" becomes "A1B2C3".
		return macAddress.substring(macAddress.length() - MARKER_MAC_DIGITS);
	}
}
