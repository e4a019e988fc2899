/*
 * Shows a welcome page by building a WebView at runtime, loading a remote HTML page into it, and
 * switching between the view and a loading box as the load progresses. The checkbox starts from
 * the stored show-at-startup preference and is written back through updatePreferences when
 * canClose runs. The remaining overrides return fixed answers.
 */
package com.pelviza.xstudio.app.view.welcome;

import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.WebViewUtils;
import com.pelviza.xstudio.app.view.AbstractPageController;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Class that controls the 'Welcome' view.
 */
public class WelcomeController extends AbstractPageController {
	
	/**
	 * Fetched each time initialize runs; a failed or cancelled load still hides the loading box
	 * and shows the WebView.
	 */
	private static final String WELCOME_URL = "https://resources.example/support/xstudio/resources/html/welcome.html";

	@FXML
	private BorderPane welcomeContainer;

	@FXML
	private VBox loadingBox;

	@FXML
	private StackPane containerPane;

	@FXML
	private CheckBox alwaysShowAtStartupCheckbox;

	private WebView welcomeWebView;
	private WebEngine webEngine;

	/**
	 * Initialize method that JavaFX calls after the .fxml file elements have been
	 * processed.
	 */
	@FXML
	public void initialize() {
		// Queued with runLater, so welcomeWebView and webEngine stay null until this task runs on
		// the FX thread.
		Platform.runLater(() -> {
			welcomeWebView = new WebView();
			welcomeWebView.setVisible(false);
			containerPane.getChildren().add(welcomeWebView);
			welcomeWebView.setContextMenuEnabled(false);

			WebViewUtils.openLinksInDefaultBrowser(welcomeWebView);
			webEngine = welcomeWebView.getEngine();
			webEngine.setJavaScriptEnabled(true);
			// The loading box is shown while loading and hidden once the load succeeds, fails or
			// is cancelled.
			webEngine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
				// RUNNING and READY change nothing, so the box shown at SCHEDULED stays visible
				// for the whole load.
				if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED
						|| newValue == Worker.State.CANCELLED) {
					welcomeWebView.setVisible(true);
					loadingBox.setVisible(false);
				} else if (newValue == Worker.State.SCHEDULED) {
					loadingBox.setVisible(true);
					welcomeWebView.setVisible(false);
				}
			});

			// Set before the load starts, so the checkbox shows the stored value whatever the page
			// load outcome.
			alwaysShowAtStartupCheckbox.setSelected(GeneralPreferencesManager.shouldShowWelcomeAtStartup());
			webEngine.load(WELCOME_URL);
		});
	}

	/**
	 * Updates the preferences.
	 */
	public void updatePreferences() {
		// Store the 'Show welcome at startup' preference.
		GeneralPreferencesManager.showWelcomeAtStartup(alwaysShowAtStartupCheckbox.isSelected());
	}

	@Override
	public boolean canClose() {
		// Closing is never refused; this call only saves the current checkbox state.
		updatePreferences();
		return true;
	}

	@Override
	public boolean showCloseMessage() {
		return true;
	}

	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	@Override
	public boolean stopDeviceProcess(String deviceId) {
		// This is always allowed.
		return true;
	}

	@Override
	public AppCapability getAppCapability() {
		return AppCapability.WELCOME;
	}
}
