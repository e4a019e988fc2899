package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.answerDialogsUntil;
import static com.pelviza.xstudio.app.JobsTests.localDevices;
import static com.pelviza.xstudio.app.JobsTests.query;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.mqtt.XBeeMqttInterface;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.GatewayXBeeModule;
import com.pelviza.xstudio.app.models.SSHGateway;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;
import com.pelviza.xstudio.app.models.tracelogger.TraceLogEntry;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import standin.GatewayStandIn;

/**
 * The jobs on the radio module inside a gateway, against the gateway stand-in: the cellular gateway's module
 * over MQTT and the Wi-SUN gateway's module over SSH (ubus calls), its pages opened from the gateway's tab.
 */
@TestMethodOrder(OrderAnnotation.class)
class GatewayModuleJobsTest {

	/**
	 * Gateways are told apart by comparing these texts with getHostAddress() of their main
	 * address.
	 */
	private static final String WISUN_GATEWAY = "127.0.0.1";
	private static final String MQTT_GATEWAY = "127.0.0.2";

	private static final FxRobot robot = new FxRobot();
	private static XStudioApplication application;
	private static GatewayStandIn standIn;
	/**
	 * One flag for the whole class: after one retried add, a second timeout of any gateway's add
	 * fails the test.
	 */
	private static boolean retried;
	/**
	 * Written from the JavaFX thread and read from the test thread, hence the copy-on-write list.
	 */
	private static final List<Throwable> fxErrors = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Each run gets a new temporary home folder.
		System.setProperty("user.home", Files.createTempDirectory("gateway-module-home").toString());
		System.setProperty("standin.xbee.ports", "");
		// A secure store of this test's own password, with no gateway credentials of earlier runs.
		new File(EFXPreferenceStore.getPreferencesFilePath(true, true)).delete();
		standIn = new GatewayStandIn(0, 0);
		standIn.start();
		// Discovery timeout 1, no pause between requests and none between scans make discovery
		// rounds short; stop() puts the defaults back.
		NetworkPreferencesManager.setDiscoveryTimeout("zigbee", 1);
		NetworkPreferencesManager.setTimeBetweenRequests("zigbee", 0);
		NetworkPreferencesManager.setTimeBetweenScans(0);
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		// runLater runs this on the JavaFX thread, so currentThread() is the thread whose uncaught
		// exceptions are recorded.
		Platform.runLater(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e)));
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
		NetworkPreferencesManager.setDiscoveryTimeout("zigbee", NetworkPreferencesManager.getDefaultDiscoveryTimeout("zigbee"));
		NetworkPreferencesManager.setTimeBetweenRequests("zigbee", NetworkPreferencesManager.getDefaultTimeBetweenRequests("zigbee"));
		NetworkPreferencesManager.setTimeBetweenScans(NetworkPreferencesManager.getDefaultTimeBetweenScans());
		JobsTests.exit(application);
	}

	/**
	 * Returns null while no listed gateway has that address.
	 */
	private static Gateway gateway(String address) {
		for (DigiDevice device : localDevices())
			if (device instanceof Gateway && ((Gateway) device).getMainIPAddress().getHostAddress().equals(address))
				return (Gateway) device;
		return null;
	}

	/** Adds the gateway of the given address as a user does and waits for its module. */
	private static GatewayXBeeModule addGateway(String address) throws Exception {
		// Gateways are only added once the products are loaded.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> XStudioAddon.getResourcesManager().getXBeeProductsManager()
				.getXBeeProductByName("Wi-SUN Gateway WG-10") != null);
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("#addDeviceButton").match(Node::isVisible).tryQuery().isPresent());
		robot.interact(() -> robot.lookup("#addDeviceButton").match(Node::isVisible).queryButton().fire());
		// The network radio shows the address, port, user and password fields filled below.
		RadioButton net = query("#netRadio");
		robot.interact(net::fire);
		// The password field is filled through TextField too, since PasswordField extends it.
		for (String[] field : new String[][] { { "#ipTextField", address }, { "#userNameTextField", "admin" },
				{ "#netPortTextField", String.valueOf(standIn.sshPort(address)) }, { "#passwordField", "gateway-pass" } }) {
			TextField text = query(field[0]);
			robot.interact(() -> text.setText(field[1]));
		}
		Button add = robot.lookup((Node n) -> n instanceof Button
				&& XStudioAddon.getBundle().getString("add_device.add").equals(((Button) n).getText()) && shown(n)).queryButton();
		// runLater does not wait for the add to finish, so this thread can go on to answer the
		// password dialogs.
		Platform.runLater(add::fire);
		try {
			// Answers each password dialog until the gateway is listed, or throws
			// TimeoutException.
			answerDialogsUntil("gateway-pass", () -> gateway(address) != null);
		} catch (TimeoutException e) {
			// Seen in full runs now and then: the add is tried once more, as a user would.
			if (retried)
				throw e;
			retried = true;
			// Hides the windows of any shown dialog before the whole add is repeated.
			robot.interact(() -> robot.lookup(".dialog-pane").match(Node::isVisible).queryAll().forEach(pane -> pane.getScene().getWindow().hide()));
			return addGateway(address);
		}
		// The module is only waited for once the dashboard is open, answering any further password
		// dialog.
		robot.interact(() -> WorkspaceManager.openDeviceTab(gateway(address), AppCapability.DASHBOARD));
		answerDialogsUntil("gateway-pass", () -> gateway(address).getXBeeModule() != null);
		return gateway(address).getXBeeModule();
	}

	@Test
	@Order(1)
	void mqttGatewayModuleAppearsWithItsValues() throws Exception {
		// The configuration view holds the add-device button.
		robot.clickOn(robot.lookup((Node n) -> n instanceof Label
				&& XStudioAddon.getBundle().getString("dashboard.configuration").equals(((Label) n).getText()))
				.queryAs(Label.class));
		GatewayXBeeModule module = addGateway(MQTT_GATEWAY);
		assertEquals("CG20 MODULE", module.getXBeeDevice().getNodeIdentifier());
		assertEquals("0013A20041000030", module.getXBeeDevice().get64bitAddress().toString());
		assertTrue(module.xbeeReadyProperty().get());
		// The broker takes no TLS: the program's secure attempt fails and its plain one holds.
		assertFalse(((XBeeMqttInterface) module.getXBeeDevice().getXBeeInterface()).isSecure());
		// The gateway's row shows its module's network.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> gateway(MQTT_GATEWAY).networkProperty().get() != null);
	}

	@Test
	@Order(2)
	void wiSunGatewayModuleAppearsWithItsNetworkValues() throws Exception {
		GatewayXBeeModule module = addGateway(WISUN_GATEWAY);
		SSHGateway gateway = (SSHGateway) gateway(WISUN_GATEWAY);
		// The network values arrive after the module; once the channel plan is "1" the name and
		// PHY mode are read without waiting.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> "1".equals(gateway.channelPlanIdProperty().get()));
		assertEquals("Field-net", gateway.networkNameProperty().get());
		assertEquals("2", gateway.phyModeProperty().get());
		assertEquals("0013A20041B76E01", module.getXBeeDevice().get64bitAddress().toString());
	}

	@Test
	@Order(4)
	void settingsOfTheMqttModuleAreWrittenAndReadBack() throws Exception {
		writeAndReadBack(MQTT_GATEWAY, "CG20 MODULE", "CG20 RENAMED");
	}

	/** Opens the gateway's tab and, from its tree, the page, as the user does. */
	private static void openFromTheGatewaysTab(String address, AppCapability page) throws Exception {
		robot.interact(() -> WorkspaceManager.openDeviceTab(gateway(address), AppCapability.DASHBOARD));
		TreeView<Object> tree = query("#tabTreeView");
		// Searches each category of the tab's tree for the item whose value is the page; if none
		// matches, nothing is selected and the caller's waits time out.
		robot.interact(() -> tree.getRoot().getChildren().stream().flatMap(category -> category.getChildren().stream())
				.filter(item -> item.getValue() == page).findFirst().ifPresent(tree.getSelectionModel()::select));
	}

	/** Writes the name of the gateway's module on the Settings page of the gateway's tab and reads it back. */
	private static void writeAndReadBack(String address, String name, String newName) throws Exception {
		openFromTheGatewaysTab(address, AppCapability.SETTINGS);
		// More than one expanded item means the settings have been loaded into the tree.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup("#treeView").match(Node::isVisible).tryQuery()
				.map(tree -> ((TreeView<?>) tree).getExpandedItemCount() > 1).orElse(false));
		// Fires the expand-collapse toggle before the NI field is searched.
		robot.interact(() -> robot.lookup("#expandCollapseToggle").match(Node::isVisible).queryAs(ToggleButton.class).fire());
		// Finds the NI field by the module's current name, which the page must have read.
		TextField ni = search(name);
		Button refresh = query("#refreshSettingsButton");
		Button write = query("#writeSettingsButton");
		// An enabled refresh button marks the page as idle.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !refresh.isDisabled());
		robot.interact(() -> ni.setText(newName));
		// The buttons stay disabled while the page writes, then while it reads all again.
		robot.interact(write::fire);
		// First wait covers the write, the one after refresh covers the read of all settings
		// again.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !refresh.isDisabled());
		robot.interact(refresh::fire);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !refresh.isDisabled());
		// Read back from the module: the value written.
		search(newName);
		// The module stays shown by its gateway: no device of its own is listed.
		assertTrue(localDevices().stream().allMatch(device -> device instanceof Gateway), () -> localDevices().toString());
	}

	@Test
	@Order(5)
	void settingsOfTheWiSunModuleAreWrittenAndReadBack() throws Exception {
		writeAndReadBack(WISUN_GATEWAY, "WS MODULE", "WS RENAMED");
	}

	@Test
	@Order(6)
	void networkTopologyOfTheGatewaysModuleShowsItsRemoteNode() throws Exception {
		// The MQTT gateway's remote node "CG NODE 1" must turn up among the module's network
		// devices, read on the JavaFX thread.
		openFromTheGatewaysTab(MQTT_GATEWAY, AppCapability.NETWORK_TOPOLOGY);
		GatewayXBeeModule module = gateway(MQTT_GATEWAY).getXBeeModule();
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> JobsTests.readOnFx(() -> XStudioAddon.getNetworkDevices(module).stream()
				.anyMatch(node -> "CG NODE 1".equals(node.getName()))));
		stopScan(module);
		// The Wi-SUN gateway's page opens on its module too.
		openFromTheGatewaysTab(WISUN_GATEWAY, AppCapability.NETWORK_TOPOLOGY);
		// Gives the Wi-SUN page five seconds to start its scan before it is stopped.
		WaitForAsyncUtils.sleep(5, TimeUnit.SECONDS);
		stopScan(gateway(WISUN_GATEWAY).getXBeeModule());
		assertTrue(fxErrors.isEmpty(), () -> fxErrors.toString());
	}

	/** Closes the first scan's popup and stops the scan of the shown topology page. */
	private static void stopScan(GatewayXBeeModule module) throws Exception {
		String ok = XStudioAddon.getBundle().getString("general.ok");
		// The popup may not be shown, so an absent OK button is simply skipped.
		robot.lookup((Node n) -> n instanceof Button && ok.equals(((Button) n).getText()) && shown(n)).tryQueryAs(Button.class)
				.ifPresent(button -> robot.interact(button::fire));
		ToggleButton scan = query("#toggleScanButton");
		// The scan toggle is only fired while a scan runs, so it stops a scan and never starts
		// one.
		if (XStudioAddon.isRemoteDiscoveryInProgress(module))
			robot.interact(scan::fire);
	}

	@Test
	@Order(3)
	@SuppressWarnings("unchecked")
	void traceLoggerListsTheFramesOfTheMqttModule() throws Exception {
		robot.clickOn(robot.lookup("#traceLoggerLabel").queryAs(Label.class));
		ComboBox<DigiDevice> devices = query("#devicesComboBox");
		// The gateway can only be chosen once the combo box lists it.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> devices.getItems().contains(gateway(MQTT_GATEWAY)));
		robot.interact(() -> devices.getSelectionModel().select(gateway(MQTT_GATEWAY)));
		ToggleButton start = query("#startButton");
		robot.interact(start::fire);
		assertTrue(start.isSelected());
		// The logger only listens: the Settings page of the gateway's tab reads the module.
		TableView<TraceLogEntry> log = query("#logTableView");
		// The Settings page reads the module, producing the AT command responses the log must
		// show.
		openFromTheGatewaysTab(MQTT_GATEWAY, AppCapability.SETTINGS);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> log.getItems().stream()
				.anyMatch(entry -> "AT Command Response".equals(entry.typeProperty().get()))).get());
		// Firing the selected toggle again stops the logging.
		robot.interact(start::fire);
		robot.clickOn(robot.lookup("#traceLoggerLabel").queryAs(Label.class));
	}

	@Test
	@Order(8)
	void wiSunModuleRefusesAnUnknownParameter() throws Exception {
		// Calls the module's API directly, without the windows.
		XBeeDevice wiSun = gateway(WISUN_GATEWAY).getXBeeModule().getXBeeDevice();
		// "ZZ" must fail with an XBeeException whose message says "Invalid command".
		XBeeException error = assertThrows(XBeeException.class, () -> wiSun.getParameter("ZZ"));
		assertTrue(error.getMessage().contains("Invalid command"), error::getMessage);
		// The module still answers after the refused parameter.
		assertEquals("1A2B", wiSun.readParameter("ID"));
	}

	@SuppressWarnings("unchecked")
	/** Searches the NI setting until its field shows the given text. */
	private static TextField search(String text) throws Exception {
		// Only the shown search field is used, as each open page has its own.
		TextField search = robot.lookup("#searchTextField").match(Node::isVisible).queryAs(TextField.class);
		// Each poll searches "NI" again, since the setting's field may not show the expected text
		// until the page has read it.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
			robot.interact(() -> {
				search.setText("NI");
				search.fireEvent(new ActionEvent());
			});
			return field(text) != null;
		});
		// Looked up again after the wait, so it returns null if the field has gone since.
		return field(text);
	}

	/**
	 * Matches any shown text field holding that text, not only one whose id is known.
	 */
	private static TextField field(String text) {
		return robot.lookup((Node n) -> n instanceof TextField && n.isVisible() && text.equals(((TextField) n).getText()))
				.tryQueryAs(TextField.class).orElse(null);
	}
}
