package com.pelviza.xstudio.app.view.device.fwupdate;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.operations.CloudFirmwareUpdater;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.ResettableProgressListener;
import com.pelviza.xstudio.app.models.AbstractGateway;
import com.pelviza.xstudio.app.models.popup.ModemUpdateUsbPopup;
import com.pelviza.xstudio.app.models.popup.ModemVersionPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.utils.TextUtils;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Base for firmware update pages. Page 1 holds the setup controls and page 2 holds the result
 * view, stacked in rootStackPane; page 2 slides in from the right when an update starts.
 */
public abstract class AbstractUpdateController extends AbstractNavigationPageController {
	
	// Constants.
	private static final String FXML_FW_RESULT = "/com/pelviza/xstudio/app/view/device/fwupdate/FirmwareUpdateResultLayout.fxml"; 

	// Variables.
	@FXML protected StackPane rootStackPane;
	@FXML protected BorderPane page1Pane;
	@FXML protected BorderPane page2Pane;
	@FXML protected Button startButton;
	
	protected IEventBroker eventBroker;

	protected FirmwareUpdateResultController resultController;
	
	protected boolean updateInProgress = false;
	
	/**
	 * Initializes the controls.
	 */
	protected void initializeControls() {
		eventBroker = (IEventBroker)XStudioAddon.getEclipseContext().get(IEventBroker.class);

		// Binding the offset to the width keeps page 2 just past the right edge while hidden, even
		// when the window is resized.
		page2Pane.translateXProperty().bind(rootStackPane.widthProperty());
		
		// Create the second panel.
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_FW_RESULT));
			loader.setResources(XStudioAddon.getBundle());
			resultController = new FirmwareUpdateResultController(!(device instanceof AbstractGateway));
			loader.setController(resultController);
			page2Pane.setCenter(loader.load());
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			// If the layout fails to load, the back button handler below is never installed.
			return;
		}
		
		resultController.getBackButton().setOnAction(event -> {
			// The timeline writes translateX, and a bound property cannot be set, so the binding
			// is dropped first.
			page2Pane.translateXProperty().unbind();
			
			// The target is the width at the moment of the click; the binding restored on finish
			// tracks later resizes.
			Timeline timeline = new Timeline(
					new KeyFrame(
							Duration.millis(200),
							new KeyValue(page2Pane.translateXProperty(), rootStackPane.getWidth())));
			
			// Once page 2 is off screen, the back button and details are reset for the next run,
			// and the binding is restored.
			timeline.setOnFinished(onFinished -> {
				resultController.getBackButton().setDisable(true);
				resultController.setDetails(""); //$NON-NLS-1$
				page2Pane.translateXProperty().bind(rootStackPane.widthProperty());
			});
			timeline.play();
		});
	}
	
	/**
	 * Adds the provided text to the details area.
	 * 
	 * @param text The text to add.
	 */
	protected void addDetailsText(String text) {
		// Callers run on the worker thread started by handleStartClicked, so the details area is
		// only touched on the FX thread.
		Platform.runLater(() -> resultController.addDetails(text));
	}
	
	protected abstract void startProcess();
	
	protected abstract void setTopBarInfo();
	
	/**
	 * Handles the start button clicking event.
	 */
	@FXML
	protected void handleStartClicked() {
		setTopBarInfo();
		// Unbound so the timeline can move page 2 to 0.
		page2Pane.translateXProperty().unbind();
		resultController.getProgressControl().reset();
		
		// Create and play a timeline to start transition.
		Timeline timeline = new Timeline(
				new KeyFrame(
						Duration.millis(200),
						new KeyValue(page2Pane.translateXProperty(), 0)));
		
		timeline.setOnFinished(event -> {
			// The update starts only after the slide-in has finished and runs on its own thread,
			// so blocking update work does not freeze the FX thread.
			new Thread(() -> startProcess()).start();
		});
		timeline.play();
	}
	
	/**
	 * Returns whether the tab that contains this page can be closed or not.
	 * 
	 * <p>The tab cannot be closed while an update is in progress.</p>
	 * 
	 * @return {@code true} if the tab can be closed, {@code false} otherwise.
	 */
	@Override
	public boolean canClose() {
		// This class only reads the flag and never sets it.
		if (updateInProgress)
			return false;
		
		return true;
	}
	
	/**
	 * Local implementation for {@code ICloudFirmwareUpdateListener}.
	 */
	public class CloudUpdateListener implements ICloudFirmwareUpdateListener {
		
		/**
		 * Last line written, used to drop immediate repeats; non-consecutive repeats are still
		 * shown.
		 */
		private String lastLogLine;
		
		public void startUpdate() {
			// Do nothing.
		}
		
		public void finishUpdate() {
			// Do nothing.
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener#error(java.lang.String, java.lang.String)
		 */
		@Override
		public void error(String reason, String message) {
			// A null reason falls back to the generic update error title.
			Platform.runLater(() -> TabPopup.openError(
					reason == null ? XStudioAddon.getBundle().getString("fwupdate.update_error") : reason,
					message,
					tabController));
			
			addDetailsText(String.format("\n    %s %s\n",
					XStudioAddon.getBundle().getString("fwumanager.error"),
					message));
		}
		
		/**
		 * Shows an information popup with the given reason and message.
		 * 
		 * @param reason The title of the popup.
		 * @param message The message of the popup.
		 */
		public void info(String reason, String message) {
			Platform.runLater(() -> TabPopup.openInformation(
					reason, 
					message,
					tabController));
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener#question(java.lang.String, java.lang.String)
		 */
		@Override
		public boolean question(String reason, String message) {
			// Blocks the calling worker thread until the user answers on the FX thread. Calling
			// this on the FX thread would deadlock, because the queued popup could never run while
			// acquire waits.
			Semaphore semaphore = new Semaphore(0);
			AtomicBoolean result = new AtomicBoolean();
			
			Platform.runLater(() -> {
				result.set(TabPopup.openQuestion(
						reason,
						message,
						tabController) == TabPopupButtonType.YES);
				semaphore.release();
			});
			
			try {
				// If interrupted, the AtomicBoolean is still false, so the answer counts as "no".
				semaphore.acquire();
			} catch (InterruptedException e) { /* Do nothing. */ }
			
			return result.get();
		}
		
		/**
		 * Updates the progress control with the given percentage.
		 * 
		 * @param percent The new progress percentage.
		 */
		public void newProgress(int percent) {
			resultController.getProgressControl().setProgress(percent);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener#logLine(java.lang.String)
		 */
		@Override
		public void logLine(String line) {
			// Only immediate repeats are skipped; line must be non-null.
			if (line.equals(lastLogLine))
				return;
			
			addDetailsText(String.format("%s\n", line));
			lastLogLine = line;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener#startTask(java.lang.String)
		 */
		@Override
		public void startTask(String name) {
			resultController.getProgressControl().setText(name);
			// No newline here; finishTask appends the OK text, so a finished task reads as one
			// line: "- name... OK".
			addDetailsText(String.format("- %s...", name));
			
			// The firmware-writing task reports no percentage, so the bar switches to
			// indeterminate.
			if (name.equals(CloudFirmwareUpdater.TASK_UPDATING_FW))
				resultController.getProgressControl().setIndeterminate();
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener#finishTask()
		 */
		@Override
		public void finishTask() {
			addDetailsText(String.format(" %s\n", XStudioAddon.getBundle().getString("fwumanager.ok")));
		}
	}
	
	/**
	 * Progress listener that shows the progress of a local update in the
	 * result page.
	 */
	public class LocalUpdateListener extends ResettableProgressListener {

		private int totalWork = 0;
		private int currentWork = 0;
		private boolean showSubtasks = true;
		
		/**
		 * Constructs a new instance of {@link LocalUpdateListener}
		 * with the given tab controller.
		 * 
		 * @param tabController The tab controller instance the listener is attached to.
		 */
		public LocalUpdateListener(TabController tabController) {
			this(tabController, true);
		}
		
		/**
		 * Constructs a new instance of {@link LocalUpdateListener}
		 * with the given tab controller and subtasks boolean.
		 * 
		 * @param tabController The tab controller instance the listener is attached to.
		 * @param showSubtasks {@code true} to show subtasks, {@code false} otherwise.
		 */
		public LocalUpdateListener(TabController tabController, boolean showSubtasks) {
			super(tabController, false);
			this.showSubtasks = showSubtasks;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xstudio.app.listeners.ResettableProgressListener#beginTask(java.lang.String, int)
		 */
		@Override
		public void beginTask(String task, int totalWork) {
			// With -1, totalWork and currentWork keep their previous values.
			super.beginTask(task, totalWork);
			// A total work of -1 means the amount of work is unknown.
			if (totalWork == -1) 
				resultController.getProgressControl().setIndeterminate();
			else {
				this.totalWork = totalWork;
				// Counters restart for every task with a known size.
				currentWork = 0;
				resultController.getProgressControl().setProgress(0);
			}
			resultController.getProgressControl().setText(TextUtils.removeEndDots(task));
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xstudio.app.listeners.ResettableProgressListener#subTask(java.lang.String)
		 */
		@Override
		public void subTask(String subTask) {
			// Check if we should show subtasks.
			if (!showSubtasks)
				return;
			
			// Text such as "Writing: 45%" is cut to "Writing." so the percentage is not shown as
			// subtext. Such text must contain ':', otherwise substring(0, -1) throws.
			if (subTask.endsWith("%")) {
				subTask = subTask.substring(0, subTask.indexOf(":"));
				subTask += ".";
			}
			
			resultController.getProgressControl().setSubText(TextUtils.removeEndDots(subTask));
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xstudio.app.listeners.ResettableProgressListener#worked(int)
		 */
		@Override
		public void worked(int work) {
			currentWork += work;
			// Multiplying first keeps integer division from truncating, e.g. 30 of 120 gives 3000
			// / 120 = 25. Before any task of known size there is no progress to show.
			if (totalWork > 0)
				resultController.getProgressControl().setProgress(100 * currentWork / totalWork);
		}
		
		public void startUpdate() {
			// Do nothing in the local listener.
		}
		
		public void finishUpdate() {
			// Do nothing in the local listener.
		}
		
		public void finishProgress() {
			// Do nothing.
		}
		
		public void done() {
			// Do nothing.
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xstudio.app.listeners.ResettableProgressListener#addLogText(java.lang.String)
		 */
		@Override
		public void addLogText(String text) {
			addDetailsText(text);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xstudio.app.listeners.ResettableProgressListener#addLogLine(java.lang.String)
		 */
		@Override
		public void addLogLine(String line) {
			addDetailsText(line + "\n");
		}
		
		/**
		 * Opens the modem update USB popup and waits until it is closed.
		 * 
		 * @param isBootloader Value passed to the popup.
		 * 
		 * @return {@code true} if the popup was accepted, {@code false} otherwise.
		 */
		public boolean openModemUpdateUsbDialog(boolean isBootloader) {
			// Same blocking pattern as question(); the popup is built and shown on the FX thread.
			Semaphore semaphore = new Semaphore(0);
			AtomicBoolean result = new AtomicBoolean();
			
			Platform.runLater(() -> {
				ModemUpdateUsbPopup popup = new ModemUpdateUsbPopup(
						isBootloader,
						tabController);
				
				result.set(popup.showAndWait() == TabPopupButtonType.OK);
				
				semaphore.release();
			});
			
			try {
				semaphore.acquire();
			} catch (InterruptedException e) { /* Do nothing. */ }
			
			return result.get();
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xstudio.app.listeners.ResettableProgressListener#openError(java.lang.String, java.lang.String)
		 */
		@Override
		public void openError(String title, String message) {
			Platform.runLater(() -> TabPopup.openError(title, message, tabController));
		}
		
		/**
		 * Opens the modem version popup and waits until it is closed.
		 * 
		 * @param fw The firmware to update.
		 * @param device The device to update.
		 * 
		 * @return The selected modem version, or {@code null} if the popup
		 *         was not accepted.
		 */
		public String openModemVersionDialog(XBeeFirmware fw, XBeeDevice device) {
			Semaphore semaphore = new Semaphore(0);
			AtomicBoolean result = new AtomicBoolean();
			
			// Unlike the USB popup, this popup is constructed on the calling thread; only showing
			// it is queued to the FX thread.
			ModemVersionPopup popup = new ModemVersionPopup(fw, device, tabController);
			
			Platform.runLater(() -> {
				result.set(popup.showAndWait() == TabPopupButtonType.OK);
				semaphore.release();
			});
			
			try {
				semaphore.acquire();
			} catch (InterruptedException e) { /* Do nothing. */ }
			
			// null signals that the popup was not accepted.
			return !result.get() ? null : popup.getSelectedModemVersion();
		}
	}
	
}
