/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A configuration profile: the firmware definition it is for (path relative to radio_firmwares), AT values, flash
 * action, reset/format flags, scripts and attached files. Read and written by the profile parsers and ZIPProfileWriter.
 */
package com.pelviza.xctung.firmware.models;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

public class XBeeProfile {

	// With the process id, so that programs started in the same second keep temporary folders of their own.
	public static final String DATE_SUFFIX = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_"
			+ ProcessHandle.current().pid();

	/**
	 * Folder where ZIPProfileParser.parseProfile(String) extracts a profile.
	 */
	public static final File PROFILE_TEMP_DIR_LOAD = new File(System.getProperty("java.io.tmpdir"),
			"xstudio/profile_load_" + DATE_SUFFIX);

	/**
	 * Folder, inside an extracted profile, holding the definition and the radio files.
	 */
	public static final String RADIO_FW_FOLDER = "radio_fw";

	/**
	 * Folder of the radio firmwares, used when a profile carries no definition of its own.
	 */
	public static final String FIRMWARES_FOLDER = "radio_firmwares";

	private final String firmwareFile;
	private int profileVersion = 1;
	private String description;
	private String profileFilePath;
	private File baseFolder;
	private XBeeFirmware xbeeFirmware;
	private FlashFirmwareAction flashRadioFirmwareAction = FlashFirmwareAction.DONT_FLASH;
	private boolean shouldResetSettings;
	private boolean shouldFormatFileSystem;
	private final LinkedHashMap<String, XBeeProfileSetting> atSettings = new LinkedHashMap<>();
	private List<String> attachedFirmwareBinariesPaths = new ArrayList<>();
	private String attachedBootloaderPath;
	private List<String> attachedModemFirmwarePaths = new ArrayList<>();
	private List<String> attachedModemBootloaderPaths = new ArrayList<>();
	private String modemVersionName;
	private String attachedFileSystemPath;
	private List<String> fileSystemSecureFiles = new ArrayList<>();
	private String attachedRemoteFileSystemPath;
	private String preScriptCommand;
	private String preScriptTimeout;
	private String attachedPreScriptPath;
	private String postScriptCommand;
	private String postScriptTimeout;
	private String attachedPostScriptPath;

	/**
	 * @param firmwareFile Firmware definition path relative to the firmwares folder (e.g. "xb3/zigbee_1012.xml").
	 */
	public XBeeProfile(String firmwareFile) {
		this.firmwareFile = firmwareFile;
	}

	/**
	 * @return The firmware's settings with the profile's values applied (those the profile configures).
	 */
	public static List<AbstractXBeeSetting> getATSettingsFromProfile(XBeeProfile profile, XBeeFirmware firmware)
			throws ParsingException {
		if (profile == null || firmware == null)
			throw new ParsingException("No profile or firmware to read the settings from");
		firmware.fillContents();
		List<AbstractXBeeSetting> settings = new ArrayList<>();
		for (XBeeProfileSetting profileSetting : profile.getATSettings()) {
			AbstractXBeeSetting setting = firmware.getAtSetting(profileSetting.getATCommand());
			if (setting == null)
				continue;
			setting.setCustomDefault(profileSetting.isCustomDefault());
			setting.setNumberOfNetworks(Math.max(setting.getNumberOfNetworks(), profileSetting.getValues().size()));
			profileSetting.getValues().forEach((networkId, value) -> setting.setCurrentValue(value, networkId));
			settings.add(setting);
		}
		return settings;
	}

	/**
	 * @return The firmware the profile is for: the one set, else the definition the profile carries, else the one
	 *         in the radio_firmwares folder of the working directory.
	 */
	public XBeeFirmware getXBeeFirmware() throws ParsingException {
		if (xbeeFirmware != null)
			return xbeeFirmware;
		File definition = baseFolder == null ? null : new File(new File(baseFolder, RADIO_FW_FOLDER), firmwareFile);
		if (definition == null || !definition.isFile())
			definition = new File(FIRMWARES_FOLDER, firmwareFile);
		if (!definition.isFile())
			throw new ParsingException("The profile's firmware definition was not found: " + firmwareFile);
		xbeeFirmware = XMLFirmwareParser.getFirmwareFromFile(definition);
		return xbeeFirmware;
	}

	public void setXBeeFirmware(XBeeFirmware xbeeFirmware) {
		this.xbeeFirmware = xbeeFirmware;
	}

	public String getFirmwareFile() {
		return firmwareFile;
	}

	public int getProfileVersion() {
		return profileVersion;
	}

	public void setProfileVersion(int profileVersion) {
		this.profileVersion = profileVersion;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProfileFilePath() {
		return profileFilePath;
	}

	public void setProfileFilePath(String profileFilePath) {
		this.profileFilePath = profileFilePath;
	}

	/**
	 * @param baseFolder Folder the profile was read or extracted into; its radio_fw folder holds the definition.
	 */
	public void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder;
	}

	public void addATSetting(XBeeProfileSetting setting) {
		atSettings.put(setting.getATCommand().toUpperCase(), setting);
	}

	public XBeeProfileSetting getATSetting(String atCommand) {
		return atCommand == null ? null : atSettings.get(atCommand.toUpperCase());
	}

