/*
 * Checks the update jobs that run when the program starts, against a local HTTP update server, by
 * their results on disk and in the resource managers. start() points each update URL property at
 * that server before the application launches, and the ordered tests then poll for each job's
 * effect. All tests share one application and one server. The files the jobs write are deleted,
 * and the product list is copied back, both before and after the run, so each run starts from the
 * installed state.
 */
package com.pelviza.xstudio.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.eclipse.fx.ui.services.restart.RestartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.efx.update.AbstractUpdateManager;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import standin.UpdateServerStandIn;

/**
 * The jobs that fetch from the update server, run from the program's start against the update server
 * stand-in: product list sync, scenario sync, modem firmware list, firmware package
 * install, forced updates and the application update with its restart. The files they
 * install into the install folder are removed again at the end.
 */
@TestMethodOrder(OrderAnnotation.class)
class UpdateJobsTest {

	private static final FxRobot robot = new FxRobot();
	/**
	 * Paths relative to the working folder that the jobs create. cleanUp deletes each one quietly,
	 * folders with their contents, so a missing path is no error.
	 */
	private static final List<String> INSTALLED = List.of("app", "plugins/com.pelviza.xstudio.app/meta_profiles/digimesh_network",
			"plugins/com.pelviza.xstudio.app/xbee_products/xbee3_micro.png", "radio_firmwares/force_updates_table_xbee_studio.xml",
			"radio_firmwares/xb3/xb3_zigbee_1014.xml", "radio_firmwares/xb3/xb3_zigbee_1014.gbl",
			"radio_firmwares/xb3/xb3_digimesh_3014.xml", "radio_firmwares/xb3/xb3_digimesh_3014.gbl");
	/**
	 * The product list that the sync overwrites in place. It is restored by copying rather than
	 * deleted.
	 */
	private static final File PRODUCTS = new File("plugins/com.pelviza.xstudio.app/xbee_products/xbee_products.xml");
	/** The installed product list, in the project's install data (the tests run in target/install). */
	private static final File PRODUCTS_INSTALLED = new File("../../src/main/install", PRODUCTS.getPath());
	private static XStudioApplication application;
	private static UpdateServerStandIn server;

	@BeforeAll
	static void start() throws Exception {
		// Cleaning first keeps files left by an interrupted run from making the waits below pass
		// before any job has run.
		cleanUp();
		// The URLs below are all built from getUrl, so they follow whatever port this server
		// binds.
		server = new UpdateServerStandIn(0);
		server.start();
		// No module ports are listed, so the start runs the update jobs without local modules.
		System.setProperty("standin.xbee.ports", "");
		// These properties have to be set before setupApplication, because the jobs they steer
		// start with the program.
		System.setProperty("com.pelviza.xstudio.xbeeProductsUrl", server.getUrl() + "/xbee_products");
		System.setProperty("com.pelviza.xstudio.metaprofilesUrl", server.getUrl() + "/metaprofiles");
		System.setProperty("xctung.modem.server", server.getUrl() + "/modem/");
		System.setProperty("com.pelviza.efx.installfirmware.url", server.getUrl() + "/firmware");
		System.setProperty("com.pelviza.efx.installfirmware.forceUpdatesUrl", server.getUrl() + "/firmware");
		System.setProperty("com.pelviza.efx.update.url", server.getUrl() + "/update");
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
	}

	@AfterAll
	static void stop() throws Exception {
		// Null when setup failed; the server is still stopped and the files still cleaned.
		if (application != null) {
			JobsTests.exit(application);
		}
		server.stop();
		cleanUp();
	}

