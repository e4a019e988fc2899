package com.pelviza.xstudio.app.models;

import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;

/**
 * Network roles supported by the application.
 * 
 * @see com.pelviza.xbee.models.XBeeDeviceType
 */
public enum DeviceRole implements IDeviceRole {

	/**
	 * Ids are taken from XBeeDeviceType, so getId() matches the library's numeric id for the same
	 * type.
	 */
	COORDINATOR(
			XBeeDeviceType.COORDINATOR.getId(),
			XBeeDeviceType.COORDINATOR,
			"resources/graphics/obj16/coordinator.png",
			"vertex-coordinator"),
	
	ROUTER(
			XBeeDeviceType.ROUTER.getId(),
			XBeeDeviceType.ROUTER,
			"resources/graphics/obj16/router.png",
			"vertex-router"),
	
	END_DEVICE(
			XBeeDeviceType.END_DEVICE.getId(),
			XBeeDeviceType.END_DEVICE,
			"resources/graphics/obj16/end_device.png",
			"vertex-end-device"),
	
	UNKNOWN(
			XBeeDeviceType.UNKNOWN.getId(),
			XBeeDeviceType.UNKNOWN,
			"resources/graphics/obj16/unknown.png",
			"vertex-unknown");
	
	// Variables.
	private int id;
	
	private XBeeDeviceType oType;

	private String imagePath;
	
	private String styleClass;
	
	/**
	 * Creates a {@code DeviceRole} object with the given parameters.
	 * 
	 * @param id The role id.
	 * @param oType The role {@code XBeeDeviceType} object.
	 * @param imagePath The path of the image representing the role.
	 * @param styleClass The style class name of node representing the role in a graph.
	 */
	private DeviceRole(int id, XBeeDeviceType oType, String imagePath, String styleClass) {
		this.id = id;
		this.oType = oType;
		this.imagePath = imagePath;
		this.styleClass = styleClass;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.IDeviceRole#getId()
	 */
	@Override
	public int getId() {
		return id;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.IDeviceRole#getName()
	 */
	@Override
	public String getName() {
		// Names always come from the GENERIC protocol, so a role's name does not vary by protocol.
		// get(String) matches against exactly this text.
		return oType.getName(XBeeProtocol.GENERIC);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.IDeviceRole#getShortName()
	 */
	@Override
	public String getShortName() {
		// Returns only the first character, e.g. a name starting with "R" gives "R". An empty name
		// would throw StringIndexOutOfBoundsException.
		return getName().substring(0, 1);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.IDeviceRole#getImagePath()
	 */
	@Override
	public String getImagePath() {
		return imagePath;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.IDeviceRole#getStyleClass()
	 */
	@Override
	public String getStyleClass() {
		return styleClass;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.IDeviceRole#getDeviceType()
	 */
	@Override
	public XBeeDeviceType getDeviceType() {
		return oType;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Retrieves the {@code DeviceRole} identified by the given string.
	 * 
	 * @param roleName The role name.
	 * 
	 * @return The {@code DeviceRole} identified by the given name or {@code null} 
	 *         if there is not a role with the provided name.
	 */
	public static DeviceRole get(String roleName) {
		// A null name returns null instead of being compared.
		if (roleName == null)
			return null;
		
		// The comparison is exact and case-sensitive. The first role in declaration order whose
		// name equals roleName is returned.
		for (DeviceRole r : DeviceRole.values()) {
			if (r.getName().equals(roleName))
				return r;
		}
		return null;
	}
	
	/**
	 * Retrieves the {@code DeviceRole} of the given role (of any protocol), matched by its
	 * {@code XBeeDeviceType}.
	 * 
	 * @param role The role.
	 * 
	 * @return The {@code DeviceRole} of the given role or {@code null} if there is not a role
	 *         with its {@code XBeeDeviceType}.
	 */
	public static DeviceRole get(IDeviceRole role) {
		if (role == null || role instanceof DeviceRole)
			return (DeviceRole) role;
		return get(role.getDeviceType());
	}

	/**
	 * Retrieves the {@code DeviceRole} identified by the given {@code XBeeDeviceType}.
	 * 
	 * @param type The role {@code XBeeDeviceType}.
	 * 
	 * @return The {@code DeviceRole} identified by the given {@code XBeeDeviceType} 
	 *         or {@code null} if there is not a role with the provided 
	 *         {@code XBeeDeviceType}.
	 */
	public static DeviceRole get(XBeeDeviceType type) {
		if (type == null)
			return null;
		
		for (DeviceRole r : DeviceRole.values()) {
			// Matched by reference against the stored type. A type with no role here returns null
			// rather than UNKNOWN.
			if (r.oType == type)
				return r;
		}
		return null;
	}
}
