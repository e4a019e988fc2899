/*
 * Callback that reports a control's validation outcome as an error message.
 */
package com.pelviza.xstudio.app.listeners;

public interface IControlValidationListener {

	public void controlValidated(String errorMessage);

}
