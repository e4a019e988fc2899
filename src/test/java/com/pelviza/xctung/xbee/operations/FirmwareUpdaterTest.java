/*
 * Flashes the STANDIN0 module from firmware version 1012 to 1013 with FirmwareUpdater and checks
 * the new version on a freshly opened device. Both versions are loaded from definitions in the
 * install folder's xb3 directory. A finally block flashes version 1012 back even if the update or
 * the check fails.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

/**
 * A firmware update of the stand-in module STANDIN0 through its serial bootloader.
 */
class FirmwareUpdaterTest {

	private static final XBeeSerialPortParameters PARAMETERS = new XBeeSerialPortParameters(9600, 8, 1, 0, 0);

	@Test
	void updateRunsTheVersionOfTheImage() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		// The install folder comes from a system property; the definitions are read from its
		// radio_firmwares/xb3 folder.
		File firmwares = new File(System.getProperty("xstudio.install"), "radio_firmwares/xb3");
		XBeeFirmware newer = XMLFirmwareParser.getFirmwareFromFile(new File(firmwares, "xb3_zigbee_1013.xml"));
		XBeeFirmware shipped = XMLFirmwareParser.getFirmwareFromFile(new File(firmwares, "xb3_zigbee_1012.xml"));

		XBeeDevice device = XBee.getXBeeDevice("STANDIN0", PARAMETERS);
		// The update is meaningful only from a known starting version, so that version is checked
		// first.
		assertEquals("1012", device.getFirmwareVersion());
		try {
			// Both flags are false, and the port is named again beside the device.
			assertTrue(new FirmwareUpdater(device, "STANDIN0", newer, null).updateLocalFirmware(false, false));
			// The device is opened again after the update, so the version is read from the module
			// instead of from the device object used before flashing.
			device = XBee.getXBeeDevice("STANDIN0", PARAMETERS);
			assertEquals("1013", device.getFirmwareVersion());
		} finally {
			// The module goes back to the firmware the other tests expect.
			new FirmwareUpdater(device, "STANDIN0", shipped, null).updateLocalFirmware(false, false);
		}
	}
}
