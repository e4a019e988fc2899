/*
 * Parses every firmware definition under the install folder's radio_firmwares directory in one
 * call. It then checks one Zigbee definition's hardware version, source file path and settings,
 * and checks that a version 3012 definition was also read.
 */
package com.pelviza.xctung.firmware.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;

class XMLFirmwareParserTest {

	private static final String FIRMWARES = System.getProperty("xstudio.install") + "/radio_firmwares";

	@Test
	void readsTheShippedDefinitionsWithTheirSettings() throws Exception {
		ArrayList<XBeeFirmware> firmwares = XMLFirmwareParser.parseXMLFilesWithListener(FIRMWARES,
				"force_updates_table_xbee_studio.xml", true, null);

		// get() throws NoSuchElementException if no definition has version 1012, which fails the
		// test.
		XBeeFirmware zigbee = firmwares.stream().filter(f -> f.getFirmwareVersion().equals("1012")).findFirst().get();
		assertEquals("0x42", zigbee.getHardwareVersion());
		// Compared through java.io.File, so the expected path uses the platform's separator.
		assertEquals(new File(FIRMWARES, "xb3/xb3_zigbee_1012.xml").getPath(), zigbee.getDefinitionFileLocation());
		XBeeSettingCombo ce = (XBeeSettingCombo) zigbee.getAtSetting("CE");
		// Index 1 of the CE combo's items, with the value shown in brackets after the label.
		assertEquals("Form Network [1]", ce.getItems().get(1));
		assertNotNull(zigbee.getAtSetting("AC"));
		assertTrue(firmwares.stream().anyMatch(f -> f.getFirmwareVersion().equals("3012")));
	}
}
