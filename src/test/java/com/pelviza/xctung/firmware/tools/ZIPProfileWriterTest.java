/*
 * Writes a profile naming a firmware file and holding one NI setting into an .xpro file. It then
 * parses the file back and checks the flash action, the setting's value and the firmware version.
 * Both files live in a JUnit temporary folder.
 */
package com.pelviza.xctung.firmware.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;

class ZIPProfileWriterTest {

	@Test
	void writtenProfileReadsBackWithItsFirmwareAndValues(@TempDir Path temp) throws Exception {
		// The firmware path is relative; it is resolved against the radio_firmwares directory
		// passed to writeXPROProfile.
		XBeeProfile profile = new XBeeProfile("xb3/xb3_zigbee_1012.xml");
		profile.setFlashRadioFirmwareAction(FlashFirmwareAction.FLASH_DIFFERENT);
		XBeeProfileSetting ni = new XBeeProfileSetting("NI", false);
		ni.setValue("KITCHEN", 1);
		profile.addATSetting(ni);
		File xpro = temp.resolve("kitchen.xpro").toFile();

		// writeXPROProfile returns null on success, so any returned value fails the test.
		assertNull(ZIPProfileWriter.writeXPROProfile(profile, xpro, System.getProperty("xstudio.install") + "/radio_firmwares"));
		// The second argument is the folder the archive is extracted into.
		XBeeProfile read = ZIPProfileParser.parseProfile(xpro.getPath(), temp.resolve("extracted").toFile());

		assertEquals(FlashFirmwareAction.FLASH_DIFFERENT, read.getFlashRadioFirmwareAction());
		// get(0) works because NI is the only AT setting added to the profile.
		assertEquals("KITCHEN", XBeeProfile.getATSettingsFromProfile(read, read.getXBeeFirmware()).get(0).getCurrentValue());
		assertEquals("1012", read.getXBeeFirmware().getFirmwareVersion());
	}
}
