package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.query;
import static com.pelviza.xstudio.app.JobsTests.readOnFx;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.XBeeModule;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * The jobs with remote nodes of the stand-in DigiMesh module: a range test with the node that asks for a secure
 * session, whose prompt refuses a wrong password and opens the session with the right one, and a firmware
 * update of the other node over the air.
 */
@TestMethodOrder(OrderAnnotation.class)
class RemoteNodeJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> module("STANDIN DM") != null && module("STANDIN DM").initializedProperty().get());
		waitForTheStartsDiscoveries();
	}

	@AfterAll
	static void stop() throws Exception {
		JobsTests.exit(application);
	}

	private static Button button(String key) throws Exception {
		String text = XStudioAddon.getBundle().getString(key);
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Button
				&& text.equals(((Button) n).getText()) && shown(n) && !n.isDisabled()).tryQuery().isPresent());
		return robot.lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText()) && shown(n)
				&& !n.isDisabled()).queryButton();
	}

	/** Fires a button that may wait in a popup of its own (a nested event loop) without waiting for it. */
	private static void fire(Button button) {
		Platform.runLater(button::fire);
		WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
	}

	private static void startRangeTest() throws Exception {
		Button start = button("general.start");
		robot.interact(() -> Event.fireEvent(start, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
	}

	private static void enterPassword(String password) throws Exception {
		TextField field = query("#passwordField");
		robot.interact(() -> field.setText(password));
		fire(button("general.ok"));
	}

	@Test
	@Order(1)
	void rangeTestAsksForTheSecureSessionPasswordAndRefusesAWrongOne() throws Exception {
		DigiDevice local = module("STANDIN DM");
		robot.interact(() -> WorkspaceManager.openDeviceTab(local, AppCapability.RANGE_TEST));
		ComboBox<NetworkNode> remotes = query("#remoteDeviceComboBox");
		fire(query("#discoverRemoteDevicesButton"));
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> remotes.getItems().size() == 2);
		// The discovery reads each node it finds.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> remotes.getItems().stream()
				.allMatch(n -> n.getDigiDevice().initializedProperty().get()));
		robot.interact(() -> remotes.getSelectionModel().select(remotes.getItems().stream()
				.filter(n -> n.getMacAddress().equals("0013A20041000022")).findFirst().get()));
		RadioButton packets = query("#packetsRadioButton");
		TextField number = query("#numberPacketsTextField");
		TextField timeout = query("#rxTimeoutTextField");
		robot.interact(() -> {
			packets.fire();
			number.setText("3");
			// Echoes come late on a loaded machine.
			timeout.setText("10000");
		});

		startRangeTest();
		enterPassword("wrong-pass");
		Labeled error = query("#errorLabel");
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "Invalid password.".equals(error.getText()));
		fire(button("general.close"));
		// Without the session the node takes none of the packets.
		fire(button("general.ok"));
		ToggleButton start = query("#startButton");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !start.isSelected());
		assertEquals("0", ((Labeled) query("#receivedPacketsLabel")).getText());

		robot.interact(start::fire);
		enterPassword("standin-pass");
		Labeled received = query("#receivedPacketsLabel");
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> "3".equals(received.getText()));
		assertTrue(((Labeled) query("#percentageLabel")).getText().startsWith("100"));
		// The chart shows the percentages' own axis (looked up on the JavaFX thread, which draws the chart).
		String success = XStudioAddon.getBundle().getString("rangetest.unit_success");
		assertTrue(readOnFx(() -> robot.lookup((Node n) -> n instanceof NumberAxis && success.equals(((NumberAxis) n).getLabel())
				&& shown(n)).tryQuery().isPresent()));
	}

	@Test
	@Order(2)
	void remoteFirmwareUpdateSendsTheImageOverTheAir() throws Exception {
		DigiDevice node = XStudioAddon.getNetworkDevices(module("STANDIN DM")).stream()
				.filter(n -> n.getMacAddress().equals("0013A20041000021")).findFirst().get().getDigiDevice();
		// Another process of the program (here a plain connection of its connections manager) holds the local module.
		XBeeDevice local = ((XBeeModule) module("STANDIN DM")).getXBeeDevice();
		XBeeAddon.getXBeeConnectionsManager().connectDevice(local, "TEST");
		robot.interact(() -> WorkspaceManager.openDeviceTab(node, AppCapability.FIRMWARE_UPDATE));
		ListView<String> versions = query("#xbeeFirmwareListView");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> versions.getItems().contains("3013 (newest)"));
		robot.interact(() -> versions.getSelectionModel().select("3013 (newest)"));
		Button update = robot.lookup("#startButton").match((Node n) -> n instanceof Button && shown(n)).query();
		fire(update);
		String success = XStudioAddon.getBundle().getString("fwupdate.update_success");
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled
				&& success.equals(((Labeled) n).getText()) && shown(n)).tryQuery().isPresent());
		// The node is read again after the update.
		assertEquals("3013", node.fwProperty().get());
		// The update leaves the local module's link to the process that still holds it.
		assertTrue(local.isConnected());
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(local, "TEST");
	}
}
