/*
 * A reset-capable progress listener that shows no progress or update dialogs and drops log text.
 * It still shows error popups through the shared popup controller and still gets the reset popups
 * from its parent. Its modem prompts return answers without asking the user.
 */
package com.pelviza.xstudio.app.listeners;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.TabPopup;

public class NopResettableProgressListener extends ResettableProgressListener {

	public NopResettableProgressListener(IPopupController popupController) {
		super(popupController);
	}

	public void finishProgress() {
		// No dialog here.
	}

	public void startUpdate() {
		// No dialog here.
	}

	public void finishUpdate() {
		// No dialog here.
	}

	@Override
	public void subTask(String name) {
		// No dialog here.
	}

	@Override
	public void worked(int value) {
		// No dialog here.
	}

	@Override
	public void done() {
		// No dialog here.
	}

	@Override
	public void addLogLine(String text) {
		// No log here.
	}

	@Override
	public void addLogText(String text) {
		// No log here.
	}

	public boolean openModemUpdateUsbDialog(boolean remote) {
		// Returns true without showing a dialog, whatever the value of remote.
		return true;
	}

	@Override
	public void openError(String title, String message) {
		TabPopup.openError(title, message, popupController);
	}

	public String openModemVersionDialog(XBeeFirmware xbeeFirmware, XBeeDevice xbeeDevice) {
		String[] versions = XBeeAddon.getAvailableModemVersions(xbeeFirmware, xbeeDevice);
		// Picks the first available version instead of asking, or returns null when the list is
		// null or empty.
		if (versions != null && versions.length > 0)
			return versions[0];
		return null;
	}
}
