package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.concurrent.Task;
import javafx.scene.layout.Region;

/**
 * Class controller for the Restore Certificates quick action.
 * <p>
 * For this action, the {@code XBeeConfiguration} class is used to set the {@code XC}
 * AT Command without parameters to restore the certificates with the default ones. 
 * 
 *
 */
public class QARestoreCertificatesController extends AbstractQuickActionController {

	/**
	 * XC is sent without a parameter, which restores the default certificates.
	 */
	private static final String SETTING_XC = "XC";
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getReadSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// No settings are read or written; the action runs entirely in saveConfiguration.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getWriteSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationRead()
	 */
	@Override
	protected void configurationRead() { }

	/*
	 *	(non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#onControlPlaced()
	 */
	@Override
	public void onControlPlaced(Region region) { }
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationSaved()
	 */
	@Override
	protected void configurationSaved() { }
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#loadSettings()
	 */
	@Override
	public void loadSettings() { }
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#
	 * saveConfiguration()
	 */
	@Override
	public void saveConfiguration() {

		// Auxiliary variable to keep track of the port's previous state.
		AtomicBoolean wasPortBusy = new AtomicBoolean();
		
		// Create and configure a task that will be in charge of marking the port as busy
		// and executing the action.
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// This flag is set on the task thread and cleared in both completion handlers.
				actionInProgress = true;
				
				String port = dashboardController.getSerialPortFromDevice(device);
				// Records whether the port was already in use, so the handlers release it only if
				// this task claimed it. The AtomicBoolean lets the lambdas share a value that is
				// set on the task thread and read on the JavaFX thread.
				wasPortBusy.set(dashboardController.isSerialPortInUse(port));
				// If the port was not busy before the action, set it as busy now
				// while the action is being performed.
				if (!wasPortBusy.get())
					dashboardController.setPortBusy(port, true);
				
				// Any exception from here on, including a failed cast to LocalXBeeModule, sends
				// the task to the failure handler. The port has already been marked busy, and that
				// handler still releases it.
				parentController.getOperationProgressListener().beginTask(XStudioAddon.getBundle().
						getString("qa.restore_certificates.restoring"), -1);
				
				// Restore the certificates with the default ones: use the XC command internally
				// with no parameter.
				ATCommandStatus status = XBeeConfiguration.setParameter(((LocalXBeeModule)device).
						getXBeeDevice(),
						SETTING_XC, null, parentController.getOperationProgressListener());
				// Any status other than OK, including no status at all, becomes an exception so
				// the failure handler can report it.
				if (status == null || status != ATCommandStatus.OK)
					throw new Exception(XStudioAddon.getBundle().getString("qa.restore_certificates.error.command"));
				return null;
			}
		};

		// The port is looked up again from the device rather than reused from the task.
		task.setOnSucceeded(e -> {
			actionInProgress = false;
			
			// Release the port if was not in use before the action.
			if (!wasPortBusy.get())
				dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
			
			// Notify that the action finished.
			parentController.hideLoadingBox();
		});

		// On failure the error popup is shown, and the port is freed only if this task marked it
		// busy.
		task.setOnFailed(e -> {
			actionInProgress = false;
			
			// If there was an error, show a notification to the user.
			TabPopup.openError(XStudioAddon.getBundle().getString("qa.restore_certificates.error.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("qa.restore_certificates.error.description"),
							task.getException().getMessage()),
					tabController);
			
			// Notify that the action finished.
			parentController.hideLoadingBox();
			
			// Release the port if was not in use before the action.
			if (!wasPortBusy.get())
				dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
		});

		// Check if Quick Action can be performed.
		if (!dashboardController.canStartProcess(device))
			return;

		// Execute the previously defined task.
		parentController.executeTask(task,
				XStudioAddon.getBundle().getString("qa.restore_certificates.restoring"), -1);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#synchronizeSettings()
	 */
	@Override
	public void synchronizeSettings() {
	}
	
}
