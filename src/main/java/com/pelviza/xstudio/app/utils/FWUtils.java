package com.pelviza.xstudio.app.utils;

import com.pelviza.xstudio.app.XBeeFirmwaresManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;

import javafx.collections.ObservableList;

/**
 * Firmware version helpers.
 */
public class FWUtils {

	/**
	 * Returns whether there is a newer firmware than the given version in the function set of
	 * the XBee products that hold it.
	 * 
	 * @param fw The firmware version (hexadecimal string).
	 * 
	 * @return {@code true} if a newer firmware version is available, {@code false} otherwise.
	 */
	public static boolean hasUpdateFirmware(String fw) {
		if (fw == null || fw.isEmpty())
			return false;
		XBeeFirmwaresManager fwsManager = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager();
		ObservableList<XBeeProduct> products = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts();
		synchronized (products) {
			for (XBeeProduct product : products) {
				for (XBeeProductFirmware productFirmware : product.getAvailableFirmware()) {
					if (!productFirmware.getVersion().equalsIgnoreCase(fw))
						continue;
					for (String version : fwsManager.getFirmwareVersions(productFirmware.getFunctionSet().getFamily().getName(),
							productFirmware.getFunctionSet().getName()))
						if (Long.parseLong(version, 16) > Long.parseLong(fw, 16))
							return true;
				}
			}
		}
		return false;
	}
}
