/*
 * Base for the MicroPython terminals: a TerminalFX web terminal configured with a visible
 * scrollbar, a blinking cursor and faster wheel scrolling, plus the custom stylesheet when it can
 * be found. Subclasses supply command, which receives the typed text, and openConnection and
 * closeConnection, which must keep the protected terminalConnected flag current for
 * isTerminalConnected. The output writer lives in an observable property that subclasses fill once
 * their transport is open.
 */
package com.pelviza.xstudio.app.models.console;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.utils.FileUtils;
import com.pelviza.xstudio.app.view.device.micropython.MicroPythonTerminalController;
import com.kodedu.terminalfx.TerminalView;
import com.kodedu.terminalfx.annotation.WebkitCall;
import com.kodedu.terminalfx.config.TerminalConfig;

import java.io.File;
import java.io.Writer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Abstract class to control the different Microptyhon terminal
 * implementations.
 */
@SuppressWarnings("restriction")
public abstract class MicroPythonTerminal extends TerminalView {
	private static final String CSS_MP_TERMINAL = "/css/micropython-terminal.css";

	/**
	 * The tab controller corresponding to the terminal.
	 */
	protected MicroPythonTerminalController controller;
	
	/**
	 * Used by subclasses as the owner of the error popups they open.
	 */
	protected IPopupController popupController;

	/**
	 * The Terminal output writter.
	 */
	private final ObjectProperty<Writer> outputWriterProperty;

	/**
	 * The terminal configuration.
	 */
	private TerminalConfig terminalConfiguration;

	/**
	 * The connection status.
	 */
	protected boolean terminalConnected = false;

	/**
	 * Class constructor.
	 */
	public MicroPythonTerminal(MicroPythonTerminalController controller, IPopupController popupController) {
		this.controller = controller;
		this.popupController = popupController;
		
		// Initialize the terminal configuration.
		terminalConfiguration = new TerminalConfig();
		terminalConfiguration.setScrollbarVisible(true);
		terminalConfiguration.setCursorBlink(true);
		terminalConfiguration.setScrollWhellMoveMultiplier(1.5);
		setTerminalConfig(terminalConfiguration);
		
		outputWriterProperty = new SimpleObjectProperty<Writer>();
		
		configureConsoleStyle();
	}
	
	/**
	 * Sets all the necessary input stream listeners.
	 */
	protected void addInputStreamListeners() {
		
	}
	
	@Override
	public void onTerminalReady() {
		super.onTerminalReady();
		// The cursor stays hidden until a subclass opens its connection and makes it visible
		// again.
		setCursorVisible(false);
	}

	/**
	 * Annotated so the embedded web terminal can call it with the user's keystrokes.
	 */
	@WebkitCall
	public abstract void command(String string);
	
	public ObjectProperty<Writer> outputWriterProperty() {
		return outputWriterProperty;
	}
	
	public Writer getOutputWriter() {
		return outputWriterProperty.get();
	}
	
	public void setOutputWriter(Writer writer) {
		outputWriterProperty.set(writer);
	}

	public abstract void openConnection(IOperationProgressListener listener) throws XBeeException;

	public abstract void closeConnection(IOperationProgressListener listener);
	
	public boolean isTerminalConnected() {
		return terminalConnected;
	}

	private void configureConsoleStyle() {
		// If the resource can't be resolved to an existing file, the terminal keeps its default
		// styling and no error is raised.
		File microPythonTerminalCSS = FileUtils.getResourceAsFile(CSS_MP_TERMINAL);
		if (microPythonTerminalCSS != null && microPythonTerminalCSS.exists())
			webEngine().setUserStyleSheetLocation(microPythonTerminalCSS.toURI().toString());
	}
}
