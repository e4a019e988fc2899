package com.pelviza.efx.installfirmware;

import com.pelviza.xctung.firmware.models.XBeeFirmware;

import com.pelviza.efx.update.AbstractUpdateManager;

import java.util.ArrayList;

import javafx.concurrent.Service;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 *<p>
 * Applies the forced updates table of the update server: firmware definitions the application
 * must add or remove. The steps are reported through the callbacks, which run on the thread of
 * the service.
 *</p>
 *<p>
 * No update server is available to the application yet: the check reports that the server
 * can't be reached.
 *</p>
 */
public abstract class AbstractForceUpdatesManager {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	public static final String ERROR_TITLE = "Forced updates";
	public static final String ERROR_SERVER_UNREACHABLE = "The update server can't be reached.";

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	private Service<Void> service;
	private Stage stage;

	/**
	 * Starts the forced updates check. The service starts once the caller returns to the JavaFX
	 * application thread.
	 * 
	 * @param background {@code true} to run in the background, {@code false} otherwise.
	 */
	public void start(boolean background) {
		stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
				.findFirst().orElse(null);
		service = AbstractUpdateManager.startService(() -> {
			processStarted();
			updateError(ERROR_TITLE, ERROR_SERVER_UNREACHABLE);
		});
	}

	/**
	 * @return The service running the check.
	 */
	public Service<Void> getService() {
		return service;
	}

	/**
	 * @return The stage the dialogs belong to.
	 */
	public Stage getStage() {
		return stage;
	}

	public abstract void processStarted();

	public abstract void updateProgress(int progress);

	public abstract void updateTitle(String title);

	public abstract void updateMessage(String message);

	public abstract void processFinished();

	public abstract void updateError(String title, String message);

	public abstract void showInfo(String title, String message);

	public abstract int compareVersions(String productVersion, String firmwareVersion);

	public abstract String getProductVersion();

	public abstract void addXBeeFirmwareTemplate(XBeeFirmware firmware);

	public abstract void removeXBeeFirmwareTemplate(XBeeFirmware firmware);

	public abstract boolean isFirmwareInstalled(String productId);

	public abstract ArrayList<XBeeFirmware> getXBeeFirmwareTemplates();
}
