package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.answerDialogsUntil;
import static com.pelviza.xstudio.app.JobsTests.localDevices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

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
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.GatewayXBeeModule;
import com.pelviza.xstudio.app.models.console.SSHTerminal;
import com.pelviza.xstudio.app.preferences.CredentialsPreferencesManager;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.GatewayProxy;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import standin.GatewayStandIn;

/**
 * The gateway jobs as a user runs them against the gateway stand-in (its SSH servers on free loopback
 * ports): a gateway added by address (a wrong password refused first), its dashboard values, the
 * discovery that keeps, drops and finds it again, the Wi-SUN watcher, snapshot, terminal, eSIM and the
 * firmware web page through the program's proxy.
 */
@TestMethodOrder(OrderAnnotation.class)
class GatewayJobsTest {

	private static final String WISUN_GATEWAY = "127.0.0.1";
	private static final String PASSWORD = "gateway-pass";

	private static final FxRobot robot = new FxRobot();
	private static final List<Throwable> fxErrors = new CopyOnWriteArrayList<>();
	private static XStudioApplication application;
	private static GatewayStandIn standIn;
	private static GatewayXBeeModule initialModule;
	private static long initialized;
	private static Path folder;
	private static Path backup;

	@BeforeAll
	static void start() throws Exception {
		// A home of this test's own: no known SSH hosts and no secure store yet.
		System.setProperty("user.home", Files.createTempDirectory("gateway-home").toString());
		System.setProperty("standin.xbee.ports", "");
		// A secure store of this test's own password (the store of the install folder outlives a test class).
		new File(EFXPreferenceStore.getPreferencesFilePath(true, true)).delete();
		folder = Files.createTempDirectory("gateway-profiles");
		backup = folder.resolve("profile_24.3.1.bin");
		standIn = new GatewayStandIn(0, 443);
		standIn.start();
		// Wi-SUN off until the watcher test turns it on.
		standIn.console(WISUN_GATEWAY, "config wisun enable false");
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		Platform.runLater(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e)));
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
		JobsTests.exit(application);
	}

	private static Gateway gateway() {
		for (DigiDevice device : localDevices())
			if (device instanceof Gateway)
				return (Gateway) device;
		return null;
	}

	/** Whether a label or text of the program shows the given text. */
	private static boolean shows(String text) {
		return robot.lookup((Node n) -> n instanceof Labeled && ((Labeled) n).getText() != null && ((Labeled) n).getText().contains(text)
				|| n instanceof Text && ((Text) n).getText() != null && ((Text) n).getText().contains(text)).tryQuery().isPresent();
	}

	/** Opens the gateway's dashboard and, from it, the quick action of the given name. */
	private static void openQuickAction(String name) throws Exception {
		robot.interact(() -> WorkspaceManager.openDeviceTab(gateway(), AppCapability.DASHBOARD));
		String text = XStudioAddon.getBundle().getString("wizard.configuration.quick_actions." + name + ".name");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Label
				&& text.equals(((Label) n).getText())).match(Node::isVisible).tryQuery().isPresent());
		robot.clickOn(robot.lookup((Node n) -> n instanceof Label && text.equals(((Label) n).getText())).match(Node::isVisible)
				.queryAs(Label.class));
	}

	@Test
	@Order(1)
	void addDeviceByAddressRefusesAWrongPasswordAndAddsTheGateway() throws Exception {
		// The program reads its products at start, in the background.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> XStudioAddon.getResourcesManager().getXBeeProductsManager()
				.getXBeeProductByName("Wi-SUN Gateway WG-10") != null);
		robot.clickOn(robot.lookup((Node n) -> n instanceof Label
				&& XStudioAddon.getBundle().getString("dashboard.configuration").equals(((Label) n).getText()))
				.queryAs(Label.class));
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("#addDeviceButton").match(Node::isVisible).tryQuery().isPresent());
		robot.interact(() -> robot.lookup("#addDeviceButton").match(Node::isVisible).queryButton().fire());
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("#netRadio").tryQuery().isPresent());
		robot.interact(() -> {
			robot.lookup("#netRadio").queryAs(RadioButton.class).fire();
			robot.lookup("#ipTextField").queryAs(TextField.class).setText(WISUN_GATEWAY);
			robot.lookup("#netPortTextField").queryAs(TextField.class).setText(String.valueOf(standIn.sshPort(WISUN_GATEWAY)));
			robot.lookup("#userNameTextField").queryAs(TextField.class).setText("admin");
			robot.lookup("#passwordField").queryAs(PasswordField.class).setText("wrong-pass");
		});
		Button add = robot.lookup((Node n) -> n instanceof Button
				&& XStudioAddon.getBundle().getString("add_device.add").equals(((Button) n).getText())).queryButton();
		Platform.runLater(add::fire);
		answerDialogsUntil(PASSWORD, () -> gateway() != null);
		assertEquals("wisun-gateway", gateway().nameProperty().get());
		assertTrue(fxErrors.isEmpty(), () -> fxErrors.toString());
	}

	@Test
	@Order(2)
	void dashboardShowsTheSystemValues() throws Exception {
		robot.interact(() -> WorkspaceManager.openDeviceTab(gateway(), AppCapability.DASHBOARD));
		answerDialogsUntil(PASSWORD, () -> gateway().initializedProperty().get());
		initialModule = gateway().getXBeeModule();
		initialized = System.currentTimeMillis();
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled
				&& "24.3.1".equals(((Labeled) n).getText())).tryQuery().isPresent());
		assertTrue(fxErrors.isEmpty(), () -> fxErrors.toString());
	}

	@Test
	@Order(3)
	void simActivationRefusesAnEmptyCodeAndActivatesTheSim() throws Exception {
		openQuickAction("esim_activation");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#stateLabel").queryAs(Label.class).getText()
				.endsWith("Not activated"));
		Button activate = robot.lookup("#applyButton").match(Node::isVisible).queryButton();
		assertTrue(activate.isDisabled());
		robot.interact(() -> robot.lookup("#codeTextField").queryAs(TextField.class).setText("LPA:1$smdp.example.com$LAB-0117"));
		robot.clickOn(activate);
		// The gateway's answer, in a pop-up of the tab.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> shows("'LAB-0117' downloaded"));
		String ok = XStudioAddon.getBundle().getString("general.ok");
		robot.interact(() -> robot.lookup((Node n) -> n instanceof Button && ok.equals(((Button) n).getText())).queryButton().fire());
	}

	@Test
	@Order(4)
	void terminalPageRunsCommandsInTheGatewayShell() throws Exception {
		robot.interact(() -> WorkspaceManager.openDeviceTab(gateway(), AppCapability.TERMINAL));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#connectButton").match(Node::isVisible).tryQuery().isPresent());
		ToggleButton connect = robot.lookup("#connectButton").match(Node::isVisible).queryAs(ToggleButton.class);
		robot.interact(connect::fire);
		SSHTerminal terminal = robot.lookup((Node n) -> n instanceof SSHTerminal).queryAs(SSHTerminal.class);
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, terminal::isTerminalConnected);
		terminal.command("cli -c \"show system\"\r");
		WebView view = robot.from(terminal).lookup((Node n) -> n instanceof WebView).queryAs(WebView.class);
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> String.valueOf(
				view.getEngine().executeScript("document.body.innerText"))).get().contains("WG10-000117"));
	}

	@Test
	@Order(5)
	void firmwarePageIsServedThroughTheProxy() throws Exception {
		assumeTrue(standIn.httpsPort(WISUN_GATEWAY) == 443, () -> standIn.httpsError(WISUN_GATEWAY));
		// The page opens in the system's browser, which this machine may not have: the browser's thread may fail
		// during any of the waits below, and is not this test's fault.
		WaitForAsyncUtils.autoCheckException = false;
		robot.interact(() -> WorkspaceManager.openDeviceTab(gateway(), AppCapability.FIRMWARE_UPDATE));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> GatewayProxy.getProxy(gateway()).isRunning());
		URL page = new URL(String.format("http://localhost:%d/firmware/", GatewayProxy.getProxy(gateway()).getPort()));
		HttpURLConnection upload = (HttpURLConnection) page.openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
		upload.getOutputStream().write(("--XX\r\nContent-Disposition: form-data; name=\"image\"; filename=\"wg10.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n0123456789\r\n--XX--\r\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
				.contains("Firmware image wg10.bin received (10 bytes)."));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !robot.lookup("#loadingVBox").queryAs(Node.class).isVisible());
		WaitForAsyncUtils.sleep(1, TimeUnit.SECONDS);
		WaitForAsyncUtils.clearExceptions();
		WaitForAsyncUtils.autoCheckException = true;
	}

	@Test
	@Order(6)
	void credentialsPageListsTheStoredGatewayAndRemovesIt() throws Exception {
		Platform.runLater(() -> application.execute("preferences", Map.of("com.pelviza.efx.preferences.commandParameters.selectedPageName",
				XStudioAddon.getBundle().getString("preferences.credentials"))));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#credentialsList").tryQuery().isPresent());
		ListView<?> list = robot.lookup("#credentialsList").queryAs(ListView.class);
		assertEquals(1, list.getItems().size());
		robot.interact(() -> robot.from(list).lookup((Node n) -> n instanceof Button).queryButton().fire());
		robot.interact(() -> robot.lookup("#okButton").queryButton().fire());
		assertEquals(null, CredentialsPreferencesManager.getCredentials(gateway(), false).getUsername());
	}

	@Test
	@Order(7)
	void wiSunWatcherSeesTheGatewayConfigurationChange() throws Exception {
		// Wi-SUN off: the watcher (a check every 15 s) leaves the gateway's module as it is.
		Thread.sleep(Math.max(0, initialized + 16000 - System.currentTimeMillis()));
		assertSame(initialModule, gateway().getXBeeModule());
		// Wi-SUN on: it initializes the module again.
		standIn.console(WISUN_GATEWAY, "config wisun enable true");
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> gateway().getXBeeModule() != initialModule);
	}

	@Test
	@Order(8)
	void snapshotSavesTheGatewayBackupAsAProfile() throws Exception {
		GeneralPreferencesManager.setLastFileChooserPath(folder.toString());
		openQuickAction("device_snapshot");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#applyButton").match(Node::isVisible).tryQuery().isPresent());
		robot.clickOn(robot.lookup("#applyButton").match(Node::isVisible).queryButton());
		// The file chooser (the desktop's own, at the top left of a screen without a window manager, its Save
		// button at the bottom right) proposes profile_<firmware>.gpro in the folder last used: taken as it is.
		JobsTests.clickInFileChooser("profileeditor.save_profile.title", 1046, 798, 1);
		// The backup the gateway's CLI made, fetched over SFTP, inside the profile.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
			try (ZipFile zip = new ZipFile(folder.resolve("profile_24.3.1.gpro").toFile())) {
				Files.copy(zip.getInputStream(zip.getEntry("profile_24.3.1.bin")), backup, StandardCopyOption.REPLACE_EXISTING);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		assertTrue(Files.readString(backup).contains("wisun enable=true"));
	}

	@Test
	@Order(9)
	void clearDevicesListsTheAnsweringGatewayAgain() throws Exception {
		Gateway listed = gateway();
		// The removal is seen as it comes: the discovery that the emptied list starts may list the gateway again at once.
		List<DigiDevice> removed = new CopyOnWriteArrayList<>();
		ListChangeListener<DigiDevice> removals = change -> {
			while (change.next())
				removed.addAll(change.getRemoved());
		};
		robot.interact(() -> XStudioAddon.getLocalDevices().addListener(removals));
		// Looked up on the JavaFX thread, which changes the windows' nodes (IndexOutOfBoundsException once, looked up
		// from the test's thread).
		robot.interact(() -> robot.lookup("#discoverySettingsButton").queryAs(MenuButton.class).getItems().stream()
				.filter(i -> "clearDevicesItem".equals(i.getId())).findFirst().get().fire());
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> removed.contains(listed));
		robot.interact(() -> XStudioAddon.getLocalDevices().removeListener(removals));
		// The next discovery finds it answering.
		WaitForAsyncUtils.waitFor(40, TimeUnit.SECONDS, () -> gateway() != null);
		assertSame(listed, gateway());
	}

	@Test
	@Order(10)
	void discoveryKeepsTheRunningGatewayDropsTheStoppedOneAndFindsItAgain() throws Exception {
		// Listed since the first test, through several discovery rounds.
		assertTrue(gateway() != null);
		int port = standIn.sshPort(WISUN_GATEWAY);
		standIn.stop();
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> gateway() == null);
		// Answering again, it is listed again.
		standIn = new GatewayStandIn(port, 443);
		standIn.start();
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> gateway() != null);
		// It watches its Wi-SUN configuration again: turned off, its module is no longer ready.
		standIn.console(WISUN_GATEWAY, "config wisun enable false");
		WaitForAsyncUtils.waitFor(40, TimeUnit.SECONDS, () -> !gateway().xbeeReadyProperty().get());
	}
}
