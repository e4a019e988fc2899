/*
 * Opens a web page in the system browser. The execute method turns a command parameter into the
 * final URL and passes it to openUrl, which can also be called directly. The browser is launched
 * on a new thread, and any failure is logged and shown in an error dialog.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.awt.Desktop;
import java.net.URI;
import java.text.MessageFormat;

import javafx.application.Platform;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public class OpenUrlHandler {

	/**
	 * The execute method of the handler.
	 *
	 * @param window The main window.
	 * @param url The URL to open.
	 */
	@Execute
	public void execute(MWindow window, @Named("com.pelviza.xstudio.app.commandParameters.url") String url) {
		// A leading '%' marks a resource-bundle key: the text after it is looked up, and the
		// bundle's value is used as the URL.
		if (url.startsWith("%"))
			url = XStudioAddon.getBundle().getString(url.substring(1));
		url = CloudUtils.normalizeUrl(url, XStudioAddon.getBundle().getString("general.url.https.format"));
		OpenUrlHandler.openUrl(url);
	}

	/**
	 * Opens an URL by launching the default browser.
	 *
	 * @param urlStr The URL to open.
	 */
	public static void openUrl(final String urlStr) {
		if (Desktop.isDesktopSupported()) {
			new Thread(() -> {
				try {
					Desktop.getDesktop().browse(new URI(urlStr));
				} catch (Exception e) {
					AppLogger.logError(e.getMessage(), e, XStudioAddon.class);
					// This catch runs on the background thread, so the error dialog is handed to
					// the JavaFX thread; the else branch below opens it on the caller's thread.
					Platform.runLater(() -> XStudioAddon.openError(XStudioAddon.getBundle().getString(
							"error.opening_url_title"),
							MessageFormat.format(XStudioAddon.getBundle().getString(
									"error.opening_url_message"),
									urlStr)));
				}
			}).start();
		} else {
			AppLogger.logError(String.format("Error opening %s, desktop not supported", urlStr), XStudioAddon.class);
			XStudioAddon.openError(XStudioAddon.getBundle().getString("error.opening_url_title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("error.opening_url_message"), urlStr));
		}
	}

}
