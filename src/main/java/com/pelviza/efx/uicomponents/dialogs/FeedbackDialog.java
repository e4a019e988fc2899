package com.pelviza.efx.uicomponents.dialogs;

import javafx.stage.Stage;

/**
 *<p>
 * A window showing the feedback form of the application (a web page).
 *</p>
 */
public class FeedbackDialog {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	private static final String TITLE = "Provide feedback";
	private static final int WIDTH = 700;
	private static final int HEIGHT = 650;

	private final String url;

	/**
	 * Creates a new instance of {@code FeedbackDialog}.
	 * 
	 * @param url The URL of the feedback form.
	 */
	public FeedbackDialog(String url) {
		this.url = url;
	}

	/**
	 * Shows the dialog.
	 * 
	 * @param owner The owner stage.
	 */
	public void show(Stage owner) {
		ChangeLogDialog.showPage(owner, url, TITLE, WIDTH, HEIGHT);
	}
}
