/*
 * Toggles the device's AM AT setting as a quick action. synchronizeSettings looks the setting up
 * in the device's firmware and puts it in the one list used for both reads and writes.
 * configurationRead records the state and labels the button; saveConfiguration writes the opposite
 * value, then flags device info for refresh.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.layout.Region;

public class QAAirplaneModeController extends AbstractQuickActionController {

	private XBeeSettingCombo amSetting;
	private ArrayList<AbstractXBeeSetting> updateSettings;

	private boolean airplaneModeEnabled = false;

	@Override
	public void loadSettings() {
		synchronizeSettings();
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
		// Only the string "1" counts as on; any other value, including null, reads as off.
		airplaneModeEnabled = "1".equals(amSetting.getCurrentValue()); //$NON-NLS-1$
		Platform.runLater(() -> applyButton.setText(XStudioAddon.getBundle().getString(
				airplaneModeEnabled ? "general.turn_off" : "general.turn_on"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void configurationSaved() {}

	@Override
	public void onControlPlaced(Region area) {}

	@Override
	public void saveConfiguration() {
		if (amSetting == null)
			return;
		// Writes the inverse of the last read state: read "1" writes "0", anything else writes
		// "1".
		amSetting.setCurrentValue(airplaneModeEnabled ? "0" : "1"); //$NON-NLS-1$ //$NON-NLS-2$

		((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);

		super.saveConfiguration();
	}

	@Override
	public void synchronizeSettings() {
		amSetting = (XBeeSettingCombo)XStudioAddon.getResourcesManager().getXBeeFirmwaresManager()
				.getXBeeFirmware((AbstractXBeeModule) device).getAtSetting("AM"); //$NON-NLS-1$
		// The list is rebuilt on each sync and stays empty when the firmware has no AM setting.
		updateSettings = new ArrayList<AbstractXBeeSetting>();
		if (amSetting != null)
			updateSettings.add(amSetting);
	}
}
