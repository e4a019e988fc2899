package com.pelviza.xstudio.app.functions;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;

import javafx.concurrent.Task;

/**
 * This class represents a Clean Shutdown function.
 */
public class CleanShutdownSpecialFunction extends AbstractSpecialFunction {

	// Constants.
	private static final String AT_SHUTDOWN = "SD";

	/**
	 * The same process ID is used to connect and disconnect, pairing both calls in the connections
	 * manager.
	 */
	private static final String PROCESS_ID_CLEAN_SHUTDOWN = "CLEAN_SHUTDOWN"; //$NON-NLS-1$

	// Maximum wait time for the shutdown command response (2 minutes).
	private static final int MAX_TIMEOUT = 120000;

	// Variables.
	private boolean shutdownSuccess = false;
	
	/**
	 * A new progress popup is created per run; the task's success and failure handlers close it.
	 */
	private ProgressPopup progressPopup;

	/**
	 * Constructor.
	 */
	public CleanShutdownSpecialFunction() {
		super(XStudioAddon.getBundle().getString("special_function.clean_shutdown.name"), //$NON-NLS-1$
				XStudioAddon.getBundle().getString("special_function.clean_shutdown.description")); //$NON-NLS-1$
	}

	/**
	 * Returns the 'Clean Shutdown' button caption.
	 *
	 * @return The button caption.
	 */
	@Override
	public String getButtonCaption() {
		return XStudioAddon.getBundle().getString("special_function.clean_shutdown.button_caption"); //$NON-NLS-1$
	}

	/**
	 * Performs the clean shutdown operation.
	 */
	@Override
	public void runFunction(XBeeFirmware xbeeFirmware) {
		// Ask for confirmation.
		TabPopupButtonType result = TabPopup.openQuestion(XStudioAddon.getBundle().getString("special_function.clean_shutdown.name"), //$NON-NLS-1$
				XStudioAddon.getBundle().getString("special_function.clean_shutdown.question_shutdown"), //$NON-NLS-1$
				popupController);
		
		// Any answer other than YES, including dismissing the question, ends here with nothing
		// sent to the device.
		if (result != TabPopupButtonType.YES)
			return;

		// Show the progress popup.
		progressPopup = new ProgressPopup(popupController, true);
		progressPopup.show();
		
		// Create and run the clean shutdown task.
		Thread shutdownTask = new Thread(createShutdownTask());
		// Daemon, so a shutdown still waiting up to two minutes for its response does not keep the
		// application from exiting.
		shutdownTask.setDaemon(true);
		// The work runs off the JavaFX thread, and Task runs the success and failure handlers back
		// on it, where the popups are opened.
		shutdownTask.start();
	}
	
	/**
	 * Creates the task to perform the clean shutdown operation.
	 * 
	 * @return the task to perform the clean shutdown operation.
	 */
	public Task<Void> createShutdownTask() {
		final Task<Void> shutdownTask = new Task<Void>() {
			@Override protected Void call() throws Exception {
				// Unknown total work.
				progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("special_function.clean_shutdown.task"), //$NON-NLS-1$
						-1);
				
				progressPopup.getProgressListener().subTask(XStudioAddon.getBundle().getString("special_function.clean_shutdown.subtask"));
				
				// Reset on each run because the field outlives a run; cloud and other modules
				// leave it false and end with the error popup.
				shutdownSuccess = false;
				if (device instanceof LocalXBeeModule)
					shutdownSuccess = shutdownDevice(((LocalXBeeModule)device).getXBeeDevice());
				else if (device instanceof CloudXBeeModule) {
					// Nothing is done for cloud modules.
				}
				
				return null;
			}
		};
		
		// On succeeded.
		shutdownTask.setOnSucceeded(onSucceeded -> {
			// Reached whenever call returns normally, including the cloud case that did nothing,
			// so the flag decides the message.
			progressPopup.close();
			
			if (shutdownSuccess)
				TabPopup.openInformation(XStudioAddon.getBundle().getString("special_function.clean_shutdown.name"), //$NON-NLS-1$
						XStudioAddon.getBundle().getString("special_function.clean_shutdown.info_shutdown"), //$NON-NLS-1$
						popupController);
			else
				TabPopup.openError(XStudioAddon.getBundle().getString("special_function.clean_shutdown.name"), //$NON-NLS-1$
						XStudioAddon.getBundle().getString("special_function.clean_shutdown.error_shutdown"), //$NON-NLS-1$
						popupController);
		});
		
		// In case something unexpected happens.
		shutdownTask.setOnFailed(onFailed -> {
			// Exceptions thrown by call, such as an XBeeException from shutdownDevice, end here
			// with the same message as a rejected command.
			progressPopup.close();
			
			TabPopup.openError(XStudioAddon.getBundle().getString("special_function.clean_shutdown.name"), //$NON-NLS-1$
					XStudioAddon.getBundle().getString("special_function.clean_shutdown.error_shutdown"), //$NON-NLS-1$
					popupController);
		});
		
		return shutdownTask;
	}

	@Override
	public boolean isProfileSetting(XBeeProfile xbeeProfile) {
		// This function does not have profile settings.
		return false;
	}

	@Override
	public boolean settingsChanged() {
		// There is no settings for this special function.
		return false;
	}

	@Override
	public boolean isEnabled() {
		// Only local modules are enabled, matching the task, which only shuts down local modules.
		return device instanceof LocalXBeeModule;
	}
	
	@Override
	public boolean isReadOnly() {
		return false;
	}
	
	/**
	 * Shuts down the provided XBee device cleanly.
	 * 
	 * @param device The XBee device to shutdown.
	 * 
	 * @return true if the shutdown process was successful, false otherwise.
	 * 
	 * @throws XBeeException if there is any error setting the Shutdown command.
	 */
	public static boolean shutdownDevice(XBeeDevice device) throws XBeeException {
		try {
			// The finally block disconnects with the same process ID on every path, including a
			// failed send or a connect that throws.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(device, PROCESS_ID_CLEAN_SHUTDOWN);
			// Restore the device to a clean shutdown by setting the SD command.
			ATCommandResponse response = device.sendATCommand(new ATCommand(AT_SHUTDOWN), MAX_TIMEOUT);
			// A missing response and any status other than OK both count as failure; the device is
			// still disconnected before returning.
			if (response == null || response.getResponseStatus() != ATCommandStatus.OK)
				return false;
		} finally {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_CLEAN_SHUTDOWN);
		}
		// Only reached when the SD command was answered with OK status.
		return true;
	}
}
