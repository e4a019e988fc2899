package com.pelviza.xstudio.app.models.metaprofile;

import com.pelviza.xstudio.app.models.DigiDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSRole {
	
	@XmlAttribute(name = "id")
	private String id;

	@XmlElement(name = "name")
	private String name;

	@XmlElement(name = "icon")
	private String iconPath;

	@XmlElement(name = "description")
	private String description;

	@XmlElement(name = "min_devices")
	private String minDevices;

	@XmlElement(name = "max_devices")
	private String maxDevices;
	
	@XmlElementWrapper(name = "devices")
	@XmlElement(name = "device")
	private List<QSDevice> devices = new ArrayList<>();

	@XmlElement(name = "profile")
	private String profile;

	@XmlElementWrapper(name = "profiles")
	@XmlElement(name = "profile")
	private List<QSProfile> profiles = new ArrayList<>();

	@XmlElementWrapper(name = "settings")
	@XmlElement(name = "setting")
	private List<QSSetting> settings = new ArrayList<>();

	private QSMetaProfile parentMetaProfile;

	private SimpleIntegerProperty remainingDevices;

	private SimpleIntegerProperty startingIndex = new SimpleIntegerProperty(1);
	
	private ObservableList<DigiDevice> currentDevices = FXCollections.observableArrayList();
	

	/**
	 * Each change batch adjusts remainingDevices by the number added or removed. With max_devices
	 * 3, adding two devices leaves 1. The listener reads the field directly, so
	 * remainingDevicesProperty() must have run before the list changes.
	 */
	QSRole() {
		// Keep the remaining devices count in sync with the assigned devices (-1 means unlimited).
		currentDevices.addListener((ListChangeListener<DigiDevice>)change -> {
			while (change.next()) {
				if (remainingDevices.get() == -1) continue;
				if (change.wasAdded()) {
					remainingDevices.set(remainingDevices.get() - change.getAddedSize());
				}
				if (change.wasRemoved()) {
					remainingDevices.set(remainingDevices.get() + change.getRemovedSize());
				}
			}
		});
	}

	/**
	 * JAXB callback run after this role is filled in. The parent is kept only when the role sits
	 * inside a QSMetaProfile, and icon and profile paths are resolved against its parent path.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (parent instanceof QSMetaProfile) {
			parentMetaProfile = (QSMetaProfile)parent;
		}
	}
	
	/**
	 * Returns the role identifier.
	 *
	 * @return The role identifier.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the role name.
	 *
	 * @return The role name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the role icon path.
	 *
	 * @return The role icon path.
	 */
	public String getIconPath() {
		if (iconPath == null)
			return null;
		// A relative icon path is joined to the meta profile's parent path with the platform
		// separator.
		return parentMetaProfile.getParentPath() + File.separator + iconPath;
	}

	/**
	 * Returns the role description.
	 *
	 * @return The role description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the role remaining devices {@code SimpleIntegerProperty}.
	 * <p>If it is set to -1, then it can manage infinite devices.</p>
	 * 
	 * @return The role remaining devices{@code SimpleIntegerProperty}.
	 * @see SimpleIntegerProperty
	 */
	public SimpleIntegerProperty remainingDevicesProperty() {
		if (remainingDevices == null) {
			try {
				// Built once, on first access, from max_devices. A missing or non-numeric value
				// gives -1, meaning unlimited, and later changes to maxDevices do not affect it.
				remainingDevices = new SimpleIntegerProperty(Integer.parseInt(maxDevices));
			} catch (NumberFormatException e) {
				remainingDevices = new SimpleIntegerProperty(-1);
			}
		}
		return remainingDevices;
	}

	/**
	 * Returns the minimum number of devices needed in this role.
	 *
	 * @return The minimum number of devices needed in this role.
	 */
	public int getMinDevices() {
		try {
			// A missing or non-numeric min_devices counts as no minimum.
			return Integer.parseInt(minDevices);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns the maximum number of devices needed in this role.
	 *
	 * @return The maximum number of devices needed in this role.
	 */
	public int getMaxDevices() {
		try {
			return Integer.parseInt(maxDevices);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Returns the role profile for the specified device.
	 *
	 * @param device The device to get the role profile.
	 * @return The role profile for the device (or {@code null} if there is none).
	 */
	public String getProfile(DigiDevice device) {
		// A single profile element takes precedence over the profiles list. Otherwise the first
		// compatible entry in list order wins.
		if (profile != null)
			return parentMetaProfile.getParentPath() + File.separator + profile;

		if (profiles != null) {
			for (QSProfile prof : profiles) {
				if (prof.isDeviceCompatible(device))
					return parentMetaProfile.getParentPath() + File.separator + prof.getPath();
			}
		}
		return null;
	}

	/**
	 * Returns the role profiles.
	 *
	 * @return The role profiles.
	 */
	public List<String> getProfiles() {
		List<String> profs = new ArrayList<>();
		// The single profile, if present, comes first, followed by the list entries in document
		// order.
		if (profile != null)
			profs.add(parentMetaProfile.getParentPath() + File.separator + profile);

		if (profiles != null)  {
			for (QSProfile prof : profiles) {
				profs.add(parentMetaProfile.getParentPath() + File.separator + prof.getPath());
			}
			return profs;
		}
		return profs;
	}

	/**
	 * Returns whether this role has settings.
	 *
	 * @return {@code true} if this role has settings, {@code false} otherwise.
	 */
	public boolean hasSettings() {
		if (settings == null)
			return false;

		if (settings.isEmpty())
			return false;
		return true;
	}

	/**
	 * Returns the role settings.
	 *
	 * @return A list with the role settings.
	 */
	public List<QSSetting> getSettings() {
		return settings;
	}

	/**
	 * Returns whether this role has any settings using the index replacement variable.
	 *
	 * @return {@code true} if this role has any settings using the index variable, {@code false} otherwise.
	 */
	public boolean hasIndexSettings() {
		if (hasSettings()) {
			for (QSSetting setting : settings) {
				// Each setting value must be non-null here.
				if (setting.getValue().contains("{index}"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the role starting index {@code SimpleIntegerProperty} used by settings
	 * with the index replacement variable.
	 *
	 * @return The role starting index {@code SimpleIntegerProperty}.
	 * @see SimpleIntegerProperty
	 */
	public SimpleIntegerProperty startingIndexProperty() {
		return startingIndex;
	}

	/**
	 * Returns the devices currently assigned to this role.
	 *
	 * @return The devices currently assigned to this role.
	 */
	public ObservableList<DigiDevice> getCurrentDevices() {
		return currentDevices;
	}

	/**
	 * Checks whether the given {@code DigiDevice} is compatible with this role.
	 *
	 * @param device The {@code DigiDevice} to check compatibility.
	 *
	 * @return {@code true} if the given {@code DigiDevice} is compatible with this role,
	 * 		   {@code false} otherwise.
	 */
	public boolean isDeviceCompatible(DigiDevice device) {
		// A role that names no devices accepts every device.
		if (devices == null || devices.isEmpty())
			return true;

		for (QSDevice d : devices) {
			if (d.isDeviceCompatible(device))
				return true;
		}
		return false;
	}

	/**
	 * Removes the assigned role property to all devices contained in {@code currentDevices}
	 * and clears it.
	 */
	public void resetCurrentDevices() {
		// Clear each device's role before emptying the list. The clear itself fires the listener
		// that gives the slots back to remainingDevices.
		for (DigiDevice device : currentDevices) {
			device.quickSetupRoleProperty().set(null);
		}
		currentDevices.clear();
	}

	/**
	 * Returns the current Quick Setup meta profile.
	 * 
	 * @return The current Quick Setup meta profile.
	 */
	public QSMetaProfile getMetaProfile() {
		return parentMetaProfile;
	}
	
	/**
	 * Checks whether the given {@code DigiDevice} must update to the 
	 * latest firmware version.
	 *
	 * @param device The {@code DigiDevice} to check update.
	 *
	 * @return {@code true} if the given {@code DigiDevice} must update
	 * 		   to the latest firmware version, {@code false} otherwise.
	 */
	public boolean shouldUseLatestFwVersion(DigiDevice device) {
		// The first compatible entry in the profiles list decides, and the single profile element
		// is not consulted here.
		for (QSProfile prof : profiles) {
			if (prof.isDeviceCompatible(device))
				return prof.useLatestFwVersion();
		}
		return false;
	}
}
