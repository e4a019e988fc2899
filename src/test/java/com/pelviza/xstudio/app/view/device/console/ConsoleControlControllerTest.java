/*
 * Drives the running application through the console page of the module named "STANDIN ZB", end to
 * end. Setup starts the application with two ports set by system property, waits for the module to
 * initialize and for the start's discoveries to end, then opens the module's console tab. Both
 * tests share one window and run in order: the first connects and adds a packet built with the
 * frames generator, and the second sends the packet the first left in the table. Teardown runs the
 * exit command and waits for the window to close.
 */
package com.pelviza.xstudio.app.view.device.console;

import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.XStudioApplication;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.console.ConsoleDataPacket;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * Opens the console page of the stand-in Zigbee module, adds an AT command frame to the packet
 * list with the frames generator, sends it and reads the log and the frame details.
 */
@TestMethodOrder(OrderAnnotation.class)
class ConsoleControlControllerTest {

	/**
	 * Shared by all tests; it acts on whatever window is showing.
	 */
	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		// Set before setupApplication so the property is already in place while the application
		// starts.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		// The lookup is null-checked first because the module may not exist yet; the wait fails
		// after 60 seconds.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> module("STANDIN ZB") != null && module("STANDIN ZB").initializedProperty().get());
		// The module's port is free once the start's discoveries have ended.
		waitForTheStartsDiscoveries();
		// The tab is opened on the JavaFX thread; the next wait polls for the connect button as a
		// sign the tab is there.
		Platform.runLater(() -> WorkspaceManager.openDeviceTab(module("STANDIN ZB"), AppCapability.CONSOLE));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#connectButton").tryQuery().isPresent());
	}

	@AfterAll
	static void stop() throws Exception {
		// Exit runs on the JavaFX thread; the wait ends once the stage no longer shows, or fails
		// after 20 seconds.
		Platform.runLater(() -> application.execute("exit", Map.of()));
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !stage.isShowing());
	}

	@Test
	@Order(1)
	@SuppressWarnings("unchecked")
	void packetMadeWithTheFramesGeneratorJoinsTheList() throws Exception {
		robot.clickOn(robot.lookup("#connectButton").queryAs(ToggleButton.class));
		String sendData = XStudioAddon.getBundle().getString("console_control.send_data");
		// Found by its localized text from the addon's bundle, so the test follows whatever locale
		// that bundle resolves to.
		robot.clickOn((Node node) -> node instanceof Label && sendData.equals(((Label) node).getText()));
		// The send pane's toolbar takes clicks once it has faded in.
		Button addPacket = robot.lookup("#addPacketButton").queryAs(Button.class);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !addPacket.isDisabled());
		robot.clickOn(addPacket);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#createPacketToggleButton").tryQuery().isPresent());
		robot.clickOn(robot.lookup("#createPacketToggleButton").queryAs(ToggleButton.class));
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#generatedFrameText").tryQuery().isPresent());
		// The dialog's buttons take clicks again once the frames generator has shown (looked up on the JavaFX thread,
		// which adds the generator's nodes meanwhile).
		String addText = XStudioAddon.getBundle().getString("console.send.add.add_packet");
		Predicate<Node> add = node -> node instanceof Button && addText.equals(((Button) node).getText());
		// The predicate lookup runs through asyncFx, and get() blocks until the JavaFX thread
		// answers; a disabled match counts as not ready.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(
				() -> robot.lookup(add).tryQuery().filter(button -> !button.isDisabled()).isPresent()).get());
		robot.clickOn(add);

		TableView<ConsoleDataPacket> table = robot.lookup("#dataPacketsTableView").queryAs(TableView.class);
		// Passes only at exactly one row; any other count makes the wait fail after 10 seconds.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table.getItems().size() == 1);
		// trim drops surrounding whitespace from getHEX before the compare.
		assertEquals("7E 00 04 08 01 4E 49 5F", table.getItems().get(0).getHEX().trim());
	}

	@Test
	@Order(2)
	void sentFrameAndItsAnswerAreLoggedAndDetailed() throws Exception {
		robot.clickOn(robot.lookup("#sendDataPacketButton").queryAs(Button.class));
		WebView web = robot.lookup("#consoleDataWebView").queryAs(WebView.class);
		// Reads the text of the page element with id content, on the JavaFX thread as WebEngine
		// calls require.
		Callable<String> log = () -> WaitForAsyncUtils.asyncFx(
				() -> (String) web.getEngine().executeScript("document.getElementById('content').textContent")).get();
		// Waits for the answer's name in the log; only then is the sent frame's hex checked.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> log.call().contains("AT Command Response"));
		assertTrue(log.call().contains("7E 00 04 08 01 4E 49 5F"));

		// A click on a logged frame shows its fields.
		WaitForAsyncUtils.asyncFx(() -> web.getEngine().executeScript(
				"var answers = document.querySelectorAll('table.packet-received');"
				+ "selectPacket(answers[answers.length - 1].id)")).get();
		// Lets the JavaFX events raised by selectPacket finish before the title label is read.
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals("AT Command Response", robot.lookup("#packetTitleLabel").queryAs(Label.class).getText());
	}
}
