package com.pelviza.xstudio.app.models.metaprofile;

import com.pelviza.xstudio.app.models.DigiDevice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents an XBee profile defined inside a Quick Setup
 * MetaProfile.
 * 
 */
@XmlRootElement(name = "profile")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSProfile {

	// Variables.
	@XmlAttribute(name = "path")
	private String path;

	@XmlElementWrapper(name = "devices")
	@XmlElement(name = "device")
	private List<QSDevice> devices = new ArrayList<>();

	/**
	 * The field initializer gives false when the element is absent.
	 */
	@XmlElement(name = "use_latest_fw_version", defaultValue = "false")
	private Boolean useLatestFwVersion = false;

	/**
	 * Creates an empty profile.
	 * <p><b><i>Note:</i></b>used by JAXB</p>.
	 */
	QSProfile() {

	}

	/**
	 * Returns the path of the profile.
	 * 
	 * @return The path of the profile.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the list of firmware profile devices.
	 * 
	 * @return The list of firmware profile devices.
	 */
	public List<QSDevice> getDevices() {
		return devices;
	}

	/**
	 * Returns if the profile is compatible with the given XBee device.
	 * 
	 * @param device The XBee device to check if compatible.
	 * 
	 * @return {@code true} if the profile is compatible with the given XBee
	 *         device, {@code false} otherwise.
	 */
	public boolean isDeviceCompatible(DigiDevice device) {
		// A null list accepts any device. An empty list accepts none, because the loop finds no
		// match.
		if (devices == null)
			return true;
		for (QSDevice d : devices) {
			if (d.isDeviceCompatible(device))
				return true;
		}
		return false;
	}

	/**
	 * Indicates whether this profile should use the latest firmware version
	 * available for the required firmware file.
	 * 
	 * @return {@code true} if the latest firmware version must be used,
	 *         {@code false} otherwise.
	 */
	public boolean useLatestFwVersion() {
		return useLatestFwVersion;
	}
}
