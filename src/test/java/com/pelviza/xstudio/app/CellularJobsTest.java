package com.pelviza.xstudio.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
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
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.view.device.dashboard.ActionTileController;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

/**
 * The jobs only a cellular module offers, as a user runs them on the stand-in cellular module (port STANDIN2):
 * its quick actions from the dashboard (H8 to H14), the clean shutdown special function (D5), a firmware update
 * (G1), a recovery flash (O4) and the MicroPython terminal (E4).
 */
@TestMethodOrder(OrderAnnotation.class)
class CellularJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN2");
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> cellular() != null && cellular().initializedProperty().get());
	}

	@AfterAll
	static void stop() throws Exception {
		if (application == null)
			return;
		Platform.runLater(() -> application.execute("exit", Map.of()));
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !stage.isShowing());
	}

	/** The cellular module, looked up on the JavaFX thread that changes the list of devices. */
	private static LocalXBeeModule cellular() throws Exception {
		return (LocalXBeeModule) WaitForAsyncUtils.asyncFx(() -> XStudioAddon.getLocalDevices().stream()
				.filter(d -> "STANDIN CELL".equals(d.nameProperty().get())).findFirst().orElse(null)).get();
	}

	/** Whether the node is shown: it and all its parents are visible (the pages of other tabs are not). */
	private static boolean shown(Node node) {
		for (Node n = node; n != null; n = n.getParent())
			if (!n.isVisible())
				return false;
		return node.getScene() != null;
	}

	private static Button button(String text) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Button
				&& text.equals(((Button) n).getText()) && shown(n)).tryQuery().isPresent());
		return robot.lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText()) && shown(n)).queryButton();
	}

	private static void waitForText(String key) throws Exception {
		String text = XStudioAddon.getBundle().getString(key);
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled
				&& text.equals(((Labeled) n).getText()) && shown(n)).tryQuery().isPresent());
	}

	/** Opens the quick action from its tile on the module's dashboard, its settings read. */
	private static void openQuickAction(AppCapability action) throws Exception {
		LocalXBeeModule device = cellular();
		robot.interact(() -> WorkspaceManager.openDeviceTab(device, AppCapability.DASHBOARD));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n.getUserData() instanceof ActionTileController
				&& ((ActionTileController) n.getUserData()).getQuickAction().getID() == action && shown(n)).tryQuery().isPresent());
		Node tile = robot.lookup((Node n) -> n.getUserData() instanceof ActionTileController
				&& ((ActionTileController) n.getUserData()).getQuickAction().getID() == action && shown(n)).query();
		WaitForAsyncUtils.sleep(1, TimeUnit.SECONDS);
		robot.clickOn(tile);
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#applyButton").match(CellularJobsTest::shown)
				.tryQuery().map(b -> !b.isDisabled()).orElse(false)
				&& !robot.lookup("#loadingBox").match(CellularJobsTest::shown).tryQuery().isPresent());
	}

	/** Clicks the quick action's apply button and waits until its popup closes. */
	private static void apply() throws Exception {
		robot.clickOn(robot.lookup("#applyButton").match(CellularJobsTest::shown).queryButton());
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !robot.lookup("#applyButton").match(CellularJobsTest::shown).tryQuery().isPresent());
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
}
