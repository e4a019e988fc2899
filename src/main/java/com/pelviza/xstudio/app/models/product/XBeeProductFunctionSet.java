package com.pelviza.xstudio.app.models.product;

import com.pelviza.xstudio.app.ResourcesManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Function set unmarshalled from XML.
 */
@XmlRootElement(name = "function_set")
@XmlAccessorType(XmlAccessType.FIELD)
public class XBeeProductFunctionSet {

	// Variables.
	
	@XmlAttribute(name = "name")
	private String name;
	@XmlElementWrapper(name = "firmware_list")
	@XmlElement(name = "firmware")
	private List<XBeeProductFirmware> firmwareList = new ArrayList<>();

	private XBeeProductFamily family;

	// Methods.

	void afterUnmarshal(Unmarshaller u, Object parent) {
		// processFirmwareVersions reads family.getName(), so this back-reference must be set
		// before it runs.
		family = (XBeeProductFamily) parent;
	}

	/**
	 * Returns the name of the function set.
	 * 
	 * @return The name of the function set.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the list of firmware corresponding to the function set.
	 * 
	 * @return The list of firmware corresponding to the function set.
	 */
	public List<XBeeProductFirmware> getFirmwareList() {
		return firmwareList;
	}

	/**
	 * Returns the parent product family of this function set.
	 * 
	 * @return The parent product family of this function set.
	 */
	public XBeeProductFamily getFamily() {
		return family;
	}

	/**
	 * Analyzes the firmware versions of this function set and removes those
	 * that have no corresponding {@code XBeeFirmware} in the resources manager.
	 * 
	 * @param resourcesManager
	 *            Manager that handles the resources, or {@code null} to use
	 *            the addon's resources manager.
	 */
	public void processFirmwareVersions(ResourcesManager resourcesManager) {
		// A null manager falls back to the addon's resources manager.
		if (resourcesManager == null)
			resourcesManager = XStudioAddon.getResourcesManager();
		// If the list contains a single "all" version, obtain all the firmware
		// versions from the resources manager.
		if (firmwareList != null && firmwareList.size() == 1 && firmwareList.get(0).getVersion().equalsIgnoreCase("all")) {
			List<String> versionList = 
					resourcesManager.getXBeeFirmwaresManager().getFirmwareVersions(family.getName(), name);
			// The placeholder entry is discarded and replaced by one entry per reported version,
			// each owned by this function set.
			firmwareList.clear();
			for (String version : versionList)
				firmwareList.add(new XBeeProductFirmware(version, this));
		}
		// Remove the firmware versions without a corresponding firmware object.
		List<XBeeProductFirmware> toRemove = new ArrayList<>();
		for (XBeeProductFirmware firmware : firmwareList) {
			if (firmware.getXBeeFirmware(resourcesManager) == null)
				toRemove.add(firmware);
		}
		for (XBeeProductFirmware productFW : toRemove)
			firmwareList.remove(productFW);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash chains through family and product. It is stable only after unmarshalling has
		// set both back-references.
		result = prime * result + ((family == null) ? 0 : family.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XBeeProductFunctionSet other = (XBeeProductFunctionSet) obj;
		if (family == null) {
			if (other.family != null)
				return false;
		} else if (!family.equals(other.family))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
