/*
 * Shows a web form from a URL inside a stack pane and lets the page's scripts call back into Java.
 * The constructor supplies the URL and size before FXML calls initialize, which sizes the pane,
 * binds the web view to it and loads the page. Once loading succeeds, a JsBridge instance is
 * exposed to the page as window.java, and its methods log submit events on the FX thread.
 */
package com.pelviza.xstudio.app.view.popup;

import com.pelviza.logger.AppLogger;

import java.net.URL;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class PopupFormController {

	private static final double MIN_WIDTH = 300;
	private static final double MIN_HEIGTH = 300;

	// FXML
	@FXML
	private StackPane formStackPane;
	@FXML
	private WebView webView;

	private double height;
	private double width;
	private URL formURL;
	private final JsBridge bridge = new JsBridge();

	public PopupFormController(URL formURL, double width, double height) {
		this.formURL = formURL;
		this.width = width;
		this.height = height;
	}

	@FXML
	public void initialize() {
		// Define default size.
		formStackPane.setMinSize(width <= 0 ? -1 : width, height <= 0 ? -1 : height);
		// A width or height of zero or less becomes -1, the computed size, for min and pref and
		// unbounded for max, so width 0 lets the pane stretch horizontally.
		formStackPane.setPrefSize(width <= 0 ? -1 : width, height <= 0 ? -1 : height);
		formStackPane.setMaxSize(width <= 0 ? Double.MAX_VALUE : width, height <= 0 ? Double.MAX_VALUE : height);
		VBox.setVgrow(formStackPane, Priority.ALWAYS);

		// Fix the preferred size once the pane reaches the minimum size.
		formStackPane.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> ov, Bounds oldBounds, Bounds newBounds) {
				// Ignore initial values.
				if (newBounds.getWidth() < MIN_WIDTH || newBounds.getHeight() < MIN_HEIGTH)
					return;
				// Deferred to a later pulse so the size is not changed while this bounds
				// notification is still running.
				Platform.runLater(
						() -> formStackPane.setPrefSize(newBounds.getWidth(), newBounds.getHeight()));
				// Removing itself means the preferred size is fixed only once, from the first
				// bounds of at least 300 by 300.
				formStackPane.layoutBoundsProperty().removeListener(this);
			}
		});

		// Resize the webView.
		webView.prefWidthProperty().bind(formStackPane.widthProperty());
		webView.prefHeightProperty().bind(formStackPane.heightProperty());
		webView.setContextMenuEnabled(false);
		
		WebEngine engine = webView.getEngine();
		engine.setJavaScriptEnabled(true);

		// Expose the Java bridge to the page once it is loaded.
		engine.getLoadWorker().stateProperty().addListener((obs, o, n) -> {
			// Runs after each successful load, so a reloaded page gets the bridge again.
			if (n == Worker.State.SUCCEEDED) {
				try {
					JSObject window = (JSObject) engine.executeScript("window");
					window.setMember("java", bridge);
				} catch (Exception ignore) {
				}
			}
		});

		// The state listener is attached first so it sees this load complete.
		engine.load(formURL.toExternalForm());
	}

	public static class JsBridge {

		public void onSubmitAttempt(String reason) {
			Platform.runLater(() -> AppLogger.logInfo("[HubSpot] Submit attempt: " + reason, PopupFormController.class));
		}

		public void onFormSubmit(String payload) {
			Platform.runLater(() -> AppLogger.logInfo("[HubSpot] onFormSubmit: " + payload, PopupFormController.class));
		}
	}

}
