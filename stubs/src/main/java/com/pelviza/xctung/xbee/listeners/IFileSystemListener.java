/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): callbacks of one file-system
 * transfer or format. updateProgress and updateFormatProgress take cumulative percentages.
 */
package com.pelviza.xctung.xbee.listeners;

import jermit.protocol.SerialFileTransferSession;

public interface IFileSystemListener {

	void transferStarted(boolean upload);

	void updateProgress(int percent);

	void transferFinished();

	void transferFailed(String error);

	void formatStarted();

	void updateFormatProgress(int percent);

	void formatFinished();

	void formatFailed(String error);

	void stateChanged(SerialFileTransferSession.State state);

	void subTask(String name);

	boolean isCanceled();
}
