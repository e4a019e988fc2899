/*
 * Callback for calculator changes, reported either as text or as one byte at a position.
 */
package com.pelviza.xstudio.app.listeners;

public interface CalculatorSpecificValueChangedListener {
	
	public void textValueChanged(String string);
	public void byteValueChanged(int value, int position, boolean flipped);

}
