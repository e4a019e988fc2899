package com.pelviza.xstudio.app.update;

import com.pelviza.efx.update.AbstractUpdateManager;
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
 * Drives an update through the background task manager and asks the user to confirm the download
 * and the restart. The question methods block the calling thread until they are answered, so the
 * update callbacks must run off the JavaFX thread.
 */
public class UpdateManager extends AbstractUpdateManager implements IBackgroundTask {

	private boolean result = false;
	private boolean inBackground = true;
	private Object lock = new Object();
	private IEventBroker eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
	private String statusMessage;
	private BackgroundTaskManager backgroundTaskManager;
	private StringProperty title = new SimpleStringProperty(XStudioAddon.getBundle().getString("update.update_dialog_title"));
	private StringProperty message = new SimpleStringProperty(XStudioAddon.getBundle().getString("update.update_dialog_message"));
	
	@Override
	public void start(boolean silentMode) {
		super.start(silentMode);
		inBackground = silentMode;
		// Set only here and used by every callback below, so start must run before any of them.
		backgroundTaskManager = XStudioAddon.getBackgroundTaskManager(); 
	}
	
	public void checkUpdatesStarted() {
		statusMessage = XStudioAddon.getBundle().getString("update.checking_updates");
		// In silent mode no owner stage is passed.
		backgroundTaskManager.onStartTask(this, statusMessage, inBackground ? null : getStage());
	}
	
	public void updatesAvailable(boolean updatesAvailable, String newVersion) {
		if (!updatesAvailable) {
			try {
				// An interrupted pause is ignored and the check continues.
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			Platform.runLater(() -> {
				// With no dialog showing, a negative result produces no message.
				if (backgroundTaskManager.isDialogShowing())
					// If dialog is visible show information with the result of the check for updates.
					XStudioAddon.openInformation(XStudioAddon.getBundle().getString("update.no_updates_title"), XStudioAddon.getBundle().getString("update.no_updates_message"));				
			});
		}
	}
	
	public boolean shouldUpdate(String title, String license) {
		// Hide the common message of the manager.
		backgroundTaskManager.hideMessage(this);
		if (backgroundTaskManager.isDialogShowing()) {
			// Show the dialog.
			result = openQuestion(title, license);
		} else {
			// Show a notification.
			result = openNotification(license);
		}
		// If the user chooses not to update we should notify the manager that the task has finished.
		if (!result)
			backgroundTaskManager.onFinishTask(this);
		return result;
	}
	
	public void updateStarted() {
		statusMessage = XStudioAddon.getBundle().getString("update.downloading_installing");
		backgroundTaskManager.updateMessage(this, statusMessage);
	}
	
	public void updateProgress(int percent) {
		// statusMessage is the text from updateStarted, or the checking text if that was never
		// called; text "Installing" with 42 gives "Installing 42%".
		backgroundTaskManager.updateMessage(this, String.format("%s %d%%", statusMessage, percent));
	}
	
	public boolean shouldRestart(String title, String restartQuestion) {
		// Hide the common message of the manager.
		backgroundTaskManager.hideMessage(this);
		if (backgroundTaskManager.isDialogShowing()) {
			// Show the dialog.
			result = openQuestion(title, restartQuestion);
		} else {
			// Show a notification.
			result = openNotification(restartQuestion);
		}
		// If the user chooses not to restart we should notify the manager that the task has finished.
		if (!result)
			backgroundTaskManager.onFinishTask(this);
		return result;
	}
	
	public void updateFinished() {
		backgroundTaskManager.onFinishTask(this);
	}
	
	public void updateError(String title, String message) {
		// The error is shown later on the UI thread, while the task is reported finished right
		// away.
		Platform.runLater(() -> XStudioAddon.openError(title, message));
		// Notify the manager that the task has finished.
		backgroundTaskManager.onFinishTask(this);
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
	
	/**
	 * Opens a question in UI thread.
	 *
	 * @param title The title of the question.
	 * @param message The message of the question.
	 * @return {@code true} if the question is answered with yes, 
	 *         {@code false} otherwise.
	 */
	private boolean openQuestion(String title, String message) {
		// Cleared first so an interrupted wait returns false rather than an earlier answer.
		result = false;
		boolean[] answered = {false};
		Platform.runLater(() -> {
			result = XStudioAddon.openQuestion(title, message);
			synchronized (lock) {
				answered[0] = true;
				lock.notify();
			}
		});
		// Wait for user answer.
		synchronized (lock) {
			try {
				// Waits for the notify from the UI thread; calling this from the JavaFX thread
				// would block forever, since the posted question could never run.
				while (!answered[0])
					lock.wait();
			} catch (InterruptedException e) {}
		}
		return result;
	}
	
	private boolean openNotification(String message) {
		result = false;
		// Action buttons Yes & No.
		ArrayList<Action> actions = new ArrayList<Action>();
		Action actionYes = new Action(XStudioAddon.getBundle().getString("general.yes"), new Consumer<ActionEvent>() {
			@Override
			public void accept(ActionEvent event) {
				// The answer is stored before notify so the waiting thread reads it after waking.
				result = true;
				synchronized (lock) {
					lock.notify();
				}
				eventBroker.send("HIDE_NOTIFICATION", null);
			}
		});
		
		Action actionNo = new Action(XStudioAddon.getBundle().getString("general.no"), new Consumer<ActionEvent>() {
			@Override
			public void accept(ActionEvent event) {
				result = false;
				synchronized (lock) {
					lock.notify();
				}
				eventBroker.send("HIDE_NOTIFICATION", null);
			}
		});
		actions.add(actionYes);
		actions.add(actionNo);
		
		// Show notification.
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("NOTIFICATION_DATA", new NotificationData(message,
				ImagesBundle.getImage("resources/graphics/images/app_update.png"),
				false, false, actions));
		// Both actions notify the lock, so the wait below ends on either answer.
		eventBroker.send("SHOW_NOTIFICATION", eventData);

		// Wait for user answer.
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {}
		}
		return result;
	}
}
