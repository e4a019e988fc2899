/*
 * Configures the SRP special function of AbstractSrpFunction with localized name, descriptions and
 * image, and with the "$"-prefixed AT commands for the salt and the four verifier parts. It uses
 * the SRP username "apiservice" and reports itself as not read-only.
 */
package com.pelviza.xstudio.app.functions;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

public class BluetoothAuthenticationSpecialFunction extends AbstractSrpFunction {
	
	public BluetoothAuthenticationSpecialFunction() {
		super(XStudioAddon.getBundle().getString("special_function.bluetooth.name"), 
				XStudioAddon.getBundle().getString("special_function.bluetooth.description"), 
				XStudioAddon.getBundle().getString("special_function.bluetooth.ext_description"), 
				ImagesBundle.getImage("resources/graphics/images/xbee_bluetooth.png"));
	}
	
	@Override
	protected String getSaltATCommand() {
		// Salt and verifier commands share the "$" prefix; only the letter differs: S for salt, V
		// to Y for parts 1 to 4.
		return "$S";
	}

	@Override
	protected String getVerifier1ATCommand() {
		return "$V";
	}

	@Override
	protected String getVerifier2ATCommand() {
		return "$W";
	}

	@Override
	protected String getVerifier3ATCommand() {
		return "$X";
	}

	@Override
	protected String getVerifier4ATCommand() {
		return "$Y";
	}

	@Override
	protected String getSRPUsername() {
		return "apiservice";
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}
}
