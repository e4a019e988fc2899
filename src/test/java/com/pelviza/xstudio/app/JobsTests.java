package com.pelviza.xstudio.app;

import java.util.concurrent.TimeUnit;

import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * What the job test classes share: waiting for the start's discoveries, and finding, clicking and firing the
 * shown controls as a user does.
 */
final class JobsTests {

	private static final FxRobot robot = new FxRobot();

	private JobsTests() {
	}

	/**
	 * The start discovers the local modules twice (at start and for the empty list): as the user, waits for both
	 * (a discovery reports the modules again as new devices).
	 */
	static void waitForTheStartsDiscoveries() throws Exception {
		long[] idle = {Long.MAX_VALUE};
		XBeesManager manager = XStudioAddon.getXBeesManager();
		WaitForAsyncUtils.waitFor(90, TimeUnit.SECONDS, () -> {
			idle[0] = manager.isDiscoveryRunning() || manager.areDevicesInitializing() ? Long.MAX_VALUE
					: Math.min(idle[0], System.currentTimeMillis());
			return System.currentTimeMillis() - idle[0] > 3000;
		});
	}

	/** Whether the node is shown: it and all its parents are visible (the pages of other tabs are not) in a shown window. */
	static boolean shown(Node node) {
		for (Node n = node; n != null; n = n.getParent())
			if (!n.isVisible())
				return false;
		return node.getScene() != null && node.getScene().getWindow() != null && node.getScene().getWindow().isShowing();
	}

	/** The shown node of that selector, once there. */
	static <T extends Node> T query(String id) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup(id).match(JobsTests::shown).tryQuery().isPresent());
		return robot.lookup(id).match(JobsTests::shown).query();
	}

	/** Clicks the node as the mouse does (some controls react to clicks only). */
	static void click(Node node) {
		robot.interact(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
				1, false, false, false, false, true, false, false, true, false, false, null)));
	}

	/** Runs an action that may wait in a popup of its own (a nested event loop) without waiting for it. */
	static void later(Runnable action) {
		Platform.runLater(action);
		WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
	}
}
