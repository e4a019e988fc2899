/*
 * Checks the encrypted preference store: a value set under one password reads back through a
 * second store built with the same node name and password, and a wrong password yields an empty
 * value and raises the bad-password flag. The install-folder system property is pointed at one
 * temporary folder for the whole class and restored afterwards. The store therefore writes its
 * secure settings file beneath that folder. Both tests share that folder, so they use different
 * node names.
 */
package com.pelviza.efx.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EFXPreferenceStoreTest {

	private static final String INSTALL = "xstudio.install";

	/**
	 * Static, so JUnit creates one folder before the BeforeAll method runs and keeps it for every
	 * test in the class.
	 */
	@TempDir
	static Path install;
	private static String previousInstall;

	@BeforeAll
	static void useTempInstall() {
		// The earlier value is kept so restoreInstall can put it back; null means the property was
		// never set.
		previousInstall = System.getProperty(INSTALL);
		System.setProperty(INSTALL, install.toString());
	}

	@AfterAll
	static void restoreInstall() {
		if (previousInstall == null)
			System.clearProperty(INSTALL);
		else
			System.setProperty(INSTALL, previousInstall);
	}

	@Test
	void valueWrittenWithPasswordReadsBackEncryptedOnDisk() throws IOException {
		new EFXPreferenceStore("credentials", "s3cret").setString("password", "gateway-pass");

		// A second instance reads the file back, so the assertion checks what was written to disk
		// rather than anything held by the first instance.
		EFXPreferenceStore reopened = new EFXPreferenceStore("credentials", "s3cret");

		assertEquals("gateway-pass", reopened.getString("password"));
		assertFalse(reopened.badPasswordUsed());
		String file = Files.readString(install.resolve("settings").resolve("app_secure.settings"));
		// The key name is stored in readable form while its value is not, so searching the raw
		// file finds one and not the other.
		assertTrue(file.contains("password"));
		assertFalse(file.contains("gateway-pass"));
	}

	@Test
	void wrongPasswordIsDetectedAsBadKey() {
		new EFXPreferenceStore("accounts", "right").setString("token", "abc");

		EFXPreferenceStore wrong = new EFXPreferenceStore("accounts", "wrong");

		// A wrong password does not throw: the value comes back as an empty string, and the
		// failure is seen only through badPasswordUsed.
		assertEquals("", wrong.getString("token"));
		assertTrue(wrong.badPasswordUsed());
	}
}
