/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Reads a legacy .pro profile, a text file of our own plain form: "#" comments, "FW=<definition path relative to
 * radio_firmwares>", "DESC=<text>", and one "<AT>=<value>" line a setting (e.g. "NI=ROUTER 1").
 */
package com.pelviza.xctung.firmware.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;

public class MXIProfileParser {

	private MXIProfileParser() {
	}

	public static XBeeProfile parseProfile(String filePath) throws ParsingException {
		File file = new File(filePath);
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ParsingException("Cannot read profile " + filePath + ": " + e.getMessage(), e);
		}
		String firmwareFile = null;
		String description = null;
		Map<String, String> values = new LinkedHashMap<>();
		int lineNumber = 0;
		for (String line : lines) {
			lineNumber++;
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#"))
				continue;
			int equals = text.indexOf('=');
			if (equals <= 0)
				throw new ParsingException(file.getName() + ", line " + lineNumber + ": '<name>=<value>' expected");
			String key = text.substring(0, equals).trim();
			String value = line.substring(line.indexOf('=') + 1);
			if (key.equalsIgnoreCase("FW"))
				firmwareFile = value.trim();
			else if (key.equalsIgnoreCase("DESC"))
				description = value.trim();
			else if (key.length() == 2)
				values.put(key.toUpperCase(), value);
			else
				throw new ParsingException(file.getName() + ", line " + lineNumber + ": unknown entry " + key);
		}
		if (firmwareFile == null || firmwareFile.isEmpty())
			throw new ParsingException(file.getName() + ": no FW=<firmware definition> line");
		XBeeProfile profile = new XBeeProfile(firmwareFile);
		profile.setDescription(description);
		profile.setProfileFilePath(filePath);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			XBeeProfileSetting setting = new XBeeProfileSetting(entry.getKey(), false);
			setting.setValue(entry.getValue(), 1);
			profile.addATSetting(setting);
		}
		return profile;
	}
}
