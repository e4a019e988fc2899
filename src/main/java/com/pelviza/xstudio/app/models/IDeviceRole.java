/*
 * Describes a device role through its identifier, display names, styling resources and the XBee
 * device type it corresponds to.
 */
package com.pelviza.xstudio.app.models;

import com.pelviza.xbee.models.XBeeDeviceType;

public interface IDeviceRole {
	
	public int getId();

	public String getName();

	public String getShortName();

	public String getImagePath();

	public String getStyleClass();

	public XBeeDeviceType getDeviceType();
}
