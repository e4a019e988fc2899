/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): the progress sink every long
 * operation of the library reports to (tasks, work, log, errors, the reset handshake and the modem dialogs).
 */
package com.pelviza.xctung.xbee.listeners;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;

public interface IOperationProgressListener {

	/** Starts a task; {@code totalWork} -1 means indeterminate. */
	void beginTask(String name, int totalWork);

	/** Reports {@code work} more units done (a delta). */
	void worked(int work);

	void subTask(String name);

	void startProgress(String name, boolean activity);

	void finishProgress();

	void done();

	/** Polled by the library to stop an operation. */
	boolean isCanceled();

	void addLogLine(String line);

	void addLogText(String text);

	void openError(String title, String message);

	/** Asks for a reset of the module; action types 3 and 4 need one. */
	void startAction(DeviceRecoverer recoverer, int actionType);

	void finishAction();

	void startUpdate();

	void finishUpdate();

	/** Returns the modem version chosen by the user, or {@code null}. */
	String openModemVersionDialog(XBeeFirmware firmware, XBeeDevice device);

	boolean openModemUpdateUsbDialog(boolean firstTime);
}
