/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A category of a firmware definition: settings and sub-categories, shown as a tree in the settings page.
 */
package com.pelviza.xctung.firmware.models;

import java.util.ArrayList;
import java.util.List;

public class XBeeCategory {

	private final String name;
	private final String description;
	private final XBeeCategory parentCategory;
	private final List<XBeeCategory> categories = new ArrayList<>();
	private final ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
	private boolean visible = true;

	public XBeeCategory(String name, String description, XBeeCategory parentCategory) {
		this.name = name;
		this.description = description;
		this.parentCategory = parentCategory;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return The category holding this one, {@code null} at the top level.
	 */
	public XBeeCategory getParentCategory() {
		return parentCategory;
	}

	public List<XBeeCategory> getCategories() {
		return categories;
	}

	public ArrayList<AbstractXBeeSetting> getSettings() {
		return settings;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return name;
	}
}
