/*
 * Toggles USB Direct mode on a cellular module through its P1 setting and, on hardware that needs
 * it, through bit 2 of DO as well. synchronizeSettings must run first. It looks up both settings
 * in the device's firmware definition and builds the single list used for reading and for writing.
 * configurationRead works out the current state and labels the apply button. saveConfiguration
 * writes the opposite state before handing off to the base class.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.layout.Region;

/**
 * Controller to set/clear USB Direct Mode for Cellular modems.
 */
public class QAUsbDirectController extends AbstractQuickActionController {

	// Variables.
	private XBeeSettingCombo p1Setting;
	private XBeeSettingNumber doSetting;

	/**
	 * Holds P1 if the firmware defines it, and DO only when the hardware also uses DO; it stays
	 * null until synchronizeSettings runs for a module device.
	 */
	private ArrayList<AbstractXBeeSetting> updateSettings;

	private boolean usbDirectModeEnabled = false;
	private boolean usbDirectWithDOSetting = false;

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
		// Only the value "7" counts as enabled, so a null or any other value reads as disabled.
		usbDirectModeEnabled = "7".equals(p1Setting.getCurrentValue());
		// Some Cellular modems need an extra bit check (DO) to confirm USB Direct mode is on or not
		if (usbDirectModeEnabled && usbDirectWithDOSetting) {
			try {
				// Keeps the enabled state only if DO bit 2 is set: DO "4" parses to 4 with bit 2
				// set, while "3" does not have it. If DO fails to parse, the result from P1 alone
				// stands.
				usbDirectModeEnabled &= ByteUtils.isBitEnabled(Integer.parseInt(doSetting.getCurrentValue(), 16), 2);
			} catch (NumberFormatException e) {
				AppLogger.logError(e.getMessage(), e);
			}
		}

		// Sets the label on the JavaFX thread, and the label offers the opposite of the current
		// state.
		Platform.runLater(() -> {
			applyButton.setText(XStudioAddon.getBundle()
					.getString(usbDirectModeEnabled ? "general.turn_off" : "general.turn_on"));
		});
	}

	@Override
	protected void configurationSaved() {
		if (!(device instanceof AbstractXBeeModule))
			return;

		((AbstractXBeeModule)device).setShouldRefreshDeviceInfo(true);
	}

	@Override
	public void loadSettings() {
		synchronizeSettings();
	}

	@Override
	public void onControlPlaced(Region mainPane) {
		// Nothing to do.
	}

	@Override
	public void saveConfiguration() {
		// Writes the inverse of the last read state: enabled becomes "0" and disabled becomes "7".
		p1Setting.setCurrentValue(usbDirectModeEnabled ? "0" : "7");
		if (usbDirectWithDOSetting && doSetting != null) {
			try {
				int doBitField = Integer.parseInt(doSetting.getCurrentValue(), 16);
				String newValueDO = HexUtils.integerToHexString(
						ByteUtils.setBitEnabled(doBitField, 2, !usbDirectModeEnabled), 1);
				doSetting.setCurrentValue(newValueDO);
			} catch (NumberFormatException e) {
				AppLogger.logError(e.getMessage(), e);
			}
		}

		super.saveConfiguration();
	}

	@Override
	public void synchronizeSettings() {
		// For any device that is not an AbstractXBeeModule, the settings and the list stay as they
		// were.
		if (!(device instanceof AbstractXBeeModule))
			return;

		XBeeFirmware firmwareModule = XStudioAddon.getResourcesManager()
				.getXBeeFirmwaresManager()
				.getXBeeFirmware((AbstractXBeeModule)device);

		p1Setting = (XBeeSettingCombo)firmwareModule.getAtSetting("P1");
		doSetting = (XBeeSettingNumber)firmwareModule.getAtSetting("DO");

		// Strips a "0x" or "0X" prefix and parses the rest as hex, so "0x4B" gives 75; a non-hex
		// value throws, and it is not caught here.
		usbDirectWithDOSetting = CellularModemManager.usbDirectWithDOSetting(
				HardwareVersionEnum.get(Integer.parseInt(
						firmwareModule.getHardwareVersion().replace("0x", "").replace("0X", ""), 16)));

		updateSettings = new ArrayList<>();
		if (p1Setting != null)
			updateSettings.add(p1Setting);
		if (doSetting != null && usbDirectWithDOSetting)
			updateSettings.add(doSetting);
	}
}
