/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * One AT setting of a firmware definition: its values (edited, on the device, default), its place in the
 * categories, its requirements on other settings and its validation. Subclasses give the kind of control.
 */
package com.pelviza.xctung.firmware.models;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractXBeeSetting implements Cloneable {

	public static final int TYPE_NUMBER = 0;
	public static final int TYPE_COMBO = 1;
	public static final int TYPE_NO_CONTROL = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_BUTTON = 4;

	/**
	 * Called when a setting's value or the state of a setting it depends on changes.
	 */
	public interface IRequirementsListener {
		void settingUpdated(AbstractXBeeSetting setting, AbstractXBeeSetting atcomSetting, int type, String lastValue,
				String newValue);
	}

	/**
	 * A rule on another setting: while this setting's value is not one of {@code exceptValues}, the setting
	 * {@code atCommand} must hold one of {@code values}.
	 */
	public static class Requirement {
		private final String atCommand;
		private final List<String> values;
		private final List<String> exceptValues;

		public Requirement(String atCommand, List<String> values, List<String> exceptValues) {
			this.atCommand = atCommand;
			this.values = values;
			this.exceptValues = exceptValues;
		}

		public String getATCommand() {
			return atCommand;
		}

		public List<String> getValues() {
			return values;
		}

		public List<String> getExceptValues() {
			return exceptValues;
		}
	}

	private final String atCommand;
	private String name;
	private String description;
	private String defaultValue;
	private String currentValue;
	private String xbeeValue;
	private String group;
	private boolean state = true;
	private XBeeCategory parentCategory;
	private XBeeFirmware ownerFirmware;
	private int numberOfNetworks = 1;
	private Map<Integer, String> networkValues = new HashMap<>();
	private boolean customDefault;
	private boolean selected;
	private boolean visible = true;
	private List<Requirement> requirements = new ArrayList<>();
	private IRequirementsListener requirementsListener;
	private String validationErrorMessage;

	protected AbstractXBeeSetting(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware) {
		this.atCommand = atCommand;
		this.name = name;
		this.description = description;
		this.defaultValue = defaultValue;
		this.currentValue = defaultValue;
		this.parentCategory = parentCategory;
		this.ownerFirmware = ownerFirmware;
	}

	/**
	 * @return 0 Number, 1 Combo, 2 No control, 3 Text, 4 Button.
	 */
	public abstract int getType();

	/**
	 * Checks the kind-specific rules of the current value.
	 *
	 * @return {@code null} if the value is valid, otherwise the error text.
	 */
	protected abstract String checkValue(String value);

	/**
	 * Validates the current value: the rules of the kind of setting, then the requirements on other settings.
	 *
	 * @return Whether the value is valid; if not, {@link #getValidationErrorMessage()} tells why.
	 */
	public boolean validateSetting() {
		String error = checkValue(currentValue);
		if (error == null)
			error = checkRequirements();
		validationErrorMessage = error;
		return error == null;
	}

	protected void setValidationErrorMessage(String message) {
		validationErrorMessage = message;
	}

	/**
	 * @return {@code null} if every requirement holds, otherwise the error text.
	 */
	protected String checkRequirements() {
		if (ownerFirmware == null || requirements.isEmpty())
			return null;
		for (Requirement requirement : requirements) {
			if (containsValue(requirement.getExceptValues(), currentValue))
				continue;
			AbstractXBeeSetting other = ownerFirmware.getAtSetting(requirement.getATCommand());
			if (other == null)
				continue;
			if (!containsValue(requirement.getValues(), other.getCurrentValue()))
				return String.format("%s requires %s to be %s", atCommand, requirement.getATCommand(),
						String.join(" or ", requirement.getValues()));
		}
		return null;
	}

	/**
	 * Compares as numbers when both texts are hexadecimal (so "0A" equals "a"), else as texts ignoring case.
	 */
	static boolean sameValue(String a, String b) {
		if (a == null || b == null)
			return a == b;
		String x = a.trim();
		String y = b.trim();
		if (isHex(x) && isHex(y))
			return new BigInteger(x, 16).equals(new BigInteger(y, 16));
		return x.equalsIgnoreCase(y);
	}

	static boolean isHex(String text) {
		return text != null && text.matches("[0-9a-fA-F]+");
	}

	private static boolean containsValue(List<String> values, String value) {
		for (String v : values)
			if (sameValue(v, value))
				return true;
		return false;
	}

	public String getATCommand() {
		return atCommand;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	/**
	 * Sets the edited value and tells the settings that depend on this one.
	 */
	public void setCurrentValue(String value) {
		String lastValue = currentValue;
		currentValue = value;
		networkValues.put(1, value);
		if (ownerFirmware == null || sameValue(lastValue, value))
			return;
		for (String dependent : ownerFirmware.getDependencies(atCommand)) {
			AbstractXBeeSetting dependentSetting = ownerFirmware.getAtSetting(dependent);
			if (dependentSetting != null && dependentSetting.requirementsListener != null)
				dependentSetting.requirementsListener.settingUpdated(dependentSetting, this, getType(), lastValue, value);
		}
	}

	/**
	 * @param networkId 1-based network id.
	 */
	public String getCurrentValue(int networkId) {
		if (networkId == 1)
			return currentValue;
		return networkValues.getOrDefault(networkId, defaultValue);
	}

	/**
	 * @param networkId 1-based network id.
	 */
	public void setCurrentValue(String value, int networkId) {
		if (networkId == 1)
			setCurrentValue(value);
		else
			networkValues.put(networkId, value);
	}

	public int getNumberOfNetworks() {
		return numberOfNetworks;
	}

	public void setNumberOfNetworks(int numberOfNetworks) {
		this.numberOfNetworks = Math.max(1, numberOfNetworks);
	}

	public String getXBeeValue() {
		return xbeeValue;
	}

	public void setXBeeValue(String xbeeValue) {
		this.xbeeValue = xbeeValue;
	}

	public XBeeCategory getParentCategory() {
		return parentCategory;
	}

	public XBeeFirmware getOwnerFirmware() {
		return ownerFirmware;
	}

	public boolean isCustomDefault() {
		return customDefault;
	}

	public void setCustomDefault(boolean customDefault) {
		this.customDefault = customDefault;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected != null && selected;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getGroup() {
		return group;
	}

	public boolean getState() {
		return state;
	}

	/**
	 * Takes the name, group and state a cloud descriptor gives this setting.
	 */
	void updateInfo(String name, String group, boolean state) {
		if (name != null && !name.isEmpty())
			this.name = name;
		this.group = group;
		this.state = state;
	}

	public List<Requirement> getRequirements() {
		return requirements;
	}

	public void addRequirement(Requirement requirement) {
		requirements.add(requirement);
	}

	public void setRequirementsListener(IRequirementsListener requirementsListener) {
		this.requirementsListener = requirementsListener;
	}

	public String getValidationErrorMessage() {
		return validationErrorMessage;
	}

	/**
	 * Returns an independent copy of this setting.
	 *
	 * @param parentCategory Category of the copy, or {@code null} to keep this one's.
	 * @param ownerFirmware Firmware of the copy, or {@code null} to keep this one's.
	 */
	public AbstractXBeeSetting cloneSetting(XBeeCategory parentCategory, XBeeFirmware ownerFirmware)
			throws CloneNotSupportedException {
		AbstractXBeeSetting copy = (AbstractXBeeSetting) super.clone();
		copy.networkValues = new HashMap<>(networkValues);
		copy.requirements = new ArrayList<>(requirements);
		copy.requirementsListener = null;
		if (parentCategory != null)
			copy.parentCategory = parentCategory;
		if (ownerFirmware != null)
			copy.ownerFirmware = ownerFirmware;
		copyLists(copy);
		return copy;
	}

	/**
	 * Gives the copy its own lists; subclasses holding lists override it.
	 */
	protected void copyLists(AbstractXBeeSetting copy) {
	}

	@Override
	public String toString() {
		return atCommand + (name != null && !name.isEmpty() ? " (" + name + ")" : "");
	}
}
