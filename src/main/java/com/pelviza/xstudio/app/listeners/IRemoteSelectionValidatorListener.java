package com.pelviza.xstudio.app.listeners;

/**
 * This interface allows to ask for the remote permissions validation.
 */
public interface IRemoteSelectionValidatorListener {

	/**
	 * Triggers the remote permissions validation for the remote devices selection.
	 */
	public void requestValidation();
}
