package com.pelviza.xstudio.app.view;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.WiSunUbusDevice;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.mqtt.XBeeMqttInterface;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.view.tab.TabController;
import com.sun.javafx.tk.Toolkit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

public abstract class AbstractPageController {

	private static final int MINIMUM_STOP_TIME_MS = 300;

	//----------------------------------------------------------------------------------------------
	//	Attributes
	//----------------------------------------------------------------------------------------------
	private boolean isVisible = false;
	private boolean isClosing = false;

	protected TabController tabController;

	protected WorkspaceManager workspaceManager;

	protected Object questionLock = new Object();
	protected Object stopLock = new Object();

	private Map<String, Boolean> serialPorts;

	//----------------------------------------------------------------------------------------------
	//	Constructors
	//----------------------------------------------------------------------------------------------
	public AbstractPageController() {
		// Taken once at construction, so the addon must be initialised before any page controller
		// is created.
		workspaceManager = XStudioAddon.getWorkspaceManager();
		serialPorts = new HashMap<>();
	}

	//----------------------------------------------------------------------------------------------
	//	Getters and setters
	//----------------------------------------------------------------------------------------------
	public IPopupController getPopupController() {
		// The tab controller also serves as the popup host for this page's dialogs.
		return tabController;
	}

	public TabController getTabController() {
		return tabController;
	}

	public void setTabController(TabController tabController) {
		this.tabController = tabController;
	}

	//----------------------------------------------------------------------------------------------
	//	Methods
	//----------------------------------------------------------------------------------------------
	/**
	 * Checks if the current controller can close safely.
	 * 
	 * <p>This method <b>MUST</b> be executed in an FX Application thread.</p>
	 * @return Whether the controller can close safely.
	 */
	abstract public boolean canClose();

	/**
	 * Checks if the current controller can close safely and displays a message in case it can't.
	 * 
	 * <p>This method <b>MUST</b> be executed in an FX Application thread.</p>
	 * 
	 * @return Whether the controller can close safely.
	 * @see #showCloseMessage()
	 * @see AbstractPageController#canClose()
	 */
	public boolean close() {
		// Re-entry guard: while the close message is showing, a second close request returns false
		// instead of opening another message.
		if (isClosing)
			return false;

		isClosing = true;
		// Make sure the workspace tabs are expanded before showing the close message.
		if (!XStudioAddon.getWorkspaceController().getTabsExpanded())
			XStudioAddon.getWorkspaceController().toggleWorkspaceTabs();
		boolean answer = showCloseMessage();
		isClosing = false;
		return answer;
	}

	/**
	 * Checks if the current controller can close safely. In case it can't shows
	 * an error message with the reason.
	 * 
	 * <p>This method <b>MUST</b> be executed in an FX Application thread.</p>
	 * 
	 * @return Whether the controller can close safely.
	 * @see AbstractPageController#canClose()
	 */
	abstract protected boolean showCloseMessage();

	/**
	 * Sets the page as visible and runs the necessary action depending on each 
	 * page implementation.
	 */
	public void onAppearing() {
		isVisible = true;
	}

	/**
	 * Sets the page as invisible and runs the necessary action depending on each 
	 * page implementation.
	 */
	public void onDisappearing() {
		isVisible = false;
	}

	/**
	 * Returns whether the target controller is showing.
	 * 
	 * @return Whether the target controller is showing.
	 */
	public boolean isShowing() {
		return isVisible;
	}

	/**
	 * Returns whether the target serial port is marked as busy by this controller.
	 * 
	 * @param port The serial port to check
	 * @return Whether the target serial is busy.
	 * 
	 * @see #setPortBusy(String, boolean)
	 * @see #getSerialPortFromDevice(DigiDevice)
	 */
	public boolean isSerialPortInUse(String port) {
		// A port this controller never marked counts as free.
		if (serialPorts == null || serialPorts.get(port) == null)
			return false;
		return serialPorts.get(port);
	}

