// Stand-in for the TerminalFX fork (not served): the look and feel settings of a TerminalView.
package com.kodedu.terminalfx.config;

public class TerminalConfig {

	private boolean scrollbarVisible = true;
	private boolean cursorBlink = false;
	private double scrollWheelMoveMultiplier = 1.0;

	public boolean isScrollbarVisible() {
		return scrollbarVisible;
	}

	public void setScrollbarVisible(boolean scrollbarVisible) {
		this.scrollbarVisible = scrollbarVisible;
	}

	public boolean isCursorBlink() {
		return cursorBlink;
	}

	public void setCursorBlink(boolean cursorBlink) {
		this.cursorBlink = cursorBlink;
	}

	public double getScrollWhellMoveMultiplier() {
		return scrollWheelMoveMultiplier;
	}

	/**
	 * Sets how far one step of the mouse wheel scrolls (1 = the page's default).
	 */
	public void setScrollWhellMoveMultiplier(double scrollWheelMoveMultiplier) {
		this.scrollWheelMoveMultiplier = scrollWheelMoveMultiplier;
	}
}
