/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): the device
 * platforms a discovery can look for, told apart by the vendor ID the server reports for a device.
 */
package com.pelviza.xbee.cloud.models;

public enum CloudPlatform {

	XBEE_CELLULAR(0x01000001),
	GATEWAY_IX15(0x01000002);

	private final int vendorId;

	CloudPlatform(int vendorId) {
		this.vendorId = vendorId;
	}

	public int getVendorId() {
		return vendorId;
	}
}
