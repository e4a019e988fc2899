package com.pelviza.xstudio.app;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * What the job test classes share: waiting for the start's discoveries, finding, clicking and firing the
 * shown controls, and answering the dialogs as a user does.
 */
public final class JobsTests {

	private static final FxRobot robot = new FxRobot();

	private JobsTests() {
	}

	/**
	 * The start discovers the local modules twice (at start and for the empty list): as the user, waits for both
	 * (a discovery reports the modules again as new devices).
	 */
	public static void waitForTheStartsDiscoveries() throws Exception {
		long[] idle = {Long.MAX_VALUE};
		XBeesManager manager = XStudioAddon.getXBeesManager();
		WaitForAsyncUtils.waitFor(90, TimeUnit.SECONDS, () -> {
			idle[0] = manager.isDiscoveryRunning() || manager.areDevicesInitializing() ? Long.MAX_VALUE
					: Math.min(idle[0], System.currentTimeMillis());
			return System.currentTimeMillis() - idle[0] > 3000;
		});
	}

	/** What the read finds, read on the JavaFX thread that changes the program's lists. */
	static <T> T readOnFx(Supplier<T> read) {
		if (Platform.isFxApplicationThread())
			return read.get();
		try {
			return WaitForAsyncUtils.asyncFx(read::get).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The local devices, read on the JavaFX thread. */
	public static List<DigiDevice> localDevices() {
		return readOnFx(() -> List.copyOf(XStudioAddon.getLocalDevices()));
	}

	/** The local device of that name, or null. */
	public static DigiDevice module(String name) {
		return localDevices().stream().filter(d -> name.equals(d.nameProperty().get())).findFirst().orElse(null);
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
		// Looked up on the JavaFX thread, which may change the windows' nodes meanwhile. A lookup that meets a change
		// made from another thread (ConcurrentModificationException) is tried again.
		List<T> found = new ArrayList<>();
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
			try {
				readOnFx(() -> robot.lookup(id).match(JobsTests::shown).<T>tryQuery()).ifPresent(found::add);
			} catch (IllegalStateException e) {
				WaitForAsyncUtils.clearExceptions();
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/**
	 * Whether no quick action pop-up shows, looked up on the JavaFX thread: the pop-up hides its Apply button while
	 * its task runs and closes once the task has ended.
	 */
	static boolean quickActionClosed() {
		return readOnFx(() -> !robot.lookup("#applyButton").match(JobsTests::shown).tryQuery().isPresent()
				&& !robot.lookup("#loadingBox").match(JobsTests::shown).tryQuery().isPresent());
	}

	/** Clicks the node as the mouse does (some controls react to clicks only). */
	static void click(Node node) {
		robot.interact(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
				1, false, false, false, false, true, false, false, true, false, false, null)));
	}

	/**
	 * Clicks the given times at that point of the screen in the desktop's file chooser of that title, once it shows
	 * (a window of the desktop's own, which no lookup finds: the display lists it) and something is drawn at the point,
	 * and again while the chooser still shows (its folder's list fills after it shows).
	 */
	static void clickInFileChooser(String titleKey, int x, int y, int times) throws Exception {
		String title = XStudioAddon.getBundle().getString(titleKey);
		Callable<Boolean> shows = () -> new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", title)
				.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start().waitFor() == 0;
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, shows);
		Robot awt = new Robot();
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
			if (shows.call() && !Color.WHITE.equals(awt.getPixelColor(x, y))) {
				awt.mouseMove(x, y);
				for (int i = 0; i < times; i++) {
					awt.mousePress(InputEvent.BUTTON1_DOWN_MASK);
					awt.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				}
			}
			// Time for the chooser to take the click and close.
			WaitForAsyncUtils.sleep(1, TimeUnit.SECONDS);
			return !shows.call();
		});
	}

	/**
	 * Exits the program as File > Exit does, answers yes where a page asks whether it may close, and waits until the
	 * JavaFX thread has ended, as the launcher does before System.exit: a JVM that exits while the toolkit still shuts
	 * down can corrupt its native heap.
	 */
	static void exit(XStudioApplication application) throws Exception {
		Thread fx = WaitForAsyncUtils.asyncFx(Thread::currentThread).get();
		Platform.runLater(() -> application.execute("exit", Map.of()));
		String yes = XStudioAddon.getBundle().getString("general.yes");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
			// Looked up on the JavaFX thread, which closes the windows meanwhile (once the toolkit has ended, runLater
			// runs nothing).
			Platform.runLater(() -> robot.lookup((Node n) -> n instanceof Button && yes.equals(((Button) n).getText())
					&& shown(n)).tryQuery().ifPresent(n -> ((Button) n).fire()));
			WaitForAsyncUtils.sleep(100, TimeUnit.MILLISECONDS);
			return !fx.isAlive();
		});
	}

	/** Runs an action that may wait in a popup of its own (a nested event loop) without waiting for it. */
	static void later(Runnable action) {
		Platform.runLater(action);
		WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
	}

	/**
	 * Answers the dialogs that come up until the condition holds: the secure store's password, the
	 * gateway's credentials (the given password), and yes or OK to the others.
	 */
	static void answerDialogsUntil(String password, BooleanSupplier condition) throws Exception {
		WaitForAsyncUtils.waitFor(90, TimeUnit.SECONDS, () -> {
			for (DialogPane pane : robot.lookup(".dialog-pane").match(Node::isVisible).queryAllAs(DialogPane.class)) {
				if (pane.getButtonTypes().isEmpty())
					continue;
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
}
