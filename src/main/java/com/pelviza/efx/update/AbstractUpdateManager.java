package com.pelviza.efx.update;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 *<p>
 * Checks for a new version of the application on the update server and, when there is one and
 * the user accepts, installs it and asks to restart. The steps are reported through the
 * callbacks, which run on the thread of the update service.
 *</p>
 *<p>
 * No update server is available to the application yet: the check reports that the server
 * can't be reached.
 *</p>
 */
public abstract class AbstractUpdateManager {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	public static final String ERROR_TITLE = "Update";
	public static final String ERROR_SERVER_UNREACHABLE = "The update server can't be reached.";

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	private Service<Void> service;
	private Stage stage;

	/**
	 * Starts the update check. The service starts once the caller returns to the JavaFX
	 * application thread.
	 * 
	 * @param silentMode {@code true} to run in the background, {@code false} otherwise.
	 */
	public void start(boolean silentMode) {
		stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
				.findFirst().orElse(null);
		service = startService(() -> {
			checkUpdatesStarted();
			updateError(ERROR_TITLE, ERROR_SERVER_UNREACHABLE);
		});
	}

	/**
	 * Makes a service whose task runs {@code work}, and starts it once the caller returns to the JavaFX application
	 * thread. Shared by the update, firmware install and forced updates managers.
	 */
	public static Service<Void> startService(Runnable work) {
		Service<Void> service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() {
						work.run();
						return null;
					}
				};
			}
		};
		Platform.runLater(service::start);
		return service;
	}

	/**
	 * @return The service running the update.
	 */
	public Service<Void> getService() {
		return service;
	}

	/**
	 * @return The stage the update dialogs belong to.
	 */
	public Stage getStage() {
		return stage;
	}

	public abstract void checkUpdatesStarted();

	public abstract void updatesAvailable(boolean updatesAvailable, String newVersion);

	public abstract boolean shouldUpdate(String title, String license);

	public abstract void updateStarted();

	public abstract void updateProgress(int percent);

	public abstract boolean shouldRestart(String title, String restartQuestion);

	public abstract void updateFinished();

	public abstract void updateError(String title, String message);
}
