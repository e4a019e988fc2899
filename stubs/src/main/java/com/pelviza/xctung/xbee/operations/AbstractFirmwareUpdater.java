/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): what the firmware updaters share:
 * whether a profile needs the firmware flashed, and reporting a failure through the progress listener.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

public abstract class AbstractFirmwareUpdater {

	protected static final String ERROR_TITLE = "Firmware update error";

	protected final IOperationProgressListener listener;
	protected String errorMessage;

	protected AbstractFirmwareUpdater(IOperationProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Tells whether applying the profile flashes its firmware: always, never, or only when the module runs another
	 * version (an unknown version counts as another).
	 */
	public static boolean isFlashRequired(XBeeProfile profile, XBeeFirmware firmware, String currentFirmwareVersion) {
		FlashFirmwareAction action = profile.getFlashRadioFirmwareAction();
		if (action == null || action == FlashFirmwareAction.DONT_FLASH)
			return false;
		if (action == FlashFirmwareAction.FLASH_ALWAYS)
			return true;
		return currentFirmwareVersion == null || firmware == null
				|| !currentFirmwareVersion.equalsIgnoreCase(firmware.getFirmwareVersion());
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Reports the failure (error dialog and log line) and returns {@code false}.
	 */
	protected boolean fail(String message) {
		errorMessage = message;
		AppLogger.logError(message, getClass());
		if (listener != null) {
			listener.addLogLine("Error: " + message);
			listener.openError(ERROR_TITLE, message);
			listener.finishUpdate();
		}
		return false;
	}

	protected void log(String text) {
		if (listener != null)
			listener.addLogLine(text);
	}

	protected void task(String name) {
		if (listener != null) {
			listener.beginTask(name, -1);
			listener.addLogText(name + "... ");
		}
	}

	protected boolean isCanceled() {
		return listener != null && listener.isCanceled();
	}
}
