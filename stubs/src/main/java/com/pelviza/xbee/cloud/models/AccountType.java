/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): the kinds of
 * account the program manages.
 */
package com.pelviza.xbee.cloud.models;

public enum AccountType {

	DRM("Remote manager"),
	IOT_SUITE("IoT suite");

	private final String name;

	AccountType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
