/*
 * Drives the running application through its user interface to carry out settings-page and
 * quick-action jobs on two local modules. Most results are checked by reading the parameter back
 * from the module itself. One application and the two devices found at startup are kept in static
 * fields and shared by every test, so the tests run in a fixed order and later ones build on what
 * earlier ones left, with the factory reset last. Helpers find shown controls by caption, id or AT
 * command, open pages through WorkspaceManager, and poll with timeouts until a page is idle or a
 * popup has closed.
 */
package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.click;
import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.query;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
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

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.utils.ECDSAUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.view.device.dashboard.ActionTileController;
import com.pelviza.xstudio.app.view.device.settings.XBeeSettingController;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * The jobs of a module's settings page and its quick actions, as a user runs
 * them on the stand-in Zigbee (STANDIN0) and DigiMesh (STANDIN1) modules.
 */
@TestMethodOrder(OrderAnnotation.class)
class DeviceSettingsJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;
	/**
	 * Both are assigned inside the startup wait's condition, which keeps calling module until each
	 * name resolves.
	 */
	private static DigiDevice zb, dm;

	@TempDir
	static Path folder;

	@BeforeAll
	static void start() throws Exception {
		// Set before setupApplication, so the property is in place when the application starts.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		// Both modules must be found by name and report initialized within 60 s; module can return
		// null, and the && order stops at the first null so initializedProperty is not called on
		// it.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> (zb = module("STANDIN ZB")) != null && (dm = module("STANDIN DM")) != null
				&& zb.initializedProperty().get() && dm.initializedProperty().get());
		waitForTheStartsDiscoveries();
	}

	@AfterAll
	static void stop() throws Exception {
		JobsTests.exit(application);
	}

	/**
	 * Captions come from the addon's bundle, so lookups match whatever text the bundle gives for a
	 * key.
	 */
	private static String text(String key) {
		return XStudioAddon.getBundle().getString(key);
	}

	private static Button button(String key) throws Exception {
		// Polls up to 30 s for a shown button with that caption, then runs the same lookup again
		// and returns the first match.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Button
				&& text(key).equals(((Button) n).getText()) && shown(n)).tryQuery().isPresent());
		return robot.lookup((Node n) -> n instanceof Button && text(key).equals(((Button) n).getText()) && shown(n)).query();
	}

	/** Fires the shown button of that caption later: its popups wait in event loops of their own. */
	private static void press(String key) throws Exception {
		// The button is looked up on the calling thread before the fire is queued, so a caption
		// that never shows fails here rather than on the FX thread.
		Platform.runLater(button(key)::fire);
	}

	/** Types the text into the shown field of that id. */
	private static void type(String id, String text) throws Exception {
		TextInputControl field = query(id);
		// setText runs on the FX thread through interact, which returns once it has run; no key
		// events are sent.
		robot.interact(() -> field.setText(text));
	}

	private static String ascii(String text) {
		// Hex of the US-ASCII bytes, the same form read returns, so a name such as NI or BI can be
		// compared with what the module holds.
		return HexUtils.byteArrayToHexString(text.getBytes(StandardCharsets.US_ASCII));
	}

	/** A parameter read from the module, as hexadecimal. */
	private static String read(DigiDevice device, String parameter) throws Exception {
		return XBeeConfiguration.readParameter(((XBeeModule) device).getXBeeDevice(), parameter, null);
	}

	/** Opens the module's settings page, read and all its categories expanded. */
	private static void settings(DigiDevice device) throws Exception {
		// The tree fills only as the settings arrive, so more than one expanded item is taken as a
		// sign that rows exist beyond the first.
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.SETTINGS));
		TreeView<?> tree = query("#treeView");
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> tree.getExpandedItemCount() > 1);
		ToggleButton expand = query("#expandCollapseToggle");
		// Firing only when not selected keeps a second call from collapsing the categories the
		// first call opened.
		if (!expand.isSelected())
			robot.interact(expand::fire);
		// Read once the address is shown.
		TextInputControl address = control("SH");
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !address.getText().isEmpty());
		idle();
	}

	/** Waits until the settings page has ended its reading or writing. */
	private static void idle() throws Exception {
		Button write = query("#writeSettingsButton");
		// Idle needs both conditions: the write button enabled and no #operationStatusBox on
		// screen.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !write.isDisabled() && !robot.lookup("#operationStatusBox")
				.match(JobsTests::shown).tryQuery().isPresent());
	}

	/** The row of the setting on the settings page, scrolled into view. */
	private static Node setting(String at) throws Exception {
		TreeView<?> tree = query("#treeView");
		// A TreeView builds cells only for rows in view, so the row is scrolled to first; every
		// matching index is scrolled to, and the last match wins.
		robot.interact(() -> {
			for (int i = 0; i < tree.getExpandedItemCount(); i++)
				if (tree.getTreeItem(i).getValue() instanceof AbstractXBeeSetting
						&& at.equals(((AbstractXBeeSetting) tree.getTreeItem(i).getValue()).getATCommand()))
					tree.scrollTo(i);
		});
		// Waits up to 10 s for the row's cell, recognised by the XBeeSettingController in its user
		// data, to appear after the scroll.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n.getUserData() instanceof XBeeSettingController
				&& at.equals(((XBeeSettingController) n.getUserData()).getSetting().getATCommand()) && shown(n)).tryQuery().isPresent());
		return robot.lookup((Node n) -> n.getUserData() instanceof XBeeSettingController
				&& at.equals(((XBeeSettingController) n.getUserData()).getSetting().getATCommand()) && shown(n)).query();
	}

	private static <T extends Node> T control(String at) throws Exception {
		// The cast to T is unchecked, so a caller naming the wrong control type gets a
		// ClassCastException where it assigns the result.
		return (T) ((Pane) setting(at).lookup("#controlBox")).getChildren().get(0);
	}

	/** Opens the quick action from its tile on the module's dashboard, its settings read. */
	private static void openQuickAction(DigiDevice device, AppCapability action) throws Exception {
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.DASHBOARD));
		// A click while the module is still busy with the last job is not taken: clicked again.
		long[] clicked = { 0 };
		// clicked starts at 0, so the first poll clicks at once; after that the tile is clicked
		// again at most every 5 s until an apply button shows, within 60 s.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
			if (System.currentTimeMillis() - clicked[0] > 5000) {
				clicked[0] = System.currentTimeMillis();
				robot.lookup((Node n) -> n.getUserData() instanceof ActionTileController
						&& ((ActionTileController) n.getUserData()).getQuickAction().getID() == action && shown(n)).tryQuery()
						.ifPresent(tile -> click(tile.lookup("#actionName")));
			}
			return robot.lookup("#applyButton").match(JobsTests::shown).tryQuery().isPresent();
		});
		// The quick action is ready once #loadingBox is gone, awaited up to 30 s.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !robot.lookup("#loadingBox").match(JobsTests::shown).tryQuery().isPresent());
	}

	/** Clicks the quick action's apply button and waits until its popup closes. */
	private static void apply() throws Exception {
		Button apply = query("#applyButton");
		// The apply button may start disabled, and a click before it enables would be lost, so up
		// to 10 s is allowed.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !apply.isDisabled());
		click(apply);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, JobsTests::quickActionClosed);
	}

	@Test
	@Order(1)
	void settingWrittenIsSetToItsDefaultAndReadBack() throws Exception {
		settings(zb);
		// Writes 10 through the page and checks that the module holds it. It then resets the page
		// to FF and refreshes from the module, which brings back 10, so the reset changed only the
		// page.
		TextInputControl nj = control("NJ");
		robot.interact(() -> nj.setText("10"));
		robot.interact(((Button) query("#writeSettingsButton"))::fire);
		idle();
		assertEquals("10", read(zb, "NJ"));
		// The reset's fire is queued because it opens a confirmation popup with its own event
		// loop; press then answers yes.
		Platform.runLater(robot.lookup("#resetSettingsButton").match(JobsTests::shown).queryButton()::fire);
		press("general.yes");
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "FF".equals(nj.getText()));
		robot.interact(robot.lookup("#refreshSettingsButton").match(JobsTests::shown).queryButton()::fire);
		idle();
		assertEquals("10", ((TextInputControl) control("NJ")).getText());
	}

	@Test
	@Order(2)
	void resetDropsTheValuesNotSaved() throws Exception {
		// NO is set on the module directly, without the page, and 01 is confirmed before the quick
		// action runs.
		XBeeConfiguration.setParameter(((XBeeModule) zb).getXBeeDevice(), "NO", "01", null);
		assertEquals("01", read(zb, "NO"));
		openQuickAction(zb, AppCapability.QA_RESET);
		apply();
		// Polled, because the module may not report 00 on the first read after the reset.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> "00".equals(read(zb, "NO")));
	}

	@Test
	@Order(3)
	void snapshotSavesTheModulesSettingsAsAProfile() throws Exception {
		// Points the file chooser at the temporary folder, so the profile lands where the test
		// lists files.
		GeneralPreferencesManager.setLastFileChooserPath(folder.toString());
		openQuickAction(zb, AppCapability.QA_DEVICE_SNAPSHOT);
		// clickOn moves the real mouse pointer, unlike the fire calls used elsewhere.
		robot.clickOn(robot.lookup("#applyButton").match(JobsTests::shown).queryButton());
		// Save.
		clickInFileChooser("profileeditor.save_profile.title", 1046, 798, 1, false);
		press("general.ok");
		// Opens the first .xpro file listed; if none exists, get throws NoSuchElementException.
		// The file is a zip whose profile.xml is matched with (?s), so the dots also cross line
		// breaks.
		try (Stream<Path> files = Files.list(folder); ZipFile zip = new ZipFile(files.filter(f -> f.toString().endsWith(".xpro")).findFirst().get().toFile())) {
			// The module's name, not the default one.
			assertTrue(new String(zip.getInputStream(zip.getEntry("profile.xml")).readAllBytes(), StandardCharsets.UTF_8)
					.matches("(?s).*at=\"NI\"[^<]*<value[^>]*>STANDIN ZB</value>.*"));
		}
	}

	/**
	 * Clicks into the desktop's file chooser of that title, the given times at the given point of the screen (a screen
	 * without a window manager, where the chooser of a window without owner shows at the top left), or, with an owner,
	 * at that distance from the centre of the program's window, where the chooser is centred.
	 */
	private static void clickInFileChooser(String titleKey, double x, double y, int times, boolean owned) throws Exception {
		// Example: owned, with the window at x 100 and width 800, gives 100 + 400 + 498 = 998; the
		// int cast drops any fraction.
		JobsTests.clickInFileChooser(titleKey, (int) (owned ? stage.getX() + stage.getWidth() / 2 + x : x),
				(int) (owned ? stage.getY() + stage.getHeight() / 2 + y : y), times);
	}

	@Test
	@Order(4)
	void consoleSessionIsSavedAndLoadedBack() throws Exception {
		GeneralPreferencesManager.setLastFileChooserPath(folder.toString());
		robot.interact(() -> WorkspaceManager.openDeviceTab(zb, AppCapability.CONSOLE));
		ToggleButton connect = query("#connectButton");
		// The toggle connects the console; firing it again later disconnects it.
		robot.interact(connect::fire);
		WebView web = query("#consoleDataWebView");
		// Runs the script on the FX thread, as WebEngine requires, and blocks on get for the text.
		Callable<String> log = () -> WaitForAsyncUtils.asyncFx(
				() -> (String) web.getEngine().executeScript("document.getElementById('content').textContent")).get();
		// Reads NI on a thread of its own, which makes traffic for the console to log while this
		// thread polls the log.
		new Thread(() -> XBeeConfiguration.readParameter(((XBeeModule) zb).getXBeeDevice(), "NI", false, null)).start();
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> log.call().contains("AT Command Response"));
		press("console_control.save_session");
		clickInFileChooser("console.log.toolbar.save.select", 498, 387, 1, true);
		// Done once any .log file is in the folder.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.list(folder).anyMatch(f -> f.toString().endsWith(".log")));
		// Disconnected, a session is loaded.
		robot.interact(connect::fire);
		press("console_control.load_session");
		// It asks whether the console may be cleared.
		press("general.yes");
		// The file saved, first in the chooser's list: opened.
		clickInFileChooser("console.log.toolbar.load.select", -222, -328, 2, true);
		// Loaded: a loaded session is not saved again.
		Button save = query("#saveSessionButton");
		// A disabled save button marks the load as finished; the log must then still hold the
		// response, now read from the file.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, save::isDisabled);
		assertTrue(log.call().contains("AT Command Response"));
	}

	@Test
	@Order(5)
	void calculatorTurnsATimeIntoTheSettingsValue() throws Exception {
		settings(zb);
		robot.interact(((Button) setting("SP").lookup("#calculatorButton"))::fire);
		type("#measureText", "500");
		// 500 ms in units of 10 ms.
		assertEquals("32", ((TextInputControl) query("#valueText")).getText());
		// 50 in decimal is 32 in hex, and the calculator also puts that value into the SP field.
		assertEquals("32", ((TextInputControl) control("SP")).getText());
	}

	@Test
	@Order(6)
	void bluetoothPasswordGivesTheSaltAndVerifierOfThePassword() throws Exception {
		settings(zb);
		// The salt and verifier are read from this firmware model's current values, not from the
		// module.
		XBeeFirmware firmware = ((XBeeSettingController) setting("BTAUTH").getUserData()).getSetting().getOwnerFirmware();
		// Queued, because the password popup runs its own event loop.
		Platform.runLater(((Button) control("BTAUTH"))::fire);
		type("#passwordField", "bt-secret");
		Node password = query("#passwordField");
		click(button("general.ok"));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !shown(password));
		SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
		// SRP-6 with the RFC 5054 1024-bit group and SHA-256; the salt in $S, the username
		// apiservice and the typed password must give the stored verifier.
		generator.init(SRP6StandardGroups.rfc5054_1024, new SHA256Digest());
		BigInteger verifier = generator.generateVerifier(HexUtils.hexStringToByteArray(firmware.getAtSetting("$S").getCurrentValue()),
				"apiservice".getBytes(), "bt-secret".getBytes());
		// The verifier's hex is split across $V, $W, $X and $Y in that order; joined and parsed in
		// base 16, it must equal the computed one.
		assertEquals(verifier, new BigInteger(firmware.getAtSetting("$V").getCurrentValue() + firmware.getAtSetting("$W").getCurrentValue()
				+ firmware.getAtSetting("$X").getCurrentValue() + firmware.getAtSetting("$Y").getCurrentValue(), 16));
	}

	@Test
	@Order(7)
	void fileSystemPublicKeyIsWrittenToTheModule() throws Exception {
		settings(zb);
		Platform.runLater(((Button) control("FKCFG"))::fire);
		// A fresh key pair each run. Its public key in hex is typed in and must come back from FK,
		// compared without regard to case.
		String key = ECDSAUtils.getPublicKeyInHex(ECDSAUtils.generateKeys().getPublic());
		type("#publicKeyTextArea", key);
		click(button("general.ok"));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> key.equalsIgnoreCase(read(zb, "FK")));
	}

	@Test
	@Order(8)
	void deviceNameIsWrittenAndShown() throws Exception {
		openQuickAction(dm, AppCapability.QA_DEVICE_NAME);
		type("#deviceNameTextField", "RENAMED DM");
		apply();
		// The module's NI is checked first; the device's name property updates later, so it is
		// polled.
		assertEquals(ascii("RENAMED DM"), read(dm, "NI"));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> "RENAMED DM".equals(dm.nameProperty().get()));
	}

	@Test
	@Order(9)
	void bluetoothIsEnabledWithItsName() throws Exception {
		openQuickAction(dm, AppCapability.QA_BLUETOOTH);
		CheckBox enable = query("#enableCheckBox");
		robot.interact(() -> enable.setSelected(true));
		type("#biTextField", "BT DM");
		type("#passwordField", "bt-secret");
		apply();
		// BI holds the name as ASCII hex, as read returns it.
		assertEquals("01", read(dm, "BT"));
		assertEquals(ascii("BT DM"), read(dm, "BI"));
	}

	@Test
	@Order(10)
	void powerManagementPutsTheModuleToCyclicSleep() throws Exception {
		openQuickAction(dm, AppCapability.QA_POWER_MANAGEMENT);
		ComboBox<String> sm = query("#smComboBox");
		// Picks the first entry whose label begins with Cyclic Sleep [; get throws if there is
		// none.
		robot.interact(() -> sm.getSelectionModel().select(sm.getItems().stream().filter(i -> i.startsWith("Cyclic Sleep [")).findFirst().get()));
		type("#spTextField", "500");
		apply();
		assertEquals("04", read(dm, "SM"));
		// 500 ms in units of 10 ms is 50, stored as hex 32.
		assertEquals("32", read(dm, "SP"));
	}

	@Test
	@Order(11)
	void roleOfRouterEndsTheCoordinator() throws Exception {
		openQuickAction(zb, AppCapability.QA_ROLE);
		ComboBox<String> role = query("#roleComboBox");
		// Router is chosen by its bundle caption; afterwards CE must read 00.
		robot.interact(() -> role.getSelectionModel().select(text("qa.role.device.router")));
		apply();
		assertEquals("00", read(zb, "CE"));
	}

	@Test
	@Order(12)
	void factoryDefaultsRestoreTheModule() throws Exception {
		// Runs last: the wait checks that SM and BT, set by the DigiMesh tests above, are both
		// back at 00.
		openQuickAction(dm, AppCapability.QA_FACTORY_DEFAULT);
		apply();
		// The module is discovered again on its port after its reset: read once its port is free.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
			try {
				return "00".equals(read(dm, "SM")) && "00".equals(read(dm, "BT"));
			} catch (XBeeException e) {
				return false;
			}
		});
	}
}
