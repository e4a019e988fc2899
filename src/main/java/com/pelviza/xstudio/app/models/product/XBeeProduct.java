package com.pelviza.xstudio.app.models.product;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.utils.VersionUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.GatewayXBeeCommType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XBee product unmarshalled from XML.
 */
@XmlRootElement(name = "product")
@XmlAccessorType(XmlAccessType.FIELD)
public class XBeeProduct {

	// Variables.

	@XmlAttribute(name = "name")
	private String name;
	@XmlElement(name = "icon")
	private String icon;
	/**
	 * An int, so it is 0 when the index element is absent from the XML.
	 */
	@XmlElement(name = "index")
	private int index;
	@XmlElement(name = "hardware")
	private String hardwareVersion;
	@XmlElement(name = "drm_type")
	private String drmType;
	@XmlElement(name = "part_number")
	private String partNumber;
	@XmlElement(name = "xbst_min_version")
	private String minVersion;
	@XmlElement(name = "comm_type")
	private String commType;
	@XmlElementWrapper(name = "families")
	@XmlElement(name = "family")
	private List<XBeeProductFamily> families = new ArrayList<>();
	

	// Methods.

	/**
	 * Returns the product name.
	 * 
	 * @return The product name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the product families.
	 * 
	 * @return The product families.
	 */
	public List<XBeeProductFamily> getFamilies() {
		return families;
	}
	
	/**
	 * Returns the product icon.
	 * 
	 * @return The product icon.
	 */
	public String getIcon() {
		return icon;
	}
	
	/**
	 * Returns the product index.
	 * 
	 * @return The product index.
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Returns the product hardware version.
	 * 
	 * @return The product hardware version.
	 */
	public String getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Returns the product DRM type.
	 * 
	 * @return The product DRM type.
	 */
	public String getDrmType() {
		return drmType;
	}
	
	/**
	 * Returns the product part number.
	 * 
	 * @return The product part number.
	 */
	public String getPartNumber() {
		return partNumber;
	}

	/**
	 * Returns the minimum application version that supports the product.
	 * 
	 * @return The minimum application version that supports the product.
	 */
	public String getMinVersion() {
		return minVersion;
	}
	
	/**
	 * Returns how the application talks to the XBee of this product when it is a gateway.
	 * 
	 * @return The communication type, {@code UNKNOWN} if the product does not say or is unknown.
	 */
	public GatewayXBeeCommType getCommType() {
		GatewayXBeeCommType type = GatewayXBeeCommType.get(commType);
		return type != null ? type : GatewayXBeeCommType.UNKNOWN;
	}

	/**
	 * Convenience method that indicates if the product is supported with
	 * the current version of the addon.
	 * 
	 * @return true if the product is supported, false otherwise.
	 */
	public boolean isVersionSupported() {
		// Only a result of exactly 1 from comparing minVersion with the addon version marks the
		// product unsupported. A product without an xbst_min_version element is always supported.
		if (minVersion != null && 
				(VersionUtils.compareVersions(minVersion, XStudioAddon.getVersion()) == 1))
			return false;
		return true;
	}
	
	/**
	 * Returns the list of available firmware corresponding to this product.
	 * 
	 * @return The list of available firmware corresponding to this product.
	 */
	public List<XBeeProductFirmware> getAvailableFirmware() {
		// Builds a new flat list in family order. Adding or removing entries here does not change
		// any family's own list.
		List<XBeeProductFirmware> availableFirmware = new ArrayList<>();
		for (XBeeProductFamily family : families) 
			availableFirmware.addAll(family.getAvailableFirmware());
		availableFirmware.removeIf(XBeeProductFirmware::isExcluded);
		return availableFirmware;
	}

	/**
	 * Returns the list of all firmware corresponding to this product, excluded ones included.
	 * 
	 * @return The list of all firmware corresponding to this product.
	 */
	public List<XBeeProductFirmware> getAllFirmware() {
		List<XBeeProductFirmware> allFirmware = new ArrayList<>();
		for (XBeeProductFamily family : families) 
			allFirmware.addAll(family.getAvailableFirmware());
		return allFirmware;
	}

	/**
	 * Returns the list of excluded firmware corresponding to this product.
	 * 
	 * @return The list of excluded firmware corresponding to this product.
	 */
	public List<XBeeProductFirmware> getExcludedFirmware() {
		List<XBeeProductFirmware> excludedFirmware = getAllFirmware();
		excludedFirmware.removeIf(fw -> !fw.isExcluded());
		return excludedFirmware;
	}

	/**
	 * Returns the list of available firmware corresponding to this product for the given
	 * device: the available firmware plus the excluded firmware the device runs.
	 * 
	 * @param device The device, {@code null} for none.
	 * 
	 * @return The list of available firmware for the device.
	 */
	public List<XBeeProductFirmware> getAvailableFirmware(DigiDevice device) {
		List<XBeeProductFirmware> availableFirmware = getAvailableFirmware();
		if (device != null)
			for (XBeeProductFirmware fw : getExcludedFirmware())
				if (fw.getVersion().equalsIgnoreCase(device.fwProperty().get()))
					availableFirmware.add(fw);
		return availableFirmware;
	}
	
	/**
	 * Returns the product firmware corresponding to the given firmware.
	 * 
	 * @param firmware The firmware to obtain the product firmware.
	 * 
	 * @return A product firmware corresponding to the given firmware.
	 */
	public XBeeProductFirmware getXBeeProductFirmware(XBeeFirmware firmware) {
		// The first match in family and function set order wins. Version, function set name and
		// family name are all compared case-insensitively, and null is returned when nothing
		// matches.
		for (XBeeProductFirmware productFirmware : getAvailableFirmware()) {
			String fwVersion = productFirmware.getVersion();
			String fwFunction = productFirmware.getFunctionSet().getName();
			// The firmware's product name is matched against the family name, not against this
			// product's name.
			String fwProduct = productFirmware.getFunctionSet().getFamily().getName();
			if (firmware.getFirmwareVersion().equalsIgnoreCase(fwVersion) && 
					firmware.getFunction().equalsIgnoreCase(fwFunction) && 
					firmware.getProductName().equalsIgnoreCase(fwProduct))
				return productFirmware;
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only icon and name take part, matching equals. Index, hardware, part number and families
		// do not affect identity.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((icon == null) ? 0 : icon.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		XBeeProduct other = (XBeeProduct) obj;
		if (icon == null) {
			if (other.icon != null)
				return false;
		} else if (!icon.equals(other.icon))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
