/*
 * Writes 1000 pseudo-random bytes to a local file, sends the file to /flash on the STANDIN0 module
 * through FileSystemManagerAPI, and downloads it back into another folder. The downloaded file
 * must match byte for byte. The upload and download run between open and close, and a finally
 * block removes the remote file and closes the manager.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;

/**
 * File transfers with the stand-in module STANDIN0 over its FS AT command in API mode.
 */
class FileSystemManagerAPITest {

	@Test
	void fileSentToTheModuleComesBackUnchanged(@TempDir Path folder) throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		XBeeDevice device = XBee.getXBeeDevice("STANDIN0", new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		byte[] original = new byte[1000];
		// Seed 7 gives the same content on every run.
		new Random(7).nextBytes(original);
		File local = folder.resolve("data.bin").toFile();
		Files.write(local.toPath(), original);
		File downloads = Files.createDirectory(folder.resolve("downloads")).toFile();

		FileSystemManagerAPI manager = new FileSystemManagerAPI(device);
		// The supplier is called only on failure and puts the manager's error text into the
		// assertion message.
		assertTrue(manager.open(), () -> manager.getErrorMessage());
		try {
			assertTrue(manager.putFile(local.getPath(), "/flash/data.bin", false, null), () -> manager.getErrorMessage());
			// The download names the file by its bare name rather than its /flash path.
			assertTrue(manager.getFile("data.bin", downloads.getPath(), null), () -> manager.getErrorMessage());
		} finally {
			// Runs whether the transfer succeeded or not, so the module does not keep the uploaded
			// file.
			manager.removeElement("/flash/data.bin");
			manager.close();
		}
		// Compared after close, once the download has fully written the local file.
		assertArrayEquals(original, Files.readAllBytes(new File(downloads, "data.bin").toPath()));
	}
}
