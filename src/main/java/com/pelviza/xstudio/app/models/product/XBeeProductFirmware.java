package com.pelviza.xstudio.app.models.product;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.ResourcesManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * Firmware version of a function set unmarshalled from XML: {@code <firmware>1009</firmware>},
 * or {@code <firmware>all</firmware>} for every version of the function set. A firmware marked
 * {@code excluded="true"} is known but no longer offered.
 */
@XmlRootElement(name = "firmware")
@XmlAccessorType(XmlAccessType.FIELD)
public class XBeeProductFirmware {

	// Variables.

	@XmlValue
	private String version;
	@XmlAttribute(name = "excluded")
	private boolean excluded;
	@XmlTransient
	private XBeeProductFunctionSet functionSet;

	// Methods.

	/**
	 * Constructor used by JAXB.
	 */
	XBeeProductFirmware() {
	}

	/**
	 * @param version The firmware version.
	 * @param functionSet The function set the firmware belongs to.
	 */
	public XBeeProductFirmware(String version, XBeeProductFunctionSet functionSet) {
		this.version = version;
		this.functionSet = functionSet;
	}

	void afterUnmarshal(Unmarshaller u, Object parent) {
		functionSet = (XBeeProductFunctionSet) parent;
	}

	/**
	 * Returns the firmware version.
	 * 
	 * @return The firmware version ("all" for every version).
	 */
	public String getVersion() {
		return version == null ? null : version.trim();
	}

	/**
	 * Returns whether the firmware is excluded from the available ones.
	 * 
	 * @return {@code true} if the firmware is excluded, {@code false} otherwise.
	 */
	public boolean isExcluded() {
		return excluded;
	}

	/**
	 * Returns the function set this firmware belongs to.
	 * 
	 * @return The function set this firmware belongs to.
	 */
	public XBeeProductFunctionSet getFunctionSet() {
		return functionSet;
	}

	/**
	 * Returns the firmware definition of this product firmware.
	 * 
	 * @return The firmware definition, {@code null} if there is none.
	 */
	public XBeeFirmware getXBeeFirmware() {
		return getXBeeFirmware(null);
	}

	/**
	 * Returns the firmware definition of this product firmware.
	 * 
	 * @param resourcesManager Manager that handles the resources, or {@code null} to use the
	 *                         addon's resources manager.
	 * 
	 * @return The firmware definition, {@code null} if there is none.
	 */
	public XBeeFirmware getXBeeFirmware(ResourcesManager resourcesManager) {
		if (resourcesManager == null)
			resourcesManager = XStudioAddon.getResourcesManager();
		return resourcesManager.getXBeeFirmwaresManager().getXBeeFirmware(
				functionSet.getFamily().getName(), functionSet.getName(), getVersion());
	}

	@Override
	public String toString() {
		return getVersion();
	}
}
