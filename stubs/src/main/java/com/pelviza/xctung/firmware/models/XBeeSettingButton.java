/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A button setting: runs the program's special function with the given number.
 */
package com.pelviza.xctung.firmware.models;

public class XBeeSettingButton extends AbstractXBeeSetting {

	private final int functionNumber;

	public XBeeSettingButton(String atCommand, String name, String description, XBeeCategory parentCategory,
			XBeeFirmware ownerFirmware, int functionNumber) {
		super(atCommand, name, description, null, parentCategory, ownerFirmware);
		this.functionNumber = functionNumber;
	}

	@Override
	public int getType() {
		return TYPE_BUTTON;
	}

	public int getFunctionNumber() {
		return functionNumber;
	}

	@Override
	protected String checkValue(String value) {
		return null;
	}
}