	public List<XBeeProfileSetting> getATSettings() {
		return new ArrayList<>(atSettings.values());
	}

	public FlashFirmwareAction getFlashRadioFirmwareAction() {
		return flashRadioFirmwareAction;
	}

	public void setFlashRadioFirmwareAction(FlashFirmwareAction action) {
		this.flashRadioFirmwareAction = action == null ? FlashFirmwareAction.DONT_FLASH : action;
	}

	public boolean shouldResetSettings() {
		return shouldResetSettings;
	}

	public void setShouldResetSettings(boolean shouldResetSettings) {
		this.shouldResetSettings = shouldResetSettings;
	}

	public boolean shouldFormatFileSystem() {
		return shouldFormatFileSystem;
	}

	public void setShouldFormatFileSystem(boolean shouldFormatFileSystem) {
		this.shouldFormatFileSystem = shouldFormatFileSystem;
	}

	public boolean hasFirmwareBinaries() {
		return !attachedFirmwareBinariesPaths.isEmpty();
	}

	public List<String> getAttachedFirmwareBinariesPaths() {
		return attachedFirmwareBinariesPaths;
	}

	public void setAttachedFirmwareBinariesPaths(List<String> paths) {
		attachedFirmwareBinariesPaths = paths == null ? new ArrayList<>() : new ArrayList<>(paths);
	}

	public boolean hasBootloader() {
		return !isEmpty(attachedBootloaderPath);
	}

	public String getAttachedBootloaderPath() {
		return attachedBootloaderPath;
	}

	public void setAttachedBootloaderPath(String path) {
		attachedBootloaderPath = path;
	}

	public boolean hasCellularModemFirmware() {
		return !attachedModemFirmwarePaths.isEmpty();
	}

	public List<String> getAttachedModemFirmwarePaths() {
		return attachedModemFirmwarePaths;
	}

	public void setAttachedModemFirmwarePaths(ArrayList<String> paths) {
		attachedModemFirmwarePaths = paths == null ? new ArrayList<>() : new ArrayList<>(paths);
	}

	public boolean hasCellularModemBootloader() {
		return !attachedModemBootloaderPaths.isEmpty();
	}

	public List<String> getAttachedModemBootloaderPaths() {
		return attachedModemBootloaderPaths;
	}

	public void setAttachedModemBootloaderPaths(ArrayList<String> paths) {
		attachedModemBootloaderPaths = paths == null ? new ArrayList<>() : new ArrayList<>(paths);
	}

	public String getModemVersionName() {
		return modemVersionName;
	}

	public void setModemVersionName(String modemVersionName) {
		this.modemVersionName = modemVersionName;
	}

	public boolean hasFileSystem() {
		return !isEmpty(attachedFileSystemPath);
	}

	public String getAttachedFileSystemPath() {
		return attachedFileSystemPath;
	}

	public void setAttachedFileSystemPath(String path) {
		attachedFileSystemPath = path;
	}

	public boolean hasFileSystemSecureFiles() {
		return !fileSystemSecureFiles.isEmpty();
	}

	public List<String> getFileSystemSecureFiles() {
		return fileSystemSecureFiles;
	}

	public void setFileSystemSecureFiles(List<String> files) {
		fileSystemSecureFiles = files == null ? new ArrayList<>() : new ArrayList<>(files);
	}

	public boolean hasRemoteFileSystem() {
		return !isEmpty(attachedRemoteFileSystemPath);
	}

	public String getAttachedRemoteFileSystemPath() {
		return attachedRemoteFileSystemPath;
	}

	public void setAttachedRemoteFileSystemPath(String path) {
		attachedRemoteFileSystemPath = path;
	}

	public boolean hasPreScriptCommand() {
		return !isEmpty(preScriptCommand);
	}

	public String getPreScriptCommand() {
		return preScriptCommand;
	}

	public void setPreScriptCommand(String command) {
		preScriptCommand = command;
	}

	public String getPreScriptTimeout() {
		return preScriptTimeout;
	}

	public void setPreScriptTimeout(String timeout) {
		preScriptTimeout = timeout;
	}

	public boolean hasPreScript() {
		return !isEmpty(attachedPreScriptPath);
	}

	public String getAttachedPreScriptPath() {
		return attachedPreScriptPath;
	}

	public void setAttachedPreScriptPath(String path) {
		attachedPreScriptPath = path;
	}

	public boolean hasPostScriptCommand() {
		return !isEmpty(postScriptCommand);
	}

	public String getPostScriptCommand() {
		return postScriptCommand;
	}

	public void setPostScriptCommand(String command) {
		postScriptCommand = command;
	}

	public String getPostScriptTimeout() {
		return postScriptTimeout;
	}

	public void setPostScriptTimeout(String timeout) {
		postScriptTimeout = timeout;
	}

	public boolean hasPostScript() {
		return !isEmpty(attachedPostScriptPath);
	}

	public String getAttachedPostScriptPath() {
		return attachedPostScriptPath;
	}

	public void setAttachedPostScriptPath(String path) {
		attachedPostScriptPath = path;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}
}
