/*
 * Runs module settings jobs in a fixed order against two local modules named STANDIN ZB and
 * STANDIN DM. Setup waits for both to be found and initialized and for the start's discoveries to
 * settle, then shortens the zigbee discovery timeout; teardown restores the default and exits.
 * Quick actions are opened from the dashboard tile by clicking their name label. quickAction walks
 * up from the edited control to the pop-up that holds #loadingBox and #applyButton, then applies.
 * The tests share the application and module state: test 3 changes STANDIN DM's baud rate and
 * mode, and test 4 reaches a remote node found by the topology scan of STANDIN ZB.
 */
package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.click;
import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.query;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.device.profiles.ProfileUpdateController;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * The module settings jobs as a user runs them on the stand-in modules: the device browser's table, the
 * network quick action's discovery of networks, the port and mode quick actions kept over a
 * reset, and a profile applied to a remote node.
 */
@TestMethodOrder(OrderAnnotation.class)
class ModuleSettingsJobsTest {

	private static final FxRobot robot = new FxRobot();
	/**
	 * Kept for the exit in teardown.
	 */
	private static XStudioApplication application;

	/**
	 * A JUnit temporary folder for the profile archive written by test 4; being static, it is
	 * shared by the whole class.
	 */
	@TempDir
	static Path folder;

