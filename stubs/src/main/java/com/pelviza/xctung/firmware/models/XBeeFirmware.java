/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A firmware definition read from the radio_firmwares folder: identity (hardware and firmware versions, product,
 * function set), serial defaults, attached files, and (filled on demand by XMLFirmwareParser) its categories,
 * settings and their dependencies. Equal by definition file name and versions; a clone equals its original.
 */
package com.pelviza.xctung.firmware.models;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

public class XBeeFirmware {

	private final String definitionFileLocation;
	private String hardwareVersion;
	private String firmwareVersion;
	private String protocol;
	private String productName;
	private String function;
	private String compatibilityNumber;
	private String region;
	private String gatingVersion;
	private String minXbeeStudioVersion;
	private String modemVersion;
	private boolean modemVersionInRegexFormat;
	private boolean regulatory;
	private int serialBaudRate = 9600;
	private int serialDataBits = 8;
	private int serialParity = 0;
	private int serialStopBits = 1;
	private String bootloaderVersion;
	private String releaseNotesFile;
	private List<String> firmwareBinaries = new ArrayList<>();
	private Map<XBee3BootloaderType, String> bootloaderFiles = new EnumMap<>(XBee3BootloaderType.class);
	private Map<String, ModemVersionNote> modemVersionNotes = new LinkedHashMap<>();

	private List<XBeeCategory> categories = new ArrayList<>();
	private LinkedHashMap<String, AbstractXBeeSetting> settings = new LinkedHashMap<>();
	private boolean initialized;
	private boolean hasCloudInfo;

	/**
	 * @param definitionFileLocation Path of the definition file, as {@code new File(firmwaresDir, rel).getPath()}.
	 */
	public XBeeFirmware(String definitionFileLocation) {
		this.definitionFileLocation = definitionFileLocation;
	}

	/**
	 * Reads the categories and settings of the definition file, once. After a failure the firmware stays as it
	 * was, without contents.
	 */
	public void fillContents() throws ParsingException {
		if (initialized)
			return;
		XMLFirmwareParser.fillContents(this);
	}

	/**
	 * Called by the parser with the contents it read.
	 */
	public void setContents(List<XBeeCategory> categories) {
		this.categories = new ArrayList<>(categories);
		settings = new LinkedHashMap<>();
		for (XBeeCategory category : categories)
			collectSettings(category);
		initialized = true;
	}

	private void collectSettings(XBeeCategory category) {
		for (AbstractXBeeSetting setting : category.getSettings())
			settings.put(setting.getATCommand().toUpperCase(), setting);
		for (XBeeCategory child : category.getCategories())
			collectSettings(child);
	}

