/*
 * Background task handler that initializes the XBee add-on's default FTP connection. The dialog
 * title, dialog message, task text and error pattern all come from the add-on bundle's modem
 * firmware update keys.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import javafx.concurrent.Task;

public class ListModemFirmwareHandler extends AbstractBackgroundTaskHandler {
	public ListModemFirmwareHandler() {
		super(XStudioAddon.getBundle().getString("firmware.modem.update.dialog_title"),
				XStudioAddon.getBundle().getString("firmware.modem.update.dialog_message"),
				XStudioAddon.getBundle().getString("firmware.modem.update.listing_fw"),
				XStudioAddon.getBundle().getString("firmware.modem.update.error"), new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						XBeeAddon.getFtpConnectionManager().initDefaultConnection(null);
						return null;
					}
				});
	}
}
