package com.pelviza.xstudio.app.utils;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.functions.AbstractSpecialFunction;
import com.pelviza.xstudio.app.functions.SpecialFunction;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;

import java.math.BigInteger;

/**
 * Bluetooth utility class.
 *
 */
public class BluetoothUtils {
	
	/**
	 * AT commands holding the salt and the four parts of the verifier.
	 */
	public static final String AT_SALT = "$S";
	public static final String AT_VERIFIER_1 = "$V";
	public static final String AT_VERIFIER_2 = "$W";
	public static final String AT_VERIFIER_3 = "$X";
	public static final String AT_VERIFIER_4 = "$Y";
	
	public static final String SRP_USERNAME = "apiservice";
	public static final int LENGTH_SALT = 4;
	public static final int LENGTH_VERIFIER = 128;
	
	private static final String AT_BLUETOOTH_ENABLE = "BT";
	
	/**
	 * Verifies if the provided setting is enabling Bluetooth, that is, the BT
	 * setting with value 1.
	 * 
	 * @param setting The setting to check.
	 * 
	 * @return {@code true} if the setting is enabling BT. {@code false} otherwise.
	 */
	public static boolean isEnablingBluetooth(AbstractXBeeSetting setting) {
		// Only the exact string "1" on the BT command counts as enabling.
		if (setting.getATCommand().equals(AT_BLUETOOTH_ENABLE) && setting.getCurrentValue().equals("1"))
			return true;
		return false;
	}
	
	/**
	 * Verifies if the provided device has authentication key configured and opens a confirmation popup if needed.
	 *  
	 * @param device The device to check on.
	 * @param controller The IPopupController from which to launch special function popups.
	 */
	public static void checkAuthentication(AbstractXBeeModule device, IPopupController controller) {
		// Any failure from here on, such as a value that isn't valid hex, lands in the catch below
		// and is only printed, so no popup is shown.
		XBeeFirmware firmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(device);
		AbstractXBeeSetting atSaltSetting = firmware.getAtSetting(BluetoothUtils.AT_SALT);
		AbstractXBeeSetting atVerifier1Setting = firmware.getAtSetting(BluetoothUtils.AT_VERIFIER_1);
		AbstractXBeeSetting atVerifier2Setting = firmware.getAtSetting(BluetoothUtils.AT_VERIFIER_2);
		AbstractXBeeSetting atVerifier3Setting = firmware.getAtSetting(BluetoothUtils.AT_VERIFIER_3);
		AbstractXBeeSetting atVerifier4Setting = firmware.getAtSetting(BluetoothUtils.AT_VERIFIER_4);
		try {
			long currentSalt = Long.parseLong(atSaltSetting.getCurrentValue(), 16);
			// The four parts are joined in $V, $W, $X, $Y order before parsing, so "1A" + "00" +
			// "00" + "FF" reads as 0x1A0000FF; reordering them changes the number.
			BigInteger currentVerifier = new BigInteger(atVerifier1Setting.getCurrentValue() + atVerifier2Setting.getCurrentValue() + atVerifier3Setting.getCurrentValue() + atVerifier4Setting.getCurrentValue(), 16);
						
			// Authentication counts as not set only when both salt and the whole verifier are
			// zero.
			if (currentSalt == 0x00 && currentVerifier.equals(BigInteger.ZERO)) {
				if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("settings.auth_not_set.title"),
						XStudioAddon.getBundle().getString("settings.auth_not_set.description"), controller) == TabPopupButtonType.YES) {
					// Device and controller are set before running, since the function works on
					// that device and opens its popups through that controller.
					AbstractSpecialFunction sF = SpecialFunction.get(SpecialFunction.FUNCTION_BLUETOOTH_AUTHENTICATION.getID());
					sF.setDevice(device);
					sF.setPopupController(controller);
					sF.runFunction(firmware);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
