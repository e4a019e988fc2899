package com.pelviza.xstudio.app.view.tools.framesgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xstudio.app.XStudioApplication;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.TabType;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Opens the frames generator the way the Tools menu does and reads the frame it builds by default
 * and the viewer's decode of it.
 */
class FramesGeneratorToolControllerTest {

	private static final String PARAMETERS = "com.pelviza.xstudio.app.commandParameters.";

	private static final FxRobot robot = new FxRobot();
	private static Stage stage;
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		stage = FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
	}

	@AfterAll
	static void stop() throws Exception {
		Platform.runLater(() -> application.execute("exit", Map.of()));
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !stage.isShowing());
	}

	@Test
	void defaultFrameIsBuiltAndDecoded() throws Exception {
		Platform.runLater(() -> application.execute("openTab", Map.of(
				PARAMETERS + "tabType", String.valueOf(TabType.TOOL.getID()),
				PARAMETERS + "appCapability", String.valueOf(AppCapability.FRAMES_GENERATOR.getId()))));
		// AT command NI with frame ID 01: checksum FF - (08 + 01 + 4E + 49). The page is loaded off the JavaFX thread
		// and draws its generator later on it, so the test waits for the frame rather than for any text.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup("#generatedFrameText").tryQuery()
				.map(node -> "7E 00 04 08 01 4E 49 5F".equals(((TextArea) node).getText())).orElse(false)
				&& robot.lookup("#packetTitleLabel").tryQuery().isPresent());

		assertEquals("AT Command", robot.lookup("#packetTitleLabel").queryAs(Label.class).getText());
	}
}
