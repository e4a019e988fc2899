package com.pelviza.xstudio.app.models.popup;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.LoadWithProgressController;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * Popup to show progress when performing operations with the device.
 */
public class ProgressPopup extends TabPopup {

	private static final String FXML_LOAD_LAYOUT = "/com/pelviza/xstudio/app/view/LoadWithProgressLayout.fxml";

	/**
	 * Null if the layout fails to load. The setters below then do nothing.
	 */
	private LoadWithProgressController progressController;

	private IOperationProgressListener progressListener;

	/**
	 * Constructor.
	 * 
	 * @param controller Popup controller to set the view reference to control its visibility.
	 * @param indeterminate {@code true} if progress is indeterminate, {@code false} otherwise.
	 */
	public ProgressPopup(IPopupController controller, boolean indeterminate) {
		super(TabPopupType.CUSTOM, controller);

		setLightStyle(true);
		// The listener must exist before the layout loads, because it is handed to the controller
		// right after loading.
		initializeProgressListener();

		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_LOAD_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());
		try {			
			setPopupNode((Node) loader.load());
			progressController = loader.getController();
			progressController.setProgressListener(progressListener);
			// -1 is the same value beginTask uses when the total work is unknown.
			if (indeterminate)
				progressController.setProgress(-1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the completion progress listener for this popup.
	 * 
	 * @return The completion progress listener.
	 */
	public IOperationProgressListener getProgressListener() {
		if (progressController == null)
			return progressListener;
		return progressController.getProgressListener();
	}

	/**
	 * Sets the status text for the popup.
	 * 
	 * @param statusText The status text to display.
	 */
	public void setStatusText(String statusText) {
		if (progressController != null)
			progressController.setStatusText(statusText);
	}

	/**
	 * Sets the sub-status text for the popup.
	 * 
	 * @param subText The sub-status text to display.
	 */
	public void setSubText(String subText) {
		if (progressController != null)
			progressController.setSubText(subText);
	}

	/**
	 * Updates the progress in the popup.
	 * 
	 * @param progress Progress value.
	 */
	public void setProgress(int progress) {
		if (progressController != null)
			progressController.setProgress(progress);
	}

	/**
	 * Initializes the progress completion listener.
	 */
	private void initializeProgressListener() {
		// Maps operation callbacks onto this popup's status text, sub-text and percentage.
		// Cancellation is never reported.
		progressListener = new IOperationProgressListener() {

			private int totalWork = 0;
			private int currentWork = 0;

			@Override
			public void worked(int units) {
				// Integer percentage, e.g. 37 of 200 units gives 18. It is skipped while totalWork
				// is 0 or -1.
				currentWork += units;
				if (totalWork > 0)
					setProgress(100 * currentWork / totalWork);
			}

			@Override
			public void subTask(String name) {
				setSubText(name);
			}

			public void startUpdate() {
			}

			@Override
			public void startProgress(String name, boolean isMethodPending) {
				setStatusText(name);
				setProgress(0);
				// Resets only the work counter. totalWork keeps the value from the last beginTask.
				currentWork = 0;
			}

			public void startAction(DeviceRecoverer deviceRecoverer, int actionLabel) {
			}

			@Override
			public boolean isCanceled() {
				return false;
			}

			public void finishUpdate() {
			}

			public void finishProgress() {
				setProgress(100);
			}

			public void finishAction() {
			}

			@Override
			public void done() {
			}

			@Override
			public void beginTask(String name, int totalWork) {
				// Stored even when -1, which stops worked from updating the percentage.
				this.totalWork = totalWork;
				// -1 means the total amount of work is unknown.
				if (totalWork == -1) {
					setProgress(-1);
				}
				setStatusText(name);
			}

			@Override
			public void addLogText(String logText) {
			}

			@Override
			public void addLogLine(String logLine) {
			}

			public boolean openModemUpdateUsbDialog(boolean isModem) {
				// Declines the modem USB dialog without asking the user.
				return false;
			}

			@Override
			public void openError(String title, String message) {
				// Posted with Platform.runLater so the error popup opens on the FX thread whatever
				// thread calls this.
				Platform.runLater(() -> TabPopup.openError(title, message, popupController));
			}

			public String openModemVersionDialog(XBeeFirmware firmware, XBeeDevice device) {
				// No dialog is shown. The first available version is chosen, or null if there is
				// none.
				String[] versions = XBeeAddon.getAvailableModemVersions(firmware, device);
				if (versions != null && versions.length > 0)
					return versions[0];
				return null;
			}
		};
	}
}
