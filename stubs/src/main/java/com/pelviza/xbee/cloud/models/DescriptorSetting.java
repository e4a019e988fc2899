/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): one setting of a
 * descriptor (AT command, the name and group the server shows it under, state flag).
 */
package com.pelviza.xbee.cloud.models;

public class DescriptorSetting {

	private final String atCommand;
	private final String name;
	private final String group;
	private final boolean state;

	public DescriptorSetting(String atCommand, String name, String group, boolean state) {
		this.atCommand = atCommand;
		this.name = name;
		this.group = group;
		this.state = state;
	}

	public String getAtCommand() {
		return atCommand;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public boolean isState() {
		return state;
	}
}
