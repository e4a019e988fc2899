/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Reads an .xpro profile: a ZIP holding profile.xml (see XMLProfileParser), radio_fw/ (the firmware definition at
 * its path relative to radio_firmwares, images, bootloader, modem files), filesystem/, remote_filesystem/, scripts/.
 */
package com.pelviza.xctung.firmware.tools;

import java.io.File;
import java.io.IOException;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.utils.ZipUtils;

public class ZIPProfileParser {

	private ZIPProfileParser() {
	}

	/**
	 * Extracts the profile into {@link XBeeProfile#PROFILE_TEMP_DIR_LOAD} and reads it.
	 */
	public static XBeeProfile parseProfile(String filePath) throws ParsingException {
		return parseProfile(filePath, XBeeProfile.PROFILE_TEMP_DIR_LOAD);
	}

	/**
	 * Extracts the profile into the folder and reads it; attached paths point inside that folder.
	 */
	public static XBeeProfile parseProfile(String filePath, File extractFolder) throws ParsingException {
		File file = new File(filePath);
		if (!file.isFile())
			throw new ParsingException("Profile not found: " + filePath);
		try {
			ZipUtils.extract(file, extractFolder);
		} catch (IOException e) {
			throw new ParsingException(file.getName() + " is not a valid profile archive: " + e.getMessage(), e);
		}
		File description = new File(extractFolder, XMLProfileParser.PROFILE_FILE_NAME);
		if (!description.isFile())
			throw new ParsingException(file.getName() + " holds no " + XMLProfileParser.PROFILE_FILE_NAME);
		XBeeProfile profile = XMLProfileParser.readProfile(description, extractFolder.getAbsoluteFile());
		profile.setProfileFilePath(filePath);
		return profile;
	}
}
