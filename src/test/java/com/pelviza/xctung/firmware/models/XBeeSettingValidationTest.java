/*
 * Loads firmware definitions from the install folder's xb3 directory and checks setting
 * validation. One test checks a single setting against its allowed range. Another checks a setting
 * whose validity depends on a second setting in the same firmware object.
 */
package com.pelviza.xctung.firmware.models;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

class XBeeSettingValidationTest {

	/**
	 * Built from the install-folder system property; if that property is unset, the path begins
	 * with the text "null".
	 */
	private static final String FIRMWARES = System.getProperty("xstudio.install") + "/radio_firmwares/xb3/";

	@Test
	void numberOutOfRangeIsRejectedAndInRangeAccepted() throws Exception {
		XBeeFirmware digiMesh = XMLFirmwareParser.getFirmwareFromFile(new File(FIRMWARES + "xb3_digimesh_3012.xml"));
		AbstractXBeeSetting channel = digiMesh.getAtSetting("CH");

		channel.setCurrentValue("1B");
		// A rejected value also leaves an error message that callers can show.
		assertFalse(channel.validateSetting());
		assertNotNull(channel.getValidationErrorMessage());

		channel.setCurrentValue("c");
		// The check runs against the value set last; here a lowercase value passes.
		assertTrue(channel.validateSetting());
	}

	@Test
	void sleepingCoordinatorBreaksTheRequirement() throws Exception {
		XBeeFirmware zigbee = XMLFirmwareParser.getFirmwareFromFile(new File(FIRMWARES + "xb3_zigbee_1012.xml"));
		AbstractXBeeSetting sleepMode = zigbee.getAtSetting("SM");
		// SM is set first and then validated again after each change to CE, so its result depends
		// on CE's current value in the same firmware object.
		sleepMode.setCurrentValue("4");

		zigbee.getAtSetting("CE").setCurrentValue("1");
		assertFalse(sleepMode.validateSetting());

		zigbee.getAtSetting("CE").setCurrentValue("0");
		assertTrue(sleepMode.validateSetting());
	}
}