	private void ensureContents() {
		if (initialized)
			return;
		try {
			fillContents();
		} catch (ParsingException e) {
			// Left without contents; callers see no settings.
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * @return The setting of the AT command, or {@code null} if the firmware has none.
	 */
	public AbstractXBeeSetting getAtSetting(String atCommand) {
		if (atCommand == null)
			return null;
		ensureContents();
		return settings.get(atCommand.toUpperCase());
	}

	public ArrayList<AbstractXBeeSetting> getAtSettings() {
		ensureContents();
		return new ArrayList<>(settings.values());
	}

	public List<XBeeCategory> getCategories() {
		ensureContents();
		return categories;
	}

	/**
	 * @return The AT commands of the settings whose requirements name the given one.
	 */
	public List<String> getDependencies(String atCommand) {
		if (atCommand == null)
			return Collections.emptyList();
		ensureContents();
		List<String> dependents = new ArrayList<>();
		for (AbstractXBeeSetting setting : settings.values())
			for (AbstractXBeeSetting.Requirement requirement : setting.getRequirements())
				if (requirement.getATCommand().equalsIgnoreCase(atCommand) && !dependents.contains(setting.getATCommand()))
					dependents.add(setting.getATCommand());
		return dependents;
	}

	/**
	 * Takes the name and group a cloud descriptor gives the setting of the AT command.
	 */
	public void updateSetting(String atCommand, String name, String group, boolean state) {
		AbstractXBeeSetting setting = getAtSetting(atCommand);
		if (setting != null)
			setting.updateInfo(name, group, state);
	}

	public boolean hasCloudInfo() {
		return hasCloudInfo;
	}

	public void setHasCloudInfo(boolean hasCloudInfo) {
		this.hasCloudInfo = hasCloudInfo;
	}

	/**
	 * @return A deep copy with its own categories and settings; it equals this firmware.
	 */
	public XBeeFirmware cloneFirmware() throws CloneNotSupportedException {
		XBeeFirmware copy = new XBeeFirmware(definitionFileLocation);
		copy.hardwareVersion = hardwareVersion;
		copy.firmwareVersion = firmwareVersion;
		copy.protocol = protocol;
		copy.productName = productName;
		copy.function = function;
		copy.compatibilityNumber = compatibilityNumber;
		copy.region = region;
		copy.gatingVersion = gatingVersion;
		copy.minXbeeStudioVersion = minXbeeStudioVersion;
		copy.modemVersion = modemVersion;
		copy.modemVersionInRegexFormat = modemVersionInRegexFormat;
		copy.regulatory = regulatory;
		copy.serialBaudRate = serialBaudRate;
		copy.serialDataBits = serialDataBits;
		copy.serialParity = serialParity;
		copy.serialStopBits = serialStopBits;
		copy.bootloaderVersion = bootloaderVersion;
		copy.releaseNotesFile = releaseNotesFile;
		copy.firmwareBinaries = new ArrayList<>(firmwareBinaries);
		copy.bootloaderFiles = new EnumMap<>(XBee3BootloaderType.class);
		copy.bootloaderFiles.putAll(bootloaderFiles);
		copy.modemVersionNotes = new LinkedHashMap<>(modemVersionNotes);
		copy.hasCloudInfo = hasCloudInfo;
		if (initialized) {
			List<XBeeCategory> copiedCategories = new ArrayList<>();
			for (XBeeCategory category : categories)
				copiedCategories.add(copyCategory(category, null, copy));
			copy.setContents(copiedCategories);
		}
		return copy;
	}

	private static XBeeCategory copyCategory(XBeeCategory category, XBeeCategory parent, XBeeFirmware owner)
			throws CloneNotSupportedException {
		XBeeCategory copy = new XBeeCategory(category.getName(), category.getDescription(), parent);
		copy.setVisible(category.isVisible());
		for (AbstractXBeeSetting setting : category.getSettings())
			copy.getSettings().add(setting.cloneSetting(copy, owner));
		for (XBeeCategory child : category.getCategories())
			copy.getCategories().add(copyCategory(child, copy, owner));
		return copy;
	}

	private File getDefinitionFolder() {
		return new File(definitionFileLocation).getParentFile();
	}

	private String resolve(String fileName) {
		if (fileName == null)
			return null;
		File folder = getDefinitionFolder();
		return folder == null ? fileName : new File(folder, fileName).getPath();
	}

	public String getDefinitionFileLocation() {
		return definitionFileLocation;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * @return The protocol name of the definition (an XBeeProtocol constant name).
	 */
	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getCompatibilityNumber() {
		return compatibilityNumber;
	}

	public void setCompatibilityNumber(String compatibilityNumber) {
		this.compatibilityNumber = compatibilityNumber;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getGatingVersion() {
		return gatingVersion;
	}

	public void setGatingVersion(String gatingVersion) {
		this.gatingVersion = gatingVersion;
	}

	public String getMinXbeeStudioVersion() {
		return minXbeeStudioVersion;
	}

	public void setMinXbeeStudioVersion(String minXbeeStudioVersion) {
		this.minXbeeStudioVersion = minXbeeStudioVersion;
	}

	public String getModemVersion() {
		return modemVersion;
	}

	public boolean isModemVersionInRegexFormat() {
		return modemVersionInRegexFormat;
	}

	public void setModemVersion(String modemVersion, boolean regexFormat) {
		this.modemVersion = modemVersion;
		this.modemVersionInRegexFormat = regexFormat;
	}

	public boolean hasModemVersionNotes() {
		return !modemVersionNotes.isEmpty();
	}

	public ModemVersionNote getModemVersionNote(String modemVersion) {
		return modemVersion == null ? null : modemVersionNotes.get(modemVersion);
	}

	public void addModemVersionNote(String modemVersion, ModemVersionNote note) {
		modemVersionNotes.put(modemVersion, note);
	}

	public boolean isRegulatory() {
		return regulatory;
	}

	public void setRegulatory(boolean regulatory) {
		this.regulatory = regulatory;
	}

	/**
	 * @return The baud rate the BD setting's current value selects (a BD beyond the table is the rate itself),
	 *         else the definition's serial baud rate.
	 */
	public int getSerialBaudRate() {
		int[] rates = { 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600 };
		int bd = serialSetting("BD");
		return bd < 0 ? serialBaudRate : bd < rates.length ? rates[bd] : bd;
	}

	public int getSerialDataBits() {
		return serialDataBits;
	}

	/**
	 * @return The parity (as the serial port numbers it) of the NB setting's current value, else the definition's.
	 */
	public int getSerialParity() {
		// NB 0 none, 1 even, 2 odd, 3 mark.
		int[] parities = { 0, 2, 1, 3 };
		int nb = serialSetting("NB");
		return nb < 0 || nb >= parities.length ? serialParity : parities[nb];
	}

	/**
	 * @return The stop bits of the SB setting's current value (0 one, 1 two), else the definition's.
	 */
	public int getSerialStopBits() {
		int sb = serialSetting("SB");
		return sb < 0 ? serialStopBits : sb + 1;
	}

	/**
	 * @return The current value of a serial setting of the loaded contents, -1 when there is none.
	 */
	private int serialSetting(String atCommand) {
		AbstractXBeeSetting setting = initialized ? settings.get(atCommand) : null;
		try {
			return setting == null || setting.getCurrentValue() == null ? -1 : Integer.parseInt(setting.getCurrentValue().trim(), 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setSerialParameters(int baudRate, int dataBits, int parity, int stopBits) {
		serialBaudRate = baudRate;
		serialDataBits = dataBits;
		serialParity = parity;
		serialStopBits = stopBits;
	}

	public String getBootloaderVersion() {
		return bootloaderVersion;
	}

	public void setBootloaderVersion(String bootloaderVersion) {
		this.bootloaderVersion = bootloaderVersion;
	}

	public void setBootloaderFile(XBee3BootloaderType type, String fileName) {
		bootloaderFiles.put(type, fileName);
	}

	/**
	 * @return The bootloader file name for the type, or {@code null} if the definition names none.
	 */
	public String getBootloaderFileName(XBee3BootloaderType type) {
		return bootloaderFiles.get(type == null ? XBee3BootloaderType.STANDARD : type);
	}

	/**
	 * @return The bootloader file path (beside the definition) for the type, or {@code null}.
	 */
	public String getBootloaderFilePath(XBee3BootloaderType type) {
		return resolve(getBootloaderFileName(type));
	}

	public void addFirmwareBinary(String fileName) {
		firmwareBinaries.add(fileName);
	}

	/**
	 * @return The paths of the firmware images (beside the definition file).
	 */
	public List<String> getFirmwareBinariesPaths() {
		List<String> paths = new ArrayList<>();
		for (String binary : firmwareBinaries)
			paths.add(resolve(binary));
		return paths;
	}

	public void setReleaseNotesFile(String releaseNotesFile) {
		this.releaseNotesFile = releaseNotesFile;
	}

	public String getReleaseNotesFilePath() {
		return resolve(releaseNotesFile);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XBeeFirmware))
			return false;
		XBeeFirmware other = (XBeeFirmware) obj;
		return Objects.equals(normalize(definitionFileLocation), normalize(other.definitionFileLocation))
				&& Objects.equals(lower(hardwareVersion), lower(other.hardwareVersion))
				&& Objects.equals(lower(firmwareVersion), lower(other.firmwareVersion));
	}

	@Override
	public int hashCode() {
		return Objects.hash(normalize(definitionFileLocation), lower(hardwareVersion), lower(firmwareVersion));
	}

	/**
	 * The definition's file name: a profile carries a copy of the same definition in a folder of its own.
	 */
	private static String normalize(String path) {
		return path == null ? null : new File(path.replace("\\", "/")).getName();
	}

	private static String lower(String text) {
		return text == null ? null : text.toLowerCase();
	}

	@Override
	public String toString() {
		return String.format("%s %s (HW %s, FW %s)", productName, function, hardwareVersion, firmwareVersion);
	}
}
