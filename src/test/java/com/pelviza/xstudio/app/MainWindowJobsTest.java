/*
 * Drives the main window through the running program in a fixed order. Setup writes an older
 * version into version.txt and starts the application with one port listed. The ordered tests then
 * check the startup change log and welcome tab, the width preference and Ctrl+F focus, a tab's
 * context menu, the Help entries and the About box. All tests share one stage, one application and
 * the program's state, so each relies on what earlier ones left, such as the change log window
 * closed by test 1. Teardown restores the default width and exits through JobsTests.exit.
 */
package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.localDevices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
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

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.view.WorkspaceController.AppTab;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The main window's jobs: its size kept and Ctrl+F, the startup dialogs of a new version, tabs
 * detached, attached and closed, the Help wizard, the change log and About.
 */
@TestMethodOrder(OrderAnnotation.class)
class MainWindowJobsTest {

	private static final FxRobot robot = new FxRobot();
	/**
	 * The primary stage the application starts in; test 2 resizes it, and test 3 checks that a
	 * detached tab lands in a window other than this one.
	 */
	private static Stage stage;
	/**
	 * Kept so that teardown can run the exit command through it.
	 */
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		// Only one port is listed, so test 2 can wait for exactly one local device.
		System.setProperty("standin.xbee.ports", "STANDIN0");
		// The version last run is older than this one.
		Files.writeString(new File(System.getProperty("xstudio.install"), "version.txt").toPath(), "0.9.0\n");
		// registerPrimaryStage starts the JavaFX toolkit and gives its stage, which
		// setupApplication needs before it can start the program.
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
	}

	@AfterAll
	static void stop() throws Exception {
		// The width goes back to the default before exit, since test 2 set it to 1100.
		GeneralPreferencesManager.setAppWidth(GeneralPreferencesManager.getDefaultAppWidth());
		JobsTests.exit(application);
	}

	/**
	 * Waits up to 20 s for an open Stage with exactly that title, then returns the first one
	 * found; Window.getWindows lists every open JavaFX window, and a timeout fails the test.
	 */
	private static Stage window(String title) throws Exception {
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Window.getWindows().stream()
				.anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
		return (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
				.findFirst().get();
	}

	/**
	 * Looked up on each call rather than kept; test 3 compares a tab's pane against it to tell the
	 * main window's pane from another.
	 */
	private static TabPane tabs() {
		return robot.lookup("#tabPane").queryAs(TabPane.class);
	}

	/**
	 * Opens the dashboard's Help entry by firing a mouse click on its label, found by its
	 * localized text. It then waits up to 20 s for the button of the given selector in the Help
	 * wizard and fires it on the JavaFX thread.
	 */
	private static void helpEntry(String id) throws Exception {
		Label help = robot.lookup("#entryLabel").match((Label n) -> XStudioAddon.getBundle().getString("dashboard.help")
				.equals(n.getText())).queryAs(Label.class);
		robot.interact(() -> Event.fireEvent(help, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(id).tryQuery().isPresent());
		robot.interact(() -> robot.lookup(id).queryButton().fire());
	}

	@Test
	@Order(1)
	void newVersionOpensTheChangeLogAndWelcomeAndIsRecorded() throws Exception {
		// The start opens the change log because version.txt names an older version; window waits
		// for it.
		Stage changeLog = window("Change log");
		assertTrue(tabs().getTabs().stream().anyMatch(tab -> ((AppTab) tab).getTabType() == TabType.WELCOME));
		// The start writes the running version back to version.txt in the execution path; trim
		// drops the line end.
		assertEquals(XStudioAddon.getVersion(), Files.readString(new File(XStudioAddon.getExecutionPath(), "version.txt").toPath()).trim());
		// Closed so that test 5 finds only the change log window its own Help entry opens, since
		// window gives the first match.
		robot.interact(changeLog::close);
	}

	@Test
	@Order(2)
	void windowSizeIsKeptAndCtrlFSearchesTheSettings() throws Exception {
		// The assertion reads the preference with no wait, so the stage's width must be stored as
		// soon as it changes.
		robot.interact(() -> stage.setWidth(1100));
		assertEquals(1100, GeneralPreferencesManager.getAppWidth());
		// The single port's module must be found and initialized before its settings tab can be
		// opened.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> localDevices().size() == 1
				&& localDevices().get(0).initializedProperty().get());
		robot.interact(() -> WorkspaceManager.openDeviceTab(localDevices().get(0), AppCapability.SETTINGS));
		// The settings tree counts as loaded once more than one item is expanded, the root alone
		// giving a count of 1.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#treeView").tryQuery()
				.map(tree -> ((TreeView<?>) tree).getExpandedItemCount() > 1).orElse(false));
		// The page's first read of the settings gives the focus to Refresh when it ends: Ctrl+F comes after it.
		Node refresh = robot.lookup("#refreshSettingsButton").query();
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> refresh.getScene().getFocusOwner() == refresh);
		TextField search = robot.lookup("#searchTextField").queryAs(TextField.class);
		// The fourth boolean of the KeyEvent is controlDown, so this is Ctrl+F pressed on the tab
		// pane.
		robot.interact(() -> Event.fireEvent(tabs(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F, false, true, false, false)));
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> search.getScene().getFocusOwner() == search);
	}

	@Test
	@Order(3)
	void tabIsDetachedAttachedAndClosed() throws Exception {
		// Tool tabs take no device, hence null; the new tab becomes the selected one.
		robot.interact(() -> WorkspaceManager.openToolTab(null, AppCapability.FRAMES_GENERATOR));
		AppTab tab = (AppTab) tabs().getSelectionModel().getSelectedItem();
		assertEquals(AppCapability.FRAMES_GENERATOR, tab.getAppCapability());
		// Item 0 of the tab's menu detaches the tab into another window; fired again it attaches
		// it back to the main pane, and item 2 closes it.
		robot.interact(() -> tab.getContextMenu().getItems().get(0).fire());
		assertTrue(tab.getTabPane() != tabs() && tab.getTabPane().getScene().getWindow() != stage);
		robot.interact(() -> tab.getContextMenu().getItems().get(0).fire());
		assertTrue(tab.getTabPane() == tabs());
		robot.interact(() -> tab.getContextMenu().getItems().get(2).fire());
		assertTrue(!tabs().getTabs().contains(tab));
	}

	@Test
	@Order(4)
	void helpWizardWelcomeEntryReopensTheWelcomeTab() throws Exception {
		TabPane tabs = tabs();
		// The start's welcome tab is removed first, so a selected welcome tab afterwards can only
		// come from the Help entry.
		robot.interact(() -> tabs.getTabs().removeIf(tab -> ((AppTab) tab).getTabType() == TabType.WELCOME));
		helpEntry("#welcomeButton");
		assertEquals(TabType.WELCOME, ((AppTab) tabs.getSelectionModel().getSelectedItem()).getTabType());
	}

	@Test
	@Order(5)
	void changeLogEntryShowsTheChangeLogPage() throws Exception {
		helpEntry("#changeLogButton");
		// The change log window's root is a WebView, whose location names the page it loaded.
		WebView page = (WebView) window("Change log").getScene().getRoot();
		assertTrue(page.getEngine().getLocation().endsWith("change_log.html"), page.getEngine().getLocation());
		// Closed for the same reason as in test 1.
		robot.interact(() -> ((Stage) page.getScene().getWindow()).close());
	}

	@Test
	@Order(6)
	void aboutMenuShowsTheVersion() throws Exception {
		// Takes the first MenuBar found; the third menu's first item is taken to be About, which
		// the title waited for below confirms.
		MenuBar menu = robot.lookup((Node n) -> n instanceof MenuBar).queryAs(MenuBar.class);
		robot.interact(() -> menu.getMenus().get(2).getItems().get(0).fire());
		// The About window's title is the about title and the app name joined by a space.
		Stage about = window(XStudioAddon.getBundle().getString("about.title") + " " + XStudioAddon.getBundle().getString("general.app_name"));
		TextFlow text = robot.from(about.getScene().getRoot()).lookup((Node n) -> n instanceof TextFlow).queryAs(TextFlow.class);
		// The version is expected in the first Text child of the window's TextFlow.
		assertTrue(((javafx.scene.text.Text) text.getChildren().get(0)).getText().contains(XStudioAddon.getVersion()));
		robot.interact(about::close);
	}
}
