/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): reads and writes the AT settings of
 * a module (local, or remote through its local module) against its firmware definition, through the radio
 * library's synchronous AT commands (com.pelviza.xbee.XBeeDevice.sendATCommand). The module is opened through the
 * shared connections manager for each operation. Number and combo values travel as hex text, text settings as
 * text. No-control settings are read-only values, except the executable commands among them (AC, WR, RE, ...),
 * which are never read and are sent without a parameter when written. Writes end with WR (keep in non-volatile
 * memory) and AC (apply) unless the caller asks otherwise; values followed by AC wait for it.
 */
package com.pelviza.xctung.xbee.operations;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

public class XBeeConfiguration {

	public static final String READ_ERRORS_HEADER = "Error reading the following AT parameters:\n\n";
	public static final String WRITE_ERRORS_HEADER = "Error writing the following AT parameters:\n\n";

	private static final String AT_APPLY = "AC";
	private static final String AT_WRITE = "WR";
	private static final int DEFAULT_TIMEOUT = 2000;

	/** AT commands that do something when sent instead of holding a value. */
	private static final Set<String> EXECUTABLE_COMMANDS = Set.of("AC", "AS", "CB", "CN", "DN", "ED", "FN", "FR", "IS",
			"ND", "NR", "RE", "SI", "WR");

	private static final AtomicInteger PROCESS_COUNTER = new AtomicInteger();

	private XBeeConfiguration() {
	}

	/**
	 * Returns how many progress units a read ({@code read} true) or write of the settings reports.
	 */
	public static int calculateSettingsTicks(Object device, ArrayList<AbstractXBeeSetting> settings, boolean read) {
		if (settings == null)
			return 0;
		if (read)
			return (int) settings.stream().filter(XBeeConfiguration::isReadable).count();
		return (int) settings.stream().filter(s -> !isReadOnly(s)).count() + 2;
	}

	/**
	 * Reads one AT parameter.
	 * 
	 * @return Its value as hex text, or {@code null} if the module refused the command.
	 * @throws XBeeException if the module cannot be reached.
	 */
	public static String readParameter(XBeeDevice device, String parameter, IOperationProgressListener listener)
			throws XBeeException {
		ATCommandResponse response = execute(device, new ATCommand(parameter), true);
		return response.getResponseStatus() == ATCommandStatus.OK ? HexUtils.byteArrayToHexString(value(response)) : null;
	}

	/**
	 * Reads one AT parameter; {@code manageCommandMode} false leaves entering command mode to the caller.
	 * 
	 * @return Its value as hex text, or {@code null} on any failure.
	 */
	public static String readParameter(XBeeDevice device, String parameter, boolean manageCommandMode,
			IOperationProgressListener listener) {
		try {
			ATCommandResponse response = execute(device, new ATCommand(parameter), manageCommandMode);
			return response.getResponseStatus() == ATCommandStatus.OK ? HexUtils.byteArrayToHexString(value(response)) : null;
		} catch (XBeeException e) {
			return null;
		}
	}

	/**
	 * Writes (or executes, with a {@code null} value) one AT parameter given as hex text.
	 * 
	 * @return The module's answer status, or {@code null} if it gave none.
	 */
	public static ATCommandStatus setParameter(XBeeDevice device, String parameter, String value,
			IOperationProgressListener listener) {
		return setParameter(device, parameter, value, true);
	}

	public static void setParameter(XBeeDevice device, String parameter, String value, boolean manageCommandMode,
			IOperationProgressListener listener) {
		setParameter(device, parameter, value, manageCommandMode);
	}

