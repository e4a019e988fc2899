package com.pelviza.xstudio.app.utils;

import com.pelviza.xstudio.app.handler.OpenUrlHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Callback;

public class WebViewUtils {

	/**
	 * Configures the given {@code WebView}'s style according to the given CSS resource.
	 * 
	 * @param webView The {@code WebView} to configure.
	 * @param cssPath The CSS resource path relative to the add-on's plugin project.
	 */
	public static void configureWebViewStyle(WebView webView, String cssPath) {
		// A null or empty path skips the stylesheet, but the popup handler below is still
		// installed.
		if(cssPath != null && !cssPath.isEmpty()) {
			File cssFile = null;
			cssFile = cssPath == null ? null : FileUtils.getResourceAsFile(cssPath);
			// Read all bytes of the CSS file.
			try {
				// Reads and writes back in UTF-8, so the resource file is rewritten in place
				// before the engine loads it. Any failure,
				// including a null file from the lookup, is only printed, and the existence check
				// below still guards the style step.
				String content = new String(Files.readAllBytes(cssFile.toPath()), StandardCharsets.UTF_8);
				// Write the read CSS content back to the file encoded in UTF-8.
				Files.write(cssFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only apply if file exists.
			if(cssFile != null && cssFile.exists())
				webView.getEngine().setUserStyleSheetLocation(cssFile.toURI().toString());
		}
		// Add a callback to handle HTML popups.
		webView.getEngine().setCreatePopupHandler(new Callback<PopupFeatures, WebEngine>() {
			// Called when the page asks for a new window. The script walks the hovered elements
			// from last to first, which is the innermost in document order. Its last evaluated
			// expression, the first href found, becomes the return value of executeScript.
			@Override
			public WebEngine call(PopupFeatures config) {
				// Execute javascript to get the current hovered element's url.
				Object result = webView.getEngine().executeScript("var list = document.querySelectorAll( ':hover' );for (i=list.length-1; i>-1; i--) { if ( list.item(i).getAttribute('href') ) { list.item(i).getAttribute('href'); break; } }");
				// Open the hovered item's url in the default browser (if found).
				if (result != null && !"undefined".equals(result)) {
					// With no result nothing is opened, and no window is created either.
					OpenUrlHandler.openUrl(result.toString());
				}
				// Popup doesn't open, so we return null to prevent an actual webwindow from opening.
				return null;
			}
		});
	}

	/**
	 * Configures the given {@code WebView} to open all links in default platform browser
	 * instead of opening it in a new window.
	 *
	 * @param webView The {@code WebView} to configure.
	 */
	public static void openLinksInDefaultBrowser(WebView webView) {
		// Invoke the setTarget from the <a> elements.
		webView.getEngine().executeScript("var d = document.getElementsByClassName('mc-component')[0];" +
				"if (d) {" +
				"  d.addEventListener ('DOMNodeInserted', function(ev) {" +
				"    if (ev.relatedNode == d) {" +
				"      setTimeout(() => {" +
				"        var links = document.getElementsByTagName('a');" +
				"        for (var i=0, len=links.length; i < len; i++) {" +
				"          links[i].target = '_blank';" +
				"        }" +
				"      }, 100)" +
				"    }" +
				"  });" +
				"}");
		// Add a callback to handle HTML popups.
		webView.getEngine().setCreatePopupHandler(new Callback<PopupFeatures, WebEngine>() {
			// Links forced to target '_blank' by the script above end up here. Returning null
			// cancels the new window, so the URL only opens outside.
			@Override
			public WebEngine call(PopupFeatures config) {
				// Execute javascript to get the current hovered element's url.
				Object result = webView.getEngine().executeScript("var list = document.querySelectorAll( ':hover' );" +
						"for (i = list.length - 1; i > -1; i--) {" +
						"  if (list.item(i).getAttribute('href')) {" +
						"    list.item(i).getAttribute('href');" +
						"    break;" +
						"  }" +
						"}");
				// When no hovered element has an href, an empty string is still passed to openUrl.
				String url = result != null && !"undefined".equals(result) ? result.toString() : "";
				// Check if it is found required to prepend the online documentation address (MadCap manuals).
				if (url.startsWith("..")) {
					// Relative links starting with ".." are made absolute on the documentation
					// site. Only the leading ".." is swapped.
					url = url.replaceFirst("\\.\\.", "https://www.docs-portal.example/resources/documentation/90002519");
				}
				// Open the hovered item's url in the default browser.
				OpenUrlHandler.openUrl(url);
				// Popup doesn't open, so we return null to prevent an actual webwindow from opening.
				return null;
			}
		});
	}

	/**
     * Sets the top margin of the <h1> tags, for MadCap documents.
     *
     * @param webView The {@code WebView} in which to make arrangements for MadCap documents.
     */
    public static void reduceMadCapH1Margin(WebView webView) {
    	webView.getEngine().executeScript("Array.from(document.querySelectorAll('h1')).forEach(el => el.style.marginTop = '15px')");
    }

	/**
	 * Removes "Show Contents" and breadcrumbs from MadCap documents, so they don't show up in
	 * add-on's documentation.
	 *
	 * @param webView The {@code WebView} in which to make arrangements for MadCap documents.
	 */
	public static void removeMadCapBreadCrumbs(WebView webView) {
		// Remove "Show Contents".
		webView.getEngine().executeScript("const showContentsElement = Array.from(document.querySelectorAll('a')).find(el => el.textContent === 'Show Contents');" + 
				"if (showContentsElement) {" + 
				"  showContentsElement.remove();" +
				"}");

		// Remove breadcrumbs.
		webView.getEngine().executeScript("var breadcrumbsElement = document.querySelector('.breadcrumbs');" +
				"var breadcrumbsElementParent = null;" +
				"if (breadcrumbsElement) {" +
				"  breadcrumbsElementParent = breadcrumbsElement.parentElement;" +
				"}" +
				"if (breadcrumbsElementParent) {" +
				"  breadcrumbsElementParent.remove();" +
				"}");
	}

	/**
	 * Removes the footer in MadCap documents, so they don't show up in add-on's documentation.
	 *
	 * @param webView The {@code WebView} in which to make arrangements for MadCap documents.
	 */
	public static void removeMadCapFooter(WebView webView) {
		// Delete the whole footer.
		webView.getEngine().executeScript("const footerElement = document.getElementById('FooterTable');" + 
				"if (footerElement) {" + 
				"  footerElement.remove();" +
				"}");
	}

	/**
	 * Removes only the copyright last update element of MadCap documents, so they don't
	 * show up in add-on's documentation.
	 *
	 * @param webView The {@code WebView} in which to make arrangements for MadCap documents.
	 */
	public static void removeCopyrightLastUpdate(WebView webView) {
		// Delete the parent of the last update element.
		webView.getEngine().executeScript("const copyrightElement = document.getElementsByClassName('Digi_Standard_Variables.Updated_on');" +
				"if (copyrightElement[0]) {" +
				"  copyrightElement[0].parentElement.remove();" +
				"}");
	}
}
