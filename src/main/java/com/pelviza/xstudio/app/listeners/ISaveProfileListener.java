/*
 * Callbacks that report profile generation and modem download results, each with a success flag.
 */
package com.pelviza.xstudio.app.listeners;

public interface ISaveProfileListener {

	public void profileGenerated(boolean success, boolean downloadOtaf, String description);
	public void downloadModemFinished(boolean success, boolean sendToCloud);

}
