/*
 * Builds the about dialog. The text flow gets the localized about message with the add-on version
 * and build ID filled in. The web view shows the bundled license file as plain text, styled with a
 * CSS resource. The close handler finds the window through the text flow's scene.
 */
package com.pelviza.xstudio.app.view;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.FileUtils;
import com.pelviza.xstudio.app.utils.WebViewUtils;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class AboutController {

	// Constants.
	private static final String LICENSES = "/resources/licenses.txt";
	private static final String CSS_LICENSES = "/css/licenses.css";

	// Variables.
	@FXML
	private TextFlow aboutTextFlow;

	@FXML
	private WebView licensesWebView;

	/**
	 * Initialize method called after FXML content is loaded.
	 */
	@FXML
	public void initialize() {
		Text text = new Text(MessageFormat.format(XStudioAddon.getBundle().getString("about.text"),
				XStudioAddon.getVersion(),
				XStudioAddon.getBuildID()));
		aboutTextFlow.getChildren().add(text);
		// Styling is applied before the content loads, so the user style sheet is already set on
		// the engine.
		WebViewUtils.configureWebViewStyle(licensesWebView, CSS_LICENSES);
		try {
			licensesWebView.getEngine().loadContent(org.apache.commons.io.FileUtils.readFileToString(FileUtils.getResourceAsFile(LICENSES),
					"UTF-8"), "text/plain");
		} catch (IOException e) {
			// A failed read of the license file only prints the stack trace.
			e.printStackTrace();
		}
	}

	/**
	 * Closes the dialog.
	 */
	@FXML
	public void handleClose() {
		Stage stage = (Stage) aboutTextFlow.getScene().getWindow();
		stage.close();
	}
}
