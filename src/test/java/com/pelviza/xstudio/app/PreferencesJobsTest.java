/*
 * Each ordered test opens the preferences command at a page, changes one control, saves with OK
 * and checks that the matching preferences manager reads back the new value. The page is chosen by
 * its translated title, looked up from the bundle key. The application starts with an empty port
 * list, unlike the module tests, which list two. The static robot and application are shared by
 * every test. Teardown puts the Consoles, Firmware update and Map values back to their defaults.
 * The guard time is not reset there; the last test, run after the General page test, saves it back
 * to 1000 through the defaults button.
 */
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

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.map.MapAccess;
import com.pelviza.xstudio.app.preferences.ConsolesPreferencesManager;
import com.pelviza.xstudio.app.preferences.FirmwareUpdatePreferencesManager;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.preferences.MapPreferencesManager;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * A value of each preferences page kept once OK is pressed: General, Consoles, Firmware update,
 * Map, and the defaults the preference initializer gives.
 */
@TestMethodOrder(OrderAnnotation.class)
class PreferencesJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "");
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
	}

	@AfterAll
	static void stop() throws Exception {
		// The install folder's settings are shared with the other test classes.
		ConsolesPreferencesManager.setEntriesLimit(ConsolesPreferencesManager.getDefaultEntriesLimit());
		FirmwareUpdatePreferencesManager.setModemFWUpdateTimeout(FirmwareUpdatePreferencesManager.getDefaultModemFWUpdateTimeout());
		MapPreferencesManager.setMapAccess(MapPreferencesManager.getDefaultMapAccess());
		JobsTests.exit(application);
	}

	/** Opens the preferences at the page and returns its control of the given id. */
	private static <T extends Node> T page(String key, String id) throws Exception {
		// The selected page parameter takes the page's shown name, so the key must name a bundle
		// string for the page title. The call only queues the command, so the controls are then
		// polled for up to 30 seconds.
		Platform.runLater(() -> application.execute("preferences", Map.of("com.pelviza.efx.preferences.commandParameters.selectedPageName",
				XStudioAddon.getBundle().getString(key))));
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup(id).tryQuery().isPresent());
		return robot.lookup(id).query();
	}

	private static void type(String key, String id, String text) throws Exception {
		TextField field = page(key, id);
		robot.interact(() -> field.setText(text));
		ok();
	}

	private static void ok() {
		// OK is queued, then a fixed half second passes, instead of waiting through interact. On
		// the Map page, OK opens a modal question that would keep that wait from returning. Saves
		// on the other pages must finish within that half second for the assertions that follow.
		Platform.runLater(() -> robot.lookup("#okButton").queryButton().fire());
		WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
	}

	@Test
	@Order(1)
	void generalPageKeepsTheGuardTime() throws Exception {
		type("preferences.general", "#guardTimeTextField", "1200");
		assertEquals(1200, GeneralPreferencesManager.getGuardTime());
		// Opening the page again shows the stored value, not just the text typed before OK.
		assertEquals("1200", ((TextField) page("preferences.general", "#guardTimeTextField")).getText());
		// Cancel closes the reopened dialog without saving, so the next test opens a fresh one.
		robot.interact(() -> robot.lookup("#cancelButton").queryButton().fire());
	}

	@Test
	@Order(2)
	void consolesPageKeepsTheEntriesLimit() throws Exception {
		type("preferences.consoles", "#maxEntriesTextField", "500");
		assertEquals(500, ConsolesPreferencesManager.getEntriesLimit());
	}

	@Test
	@Order(3)
	void firmwareUpdatePageKeepsTheModemTimeout() throws Exception {
		type("preferences.fw_update", "#foatTimeoutTextField", "150000");
		assertEquals(150000, FirmwareUpdatePreferencesManager.getModemFWUpdateTimeout());
	}

	@Test
	@Order(4)
	void mapPageKeepsTheAccessAndAsksForARestart() throws Exception {
		ComboBox<?> access = page("preferences.map", "#mapAccessCombo");
		// The other access ID is picked so the selection always changes: 0 gives 1, and any other
		// ID gives 0. It is selected by index, so index and ID must agree; for example, a current
		// ID of 1 selects index 0, and MapAccess.get(0) is expected.
		int other = MapPreferencesManager.getMapAccess().getID() == 0 ? 1 : 0;
		robot.interact(() -> access.getSelectionModel().select(other));
		ok();
		// The restart is declined.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		DialogPane question = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
		// The No button is found by its button data, not its text, so the lookup does not depend
		// on the language.
		ButtonType no = question.getButtonTypes().stream().filter(t -> t.getButtonData() == ButtonData.NO).findFirst().get();
		robot.interact(() -> ((Button) question.lookupButton(no)).fire());
		// Declining the restart still keeps the new access.
		assertEquals(MapAccess.get(other), MapPreferencesManager.getMapAccess());
	}

	@Test
	@Order(5)
	void restoreDefaultsGivesTheInitializerValues() throws Exception {
		TextField guardTime = page("preferences.general", "#guardTimeTextField");
		robot.interact(() -> robot.lookup("#defaultsButton").queryButton().fire());
		// The defaults button only fills the controls, here with 1000; the stored value changes
		// only after OK.
		assertEquals("1000", guardTime.getText());
		ok();
		assertEquals(1000, GeneralPreferencesManager.getGuardTime());
	}
}
