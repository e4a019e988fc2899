/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): applies a configuration profile to
 * a local module: flashes the profile's firmware when its flash action asks for it (FirmwareUpdater, then the
 * module is found again on its port), restores defaults if asked, writes the profile's settings and the extra
 * ones (XBeeConfiguration), and formats the file system and uploads the profile's files if it has them.
 * Profile scripts and cellular modem firmware are not handled; such profiles fail with an explanation.
 */
package com.pelviza.xctung.xbee.operations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

public class ProfileUpdater extends AbstractFirmwareUpdater {

	protected XBeeDevice device;
	protected final XBeeProfile profile;
	private XBeeFirmware baseFirmware;
	private final List<AbstractXBeeSetting> extraSettings = new ArrayList<>();
	protected boolean firmwareUpdated;
	private volatile boolean stopped;

	public ProfileUpdater(XBeeDevice device, XBeeProfile profile, IOperationProgressListener listener) {
		super(listener);
		this.device = device;
		this.profile = profile;
	}

	/**
	 * Sets the firmware template matching the profile's firmware file, used when the profile carries no
	 * definition of its own.
	 */
	public void setBaseFirmware(XBeeFirmware baseFirmware) {
		this.baseFirmware = baseFirmware;
	}

	public void addExtraSettings(List<AbstractXBeeSetting> settings) {
		if (settings != null)
			extraSettings.addAll(settings);
	}

	/**
	 * Stops the update before its next step.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * @return Whether the firmware was flashed (also after a later step failed).
	 */
	public boolean firmwareUpdated() {
		return firmwareUpdated;
	}

	/**
	 * @return The module the profile was applied to (a new object after a firmware update).
	 */
	public XBeeDevice getXBeeDevice() {
		return device;
	}

	public boolean applyProfile() {
		if (listener != null)
			listener.startUpdate();
		if (device == null || profile == null)
			return fail("No module or profile given.");
		if (profile.hasPreScript() || profile.hasPreScriptCommand() || profile.hasPostScript() || profile.hasPostScriptCommand())
			return fail("The profile has scripts, which this library does not run.");
		XBeeFirmware firmware;
		try {
			firmware = profile.getXBeeFirmware();
		} catch (ParsingException e) {
			if (baseFirmware == null)
				return fail(e.getMessage());
			try {
				firmware = baseFirmware.cloneFirmware();
			} catch (CloneNotSupportedException e1) {
				return fail(e.getMessage());
			}
		}

		if (isFlashRequired(profile, firmware, device.getFirmwareVersion())) {
			if (profile.hasCellularModemFirmware())
				return fail("The profile has cellular modem firmware, which this library does not flash.");
			if (!updateFirmware(firmware))
				return false;
		}
		if (stopped)
			return fail("Profile update stopped.");

		if (profile.shouldResetSettings()) {
			task("Restoring default settings");
			XBeeSettingNoControl reset = new XBeeSettingNoControl("RE", "", "", "", null, null);
			reset.setCurrentValue(" ");
			String error = XBeeConfiguration.writeSetting(device, reset, listener);
			if (error != null)
				return fail(error);
			log("OK");
		}

		ArrayList<AbstractXBeeSetting> settings;
		try {
			settings = new ArrayList<>(XBeeProfile.getATSettingsFromProfile(profile, firmware));
		} catch (ParsingException e) {
			return fail(e.getMessage());
		}
		settings.addAll(extraSettings);
		if (!settings.isEmpty()) {
			task("Writing settings");
			if (listener != null)
				listener.beginTask("Writing settings", XBeeConfiguration.calculateSettingsTicks(device, settings, false));
			String error = XBeeConfiguration.writeSettings(device, settings, listener);
			if (error != null)
				return fail(error);
			log("OK");
		}
		if (stopped)
			return fail("Profile update stopped.");

		if (profile.shouldFormatFileSystem() || profile.hasFileSystem()) {
			String error = updateFileSystem();
			if (error != null)
				return fail(error);
		}
		if (listener != null)
			listener.finishUpdate();
		return true;
	}

	/**
	 * Flashes the firmware and finds the module again on its port.
	 */
	protected boolean updateFirmware(XBeeFirmware firmware) {
		if (!(device.getXBeeInterface() instanceof AbstractXBeeSerialPort))
			return fail("The module is not on a serial port.");
		AbstractXBeeSerialPort port = (AbstractXBeeSerialPort) device.getXBeeInterface();
		XBeeSerialPortParameters old = port.getPortParameters();
		FirmwareUpdater updater = new FirmwareUpdater(device, port.getPort(), firmware, listener);
		updater.setModemVersionName(profile.hasCellularModemFirmware() ? profile.getModemVersionName() : null);
		if (!updater.updateLocalFirmware(false, true)) {
			errorMessage = updater.getErrorMessage();
			return false;
		}
		firmwareUpdated = true;
		task("Discovering the module");
		List<String> ports = new ArrayList<>();
		ports.add(port.getPort());
		List<XBeeDevice> found = new XBeeDeviceDiscovery(ports,
				new int[] {firmware.getSerialBaudRate(), old.baudrate}, new int[] {firmware.getSerialDataBits(), old.dataBits},
				new int[] {firmware.getSerialParity(), old.parity}, new int[] {firmware.getSerialStopBits(), old.stopBits},
				new int[] {old.flowControl}, listener).discoverDevices();
		if (found.isEmpty())
			return fail("The module was not found after the firmware update.");
		device = found.get(0);
		log("OK");
		return true;
	}

	/**
	 * Formats the file system if asked and uploads the profile's files.
	 * 
	 * @return {@code null} on success, otherwise the error text.
	 */
	protected String updateFileSystem() {
		task("Updating the file system");
		FileSystemManagerAPI fileSystem = new FileSystemManagerAPI(device);
		if (!fileSystem.open())
			return "Cannot open the file system: " + fileSystem.getErrorMessage();
		try {
			if (profile.shouldFormatFileSystem() && !fileSystem.formatFS())
				return "Cannot format the file system: " + fileSystem.getErrorMessage();
			if (!profile.hasFileSystem())
				return null;
			Path root = new File(profile.getAttachedFileSystemPath()).toPath();
			List<Path> files;
			try (Stream<Path> walk = Files.walk(root)) {
				files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			} catch (IOException e) {
				return "Cannot read the profile's file system folder: " + e.getMessage();
			}
			List<String> secureFiles = profile.getFileSystemSecureFiles();
			for (Path file : files) {
				String relative = root.relativize(file).toString().replace('\\', '/');
				String remoteDirectory = AbstractFileSystemManager.getParentPath(AbstractFileSystemManager.ROOT_DIRECTORY + "/" + relative);
				if (!remoteDirectory.equals(AbstractFileSystemManager.ROOT_DIRECTORY))
					fileSystem.makeDirectory(remoteDirectory);
				boolean secure = secureFiles != null && secureFiles.contains(relative);
				if (!fileSystem.putFile(file.toString(), AbstractFileSystemManager.ROOT_DIRECTORY + "/" + relative, secure, null))
					return "Cannot upload " + relative + ": " + fileSystem.getErrorMessage();
			}
			log("OK");
			return null;
		} finally {
			fileSystem.close();
		}
	}
}
