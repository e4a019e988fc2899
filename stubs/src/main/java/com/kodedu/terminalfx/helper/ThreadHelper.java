// Stand-in for the TerminalFX fork (not served): runs terminal work off the JavaFX thread.
package com.kodedu.terminalfx.helper;

public final class ThreadHelper {

	private ThreadHelper() {
	}

	/**
	 * Runs the given work on a new daemon thread.
	 */
	public static void start(Runnable runnable) {
		Thread thread = new Thread(runnable, "terminal");
		thread.setDaemon(true);
		thread.start();
	}
}