	/**
	 * Returns whether the device has no other process running at the moment 
	 * therefore the process can start. If it can't, the user will be prompted
	 * with a popup asking to stop the other processes to allow the continue this 
	 * one.
	 * 
	 * <p>If the device associated with the controller is a local device, this 
	 * method checks if any other controller has a process running for any device 
	 * connected through the same serial port as this device.</p>
	 * 
	 * @param device The target device
	 * @return {@code true} if the process of the device associated with this controller can start.
	 * 
	 * @see #canStartProcess(String)
	 */
	public boolean canStartProcess(DigiDevice device) {
		if (device == null)
			return false;
		// Only XBee modules take part in serial-port locking. Any other device may always start.
		if (!(device instanceof XBeeModule))
			return true;
		XBeeDevice xbeeDevice = ((XBeeModule) device).getXBeeDevice();
		// The cast assumes every remote XBee device belongs to a RemoteXBeeModule. The connection
		// type is then read from the local parent device.
		if (xbeeDevice.isRemote())
			xbeeDevice = ((RemoteXBeeModule) device).getParentDevice();
		// MQTT and SSH connections use no local serial port, so no port lock applies.
		if ((Object) xbeeDevice.getXBeeInterface() instanceof XBeeMqttInterface
				|| (Object) xbeeDevice.getXBeeInterface() instanceof WiSunUbusDevice.SSHInterface)
			return true;
		// A device with no serial port gives null here, which makes the overload show an error and
		// refuse.
		return canStartProcess(getSerialPortFromDevice(device));
	}

