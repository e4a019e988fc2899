// Stand-in for the TerminalFX fork (not served): a small terminal control. A Pane holding a WebView
// with a page of its own (terminal.html beside this class): print shows text, keys typed go to
// command(String), which the program's subclasses send to the device. The program reads the device
// itself (inputReaderProperty only holds its reader; no reader thread is started here).
package com.kodedu.terminalfx;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import com.kodedu.terminalfx.annotation.WebkitCall;
import com.kodedu.terminalfx.config.TerminalConfig;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Worker;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import netscape.javascript.JSObject;

public class TerminalView extends Pane {

	private static final String PAGE = "terminal.html";

	private final WebView webView;
	private final ObjectProperty<Reader> inputReaderProperty = new SimpleObjectProperty<>();
	// Page calls waiting for the page to load (FX thread only).
	private final List<Runnable> pending = new ArrayList<>();
	private TerminalConfig terminalConfig = new TerminalConfig();
	private boolean ready;

	/**
	 * Creates the terminal; must run on the JavaFX thread (as the WebView and its engine must).
	 */
	public TerminalView() {
		webView = new WebView();
		webView.setContextMenuEnabled(false);
		getChildren().add(webView);
		webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == Worker.State.SUCCEEDED)
				pageLoaded();
		});
		webView.getEngine().load(TerminalView.class.getResource(PAGE).toExternalForm());
	}

	/**
	 * Called on the JavaFX thread once the terminal page is ready.
	 */
	public void onTerminalReady() {
		focusCursor();
	}

	/**
	 * Receives what the user types (key by key, control keys as their control characters).
	 * Subclasses send it to the device.
	 */
	@WebkitCall
	public void command(String command) {
		// Nothing to send to without a connection.
	}

	public void setTerminalConfig(TerminalConfig terminalConfig) {
		this.terminalConfig = terminalConfig;
		applyConfig();
	}

	/**
	 * Shows the given text (from any thread).
	 */
	public void print(String text) {
		call("print", text);
	}

	public void focusCursor() {
		runOnFx(() -> {
			webView.requestFocus();
			callNow("focusCursor");
		});
	}

	public void setCursorVisible(boolean visible) {
		call("setCursorVisible", visible);
	}

	public void clearTerminal() {
		call("clearTerminal");
	}

	/**
	 * Locks (or releases) the view at its current scroll position while text is printed.
	 */
	public void lockScroll(boolean lock) {
		call("lockScroll", lock);
	}

	public ObjectProperty<Reader> inputReaderProperty() {
		return inputReaderProperty;
	}

	public Reader getInputReader() {
		return inputReaderProperty.get();
	}

	protected WebEngine webEngine() {
		return webView.getEngine();
	}

	@Override
	protected void layoutChildren() {
		webView.resizeRelocate(0, 0, getWidth(), getHeight());
	}

	private void pageLoaded() {
		JSObject window = (JSObject) webView.getEngine().executeScript("window");
		window.setMember("app", this);
		ready = true;
		applyConfig();
		for (Runnable call : pending)
			call.run();
		pending.clear();
		onTerminalReady();
	}

	private void applyConfig() {
		TerminalConfig config = terminalConfig;
		call("setScrollbarVisible", config.isScrollbarVisible());
		call("setCursorBlink", config.isCursorBlink());
		call("setWheelMultiplier", config.getScrollWhellMoveMultiplier());
	}

	private void call(String function, Object... args) {
		runOnFx(() -> callNow(function, args));
	}

	private void callNow(String function, Object... args) {
		if (!ready) {
			pending.add(() -> callNow(function, args));
			return;
		}
		JSObject window = (JSObject) webView.getEngine().executeScript("window");
		window.call(function, args);
	}

	private static void runOnFx(Runnable runnable) {
		if (Platform.isFxApplicationThread())
			runnable.run();
		else
			Platform.runLater(runnable);
	}
}
