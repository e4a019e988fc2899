package com.pelviza.xstudio.app.view.device.settings;

import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Controller class that contains all the common things that can be used in other 
 * device dialogs, such as common UI elements, helper methods and create task methods.
 * 
 */
public abstract class AbstractSpecialFunctionController {

	@FXML	protected VBox root;
	@FXML	protected Text headerText;
	@FXML	protected ImageView headerImage;
	
	protected IPopupController popupController;
	
	protected XBeeFirmware xbeeFirmware;
	
	/**
	 * This starts false. Subclasses bind it to their own completion state, and once it is bound it
	 * can no longer be set directly.
	 */
	protected BooleanProperty validProperty = new SimpleBooleanProperty(false);
	
	// Progress popup.
	protected ProgressPopup progressPopup;
	
	/**
	 * Sets the current view popup controller.
	 * <p>
	 * The popup controller allows to open popups and manage them.
	 * 
	 * @param popupController The popup controller.
	 * 
	 * @see IPopupController
	 */
	public void setPopupController(IPopupController popupController) {
		this.popupController = popupController;
	}
	
	/**
	 * Sets the header contents (text and image).
	 * 
	 * @param text The text to be displayed.
	 * @param image The image to be displayed.
	 */
	public void setHeader(String text, Image image) {
		headerText.setText(text);
		// The text wraps at the root width minus the image width minus a 5 pixel gap. For example,
		// a 400 wide root and a 48 wide image give 347. The image must not be null.
		headerText.wrappingWidthProperty().bind(root.widthProperty().subtract(image.getWidth()).subtract(5));
		headerImage.setImage(image);
	}
	
	/**
	 * Sets the XBee firmware to configure.
	 * 
	 * @param xbeeFirmware The XBee firmware to configure.
	 */
	public void setFirmware(XBeeFirmware xbeeFirmware) {
		this.xbeeFirmware = xbeeFirmware;
	}

	/**
	 * Returns whether the dialog has been correctly completed.
	 * 
	 * @return A boolean property representing whether the dialog has been correctly completed 
	 * 		   or not.
	 */
	public BooleanProperty validProperty() {
		return validProperty;
	}
	
	/**
	 * Writes the current values in the settings view with the
	 * XBee module given.
	 * 
	 * @param module The XBee module.
	 */
	public void writeValues(AbstractXBeeModule module) {
		if (xbeeFirmware == null) {
			// Firmware not found, do nothing.
			TabPopup.openError(
					XStudioAddon.getBundle().getString("settings.authentication.error.fw_not_found.title"),
					XStudioAddon.getBundle().getString("settings.authentication.error.fw_not_found.description"),
					popupController);
			return;
		}
	
		// Gather the settings.
		ArrayList<AbstractXBeeSetting> settingsToWrite = getSettingsToWrite();
		
		// getSettingsToWrite has already run when a null module returns here, so any side effect
		// it has on the firmware settings stays in place. The firmware check comes first, so a
		// missing firmware shows its error even when no module is given.
		if (module == null)
			return;
		
		// Create the progress popup.
		progressPopup = new ProgressPopup(popupController, false);
		
		// Calculate the total number of ticks to configure.
		int totalTicks = XBeeConfiguration.calculateSettingsTicks(
				module instanceof XBeeModule ? ((XBeeModule)module).getXBeeDevice() : null,
						settingsToWrite, false);
		
		// Begin progress.
		progressPopup.getProgressListener().beginTask(
				XStudioAddon.getBundle().getString("settings.task.writing_values"), totalTicks);
		// The task is begun with its tick total before the popup is shown and before the worker
		// thread starts.
		progressPopup.show();
		
		// Create the write task.
		Task<Void> writeTask = createWriteTask(module, settingsToWrite);
		
		// Lastly, execute the configuration task in a separate thread.
		Thread writeThread = new Thread(writeTask);
		// As a daemon thread, an unfinished write does not keep the JVM running when the
		// application exits.
		writeThread.setDaemon(true);
		writeThread.start();
	}
	
	/**
	 * Creates the write task to configure the settings to write that are to be
	 * written to the given XBee device.
	 * 
	 * @param module The XBee device in which to write the settings.
	 * @param settingsToWrite The settings to write.
	 * 
	 * @return The write task.
	 * 
	 * @see Task
	 */
	protected Task<Void> createWriteTask(AbstractXBeeModule module, 
			ArrayList<AbstractXBeeSetting> settingsToWrite) {
		// Create the write task.
		Task<Void> writeTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// A module that is neither an XBeeModule nor a CloudXBeeModule writes nothing, yet
				// the task still succeeds and closes the popup.
				if (module instanceof XBeeModule)
					XBeeConfiguration.writeSettings(
							((XBeeModule) module).getXBeeDevice(),
							settingsToWrite,
							progressPopup.getProgressListener());
				else if (module instanceof CloudXBeeModule)
					CloudConfiguration.writeSettings(
							((CloudXBeeModule) module).getCloudDevice(),
							settingsToWrite,
							progressPopup.getProgressListener());
				return null;
			}
		};
		// JavaFX runs these handlers on the application thread. The popup closes after a success
		// or an error, and progressPopup is read only when the handler fires.
		writeTask.setOnSucceeded(value -> progressPopup.close());
		writeTask.setOnFailed(value -> {
			progressPopup.close();
			Throwable error = writeTask.getException();
			TabPopup.openError(
					XStudioAddon.getBundle().getString("error.title.write_settings"),
					error != null && error.getMessage() != null ? error.getMessage() : String.valueOf(error),
					popupController);
		});
		
		return writeTask;		
	}
	
	/**
	 * Returns the list of settings to be written.
	 * 
	 * @return The list of settings to be written.
	 */
	protected abstract ArrayList<AbstractXBeeSetting> getSettingsToWrite();
}
