package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

/**
 * Enumerates the ways a device is reset while a process waits for it.
 */
public enum ResetType {

	/**
	 * The device is reset by the application: a progress bar shows the remaining time.
	 */
	AUTO("reset.auto.desc", "resources/graphics/etool128/reset_dark.png", "resources/graphics/images/reset_auto.png"),
	/**
	 * The user must press the reset button of the device.
	 */
	MANUAL("reset.manual.desc", "resources/graphics/etool128/reset_dark.png", "resources/graphics/images/reset_manual.png");

	// Variables.
	private final String descriptionKey;
	private final String headerImagePath;
	private final String bodyImagePath;

	ResetType(String descriptionKey, String headerImagePath, String bodyImagePath) {
		this.descriptionKey = descriptionKey;
		this.headerImagePath = headerImagePath;
		this.bodyImagePath = bodyImagePath;
	}

	/**
	 * @return The text telling the user what happens or what to do.
	 */
	public String getDescription() {
		return XStudioAddon.getBundle().getString(descriptionKey);
	}

	/**
	 * @return The path of the image shown in the header.
	 */
	public String getHeaderImagePath() {
		return headerImagePath;
	}

	/**
	 * @return The path of the image shown in the body.
	 */
	public String getBodyImagePath() {
		return bodyImagePath;
	}
}
