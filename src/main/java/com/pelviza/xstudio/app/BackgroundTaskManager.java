package com.pelviza.xstudio.app;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.IBackgroundTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Class that represents the tasks queue manager.
 * <p>
 * It will report the running background tasks and enqueue them to give the user
 * feedback about the running tasks while the application is in background mode.
 * </p>
 */
public class BackgroundTaskManager {

	/**
	 * Static and insertion-ordered, so it is shared by all instances. The order decides which task
	 * counts as the remaining one and how tasks are listed in the dialog. Values are each task's
	 * current message.
	 */
	private static LinkedHashMap<IBackgroundTask, String> tasks = new LinkedHashMap<>();
	private static Alert progressDialog;
	private static Optional<ButtonType> result = null;
	
	private IEventBroker eventBroker;
	/**
	 * While true, the service's worker keeps looping. It is cleared when the last task finishes,
	 * which ends that worker.
	 */
	private AtomicBoolean anyTaskRunning = new AtomicBoolean(false);
	private Service<Void> service;
	
	/**
	 * Constructor for the {@code BackgroundTaskManager}.
	 */
	public BackgroundTaskManager(IEventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}
	
	/**
	 * Event method called when a new task starts being executed.
	 * 
	 * @param task The backgound task running.
	 * @param message The task message.
	 */
	public synchronized void onStartTask(IBackgroundTask task, String message, Stage mainStage) {
		// Check if task already running.
		if (tasks.containsKey(task))
			return;
		tasks.put(task, message);
		// If there is no task running, emit signal.
		if (anyTaskRunning.get() == false) {
			anyTaskRunning.set(true);
			// The service does no work of its own: it polls every 100 ms until no task remains. It
			// is created only when the flag was false, so only one runs at a time.
			service = new Service<Void>() {
				@Override
				protected Task<Void> createTask() {
					return new Task<Void>() {
						@Override
						protected Void call() throws Exception {
							while (anyTaskRunning.get()) {
								Thread.sleep(100);
							}
							return null;
						}
					};
				}
			};
			service.start();
		}
		// Must follow the put above, because updateMessage ignores tasks that are not in the map.
		updateMessage(task, message);

		// Update dialog's content.
		Platform.runLater(() -> XStudioAddon.formatDialog(tasks));
	
		if (mainStage != null)
			openProgressDialog(mainStage);
	}
	
	/**
	 * Event method called when a task finishes.
	 * 
	 * @param task The background task running.
	 */
	public synchronized void onFinishTask(IBackgroundTask task) {
		if (!tasks.containsKey(task))
			return;
		tasks.remove(task);
		// Once the last task ends, polling stops, the status is hidden and the dialog is dropped.
		// The next openProgressDialog then builds a fresh dialog.
		if (tasks.isEmpty()) {
			anyTaskRunning.set(false);
			eventBroker.send("APP_UPDATE_HIDE", null);
			Platform.runLater(() -> {
				if (isDialogShowing()) {
					progressDialog.close();
				}
				progressDialog = null;
			});
		} else if (tasks.size() == 1) {
			// Update the ongoing message.
			updateMessage((IBackgroundTask)tasks.keySet().toArray()[0], (String)tasks.values().toArray()[0]);
		}
		// Update dialog's content.
		Platform.runLater(() -> XStudioAddon.formatDialog(tasks));
	}
	
	public void updateMessage(IBackgroundTask task, String message) {
		if (!tasks.containsKey(task))
			return;
		tasks.put(task, message);
		HashMap<String, Object> payload = new HashMap<>();
		// With more than one task, a generic "multiple running" text replaces the task's own
		// message.
		payload.put("MSG", tasks.size() > 1 ? XStudioAddon.getBundle().getString("task.multiple_running") : message);
		eventBroker.post("APP_UPDATE_PROGRESS", payload);
		eventBroker.post("APP_UPDATE_SHOW", null);
	}
	
	public void hideMessage(IBackgroundTask task) {
		if (!tasks.containsKey(task))
			return;
		// Hides the status only when this is the sole task, so messages from other tasks stay
		// visible.
		if (tasks.size() <= 1) {
			eventBroker.send("APP_UPDATE_HIDE", null);
		}
	}
	
	public boolean isDialogShowing() {
		if (progressDialog != null && progressDialog.isShowing())
			return true;
		return false;
	}
	
	public void openProgressDialog(Stage mainStage) {
	
		if (tasks.isEmpty())
			return;
		Platform.runLater(() -> {
			if (progressDialog == null) {
						// Create the progress dialog.
						progressDialog = XStudioAddon.createGroupProgressDialog(mainStage,
								XStudioAddon.getBundle().getString("install_fw.install_dialog_title"), 
								tasks, ButtonType.CLOSE, ButtonType.CANCEL);
						
						((Button) progressDialog.getDialogPane().lookupButton(ButtonType.CLOSE))
								.setText(XStudioAddon.getBundle().getString("general.run_background"));
						
						// Open progress dialog.
						result = progressDialog.showAndWait();
						// showAndWait returns only after the dialog closes; result is cleared
						// immediately so it never keeps an old choice.
						result = null;
					
			} else {
				// The existing dialog is reused: its content is refreshed and it is shown again
				// only if hidden.
				if (!progressDialog.isShowing()) {
					XStudioAddon.formatDialog(tasks);
					result = progressDialog.showAndWait();
					result = null;
				}
			}
		});
	}
}
