/*
 * Callbacks a long-running process uses to report back: stop requests and stop state, error, info
 * and yes/no messages, progress percentage, log lines, task start and finish, and output.
 */
package com.pelviza.xstudio.app.listeners;

import com.pelviza.xstudio.app.models.popup.IPopupController;

import java.io.OutputStream;

public interface IGeneralProcessListener {

	void stopProcess();

	boolean isStopped();

	void error(String title, String message);

	void info(String title, String message);

	boolean question(String title, String message);

	IPopupController getPopupController();

	void newProgress(int percentage);

	void logLine(String text);

	void startTask(String name);

	void finishTask();

	void setOutputStream(OutputStream outputStream);

}