	private static void cleanUp() throws Exception {
		for (String path : INSTALLED)
			FileUtils.deleteQuietly(new File(path));
		// Puts the project's installed product list back over the synced one.
		Files.copy(PRODUCTS_INSTALLED.toPath(), PRODUCTS.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Answers yes to the question dialog that shows the given text, once it shows. */
	private static void answerYes(String text) throws Exception {
		// The dialog shows asynchronously, so the test polls for it and then looks it up again,
		// because the wait keeps no result.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> dialog(text) != null);
		DialogPane dialog = dialog(text);
		// Fires the dialog's default button on the JavaFX thread. If the dialog has no default
		// button type, get() throws.
		Platform.runLater(() -> ((Button) dialog.lookupButton(dialog.getButtonTypes().stream()
				.filter(type -> type.getButtonData().isDefaultButton()).findFirst().get())).fire());
	}

	/**
	 * Returns the first dialog pane with a Labeled anywhere below it whose text contains the given
	 * text, or null if no pane has one.
	 */
	private static DialogPane dialog(String text) {
		return robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
				.filter(dialog -> robot.from(dialog).lookup((Node node) -> node instanceof Labeled
						&& ((Labeled) node).getText() != null && ((Labeled) node).getText().contains(text)).tryQuery().isPresent())
				.findFirst().orElse(null);
	}

	private static boolean hasTemplate(String version) throws Exception {
		// Reads the firmware templates on the JavaFX thread through asyncFx and blocks on get()
		// for the answer.
		return WaitForAsyncUtils.asyncFx(() -> XStudioAddon.getResourcesManager().getXBeeFirmwaresManager()
				.getXBeeFirmwareTemplates().stream().map(XBeeFirmware::getFirmwareVersion).anyMatch(version::equals)).get();
	}

	/** The versions the product offers, as the firmware page lists them. */
	private static List<String> productVersions(String product) {
		return JobsTests.readOnFx(() -> XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProductByName(product)
				.getAvailableFirmware().stream().map(XBeeProductFirmware::getVersion).toList());
	}

	@Test
	@Order(1)
	void productListSyncReplacesTheListAndFetchesTheNewImage() throws Exception {
		XBeeProductsManager products = XStudioAddon.getResourcesManager().getXBeeProductsManager();
		// Waits for a product that only the synced list names, which shows that the list was
		// replaced.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> products.getXBeeProductByName("XBee 3 Micro") != null);
		// The image is fetched after the list arrives, so it is polled for separately.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS,
				() -> new File("plugins/com.pelviza.xstudio.app/xbee_products/xbee3_micro.png").exists());
		// The product lists load the synced icon from the class path, where the program's folder of the install is a root.
		assertNotNull(ImagesBundle.getImage("xbee_products/xbee3_micro.png"));
		// Names from the installed list must still resolve after the replacement. Each name
		// doubles as the failure message.
		for (String installed : List.of("Wi-SUN Module", "Wi-SUN Gateway WG-10", "Cellular Gateway CG-20"))
			assertNotNull(products.getXBeeProductByName(installed), installed);
		// The firmware pages list, for each firmware, the first product that holds it.
		XBeeFirmwaresManager firmwares = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager();
		// getProductFirmware may give null for a template that no product holds, so null is
		// filtered before walking up to the product name.
		assertTrue(JobsTests.readOnFx(() -> firmwares.getXBeeFirmwareTemplates().stream().map(firmwares::getProductFirmware)
				.anyMatch(fw -> fw != null && fw.getFunctionSet().getFamily().getProduct().getName().equals("XBee 3 Micro"))));
	}

	@Test
	@Order(2)
	void scenarioSyncAddsTheNewScenario() throws Exception {
		// Polls on the JavaFX thread for the scenario whose id matches the folder in INSTALLED.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> XStudioAddon
				.getResourcesManager().getMetaProfilesManager().getMetaProfiles().stream()
				.anyMatch(profile -> "digimesh_network".equals(profile.getId()))).get());
	}

	@Test
	@Order(3)
	void modemFirmwareListIsReadFromTheServer() throws Exception {
		// The test takes the connection manager reporting itself initialized as the sign that the
		// modem firmware list was read.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS,
				() -> XBeeAddon.getFtpConnectionManager().isConnectionInitialized(null));
	}

	@Test
	@Order(4)
	void firmwarePackageIsInstalledWhenAccepted() throws Exception {
		// The offer dialog names the package's XML file. Answering yes installs the package, after
		// which version 1014 shows up as a template and its .gbl file sits beside the XML.
		answerYes("xb3_zigbee_1014.xml");
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> hasTemplate("1014"));
		assertTrue(new File("radio_firmwares/xb3/xb3_zigbee_1014.gbl").exists());
	}

	@Test
	@Order(5)
	void forcedUpdatesAddAndRemoveTheTemplatesTheTableNames() throws Exception {
		// The forced-updates table has to add 3014 and drop 3013, both in the templates and in one
		// product's offered versions. The jobs are asynchronous, so all four conditions are polled
		// together.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> hasTemplate("3014") && !hasTemplate("3013")
				&& productVersions("XBee 3 TH").contains("3014") && !productVersions("XBee 3 TH").contains("3013"));
	}

	@Test
	@Order(5)
	void updateServerThatAnswersAPageInPlaceOfTheVersionShowsTheServerError() throws Exception {
		// A second server on loopback. Port 0 lets the system choose a free port, which getAddress
		// later reports.
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets status 200 with an HTML body instead of a version, so the request
		// succeeds but the answer cannot be read as a version.
		page.createContext("/", exchange -> {
			byte[] body = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		// Points the update job at that page. The finally block restores the real URL, so the
		// Order 6 test updates from the main server.
		System.setProperty("com.pelviza.efx.update.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ page.getAddress().getPort());
		try {
			Platform.runLater(() -> application.execute("update", Map.of()));
			// Waiting for the error dialog checks that it appeared, and answering it closes it
			// again.
			answerYes(AbstractUpdateManager.ERROR_SERVER_UNREACHABLE);
		} finally {
			System.setProperty("com.pelviza.efx.update.url", server.getUrl() + "/update");
			page.stop(0);
		}
	}

	@Test
	@Order(6)
	void applicationUpdateInstallsTheNewVersionAndRestarts() throws Exception {
		AtomicBoolean restarted = new AtomicBoolean();
		// Replaces the restart service in the application context, so the restart only sets the
		// flag and reports success.
		application.getContext().set(RestartService.class, restoreModel -> {
			restarted.set(true);
			return true;
		});
		Platform.runLater(() -> application.execute("update", Map.of()));
		// The licence question comes first and the restart prompt second, so they are answered in
		// that order.
		answerYes("licence");
		answerYes("Restart now");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, restarted::get);
		Properties version = new Properties();
		// The update unpacks into the app folder, and its version file there must carry the
		// version the server offers.
		try (var in = Files.newInputStream(new File("app/bundles/version.properties").toPath())) {
			version.load(in);
		}
		assertEquals("1.1.0", version.getProperty("version"));
	}
}
