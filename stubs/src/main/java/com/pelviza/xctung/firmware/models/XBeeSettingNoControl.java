/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A setting without a control: read-only values and executable commands (RE, AC, WR ...), written as " ".
 */
package com.pelviza.xctung.firmware.models;

public class XBeeSettingNoControl extends AbstractXBeeSetting {

	public XBeeSettingNoControl(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware) {
		super(atCommand, name, description, defaultValue, parentCategory, ownerFirmware);
	}

	@Override
	public int getType() {
		return TYPE_NO_CONTROL;
	}

	@Override
	protected String checkValue(String value) {
		return null;
	}
}
