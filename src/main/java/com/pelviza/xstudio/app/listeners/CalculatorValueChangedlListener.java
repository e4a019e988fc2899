/*
 * Callback that receives a calculator's new value as a string.
 */
package com.pelviza.xstudio.app.listeners;

public interface CalculatorValueChangedlListener {

	public void valueChanged(String newValue);

}
