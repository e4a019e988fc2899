// Stand-in: stands in for the fork of GMapsFX; replaces the served class of the same name (GMapsFX 2.12.0
// GoogleMapView, must come first on the classpath). A web view whose page loads the Google Maps JavaScript from
// the URL the program passes (the fork's first constructor argument; the served class reads a page resource
// there) and tells the listeners added with addMapInitializedListener once it has loaded. Without network the
// script fails to load, the page stays empty and no listener is called. Needs no slf4j (the served class does).
package com.lynden.gmapsfx;

import com.lynden.gmapsfx.javascript.JavaFxWebEngine;
import com.lynden.gmapsfx.javascript.JavascriptRuntime;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.MapOptions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class GoogleMapView extends AnchorPane {

	// The page: the element the map is drawn in (GoogleMap.MAP_ELEMENT) and the function the script calls once
	// loaded.
	private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<style>html, body, #map-canvas {height: 100%; width: 100%; margin: 0; padding: 0;}</style>"
			+ "<script>function gmapsfxLoaded() {gmapsfxBridge.mapLibraryLoaded();}</script>"
			+ "</head><body><div id=\"map-canvas\"></div></body></html>";

	private final String scriptUrl;
	private WebView webview;
	private JavaFxWebEngine webengine;
	private volatile boolean initialized = false;
	private final List<MapComponentInitializedListener> mapInitializedListeners = new CopyOnWriteArrayList<>();
	private GoogleMap map;

	// Held here as well: the page keeps Java objects only weakly.
	private final LoadBridge bridge = new LoadBridge();

	/**
	 * Creates the view and starts loading the map script.
	 *
	 * @param url URL of the Google Maps JavaScript API.
	 * @param language Language of the map texts.
	 * @param region Region the map is biased to.
	 * @param key API key.
	 * @param debug Not used.
	 */
	public GoogleMapView(String url, String language, String region, String key, boolean debug) {
		scriptUrl = url + "?callback=gmapsfxLoaded" + parameter("key", key) + parameter("language", language)
				+ parameter("region", region);
		if (Platform.isFxApplicationThread()) {
			createWebView();
		} else {
			CountDownLatch created = new CountDownLatch(1);
			Platform.runLater(() -> {
				try {
					createWebView();
				} finally {
					created.countDown();
				}
			});
			try {
				created.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void addMapInitializedListener(MapComponentInitializedListener listener) {
		mapInitializedListeners.add(listener);
	}

	/**
	 * Creates the map in the page with the given options.
	 *
	 * @throws MapNotInitializedException if the map script has not loaded.
	 */
	public GoogleMap createMap(MapOptions options) {
		if (!initialized)
			throw new MapNotInitializedException();
		map = new GoogleMap(options);
		return map;
	}

	public WebView getWebview() {
		return webview;
	}

	private void createWebView() {
		webview = new WebView();
		webengine = new JavaFxWebEngine(webview.getEngine());
		JavascriptRuntime.setDefaultWebEngine(webengine);
		AnchorPane.setTopAnchor(webview, 0.0);
		AnchorPane.setBottomAnchor(webview, 0.0);
		AnchorPane.setLeftAnchor(webview, 0.0);
		AnchorPane.setRightAnchor(webview, 0.0);
		getChildren().add(webview);
		webview.widthProperty().addListener(observable -> mapResized());
		webview.heightProperty().addListener(observable -> mapResized());
		webengine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
			if (newState == Worker.State.SUCCEEDED)
				loadMapScript();
		});
		webengine.loadContent(PAGE);
	}

	// Adds the map script to the page; it calls gmapsfxLoaded once loaded, and nothing when it cannot load.
	private void loadMapScript() {
		JSObject window = (JSObject) webengine.executeScript("window");
		window.setMember("gmapsfxBridge", bridge);
		JSObject document = (JSObject) webengine.executeScript("document");
		JSObject script = (JSObject) document.call("createElement", "script");
		script.setMember("src", scriptUrl);
		((JSObject) document.getMember("head")).call("appendChild", script);
	}

	// Lets the map know its element changed size; its resize listeners run.
	private void mapResized() {
		if (map != null)
			webengine.executeScript("google.maps.event.trigger(" + map.getVariableName() + ", 'resize')");
	}

	private static String parameter(String name, String value) {
		if (value == null)
			return "";
		return "&" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Called by the page once the map script has loaded.
	 */
	public class LoadBridge {

		public void mapLibraryLoaded() {
			initialized = true;
			for (MapComponentInitializedListener listener : mapInitializedListeners)
				listener.mapInitialized();
		}
	}
}
