/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * The value(s) a profile gives one AT setting, per 1-based network id.
 */
package com.pelviza.xctung.firmware.models;

import java.util.TreeMap;

public class XBeeProfileSetting {

	private final String atCommand;
	private final boolean customDefault;
	private final TreeMap<Integer, String> values = new TreeMap<>();

	public XBeeProfileSetting(String atCommand, boolean customDefault) {
		this.atCommand = atCommand;
		this.customDefault = customDefault;
	}

	public String getATCommand() {
		return atCommand;
	}

	public boolean isCustomDefault() {
		return customDefault;
	}

	public void setValue(String value, int networkId) {
		values.put(networkId, value);
	}

	public String getValue(int networkId) {
		return values.get(networkId);
	}

	public String getValue() {
		return values.isEmpty() ? null : values.firstEntry().getValue();
	}

	public TreeMap<Integer, String> getValues() {
		return values;
	}
}
