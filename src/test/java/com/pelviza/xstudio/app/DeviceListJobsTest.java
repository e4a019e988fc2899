/*
 * Drives the device list of the running application over the modules on the ports named in the
 * standin.xbee.ports system property. The tests rewrite that property to add or remove ports
 * before starting a discovery. All tests share one application and its device list and run in
 * @Order sequence, not file order: graph layouts first, then a vanished port, discover and stop,
 * excluded ports, add device, the table and a module's tab, and finally clear and the
 * multi-programmer board. Later tests expect both STANDIN ZB and STANDIN DM, so a test that drops
 * one is followed by one that waits in waitForModules for both again. The private helpers find
 * nodes inside the shown device browser, or in windows found by their title and bundle text.
 */
package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.click;
import static com.pelviza.xstudio.app.JobsTests.localDevices;
import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xbee.XBeeJavaFTD2XXSerialPort;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DeviceCategory;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.QuickAction;
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.preferences.DiscoverModulesPreferencesManager;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.WorkspaceController.AppTab;
import com.pelviza.xstudio.app.view.device.dashboard.ActionTileController;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The device list's jobs on the stand-in modules: the table and graph views, a module's tab tree, its
 * dashboard and quick-action grid, the graph layouts, discover and stop, the discovery options,
 * add device, a module whose port vanished and clear.
 */
