package com.pelviza.xstudio.app.models;

import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;

/**
 * Enumerates all the supported roles of a Wi-SUN device.
 *
 * @see IDeviceRole
 *
 */
public enum WiSunDeviceRole implements IDeviceRole {

	// Role definitions.
	BORDER_ROUTER(
			XBeeDeviceType.COORDINATOR.getId(),
			XBeeDeviceType.COORDINATOR,
			"BR",
			"resources/graphics/obj16/coordinator.png",
			"vertex-coordinator"),
	/**
	 * Role IDs are taken from XBeeDeviceType, so they match the device type IDs. A null short name
	 * makes getShortName() derive one from the name.
	 */
	FFN(
			XBeeDeviceType.ROUTER.getId(),
			XBeeDeviceType.ROUTER,
			null,
			"resources/graphics/obj16/router.png",
			"vertex-router"),
	LFN(
			XBeeDeviceType.END_DEVICE.getId(),
			XBeeDeviceType.END_DEVICE,
			null,
			"resources/graphics/obj16/end_device.png",
			"vertex-end-device"),
	UNKNOWN(
			XBeeDeviceType.UNKNOWN.getId(),
			XBeeDeviceType.UNKNOWN,
			null,
			"resources/graphics/obj16/unknown.png",
			"vertex-unknown");

	private int id;
	private XBeeDeviceType oType;
	private String shortName;
	private String imagePath;
	private String styleClass;

	/**
	 * Creates a new {@code WiSunDeviceRole} with the given parameters.
	 *
	 * @param id         ID of the new {@code WiSunDeviceRole}.
	 * @param oType      The associated {@link XBeeDeviceType} of the new {@code WiSunDeviceRole}.
	 * @param shortName  The short name of the new {@code WiSunDeviceRole}.
	 * @param imgPath    The image path to represent the new {@code WiSunDeviceRole}.
	 * @param styleClass The CSS style class of the new {@code WiSunDeviceRole}.
	 */
	WiSunDeviceRole(int id, XBeeDeviceType oType, String shortName, String imgPath, String styleClass) {
		this.id = id;
		this.oType = oType;
		this.shortName = shortName;
		this.imagePath = imgPath;
		this.styleClass = styleClass;
	}

	/**
	 * Gets the identifier of the role.
	 *
	 * @return The identifier of the role.
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Gets the name of the role.
	 *
	 * @return The name of the role.
	 */
	@Override
	public String getName() {
		// Names come from XBeeDeviceType for the Wi-SUN protocol. get(String) matches against
		// these names exactly and is case-sensitive.
		return oType.getName(XBeeProtocol.WISUN);
	}

	/**
	 * Gets the short name of the role.
	 *
	 * @return The short name of the role.
	 */
	@Override
	public String getShortName() {
		// Only BORDER_ROUTER has a fixed short name. The others use the first character of their
		// name, which must not be empty.
		if (shortName == null || shortName.isEmpty())
			return getName().substring(0, 1); // Get the first letter.
		return shortName;
	}

	/**
	 * Gets the image path associated to this role.
	 *
	 * @return The image path associated to this role.
	 */
	@Override
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Gets the style class of the role.
	 *
	 * @return The style class of the role.
	 */
	@Override
	public String getStyleClass() {
		return styleClass;
	}

	/**
	 * Gets the {@link XBeeDeviceType} of this {@code WiSunDeviceRole}.
	 *
	 * @return The XBee device type of this {@code WiSunDeviceRole}.
	 *
	 * @see IDeviceRole#getDeviceType()
	 * @see XBeeDeviceType
	 */
	@Override
	public XBeeDeviceType getDeviceType() {
		return oType;
	}

	/**
	 * Returns the name of this role as human-readable string.
	 *
	 * @return The name of this role as human-readable string.
	 */
	@Override
	public String toString() {
		// Returning the Wi-SUN name lets lists and combo boxes display the role directly.
		return getName();
	}

	/**
	 * Returns the {@code WiSunDeviceRole} entry associated with the given
	 * name, {@code null} if it does not exist.
	 *
	 * @param name Name of the {@code WiSunDeviceRole} role to get.
	 *
	 * @return {@code WiSunDeviceRole} entry with the given name, {@code null} if
	 *         there is no {@code WiSunDeviceRole} associated with that name.
	 */
	public static WiSunDeviceRole get(String name) {
		// A null or unmatched name returns null, not UNKNOWN.
		if (name == null)
			return null;
		for (WiSunDeviceRole role : WiSunDeviceRole.values())
			if (role.getName().equals(name))
				return role;
		return null;
	}

	/**
	 * Returns the {@code WiSunDeviceRole} entry associated with the given device type.
	 *
	 * @param dType Device type of the {@code WiSunDeviceRole} role to get.
	 *
	 * @return {@code WiSunDeviceRole} entry with the given device type, {@code null}
	 *         if there is no {@code WiSunDeviceRole} associated with that device type.
	 */
	public static WiSunDeviceRole get(XBeeDeviceType dType) {
		if (dType == null)
			return null;
		// Enum constants are compared by identity. Each device type maps to the first role that
		// declares it.
		for (WiSunDeviceRole role : WiSunDeviceRole.values())
			if (role.oType == dType)
				return role;
		return null;
	}
}
