/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): progress,
 * questions and errors of a firmware or profile update through the remote-manager server.
 */
package com.pelviza.xbee.cloud.listeners;

public interface ICloudFirmwareUpdateListener {

	void startTask(String name);

	void finishTask();

	void logLine(String line);

	boolean question(String reason, String message);

	void error(String reason, String message);
}
