/*
 * Base for command handlers that run one JavaFX Task and report it to the BackgroundTaskManager.
 * The constructor wraps the task in a Service and wires success and failure callbacks. execute()
 * fetches the manager and event broker, resolves the window's Stage and calls start(). start()
 * registers the task with the manager on a new thread, then restarts the service on the FX thread.
 * Both callbacks report the task as finished to the manager, and failure also posts
 * SHOW_BACKGROUND_ERROR.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.xstudio.app.BackgroundTaskManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.IBackgroundTask;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.stage.Stage;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public abstract class AbstractBackgroundTaskHandler implements IBackgroundTask {
	
	// Variables.
	
	private Service<Void> service;
	
	/**
	 * Assigned in execute(), not in the constructor; the service callbacks read them, which works
	 * because start() is only reached after execute() has set both.
	 */
	private IEventBroker eventBroker;
	private BackgroundTaskManager backgroundTaskManager;
	
	private StringProperty title;
	private StringProperty message;
	
	private String taskMessage;
	
	// Methods.

	/**
	 * Abstract background task handler class constructor.
	 * 
	 * @param title Dialog title.
	 * @param message Dialog message.
	 * @param taskMessage Task message.
	 * @param errorMessage Error message.
	 * @param task The task to execute.
	 */
	AbstractBackgroundTaskHandler(String title, String message, String taskMessage, String errorMessage, Task<Void> task) {
		service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return task;
			}
		};
		service.setOnSucceeded(event -> backgroundTaskManager.onFinishTask(AbstractBackgroundTaskHandler.this));
		service.setOnFailed(event -> {
			backgroundTaskManager.onFinishTask(AbstractBackgroundTaskHandler.this);
			// errorMessage is used as a MessageFormat pattern with the failure's message as
			// argument 0, so 'Error: {0}' with 'timeout' becomes 'Error: timeout'.
			eventBroker.post("SHOW_BACKGROUND_ERROR", MessageFormat.format(errorMessage,
							AbstractBackgroundTaskHandler.this.service.getException().getMessage()));
		});
		
		this.title = new SimpleStringProperty(title);
		this.message = new SimpleStringProperty(message);
		this.taskMessage = taskMessage;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xstudio.app.models.IBackgroundTask#getTaskService()
	 */
	@Override
	public Service<Void> getTaskService() {
		return service;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xstudio.app.models.IBackgroundTask#getDialogTitle()
	 */
	@Override
	public StringProperty getDialogTitle() {
		return title;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xstudio.app.models.IBackgroundTask#getDialogMessage()
	 */
	@Override
	public StringProperty getDialogMessage() {
		return message;
	}
	
	@Execute
	public void execute(MWindow window, @Named("com.pelviza.xstudio.app.commandParameters.inBackground") String inBackground) {
		backgroundTaskManager = XStudioAddon.getBackgroundTaskManager();
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		
		WWindow wWindow = (WWindow) window.getWidget();
		if (wWindow == null)
			return;
		Stage currentStage = (Stage)wWindow.getWidget();
		if (currentStage == null)
			return;
		
		// parseBoolean is true only for "true" in any case; any other value, null included, shows
		// the task dialog on the current stage.
		boolean inBackgroundBool = Boolean.parseBoolean(inBackground);
		start(inBackgroundBool ? null : currentStage);
	}
	
	/**
	 * Starts the task.
	 * 
	 * @param stage The current stage to show the task dialog on, or {@code null} if the task is executed in background.
	 */
	private void start(Stage stage) {
		// A repeat invocation while the service is still running is ignored.
		if (service.isRunning())
			return;
		
		// onStartTask runs off the FX thread, and the service is restarted only after it returns,
		// on the FX thread where Service must be driven.
		new Thread(() -> {
			backgroundTaskManager.onStartTask(AbstractBackgroundTaskHandler.this, taskMessage, stage);
			
			Platform.runLater(() -> service.restart());
		}).start();
	}
}