	private static ATCommandStatus setParameter(XBeeDevice device, String parameter, String value,
			boolean manageCommandMode) {
		try {
			byte[] bytes = value == null ? null : hexToBytes(value);
			return execute(device, new ATCommand(parameter, bytes), manageCommandMode).getResponseStatus();
		} catch (XBeeException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Sends an AT command and returns the module's answer, or {@code null} if there was none.
	 */
	public static ATCommandResponse sendATCommand(XBeeDevice device, ATCommand command, IOperationProgressListener listener) {
		try {
			return execute(device, command, true);
		} catch (XBeeException e) {
			return null;
		}
	}

	public static void sendATCommand(XBeeDevice device, ATCommand command, boolean manageCommandMode,
			IOperationProgressListener listener) {
		try {
			execute(device, command, manageCommandMode);
		} catch (XBeeException e) {
			// The caller reads the effect of the command itself.
		}
	}

	/**
	 * Sends an AT command without waiting for an answer (used for FR, after which the module restarts).
	 * 
	 * @param connect Whether to open the module for the command if it is not open.
	 */
	public static void sendATCommandAsync(XBeeDevice device, ATCommand command, boolean connect) {
		String process = null;
		try {
			if (connect)
				process = connect(device);
			device.sendATCommandAsync(command);
		} catch (Exception e) {
			// Nothing waits for the answer.
		} finally {
			if (process != null)
				disconnect(device, process);
		}
	}

	/**
	 * Reads one setting from the module into its current and device values.
	 * 
	 * @return {@code null} on success, otherwise the error text.
	 */
	public static String readSetting(XBeeDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		settings.add(setting);
		return readSettings(device, settings, listener, false, true);
	}

	/**
	 * Reads the settings from the module.
	 * 
	 * @return {@code true} if all of them were read.
	 */
	public static boolean readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener) {
		return readSettings(device, settings, listener, true, true) == null;
	}

	public static String readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener, boolean collectErrors) {
		return readSettings(device, settings, listener, collectErrors, true);
	}