@TestMethodOrder(OrderAnnotation.class)
class DeviceListJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		// Both ports are listed before the application starts, and start then waits until exactly
		// these two modules are found.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		waitForModules("STANDIN ZB", "STANDIN DM");
		// The Welcome tab shown at start covers the device list: it is closed.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> selectedTab() != null && selectedTab().getTabType() == TabType.WELCOME);
		// The close button lives in the tab's graphic, so the lookup starts there.
		robot.interact(() -> robot.from(selectedTab().getGraphic()).lookup("#closeButton").queryButton().fire());
	}

	@AfterAll
	static void stop() throws Exception {
		// The install folder's settings are shared with the other test classes.
		DiscoverModulesPreferencesManager.setExcludedSerialPorts(new ArrayList<>());
		GeneralPreferencesManager.setQuickActionsDisplayed(GeneralPreferencesManager.getDefaultQuickActionsDisplayed());
		JobsTests.exit(application);
	}

	/**
	 * Polls for up to sixty seconds: each named module must exist and be initialized, the local
	 * device count must equal the number of names, and no discovery may be running. With only
	 * STANDIN ZB named, a leftover STANDIN DM fails it, which the excluded-port test relies on.
	 */
	private static void waitForModules(String... names) throws Exception {
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
			for (String name : names)
				if (module(name) == null || !module(name).initializedProperty().get())
					return false;
			return localDevices().size() == names.length && !XStudioAddon.isDiscoveryInProgress();
		});
	}

	/** The device browser shown on the main window. */
	private static Node view() {
		// query throws if no shown #discoveryToolsVBox exists.
		return robot.lookup("#discoveryToolsVBox").match(JobsTests::shown).query().getParent();
	}

	/** The device browser's toggle showing the given icon. */
	private static ToggleButton toggle(String icon) {
		// Icon images are compared by identity, so ImagesBundle.getImage must return the same
		// Image object that the toggle shows.
		return robot.from(view()).lookup((Node n) -> n instanceof ToggleButton && ((ToggleButton) n).getGraphic() instanceof ImageView
				&& ((ImageView) ((ToggleButton) n).getGraphic()).getImage() == ImagesBundle.getImage(icon)).query();
	}

	/** Fires the item of the discovery settings menu once no discovery runs. */
	private static void menuItem(String id) throws Exception {
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !XStudioAddon.isDiscoveryInProgress());
		MenuButton menu = robot.from(view()).lookup("#discoverySettingsButton").query();
		// Fired through runLater, so the test thread is not held by any window the item opens; a
		// missing id makes findFirst().get() throw on the FX thread, not in the test.
		Platform.runLater(() -> menu.getItems().stream().filter(i -> id.equals(i.getId())).findFirst().get().fire());
		// Callers get no wait beyond these 300 milliseconds; those needing the item's result poll
		// for it themselves.
		WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
	}

	private static Node graphNode(String name) {
		// Matches any Labeled in the browser by exact text; if two share the text, query returns
		// the first.
		return robot.from(view()).lookup((Node n) -> n instanceof Labeled && name.equals(((Labeled) n).getText())).query();
	}

	private static Stage window(String title) throws Exception {
		// Polls up to twenty seconds for an open Stage with exactly this title, then returns the
		// first such Stage.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Window.getWindows().stream()
				.anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
		return (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
				.findFirst().get();
	}

	private static Button button(Stage window, String key) {
		// The key is resolved through the bundle on each call, so the match follows the
		// application's bundle texts.
		return robot.from(window.getScene().getRoot()).lookup((Node n) -> n instanceof Button
				&& XStudioAddon.getBundle().getString(key).equals(((Button) n).getText())).queryButton();
	}

	private static AppTab selectedTab() {
		// The cast assumes every tab of #tabPane is an AppTab; the clear test casts its tabs the
		// same way.
		return (AppTab) robot.lookup("#tabPane").queryAs(TabPane.class).getSelectionModel().getSelectedItem();
	}

	@Test
	@Order(6)
	void tableRowClickOpensTheDashboardAndGraphComesBack() throws Exception {
		TableView<DigiDevice> table = robot.from(view()).lookup("#devicesTableView").queryAs(TableView.class);
		robot.interact(() -> toggle("resources/graphics/obj16/view_table.png").fire());
		DigiDevice zigbee = module("STANDIN ZB");
		// A click on the module's row (rows are built again while the table fades in); one that opened the tab is
		// the last: another would load a second dashboard into the tab while its first still loads.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> {
			// tryQuery with ifPresent tolerates the row being absent while the table rebuilds; the
			// loop then tries again after half a second.
			robot.from(table).lookup((Node n) -> n instanceof TableRow && ((TableRow<?>) n).getItem() == zigbee).tryQuery()
					.ifPresent(JobsTests::click);
			WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
			return zigbee.inTabProperty().get();
		});
		// The tab must also be known to the workspace manager, since test 7 reads its content from
		// there.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> XStudioAddon.getWorkspaceManager().getDeviceTab(zigbee) != null);
		assertTrue(shown(table));
		// Both modules, as restored by test 5.
		assertEquals(2, table.getItems().size());
		robot.interact(() -> toggle("resources/graphics/obj16/view_graphic.png").fire());
		assertFalse(shown(table));
	}

	@Test
	@Order(7)
	void dashboardShowsTheModuleValues() throws Exception {
		DigiDevice zigbee = module("STANDIN ZB");
		// The dashboard tab opened by test 6; its content scopes the lookups.
		Node dashboard = XStudioAddon.getWorkspaceManager().getDeviceTab(zigbee).getContent();
		// Firmware, hardware and address are each awaited, for twenty seconds apiece, as the exact
		// text of a Labeled in the dashboard.
		for (String value : List.of(zigbee.fwProperty().get(), zigbee.hwProperty().get(), zigbee.addressProperty().get()))
			WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.from(dashboard).lookup((Node n) -> n instanceof Labeled
					&& value.equals(((Labeled) n).getText())).tryQuery().isPresent());
	}

	@Test
	@Order(8)
	void deviceTabTreeListsTheModulePagesByCategory() throws Exception {
		DigiDevice zigbee = module("STANDIN ZB");
		// The tab tree of the module tab opened by test 6.
		TreeView<Object> tree = robot.lookup("#tabTreeView").query();
		List<Object> pages = new ArrayList<>();
		for (TreeItem<Object> category : tree.getRoot().getChildren()) {
			// Top-level items are categories, either a DeviceCategory or an AppCapability; their
			// children are the pages.
			assertTrue(category.getValue() instanceof DeviceCategory || category.getValue() instanceof AppCapability);
			category.getChildren().forEach(page -> pages.add(page.getValue()));
		}
		assertTrue(pages.contains(AppCapability.SETTINGS));
		// Every listed page must be one of the module's capabilities; on failure, the message
		// shows the pages.
		assertTrue(zigbee.getCapabilities().containsAll(pages), pages.toString());
	}

	@Test
	@Order(9)
	void hiddenQuickActionStaysHiddenWhenTheDashboardOpensAgain() throws Exception {
		DigiDevice zigbee = module("STANDIN ZB");
		// The first tile found; its parent holds the ActionTileController as user data.
		Node tile = robot.lookup("#actionTile").query();
		QuickAction action = ((ActionTileController) tile.getParent().getUserData()).getQuickAction();
		// Clicking the tile's close image must store the action as not displayed at once.
		click(tile.getParent().lookup("#closeImageView"));
		assertFalse(GeneralPreferencesManager.getQuickActionsDisplayed().get(action));
		// Close (after Copy address, Detach and a separator), then the dashboard opens in a new tab.
		robot.interact(() -> selectedTab().getContextMenu().getItems().get(3).fire());
		// Closing the tab must clear inTab before the dashboard is opened again.
		assertFalse(zigbee.inTabProperty().get());
		robot.interact(() -> WorkspaceManager.openDeviceTab(zigbee, AppCapability.DASHBOARD));
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("#actionTile").match(JobsTests::shown).tryQuery().isPresent());
		// No tile of the reopened dashboard may show the hidden action.
		assertTrue(robot.lookup("#actionTile").queryAll().stream()
				.noneMatch(n -> ((ActionTileController) n.getParent().getUserData()).getQuickAction() == action));
		// Refreshed as on any update of the module, the menu still checks the shown ones.
		robot.interact(() -> XStudioAddon.getEclipseContext().get(IEventBroker.class).send("QA_CONFIG_CHANGED", null));
		MenuButton menu = robot.lookup("#quickActionsMenuButton").match(JobsTests::shown).query();
		robot.interact(() -> Event.fireEvent(menu, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
		robot.interact(menu::hide);
		// Each menu item wraps a CheckBox; the number of checked boxes must equal the number of
		// shown tiles.
		assertEquals(robot.lookup("#actionTile").match(JobsTests::shown).queryAll().size(), menu.getItems().stream()
				.filter(i -> ((CheckBox) ((CustomMenuItem) i).getContent()).isSelected()).count());
	}

	@Test
	@Order(0)
	void graphLayoutsPlaceMoveAndLetDragTheNodes() throws Exception {
		// Runs first, on the graph view shown at start; the position of STANDIN ZB's node in scene
		// coordinates is the reference.
		Node zigbee = graphNode("STANDIN ZB");
		Point2D circular = zigbee.localToScene(0, 0);
		robot.interact(() -> robot.from(view()).lookup("#shapeLayoutButton").queryAs(ToggleButton.class).fire());
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !zigbee.localToScene(0, 0).equals(circular));
		// Automatic layout moves the nodes by its forces; turning it off places them again.
		Point2D arc = zigbee.localToScene(0, 0);
		ToggleButton auto = robot.from(view()).lookup("#autoLayoutButton").queryAs(ToggleButton.class);
		robot.interact(auto::fire);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !zigbee.localToScene(0, 0).equals(arc));
		robot.interact(auto::fire);
		// Exact equality with arc, so the placement from the shape layout must come back identical
		// once the forces stop.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> zigbee.localToScene(0, 0).equals(arc));
		// Manual positioning (on at start) lets a node be dragged; off, the node stays.
		drag(zigbee);
		assertNotEquals(arc, zigbee.localToScene(0, 0));
		Point2D dragged = zigbee.localToScene(0, 0);
		robot.interact(() -> robot.from(view()).lookup("#dragButton").queryAs(ToggleButton.class).fire());
		drag(zigbee);
		assertEquals(dragged, zigbee.localToScene(0, 0));
	}

	private static void drag(Node node) {
		// A press, a drag and a release are fired straight at the node, with screen positions
		// going from (100, 100) to (140, 140) and the primary button down; no real pointer moves.
		for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
			double offset = type == MouseEvent.MOUSE_PRESSED ? 0 : 40;
			robot.interact(() -> Event.fireEvent(node, new MouseEvent(type, 0, 0, 100 + offset, 100 + offset, MouseButton.PRIMARY,
					1, false, false, false, false, true, false, false, true, false, false, null)));
		}
	}

	@Test
	@Order(2)
	void discoverFindsTheModulesAgainAndStopEndsTheRun() throws Exception {
		// A port where nothing answers takes seconds for each serial setting: the stop leaves it after the setting
		// being tried. It is a stand-in port with no module (this machine's own ports may be held by another program,
		// which makes their probe end at once).
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1,STANDIN9");
		menuItem("clearDevicesItem");
		robot.interact(() -> robot.from(view()).lookup("#discoverButton").queryButton().fire());
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> module("STANDIN ZB") != null && module("STANDIN DM") != null);
		// STANDIN9 is still being probed after both modules are found, so the run is still going
		// when stop is fired.
		assertTrue(XStudioAddon.isDiscoveryInProgress());
		MenuButton menu = robot.from(view()).lookup("#discoverySettingsButton").query();
		robot.interact(() -> menu.getItems().stream().filter(i -> "stopDiscoveryItem".equals(i.getId())).findFirst().get().fire());
		// Nine seconds bounds how long the stop may take to end the run.
		WaitForAsyncUtils.waitFor(9, TimeUnit.SECONDS, () -> !XStudioAddon.isDiscoveryInProgress());
		// STANDIN9 is removed again, so later discoveries probe only the two module ports.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		waitForModules("STANDIN ZB", "STANDIN DM");
	}

	@Test
	@Order(4)
	void excludedPortIsNotScanned() throws Exception {
		menuItem("discoveryOptionsItem");
		Stage options = window(XStudioAddon.getBundle().getString("discovery.options.title"));
		TableView<?> ports = robot.from(options.getScene().getRoot()).lookup("#serialPortsTableView").query();
		// String.valueOf covers row items that are not strings, and startsWith lets text after the
		// port name still match.
		Predicate<Node> box = n -> n instanceof CheckBox && n.getParent() != null
				&& n.getParent().getParent() instanceof TableRow && String.valueOf(((TableRow<?>) n.getParent().getParent()).getItem()).startsWith("STANDIN1");
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.from(ports).lookup(box).tryQuery().isPresent());
		robot.interact(() -> robot.from(ports).lookup(box).queryAs(CheckBox.class).fire());
		robot.interact(() -> button(options, "general.ok").fire());
		// Firing the STANDIN1 box and pressing OK must leave STANDIN1 as the only excluded port.
		assertEquals(List.of("STANDIN1"), DiscoverModulesPreferencesManager.getExcludedSerialPorts());
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !XStudioAddon.isDiscoveryInProgress());
		menuItem("clearDevicesItem");
		robot.interact(() -> robot.from(view()).lookup("#discoverButton").queryButton().fire());
		// Only STANDIN ZB is named: waitForModules also requires exactly one local device, so
		// finding STANDIN DM on the excluded port would fail it.
		waitForModules("STANDIN ZB");
	}

	@Test
	@Order(5)
	void addDeviceAddsTheModuleAndRefusesAMissingPort() throws Exception {
		// Exclusions are dropped so that STANDIN1 can be added below.
		DiscoverModulesPreferencesManager.setExcludedSerialPorts(new ArrayList<>());
		// Without a port Add stays disabled.
		robot.interact(() -> robot.from(view()).lookup("#addDeviceButton").queryButton().fire());
		Stage empty = window(XStudioAddon.getBundle().getString("add_device.title"));
		robot.interact(() -> robot.from(empty.getScene().getRoot()).lookup("#portTextField").queryAs(TextField.class).setText(""));
		// Once the port field is emptied, the Add button must become disabled within ten seconds.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> button(empty, "add_device.add").isDisabled());
		robot.interact(empty::close);
		addDevice("NOPORT");
		// A port with no module brings up the error window, and the device count stays at the one
		// module left by test 4.
		Stage error = window(XStudioAddon.getBundle().getString("add_device.error.discovering_device.title"));
		robot.interact(error::close);
		assertEquals(1, localDevices().size());
		addDevice("STANDIN1");
		// Both modules again, as the later tests need.
		waitForModules("STANDIN ZB", "STANDIN DM");
	}

	private static void addDevice(String port) throws Exception {
		robot.interact(() -> robot.from(view()).lookup("#addDeviceButton").queryButton().fire());
		Stage add = window(XStudioAddon.getBundle().getString("add_device.title"));
		robot.interact(() -> robot.from(add.getScene().getRoot()).lookup("#portTextField").queryAs(TextField.class).setText(port));
		Button ok = button(add, "add_device.add");
		// Fired through runLater, so the test thread is not held while the device is added;
		// callers wait for the outcome.
		Platform.runLater(ok::fire);
		WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
	}

	@Test
	@Order(1)
	void moduleOfAVanishedPortIsDropped() throws Exception {
		// With only STANDIN0 listed, the next discovery must drop STANDIN DM and keep STANDIN ZB.
		System.setProperty("standin.xbee.ports", "STANDIN0");
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !XStudioAddon.isDiscoveryInProgress());
		robot.interact(() -> robot.from(view()).lookup("#discoverButton").queryButton().fire());
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> module("STANDIN DM") == null);
		assertNotEquals(null, module("STANDIN ZB"));
		// Both ports are listed again; STANDIN DM returns only with the next discovery, run by
		// test 2.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
	}

	@Test
	@Order(10)
	void clearEmptiesTheListAndClosesTheModuleTabs() throws Exception {
		DigiDevice zigbee = module("STANDIN ZB");
		TabPane tabs = robot.lookup("#tabPane").queryAs(TabPane.class);
		// Matches by the device a tab holds, so any tab of this module counts, not only the
		// dashboard.
		BooleanSupplier tabOpen = () -> tabs.getTabs().stream().anyMatch(t -> zigbee.equals(((AppTab) t).getLocalDevice()));
		assertTrue(tabOpen.getAsBoolean());
		menuItem("clearDevicesItem");
		// The list must already be empty after the item's 300-millisecond pause.
		assertTrue(localDevices().isEmpty());
		// The hidden table's cells may keep their old texts: only the shown nodes count.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.from(view()).lookup((Node n) -> n instanceof Labeled
				&& "STANDIN ZB".equals(((Labeled) n).getText()) && shown(n)).tryQuery().isEmpty() && !tabOpen.getAsBoolean());
	}

	@Test
	@Order(11)
	void discoveryListsTheMultiProgrammerBoard() throws Exception {
		// Set for the discoveries below, and cleared in finally even when a wait fails.
		System.setProperty(XBeeJavaFTD2XXSerialPort.STANDIN_BOARDS_PROPERTY, "FTSTANDIN");
		try {
			WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !XStudioAddon.isDiscoveryInProgress());
			// A shown Labeled whose text contains FTSTANDIN rather than equals it, so text around
			// the board name still matches.
			BooleanSupplier boardShown = () -> robot.from(view()).lookup((Node n) -> n instanceof Labeled
					&& ((Labeled) n).getText() != null && ((Labeled) n).getText().contains("FTSTANDIN") && shown(n)).tryQuery().isPresent();
			robot.interact(() -> robot.from(view()).lookup("#discoverButton").queryButton().fire());
			WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, boardShown::getAsBoolean);
			// Cleared while attached, it is listed again by the next discovery.
			menuItem("clearDevicesItem");
			WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !boardShown.getAsBoolean());
			robot.interact(() -> robot.from(view()).lookup("#discoverButton").queryButton().fire());
			WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, boardShown::getAsBoolean);
		} finally {
			System.clearProperty(XBeeJavaFTD2XXSerialPort.STANDIN_BOARDS_PROPERTY);
		}
	}
}
