/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): access to the
 * library's texts (com/pelviza/xbee/cloud/messages.properties).
 */
package com.pelviza.xbee.cloud;

import java.util.ResourceBundle;

public class XBeeCloudAddon {

	private XBeeCloudAddon() {
	}

	public static ResourceBundle getBundle() {
		return ResourceBundle.getBundle("com.pelviza.xbee.cloud.messages");
	}
}
