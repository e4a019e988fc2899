/*
 * Shows the progress of a background JavaFX Task in a custom popup whose only button is Cancel.
 * executeTask stores the task, resets the progress through the listener's beginTask, shows the
 * popup on the JavaFX thread and runs the task on a new daemon thread. The embedded listener,
 * handed out by getOperationProgressListener, turns task text, subtask text and work counts into
 * Platform.runLater updates of three properties. configurePopup binds those properties to the
 * layout controller. The listener reports cancellation when it is canceled itself or the stored
 * task is cancelled.
 */
package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.ResettableProgressListener;
import com.pelviza.xstudio.app.view.popup.PopupXBeeConfigurationController;

import java.io.IOException;
import java.util.Collections;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * This class defines the popup window that shows the progress of an XBee
 * configuration task.
 *
 */
public class XBeeConfigurationPopup extends TabPopup {

	private static final String
	FXML_XBEE_CONFIGURATION_POPUP = "/com/pelviza/xstudio/app/view/popup/PopupXBeeConfigurationLayout.fxml";

	private Task<?> xbeeTask;
	private boolean closeWhenFinished = false;

	private PopupXBeeConfigurationController xbeeConfigurationPopupController;

	private SimpleDoubleProperty percentDoubleProperty = new SimpleDoubleProperty(0);
	private SimpleStringProperty taskTextProperty = new SimpleStringProperty("");
	private SimpleStringProperty subtaskTextProperty = new SimpleStringProperty("");

	/**
	 * Field initializers run after the TabPopup constructor returns, so popupController is already
	 * assigned when it is passed here.
	 */
	private ResettableProgressListener progressListener = new ResettableProgressListener(popupController) {
		private int totalWork = 0;
		private int currentWork = 0;
		private double percentProgress;

		@Override
		public boolean isCanceled() {
			if (super.isCanceled())
				return true;
			if (xbeeTask != null)
				return xbeeTask.isCancelled();
			else
				return false;
		}

		public void finishUpdate() {
		}

		public void startUpdate() {
		}

		public void finishProgress() {
			setProgress(100);
		}

		@Override
		public void done() {
			// The flag is the one stored by the last executeTask call; when it is false the popup
			// stays open after the work ends.
			if (closeWhenFinished) {
				Platform.runLater(() -> XBeeConfigurationPopup.this.close());
			}
		};

		@Override
		public void beginTask(String task, int totalWork) {
			// A task whose name contains this text is skipped entirely, so the text, the counters
			// and the bar keep their current values.
			if (task.contains("Finishing module recovery process...")) {
				return;
			}
			if (!task.isEmpty())
				setTaskText(task);
			// Counters restart for each task. A total of -1 makes setProgress(-1), which is passed
			// on unscaled.
			this.totalWork = totalWork;
			currentWork = 0;
			// -1 means unknown amount of work.
			if (this.totalWork == -1)
				setProgress(-1);
			else
				setProgress(0);
		}

		@Override
		public void subTask(String name) {
			if (!name.isEmpty())
				setSubtaskText(name);
		}

		@Override
		public void worked(int work) {
			currentWork += work;
			// Integer math on the running total, then setProgress scales it, e.g. totalWork 200
			// and two worked(50) calls give 100*100/200 = 50, shown as 0.5. A positive totalWork
			// from beginTask is needed here.
			setProgress((100 * currentWork) / totalWork);
		}

		@Override
		public void addLogText(String text) {
			// Do nothing.
		}

		@Override
		public void addLogLine(String text) {
			// Do nothing.
		}

		@Override
		public void startProgress(String text, boolean canCancel) {
			if (!text.isEmpty())
				setTaskText(text);
			setProgress(-1);
			// Runs on the JavaFX thread because callers may be the worker thread; the Cancel
			// button exists since configurePopup created it.
			Platform.runLater(() -> XBeeConfigurationPopup.this.getButton(TabPopupButtonType.CANCEL).setDisable(!canCancel));
		}

		public boolean openModemUpdateUsbDialog(boolean showVersion) {
			return false;
		}

		@Override
		public void openError(String title, String message) {
			Platform.runLater(() -> TabPopup.openError(title, message,
					popupController));
		}

		public void setTaskText(String taskText) {
			Platform.runLater(() -> taskTextProperty.set(taskText));
		}

		public void setSubtaskText(String subtaskText) {
			Platform.runLater(() -> subtaskTextProperty.set(subtaskText));
		}

		public void setProgress(int progress) {
			percentProgress = progress;
			// Percent is clamped to 100 and only positive values are divided, e.g. 45 gives 0.45,
			// 150 gives 1.0, while 0 and -1 pass through unchanged.
			if (progress > 100)
				percentProgress = 100;
			if (progress > 0)
				percentProgress /= 100.0;
			// The value is captured here, so each runnable applies the value of its own call.
			final double scaledProgress = percentProgress;
			Platform.runLater(() -> percentDoubleProperty.set(scaledProgress));
		}

		public String openModemVersionDialog(XBeeFirmware firmwareReference, XBeeDevice xbeeDevice) {
			final String[] newVersions = XBeeAddon.getAvailableModemVersions(firmwareReference, xbeeDevice);
			if (newVersions != null && newVersions.length > 0)
				return newVersions[0];
			return null;
		}
	};

	/**
	 * Class constructor. Instantiates a new {@code XBeeConfigurationPopup} with the
	 * given popupController.
	 *
	 * @param popupController The popup controller.
	 */
	public XBeeConfigurationPopup(IPopupController popupController) {
		// Do super constructor.
		super(TabPopupType.CUSTOM, popupController);
		// Configure the popup.
		configurePopup();
	}

	/**
	 * Returns this popup operation progress listener.
	 *
	 * @return The operation progress listener.
	 */
	public IOperationProgressListener getOperationProgressListener() {
		return progressListener;
	}

	/**
	 * beginTask runs before the popup is shown, so the first text and progress updates are queued
	 * ahead of show(). workLength -1 starts the bar as indeterminate.
	 */
	public void executeTask(Task<?> task, String text, int workLength, boolean canCancel, boolean closeWhenFinished) {
		xbeeTask = task;
		this.closeWhenFinished = closeWhenFinished;
		getButton(TabPopupButtonType.CANCEL).setDisable(!canCancel);
		progressListener.beginTask(text,workLength);
		Platform.runLater(() -> {
			show();
		});
		Thread t = new Thread(xbeeTask);
		// A daemon thread does not keep the JVM alive if the application exits while the task is
		// still running.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Configures the popup.
	 */
	private void configurePopup() {

		// Cancel is the only button; executeTask and startProgress toggle its disabled state.
		setButtons(Collections.singletonList(TabPopupButtonType.CANCEL));
		// Set use light style
		setLightStyle(true);
		// Load layout.
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_XBEE_CONFIGURATION_POPUP));
			loader.setResources(XStudioAddon.getBundle());
			Node node = loader.load();
			xbeeConfigurationPopupController = loader.getController();
			setPopupNode(node);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}

		// Binding makes the layout follow each runLater update of these properties without further
		// calls.
		xbeeConfigurationPopupController.taskProperty().bind(taskTextProperty);
		xbeeConfigurationPopupController.progressProperty().bind(percentDoubleProperty);
		xbeeConfigurationPopupController.subTaskProperty().bind(subtaskTextProperty);
	}
}
