/*
 * Drives the diagnostics pages of the running application on two local modules. The jobs are the
 * wizard to one module's spectrum analyzer, a spectrum run with a typed interval and sample count,
 * and a throughput test whose remote search must list two nodes. Startup waits for both local
 * modules and shortens DigiMesh discovery through network preferences; teardown puts those
 * preferences back to their defaults before the application exits. The tests run in their set
 * order and share one application and robot.
 */
package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.localDevices;
import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.query;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Diagnostics jobs on the stand-in modules: the diagnostics wizard to the spectrum analyzer of the
 * Zigbee module picked in its device browser, that analyzer with an interval typed in its
 * configuration, and the throughput test of the DigiMesh module, whose search of the remote
 * devices ends by itself after its scans.
 */
@TestMethodOrder(OrderAnnotation.class)
class DiagnosticsJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		// Ready when exactly two local devices exist and both report initialized, within 60 s.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> localDevices().size() == 2
				&& localDevices().stream().allMatch(device -> device.initializedProperty().get()));
		waitForTheStartsDiscoveries();
		// Short scans keep the search of the remote devices short.
		NetworkPreferencesManager.setDiscoveryTimeout("digimesh", 1);
		// No wait between requests or between scans, so each scan follows the last at once.
		NetworkPreferencesManager.setTimeBetweenRequests("digimesh", 0);
		NetworkPreferencesManager.setTimeBetweenScans(0);
	}

	@AfterAll
	static void stop() throws Exception {
		// The install folder's settings are shared with the other test classes.
		NetworkPreferencesManager.setDiscoveryTimeout("digimesh", NetworkPreferencesManager.getDefaultDiscoveryTimeout("digimesh"));
		NetworkPreferencesManager.setTimeBetweenRequests("digimesh", NetworkPreferencesManager.getDefaultTimeBetweenRequests("digimesh"));
		NetworkPreferencesManager.setTimeBetweenScans(NetworkPreferencesManager.getDefaultTimeBetweenScans());
		JobsTests.exit(application);
	}

	/** The popup buttons act on a mouse click. */
	private static void click(String text) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Button
				&& text.equals(((Button) n).getText()) && shown(n)).tryQuery().isPresent());
		Button button = robot.lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText()) && shown(n)).queryButton();
		// Fires a synthetic MOUSE_CLICKED, primary button, click count 1, straight at the button
		// with no pointer move, so where the window sits does not matter.
		robot.interact(() -> Event.fireEvent(button, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
	}

	@Test
	@Order(0)
	void diagnosticsWizardOpensTheSpectrumAnalyzerOfThePickedModule() throws Exception {
		// Order 0 makes this run first; the steps are shared with ToolsJobsTest.
		ToolsJobsTest.wizardToDevicePage("dashboard.diagnostics", "#spectrumButton", "STANDIN ZB", AppCapability.SPECTRUM);
	}

	@Test
	@Order(1)
	void spectrumAnalysisRunsWithATypedInterval() throws Exception {
		Platform.runLater(() -> WorkspaceManager.openDeviceTab(module("STANDIN ZB"), AppCapability.SPECTRUM));
		Button configure = query("#configureButton");
		// The configuration waits in a popup of its own.
		Platform.runLater(configure::fire);
		TextField interval = query("#samplingIntervalTextField");
		robot.interact(() -> {
			interval.clear();
			// Each digit is appended on its own rather than set in one call; the assertion below
			// checks that the field kept all four.
			for (char key : "2000".toCharArray())
				interval.appendText(String.valueOf(key));
			((RadioButton) robot.lookup("#samplesRadioButton").query()).fire();
			((TextField) robot.lookup("#numberSamplesTextField").query()).setText("2");
		});
		assertEquals("2000", interval.getText());
		click(XStudioAddon.getBundle().getString("general.save"));
		robot.interact(() -> ((ToggleButton) robot.lookup("#startButton").match(JobsTests::shown).query()).fire());
		Labeled samples = query("#samplesReadLabel");
		// Up to 30 s for the run to report both samples read.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> "2".equals(samples.getText()));
	}

	@Test
	@Order(2)
	void throughputTestFindsTheRemoteNodesAndEndsItsSearch() throws Exception {
		// The page opens its configuration, which searches the remote devices.
		Platform.runLater(() -> WorkspaceManager.openDeviceTab(module("STANDIN DM"), AppCapability.THROUGHPUT));
		ComboBox<NetworkNode> remotes = query("#remoteDeviceComboBox");
		Labeled searching = robot.lookup("#discoveringDevicesLabel").query();
		Button discover = query("#discoverRemoteDevicesButton");
		// Fired later so this thread can watch the label: it must show within 10 s and hide again
		// within 60 s, marking the search's start and end.
		Platform.runLater(discover::fire);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, searching::isVisible);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !searching.isVisible());
		// Both remotes must be listed by MAC address, in this order.
		assertEquals(List.of("0013A20041000021", "0013A20041000022"), remotes.getItems().stream().map(NetworkNode::getMacAddress).collect(Collectors.toList()));
	}
}
