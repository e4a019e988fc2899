/*
 * Adapts the shared force-update process to the application. It reports the task to the background
 * task manager, mirrors status text into title and message properties on the JavaFX thread, and
 * shows the final information either as a blocking dialog or as a notification. start must run
 * before processStarted, which uses backgroundTaskManager without a null check. statusMessage is
 * set in processStarted and reused by every later progress update. Firmware template queries and
 * changes are passed straight to the resources manager's firmware manager.
 */
package com.pelviza.xstudio.app.installfirmware;

import com.pelviza.efx.installfirmware.AbstractForceUpdatesManager;
import com.pelviza.efx.uicomponents.utils.VersionUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.BackgroundTaskManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.IBackgroundTask;
import com.pelviza.xstudio.app.models.NotificationData;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.event.ActionEvent;

import org.controlsfx.control.action.Action;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Manager class used to force updates.
 */
public class ForceUpdatesManager extends AbstractForceUpdatesManager implements IBackgroundTask {

	/**
	 * Holds the flag from the last start call; processStarted uses it to pass no owner stage when
	 * the task runs in the background.
	 */
	private boolean inBackground = true;
	/**
	 * Monitor that openInfo uses to hear, from the JavaFX thread, that the dialog call has
	 * returned.
	 */
	private Object lock = new Object();

	private IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
	/**
	 * Base text for progress; updateProgress appends the percentage to it.
	 */
	private String statusMessage;
	private BackgroundTaskManager backgroundTaskManager;
	// Task data
	private StringProperty title = new SimpleStringProperty(XStudioAddon.getBundle().getString("force_updates.dialog_title"));
	private StringProperty message = new SimpleStringProperty(XStudioAddon.getBundle().getString("force_updates.dialog_message"));

	@Override
	public void start(boolean background) {
		// The base start runs first; the task manager is fetched only afterwards, so callbacks
		// made during super.start still see a null manager.
		super.start(background);
		inBackground = background;
		backgroundTaskManager = XStudioAddon.getBackgroundTaskManager();
	}

	@Override
	public Service<Void> getTaskService() {
		return getService();
	}

	@Override
	public StringProperty getDialogTitle() {
		return title;
	}

	@Override
	public StringProperty getDialogMessage() {
		return message;
	}

	@Override
	public void processStarted() {
		statusMessage = XStudioAddon.getBundle().getString("force_updates.start_check");
		// In the background the owner is null; in the foreground the stage from getStage() is
		// passed.
		backgroundTaskManager.onStartTask(this, statusMessage, inBackground ? null : getStage());
		updateMessage(statusMessage);
	}

	@Override
	public void updateProgress(int progress) {
		// The manager gets the text with a percentage, for example a status of "Checking" at
		// progress 40 becomes "Checking 40%". The dialog message property gets the text without
		// it.
		if (backgroundTaskManager != null)
			backgroundTaskManager.updateMessage(this, String.format("%s %d%%", statusMessage, progress));
		updateMessage(statusMessage);
	}

	@Override
	public void updateTitle(final String title) {
		// Property writes are queued on the JavaFX application thread, so callers on worker
		// threads can use this method; the value changes later, not on return.
		Platform.runLater(() -> {
			this.title.set(title);
		});
	}

	@Override
	public void updateMessage(final String message) {
		Platform.runLater(() -> {
			this.message.set(message);
		});
	}

	@Override
	public void processFinished() {
		// The products offer the templates added and removed.
		XStudioAddon.getResourcesManager().getXBeeProductsManager().readXBeeProducts();
		// Skipped when start was never called, so finishing without a manager only rereads the
		// products.
		if (backgroundTaskManager != null)
			backgroundTaskManager.onFinishTask(this);
	}

	@Override
	public void updateError(String title, String message) {
		// The error is posted asynchronously, and the normal finish then runs so the task is still
		// closed in the manager.
		eventBroker.post("SHOW_BACKGROUND_ERROR", message);
		processFinished();
	}

	@Override
	public void showInfo(String title, String message) {
		if (backgroundTaskManager == null)
			return;
		backgroundTaskManager.hideMessage(this);
		// A visible task dialog gets a blocking information dialog; otherwise a notification is
		// sent and the method returns at once.
		if (backgroundTaskManager.isDialogShowing())
			openInfo(title, message);
		else
			openNotification(message);
	}

	@Override
	public int compareVersions(String productVersion, String firmwareVersion) {
		return VersionUtils.compareVersions(productVersion, firmwareVersion);
	}

	@Override
	public String getProductVersion() {
		return XStudioAddon.getVersion();
	}

	@Override
	public void addXBeeFirmwareTemplate(XBeeFirmware firmware) {
		XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().addXBeeFirmwareTemplate(firmware);
	}

	@Override
	public void removeXBeeFirmwareTemplate(XBeeFirmware firmware) {
		XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().removeXBeeFirmwareTemplate(firmware);
	}

	@Override
	public boolean isFirmwareInstalled(String productId) {
		return XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().isFirmwareInstalled(productId);
	}

	@Override
	public ArrayList<XBeeFirmware> getXBeeFirmwareTemplates() {
		return XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmwareTemplates();
	}

	/**
	 * Opens information dialog with the given message on
	 * the application thread.
	 * 
	 * @param title The dialog title.
	 * @param message The dialog message.
	 */
	private void openInfo(String title, String message) {
		// A one-element array lets the lambda set the flag. The flag is set and checked under the
		// same lock, so a notify sent before wait starts is not lost. This must not be called on
		// the JavaFX thread, because waiting there would block the queued runnable forever. An
		// interrupt ends the wait early.
		boolean[] done = {false};
		Platform.runLater(() -> {
			XStudioAddon.openInformation(title, message);
			synchronized (lock) {
				done[0] = true;
				lock.notify();
			}
		});
		synchronized (lock) {
			try {
				while (!done[0])
					lock.wait();
			} catch (InterruptedException e) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Opens computer notification with the given message.
	 * 
	 * @param message The message to show.
	 */
	private void openNotification(String message) {
		ArrayList<Action> actions = new ArrayList<Action>();
		// The only action hides the notification; nothing waits for it to be pressed.
		actions.add(new Action(XStudioAddon.getBundle().getString("general.ok"), new Consumer<ActionEvent>() {
			@Override
			public void accept(ActionEvent event) {
				eventBroker.send("HIDE_NOTIFICATION", null);
			}
		}));
		HashMap<String, NotificationData> dataMap = new HashMap<String, NotificationData>();
		dataMap.put("NOTIFICATION_DATA", new NotificationData(message, ImagesBundle.getImage("resources/graphics/images/app_update.png"), true, false, actions));
		// IEventBroker.send delivers synchronously, unlike the post used for errors.
		eventBroker.send("SHOW_NOTIFICATION", dataMap);

	}
}