	@BeforeAll
	static void start() throws Exception {
		// Two ports are listed, so two local modules come up.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		// module gives null until a device of that name is listed, so both null checks come before
		// initializedProperty is read.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> module("STANDIN ZB") != null && module("STANDIN DM") != null
				&& module("STANDIN ZB").initializedProperty().get() && module("STANDIN DM").initializedProperty().get());
		// The start's discoveries still run after initialization; waiting lets them end so they do
		// not report the modules again during the tests.
		waitForTheStartsDiscoveries();
		NetworkPreferencesManager.setDiscoveryTimeout("zigbee", 5);
	}

	@AfterAll
	static void stop() throws Exception {
		NetworkPreferencesManager.setDiscoveryTimeout("zigbee", NetworkPreferencesManager.getDefaultDiscoveryTimeout("zigbee"));
		JobsTests.exit(application);
	}

	/**
	 * Waits up to 30 s for a shown Labeled with exactly that text, then looks it up again and
	 * returns it; with several matches the first one found is given.
	 */
	private static Node labeled(String text) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled
				&& text.equals(((Labeled) n).getText()) && shown(n)).tryQuery().isPresent());
		return robot.lookup((Node n) -> n instanceof Labeled && text.equals(((Labeled) n).getText()) && shown(n)).query();
	}

	/** Opens the quick action of the dashboard's tile. */
	private static void openQuickAction(String key) throws Exception {
		// The tile's shown name comes from the bundle key
		// wizard.configuration.quick_actions.<key>.name, so the lookup follows the running locale.
		String name = XStudioAddon.getBundle().getString("wizard.configuration.quick_actions." + key + ".name");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#actionName").match((Node n) -> shown(n)
				&& name.equals(((Labeled) n).getText())).tryQuery().isPresent());
		// click fires a mouse click, since the name label reacts to clicks only.
		click(robot.lookup("#actionName").match((Node n) -> shown(n) && name.equals(((Labeled) n).getText())).query());
	}

	/**
	 * Opens the quick action of the dashboard, waits for its settings to be read, edits the control of the given
	 * id and applies. Gives the pop-up's loading box, shown while the applied task runs.
	 */
	private static Node quickAction(String key, String controlId, Consumer<Node> edit, String applyKey) throws Exception {
		openQuickAction(key);
		// query waits for the shown control, which exists only once the pop-up is open.
		Node popup = query(controlId);
		Node control = popup;
		// Walks up from the control until a parent holds #loadingBox; that parent is the pop-up
		// whose loading box and Apply button are used. If no ancestor holds one, getParent reaches
		// null and the loop throws a NullPointerException.
		while (popup.lookup("#loadingBox") == null)
			popup = popup.getParent();
		Node loading = popup.lookup("#loadingBox");
		Button apply = (Button) popup.lookup("#applyButton");
		// The loading box shows while the pop-up reads the module's settings, so the edit is made
		// only after that read has ended.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !loading.isVisible());
		robot.interact(() -> edit.accept(control));
		// The reset pop-up labels its button general.reset and the others custom.apply, as the
		// callers pass.
		assertEquals(XStudioAddon.getBundle().getString(applyKey), apply.getText());
		click(apply);
		// The Apply button hides while the applied task runs, so its hiding marks the task as
		// started.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !shown(apply));
		// Returned so that a caller can wait for the pop-up to close.
		return loading;
	}

	@Test
	@Order(1)
	void tableViewShowsTheNetworkOfLocalModules() throws Exception {
		DigiDevice device = module("STANDIN ZB");
		TableView<DigiDevice> table = robot.lookup("#devicesTableView").queryAs(TableView.class);
		TableColumn<DigiDevice, ?> network = table.getColumns().stream().filter(c -> "networkTableColumn".equals(c.getId()))
				.findFirst().get();
		// The device's network must be set and equal to the network column's cell for it; the wait
		// covers the table catching up after the value arrives.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> device.networkProperty().get() != null
				&& device.networkProperty().get().equals(network.getCellData(device)));
	}

	@Test
	@Order(2)
	void networkQuickActionDiscoversTheNetworksAround() throws Exception {
		DigiDevice device = module("STANDIN DM");
		// The dashboard holds the quick action tiles.
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.DASHBOARD));
		openQuickAction("network");
		Button discover = query("#discoverNetworksButton");
		// Discover stays disabled until the pop-up is ready.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !discover.isDisabled());
		robot.interact(discover::fire);
		// Its two remote nodes beacon, each the module's own network (ID 7FFF on channel 0C); the scan lasts 15 s.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof TableView && shown(n)
				&& ((TableView<?>) n).getItems().size() == 2 && ((TableView<?>) n).getItems().get(0) instanceof NetworkBeacon)
				.tryQuery().isPresent());
		// Looks the table up again by the same test and takes its first beacon, whose channel is
		// checked against 0x0C.
		NetworkBeacon beacon = (NetworkBeacon) robot.lookup((Node n) -> n instanceof TableView && shown(n)
				&& ((TableView<?>) n).getItems().size() == 2 && ((TableView<?>) n).getItems().get(0) instanceof NetworkBeacon)
				.queryAs(TableView.class).getItems().get(0);
		assertEquals(0x0C, beacon.getChannel());
		// Escape pressed on the Discover button closes the pop-up; its hiding is waited for below.
		robot.interact(() -> Event.fireEvent(discover, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false,
				false, false)));
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !shown(discover));
	}

	@Test
	@Order(3)
	void portAndModeQuickActionsApplyAndAreKeptOverAReset() throws Exception {
		DigiDevice device = module("STANDIN DM");
		// The XBeeDevice under the module, used to read the port and the mode straight from the
		// library.
		XBeeDevice xbee = ((XBeeModule) device).getXBeeDevice();
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.DASHBOARD));
		// Item 7 of the BD box is expected to set the serial port to 115200; the wait reads the
		// parameters the interface now uses.
		quickAction("port", "#bdComboBox", bd -> ((ComboBox<?>) bd).getSelectionModel().select(7), "custom.apply");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS,
				() -> ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).getPortParameters().baudrate == 115200);
		// Item 2 of the AP box is expected to put the device in API_ESCAPE mode.
		quickAction("mode", "#apComboBox", ap -> ((ComboBox<?>) ap).getSelectionModel().select(2), "custom.apply");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> xbee.getMode() == XBeeMode.API_ESCAPE);
		// The dashboard shows the mode.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled && shown(n)
				&& ((Labeled) n).getText() != null && ((Labeled) n).getText().contains(XBeeMode.API_ESCAPE.getName())).tryQuery()
				.isPresent());

		// The reset pop-up's own Apply button is the control, and the edit does nothing, so the
		// reset is applied as it stands.
		Node resetting = quickAction("reset", "#applyButton", apply -> { }, "general.reset");
		// The pop-up closes when the reset has ended.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !shown(resetting));
		// The module starts again with the values kept, and the program still talks to it.
		assertEquals("07", XBeeConfiguration.readParameter(xbee, "BD", null));
		assertEquals("02", XBeeConfiguration.readParameter(xbee, "AP", null));
	}

	@Test
	@Order(4)
	void profileUpdateOfARemoteNodeWritesItsSettings() throws Exception {
		// The remote nodes are found by the topology scan.
		DigiDevice local = module("STANDIN ZB");
		// Opening the topology page of STANDIN ZB lets its scan find the remote nodes.
		robot.interact(() -> WorkspaceManager.openDeviceTab(local, AppCapability.NETWORK_TOPOLOGY));
		// The first scan tells what it does in a popup.
		String okText = XStudioAddon.getBundle().getString("general.ok");
		// The popup shows only on the first scan, so it is waited for 5 s at most, and a timeout
		// means it did not show.
		try {
			WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Button
					&& okText.equals(((Button) n).getText()) && shown(n)).tryQuery().isPresent());
			Button ok = (Button) labeled(okText);
			robot.interact(ok::fire);
		} catch (java.util.concurrent.TimeoutException e) {
			// No popup.
		}
		// Waits for the node with that MAC address to be listed as a remote module and
		// initialized, then takes its device.
		WaitForAsyncUtils.waitFor(40, TimeUnit.SECONDS, () -> XStudioAddon.getNetworkDevices(local).stream()
				.anyMatch(n -> n.getDigiDevice() instanceof RemoteXBeeModule && n.getMacAddress().equals("0013A20041000011")
						&& n.getDigiDevice().initializedProperty().get()));
		RemoteXBeeModule remote = (RemoteXBeeModule) XStudioAddon.getNetworkDevices(local).stream()
				.filter(n -> n.getMacAddress().equals("0013A20041000011")).map(NetworkNode::getDigiDevice).findFirst().get();

		// The profile archive is a zip holding profile.xml that sets NI to PROFILED NODE with
		// flash_action DONT_FLASH.
		File profile = folder.resolve("router.xpro").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(profile))) {
			zip.putNextEntry(new ZipEntry("profile.xml"));
			zip.write(("<profile version=\"1\" firmware_file=\"xb3/xb3_zigbee_1012.xml\" flash_action=\"DONT_FLASH\">"
					+ "<setting at=\"NI\"><value>PROFILED NODE</value></setting></profile>").getBytes(StandardCharsets.UTF_8));
		}
		robot.interact(() -> WorkspaceManager.openDeviceTab(remote, AppCapability.PROFILES));
		// The page controller is found among the workspace pages by device identity; see
		// controller.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> controller(remote) != null);
		ProfileUpdateController controller = controller(remote);
		// The controller is registered before its page joins the tab.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#profilePathField").tryQuery().isPresent());
		Node page = robot.lookup("#profilePathField").query();
		// Walks up from the path field to the page that holds #startButton.
		while (page.lookup("#startButton") == null)
			page = page.getParent();
		Button start = (Button) page.lookup("#startButton");
		// Without a profile there is nothing to update.
		assertFalse(start.isVisible());
		// The profile chosen in the file chooser.
		Method load = ProfileUpdateController.class.getDeclaredMethod("loadProfile", File.class);
		// loadProfile is private, so getDeclaredMethod and setAccessible reach it. It is invoked
		// on the JavaFX thread, and a reflection failure is wrapped so the lambda need not declare
		// it.
		load.setAccessible(true);
		robot.interact(() -> {
			try {
				load.invoke(controller, profile);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, start::isVisible);
		// The popups of the start wait in event loops of their own.
		Platform.runLater(start::fire);
		// The topology scan holds the port: the user lets it go.
		Button yes = (Button) labeled(XStudioAddon.getBundle().getString("general.yes"));
		// Fired with runLater, as JobsTests.later does, so the test is not held while the update's
		// popups wait.
		Platform.runLater(yes::fire);
		String success = XStudioAddon.getBundle().getString("fwupdate.update_success");
		// Success is a shown label with the update_success text; the remote device's node
		// identifier must then be the profile's NI.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled
				&& success.equals(((Labeled) n).getText()) && shown(n)).tryQuery().isPresent());
		assertEquals("PROFILED NODE", remote.getXBeeDevice().getNodeIdentifier());
	}

	/**
	 * Gives the first workspace page that is a ProfileUpdateController for that same device
	 * object, compared with ==, or null while none is registered yet.
	 */
	private static ProfileUpdateController controller(DigiDevice device) {
		return XStudioAddon.getWorkspaceManager().getPages().stream().filter(p -> p instanceof ProfileUpdateController
				&& ((AbstractNavigationPageController) p).getDevice() == device).map(p -> (ProfileUpdateController) p)
				.findFirst().orElse(null);
	}
}
