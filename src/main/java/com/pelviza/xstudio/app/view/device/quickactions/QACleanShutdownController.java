/*
 * Gives a quick action that reads and writes no settings and instead starts a clean shutdown of
 * the device. saveConfiguration first asks the dashboard whether a process may start, and rejects
 * any device that is not a local module with a cellular XBee device. It then runs the shutdown on
 * a background task, clearing actionInProgress and hiding the loading box on both success and
 * failure.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.functions.CleanShutdownSpecialFunction;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;

import java.text.MessageFormat;
import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

public class QACleanShutdownController extends AbstractQuickActionController {

	@FXML
	private Text descriptionText;
	
	@Override
	public void loadSettings() {
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// Returning null for both setting lists means this action has nothing to read or write.
		return null;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		return null;
	}

	@Override
	protected void configurationRead() {
	}

	@Override
	protected void configurationSaved() {
	}

	@Override
	public void onControlPlaced(Region region) {
		// Sizes the description's wrapping to the placed region's maximum width, less 60.
		descriptionText.setWrappingWidth(region.getMaxWidth() - 60);
	}

	@Override
	public void saveConfiguration() {
		// Ask the dashboard if there is an already running process.
		if (!dashboardController.canStartProcess(device)) return;
		
		// Three conditions reject the device, each with the same not-supported popup: it is not a
		// LocalXBeeModule, it has no XBee device attached, or that device's protocol is not
		// cellular.
		if (!(device instanceof LocalXBeeModule) || ((LocalXBeeModule)device).getXBeeDevice() == null
				|| ((LocalXBeeModule)device).getXBeeDevice().getXBeeProtocol() != XBeeProtocol.CELLULAR) {
			TabPopup.openError(XStudioAddon.getBundle().getString("qa.clean_shutdown.error.not_supported.title"),
					XStudioAddon.getBundle().getString("qa.clean_shutdown.error.not_supported.desc"), tabController);
			return;
		}
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Set inside call, so the flag is raised on the task's worker thread, and each
				// completion handler clears it.
				actionInProgress = true;
				CleanShutdownSpecialFunction.shutdownDevice(((LocalXBeeModule)device).getXBeeDevice());
				return null;
			}
		};
		
		// Actions to perform when succeeded.
		task.setOnSucceeded(event -> {
			actionInProgress = false;
			parentController.hideLoadingBox();
		});
		
		// Actions to perform when failed.
		task.setOnFailed(event -> {
			actionInProgress = false;
			// The exception's message is inserted into the localized error text through
			// MessageFormat.
			TabPopup.openError(XStudioAddon.getBundle().getString("qa.clean_shutdown.error.generic.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("qa.clean_shutdown.error.generic.desc"), task.getException().getMessage()),
					tabController);
			parentController.hideLoadingBox();
		});

		parentController.executeTask(task, XStudioAddon.getBundle().getString("qa.clean_shutdown.shutting_down"), -1);
	}

	@Override
	public void synchronizeSettings() {
	}
}
