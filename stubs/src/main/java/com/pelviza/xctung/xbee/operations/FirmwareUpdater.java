/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): flashes a firmware image into a
 * local module over its serial port. The module is restarted into its serial bootloader (software reset with the
 * break held, or a reset by the user when there is no module object to send it to), the bootloader prompt is
 * awaited at 115200 baud, and the image is sent with XMODEM-CRC. A module without such a bootloader makes the
 * update fail with an explanation. Without a module object (recovery) a module that still answers on the port is
 * restarted the same way, a bootloader already running is used as it is, and only otherwise the user is asked to
 * reset the module. A cellular module's modem firmware (a file of the modem folder beside the definition, else
 * fetched from the modem firmware server, see CellularModemManager) is sent the same way, with the bootloader's
 * menu choice "3", when it is asked for, or when the module's modem version (MV) is not one the firmware names; a
 * firmware naming a range of versions makes the listener ask which one.
 */
package com.pelviza.xctung.xbee.operations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.CellularModemManager;

public class FirmwareUpdater extends AbstractFirmwareUpdater {

	/** API frame of the software reset (AT command FR, frame id 1); it has no byte to escape. */
	private static final byte[] FR_API_FRAME = {0x7E, 0x00, 0x04, 0x08, 0x01, 0x46, 0x52, 0x5E};
	private static final int BOOTLOADER_BAUD_RATE = 115200;
	private static final String BOOTLOADER_PROMPT = "BL >";

	private static final byte SOH = 0x01;
	private static final byte EOT = 0x04;
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private static final byte CAN = 0x18;
	private static final byte CRC_REQUEST = 'C';
	private static final int BLOCK_SIZE = 128;
	private static final int MAX_RETRIES = 10;

	private final XBeeDevice device;
	private final String portName;
	private final XBeeFirmware firmware;
	private String modemVersionName;

	/**
	 * @param device The module to update, or {@code null} to flash whatever module is on the port (recovery).
	 * @param portName Its serial port.
	 * @param firmware The firmware to install.
	 * @param listener The progress listener.
	 */
	public FirmwareUpdater(XBeeDevice device, String portName, XBeeFirmware firmware, IOperationProgressListener listener) {
		super(listener);
		this.device = device;
		this.portName = portName;
		this.firmware = firmware;
	}

	/**
	 * Sets the modem firmware version chosen when the firmware names a range of them.
	 */
	public void setModemVersionName(String modemVersionName) {
		this.modemVersionName = modemVersionName;
	}

	public String getModemVersionName() {
		return modemVersionName;
	}

