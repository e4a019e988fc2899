/*
 * Drives the running application through its windows to update the firmware of the module "STANDIN
 * ZB", upload a local file to that module's file system, and recover a module through port
 * STANDIN1, in the order set by @Order. All three tests share the one application that start()
 * sets up once "STANDIN ZB" is listed and initialized. The helpers pick a version in the firmware
 * list, find a shown button by its bundle text, and wait for the success label that both the
 * update page and the recovery page show.
 */
package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.query;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * The firmware and file system jobs as a user runs them on the stand-in modules: a firmware update of
 * the Zigbee module to the newer version, a file uploaded to its file system and a recovery
 * flash through a port.
 */
@TestMethodOrder(OrderAnnotation.class)
class FirmwareAndFileSystemJobsTest {

	/**
	 * One robot, static so that the static helpers and lifecycle methods can use it with the
	 * tests.
	 */
	private static final FxRobot robot = new FxRobot();
	/**
	 * Stays null if the application setup throws before assigning it, which is why stop() checks
	 * it.
	 */
	private static XStudioApplication application;

	/**
	 * JUnit fills this static folder before start(); the upload test writes hello.txt into it.
	 */
	@TempDir
	static Path folder;

	@BeforeAll
	static void start() throws Exception {
		// Set before the application is set up; the recovery test later waits for STANDIN1 in the
		// port list.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		// Polls for up to 60 s; if the module is not listed and initialized by then, waitFor
		// throws and every test of the class fails.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> module("STANDIN ZB") != null && module("STANDIN ZB").initializedProperty().get());
		waitForTheStartsDiscoveries();
	}

	@AfterAll
	static void stop() throws Exception {
		// A failed setup leaves nothing to exit.
		if (application == null)
			return;
		JobsTests.exit(application);
	}

	private static Button button(String key) {
		// Matches on the translated text and on shown(n), so a button with the same text that is
		// not shown does not match; queryButton throws when nothing matches.
		return robot.lookup((Node n) -> n instanceof Button && XStudioAddon.getBundle().getString(key)
				.equals(((Button) n).getText()) && shown(n)).queryButton();
	}

	private static void flash(String version) throws Exception {
		ListView<String> versions = query("#xbeeFirmwareListView");
		// The newest version carries a mark after its number.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> versions.getItems().stream().anyMatch(v -> v.startsWith(version)));
		// Selects the first item whose text starts with the number, so "1013" matches the entry
		// followed by the newest mark; the wait above has already seen such an item.
		robot.interact(() -> versions.getSelectionModel().select(versions.getItems().stream().filter(v -> v.startsWith(version))
				.findFirst().get()));
	}

	private static void waitForSuccess() throws Exception {
		// Both the firmware update and the recovery end on this same text.
		String success = XStudioAddon.getBundle().getString("fwupdate.update_success");
		// Labeled covers labels and buttons alike; tryQuery gives an empty Optional until the text
		// is shown.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled
				&& success.equals(((Labeled) n).getText()) && shown(n)).tryQuery().isPresent());
	}

	@Test
	@Order(1)
	void firmwareUpdateFlashesTheNewerVersion() throws Exception {
		DigiDevice device = module("STANDIN ZB");
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.FIRMWARE_UPDATE));
		flash("1013");
		// fire() runs the button's action on the JavaFX thread without moving the mouse.
		robot.interact(() -> button("firmware_update.start").fire());
		waitForSuccess();
		// The module is read again after the update.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> "1013".equals(module("STANDIN ZB").fwProperty().get()));
		// The back button must be enabled again once the update has finished.
		assertFalse(((Button) query("#backButton")).isDisabled());
	}

	@Test
	@Order(2)
	void fileSystemUploadsALocalFile() throws Exception {
		// "hello module" is 12 bytes, the size checked on the remote table below.
		Files.writeString(folder.resolve("hello.txt"), "hello module");
		DigiDevice device = module("STANDIN ZB");
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.FILESYSTEM));
		TextField path = query("#localPathField");
		robot.interact(() -> path.setText(folder.toString()));
		// The folder set in the field is only listed once ENTER is typed in it.
		robot.clickOn(path).type(KeyCode.ENTER);
		TableView<File> local = query("#localTable");
		// The items are read on the JavaFX thread by asyncFx, and get() waits for that answer on
		// each poll.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> local.getItems().stream()
				.anyMatch(f -> f.getName().equals("hello.txt"))).get());
		// The row holding hello.txt is looked up within the local table only.
		Node row = robot.from(local).lookup((Node n) -> n instanceof TableRow && ((TableRow<?>) n).getItem() instanceof File
				&& ((File) ((TableRow<?>) n).getItem()).getName().equals("hello.txt")).query();
		// The left click selects the row before the right click opens its menu, whose upload item
		// is clicked by its bundle text.
		robot.clickOn(row).rightClickOn(row).clickOn(XStudioAddon.getBundle().getString("filesystem.upload"));

		TableView<FileSystemElement> remote = query("#remoteTable");
		// The file must arrive whole: 5 letters, a space and 6 letters make 12 bytes.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> remote.getItems().stream()
				.anyMatch(e -> e.getName().equals("hello.txt") && e.getSize() == 12)).get());
		// The module's usage (FS INFO) is shown once listed.
		Label usage = query("#usageLabel");
		// An empty text means the usage has not been read yet.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !usage.getText().isEmpty());
	}

	@Test
	@Order(3)
	void recoveryFlashesThroughThePort() throws Exception {
		// The recovery tool is opened with no device, as a tool tab.
		robot.interact(() -> WorkspaceManager.openToolTab(null, AppCapability.RECOVERY));
		ComboBox<String> ports = query("#portComboBox");
		// STANDIN1 is the second port named in start().
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> ports.getItems().contains("STANDIN1"));
		robot.interact(() -> ports.getSelectionModel().select("STANDIN1"));
		ListView<Object> products = query("#xbeeProductListView");
		// The first product in the list is chosen.
		robot.interact(() -> products.getSelectionModel().select(0));
		flash("3013");
		Button start = button("xbee_recovery.start");
		// Start must be enabled once a port, a product and a version are chosen.
		assertFalse(start.isDisabled());
		robot.interact(start::fire);
		waitForSuccess();
		// The listed module behind that port shows its new firmware.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> "3013".equals(module("STANDIN DM").fwProperty().get()));
	}
}
