package com.pelviza.xstudio.app.models.console;

import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xstudio.app.listeners.IGeneralProcessListener;
import com.pelviza.xstudio.app.models.Credentials;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.utils.FileUtils;
import com.pelviza.xstudio.app.utils.SSHUtils;
import com.pelviza.xstudio.app.view.device.terminal.TerminalController;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;
import com.kodedu.terminalfx.TerminalView;
import com.kodedu.terminalfx.annotation.WebkitCall;
import com.kodedu.terminalfx.config.TerminalConfig;
import com.kodedu.terminalfx.helper.ThreadHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Terminal view attached to an SSH shell channel. The session comes either from a Gateway or from
 * an address, port and credentials.
 */
public class SSHTerminal extends TerminalView {
	// Constants.
	private static final String CSS_SSH_TERMINAL = "/css/micropython-terminal.css";

	// Variables.
	protected TerminalController controller;
	protected IPopupController popupController;
	private TerminalConfig terminalConfiguration;

	private final ObjectProperty<Writer> outputWriterProperty;

	protected volatile boolean terminalConnected = false;
	private final LinkedBlockingQueue<String> commandQueue;

	private Gateway gw;

	private InetAddress address;
	private int port;
	private Credentials credentials;
	private Session session;
	private ChannelShell channel;

	public SSHTerminal(Gateway gw, TerminalController controller, IPopupController popupController) {
		this(controller, popupController);
		this.gw = gw;
	}

	public SSHTerminal(InetAddress address, int port, Credentials credentials, TerminalController controller, IPopupController popupController) {
		this(controller, popupController);
		this.address = address;
		this.port = port;
		this.credentials = credentials;

		// A null argument is replaced by empty Credentials, so the connect call always receives an
		// object.
		if (credentials == null)
			this.credentials = new Credentials(null, null);
	}

	private SSHTerminal(TerminalController controller, IPopupController popupController) {
		// Sets controller.
		this.controller = controller;
		this.popupController = popupController;

		// Set the terminal configuration.
		this.terminalConfiguration = new TerminalConfig();
		this.terminalConfiguration.setScrollbarVisible(true);
		this.terminalConfiguration.setCursorBlink(true);
		this.terminalConfiguration.setScrollWhellMoveMultiplier(1.5);
		this.setTerminalConfig(terminalConfiguration);

		// Initialize writer property.
		outputWriterProperty = new SimpleObjectProperty<>();

		// Configure the console style.
		configureConsoleStyle();

		// Initializes the command queue.
		commandQueue = new LinkedBlockingQueue<>();
	}

	/**
	 * Override this method to implement specific actions when the terminal is ready.
	 */
	@Override
    public void onTerminalReady() {
        super.onTerminalReady();
        // The cursor stays hidden until openConnection attaches a shell.
        setCursorVisible(false);
	}

	/**
	 * Override this method to implement specific input stream listeners.
	 */
	protected void addInputStreamListeners() {
		// No implementation here.
	}

	/**
	 * Gets the writer property of the output stream.
	 * 
	 * @return The writer property.
	 */
	public ObjectProperty<Writer> outputWriterProperty() {
		return outputWriterProperty;
	}

	/**
	 * Returns the terminal output writer.
	 * 
	 * @return The terminal output writer.
	 */
	public Writer getOutputWriter() {
		return outputWriterProperty.get();
	}

	/**
	 * Sets the terminal output writer
	 * 
	 * @param writer The terminal output writer to set.
	 */
	public void setOutputWriter(Writer writer) {
		outputWriterProperty.set(writer);
	}

	public boolean isTerminalConnected() {
		return terminalConnected;
	}

	/**
	 * Configures the console style.
	 */
	private void configureConsoleStyle() {
		File consoleCSS = FileUtils.getResourceAsFile(CSS_SSH_TERMINAL);
		if (consoleCSS != null && consoleCSS.exists()) {
			webEngine().setUserStyleSheetLocation(consoleCSS.toURI().toString());
		}
	}