	/**
	 * Flashes the firmware.
	 * 
	 * @param modemOnly Whether only the cellular modem firmware is to be updated.
	 * @param force Whether to flash even if current (also the modem firmware when the firmware names one version).
	 * @return Whether the module now runs the new firmware image.
	 */
	public boolean updateLocalFirmware(boolean modemOnly, boolean force) {
		if (listener != null)
			listener.startUpdate();
		if (firmware == null || portName == null)
			return fail("No firmware or serial port given.");
		boolean modem = modemWanted(modemOnly, force);
		boolean radio = !modemOnly && (device == null || force || firmware.getFirmwareVersion() == null
				|| !firmware.getFirmwareVersion().equalsIgnoreCase(device.getFirmwareVersion()));
		if (!radio && !modem) {
			log("The module already runs firmware " + firmware.getFirmwareVersion() + ".");
			if (listener != null)
				listener.finishUpdate();
			return true;
		}
		File modemImage = null;
		if (modem) {
			if (modemVersionName == null)
				modemVersionName = !firmware.isModemVersionInRegexFormat() ? firmware.getModemVersion()
						: listener == null ? null : listener.openModemVersionDialog(firmware, device);
			if (modemVersionName == null)
				return fail("No modem firmware version was chosen, so the update was canceled.");
			CellularModemManager modems = new CellularModemManager(firmware, null, this, listener);
			if (!modems.modemFirmwareExists() && !modems.downloadModemFirmware())
				return fail(modems.getErrorMessage());
			modemImage = modems.getModemFirmwareFiles().get(0);
		}
		File image = !radio ? null : firmware.getFirmwareBinariesPaths().stream().map(File::new).filter(File::isFile).findFirst().orElse(null);
		if (radio && image == null)
			return fail("The firmware image of " + firmware.getFirmwareVersion() + " is missing from the firmware folder.");
		byte[] data;
		byte[] modemData;
		try {
			data = radio ? Files.readAllBytes(image.toPath()) : null;
			modemData = modem ? Files.readAllBytes(modemImage.toPath()) : null;
		} catch (IOException e) {
			return fail("Cannot read the firmware image: " + e.getMessage());
		}

		XBeeSerialPortParameters parameters = device != null && device.getXBeeInterface() instanceof AbstractXBeeSerialPort
				? ((AbstractXBeeSerialPort) device.getXBeeInterface()).getPortParameters()
				: new XBeeSerialPortParameters(9600, 8, 1, XBeeSerialPortParameters.PARITY_NONE, XBeeSerialPortParameters.FLOW_CONTROL_NONE);
		// The port is the updater's alone while it runs.
		if (device != null && device.isConnected())
			device.disconnect();
		XBeeDevice module = device != null ? device : findModule(parameters);
		AbstractXBeeSerialPort port = (AbstractXBeeSerialPort) XBee.getPortInterface(portName, parameters);
		try {
			port.connect();
			task("Starting the bootloader");
			if (!startBootloader(port, module))
				return fail("The module did not start a serial bootloader, so its firmware cannot be updated over " + portName + ".");
			log("OK");
			if (radio) {
				task("Updating firmware");
				port.writeData("1".getBytes(StandardCharsets.US_ASCII));
				if (!sendXModem(port, data))
					return fail(errorMessage != null ? errorMessage : "The bootloader did not accept the firmware image.");
				log("OK");
			}
			if (modem) {
				task("Updating the modem firmware to " + modemVersionName);
				port.writeData("3".getBytes(StandardCharsets.US_ASCII));
				if (!sendXModem(port, modemData))
					return fail(errorMessage != null ? errorMessage : "The bootloader did not accept the modem firmware image.");
				log("OK");
			}
			// Runs the new firmware.
			port.writeData("2".getBytes(StandardCharsets.US_ASCII));
			Thread.sleep(1000);
		} catch (Exception e) {
			return fail("Error updating the firmware: " + e.getMessage());
		} finally {
			try {
				port.setBreakLong(false);
			} catch (RuntimeException e) {
				// The port is already closed.
			}
			port.disconnect();
		}
		if (listener != null)
			listener.finishUpdate();
		return true;
	}

	/**
	 * Whether the modem firmware is to be updated: asked for (only it, a chosen version, or forced when the firmware
	 * names one version), or the module's modem version is not one the firmware names.
	 */
	private boolean modemWanted(boolean modemOnly, boolean force) {
		if (device == null || !CellularModemManager.supportsModemUpdate(device, firmware))
			return false;
		String current = device.getModemVersion();
		String wanted = firmware.getModemVersion();
		return modemOnly || force && !firmware.isModemVersionInRegexFormat() || modemVersionName != null || current != null
				&& !(firmware.isModemVersionInRegexFormat() ? current.matches(wanted) : current.equalsIgnoreCase(wanted));
	}

	/**
	 * Restarts the module with DIN held low (break), DTR low and RTS high, which makes it stay in its bootloader,
	 * then asks for the bootloader prompt.
	 */
	private boolean startBootloader(AbstractXBeeSerialPort port, XBeeDevice module) throws Exception {
		port.setDTR(false);
		port.setRTS(true);
		if (module == null && bootloaderPrompt(port))
			return true;
		if (module != null) {
			if (module.getMode().isApi()) {
				port.writeData(FR_API_FRAME);
			} else {
				Thread.sleep(XBee.getGuardTime() + 100);
				port.writeData(String.valueOf(XBee.getCommandModeChar()).repeat(3).getBytes(StandardCharsets.US_ASCII));
				DeviceRecoverer.read(port, "OK", XBee.getGuardTime() + 2000);
				port.writeData("ATFR\r".getBytes(StandardCharsets.US_ASCII));
			}
			Thread.sleep(100);
			port.setBreakLong(true);
			Thread.sleep(1500);
		} else {
			port.setBreakLong(true);
			// Any sign of life of the module after the reset will do.
			new DeviceRecoverer(portName, listener).awaitReset(port, "");
		}
		port.setBreakLong(false);
		return bootloaderPrompt(port);
	}

