/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): progress of
 * the descriptor parser (same methods as the firmware parser's ResourcesParseListener).
 */
package com.pelviza.xbee.cloud.listeners;

public interface DescriptorParseListener {

	void processStarted();

	void setTotalWork(int totalWork);

	int getTotalWork();

	void taskStarted(String taskName);

	int getCurrentProgress();

	void setCurrentProgress(int progress);

	void updateProgress(int percentage);

	void processFinished();

	void showError(String error);
}
