/*
 * Starts the application with two module ports listed and checks, in a fixed order, the main
 * window, tab reuse, the preferences dialog and the exit command. The last test closes the stage,
 * so the class has no teardown and no test can run after it.
 */
package com.pelviza.xstudio.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.view.WorkspaceController.AppTab;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

/**
 * Starts the program the way its main class does, with the two stand-in modules, and closes it
 * through its exit command (which ends the JavaFX toolkit, so the test class runs in a JVM of its own).
 */
@TestMethodOrder(OrderAnnotation.class)
class XStudioApplicationTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		// Must be set before setupApplication, which starts the program with these ports.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		// The stage is kept so that the exit test can check that it was hidden.
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
	}

	@Test
	@Order(1)
	void mainWindowShowsNavigationWelcomeAndDiscoveredModules() throws Exception {
		List<String> entries = robot.lookup("#entryLabel").queryAllAs(Label.class).stream().map(Label::getText)
				.collect(Collectors.toList());
		// Each navigation key's localized text must be among the entry labels. The key is the
		// failure message.
		for (String key : List.of("dashboard.quick_setup", "dashboard.configuration", "dashboard.network",
				"dashboard.diagnostics", "dashboard.development", "dashboard.remote_management", "dashboard.utilities",
				"dashboard.help"))
			assertTrue(entries.contains(XStudioAddon.getBundle().getString(key)), key);

		TabPane tabs = robot.lookup("#tabPane").queryAs(TabPane.class);
		// Every tab is cast to AppTab. A welcome tab exists from the start.
		assertTrue(tabs.getTabs().stream().anyMatch(tab -> ((AppTab) tab).getTabType() == TabType.WELCOME));

		// The device browser (graph layout at first start) names each module found by the discovery.
		for (String name : List.of("STANDIN ZB", "STANDIN DM"))
			WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup((Node node) -> node instanceof Labeled
					&& ((Labeled) node).getText() != null && ((Labeled) node).getText().contains(name)).tryQuery()
					.isPresent());
		// Once both names have appeared, exactly two local devices must exist.
		assertEquals(2, XStudioAddon.getLocalDevices().size());
	}

	@Test
	@Order(2)
	void welcomeOpenedAgainShowsItsOpenTab() throws Exception {
		TabPane tabs = robot.lookup("#tabPane").queryAs(TabPane.class);
		// Opens and selects another tool tab, so the welcome command must switch back to the
		// welcome tab.
		robot.interact(() -> WorkspaceManager.openToolTab(null, AppCapability.RECOVERY));
		robot.interact(() -> application.execute("welcome", Map.of()));
		assertEquals(TabType.WELCOME, ((AppTab) tabs.getSelectionModel().getSelectedItem()).getTabType());
		// A count of one shows that the command reselected the existing tab instead of adding a
		// second one.
		assertEquals(1, tabs.getTabs().stream().filter(tab -> ((AppTab) tab).getTabType() == TabType.WELCOME).count());
	}

	@Test
	@Order(3)
	void settingsButtonOpensThePreferences() throws Exception {
		// The dialog waits in a nested event loop of its own.
		Platform.runLater(() -> robot.lookup("#showSettingsButton").queryButton().fire());
		// The pages tree is polled for as the sign that the preferences dialog is open.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#pagesTreeView").tryQuery().isPresent());
		// Cancel closes the dialog and ends its nested loop.
		robot.interact(() -> robot.lookup("#cancelButton").queryButton().fire());
	}

	@Test
	@Order(4)
	void exitCommandClosesTheProgram() throws Exception {
		Platform.runLater(() -> application.execute("exit", Map.of()));
		// The exit runs asynchronously, so the stage's hiding is polled for before the assertion.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !stage.isShowing());
		assertFalse(stage.isShowing());
	}
}
