/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Progress sink the firmware-definition parser drives while it reads the radio_firmwares folder.
 */
package com.pelviza.xctung.firmware.listeners;

public interface ResourcesParseListener {

	int getCurrentProgress();

	void setCurrentProgress(int progress);

	int getTotalWork();

	void setTotalWork(int totalWork);

	/**
	 * @param percentage Progress of the whole work, 0 to 100.
	 */
	void updateProgress(int percentage);

	void processStarted();

	void taskStarted(String taskName);

	void processFinished();

	void showError(String error);
}
