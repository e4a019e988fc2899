package com.pelviza.xstudio.app.models.metaprofile;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents a XStudio Quick Setup MetaProfile.
 * 
 */
@XmlRootElement(name = "metaprofile")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSMetaProfile {

	// Constants.
	private static final String REGEX_IMG_HTML = "(<img.*src=\\\")([^\"]+)(\\\".*\\/>)";
	/**
	 * AT command that getNewNodeId compares case-insensitively against configuration and role
	 * settings to find the new node identifier.
	 */
	private static final String AT_NODE_ID = "NI";

	// Variables.
	@XmlElement(name = "id")
	private String id;

	@XmlElement(name = "title")
	private String title;

	@XmlElement(name = "icon")
	private String iconPath;

	@XmlElement(name = "short_description")
	private String shortDescription;

	@XmlElement(name = "full_description")
	private String fullDescription;

	@XmlElement(name = "min_devices")
	private String minDevices;

	@XmlElement(name = "max_devices")
	private String maxDevices;

	@XmlElementWrapper(name = "roles")
	@XmlElement(name = "role")
	private List<QSRole> roles = new ArrayList<>();

	@XmlElementWrapper(name = "configurations")
	@XmlElement(name = "configuration")
	private List<QSConfiguration> configurations = new ArrayList<>();

	@XmlElement(name = "post_instructions")
	private String postInstructions = null;

	@XmlElementWrapper(name = "post_actions")
	@XmlElement(name = "post_action")
	private List<QSPostAction> postActions = new ArrayList<>();

	/**
	 * Stays "." until loadProfile replaces it with the directory of the loaded XML file; every
	 * icon, profile and HTML image path is resolved against it.
	 */
	private String parentPath = ".";
	private String profilePath;

	/**
	 * Cache keyed by absolute profile path. Only profiles whose firmware was found are stored, so
	 * a profile with unknown firmware is parsed again on every lookup.
	 */
	private HashMap<String, XBeeFirmware> parsedFirmware = new HashMap<>();

	/**
	 * Creates an empty meta-profile.
	 * <p><b><i>Note:</i></b>used by JAXB</p>.
	 */
	QSMetaProfile() {

	}

	/**
	 * Returns the identifier of the meta profile.
	 * 
	 * @return The identifier of the meta profile.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Returns the title of the meta profile.
	 * 
	 * @return The title of the meta profile.
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns the absolute path of the icon that represents the meta profile.
	 * 
	 * @return The absolute path of the icon that represents the meta profile.
	 * 
	 */
	public String getIconPath() {
		// Example: parentPath "/qs/demo" and icon "icon.png" give "/qs/demo/icon.png" with a Unix
		// separator.
		return parentPath + File.separator + iconPath;
	}

	/**
	 * Returns the short description.
	 * 
	 * @return The short description.
	 */
	public String getShortDescription() {
		return this.shortDescription;
	}

	/**
	 * Returns the full description.
	 * 
	 * @return The full description.
	 */
	public String getFullDescription() {
		return normalizeHtml(this.fullDescription);
	}

	/**
	 * Returns the minimum devices property.
	 * 
	 * @return The minimum number of devices.
	 */
	public int getMinDevices() {
		// Integer.parseInt throws NumberFormatException for null too, so a missing or non-numeric
		// min_devices element both yield 0.
		try {
			return Integer.parseInt(this.minDevices);

		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns the maximum devices property.
	 * 
	 * @return The maximum number of devices.
	 */
	public int getMaxDevices() {
		// A missing or non-numeric max_devices yields -1, the same sentinel QSRole uses for an
		// unbounded device count.
		try {
			return Integer.parseInt(this.maxDevices);

		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Returns the list of metaprofile roles.
	 * 
	 * @return The list of metaprofile roles.
	 */
	public List<QSRole> getRoles() {
		return this.roles;
	}

	/**
	 * Checks whether the metaprofile has firmware setting configurations.
	 * 
	 * @return {@code true} if the metaprofile has firmware setting
	 *         configurations, {@code false} otherwise.
	 * 
	 * @see QSConfiguration
	 * @see #getConfigurations()
	 */
	public boolean hasConfigurations() {
		return !this.configurations.isEmpty();
	}

	/**
	 * Returns the firmware setting configurations.
	 * 
	 * @return The firmware setting configurations. {@code null} if the
	 *         metaprofile does not have firmware settings configurations.
	 * 
	 * @see QSConfiguration
	 * @see #hasConfigurations()
	 */
	public List<QSConfiguration> getConfigurations() {
		return configurations;
	}

	/**
	 * Returns the configuration with the given identifier.
	 * 
	 * @param id The identifier of the configuration.
	 * 
	 * @return The configuration matching the given identifier. {@code null} if
	 *         there is none.
	 */
	public QSConfiguration getConfiguration(String id) {
		if (configurations == null)
			return null;
		for (QSConfiguration config : configurations)
			if (config.getId().equals(id))
				return config;
		return null;
	}

	/**
	 * Returns the XBee device post instructions.
	 * 
	 * @return The XBee device post instructions.
	 */
	public String getPostInstructions() {
		return normalizeHtml(postInstructions);
	}

	/**
	 * Checks whether this metaprofile has any post action specified.
	 * 
	 * @return {@code true} if the metaprofile has post action, {@code false}
	 *         otherwise.
	 */
	public boolean hasPostActions() {
		return postActions == null || postActions.isEmpty() ? false : true;
	}

	/**
	 * Returns the list of post actions.
	 * 
	 * @return The list of post actions.
	 */
	public List<QSPostAction> getPostActions() {
		return postActions;
	}

	/**
	 * Returns the parent path of the meta profile.
	 * 
	 * @return The parent path of the meta profile.
	 */
	public String getParentPath() {
		return parentPath;
	}

	/**
	 * Returns the path of the profile.
	 * 
	 * @return The path of the profile.
	 */
	public String getProfilePath() {
		return profilePath;
	}

	/**
	 * Returns if the metaprofile contains a role that is compatible with the
	 * given XBee device.
	 * 
	 * @param device The XBee device to check if compatible.
	 * 
	 * @return {@code true} if metaprofile contains a compatible role with the
	 *         given XBee device, {@code false} otherwise.
	 */
	public boolean isDeviceCompatible(DigiDevice device) {
		if (roles == null || roles.isEmpty())
			return false;
		for (QSRole role : roles) {
			if (role.isDeviceCompatible(device))
				return true;
		}
		return false;
	}

	/**
	 * Resets the variables of the metaprofile to its initial values to be able
	 * to apply it again with different devices.
	 */
	public void resetMetaProfile() {
		// Devices and per-device targets are cleared first; each configuration is reset
		// afterwards.
		resetCurrentDevices();
		if (configurations != null)
			for (QSConfiguration config : configurations)
				config.resetConfiguration();
	}

	/**
	 * Resets the current devices of all roles in this metaprofile.
	 */
	public void resetCurrentDevices() {
		if (roles == null)
			return;
		for (QSRole role : roles) {
			role.resetCurrentDevices();
		}
		// Individual targets and values refer to the devices just removed from the roles, so they
		// are dropped here as well.
		for (QSConfiguration config : configurations) {
			if (config.useIndividualTargets())
				config.clearIndividualTargets();
			if (config.useIndividualValues())
				config.clearIndividualValues();
		}
	}

	/**
	 * Increments the starting index of all roles in this metaprofile according
	 * to the current number of devices.
	 */
	public void incrementIndexes() {
		if (roles == null)
			return;
		for (QSRole role : roles) {
			// Example: starting index 1 with 3 current devices becomes 4, so the next batch
			// continues the numbering. Call this before the current devices are reset, because it
			// reads their count.
			role.startingIndexProperty().set(
					role.startingIndexProperty().get()
							+ role.getCurrentDevices().size());
		}
	}

	/**
	 * Resolves the new identifier (node ID) of the given device according to
	 * its current role and configurations/settings.
	 * 
	 * @param role The current role of the device.
	 * @param device The XBee device to obtain the new node identifier.
	 * 
	 * @return The new identifier of the XBee device. {@code null} if no node ID
	 *         to change to {@code device}.
	 */
	public String getNewNodeId(QSRole role, DigiDevice device) {
		// Obtain the new node ID of the device according to the metaprofile
		// configurations.
		if (hasConfigurations()) {
			// Configurations take precedence over role settings. The first one that is enabled,
			// has a value if optional, fits the device and targets the node ID wins.
			for (QSConfiguration config : configurations) {
				if (!config.isEnabled()
						|| (config.isOptional() && !config.hasCurrentValue()))
					continue;
				if (!config.isDeviceCompatible(role, device))
					continue;
				if (!config.getAtCommand().equalsIgnoreCase(AT_NODE_ID))
					continue;
				return formatSettingValue(config.getCurrentValue(), role, device);
			}
		}
		// Obtain the new node ID of the device according to the role
		// settings if no configuration applies.
		if (role.getCurrentDevices().contains(device) && role.hasSettings()) {
			// Role settings apply only to devices already assigned to this role; the first node ID
			// setting wins.
			for (QSSetting setting : role.getSettings()) {
				if (!setting.getAtCommand().equalsIgnoreCase(AT_NODE_ID))
					continue;
				return formatSettingValue(setting.getValue(), role, device);
			}
		}
		return null;
	}

	/**
	 * Formats the {@code value} with the index (if any) of the given device
	 * inside its corresponding role.
	 * 
	 * @param value The value to format with the device index.
	 * @param role The current role of the device.
	 * @param device The XBee device to check the index.
	 * 
	 * @return The new value formatted with the device index.
	 */
	public String formatSettingValue(String value, QSRole role,
			DigiDevice device) {
		// The value must not be null. Example: "Sensor {index}" with starting index 5 and the
		// device at position 2 gives "Sensor 7". A device outside the role keeps the placeholder
		// unchanged.
		if (value.contains(QSSetting.PATTERN_INDEX)) {
			int index = role.getCurrentDevices().indexOf(device);
			if (index != -1) {
				int startingIndex = role.startingIndexProperty().get();
				return value.replace(QSSetting.PATTERN_INDEX,
						String.valueOf(startingIndex + index));
			}
		}
		return value;
	}

	/**
	 * Retrieve the list of all current devices in the metaprofile. Including
	 * all roles.
	 * 
	 * @return The complete list of current devices of the metaprofile.
	 */
	public List<DigiDevice> getCurrentDevices() {
		List<DigiDevice> devices = new ArrayList<>();
		// Devices are concatenated in role order.
		for (QSRole role : roles)
			devices.addAll(role.getCurrentDevices());
		return devices;
	}

	/**
	 * Returns the {@link AbstractXBeeSetting} element that belongs to any of
	 * the profiles in the metaprofile and matches the given AT Command.
	 *
	 * @param atCommand The AT Command of the settings element.
	 *
	 * @return The {@link AbstractXBeeSetting} element matching the AT Command.
	 *         {@code null} if the given AT Command is not found in the profiles
	 *         of the metaprofiles.
	 */
	public AbstractXBeeSetting getXBeeSetting(String atCommand) {
		// Profiles from all roles are searched in role order, and duplicates are possible. The
		// first firmware that defines the AT command wins.
		List<String> profiles = new ArrayList<>();
		for (QSRole role : roles)
			profiles.addAll(role.getProfiles());
		for (String profile : profiles) {
			// First, check if we have the parsed firmware for this profile.
			if (parsedFirmware.containsKey(profile)) {
				AbstractXBeeSetting setting = getXBeeSetting(atCommand,
						parsedFirmware.get(profile));
				if (setting != null)
					return setting;
				continue;
			}

			// Otherwise, parse the profile to obtain the  firmware.
			File tempProfileFile = new File(XStudioAddon.PROFILE_TEMP_DIR
					+ File.separator + System.currentTimeMillis());
			// The temporary extraction target is named after the current time in milliseconds. A
			// profile that fails to parse is skipped.
			try {
				XBeeProfile parsedProfile = ZIPProfileParser.parseProfile(
						profile, tempProfileFile);
				XBeeFirmware firmware = XStudioAddon.getResourcesManager()
						.getXBeeFirmwaresManager()
						.getXBeeFirmware(parsedProfile.getFirmwareFile());
				if (firmware == null)
					continue;
				// Contents are filled before caching, so cached firmware can be searched directly.
				firmware.fillContents();
				// Store the already parsed firmware to speed up the parsing.
				parsedFirmware.put(profile, firmware);
				AbstractXBeeSetting setting = getXBeeSetting(atCommand,
						firmware);
				if (setting == null)
					continue;
				return setting;
			} catch (ParsingException e) {
			}
		}
		return null;
	}

	/**
	 * Returns the {@link AbstractXBeeSetting} element that belongs to the
	 * instance of the {@link XBeeFirmware} class and matches the given AT
	 * Command.
	 *
	 * @param atCommand The AT Command of the settings element.
	 * 
	 * @param firmware The firmware to search the AT setting.
	 *
	 * @return The {@link AbstractXBeeSetting} element matching the AT Command.
	 *         {@code null} if the given AT Command is not found in the given
	 *         firmware.
	 */
	private AbstractXBeeSetting getXBeeSetting(String atCommand,
			XBeeFirmware firmware) {
		AbstractXBeeSetting setting = firmware.getAtSetting(atCommand);
		if (setting != null)
			return setting;
		return null;
	}

	/**
	 * Normalizes all resource paths in the HTML source with a dynamic absolute
	 * path.
	 * 
	 * @param source The plain HTML source to normalize.
	 * 
	 * @return A new HTML source with same content but resource paths normalized
	 *         with absolute path.
	 */
	private String normalizeHtml(String source) {
		if (source == null)
			return "";
		// Group 1 runs up to the opening quote of src, group 2 is the relative path and group 3 is
		// the rest of the tag. Example: <img src="a.png"/> with parentPath "/qs" becomes <img
		// src="file:/qs/a.png"/>. File.toURI adds the trailing slash only when the directory
		// exists.
		Pattern pattern = Pattern.compile(REGEX_IMG_HTML);
		Matcher matcher = pattern.matcher(source);
		StringBuilder html = new StringBuilder();
		while (matcher.find()) {
			html.append(matcher.replaceAll("$1"
					+ new File(parentPath).toURI()
					+ "$2$3"));
		}
		// If there is no match, return received string.
		if (html.toString().isEmpty())
			html.append(source);
		return html.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash depend only on id, so two metaprofiles loaded from different files
		// with the same id are equal.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QSMetaProfile other = (QSMetaProfile) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	// Load the Quick Setup MetaProfile by given filename.
	public static QSMetaProfile loadProfile(String path) {
		QSMetaProfile metaProfile = null;
		File profileFile = new File(path);
		try {
			// Returns null when unmarshalling fails.
			JAXBContext jaxbContext = JAXBContext.newInstance(QSMetaProfile.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			metaProfile = (QSMetaProfile) unmarshaller.unmarshal(profileFile);
			// The paths are set after unmarshalling. This works because roles resolve their paths
			// lazily through the parent metaprofile.
			metaProfile.parentPath = profileFile.getParent();
			metaProfile.profilePath = path;

		} catch (JAXBException e) {
			e.printStackTrace();
		}

		return metaProfile;
	}

}
