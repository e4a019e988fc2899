package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.localDevices;
import static com.pelviza.xstudio.app.JobsTests.query;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;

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
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * The wizards of the navigation bar, each to the page it opens: configuration and network
 * to a page of the module (or its network) picked in the device browser, quick setup to the tab of the scenario
 * picked, utilities to the firmware explorer, which shows the settings of the firmware picked.
 */
@TestMethodOrder(OrderAnnotation.class)
class ToolsJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> localDevices().size() == 2
				&& localDevices().stream().allMatch(device -> device.initializedProperty().get()));
		waitForTheStartsDiscoveries();
	}

	@AfterAll
	static void stop() throws Exception {
		JobsTests.exit(application);
	}

	static void mouse(EventType<MouseEvent> type, Node node) {
		Event.fireEvent(node, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true,
				false, false, true, false, true, null));
	}

	/** The shown labeled of the given root whose text holds the given text, once there. */
	static Labeled labeled(Node root, String text) throws Exception {
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.from(root).lookup((Node n) -> n instanceof Labeled
				&& ((Labeled) n).getText() != null && ((Labeled) n).getText().contains(text) && shown(n)).tryQuery().isPresent());
		return robot.from(root).lookup((Node n) -> n instanceof Labeled && ((Labeled) n).getText() != null
				&& ((Labeled) n).getText().contains(text) && shown(n)).query();
	}

	/** Opens the wizard of the navigation entry. */
	static void wizard(String entry) throws Exception {
		String text = XStudioAddon.getBundle().getString(entry);
		Labeled label = robot.lookup("#entryLabel").match((Labeled l) -> text.equals(l.getText())).query();
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !label.isDisabled());
		robot.interact(() -> mouse(MouseEvent.MOUSE_CLICKED, label));
	}

	static void press(String button) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup(button).match((Node n) -> n instanceof Button && shown(n)).tryQuery().isPresent());
		Button action = robot.lookup(button).match((Node n) -> n instanceof Button && shown(n)).query();
		robot.interact(action::fire);
	}

	/**
	 * Waits for the page of the capability (of the module so named, if any). Some pages are listed before the JavaFX
	 * thread hands them their module.
	 */
	static void page(AppCapability capability, String module) throws Exception {
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> XStudioAddon.getWorkspaceManager().getPages().stream()
				.anyMatch(p -> p.getAppCapability() == capability && (module == null
						|| ((AbstractNavigationPageController) p).getDevice() != null
								&& module.equals(((AbstractNavigationPageController) p).getDevice().nameProperty().get()))));
	}

	/** The user picks the node so named in the wizard's device browser. */
	static void pick(String node) throws Exception {
		Labeled device = labeled(XStudioAddon.getDeviceView(), node);
		// The graph picks on release, the table on click.
		robot.interact(() -> {
			mouse(MouseEvent.MOUSE_RELEASED, device);
			mouse(MouseEvent.MOUSE_CLICKED, device);
		});
	}

	/** The wizard's button to a device browser, where the module picked opens its page of the capability. */
	static void wizardToDevicePage(String entry, String button, String module, AppCapability capability) throws Exception {
		wizard(entry);
		press(button);
		pick(module);
		page(capability, module);
	}

	@Test
	@Order(1)
	void quickSetupWizardOpensTheTabOfThePickedScenario() throws Exception {
		wizard("dashboard.quick_setup");
		ListView<QSMetaProfile> scenarios = query("#configurationsList");
		robot.interact(() -> scenarios.getSelectionModel().select(0));
		press("#startButton");
		page(AppCapability.QUICK_SETUP, null);
	}

	@Test
	@Order(2)
	void configurationWizardOpensTheSettingsOfThePickedModule() throws Exception {
		wizardToDevicePage("dashboard.configuration", "#settingsButton", "STANDIN ZB", AppCapability.SETTINGS);
	}

	@Test
	@Order(3)
	void networkWizardOpensTheTopologyOfThePickedModule() throws Exception {
		wizard("dashboard.network");
		press("#visualizeButton");
		// The module's network node.
		pick("Network 7FFF");
		page(AppCapability.NETWORK_TOPOLOGY, "STANDIN DM");
	}

	@Test
	@Order(4)
	void firmwareExplorerShowsTheSettingsOfThePickedFirmware() throws Exception {
		wizard("dashboard.utilities");
		press("#fwExplorerButton");
		ListView<?> products = query("#xbeeProductListView");
		robot.interact(() -> products.getSelectionModel().select(0));
		ListView<?> versions = query("#xbeeFirmwareListView");
		robot.interact(() -> versions.getSelectionModel().select(0));
		// Once the settings are loaded, the product pane gives way to them and names the firmware.
		labeled(robot.lookup("#showProductTitleLabel").query(), XStudioAddon.getBundle().getString("fwexplorer.selected_fw").split("\\{")[0]);
	}
}
