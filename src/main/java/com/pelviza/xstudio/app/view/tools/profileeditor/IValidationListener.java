/*
 * Callback run by profile controllers when a watched control changes, except while load() is
 * filling the controls.
 */
package com.pelviza.xstudio.app.view.tools.profileeditor;

public interface IValidationListener {

	/**
	 * Runs on every change to a listened control, so keep it quick.
	 */
	public void validate();

}
