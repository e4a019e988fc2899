package com.pelviza.xstudio.app.view.device.terminal;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.console.SSHTerminal;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.device.console.ConsoleInfoController;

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
 * A class to holds the logic of the Terminal tab in a device workspace.
 */
public class TerminalController extends AbstractNavigationPageController implements EventHandler {
	// Layout
	private static final String FXML_CONSOLE_INFO_LAYOUT = "/com/pelviza/xstudio/app/view/device/console/ConsoleInfoLayout.fxml"; //$NON-NLS-1$

	@FXML
	private GridPane consolePane;

	@FXML
	private GridPane consoleToolbarPane;

	@FXML
	private AnchorPane terminalContainerPane;

	@FXML
	private Pane terminalDisablePane;

	@FXML
	private HBox toolbarBox;

	@FXML
	private ToggleButton connectButton;

	@FXML
	private ToggleButton lockScrollButton;

	@FXML
	private Label warningLabel;

	private SSHTerminal terminal;

	private ConsoleInfoController consoleInfoController;

	private ProgressPopup progressPopup;

	/**
	 * Called after the fxml file has been loaded. Manages the Terminal tab.
	 */
	@FXML
	private void initialize() {
		// Load the console info view before anything else. The terminal controls start disabled,
		// with the disable overlay shown, until a connection opens.
		configureConsoleInfoControl();
		enableConsoleControls(false);

		// Subscribe to close
		IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// Lets handleEvent close an open SSH session when the application shuts down.
		eventBroker.subscribe("CLOSE_APP", this); //$NON-NLS-1$

		// hide the lock toggle button
		lockScrollButton.setVisible(false);
		// Unmanaged, so the hidden button takes no toolbar space.
		lockScrollButton.setManaged(false);

	}

