/*
 * Checks that resource lookup accepts paths with a leading slash, and that file names are taken
 * from both slash and backslash paths.
 */
package com.pelviza.xstudio.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class FileUtilsTest {

	@Test
	void findsResourcesGivenWithTheLeadingSlashCallersUse() {
		assertNotNull(FileUtils.getResourceAsFile("/bundles/version.properties"));
		assertNotNull(FileUtils.getResourceURL("/bundles/version.properties"));
	}

	@Test
	void takesTheFileNameOfAGatewayPath() {
		// True keeps the extension and false strips it. Example: "C:\profiles\backup.tgz" with
		// false gives "backup".
		assertEquals("backup.tgz", FileUtils.getFileNameFromPath("/tmp/profiles/backup.tgz", true));
		assertEquals("backup", FileUtils.getFileNameFromPath("C:\\profiles\\backup.tgz", false));
	}
}
