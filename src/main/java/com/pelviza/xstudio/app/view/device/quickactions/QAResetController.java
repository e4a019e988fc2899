package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.popup.TabPopup;

import java.text.MessageFormat;
import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.scene.layout.Region;

/**
 * Quick action with no settings: applying it resets the device.
 */
public class QAResetController extends AbstractQuickActionController {

	@Override
	public void synchronizeSettings() {
		// Do nothing. There are no settings for this quick action.
	}
	
	@Override
	public void loadSettings() {
		// Do nothing. There are no settings for this quick action.
	}
	
	@Override
	public void onControlPlaced(Region controlRegion) {
		// Do nothing.
	}

	/**
	 * Null for both read and write, since there is nothing to transfer.
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// Do nothing. There are no settings for this quick action.
		return null;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		// Do nothing. There are no settings for this quick action.
		return null;
	}

	@Override
	protected void configurationRead() {
		// Do nothing. There is no read procedure for this quick action.
	}
	
	@Override
	protected void configurationSaved() {
		// Do nothing. There are no settings for this quick action.
	}

	@Override
	public void saveConfiguration() {
		// The reset runs in a background task.
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				device.reset();
				return null;
			}
		};
		
		task.setOnSucceeded(event -> {
			// Hide loading box.
			parentController.hideLoadingBox();
		});
		
		// On failure the exception message is shown; the loading box is hidden on both outcomes.
		task.setOnFailed(event -> {
			// Show the error message.
			TabPopup.openError(XStudioAddon.getBundle().getString("qa.reset.error.title"), MessageFormat.format(XStudioAddon.getBundle().getString("qa.reset.error.description"), task.getException().getMessage()), tabController);
			// Hide loading box.
			parentController.hideLoadingBox();
		});
		
		// If no process may start on this device, the task is dropped without being run.
		if (!dashboardController.canStartProcess(device))
			return;
		parentController.executeTask(task, XStudioAddon.getBundle().getString("qa.reset.resetting"), -1);
	}
}
