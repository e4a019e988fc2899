/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A combo setting: the value is the index of the chosen item, in hex ("Label [index]" items).
 */
package com.pelviza.xctung.firmware.models;

import java.util.ArrayList;
import java.util.List;

public class XBeeSettingCombo extends AbstractXBeeSetting {

	private List<String> items = new ArrayList<>();

	public XBeeSettingCombo(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware, List<String> items) {
		super(atCommand, name, description, defaultValue, parentCategory, ownerFirmware);
		if (items != null)
			this.items.addAll(items);
	}

	@Override
	public int getType() {
		return TYPE_COMBO;
	}

	/**
	 * @return The item labels in value order.
	 */
	public List<String> getItems() {
		return items;
	}

	/**
	 * @return The index the hex value selects, or -1 if it selects no item.
	 */
	public int getIndexFromValue(String value) {
		return getIndexFromValue(value, -1);
	}

	/**
	 * @return The index the hex value selects, or {@code notFound} if it selects no item.
	 */
	public int getIndexFromValue(String value, int notFound) {
		if (value == null)
			return notFound;
		String text = value.trim();
		if (text.toLowerCase().startsWith("0x"))
			text = text.substring(2);
		if (!isHex(text) || text.length() > 8)
			return notFound;
		long index = Long.parseLong(text, 16);
		return index < items.size() ? (int) index : notFound;
	}

	/**
	 * @return The hex value of the index, or {@code fallback} if no item has that index.
	 */
	public String getValueFromIndex(int index, String fallback) {
		if (index < 0 || index >= items.size())
			return fallback;
		return Integer.toHexString(index).toUpperCase();
	}

	public int getDefaultSelectedIndex() {
		return getIndexFromValue(getDefaultValue(), 0);
	}

	@Override
	protected String checkValue(String value) {
		int index = getIndexFromValue(value);
		if (index < 0)
			return getATCommand() + ": the value must select one of the " + items.size() + " options";
		String item = items.get(index).toLowerCase();
		if (item.startsWith("reserved [") || item.contains("n/a"))
			return getATCommand() + ": option '" + items.get(index) + "' is not available";
		return null;
	}

	@Override
	protected void copyLists(AbstractXBeeSetting copy) {
		((XBeeSettingCombo) copy).items = new ArrayList<>(items);
	}
}
