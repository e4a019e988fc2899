/*
 * Each test runs an anonymous forced-updates manager whose callbacks append finished, error, info,
 * add or remove to a shared list. The test then waits for a final callback and compares the whole
 * list. The JavaFX toolkit is started once for the class. After each test the server URL property
 * is cleared and the table and firmware files a run may have written are deleted, so no test sees
 * another's state.
 */
package com.pelviza.efx.installfirmware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.efx.uicomponents.utils.VersionUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import javafx.application.Platform;
import standin.UpdateServerStandIn;

/**
 * The rules the forced updates rest on: without a server nothing is reported as an error, and the
 * entries of the table apply only to the program versions they name.
 */
class AbstractForceUpdatesManagerTest {

	/**
	 * Callbacks can arrive on other threads while the test thread reads the list, hence the
	 * copy-on-write list.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startToolkit() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running,
			// and that case is ignored.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Started by another test.
		}
	}

	@AfterEach
	void clear() {
		System.clearProperty(AbstractForceUpdatesManager.URL_PROPERTY);
		for (String file : List.of(AbstractForceUpdatesManager.TABLE, "xb3/xb3_digimesh_3014.xml", "xb3/xb3_digimesh_3014.gbl"))
			new File(AbstractInstallFirmwareManager.FIRMWARE_FOLDER, file).delete();
	}

	/** Runs the forced updates of a program of the given version and returns the callbacks it got. */
	private List<String> run(String productVersion) throws Exception {
		new AbstractForceUpdatesManager() {
			public void processStarted() {}
			public void updateProgress(int progress) {}
			public void updateTitle(String title) {}
			public void updateMessage(String message) {}
			public void processFinished() { calls.add("finished"); }
			public void updateError(String title, String message) { calls.add("error"); }
			public void showInfo(String title, String message) { calls.add("info"); }
			public int compareVersions(String productVersion, String firmwareVersion) {
				return VersionUtils.compareVersions(productVersion, firmwareVersion);
			}
			public String getProductVersion() { return productVersion; }
			public void addXBeeFirmwareTemplate(XBeeFirmware firmware) { calls.add("add"); }
			public void removeXBeeFirmwareTemplate(XBeeFirmware firmware) { calls.add("remove"); }
			public boolean isFirmwareInstalled(String productId) { return false; }
			public ArrayList<XBeeFirmware> getXBeeFirmwareTemplates() { return new ArrayList<>(); }
		}.start(true);
		// Waits for either final callback; waitFor throws if neither arrives within 20 seconds.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> calls.contains("finished") || calls.contains("error"));
		// Returning the whole list means an expected List.of(finished) also proves that no add,
		// remove, info or error happened.
		return calls;
	}

	@Test
	void withoutServerTheCheckFinishesWithoutError() throws Exception {
		assertEquals(List.of("finished"), run("1.0.0"));
	}

	@Test
	void tableEntriesSkipNewerProgramVersions() throws Exception {
		UpdateServerStandIn server = new UpdateServerStandIn(0);
		server.start();
		try {
			// Points the manager at the local server's /firmware path; program version 1.1.0 must
			// finish with no other callback.
			System.setProperty(AbstractForceUpdatesManager.URL_PROPERTY, server.getUrl() + "/firmware");
			assertEquals(List.of("finished"), run("1.1.0"));
		} finally {
			server.stop();
		}
	}
}
