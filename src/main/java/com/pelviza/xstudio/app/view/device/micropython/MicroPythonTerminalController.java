package com.pelviza.xstudio.app.view.device.micropython;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.console.MicroPythonTerminal;
import com.pelviza.xstudio.app.models.console.MicroPythonTerminalCloud;
import com.pelviza.xstudio.app.models.console.MicroPythonTerminalSerial;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.device.console.ConsoleInfoController;
import com.pelviza.xstudio.app.view.device.console.ConsoleLinesController;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class is the controller for the MicroPython terminal view.
 *
 */
public class MicroPythonTerminalController extends AbstractNavigationPageController
		implements EventHandler {

	// Constants.
	private static final String FXML_CONSOLE_LINES_LAYOUT = "/com/pelviza/xstudio/app/view/device/console/ConsoleLinesLayout.fxml";
	private static final String FXML_CONSOLE_INFO_LAYOUT = "/com/pelviza/xstudio/app/view/device/console/ConsoleInfoLayout.fxml";

	// Variables.
 @FXML private GridPane consolePane;
 @FXML private GridPane consoleToolbarPane;
 @FXML private AnchorPane terminalContainerPane;
 @FXML private Pane terminalDisablePane;
 @FXML private HBox toolbarBox;
 @FXML private ToggleButton connectButton;
 @FXML private ToggleButton lockScrollButton;
 @FXML private Label warningLabel;

	private MicroPythonTerminal microPythonTerminal;
	
	private ConsoleLinesController consoleLinesController;
	private ConsoleInfoController consoleInfoController;
	
	private ProgressPopup progressPopup;
	
	private boolean hidingThrottleWarning = false;

	private XBeeMode originalMode;

	/**
	 * Initializes the MicroPython terminal controller.
	 */
	@FXML
	private void initialize() {
		configureConsoleLinesControl();
		configureConsoleInfoControl();
		
		// Controls start disabled until a connection succeeds.
		enableConsoleControls(false);

		IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.subscribe("CLOSE_APP", this);

		// Turning off managed as well keeps the hidden button from taking toolbar space.
		lockScrollButton.setVisible(false);
		lockScrollButton.setManaged(false);
	}
	
	/**
	 * Opens or closes the connection depending on the current state.
	 */
	@FXML
	public void toggleConnection() {
		// The terminal only exists after executePostInitActions has accepted a local or cloud
		// module.
		if (microPythonTerminal == null)
			return;
		
		// The process check applies only when opening; closing is always allowed.
		if (!isConnected() && !canStartProcess(device)) {
			// The toggle has already flipped on click, so it is reset when the open is refused.
			connectButton.setSelected(false);
			return;
		}
		
		boolean enterMpMode = false;
		boolean restoreMode = false;
		if (device instanceof LocalXBeeModule) {
			if (!isConnected()) {
				// The mode read here is kept for the whole session. The close path uses it to
				// decide whether to offer a restore and which AP value to write back, so it must
				// only be captured while the terminal is closed.
				originalMode = ((LocalXBeeModule)device).getXBeeDevice().getActualMode();
				if (originalMode != XBeeMode.MICROPYTHON) {
					enterMpMode = TabPopup.openQuestion(XStudioAddon.getBundle().getString("mpterminal.question.mp_mode.title"),
							XStudioAddon.getBundle().getString("mpterminal.question.mp_mode.description"),
							tabController) == TabPopupButtonType.YES;
					if (!enterMpMode) {
						connectButton.setSelected(false);
						return;
					}
				}
			} else if (isConnected() && originalMode != XBeeMode.MICROPYTHON) {
				// A restore is offered only if the module was not already in MicroPython mode
				// before this session opened.
				restoreMode =  TabPopup.openQuestion(XStudioAddon.getBundle().getString("mpterminal.question.restore_mode.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("mpterminal.question.restore_mode.description"), originalMode.getName()),
						tabController) == TabPopupButtonType.YES;
			}
		}

		// Prepare and show the connection progress pop-up.
		progressPopup = new ProgressPopup(tabController, true);
		progressPopup.show();
		// The task name is chosen from the state before the task runs, which is the same state
		// used to pick the open or close task below.
		progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString(
				isConnected() ? "mpterminal.task.close" : "mpterminal.task.open"), -1);

		// Create and execute the open/close task.
		Task<?> task = isConnected() ? createCloseTask(restoreMode) : createOpenTask(enterMpMode);
		startTask(task);
	}

	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "CLOSE_APP":
			// Closing the app closes an open connection without a progress listener or a mode
			// restore.
			if (this.microPythonTerminal != null && this.microPythonTerminal.isTerminalConnected())
				this.microPythonTerminal.closeConnection(null);
			break;
		default:
			super.handleEvent(event);
			break;
		}
	}
	
	/**
	 * Creates the open task.
	 */
	private Task<Void> createOpenTask(boolean enterMpMode) {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// The mode switch runs before the terminal opens, and in the close task only after
				// it has closed. This way the AP write is never issued while this terminal holds
				// the connection.
				if (enterMpMode)
					enterExitMicroPythonMode(true);
				microPythonTerminal.openConnection(progressPopup.getProgressListener());
				return null;
			}
		};
		// On success update certain views with information about the new connection.
		task.setOnSucceeded(e -> {
			connectButton.setSelected(true);
			connectButton.getTooltip().setText(XStudioAddon.getBundle().getString("console.toolbar.disconnect.tooltip"));
			
			enableConsoleControls(true);
			
			if (consoleLinesController != null)
				consoleLinesController.startMonitoringLines();
			
			if (progressPopup != null)
				progressPopup.close();
			
			setPortBusy(getSerialPortFromDevice(device), true);
		});
		// On fail use some component to notify the user of the error.
		task.setOnFailed(e -> {
			if (progressPopup != null)
				progressPopup.close();
			AppLogger.logError(task.getException().getMessage());
			TabPopup.openError(XStudioAddon.getBundle().getString("console.error.connect.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("console.error.connect.description"), task.getException().getMessage()), tabController);
			connectButton.setSelected(false);
		});
		return task;
	}

	/**
	 * Creates the close task.
	 */
	private Task<Void> createCloseTask(boolean exitMpMode) {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				microPythonTerminal.closeConnection(progressPopup.getProgressListener());
				if (exitMpMode)
					enterExitMicroPythonMode(false);
				return null;
			}
		};
		// On success update certain views with information about the new connection.
		task.setOnSucceeded(e -> {
			connectButton.setSelected(false);
			connectButton.getTooltip().setText(XStudioAddon.getBundle().getString("console.toolbar.connect.tooltip"));
			
			enableConsoleControls(false);
			
			if (consoleLinesController != null)
				consoleLinesController.stopMonitoringLines();
			if (progressPopup != null)
				progressPopup.close();
			
			setPortBusy(getSerialPortFromDevice(device), false);
		});
		// On fail notify the user of the error and reflect the actual connection state.
		task.setOnFailed(e -> {
			if (progressPopup != null)
				progressPopup.close();
			AppLogger.logError(task.getException().getMessage());
			TabPopup.openError(XStudioAddon.getBundle().getString("mpterminal.task.close"),
					String.valueOf(task.getException().getMessage()), tabController);
			updateConnectionControls(isConnected());
			if (!isConnected()) {
				if (consoleLinesController != null)
					consoleLinesController.stopMonitoringLines();
				setPortBusy(getSerialPortFromDevice(device), false);
			}
		});
		return task;
	}

	/**
	 * Starts the given task in a new thread.
	 * 
	 * @param task - The task to start.
	 * 
	 * @see javafx.concurrent.Task
	 */
	private void startTask(Task<?> task) {
		// The task body runs off the JavaFX thread. Its succeeded and failed handlers run back on
		// the JavaFX thread, which is where they update controls.
		new Thread(task).start();
	}

	/**
	 * Locks or unlocks the terminal scroll depending on the lock button state.
	 */
	@FXML
	public void toggleLogScrollLock() {
		if (lockScrollButton.isSelected())
			lockScrollButton.getTooltip().setText(XStudioAddon.getBundle().getString("console.log.toolbar.lock.tooltip"));
		else
			lockScrollButton.getTooltip().setText(XStudioAddon.getBundle().getString("console.log.toolbar.unlock.tooltip"));
		// The cursor is refocused so typing keeps going to the terminal after the button click.
		microPythonTerminal.lockScroll(lockScrollButton.isSelected());
		microPythonTerminal.focusCursor();
	}

	/**
	 * Clears the MicroPython terminal.
	 */
	@FXML
	private void clearTerminal() {
		// Ask the user for confirmation.
		if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("mpterminal.log.clear.question.title"),
				XStudioAddon.getBundle().getString("mpterminal.log.clear.question.description"),
				tabController) != TabPopupButtonType.YES)
			return;

		microPythonTerminal.clearTerminal();

		// When disconnected the cursor is hidden instead of focused, since there is nothing to
		// type to.
		if (isConnected())
			microPythonTerminal.focusCursor();
		else
			microPythonTerminal.setCursorVisible(false);
	}

	/**
	 * Indicates whether the MicroPython terminal is running or not.
	 *
	 * @return {@code true} if the MicroPython terminal is running, {@code false} otherwise.
	 */
	public boolean isConnected() {
		return microPythonTerminal.isTerminalConnected();
	}
	
	/**
	 * Enables or disables certain console controls depending on the given enable state.
	 * 
	 * @param enable {@code true} to enable controls, {@code false} to disable them.
	 */
	private void enableConsoleControls(boolean enable) {
		lockScrollButton.setDisable(!enable);
		// The disable pane is shown exactly while the controls are disabled.
		terminalDisablePane.setVisible(!enable);
	}
	
	/*
	 * Updates the connection controls according to the connection status.
	 */
	public void updateConnectionControls(boolean connect) {
		// The toggle mirrors the state, while the tooltip offers the opposite action.
		connectButton.setSelected(connect);
		connectButton.getTooltip().setText(XStudioAddon.getBundle()
				.getString(connect ? "console.toolbar.disconnect.tooltip" : "console.toolbar.connect.tooltip")); //$NON-NLS-1$ //$NON-NLS-2$
		enableConsoleControls(connect);
	}
	
	/**
	 * Loads and initializes the {@link ConsoleLinesController} controller and its view to the
	 * console toolbar panel.
	 */
	private void configureConsoleLinesControl() {
		// Load the console lines information view.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONSOLE_LINES_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());
		try {
			GridPane informationPane = (GridPane)loader.load();
			consoleLinesController = (ConsoleLinesController)loader.getController();
			// Placed in column 1, row 0 of the toolbar grid; the info view takes column 2.
			consoleToolbarPane.add(informationPane, 1, 0);
		} catch (IOException e) {
			// On a load failure the controller field stays null, which is why later uses check it.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	/**
	 * Loads and initializes the {@link ConsoleInfoController} controller and its view to the
	 * console toolbar panel.
	 */
	private void configureConsoleInfoControl() {
		// Load the console information view.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONSOLE_INFO_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node infoPane = (Node)loader.load();
			consoleInfoController = (ConsoleInfoController)loader.getController();
			consoleToolbarPane.add(infoPane, 2, 0);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	@Override
	protected boolean verifyDevice(DigiDevice device) {
		return device instanceof LocalXBeeModule || device instanceof CloudXBeeModule;
	}
	
	@Override
	protected void executePostInitActions() {
		consoleInfoController.setDevice(device);
		if (device instanceof LocalXBeeModule) {
			// For local modules the device interface is treated as a serial port.
			AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) ((LocalXBeeModule)device).getXBeeDevice().getXBeeInterface();
			microPythonTerminal = new MicroPythonTerminalSerial(serialPort, this, tabController);
			consoleLinesController.setSerialPort(serialPort);
		} else if (device instanceof CloudXBeeModule) {
			microPythonTerminal = new MicroPythonTerminalCloud(((CloudXBeeModule)device).getCloudDevice(), this, tabController);
			// Cloud modules have no serial lines to show, so that control is hidden.
			consoleLinesController.hideControl();
		} else
			return;
		// Anchoring all four sides at 0 makes the terminal fill its container.
		terminalContainerPane.getChildren().add(microPythonTerminal);
		AnchorPane.setBottomAnchor(microPythonTerminal, 0d);
		AnchorPane.setTopAnchor(microPythonTerminal, 0d);
		AnchorPane.setLeftAnchor(microPythonTerminal, 0d);
		AnchorPane.setRightAnchor(microPythonTerminal, 0d);
	}
	
	@Override
	public boolean canClose() {
		if (microPythonTerminal != null && microPythonTerminal.isTerminalConnected())
			startTask(createCloseTask(false));
		return true;
	}
	
	@Override
	public boolean showCloseMessage() {
		return true;
	}
	
	@Override
	public boolean canShareDeviceConnection() {
		return false;
	}
	
	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}
	
	@Override
	public boolean stopDeviceProcess(String requester) {
		// As in canClose, the close runs asynchronously and never restores the original mode.
		if (microPythonTerminal != null && microPythonTerminal.isTerminalConnected())
			startTask(createCloseTask(false));
		return true;
	}
	
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.MICROPYTHON_TERMINAL;
	}
	
	/**
	 * Shows or hides the throttle warning label.
	 * 
	 * @param show - {@code true} to show the warning, {@code false} to hide it.
	 */
	public void showThrottleWarning(boolean show) {
		if (show && !warningLabel.isVisible()) {
			// Show the warning label.
			warningLabel.setText(XStudioAddon.getBundle().getString("mpterminal.warning_throttle"));
			warningLabel.setVisible(true);
		} else if (!show && warningLabel.isVisible() && !hidingThrottleWarning) {
			// Hide the warning if it is visible.
			hidingThrottleWarning = true;
			new Thread(() -> {
				try { Thread.sleep(5000); } catch (InterruptedException e) {};
				// Label changes and the flag reset run on the JavaFX thread, not on the sleeping
				// thread.
				Platform.runLater(() -> {
					warningLabel.setVisible(false);
					hidingThrottleWarning = false;
				});
			}).start();
		}
	}

	/**
	 * Enters or exits XBee MicroPython mode depending on the given value.
	 *
	 * @param enter {@code true} to enter MicroPython mode, {@code false} to exit.
	 *
	 * @throws Exception If any error occurs during the process.
	 */
	private void enterExitMicroPythonMode(boolean enter) throws Exception {
		progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString(
				enter ? "mpterminal.task.mp_mode" : "mpterminal.task.exit_mp_mode"), -1);

		/* Get the AP parameter setting and change its value to MicroPython mode or restore the original mode. */
		LocalXBeeModule device = (LocalXBeeModule)this.device;
		AbstractXBeeSetting setting = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager()
				.getXBeeFirmware(device).getAtSetting("AP");
		// The AP value is written as the decimal string of the mode ID. It is either MicroPython
		// or the mode captured when the terminal was opened.
		setting.setCurrentValue("" + (enter ? XBeeMode.MICROPYTHON.getID() : this.originalMode.getID()));

		String error = XBeeConfiguration.writeSetting(((LocalXBeeModule)this.device).getXBeeDevice(),
				setting, progressPopup.getProgressListener());
		// writeSetting returns null on success and an error text otherwise. Any text aborts the
		// open or close task through the thrown exception.
		if (error == null) {
			// Synchronize module with XCTU.
			XStudioAddon.getXBeesManager().synchronizeModuleInformation(device, tabController, progressPopup);
			progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString(
					enter ? "mpterminal.task.open" : "mpterminal.task.close"), -1);
		} else
			throw new Exception(MessageFormat.format(XStudioAddon.getBundle()
					.getString(enter ? "mpterminal.error.mp_mode" : "mpterminal.error.exit_mp_mode"), error));
	}
	
	@Override
	protected void deviceUpdated() {
		consoleInfoController.setDevice(device);
		if (device instanceof LocalXBeeModule) {
			AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) ((LocalXBeeModule)device).getXBeeDevice().getXBeeInterface();
			if (microPythonTerminal != null && microPythonTerminal instanceof MicroPythonTerminalSerial)
				((MicroPythonTerminalSerial)microPythonTerminal).setSerialPort(serialPort);
			if (consoleLinesController != null)
				consoleLinesController.setSerialPort(serialPort);
		}
	}
}
