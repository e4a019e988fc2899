/*
 * Tests the profile file jobs and a quick setup run. Setup writes one DigiMesh profile whose
 * network ID is 1234 to a temporary file, and the first two ordered tests share that file. The
 * editor test saves a new description into it, and the profile page test expects that description
 * and the ID once it loads the same file. So the profile page test depends on the editor test
 * running first. The last test puts both local modules on the roles of the first quick setup
 * scenario and steps through the run.
 */
package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.localDevices;
import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.reflect.Method;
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

import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;
import com.pelviza.xctung.firmware.tools.ZIPProfileWriter;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.device.profiles.ProfileUpdateController;
import com.pelviza.xstudio.app.view.tools.profileeditor.ProfileEditorController;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

/**
 * The profile jobs on a profile file: the profile editor loading and saving it and the profile
 * page of the stand-in Zigbee module showing it; and the quick setup run that applies the
 * profiles of a scenario to the two stand-in modules.
 */
@TestMethodOrder(OrderAnnotation.class)
class ProfileJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;
	private static File profileFile;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		waitForTheStartsDiscoveries();
		// A profile of the DigiMesh firmware with a network ID of its own.
		XBeeProfile profile = new XBeeProfile("xb3/xb3_digimesh_3012.xml");
		XBeeProfileSetting networkId = new XBeeProfileSetting("ID", false);
		// The text 1234 is read back from the module as the two bytes 0x12 and 0x34.
		networkId.setValue("1234", 1);
		profile.addATSetting(networkId);
		profileFile = File.createTempFile("network", ".xpro");
		profileFile.deleteOnExit();
		// The writer is given the radio_firmwares folder under the install path from the
		// xstudio.install system property.
		ZIPProfileWriter.writeXPROProfile(profile, profileFile, System.getProperty("xstudio.install") + "/radio_firmwares");
	}

	@AfterAll
	static void stop() throws Exception {
		JobsTests.exit(application);
	}

	/**
	 * Waits until the workspace holds a page controller of the type, then returns the first one in
	 * page order if more than one is open.
	 */
	private static <T extends AbstractPageController> T page(Class<T> type) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS,
				() -> XStudioAddon.getWorkspaceManager().getPages().stream().anyMatch(type::isInstance));
		return type.cast(XStudioAddon.getWorkspaceManager().getPages().stream().filter(type::isInstance).findFirst().get());
	}

	/**
	 * Matches a text field anywhere in the scene whose text is exactly the given string.
	 */
	private static boolean textFieldShows(String text) {
		return robot.lookup((Node n) -> n instanceof TextField && text.equals(((TextField) n).getText())).tryQuery().isPresent();
	}

	@Test
	@Order(1)
	void profileEditorShowsTheLoadedSettingsAndSavesThem() throws Exception {
		// Only queued here; page() then polls until the editor controller is registered.
		Platform.runLater(() -> WorkspaceManager.openProfileEditorTab(profileFile));
		ProfileEditorController editor = page(ProfileEditorController.class);
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#saveProfileButton").tryQuery()
				.map(Node::isVisible).orElse(false) && robot.lookup("#expandCollapseToggle").tryQuery().isPresent());
		// A Tab is not a Node, so its id cannot be looked up directly; the pane holding the tab
		// with that id is searched for instead.
		TabPane steps = robot.lookup((Node n) -> n instanceof TabPane
				&& ((TabPane) n).getTabs().stream().anyMatch(tab -> "settingsTab".equals(tab.getId()))).queryAs(TabPane.class);
		Tab settings = steps.getTabs().stream().filter(tab -> "settingsTab".equals(tab.getId())).findFirst().get();
		robot.interact(() -> steps.getSelectionModel().select(settings));
		// The settings tab stays disabled until the profile is loaded into it.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !settings.isDisable());
		robot.interact(() -> robot.lookup("#expandCollapseToggle").queryAs(ToggleButton.class).fire());
		// Only once the toggle is expanded does the ID field showing 1234 come up in the scene.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> textFieldShows("1234"));

		// Edited, then saved to its own file, the profile closes without a question.
		robot.interact(() -> steps.getSelectionModel().select(0));
		robot.interact(() -> robot.lookup("#description").queryAs(TextInputControl.class).setText("Network 1234"));
		// An unsaved edit makes the editor refuse to close; canClose becomes true again once the
		// save is done.
		assertFalse(editor.canClose());
		robot.interact(() -> robot.lookup("#saveProfileButton").queryAs(MenuButton.class).getItems().get(0).fire());
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, editor::canClose);
		// Parsing the file back shows the description was written to disk, not only kept in the
		// editor.
		assertEquals("Network 1234", ZIPProfileParser.parseProfile(profileFile.getAbsolutePath()).getDescription());
	}

	@Test
	@Order(2)
	void profileUpdateAppliesTheLoadedProfileToTheModule() throws Exception {
		// The DigiMesh module can be listed later than the start discoveries end, so it gets its
		// own wait of up to 60 seconds.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> module("STANDIN DM") != null);
		LocalXBeeModule digimesh = (LocalXBeeModule) module("STANDIN DM");
		Platform.runLater(() -> WorkspaceManager.openDeviceTab(digimesh, AppCapability.PROFILES));
		ProfileUpdateController profiles = page(ProfileUpdateController.class);
		// The file a user picks in the page's file chooser.
		Method load = ProfileUpdateController.class.getDeclaredMethod("loadProfile", File.class);
		load.setAccessible(true);
		robot.interact(() -> {
			try {
				load.invoke(profiles, profileFile);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		Button start = robot.lookup("#startButton").queryButton();
		// The start button shows only once the loaded profile is on the page.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, start::isVisible);
		assertEquals("Network 1234", robot.lookup("#profileDescriptionArea").queryTextInputControl().getText());
		robot.interact(start::fire);
		// The load box showing again is taken as the end of the update.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup("#loadProfileBox").query().isVisible());
		// The module is connected under the TEST tag only for this read and released under the
		// same tag afterward.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(digimesh.getXBeeDevice(), "TEST");
		assertArrayEquals(new byte[] {0x12, 0x34}, digimesh.getXBeeDevice().getParameter("ID"));
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(digimesh.getXBeeDevice(), "TEST");
	}

	@Test
	@Order(3)
	void quickSetupRunConfiguresTheModulesAndEvaluatesTheSetup() throws Exception {
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> localDevices().size() == 2
				&& localDevices().stream().allMatch(device -> device.initializedProperty().get()));
		// The first scenario the resources manager lists is used, so that list must not be empty.
		QSMetaProfile scenario = XStudioAddon.getResourcesManager().getMetaProfilesManager().getMetaProfiles().get(0);
		Platform.runLater(() -> WorkspaceManager.openQuickSetupTab(scenario));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#deviceList").tryQuery()
				.map(list -> ((ListView<?>) list).getItems().size() == 2).orElse(false));
		// A user drops one module on each role.
		robot.interact(() -> {
			for (int i = 0; i < 2; i++) {
				DigiDevice module = localDevices().get(i);
				// Module i gets role i on both sides: the module's role property and the role's
				// own device list.
				module.quickSetupRoleProperty().set(scenario.getRoles().get(i));
				scenario.getRoles().get(i).getCurrentDevices().add(module);
			}
		});
		// This one button serves every step; its text changes as the run moves on, and that text
		// is what the waits test.
		Button next = robot.lookup("#nextButton").queryAs(Button.class);
		// Configurations, summary, then the start of the run.
		for (int step = 0; step < 3; step++)
			robot.interact(next::fire);
		String evaluate = XStudioAddon.getBundle().getString("qs.result.evaluate_setup");
		// The run configures both modules before the evaluate text shows, so this wait is the
		// longest, at 90 seconds.
		WaitForAsyncUtils.waitFor(90, TimeUnit.SECONDS, () -> evaluate.equals(next.getText()) && next.isVisible() && !next.isDisabled());
		robot.interact(next::fire);
		// The post actions (a reset of each module) done, the setup can be evaluated again.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> evaluate.equals(next.getText()) && !next.isDisabled());
	}
}