	/**
	 * Returns whether the serial port provided has no other process running at the moment 
	 * therefore the process can start. If it can't, the user will be prompted
	 * with a popup asking to stop the other processes to allow the continue this 
	 * one.
	 * 
	 * @param portId The target device serial port
	 * @return {@code true} if the serial port has no process running, {@code false}otherwise
	 * 
	 * @see #canStartProcess(DigiDevice)
	 */
	public boolean canStartProcess(String portId) {
		// A null port cannot be locked, so the start is refused after an error popup on the FX
		// thread.
		if (portId == null) {
			Platform.runLater(() ->
					TabPopup.openError(
							XStudioAddon.getBundle().getString("devicelock.no_port.title"),
							XStudioAddon.getBundle().getString("devicelock.no_port.error"), getPopupController())

					);
			return false;
		}
		// This only selects the message variant. A remote device's process still locks its
		// parent's serial port.
		boolean isRemote = this instanceof AbstractNavigationPageController && ((AbstractNavigationPageController) this).getDevice() instanceof RemoteXBeeModule;
		List<AbstractPageController> pages;
		synchronized (workspaceManager.getPages()) {
			pages = new ArrayList<>(workspaceManager.getPages());
		}
		for (AbstractPageController controller: pages) {
			if (controller.isSerialPortInUse(portId)) {
				// A port is shared only when both sides allow it. Otherwise the holder must be
				// stopped or the start is refused.
				if (canShareDeviceConnection() && controller.canShareDeviceConnection())
					continue;
				if (controller.canCloseDeviceConnection()) {
					// Holds the user's answer so it can be set inside the FX lambda and read here.
					// It starts true, so only a refused prompt ends the check.
					AtomicBoolean shouldContinue = new AtomicBoolean(true);
					if (Platform.isFxApplicationThread()) {
						if (shouldStopDeviceProcess(controller, isRemote))
							stopDeviceProcessAndWait(controller, portId);
						else
							shouldContinue.set(false);
					} else {
						// Dialogs must run on the FX thread, so a non-FX caller queues the prompt
						// and the stop there. It then blocks on questionLock until this runnable
						// has finished both.
						AtomicBoolean done = new AtomicBoolean(false);
						Platform.runLater(() -> {
							try {
								if (shouldStopDeviceProcess(controller, isRemote))
									stopDeviceProcessAndWait(controller, portId);
								else
									shouldContinue.set(false);
							} finally {
								synchronized (questionLock) {
									done.set(true);
									questionLock.notifyAll();
								}
							}
						});
						synchronized (questionLock) {
							while (!done.get()) {
								try { questionLock.wait(); } catch (InterruptedException e) { }
							}
						}
					}
					// A refusal returns at once, so no later controllers are examined.
					if (!shouldContinue.get())
						return false;
				} else {
					// The error is queued for the FX thread and false is returned without waiting
					// for the popup.
					Platform.runLater(() -> {
						String title = XStudioAddon.getBundle().getString("devicelock.port_busy.title");
						String content = MessageFormat.format(XStudioAddon.getBundle().getString("devicelock.port_busy.lock_error"), controller.getPortOwner());
						// Every controller that holds a port is cast to
						// AbstractNavigationPageController. Any other holder would throw
						// ClassCastException here.
						if (((AbstractNavigationPageController) controller).getDevice() instanceof RemoteXBeeModule) {
							title = XStudioAddon.getBundle().getString("devicelock.port_busy_remote.title");
							content = MessageFormat.format(XStudioAddon.getBundle().getString("devicelock.port_busy_remote.lock_error"), controller.getPortOwner());
						} else if (isRemote) {
							title = XStudioAddon.getBundle().getString("devicelock.port_busy_local.title");
							content = MessageFormat.format(XStudioAddon.getBundle().getString("devicelock.port_busy_local.lock_error"), controller.getPortOwner());
						}
						TabPopup.openError(title, content, getPopupController());
					});
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the serial port which the target device is connected to.
	 * 
	 * @param device The target device to retrieve its serial port.
	 * @return The serial port of the target device, {@code null} if the 
	 * device doesn't have an XBee interface or it is not a serial port.
	 * 
	 * @see #isSerialPortInUse(String)
	 * @see #canStartProcess(DigiDevice)
	 * @see #setPortBusy(String, boolean)
	 */
	public String getSerialPortFromDevice(DigiDevice device) {
		if (device == null || !(device instanceof XBeeModule) || ((XBeeModule) device).getXBeeDevice() == null
				|| ((XBeeModule) device).getXBeeDevice().getXBeeInterface() == null)
			return null;
		XBeeInterface xbeeInterface = ((XBeeModule) device).getXBeeDevice().getXBeeInterface();
		// A remote device's interface is its local parent XBeeDevice. The serial port is read from
		// that parent's interface.
		if (device instanceof RemoteXBeeModule)
			xbeeInterface = ((XBeeDevice) xbeeInterface).getXBeeInterface();
		// Only serial-port interfaces give a port id. Any other kind returns null.
		if ((Object) xbeeInterface instanceof AbstractXBeeSerialPort)
			return ((AbstractXBeeSerialPort) (Object) xbeeInterface).getPort();
		return null;
	}

	/**
	 * Sets whether the serial port provided is busy.
	 * 
	 * @param portId The serial port id.
	 * @param isBusy {@code true} if there is a process running in the provided serial port, 
	 * {@code false} otherwise.
	 * 
	 * @see #isSerialPortInUse(String)
	 * @see #canStartProcess(DigiDevice)
	 * @see #getSerialPortFromDevice(DigiDevice)
	 */
	public void setPortBusy(String portId, boolean isBusy) {
		if (portId == null)
			return;
		// Releasing keeps the entry with false. isSerialPortInUse treats that the same as an
		// unknown port.
		serialPorts.put(portId, isBusy);
	}

	/**
	 * Returns whether the controller can share its device connection when
	 * another process requires a connection through the same serial port.
	 * 
	 * @return {@code true} if the controller can share its device connection, 
	 * {@code false} otherwise.
	 */
	public abstract boolean canShareDeviceConnection();
	
	/**
	 * Returns whether the controller can stop its process to allow another 
	 * one to start through the same serial port.
	 * 
	 * @return {@code true} if the controller process can be stopped on demand, 
	 * {@code false} otherwise.
	 * 
	 * @see #stopDeviceProcess(String)
	 */
	public abstract boolean canCloseDeviceConnection();
	
	/**
	 * Stops the controller operation allowing some other controller to start 
	 * its process if necessary.
	 * 
	 * @param portId The serial port requested by the other process.
	 * 
	 * @return {@code true} if operation stopped successfully, {@code false} otherwise.
	 * 
	 * @see #close()
	 * @see #canCloseDeviceConnection()
	 */
	public abstract boolean stopDeviceProcess(String portId);

	/**
	 * Returns the app capability of the controller process.
	 * 
	 * @return The app capability of the controller process.
	 * 
	 * @see #getPortOwner()
	 */
	public abstract AppCapability getAppCapability();

	/**
	 * Returns the app capability name of the controller process.
	 * 
	 * @return The app capability name of the controller process.
	 * 
	 * @see #getAppCapability()
	 */
	public String getPortOwner() {
		// Used as the owner name in lock messages, so getAppCapability must not return null.
		return getAppCapability().getName();
	}

	//----------------------------------------------------------------------------------------------
	//	Private methods
	//----------------------------------------------------------------------------------------------
	/**
	 * Shows a warning dialog to confirm stopping the provided controller device connection.
	 * 
	 * @param controller The controller to stop.
	 * @param isRemote {@code true} if the current controller contains a remote device, {@code false} otherwise.
	 * @return {@code true} if the operation confirmed, {@code false} otherwise.
	 * 
	 * @see #stopDeviceProcessAndWait(AbstractPageController, String)
	 */
	private boolean shouldStopDeviceProcess(AbstractPageController controller, boolean isRemote) {
		String title = XStudioAddon.getBundle().getString("devicelock.port_busy.title");
		String content = MessageFormat.format(XStudioAddon.getBundle().getString("devicelock.port_busy.unlock_question"), controller.getPortOwner());
		if (((AbstractNavigationPageController) controller).getDevice() instanceof RemoteXBeeModule) {
			title = XStudioAddon.getBundle().getString("devicelock.port_busy_remote.title");
			content = MessageFormat.format(XStudioAddon.getBundle().getString("devicelock.port_busy_remote.unlock_question"), controller.getPortOwner());
		} else if (isRemote) {
			title = XStudioAddon.getBundle().getString("devicelock.port_busy_local.title");
			content = MessageFormat.format(XStudioAddon.getBundle().getString("devicelock.port_busy_local.unlock_question"), controller.getPortOwner());
		}
		// Any answer other than YES, including dismissing the dialog, counts as a refusal.
		TabPopupButtonType r = TabPopup.openQuestion(title, content, getPopupController());
		if (r == TabPopupButtonType.YES)
			return true;
		return false;
	}

	/**
	 * Shows a progress dialog to the user while the provided controller stops its process
	 * and waits for a minimum amount of time before proceeding.
	 * 
	 * <p>This method WILL block the CALLER THREAD until the stop request returns 
	 * and the minimum stop time has elapsed.</p>
	 * 
	 * <p>This method SHOULD be executed in the JAVA FX Application Thread.</p>
	 * 
	 * @param controller The controller to stop.
	 * @param portId The serial port requested by this controller.
	 * 
	 * @see #stopDeviceProcess(String)
	 * @see ProgressPopup
	 * @see #shouldStopDeviceProcess(AbstractPageController, boolean)
	 */
	private void stopDeviceProcessAndWait(AbstractPageController controller, String portId) {
		// The task is given -1 as its total work, so the progress has no fixed amount.
		ProgressPopup progress = new ProgressPopup(getPopupController(), true);
		progress.getProgressListener().beginTask(MessageFormat.format(XStudioAddon.getBundle().getString("devicelock.stop_process"), controller.getPortOwner()), -1);
		progress.show();
		// The deadline is taken before the stop request, so the stop's own duration counts toward
		// the minimum. For example, a 120 ms stop leaves about 180 ms of waiting. A stop of 300 ms
		// or more adds no wait.
		final long timeout = System.currentTimeMillis() + MINIMUM_STOP_TIME_MS;
		// Called on the caller's thread, which blocks until the stop returns. Its boolean result
		// is ignored; the caller continues whether or not the stop succeeded.
		controller.stopDeviceProcess(portId);

		// The wait runs on its own thread because sleeping on the FX thread would freeze the
		// nested loop it is meant to end.
		new Thread(() -> {
			while (System.currentTimeMillis() < timeout) {
				try {
					// Checks in 100 ms steps, so the real wait can run up to about 100 ms past the
					// deadline.
					Thread.sleep(100);
				} catch (InterruptedException e) { }
			}
			// exitNestedEventLoop must be called on the FX thread, so it is queued there and runs
			// inside the nested loop entered below.
			Platform.runLater(() -> {
				Toolkit.getToolkit().exitNestedEventLoop(stopLock, null);
			});
		}).start();

		// Runs a nested FX event loop, so the UI keeps responding and the progress popup keeps
		// painting while this method blocks. It returns only when the background thread below
		// calls exitNestedEventLoop with the same stopLock key.
		Toolkit.getToolkit().enterNestedEventLoop(stopLock);
		progress.close();
	}
}
