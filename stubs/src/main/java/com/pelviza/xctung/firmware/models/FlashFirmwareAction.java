/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * What a profile does with the radio firmware it names.
 */
package com.pelviza.xctung.firmware.models;

public enum FlashFirmwareAction {
	DONT_FLASH("Do not update the firmware"),
	FLASH_ALWAYS("Always update the firmware"),
	FLASH_DIFFERENT("Update the firmware if the version differs");

	private final String description;

	private FlashFirmwareAction(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
