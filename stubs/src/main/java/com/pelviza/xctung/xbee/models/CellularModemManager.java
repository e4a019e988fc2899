/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): finds the cellular modem firmware
 * files that go with a radio firmware. Files are named fw_<version>.<ext>; the firmware's modem version (plain or
 * a regular expression) selects them. Local files live in the "modem" folder beside the firmware definition,
 * modem bootloader files in "modem_bootloader"; missing files can be fetched from the modem firmware server.
 */
package com.pelviza.xctung.xbee.models;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

public class CellularModemManager {

	private static final String PREFIX = "fw_";

	private final XBeeFirmware firmware;
	private final FirmwareUpdater firmwareUpdater;
	private final IOperationProgressListener listener;
	private String errorMessage;

	/**
	 * @param firmware The radio firmware whose modem firmware is wanted.
	 * @param unused Not used (callers pass {@code null}).
	 * @param firmwareUpdater The updater whose chosen modem version narrows the files, or {@code null}.
	 * @param listener Progress listener of a download, or {@code null}.
	 */
	public CellularModemManager(XBeeFirmware firmware, Object unused, FirmwareUpdater firmwareUpdater,
			IOperationProgressListener listener) {
		this.firmware = firmware;
		this.firmwareUpdater = firmwareUpdater;
		this.listener = listener;
	}

	/**
	 * Tells whether the device (a local cellular module, or any when {@code null}) can take the firmware's modem
	 * firmware.
	 */
	public static boolean supportsModemUpdate(XBeeDevice device, XBeeFirmware firmware) {
		if (firmware == null || firmware.getModemVersion() == null)
			return false;
		return device == null || device.getXBeeProtocol() == XBeeProtocol.CELLULAR;
	}

	/**
	 * Tells whether USB direct needs the DO setting besides P1 on that hardware: all cellular hardware except the
	 * first LTE Cat 1 generation, which has P1 only.
	 */
	public static boolean usbDirectWithDOSetting(HardwareVersionEnum hardware) {
		return hardware != null && hardware != HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON;
	}

	public boolean modemFirmwareExists() {
		return !getModemFirmwareFiles().isEmpty();
	}

	public boolean modemFirmwareExistsOnServer() {
		return XBeeAddon.getFtpConnectionManager().listFiles().stream().anyMatch(this::matches);
	}

	/**
	 * Downloads the matching modem firmware files from the server into the local modem folder.
	 * 
	 * @return {@code true} if matching files are present locally afterwards.
	 */
	public boolean downloadModemFirmware() {
		errorMessage = null;
		File folder = getFolder("modem");
		if (folder == null) {
			errorMessage = "The firmware has no definition folder to store modem firmware in.";
			return false;
		}
		List<String> names = new ArrayList<>();
		XBeeAddon.getFtpConnectionManager().listFiles().stream().filter(this::matches).forEach(names::add);
		if (names.isEmpty()) {
			errorMessage = "No modem firmware " + firmware.getModemVersion() + " found on the modem firmware server.";
			return false;
		}
		if (listener != null)
			listener.beginTask("Downloading modem firmware", names.size());
		for (String name : names) {
			if (listener != null) {
				if (listener.isCanceled()) {
					errorMessage = "Download canceled.";
					return false;
				}
				listener.subTask(name);
			}
			try {
				XBeeAddon.getFtpConnectionManager().download(name, new File(folder, name));
			} catch (IOException e) {
				errorMessage = "Error downloading " + name + ": " + e.getMessage();
				return false;
			}
			if (listener != null)
				listener.worked(1);
		}
		return modemFirmwareExists();
	}

	public List<File> getModemFirmwareFiles() {
		return listLocal("modem");
	}

	public List<File> getBootloaderFirmwareFiles() {
		return listLocal("modem_bootloader");
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the modem versions available locally or on the server, local ones first.
	 */
	public List<String> getAvailableVersions() {
		Set<String> versions = new LinkedHashSet<>();
		for (File file : getModemFirmwareFiles())
			versions.add(version(file.getName()));
		for (String name : XBeeAddon.getFtpConnectionManager().listFiles()) {
			if (matches(name))
				versions.add(version(name));
		}
		return new ArrayList<>(versions);
	}

	private List<File> listLocal(String folderName) {
		List<File> result = new ArrayList<>();
		File folder = getFolder(folderName);
		File[] files = folder == null ? null : folder.listFiles(File::isFile);
		if (files == null)
			return result;
		Arrays.sort(files);
		for (File file : files) {
			if (folderName.equals("modem_bootloader") || matches(file.getName()))
				result.add(file);
		}
		return result;
	}

	private boolean matches(String fileName) {
		if (firmware == null || firmware.getModemVersion() == null)
			return false;
		String name = baseName(fileName);
		String chosen = firmwareUpdater == null ? null : firmwareUpdater.getModemVersionName();
		if (chosen != null && !name.equals(chosen.startsWith(PREFIX) ? chosen : PREFIX + chosen))
			return false;
		String wanted = firmware.getModemVersion();
		wanted = wanted.startsWith(PREFIX) ? wanted : PREFIX + wanted;
		if (firmware.isModemVersionInRegexFormat()) {
			try {
				return name.matches(wanted);
			} catch (RuntimeException e) {
				return false;
			}
		}
		return name.equals(wanted);
	}

	private static String baseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	private static String version(String fileName) {
		return baseName(fileName).substring(PREFIX.length());
	}

	private File getFolder(String name) {
		if (firmware == null || firmware.getDefinitionFileLocation() == null)
			return null;
		File parent = new File(firmware.getDefinitionFileLocation()).getParentFile();
		return parent == null ? null : new File(parent, name);
	}
}
