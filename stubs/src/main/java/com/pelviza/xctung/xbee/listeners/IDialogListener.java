/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): how the library asks the user
 * interface to show dialogs. Calls block until the dialog closes.
 */
package com.pelviza.xctung.xbee.listeners;

public interface IDialogListener {

	/** Returns the index of the chosen option. */
	int showDialog(String title, String header, String message, int iconType, String[] options, int defaultIndex);

	/** Returns {option index, checkbox state (1 ticked)}. */
	int[] showDialogWithCheckbox(String title, String header, String message, String checkboxText, int iconType,
			String[] options, int defaultIndex);

	/** Returns {answer, don't show again}. */
	boolean[] showDontShowAgainQuestion(String title, String message);

	void showError(String title, String message);

	void showInformation(String title, String message);

	boolean showQuestion(String title, String message);

	boolean showQuestion(String title, String message, boolean warning);
}
