package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * View controller class for the Factory Reset QA.
 *
 */
public class QAFactoryDefaultController extends AbstractQuickActionController {
	
	/**
	 * The RE setting is written as a command. It is never read.
	 */
	private static final String SETTING_RE = "RE";
	
	// Variables.
    @FXML
    private Text descriptionText;
    
	@FXML
	private VBox containerBox;
	
	private ArrayList<AbstractXBeeSetting> updateSettings;
	
	private ProgressPopup progressPopup;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#loadSettings()
	 */
	@Override
	public void loadSettings() {
		// This is only available for XBee devices. Make sure the device is of that type.
		if (!(device instanceof XBeeModule))
			return;
		
		// Create the settings to execute the command.
		XBeeSettingNoControl resetSetting = new XBeeSettingNoControl(SETTING_RE, "", "", "", null, null);
		// The command carries a single-space value rather than an empty one.
		resetSetting.setCurrentValue(" ");
		updateSettings = new ArrayList<>();
		updateSettings.add(resetSetting);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getReadSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// No settings to read.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getWriteSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		// This is null when the device is not an XBee module, because loadSettings then builds no
		// list.
		return updateSettings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationRead()
	 */
	@Override
	protected void configurationRead() {
		// Do nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationSaved()
	 */
	@Override
	protected void configurationSaved() {
		// After a reset all settings must be read again.
		if (!(device instanceof AbstractXBeeModule))
			return;
		((AbstractXBeeModule)device).setShouldRefreshDeviceInfo(true);
		
		// Force an update in the clients to re-read the device information.
		XStudioAddon.updateDevice(device);
		
		// Generate popup.
		generateProgressBarPopup();

		// Rediscover the devices only if it is local.
		if (device instanceof LocalXBeeModule) {
			// The interface is cast to a serial port. The list holds that single port name.
			ArrayList<String> nodesToRediscover = new ArrayList<String>(Arrays.asList(
					((AbstractXBeeSerialPort)((LocalXBeeModule)device).getXBeeDevice().getXBeeInterface()).getPort()));
			// Rediscover the remote devices connected to it.
			XStudioAddon.getXBeesManager().rediscoverDevices(nodesToRediscover, progressPopup);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#onControlPlaced(javafx.scene.layout.Region)
	 */
	@Override
	public void onControlPlaced(Region controlRegion) {
        // The text wraps 60 px narrower than the control's maximum width.
        descriptionText.setWrappingWidth(controlRegion.getMaxWidth() - 60);
	}

	/**
	 * Generates the progress bar popup.
	 */
	private void generateProgressBarPopup() {
		progressPopup = new ProgressPopup(tabController, true);
		String text = MessageFormat.format(XStudioAddon.getBundle().getString("qa.restore_defaults.rediscover"), device.addressProperty().get());
		progressPopup.setStatusText(text);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#synchronizeSettings()
	 */
	@Override
	public void synchronizeSettings() {
		// There are no settings to synchronize.
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#saveConfiguration()
	 */
	@Override
	public void saveConfiguration() {
		// If the device is remote, inform the user about the changes will be deleted.
		if (device instanceof RemoteXBeeModule) {
			String title = XStudioAddon.getBundle().getString("qa.restore_defaults.remote_device.title");
			String message = XStudioAddon.getBundle().getString("qa.restore_defaults.remote_device.description");
			TabPopupButtonType response = TabPopup.openWarningYesNo(title, message, tabController);
			// Any answer other than YES, including closing the popup, cancels the reset.
			if (response != TabPopupButtonType.YES)
				return;
		}
		
		// Call super implementation of this method to continue the process.
		super.saveConfiguration();
	}
}
