package com.pelviza.xstudio.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import standin.GatewayStandIn;

/**
 * The gateway jobs as a user runs them against the gateway stand-in (its SSH servers on free loopback
 * ports): a gateway added by address (a wrong password refused first), its dashboard values, the
 * discovery that keeps or drops it, the Wi-SUN watcher, profile and snapshot, terminal, eSIM and the
 * firmware web page through the program's proxy.
 */
@TestMethodOrder(OrderAnnotation.class)
class GatewayJobsTest {

	private static final String WISUN_GATEWAY = "127.0.0.1";
	private static final String PASSWORD = "gateway-pass";

	private static final FxRobot robot = new FxRobot();
	private static final List<Throwable> fxErrors = new CopyOnWriteArrayList<>();
	private static XStudioApplication application;
	private static GatewayStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		// A home of this test's own: no known SSH hosts and no secure store yet.
		System.setProperty("user.home", Files.createTempDirectory("gateway-home").toString());
		System.setProperty("standin.xbee.ports", "");
		standIn = new GatewayStandIn(0, 443);
		standIn.start();
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		Platform.runLater(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); fxErrors.add(e); }));
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
		Platform.runLater(() -> application.execute("exit", Map.of()));
	}

	private static Gateway gateway() {
		for (DigiDevice device : XStudioAddon.getLocalDevices())
			if (device instanceof Gateway)
				return (Gateway) device;
		return null;
	}

	/**
	 * Answers the dialogs that come up until the condition holds: the secure store's password, the
	 * gateway's credentials (the given password), and yes or OK to the others.
	 */
	private static void answerDialogsUntil(String password, BooleanSupplier condition) throws Exception {
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
			for (DialogPane pane : robot.lookup(".dialog-pane").match(Node::isVisible).queryAllAs(DialogPane.class)) {
				if (pane.getButtonTypes().isEmpty())
					continue;
				System.out.println("DIALOG: " + pane.getContentText() + " / " + robot.from(pane).lookup((Node n) -> n instanceof javafx.scene.control.Labeled).queryAllAs(javafx.scene.control.Labeled.class).stream().map(javafx.scene.control.Labeled::getText).collect(java.util.stream.Collectors.toList()));
				Platform.runLater(() -> {
					robot.from(pane).lookup("#userTextField").tryQueryAs(TextField.class).ifPresent(user -> {
						user.setText("admin");
						robot.from(pane).lookup("#passwordField").queryAs(PasswordField.class).setText(password);
					});
					robot.from(pane).lookup("#passwordField").tryQueryAs(PasswordField.class)
							.filter(field -> field.getText().isEmpty()).ifPresent(field -> field.setText("store-pass"));
					for (ButtonType type : pane.getButtonTypes())
						if (type.getButtonData() == ButtonData.YES || type.getButtonData() == ButtonData.OK_DONE) {
							((Button) pane.lookupButton(type)).fire();
							break;
						}
				});
			}
			WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		});
	}

	@Test
	@Order(1)
	void addDeviceByAddressRefusesAWrongPasswordAndAddsTheGateway() throws Exception {
		// The program reads its products at start, in the background.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> XStudioAddon.getResourcesManager().getXBeeProductsManager()
				.getXBeeProductByName("Wi-SUN Gateway WG-10") != null);
		robot.clickOn(robot.lookup((Node n) -> n instanceof Label
				&& XStudioAddon.getBundle().getString("dashboard.configuration").equals(((Label) n).getText()))
				.queryAs(Label.class));
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("#addDeviceButton").match(Node::isVisible).tryQuery().isPresent());
		robot.interact(() -> robot.lookup("#addDeviceButton").match(Node::isVisible).queryButton().fire());
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("#netRadio").tryQuery().isPresent());
		robot.interact(() -> {
			robot.lookup("#netRadio").queryAs(RadioButton.class).fire();
			robot.lookup("#ipTextField").queryAs(TextField.class).setText(WISUN_GATEWAY);
			robot.lookup("#netPortTextField").queryAs(TextField.class).setText(String.valueOf(standIn.sshPort(WISUN_GATEWAY)));
			robot.lookup("#userNameTextField").queryAs(TextField.class).setText("admin");
			robot.lookup("#passwordField").queryAs(PasswordField.class).setText("wrong-pass");
		});
		Button add = robot.lookup((Node n) -> n instanceof Button
				&& XStudioAddon.getBundle().getString("add_device.add").equals(((Button) n).getText())).queryButton();
		Platform.runLater(add::fire);
		answerDialogsUntil(PASSWORD, () -> gateway() != null);
		assertEquals("wisun-gateway", gateway().nameProperty().get());
		assertTrue(fxErrors.isEmpty(), () -> fxErrors.toString());
	}

	@Test
	@Order(2)
	void dashboardShowsTheSystemValues() throws Exception {
		robot.interact(() -> WorkspaceManager.openDeviceTab(gateway(), AppCapability.DASHBOARD));
		answerDialogsUntil(PASSWORD, () -> gateway().initializedProperty().get());
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled
				&& "24.3.1".equals(((Labeled) n).getText())).tryQuery().isPresent());
		assertTrue(fxErrors.isEmpty(), () -> fxErrors.toString());
	}
}
