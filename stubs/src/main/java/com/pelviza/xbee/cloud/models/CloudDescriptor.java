/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): the settings
 * descriptor of one firmware (firmware and hardware version as hex text), equal when both versions are.
 */
package com.pelviza.xbee.cloud.models;

import java.util.List;

public class CloudDescriptor {

	private final String firmwareVersion;
	private final String hardwareVersion;
	private final List<DescriptorSetting> settings;

	public CloudDescriptor(String firmwareVersion, String hardwareVersion, List<DescriptorSetting> settings) {
		this.firmwareVersion = firmwareVersion;
		this.hardwareVersion = hardwareVersion;
		this.settings = settings;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public List<DescriptorSetting> getSettings() {
		return settings;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CloudDescriptor))
			return false;
		CloudDescriptor other = (CloudDescriptor) obj;
		return firmwareVersion.equalsIgnoreCase(other.firmwareVersion) && hardwareVersion.equalsIgnoreCase(other.hardwareVersion);
	}

	@Override
	public int hashCode() {
		return (firmwareVersion.toUpperCase() + "/" + hardwareVersion.toUpperCase()).hashCode();
	}
}