	/**
	 * Executed when the connection toggle button is pressed.
	 */
	@FXML
	@SuppressWarnings("unused")
	public void toggleConnection() {
		// The terminal exists only after executePostInitActions has seen a Gateway, so the button
		// does nothing before then.
		if (terminal == null)
			return;

		// The process check applies only when opening. The press has already selected the toggle,
		// so it is cleared again when opening is refused.
		if (!isConnected() && !canStartProcess(device)) {
			connectButton.setSelected(false);
			return;
		}

		// The background task reads this field in call(), so it must be set before startTask.
		progressPopup = new ProgressPopup(getPopupController(), true);
		progressPopup.show();
		progressPopup.getProgressListener().beginTask(
				XStudioAddon.getBundle().getString(isConnected() ? "mpterminal.task.close" : "mpterminal.task.open"), //$NON-NLS-1$ //$NON-NLS-2$
				-1);
		startTask(isConnected() ? createCloseTask() : createOpenTask());
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "CLOSE_APP": //$NON-NLS-1$
			// Closes without a progress listener because no popup is shown on shutdown. This topic
			// is handled here and never reaches super; all other topics do.
			if (terminal != null && terminal.isTerminalConnected())
				terminal.closeConnection(null);
			return;
		default:
			break;
		}
		super.handleEvent(event);
	}

	/**
	 * Creates the {@code Task} to open the terminal connection.
	 * 
	 * @return The {@code Task} to open the terminal connection.
	 */
	private Task<Boolean> createOpenTask() {
		final Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				// Runs off the FX thread. The returned flag tells whether the session actually
				// opened.
				return terminal.openConnection(progressPopup.getProgressListener());
			}
		};

		// Task handlers run on the FX thread. A false result leaves the controls disabled.
		task.setOnSucceeded(e -> {
			updateConnectionControls(task.getValue());
			if (progressPopup != null)
				progressPopup.close();
		});

		task.setOnFailed(e -> {
			// Close the progress dialog.
			if (progressPopup != null)
				progressPopup.close();

			String message = task.getException().getMessage();
			AppLogger.logError(message);

			TabPopup.openError(XStudioAddon.getBundle().getString("console.error.connect.title"), //$NON-NLS-1$
					MessageFormat.format(XStudioAddon.getBundle().getString("console.error.connect.description"), //$NON-NLS-1$
							message), getPopupController());

			// Undo the selection made by the press, since no session is open.
			connectButton.setSelected(false);
		});
		return task;
	}

	/**
	 * Creates the {@code Task} to close the terminal connection.
	 * 
	 * @return The {@code Task} to close the terminal connection.
	 */
	private Task<Void> createCloseTask() {
		final Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				terminal.closeConnection(progressPopup.getProgressListener());
				return null;
			}
		};

		task.setOnSucceeded(e -> {
			updateConnectionControls(false);
			if (progressPopup != null)
				progressPopup.close();
		});

		task.setOnFailed(e -> {
			if (progressPopup != null)
				progressPopup.close();
			AppLogger.logError(task.getException().getMessage());
			updateConnectionControls(isConnected());
		});

		return task;
	}

	/**
	 * Starts the given task.
	 * 
	 * @param task The task to execute.
	 */
	private void startTask(Task<?> task) {
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Executed when the log scroll lock button is pressed.
	 */
	@FXML
	@SuppressWarnings("unused")
	public void toggleLogScrollLock() {
		if (lockScrollButton.isSelected())
			lockScrollButton.getTooltip().setText(XStudioAddon.getBundle().getString("console.log.toolbar.lock.tooltip")); //$NON-NLS-1$
		else
			lockScrollButton.getTooltip().setText(XStudioAddon.getBundle().getString("console.log.toolbar.unlock.tooltip")); //$NON-NLS-1$
		terminal.lockScroll(lockScrollButton.isSelected());
		terminal.focusCursor();
	}

	/**
	 * Executed when the log clear button is pressed.
	 */
	@FXML
	@SuppressWarnings("unused")
	private void clearTerminal() {
		// Anything but YES, including dismissing the question, leaves the terminal untouched.
		if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("mpterminal.log.clear.question.title"), //$NON-NLS-1$
				XStudioAddon.getBundle().getString("mpterminal.log.clear.question.description"), //$NON-NLS-1$
				getPopupController()) != TabPopupButtonType.YES)
			return;

		terminal.clearTerminal();
		// The cursor is shown again only while a session is open.
		if (isConnected())
			terminal.focusCursor();
		else
			terminal.setCursorVisible(false);
	}

	/**
	 * Checks if the terminal is connected to the gateway.
	 * 
	 * @return {@code true} if the terminal is connected to the gateway, {@code false} otherwise.
	 */
	public boolean isConnected() {
		return terminal.isTerminalConnected();
	}

	/**
	 * Enables or disables the console controls depending on whether the console is opened or closed.
	 * <p>
	 * This method is independent of whether the device is connected or not.
	 * </p>
	 * 
	 * @param enable {@code true} to enable the controls, {@code false} to disable them.
	 */
	private void enableConsoleControls(boolean enable) {
		lockScrollButton.setDisable(!enable);
		// The overlay covers the terminal whenever the controls are disabled.
		terminalDisablePane.setVisible(!enable);
	}

	/*
	 * Configures the part of the toolbar with the console information.
	 */
	private void configureConsoleInfoControl() {
		// Load sub-page controller.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONSOLE_INFO_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node node = (Node) loader.load();
			consoleInfoController = loader.getController();
			// Placed at column 2, row 0 of the toolbar grid. A load failure is only logged.
			consoleToolbarPane.add(node, 2, 0);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractNavigationPageController#verifyDevice(com.pelviza.xstudio.app.models.DigiDevice)
	 */
	@Override
	protected boolean verifyDevice(DigiDevice device) {
		return device instanceof Gateway;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractNavigationPageController#executePostInitActions()
	 */
	@Override
	protected void executePostInitActions() {
		// Console info is shown for any device, even ones that are not gateways.
		consoleInfoController.setDevice(device);

		// Insure the device is a gateway.
		if (!(device instanceof Gateway))
			return;

		terminal = new SSHTerminal((Gateway) device, this, getPopupController());

		terminalContainerPane.getChildren().add(terminal);
		// Zero anchors on all four sides stretch the terminal to fill its container.
		AnchorPane.setBottomAnchor(terminal, 0.0);
		AnchorPane.setTopAnchor(terminal, 0.0);
		AnchorPane.setLeftAnchor(terminal, 0.0);
		AnchorPane.setRightAnchor(terminal, 0.0);

		// Terminal connection.
		if (tabController.getOpenXBeeConnection() && !isConnected()) {
			// Auto-connect when the tab was opened with a connection request. It waits one second
			// off the FX thread, then goes back to the FX thread. The flag is cleared so this
			// happens only once.
			new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Not important.
				}
				Platform.runLater(() -> {
					terminal.requestFocus();
					toggleConnection();
					tabController.setOpenXBeeConnection(false);
				});
			}).start();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.IPageController#canClose()
	 */
	@Override
	public boolean canClose() {
		// The close runs asynchronously and the page reports it can close without waiting.
		if (terminal != null && terminal.isTerminalConnected())
			startTask(createCloseTask());
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.IPageController#showCloseMessage()
	 */
	@Override
	public boolean showCloseMessage() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.IPageController#canShareDeviceConnection()
	 */
	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#canCloseDeviceConnection()
	 */
	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.IPageController#stopDeviceProcess(java.lang.String)
	 */
	@Override
	public boolean stopDeviceProcess(String processName) {
		// processName is not used. Any open session is closed asynchronously.
		if (terminal != null && terminal.isTerminalConnected())
			startTask(createCloseTask());
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.IPageController#getAppCapability()
	 */
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.TERMINAL;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#deviceUpdated()
	 */
	@Override
	protected void deviceUpdated() {
		consoleInfoController.setDevice(device);
		if (device instanceof Gateway && terminal != null && terminal instanceof SSHTerminal)
			((SSHTerminal) terminal).setGateway((Gateway) device);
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
}
