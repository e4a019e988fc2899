/*
 * Edits the device's node name through one of two paths, chosen by the type of device. For an
 * XBeeModule, the NI setting is resolved from the firmware, and edits in the text field flow into
 * it. The inherited read and write then use updateSettings, which is the same list for both. For a
 * CloudXBeeModule, no firmware setting is loaded. The text starts from the device's name property,
 * and refreshConfiguration and saveConfiguration are replaced by background tasks that call the
 * cloud device directly.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;

import java.text.MessageFormat;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

public class QADeviceNameController extends AbstractQuickActionController {
	
	// Settings.
	private static final String SETTING_NI = "NI";
	
	// Variables.
	@FXML
	private TextField deviceNameTextField;

	/**
	 * Stays null for cloud devices, and for firmware that has no NI setting.
	 */
	private AbstractXBeeSetting niSetting;
	
	/**
	 * Holds NI alone, or nothing at all when the firmware lacks NI; it remains null for cloud
	 * devices, which bypass the inherited read and write.
	 */
	private ArrayList<AbstractXBeeSetting> updateSettings;
	
	@Override
	public void loadSettings() {
		if (device instanceof XBeeModule) {
			// Update value of synchronizable settings.
			synchronizeSettings();
			
			deviceNameTextField.textProperty().addListener((l, oldV, newV) -> {
				// Ignores unchanged text, and edits made when there is no NI setting to store them
				// in.
				if (oldV.equals(newV) || niSetting == null) return;
				
				niSetting.setCurrentValue(newV);
				validateConfiguration();
			});
		} else if (device instanceof CloudXBeeModule) {
			// Get the current device name.
			deviceNameTextField.setText(device.nameProperty().get());
		}
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		return updateSettings;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		return updateSettings;
	}

	@Override
	protected void configurationRead() {
		Platform.runLater(() -> {
			deviceNameTextField.setText(niSetting.getCurrentValue());
			deviceNameTextField.requestFocus();
			// Selecting from the end back to 0 highlights the whole name, with the caret at the
			// start, so typing replaces it.
			deviceNameTextField.selectRange(deviceNameTextField.getText().length(), 0);
			validateConfiguration();
		});
	}

	@Override
	protected void configurationSaved() {
		// Force refresh device info.
		((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);
		XStudioAddon.updateDevice(device);
		
		validateConfiguration();
	}

	@Override
	public void onControlPlaced(Region region) {
	}
	
	@Override
	public boolean refreshConfiguration() {
		// Cloud devices are refreshed from the cloud service and report true straight away; other
		// devices use the inherited refresh.
		if (device instanceof CloudXBeeModule) {
			refreshCloudName();
			return true;
		}
		return super.refreshConfiguration();
	}
	
	@Override
	public void saveConfiguration() {
		if (device instanceof CloudXBeeModule) {
			saveCloudName();
		} else {
			 super.saveConfiguration();
		}
	}

	private void validateConfiguration() {
		clearErrorStyles();
		String errorMessage = null;
		// Only NI is validated, and a failure both highlights the field and disables the apply
		// button.
		if (!niSetting.validateSetting()) {
			errorMessage = niSetting.getValidationErrorMessage();
			deviceNameTextField.getStyleClass().add("qa-error-field");
		}

		// Notify that the data of the control has changed.
		if (quickActionValidationListener != null) quickActionValidationListener.controlValidated(errorMessage);
		
		applyButton.setDisable(errorMessage != null);
	}
	
	private void clearErrorStyles() {
		if (deviceNameTextField.getStyleClass().contains("qa-error-field"))
			deviceNameTextField.getStyleClass().remove("qa-error-field");
	}

	private void refreshCloudName() {
		Task<Void> task = new Task<Void> () {
			@Override
			protected Void call() throws Exception {
				// Runs off the FX thread; the text field is updated only later, in the success
				// handler.
				CloudDevice cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
				
				// Refresh cloud device information.
				cloudDevice.refreshDevice();
				
				// Update cloud device.
				XStudioAddon.updateDevice(cloudDevice);
				
				return null;
			}
		};
		
		// Actions to perform when succeeded.
		task.setOnSucceeded(event -> {
			// Re-reads the name property once the refreshed device has been passed to
			// updateDevice.
			deviceNameTextField.setText(device.nameProperty().get());
			parentController.hideLoadingBox();
		});
		
		// Actions to perform when failed.
		task.setOnFailed(e -> {
			parentController.hideLoadingBox();
		});
		
		// Launch loading box popup.
		parentController.executeTask(task, XStudioAddon.getBundle().getString("qa.refresh_data"), -1);
	}

	private void saveCloudName() {
		Task<Void> task = new Task<Void> () {
			@Override
			protected Void call() throws Exception {
				CloudDevice cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
				
				// Change the device name.
				cloudDevice.changeName(deviceNameTextField.getText());
				
				// Update cloud device.
				XStudioAddon.updateDevice(cloudDevice);
				
				return null;
			}
		};
		
		// Actions to perform when succeeded.
		task.setOnSucceeded(event -> {
			parentController.hideLoadingBox();
		});
		
		// Actions to perform when failed.
		task.setOnFailed(event -> {
			// The exception's message is placed into the localized save-error description.
			TabPopup.openError(XStudioAddon.getBundle().getString("qa.save_data.error.title"),
					MessageFormat.format(
					XStudioAddon.getBundle().getString("qa.save_data.error.description"),
					task.getException().getMessage()), tabController);
			parentController.hideLoadingBox();
		});

		// Launch loading box popup.
		parentController.executeTask(task, XStudioAddon.getBundle().getString("qa.save_data"), -1);
	}
	
	@Override
	public void synchronizeSettings() {
		XBeeFirmware xBeeFirmware = XStudioAddon.getResourcesManager()
				.getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule) device);
		niSetting = xBeeFirmware.getAtSetting(SETTING_NI);
		updateSettings = new ArrayList<>();
		// A firmware without NI leaves the list empty, so the inherited read and write have no
		// settings to process.
		if (niSetting != null) updateSettings.add(niSetting);
	}
}