	/**
	 * Returns false when no session could be made, and true once the shell channel is connected
	 * and reading has started.
	 */
	public boolean openConnection(IOperationProgressListener listener) throws Exception {
		if (gw != null) {
			session = gw.connectSession(1, new IGeneralProcessListener() {
				@Override
				public void stopProcess() { /* No implementation here. */ }
				@Override
				public void startTask(String taskName) { /* No implementation here. */ }
				@Override
				public void setOutputStream(OutputStream outputStream) { /* No implementation here. */ }
				// Any question raised while connecting is answered no, and the process never
				// reports itself as stopped.
				@Override
				public boolean question(String title, String message) { return false; }
				@Override
				public void newProgress(int progress) { /* No implementation here. */ }
				@Override
				public void logLine(String message) { /* No implementation here. */ }
				@Override
				public boolean isStopped() { return false; }
				@Override
				public void info(String message, String object) { /* No implementation here */ }
				@Override
				public IPopupController getPopupController() {
					return popupController;
				}
				@Override
				public void finishTask() { /* No implementation here. */ }
				@Override
				public void error(String type, String message) { /* No implementation here. */ }
			});
		} else
			session = SSHUtils.connectSession(address, port, credentials);

		if (session == null) {
			return false;
		}

        // Open a shell channel and connect it to the terminal.
        channel = (ChannelShell) session.openChannel("shell");
        channel.setPty(true);
        // The reader and writer are bound to the channel streams before connecting, so output
        // arriving right after connect has a reader.
        inputReaderProperty().set(new InputStreamReader(channel.getInputStream(), StandardCharsets.UTF_8));
        outputWriterProperty().set(new OutputStreamWriter(channel.getOutputStream(), StandardCharsets.UTF_8));
        channel.connect();
        // This must be set before the watcher and reader threads start, because both loops depend
        // on it.
        terminalConnected = true;
        watchChannelClose();
        startReadingData();
        focusCursor();
        setCursorVisible(true);

		return true;
	}

	/**
	 * Each disconnect has its own try block, so a failure on the channel still lets the session
	 * close. Clearing the flag ends the read loop.
	 */
	public void closeConnection(IOperationProgressListener listener) {
		try {
			if (channel != null && channel.isConnected()) {
				channel.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (session != null && session.isConnected()) {
				session.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		terminalConnected = false;
		setCursorVisible(false);
	}

	/**
	 * Writes a comand in the output stream writer.
	 * 
	 * @param command The command to write.
	 */
	@WebkitCall
	public void command(String command) {
		// Commands typed while disconnected are dropped.
		if (!isTerminalConnected())
			return;
		try {
			commandQueue.put(command);
		} catch (InterruptedException e1) {
			throw new RuntimeException(e1);
		}

		// The write runs off the WebKit callback thread. Each started task takes one queued
		// command.
		ThreadHelper.start(() -> {
			try {
				synchronized (commandQueue) {
					String cmd = commandQueue.poll();
					getOutputWriter().write(cmd);
					getOutputWriter().flush();
				}
			} catch (IOException e) {
				AppLogger.logError(String.format("Could not send data to the terminal: %s", e.getMessage()),
						this.getClass());
			}
		});
	}

	/**
	 * This sets only the address, port and credentials. If the terminal was built with a Gateway,
	 * openConnection still uses that gateway.
	 */
	public void setGateway(Gateway gateway) {
		this.address = gateway.getMainIPAddress();
		this.port = gateway.getPort();
		this.credentials = gateway.credentialsProperty().get();
	}

	/**
	 * Reads and displays the data received from the device.
	 */
	private void startReadingData() {
		ThreadHelper.start(() -> {
			try {
				// Read loop.
				char[] buffer = new char[1024];
				int data = -1;
				while (terminalConnected) {
					// Checking ready() first keeps read from blocking, so the loop notices when
					// terminalConnected turns false. Each print carries at most 1024 chars.
					if (getInputReader().ready() && (data = getInputReader().read(buffer, 0, buffer.length)) != -1) {
						StringBuilder dataString = new StringBuilder(data);
						dataString.append(buffer, 0, data);

						// Notify received data.
						print(dataString.toString());
					}
				}
			} catch (Exception e) {
				AppLogger.logError(String.format("Could not read data from the terminal: %s", e.getMessage()),
						this.getClass());
			}
		});
	}

	  /**
	   * Watches the current channel close event to close the terminal after that.
	   */
	  private void watchChannelClose() {
	    ThreadHelper.start(() -> {
	      // Polls every 500 ms. After the channel closes, the controller toggles the connection
	      // only if terminalConnected is still set.
	      while (!channel.isClosed()) {
	        try {
	          Thread.sleep(500);
	        } catch (InterruptedException e) {
	        }
	      }
	      if (isTerminalConnected())
	    	  Platform.runLater(controller::toggleConnection);
	    });
	  }
}
