package com.pelviza.xstudio.app.view;

import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.XStudioApplication;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.tracelogger.TraceLogEntry;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

/**
 * Opens the trace logger from the workspace bar, starts it on the stand-in Zigbee module and
 * reads the frames of a parameter read in its log.
 */
class TraceLoggerControllerTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> module("STANDIN ZB") != null && module("STANDIN ZB").initializedProperty().get());
		// The module's port is free once the start's discoveries have ended.
		waitForTheStartsDiscoveries();
	}

	@AfterAll
	static void stop() throws Exception {
		Platform.runLater(() -> application.execute("exit", Map.of()));
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !stage.isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	void startedLoggerListsTheFramesOfTheDevice() throws Exception {
		robot.clickOn(robot.lookup("#traceLoggerLabel").queryAs(Label.class));
		ComboBox<DigiDevice> devices = robot.lookup("#devicesComboBox").queryAs(ComboBox.class);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> devices.getItems().contains(module("STANDIN ZB")));
		WaitForAsyncUtils.asyncFx(() -> devices.getSelectionModel().select(module("STANDIN ZB"))).get();
		robot.clickOn(robot.lookup("#startButton").queryAs(ToggleButton.class));
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#startButton").queryAs(ToggleButton.class).isSelected());

		// The logger holds the module's link, so it reads what the module sends; another page (here
		// a plain connection of the program's connections manager) talks to the module.
		XBeeDevice xbee = ((LocalXBeeModule) module("STANDIN ZB")).getXBeeDevice();
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, xbee::isConnected);
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xbee, "TEST");
		xbee.getParameter("NI");

		TableView<TraceLogEntry> log = robot.lookup("#logTableView").queryAs(TableView.class);
		// The log grows on the JavaFX thread, so it is read there.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> log.getItems().stream()
				.anyMatch(entry -> "AT Command Response".equals(entry.typeProperty().get()))).get());
		assertTrue(WaitForAsyncUtils.asyncFx(() -> log.getItems().stream()
				.anyMatch(entry -> "AT Command".equals(entry.typeProperty().get()))).get());
	}
}
