/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Gateway profile (never built by the program): a backup file the program sends to a gateway.
 */
package com.pelviza.xctung.firmware.models;

public class GatewayProfile {

	private final String attachedBackupPath;

	public GatewayProfile(String attachedBackupPath) {
		this.attachedBackupPath = attachedBackupPath;
	}

	public String getAttachedBackupPath() {
		return attachedBackupPath;
	}
}