	/**
	 * Asks for the bootloader prompt at the bootloader's baud rate.
	 */
	private static boolean bootloaderPrompt(AbstractXBeeSerialPort port) throws Exception {
		port.setPortParameters(BOOTLOADER_BAUD_RATE, 8, 1, XBeeSerialPortParameters.PARITY_NONE,
				XBeeSerialPortParameters.FLOW_CONTROL_NONE);
		clear(port);
		port.writeData("\r".getBytes(StandardCharsets.US_ASCII));
		return DeviceRecoverer.read(port, BOOTLOADER_PROMPT, 3000);
	}

	/**
	 * @return The module answering on the port with the given settings, or {@code null}.
	 */
	private XBeeDevice findModule(XBeeSerialPortParameters parameters) {
		try {
			return XBee.getXBeeDevice(portName, parameters);
		} catch (XBeeException e) {
			return null;
		}
	}

	/**
	 * Sends the image with XMODEM-CRC (128-byte blocks padded with 0xFF).
	 */
	private boolean sendXModem(AbstractXBeeSerialPort port, byte[] data) throws Exception {
		InputStream in = port.getInputStream();
		if (!waitFor(in, CRC_REQUEST, 10000)) {
			errorMessage = "The bootloader did not ask for the image.";
			return false;
		}
		int blocks = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		if (listener != null)
			listener.beginTask("Updating firmware", blocks);
		for (int block = 0; block < blocks; block++) {
			if (isCanceled()) {
				port.writeData(new byte[] {CAN, CAN});
				errorMessage = "Firmware update canceled.";
				return false;
			}
			byte[] packet = new byte[BLOCK_SIZE + 5];
			packet[0] = SOH;
			packet[1] = (byte) (block + 1);
			packet[2] = (byte) ~(block + 1);
			int length = Math.min(BLOCK_SIZE, data.length - block * BLOCK_SIZE);
			System.arraycopy(data, block * BLOCK_SIZE, packet, 3, length);
			for (int i = 3 + length; i < 3 + BLOCK_SIZE; i++)
				packet[i] = (byte) 0xFF;
			int crc = crc16(packet, 3, BLOCK_SIZE);
			packet[3 + BLOCK_SIZE] = (byte) (crc >> 8);
			packet[4 + BLOCK_SIZE] = (byte) crc;
			if (!sendBlock(port, in, packet)) {
				errorMessage = "The bootloader refused block " + (block + 1) + " of the image.";
				return false;
			}
			if (listener != null)
				listener.worked(1);
		}
		for (int retry = 0; retry < MAX_RETRIES; retry++) {
			port.writeData(new byte[] {EOT});
			int answer = awaitAnswer(in, 2000);
			if (answer == ACK)
				return true;
			if (answer == CAN) {
				errorMessage = "The bootloader refused the firmware image.";
				return false;
			}
		}
		errorMessage = "The bootloader did not confirm the end of the image.";
		return false;
	}

	private static boolean sendBlock(AbstractXBeeSerialPort port, InputStream in, byte[] packet) throws Exception {
		for (int retry = 0; retry < MAX_RETRIES; retry++) {
			port.writeData(packet);
			int answer = awaitAnswer(in, 3000);
			if (answer == ACK)
				return true;
			if (answer == CAN)
				return false;
		}
		return false;
	}

	/**
	 * Waits for the receiver's answer to a block or to EOT.
	 * 
	 * @return ACK, NAK or CAN; -1 when none came in time.
	 */
	private static int awaitAnswer(InputStream in, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			if (in.available() > 0) {
				int answer = in.read();
				if (answer == ACK || answer == NAK || answer == CAN)
					return answer;
			} else {
				Thread.sleep(5);
			}
		}
		return -1;
	}

	private static boolean waitFor(InputStream in, byte expected, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			if (in.available() > 0) {
				if (in.read() == expected)
					return true;
			} else {
				Thread.sleep(5);
			}
		}
		return false;
	}

	private static void clear(AbstractXBeeSerialPort port) throws Exception {
		InputStream in = port.getInputStream();
		while (in.available() > 0)
			in.read();
	}

	/**
	 * CRC-16/XMODEM (polynomial 0x1021, initial value 0).
	 */
	static int crc16(byte[] data, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}
}
