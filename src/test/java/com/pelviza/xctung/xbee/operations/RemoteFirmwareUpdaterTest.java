/*
 * Damages a copy of a DigiMesh firmware image and tries an over-the-air update of the node with
 * address 0013A20041000021, reached through the STANDIN1 module. The update must fail with an
 * error mentioning a refusal, and the node must still report version 3012. The definition is
 * copied into a temporary folder next to the damaged image, so the firmware parsed from there is
 * the one given to the updater.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.RemoteXBeeDevice;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

/**
 * An over-the-air firmware update whose image arrives damaged at the remote node of the stand-in module STANDIN1.
 */
class RemoteFirmwareUpdaterTest {

	/**
	 * A fresh folder for this test, holding the copied definition and the damaged image.
	 */
	@TempDir
	Path folder;

	@Test
	void nodeRefusesADamagedImageAndKeepsItsFirmware() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		Path firmwares = Path.of(System.getProperty("xstudio.install"), "radio_firmwares/xb3");
		Files.copy(firmwares.resolve("xb3_digimesh_3013.xml"), folder.resolve("xb3_digimesh_3013.xml"));
		byte[] image = Files.readAllBytes(firmwares.resolve("xb3_digimesh_3013.gbl"));
		// Flips the lowest bit of the last byte, so the image keeps its length but its content
		// changes.
		image[image.length - 1] ^= 0x01;
		Files.write(folder.resolve("xb3_digimesh_3013.gbl"), image);

		// The local module must be connected before the remote node can be reached through it.
		XBeeDevice local = XBee.getXBeeDevice("STANDIN1", new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		local.connect();
		try {
			// The 16-bit address is given as unknown, so the node is named only by its 64-bit
			// address.
			XBeeDevice node = new RemoteXBeeDevice(local, new XBee64BitAddress("0013A20041000021"),
					XBee16BitAddress.UNKNOWN_ADDRESS, null);
			RemoteFirmwareUpdater updater = new RemoteFirmwareUpdater(local, node, null, null,
					XMLFirmwareParser.getFirmwareFromFile(new File(folder.toFile(), "xb3_digimesh_3013.xml")), 5000, null);
			assertFalse(updater.updateRemoteFirmware());
			// The error text is passed as the failure message, so a failure shows what the updater
			// reported.
			assertTrue(updater.getErrorMessage().contains("refused"), updater.getErrorMessage());
			// VR is read from the node after the failed update; 3012 means it kept its firmware.
			assertEquals("3012", local.readRemoteParameter("VR", node.get64bitAddress()));
		} finally {
			// Disconnects in every case, so the port is not left open for later tests.
			local.disconnect();
		}
	}
}
