package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.e4.core.services.events.IEventBroker;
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

import com.pelviza.commons.DeviceID;
import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.cloud.models.AccountType;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.FtpConnectionManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.console.MicroPythonTerminal;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.view.device.dashboard.ActionTileController;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import standin.RemoteManagerStandIn;
import standin.UpdateServerStandIn;

/**
 * The jobs only a cellular module offers, as a user runs them on the stand-in cellular module (port STANDIN2):
 * its quick actions from the dashboard, the clean shutdown special function, a firmware update
 * with its modem version prompt, a recovery flash and the MicroPython terminal.
 */
@TestMethodOrder(OrderAnnotation.class)
class CellularJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;
	private static RemoteManagerStandIn server;
	private static UpdateServerStandIn updateServer;

	@TempDir
	static Path folder;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN2");
		// A secure store of this test's own password.
		new File(EFXPreferenceStore.getPreferencesFilePath(true, true)).delete();
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> cellular() != null && cellular().initializedProperty().get());
		waitForTheStartsDiscoveries();
	}

	@AfterAll
	static void stop() throws Exception {
		if (server != null)
			server.stop();
		if (updateServer != null)
			updateServer.stop();
		if (application == null)
			return;
		JobsTests.exit(application);
	}

	private static LocalXBeeModule cellular() {
		return (LocalXBeeModule) module("STANDIN CELL");
	}

	private static Button button(String text) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Button
				&& text.equals(((Button) n).getText()) && shown(n)).tryQuery().isPresent());
		return robot.lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText()) && shown(n)).queryButton();
	}

	private static void waitForText(String key) throws Exception {
		String text = XStudioAddon.getBundle().getString(key);
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> (n instanceof Labeled
				&& text.equals(((Labeled) n).getText()) || n instanceof Text && text.equals(((Text) n).getText())) && shown(n))
				.tryQuery().isPresent());
	}

	/** Opens the quick action from its tile on the module's dashboard, its settings read. */
	private static void openQuickAction(AppCapability action) throws Exception {
		LocalXBeeModule device = cellular();
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.DASHBOARD));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n.getUserData() instanceof ActionTileController
				&& ((ActionTileController) n.getUserData()).getQuickAction().getID() == action && shown(n)).tryQuery().isPresent());
		Node tile = robot.lookup((Node n) -> n.getUserData() instanceof ActionTileController
				&& ((ActionTileController) n.getUserData()).getQuickAction().getID() == action && shown(n)).query();
		// A click while the module is still read after the last job is not taken: clicked again.
		long[] clicked = { 0 };
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
			if (robot.lookup("#applyButton").match(JobsTests::shown).tryQuery().isPresent())
				return true;
			unlockSecureStore();
			if (System.currentTimeMillis() - clicked[0] > 5000) {
				clicked[0] = System.currentTimeMillis();
				try {
					robot.clickOn(tile);
				} catch (RuntimeException e) {
					// The dashboard is not laid out yet.
				}
			}
			return false;
		});
		// Read: the apply button is enabled, or waits for a choice.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#applyButton").match(JobsTests::shown)
				.tryQuery().map(b -> !b.isDisabled() || b.disableProperty().isBound()).orElse(false)
				&& !robot.lookup("#loadingBox").match(JobsTests::shown).tryQuery().isPresent());
	}

	/** Gives the password of the secure store holding the cloud accounts when it is asked for. */
	private static void unlockSecureStore() {
		robot.lookup(".dialog-pane #passwordField").tryQuery().ifPresent(field -> {
			DialogPane dialog = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
			robot.interact(() -> ((PasswordField) field).setText("cellular-test-pass"));
			Platform.runLater(() -> ((Button) dialog.lookupButton(dialog.getButtonTypes().get(0))).fire());
		});
	}

	/** Clicks the quick action's apply button and waits until its popup closes. */
	private static void apply() throws Exception {
		robot.clickOn(robot.lookup("#applyButton").match(JobsTests::shown).queryButton());
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, JobsTests::quickActionClosed);
	}

	/** A parameter read from the module through the program's own device. */
	private static String read(String parameter) throws Exception {
		XBeeDevice device = cellular().getXBeeDevice();
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, "TEST");
		try {
			return HexUtils.byteArrayToHexString(device.getParameter(parameter));
		} finally {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, "TEST");
		}
	}

	@Test
	@Order(1)
	void airplaneModeIsTurnedOn() throws Exception {
		openQuickAction(AppCapability.QA_AIRPLANE_MODE);
		apply();
		assertEquals("01", read("AM"));
	}

	@Test
	@Order(2)
	void powerManagementWritesThePowerLevel() throws Exception {
		openQuickAction(AppCapability.QA_POWER_MANAGEMENT);
		Slider powerLevel = robot.lookup("#plSlider").match(JobsTests::shown).queryAs(Slider.class);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> powerLevel.getValue() == 4);
		robot.interact(() -> powerLevel.setValue(2));
		apply();
		assertEquals(2, Integer.parseInt(read("PL"), 16));
	}

	@Test
	@Order(3)
	void drmConnectionWritesTheFieldsOfEachMode() throws Exception {
		openQuickAction(AppCapability.QA_DRM_CONNECTION);
		TextField checkInterval = robot.lookup("#checkIntervalTextField").match(JobsTests::shown).queryAs(TextField.class);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "1440".equals(checkInterval.getText()));
		// The module connects always (MO bit 0): mode "periodically" enables the check interval.
		robot.interact(() -> {
			robot.lookup("#connectionModeCombo").match(JobsTests::shown).queryComboBox().getSelectionModel().select(0);
			checkInterval.setText("60");
		});
		apply();
		assertEquals(60, Integer.parseInt(read("DF"), 16));
		// Mode "always" writes the keep-alive fields it enables.
		openQuickAction(AppCapability.QA_DRM_CONNECTION);
		TextField serverKeepalive = robot.lookup("#serverKeepaliveTextField").match(JobsTests::shown).queryAs(TextField.class);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "1800".equals(serverKeepalive.getText()));
		robot.interact(() -> {
			robot.lookup("#connectionModeCombo").match(JobsTests::shown).queryComboBox().getSelectionModel().select(1);
			serverKeepalive.setText("1200");
			robot.lookup("#deviceKeepaliveTextField").match(JobsTests::shown).queryAs(TextField.class).setText("90");
		});
		apply();
		assertEquals(1200, Integer.parseInt(read("K1"), 16));
		assertEquals(90, Integer.parseInt(read("K2"), 16));
	}

	@Test
	@Order(4)
	void usbDirectIsTurnedOn() throws Exception {
		openQuickAction(AppCapability.QA_USB_DIRECT);
		apply();
		assertEquals(7, Integer.parseInt(read("P1"), 16));
	}

	@Test
	@Order(5)
	void cleanShutdownQuickActionShutsTheModemDown() throws Exception {
		openQuickAction(AppCapability.QA_CLEAN_SHUTDOWN);
		apply();
		// The modem reports that it is shut down.
		assertEquals("2D", read("AI"));
	}

	@Test
	@Order(6)
	void cleanShutdownSpecialFunctionAsksAndShutsTheModemDown() throws Exception {
		LocalXBeeModule device = cellular();
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.SETTINGS));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#treeView").match(JobsTests::shown).tryQuery()
				.map(tree -> ((TreeView<?>) tree).getExpandedItemCount() > 1).orElse(false));
		robot.interact(() -> robot.lookup("#expandCollapseToggle").match(JobsTests::shown).queryAs(ToggleButton.class).fire());
		// Down the settings to the button of the special function.
		String caption = XStudioAddon.getBundle().getString("special_function.clean_shutdown.button_caption");
		TreeView<?> tree = robot.lookup("#treeView").match(JobsTests::shown).queryAs(TreeView.class);
		int[] row = { 0 };
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
			robot.interact(() -> tree.scrollTo(row[0]++ % tree.getExpandedItemCount()));
			return robot.lookup((Node n) -> n instanceof Button && caption.equals(((Button) n).getText()) && shown(n)).tryQuery().isPresent();
		});
		Button shutdown = button(caption);
		// The question waits in a nested event loop: nothing waits for this click to end.
		Platform.runLater(shutdown::fire);
		Button yes = button(XStudioAddon.getBundle().getString("general.yes"));
		Platform.runLater(yes::fire);
		waitForText("special_function.clean_shutdown.info_shutdown");
		Platform.runLater(button(XStudioAddon.getBundle().getString("general.ok"))::fire);
	}

	@Test
	@Order(7)
	void diagnosticsLogsWhatTheModuleSendsToTheChosenFile() throws Exception {
		GeneralPreferencesManager.setLastFileChooserPath(folder.toString());
		openQuickAction(AppCapability.QA_DIAGNOSTIC_LOGGING);
		robot.clickOn(robot.lookup("#applyButton").match(JobsTests::shown).queryButton());
		// The file chooser (the desktop's own, at the top left of a screen without a window manager, its Save
		// button at the bottom right) proposes a file in the folder last used: taken as it is.
		JobsTests.clickInFileChooser("qa.diagnostics.save.title", 1046, 798, 1);
		// The log holds the module's diagnostic frames (0xBE), in hexadecimal.
		String frame = "BE02" + HexUtils.byteArrayToHexString("modem state".getBytes(StandardCharsets.US_ASCII));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
			try (Stream<Path> files = Files.list(folder)) {
				return files.anyMatch(f -> {
					try {
						return Files.readString(f).contains(frame);
					} catch (IOException e) {
						return false;
					}
				});
			}
		});
		// Disabled from the tile again: the module logs no more and the file is shown.
		openQuickAction(AppCapability.QA_DIAGNOSTIC_LOGGING);
		apply();
		assertEquals(0, Integer.parseInt(read("#E"), 16));
	}

	private static void flash(String version) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#xbeeFirmwareListView").match(JobsTests::shown).tryQuery().isPresent());
		ListView<String> versions = robot.lookup("#xbeeFirmwareListView").match(JobsTests::shown).queryListView();
		// The list marks the newest and the current version after the number.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> versions.getItems().stream().anyMatch(v -> v.startsWith(version)));
		robot.interact(() -> versions.getSelectionModel().select(versions.getItems().stream().filter(v -> v.startsWith(version)).findFirst().get()));
	}

	@Test
	@Order(9)
	void firmwareUpdateFlashesTheNewerVersionAndTheModemVersionAskedFor() throws Exception {
		updateServer = new UpdateServerStandIn(0);
		updateServer.start();
		System.setProperty(FtpConnectionManager.SERVER_PROPERTY, updateServer.getUrl() + "/modem/");
		LocalXBeeModule device = cellular();
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.FIRMWARE_UPDATE));
		flash("11416");
		robot.interact(button(XStudioAddon.getBundle().getString("firmware_update.start"))::fire);
		// The modem (4D0010) is not one 11416 names: the version is asked for, from the server's files.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#modemVersionsCombo").match(JobsTests::shown)
				.tryQuery().map(c -> "4D0012".equals(((ComboBox<?>) c).getValue())).orElse(false));
		// Its OK button, not that of a popup an earlier job left open.
		Node prompt = robot.lookup("#modemVersionsCombo").match(JobsTests::shown).query();
		String ok = XStudioAddon.getBundle().getString("general.ok");
		while (robot.from(prompt).lookup((Node n) -> n instanceof Button && ok.equals(((Button) n).getText())).tryQuery().isEmpty())
			prompt = prompt.getParent();
		Platform.runLater(robot.from(prompt).lookup((Node n) -> n instanceof Button && ok.equals(((Button) n).getText())).queryButton()::fire);
		WaitForAsyncUtils.waitFor(90, TimeUnit.SECONDS, () -> "11416".equals(cellular().fwProperty().get())
				&& "4D0012".equals(cellular().modemVersionProperty().get()));
		waitForText("fwupdate.update_success");
	}

	@Test
	@Order(10)
	void recoveryFlashesACellularImage() throws Exception {
		robot.interact(() -> WorkspaceManager.openToolTab(null, AppCapability.RECOVERY));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#portComboBox").match(JobsTests::shown).tryQuery().isPresent());
		ComboBox<String> ports = robot.lookup("#portComboBox").match(JobsTests::shown).queryComboBox();
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> ports.getItems().contains("STANDIN2"));
		robot.interact(() -> ports.getSelectionModel().select("STANDIN2"));
		ListView<Object> products = robot.lookup("#xbeeProductListView").match(JobsTests::shown).queryListView();
		robot.interact(() -> products.getSelectionModel().select(products.getItems().stream()
				.filter(p -> p.toString().contains("Cellular")).findFirst().orElseThrow()));
		flash("11415");
		robot.interact(button(XStudioAddon.getBundle().getString("xbee_recovery.start"))::fire);
		waitForText("fwupdate.update_success");
	}

	@Test
	@Order(8)
	void drmRegistrationRegistersTheModuleInAnAccountAddedFromItsLink() throws Exception {
		String host = XStudioAddon.getBundle().getString("wizard.remote_manager.host");
		System.setProperty(CloudAccount.HOST_PROPERTY, host);
		server = new RemoteManagerStandIn(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
		server.start();
		openQuickAction(AppCapability.QA_DRM_REGISTRATION);
		// Shown once the module's registration is looked up (after the module's update the last job started).
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Hyperlink && shown(n)).tryQuery().isPresent());
		// The link opens Remote management > Manage accounts (in a nested event loop when the secure store asks its
		// password again, so nothing waits for this click to end).
		Hyperlink add = robot.lookup((Node n) -> n instanceof Hyperlink && shown(n)).query();
		Platform.runLater(add::fire);
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> {
			unlockSecureStore();
			return robot.lookup("#accountTypeComboBox").match(JobsTests::shown).tryQuery().isPresent();
		});
		robot.interact(() -> {
			robot.lookup("#accountTypeComboBox").queryComboBox().getSelectionModel().select(AccountType.DRM);
			robot.lookup("#usernameField").queryAs(TextField.class).setText("demo");
			robot.lookup("#passwordField").match((Node n) -> n.getScene() == stage.getScene()).queryAs(PasswordField.class)
					.setText("demo-pass");
			robot.lookup("#addButton").queryButton().fire();
		});

		// The new account is offered in the quick action once its refresh (the list hidden meanwhile) is done.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> JobsTests.readOnFx(() -> robot.lookup("#accountsListView")
				.match(JobsTests::shown).tryQuery().map(list -> ((ListView<?>) list).getItems().size() == 1).orElse(false)));
		ListView<CloudAccount> accounts = robot.lookup("#accountsListView").queryListView();
		robot.interact(() -> accounts.getSelectionModel().select(0));
		// Clicked where it is: the Remote management wizard the link opened covers the module's tab.
		JobsTests.click(robot.lookup("#applyButton").match(JobsTests::shown).queryButton());
		waitForText("qa.drm_registration.info.title");
		String deviceId = CloudUtils.getDeviceId(cellular().addressProperty().get(), true);
		assertTrue(CloudUtils.isDeviceRegistered(deviceId, accounts.getItems().get(0)));
		// Listed among the account's cloud devices (a cloud discovery finds it, if the server's notice came before
		// the program listened).
		XStudioAddon.getEclipseContext().get(IEventBroker.class).post("DISCOVER_CLOUD_DEVICES", null);
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> JobsTests.readOnFx(() -> XStudioAddon.getCloudDevices().stream()
				.anyMatch(d -> d instanceof CloudXBeeModule && new DeviceID(deviceId).equals(((CloudXBeeModule) d).deviceIdProperty().get()))));
	}

	@Test
	@Order(11)
	void microPythonTerminalTalksToThePlainReplAndLeavesIt() throws Exception {
		DigiDevice zigbee = module("STANDIN ZB");
		robot.interact(() -> WorkspaceManager.openDeviceTab(zigbee, AppCapability.MICROPYTHON_TERMINAL));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#connectButton").match(JobsTests::shown).tryQuery().isPresent());
		ToggleButton connect = robot.lookup("#connectButton").match(JobsTests::shown).queryAs(ToggleButton.class);
		// Connecting asks to put the module in MicroPython mode (AP 4), in a nested event loop.
		Platform.runLater(connect::fire);
		Platform.runLater(button(XStudioAddon.getBundle().getString("general.yes"))::fire);
		String disconnect = XStudioAddon.getBundle().getString("console.toolbar.disconnect.tooltip");
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> disconnect.equals(connect.getTooltip().getText()));

		// What is typed comes back, and each line ends in a new prompt.
		MicroPythonTerminal terminal = robot.lookup((Node n) -> n instanceof MicroPythonTerminal && shown(n)).query();
		WebView page = robot.from(terminal).lookup((Node n) -> n instanceof WebView).query();
		terminal.command("1+1\r");
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> String.valueOf(
				page.getEngine().executeScript("document.body.innerText"))).get().contains("1+1\n>>>"));

		// Leaving restores API mode.
		Platform.runLater(connect::fire);
		Platform.runLater(button(XStudioAddon.getBundle().getString("general.yes"))::fire);
		String connectText = XStudioAddon.getBundle().getString("console.toolbar.connect.tooltip");
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> connectText.equals(connect.getTooltip().getText()));
		assertEquals(XBeeMode.API, ((LocalXBeeModule) zigbee).getXBeeDevice().getActualMode());
	}
}