	/**
	 * Reads the settings from the module.
	 * 
	 * @param collectErrors Whether to go on after a setting that fails and list all failed ones, or to stop at
	 *                      the first one.
	 * @param lastGroup Whether this is the last group of an operation (command mode is then left).
	 * @return {@code null} on success, otherwise the error text (failed settings after READ_ERRORS_HEADER).
	 */
	public static String readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener, boolean collectErrors, boolean lastGroup) {
		return operate(device, settings, listener, true, collectErrors, false, false, lastGroup);
	}

	/**
	 * Writes (or executes) one setting, then applies and keeps it.
	 * 
	 * @return {@code null} on success, otherwise the error text.
	 */
	public static String writeSetting(XBeeDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		settings.add(setting);
		return writeSettings(device, settings, listener, true, true, true);
	}

	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener) {
		return writeSettings(device, settings, listener, true, true, true);
	}

	public static void writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener, boolean applyChanges) {
		writeSettings(device, settings, listener, applyChanges, true, true);
	}

	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener, boolean applyChanges, boolean collectErrors) {
		return writeSettings(device, settings, listener, applyChanges, collectErrors, true);
	}

	/**
	 * Writes the settings' current values to the module.
	 * 
	 * @param applyChanges Whether to keep the values (WR) and apply them (AC) afterwards; else each value applies
	 *                     at once and is not kept over a reset.
	 * @param collectErrors Whether to go on after a setting that fails and list all failed ones, or to stop at
	 *                      the first one (as readSettings).
	 * @param lastGroup Whether this is the last group of an operation (command mode is then left).
	 * @return {@code null} on success, otherwise the error text (failed settings after WRITE_ERRORS_HEADER).
	 */
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener, boolean applyChanges, boolean collectErrors, boolean lastGroup) {
		return operate(device, settings, listener, false, collectErrors, applyChanges, applyChanges, lastGroup);
	}

	private static String operate(XBeeDevice device, List<AbstractXBeeSetting> settings,
			IOperationProgressListener listener, boolean read, boolean collectErrors, boolean applyChanges,
			boolean writeToMemory, boolean lastGroup) {
		if (device == null)
			return "No device to configure.";
		if (settings == null || settings.isEmpty())
			return null;
		String process;
		try {
			process = connect(device);
		} catch (XBeeException e) {
			return "Error opening the device: " + e.getMessage();
		}
		StringBuilder failed = new StringBuilder();
		boolean written = false;
		try {
			for (AbstractXBeeSetting setting : settings) {
				if (listener != null && listener.isCanceled())
					break;
				if (read ? !isReadable(setting) : isReadOnly(setting))
					continue;
				if (listener != null)
					listener.subTask(setting.getATCommand() + " - " + setting.getName());
				String error;
				try {
					error = read ? read(device, setting) : write(device, setting, applyChanges);
				} catch (XBeeException e) {
					// The module no longer answers: nothing else will work.
					return (read ? "Error reading " : "Error writing ") + setting.getATCommand() + ": " + e.getMessage();
				}
				if (error != null) {
					if (!collectErrors)
						return error;
					failed.append(setting.getATCommand()).append(" - ").append(setting.getName()).append(": ")
							.append(error).append("\n");
				} else if (!read && !isExecutable(setting)) {
					written = true;
				}
				if (listener != null)
					listener.worked(1);
			}
			if (written) {
				// Kept before they apply: a new baud rate or mode takes effect with the answer to AC.
				if (writeToMemory)
					finish(device, AT_WRITE, failed, listener);
				if (applyChanges)
					finish(device, AT_APPLY, failed, listener);
			}
		} finally {
			if (lastGroup)
				exitCommandMode(device);
			disconnect(device, process);
			// The operation is over: a progress dialog may close now.
			if (lastGroup && listener != null)
				listener.done();
		}
		if (failed.length() == 0)
			return null;
		return (read ? READ_ERRORS_HEADER : WRITE_ERRORS_HEADER) + failed;
	}

	private static void finish(XBeeDevice device, String command, StringBuilder failed, IOperationProgressListener listener) {
		try {
			// Through the device, so that it follows a mode the module switches to.
			device.executeParameter(command);
		} catch (XBeeException e) {
			failed.append(command).append(": ").append(e.getMessage()).append("\n");
		}
		if (listener != null)
			listener.worked(1);
	}

	private static String read(XBeeDevice device, AbstractXBeeSetting setting) throws XBeeException {
		ATCommandResponse response = execute(device, new ATCommand(setting.getATCommand()), false);
		if (response.getResponseStatus() != ATCommandStatus.OK)
			return String.valueOf(response.getResponseStatus());
		String value = fromDevice(setting, value(response));
		setting.setXBeeValue(value);
		setting.setCurrentValue(value);
		return null;
	}

	/**
	 * @param queue Whether the value waits for the AC that follows (else it applies at once).
	 */
	private static String write(XBeeDevice device, AbstractXBeeSetting setting, boolean queue) throws XBeeException {
		String value = setting.getCurrentValue();
		byte[] bytes;
		try {
			bytes = toDevice(setting, value);
		} catch (IllegalArgumentException | UnknownHostException e) {
			return "Invalid value '" + value + "'";
		}
		try {
			// Through the device, so that it notes what changed (name, mode, serial settings, ...).
			if (queue && !isExecutable(setting))
				device.queueParameter(setting.getATCommand(), bytes);
			else
				device.setParameter(setting.getATCommand(), bytes);
		} catch (XBeeException e) {
			if (e.getErrorCode() == XBeeException.OPERATION_ERROR)
				return e.getMessage();
			throw e;
		}
		if (!isExecutable(setting))
			setting.setXBeeValue(value);
		return null;
	}

	/**
	 * Sends one command to the module (opening it if needed) and waits for the answer.
	 * 
	 * @throws XBeeException if there is no answer.
	 */
	private static ATCommandResponse execute(XBeeDevice device, ATCommand command, boolean manage) throws XBeeException {
		String process = manage ? connect(device) : null;
		try {
			ATCommandResponse response;
			try {
				response = device.sendATCommand(command, timeout(device));
			} catch (XBeeException e) {
				throw e;
			} catch (Exception e) {
				throw new XBeeException(XBeeException.COMMUNICATION_ERROR, e.getMessage(), e);
			}
			if (response == null)
				throw new XBeeException(XBeeException.TIMEOUT, "No answer to AT" + command.getCommand());
			return response;
		} finally {
			if (process != null) {
				exitCommandMode(device);
				disconnect(device, process);
			}
		}
	}

	private static int timeout(XBeeDevice device) {
		int timeout = device.getDefaultTimeout();
		return timeout > 0 ? timeout : DEFAULT_TIMEOUT;
	}

	/**
	 * Opens the device's local module through the connections manager.
	 * 
	 * @return The process id to release it with.
	 */
	static String connect(XBeeDevice device) throws XBeeException {
		String process = "xbee-configuration-" + PROCESS_COUNTER.incrementAndGet();
		try {
			XBeeAddon.getXBeeConnectionsManager().connectDevice(device, process);
		} catch (RuntimeException e) {
			throw new XBeeException(XBeeException.CONNECTION_ERROR, e.getMessage(), e);
		}
		return process;
	}

	static void disconnect(XBeeDevice device, String process) {
		try {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, process);
		} catch (Exception e) {
			// Already released.
		}
	}

	/**
	 * Leaves the command mode a local module in transparent mode was put in to answer AT commands.
	 */
	private static void exitCommandMode(XBeeDevice device) {
		try {
			if (!device.isRemote() && !device.getMode().isApi() && device.isInATCommandMode())
				device.exitATCommandMode();
		} catch (Exception e) {
			// The module leaves command mode by itself after its time-out.
		}
	}

	private static boolean isExecutable(AbstractXBeeSetting setting) {
		return setting instanceof XBeeSettingButton || (setting instanceof XBeeSettingNoControl
				&& EXECUTABLE_COMMANDS.contains(setting.getATCommand().toUpperCase(Locale.ROOT)));
	}

	private static boolean isReadOnly(AbstractXBeeSetting setting) {
		return setting instanceof XBeeSettingNoControl && !isExecutable(setting);
	}

	private static boolean isReadable(AbstractXBeeSetting setting) {
		return setting != null && !isExecutable(setting);
	}

	private static byte[] value(ATCommandResponse response) {
		return response.getResponse() == null ? new byte[0] : response.getResponse();
	}

	private static String fromDevice(AbstractXBeeSetting setting, byte[] bytes) {
		if (setting instanceof XBeeSettingText) {
			Format format = ((XBeeSettingText) setting).getFormat();
			if (format == Format.HEX)
				return HexUtils.byteArrayToHexString(bytes);
			if ((format == Format.IPV4 && bytes.length == 4) || (format == Format.IPV6 && bytes.length == 16)) {
				try {
					return InetAddress.getByAddress(bytes).getHostAddress();
				} catch (UnknownHostException e) {
					return HexUtils.byteArrayToHexString(bytes);
				}
			}
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
		String hex = HexUtils.byteArrayToHexString(bytes).replaceFirst("^0+", "");
		return hex.isEmpty() ? "0" : hex;
	}

	private static byte[] toDevice(AbstractXBeeSetting setting, String value) throws UnknownHostException {
		if (isExecutable(setting))
			return value == null || value.isBlank() ? null : hexToBytes(value.trim());
		if (value == null)
			throw new IllegalArgumentException("No value");
		if (setting instanceof XBeeSettingText) {
			Format format = ((XBeeSettingText) setting).getFormat();
			if (format == Format.HEX)
				return hexToBytes(value);
			if (format == Format.IPV4 || format == Format.IPV6)
				return InetAddress.getByName(value.trim()).getAddress();
			return value.getBytes(StandardCharsets.ISO_8859_1);
		}
		return hexToBytes(value);
	}

	/**
	 * Hex text (an optional 0x prefix, odd length allowed) to bytes.
	 */
	static byte[] hexToBytes(String hex) {
		String text = hex.trim();
		if (text.startsWith("0x") || text.startsWith("0X"))
			text = text.substring(2);
		if (text.isEmpty())
			return new byte[0];
		if (!text.matches("[0-9a-fA-F]+"))
			throw new IllegalArgumentException("Not hexadecimal: " + hex);
		if (text.length() % 2 != 0)
			text = "0" + text;
		return HexUtils.hexStringToByteArray(text);
	}
}
