/*
 * Drives the application's cloud features end to end against a RemoteManagerStandIn server that is
 * started after the application and stopped before it exits. All tests share one application,
 * stage and server, and they rely on their @Order sequence rather than file order. Test 1 adds the
 * account, test 2 waits for its cloud devices to appear, and the later tests open tabs of the
 * device named Greenhouse sensor. Because of this ordering, test 4 (the terminal) runs before test
 * 5 (firmware) even though it is written after it. Exceptions escaping on the FX thread collect in
 * fxErrors, which the settings and firmware tests require to stay empty.
 */
package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.later;
import static com.pelviza.xstudio.app.JobsTests.readOnFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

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

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xbee.cloud.models.AccountType;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.IAccount;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.preferences.CloudPreferencesManager;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.device.dashboard.ActionTileController;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import standin.RemoteManagerStandIn;

/**
 * The cloud jobs as a user runs them: the demo account added in Remote management > Accounts,
 * the cloud discovery it starts, the settings of a cloud device read through the server and the
 * MicroPython terminal over the server. The remote-manager stand-in listens on the host the
 * wizard gives new accounts (bundle text wizard.remote_manager.host). Discovery options of one group, a cloud
 * device's snapshot.
 */
@TestMethodOrder(OrderAnnotation.class)
class CloudJobsTest {

	private static final FxRobot robot = new FxRobot();
	/**
	 * Written on the FX thread by the handler installed in start and read on the test thread,
	 * hence a copy-on-write list; nothing clears it, so an error in any earlier test also fails
	 * the later checks.
	 */
	private static final List<Throwable> fxErrors = new CopyOnWriteArrayList<>();
	private static Stage stage;
	private static XStudioApplication application;
	/**
	 * Created only once the account host property is set, and stopped before the application
	 * exits.
	 */
	private static RemoteManagerStandIn server;

