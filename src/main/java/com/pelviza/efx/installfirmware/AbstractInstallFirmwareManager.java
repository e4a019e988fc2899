package com.pelviza.efx.installfirmware;

import com.pelviza.efx.installfirmware.models.LoadedSoftware;
import com.pelviza.efx.update.AbstractUpdateManager;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.util.ArrayList;

import javafx.concurrent.Service;
import javafx.stage.Stage;

/**
 *<p>
 * Looks for new firmware on the firmware server, downloads it and installs it in the
 * application. The steps are reported through the callbacks, which run on the thread of the
 * install service.
 *</p>
 *<p>
 * No firmware server is available to the application yet: the check reports that the server
 * can't be reached.
 *</p>
 */
public abstract class AbstractInstallFirmwareManager {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	public static final String ERROR_TITLE = "Firmware install";
	public static final String ERROR_SERVER_UNREACHABLE = "The firmware server can't be reached.";

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	private Service<Void> service;

	/**
	 * Starts the firmware install check. The service starts once the caller returns to the
	 * JavaFX application thread.
	 * 
	 * @param background {@code true} to run in the background, {@code false} otherwise.
	 */
	public void start(boolean background) {
		service = AbstractUpdateManager.startService(() -> {
			processStarted();
			checkRemoteServerStarted();
			updateError(ERROR_TITLE, ERROR_SERVER_UNREACHABLE);
		});
	}

	/**
	 * @return The service running the install.
	 */
	public Service<Void> getService() {
		return service;
	}

	/**
	 * @return The stage the install dialogs belong to.
	 */
	public Stage getStage() {
		return getOwnerStage();
	}

	public abstract void processStarted();

	public abstract void updateProgress(int progress);

	public abstract void updateTitle(String title);

	public abstract void updateMessage(String message);

	public abstract void processFinished();

	public abstract void updateError(String title, String message);

	public abstract void checkRemoteServerStarted();

	public abstract void installStarted();

	public abstract void downloadFirmware();

	public abstract ArrayList<XBeeFirmware> loadXBeeFirmware(String firmwareLocation, boolean locationIsRemote);

	public abstract void showInfo(String title, String message);

	public abstract boolean showQuestion(String title, String message);

	public abstract void setLoadedSoftware(LoadedSoftware loadedSoftware);

	public abstract void addXBeeFirmwareTemplate(XBeeFirmware firmware);

	public abstract boolean getUseRegulatoryFirmwarePreference();

	public abstract Stage getOwnerStage();
}
