/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): the library's static entry point.
 * It holds the shared connection manager of the radio library (com.pelviza.xbee), the dialog and preference
 * listeners the program registers, the modem-firmware server connection and a few hardware facts.
 */
package com.pelviza.xctung.xbee;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeConnectionsManager;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.models.FtpConnectionManager;

public class XBeeAddon {

	private static final Set<HardwareVersionEnum> XBEE3_HARDWARE = EnumSet.of(HardwareVersionEnum.XBEE3_TH,
			HardwareVersionEnum.XBEE3_MICRO_SMT, HardwareVersionEnum.XBEE3_RESERVED, HardwareVersionEnum.XBEE3_96K,
			HardwareVersionEnum.XBEE3_DM_LR, HardwareVersionEnum.XBEE3_DM_LR_868, HardwareVersionEnum.XBEE_RR_TH);

	private static final XBeeConnectionsManager CONNECTIONS_MANAGER = new XBeeConnectionsManager();
	private static final FtpConnectionManager FTP_CONNECTION_MANAGER = new FtpConnectionManager();

	private static volatile IDialogListener dialogListener;
	private static volatile IPreferencesListener preferencesListener;

	private XBeeAddon() {
	}

	public static XBeeConnectionsManager getXBeeConnectionsManager() {
		return CONNECTIONS_MANAGER;
	}

	public static FtpConnectionManager getFtpConnectionManager() {
		return FTP_CONNECTION_MANAGER;
	}

	public static void setDialogListener(IDialogListener listener) {
		dialogListener = listener;
	}

	public static void setPreferencesListener(IPreferencesListener listener) {
		preferencesListener = listener;
	}

	/**
	 * Returns the preferences the program registered, or {@code null} before it did.
	 */
	public static IPreferencesListener getPreferencesListener() {
		return preferencesListener;
	}

	/**
	 * Shows an error through the registered dialog listener (only logged when there is none). Blocks until the
	 * dialog closes, so it must not be called on the JavaFX thread.
	 */
	public static void openError(String title, String message) {
		AppLogger.logError(title + ": " + message, XBeeAddon.class);
		IDialogListener listener = dialogListener;
		if (listener != null)
			listener.showError(title, message);
	}

	public static void openInformation(String title, String message) {
		AppLogger.logInfo(title + ": " + message, XBeeAddon.class);
		IDialogListener listener = dialogListener;
		if (listener != null)
			listener.showInformation(title, message);
	}

	/**
	 * Asks a yes/no question; without a dialog listener nobody can answer, which counts as no.
	 */
	public static boolean openQuestion(String title, String message) {
		IDialogListener listener = dialogListener;
		return listener != null && listener.showQuestion(title, message);
	}

	public static boolean openQuestion(String title, String message, boolean warning) {
		IDialogListener listener = dialogListener;
		return listener != null && listener.showQuestion(title, message, warning);
	}

	/**
	 * Returns the serial ports of this machine as the radio library lists them (real and stand-in ports).
	 */
	public static List<XBee.PortInfo> getLinuxPorts() {
		return new ArrayList<>(XBee.listSerialPortsInfo());
	}

	/**
	 * Tells whether the hardware version code belongs to the XBee 3 family.
	 */
	public static boolean isXBee3Device(int hardwareVersion) {
		HardwareVersionEnum hardware = HardwareVersionEnum.get(hardwareVersion);
		return hardware != null && XBEE3_HARDWARE.contains(hardware);
	}

	/**
	 * Returns the bootloader type that fits the firmware's hardware: the standard one for XBee 3 hardware, or
	 * {@code null} for other hardware (only that family has the bootloader files a definition lists per type).
	 */
	public static XBee3BootloaderType getBootloaderType(XBeeFirmware firmware) {
		if (firmware == null || firmware.getHardwareVersion() == null)
			return null;
		try {
			int hardwareVersion = Integer.parseInt(firmware.getHardwareVersion().replace("0x", "").replace("0X", ""), 16);
			return isXBee3Device(hardwareVersion) ? XBee3BootloaderType.STANDARD : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the modem firmware versions that can be installed with the given firmware: the versions of the
	 * modem firmware files present locally or on the modem firmware server that match the firmware's modem
	 * version. Empty when the firmware carries no modem firmware or the device cannot take one.
	 */
	public static String[] getAvailableModemVersions(XBeeFirmware firmware, XBeeDevice device) {
		if (firmware == null || firmware.getModemVersion() == null || !CellularModemManager.supportsModemUpdate(device, firmware))
			return new String[0];
		return new CellularModemManager(firmware, null, null, null).getAvailableVersions().toArray(new String[0]);
	}
}