	@TempDir
	static Path folder;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "");
		// A secure store of this test's own password.
		new File(EFXPreferenceStore.getPreferencesFilePath(true, true)).delete();
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		// runLater runs the lambda on the FX application thread, so the handler is attached to
		// that thread and receives exceptions thrown by UI code.
		Platform.runLater(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e)));
		// The server port is the text after the last colon of the bundle's host; a host ending in
		// :9000 makes the server listen on 9000, and parseInt throws if what follows is not a
		// number.
		String host = XStudioAddon.getBundle().getString("wizard.remote_manager.host");
		// Set as CloudAccount.HOST_PROPERTY before test 1 creates any account.
		System.setProperty(CloudAccount.HOST_PROPERTY, host);
		server = new RemoteManagerStandIn(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		JobsTests.exit(application);
	}

	/**
	 * Reads the cloud device list on the FX thread through readOnFx and returns the first device
	 * with exactly this name, or null when none has it; the waits below poll this null.
	 */
	private static DigiDevice cloudDevice(String name) {
		return readOnFx(() -> XStudioAddon.getCloudDevices().stream().filter(d -> name.equals(d.nameProperty().get()))
				.findFirst().orElse(null));
	}

	@Test
	@Order(1)
	void manageAccountsAddsTheVerifiedAccount() throws Exception {
		// The Remote management entry is a Label matched by its bundle text, not by an id.
		robot.clickOn(robot.lookup((Node n) -> n instanceof Label
				&& XStudioAddon.getBundle().getString("dashboard.remote_management").equals(((Label) n).getText()))
				.queryAs(Label.class));
		// The accounts are kept in the secure store: its password is asked first (in a nested event loop,
		// so nothing waits for this click to end).
		Platform.runLater(() -> robot.lookup("#accountsButton").queryButton().fire());
		// The lookup is confined to a field inside a dialog pane because the account form also has
		// a #passwordField.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS,
				() -> robot.lookup(".dialog-pane #passwordField").tryQuery().isPresent());
		DialogPane dialog = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
		robot.interact(() -> robot.from(dialog).lookup("#passwordField").queryAs(PasswordField.class).setText("cloud-test-pass"));
		// The dialog's first button type is fired through runLater like the accounts button,
		// leaving the test thread free to wait for the account form.
		Platform.runLater(() -> ((Button) dialog.lookupButton(dialog.getButtonTypes().get(0))).fire());

		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("#accountTypeComboBox").tryQuery().isPresent());
		@SuppressWarnings("unchecked")
		ComboBox<AccountType> type = robot.lookup("#accountTypeComboBox").queryAs(ComboBox.class);
		robot.interact(() -> {
			type.getSelectionModel().select(AccountType.DRM);
			robot.lookup("#usernameField").queryAs(TextField.class).setText("demo");
			// The dialog's field shares the id #passwordField; matching the main stage's scene
			// picks the form's field.
			robot.lookup("#passwordField").match((Node n) -> n.getScene() == stage.getScene()).queryAs(PasswordField.class)
					.setText("demo-pass");
			robot.lookup("#addButton").queryButton().fire();
		});

		@SuppressWarnings("unchecked")
		ListView<IAccount> accounts = robot.lookup("#accountsList").queryAs(ListView.class);
		// Polled for exactly one entry, so a duplicate account or a missing one fails after twenty
		// seconds; that entry's user must then be demo.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> accounts.getItems().size() == 1);
		assertEquals("demo", accounts.getItems().get(0).getUser());
	}

	@Test
	@Order(2)
	void addedAccountDiscoversItsCloudDevices() throws Exception {
		// Both names must be listed within thirty seconds; cloudDevice returns null for each until
		// it appears.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS,
				() -> cloudDevice("Greenhouse sensor") != null && cloudDevice("Field meter") != null);
		// Its information read from the server, the device opens in a tab.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> cloudDevice("Greenhouse sensor").initializedProperty().get());
	}

	@Test
	@Order(3)
	void cloudDeviceSettingsAreReadThroughTheServer() throws Exception {
		// Relies on test 2 having found this device.
		DigiDevice device = cloudDevice("Greenhouse sensor");
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.SETTINGS));
		// More than one expanded item means the tree holds something beside its root, so settings
		// have arrived.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#treeView").tryQuery()
				.map(tree -> ((TreeView<?>) tree).getExpandedItemCount() > 1).orElse(false));
		// With the groups toggled open, the field showing Greenhouse, a value read from the
		// server, gets a cell and can be found.
		robot.interact(() -> robot.lookup("#expandCollapseToggle").queryAs(ToggleButton.class).fire());
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof TextField
				&& "Greenhouse".equals(((TextField) n).getText())).tryQuery().isPresent());
		// Down to the read-only settings the server has no value for.
		TreeView<?> tree = robot.lookup("#treeView").queryAs(TreeView.class);
		// Scrolling to the last expanded item makes its rows render; waitForFxEvents then lets any
		// rendering exception reach fxErrors before the check.
		robot.interact(() -> tree.scrollTo(tree.getExpandedItemCount() - 1));
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(fxErrors.isEmpty(), () -> fxErrors.toString());
	}

	@Test
	@Order(5)
	void firmwareUpdateListsTheVersionsTheServerOffers() throws Exception {
		later(() -> WorkspaceManager.openDeviceTab(cloudDevice("Greenhouse sensor"), AppCapability.FIRMWARE_UPDATE));
		// A non-empty firmware list means the versions the server offers were turned into entries.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#xbeeFirmwareListView").tryQuery()
				.map(list -> !((ListView<?>) list).getItems().isEmpty()).orElse(false));
		assertTrue(fxErrors.isEmpty(), () -> fxErrors.toString());
	}

	@Test
	@Order(4)
	void microPythonTerminalConnectsThroughTheServer() throws Exception {
		DigiDevice device = cloudDevice("Greenhouse sensor");
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.MICROPYTHON_TERMINAL));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#connectButton").tryQuery().isPresent());
		ToggleButton connect = robot.lookup("#connectButton").queryAs(ToggleButton.class);
		robot.interact(connect::fire);
		// The toggle flips on the click; the tooltip changes once the session is open.
		String disconnect = XStudioAddon.getBundle().getString("console.toolbar.disconnect.tooltip");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> disconnect.equals(connect.getTooltip().getText()));
		// Checked after the tooltip has changed, so the toggle must still be selected once the
		// session is open.
		assertTrue(connect.isSelected());
	}

	@Test
	@Order(7)
	void discoveryOptionsWithOneGroupFindOnlyItsDevices() throws Exception {
		// Only a visible #discoveryToolsVBox is taken; its parent is the device browser that
		// scopes the next lookups.
		Node view = robot.lookup("#discoveryToolsVBox").match(Node::isVisible).query().getParent();
		// The cloud toggle is found by its icon, compared by identity, so the match needs
		// ImagesBundle.getImage to return the very Image object the button shows.
		robot.interact(() -> robot.from(view).lookup((Node n) -> n instanceof ToggleButton && ((ToggleButton) n).getGraphic() instanceof ImageView
				&& ((ImageView) ((ToggleButton) n).getGraphic()).getImage() == ImagesBundle.getImage("resources/graphics/obj16/cloud.png"))
				.queryAs(ToggleButton.class).fire());
		MenuButton menu = robot.from(view).lookup("#discoverySettingsButton").query();
		// The options item is picked by id from the menu's items; findFirst().get() throws if no
		// item has it.
		later(() -> menu.getItems().stream().filter(i -> "discoveryOptionsItem".equals(i.getId())).findFirst().get().fire());
		String all = XStudioAddon.getBundle().getString("discovery.options.cloud.all_groups");
		// The options window is recognised by its all-groups check box, and its scene root scopes
		// the following lookups to that window.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof CheckBox && all.equals(((CheckBox) n).getText())).tryQuery().isPresent());
		Node options = robot.lookup((Node n) -> n instanceof CheckBox && all.equals(((CheckBox) n).getText())).query().getScene().getRoot();
		robot.interact(() -> robot.from(options).lookup((Node n) -> n instanceof CheckBox && all.equals(((CheckBox) n).getText())).queryAs(CheckBox.class).fire());
		// A check box whose grandparent is a TableRow holding Lab: the box sits in a cell, and the
		// cell in the row of group Lab.
		java.util.function.Predicate<Node> lab = n -> n instanceof CheckBox && n.getParent() != null
				&& n.getParent().getParent() instanceof TableRow && "Lab".equals(((TableRow<?>) n.getParent().getParent()).getItem());
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.from(options).lookup(lab).tryQuery().isPresent());
		robot.interact(() -> robot.from(options).lookup(lab).queryAs(CheckBox.class).fire());
		String ok = XStudioAddon.getBundle().getString("general.ok");
		robot.interact(() -> robot.from(options).lookup((Node n) -> n instanceof Button && ok.equals(((Button) n).getText())).queryButton().fire());
		// After OK the discovery must find Greenhouse sensor; the two-second sleep then gives
		// Field meter time to appear, which it must not do.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> cloudDevice("Greenhouse sensor") != null);
		WaitForAsyncUtils.sleep(2, TimeUnit.SECONDS);
		assertEquals(null, cloudDevice("Field meter"));
		// An empty map is stored as the search groups so the Lab choice does not stay in the
		// preferences.
		CloudPreferencesManager.setSearchGroups(new java.util.HashMap<>());
	}

	@Test
	@Order(8)
	void snapshotOfACloudDeviceSavesItsSettingsAsAProfile() throws Exception {
		// The snapshot's save dialog proposes a file in the last file-chooser folder, so the
		// profile lands in this temp folder, which the test lists below.
		GeneralPreferencesManager.setLastFileChooserPath(folder.toString());
		DigiDevice device = cloudDevice("Greenhouse sensor");
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.DASHBOARD));
		// A tile counts only if it is shown and carries the snapshot quick action, whose ID is
		// compared with ==.
		Predicate<Node> tile = n -> n.getUserData() instanceof ActionTileController && JobsTests.shown(n)
				&& ((ActionTileController) n.getUserData()).getQuickAction().getID() == AppCapability.QA_DEVICE_SNAPSHOT;
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup(tile).tryQuery().isPresent());
		JobsTests.click(robot.lookup(tile).query().lookup("#actionTile"));
		Button apply = JobsTests.query("#applyButton");
		// The file chooser waits in a nested event loop: nothing waits for this click to end.
		Platform.runLater(() -> Event.fireEvent(apply, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
		// The file chooser (the desktop's own, at the top left of a screen without a window manager, its Save
		// button at the bottom right) proposes a file in the folder last used: taken as it is.
		JobsTests.clickInFileChooser("profileeditor.save_profile.title", 1046, 798, 1);
		// The profile holds the name read from the server.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
			// Polled: until a .xpro file exists the listing yields none and the wait tries again.
			try (Stream<Path> files = Files.list(folder)) {
				Path profile = files.filter(f -> f.toString().endsWith(".xpro")).findFirst().orElse(null);
				if (profile == null)
					return false;
				// The profile is a zip archive; an IOException counts as not ready yet, and the
				// wait polls again.
				try (ZipFile zip = new ZipFile(profile.toFile())) {
					// With (?s) the dots cross line breaks; the pattern asks for at="NI" followed,
					// before any other tag opens, by a value element holding exactly Greenhouse.
					return new String(zip.getInputStream(zip.getEntry("profile.xml")).readAllBytes(), StandardCharsets.UTF_8)
							.matches("(?s).*at=\"NI\"[^<]*<value[^>]*>Greenhouse</value>.*");
				} catch (IOException e) {
					return false;
				}
			}
		});
	}
}
