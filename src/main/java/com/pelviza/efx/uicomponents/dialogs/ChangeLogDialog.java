package com.pelviza.efx.uicomponents.dialogs;

import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 *<p>
 * A window showing the change log of the application (an HTML page).
 *</p>
 */
public class ChangeLogDialog {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	private static final String TITLE = "Change log";
	private static final int WIDTH = 700;
	private static final int HEIGHT = 550;

	private final String url;

	/**
	 * Creates a new instance of {@code ChangeLogDialog}.
	 * 
	 * @param url The URL of the change log page.
	 */
	public ChangeLogDialog(String url) {
		this.url = url;
	}

	/**
	 * Shows the dialog.
	 * 
	 * @param owner The owner stage.
	 */
	public void show(Stage owner) {
		showPage(owner, url, TITLE, WIDTH, HEIGHT);
	}

	/**
	 * Shows the page at {@code url} in a window modal to {@code owner} (also the feedback dialog's window).
	 */
	static void showPage(Stage owner, String url, String title, int width, int height) {
		WebView webView = new WebView();
		webView.getEngine().load(url);
		Stage stage = new Stage();
		stage.initOwner(owner);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setTitle(title);
		stage.setScene(new Scene(webView, width, height));
		stage.show();
	}
}
