/*
 * Describes one parameter of a generated frame: a name and description, one of the CONTROL_*
 * constants choosing the kind of input, plus settings for combo items, byte-length bounds, a
 * default value, and the hardware versions and protocols it applies to. The constructor fixes
 * name, control type and description; every other field is filled later through its setter and
 * stays null, zero or its initial flag until then. Equality and hashing use only name,
 * description, control type and the two applicability lists, so parameters that differ only in
 * flags, items, byte bounds or default value compare equal.
 */
package com.pelviza.xstudio.app.models.framesgenerator;

import com.pelviza.xbee.models.HardwareVersionEnum;

import java.util.ArrayList;

/**
 * Represents a frame generator API parameter.
 */
public class FramesGeneratorAPIParameter {

	// Constants.
	public static final int CONTROL_BYTES					= 0;
	public static final int CONTROL_COMBO 					= 1;
	public static final int CONTROL_TEXT 					= 2;
	public static final int CONTROL_TEXT_NULL_TERMINATED	= 3;
	public static final int CONTROL_EMBEDDED_FRAME			= 4;
	public static final int CONTROL_PHONE_NUMBER			= 5;
	public static final int CONTROL_IP_V4					= 6;
	public static final int CONTROL_IP_V6					= 7;

	private final String name;
	private final String description;

	/**
	 * Holds one of the CONTROL_* constants (0 to 7), but the constructor does no range check and
	 * accepts any int.
	 */
	private final int controlType;

	/**
	 * New parameters start as required and enabled until the setters change these flags.
	 */
	private boolean optional = false;
	private boolean enabled = true;

	/**
	 * Stays null until setItems is called; the getter returns the same list reference the setter
	 * stored, so changes through either side are shared.
	 */
	private ArrayList<String> items;

	/**
	 * All three byte settings default to 0, and no setter checks that bytesMin is at most bytesMax
	 * or that bytesLength lies between them.
	 */
	private int bytesMin;
	private int bytesMax;
	private int bytesLength;

	private String defaultValue;

	// Applicable hw versions and protocols.
	private ArrayList<HardwareVersionEnum> applicableHwVersions;
	/**
	 * Both lists start null, and equals and hashCode treat null as different from an empty list:
	 * an empty list hashes to 1, not 0, and equals only another list.
	 */
	private ArrayList<String> applicableProtocols;

	public FramesGeneratorAPIParameter(String name, int controlType, String description) {
		this.name = name;
		this.controlType = controlType;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() { return description; }

	public int getControlType() {
		return controlType;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isEnabled() { return enabled; }

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ArrayList<String> getItems() {
		return items;
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	public int getBytesMin() {
		return bytesMin;
	}

	public void setBytesMin(int bytesMin) {
		this.bytesMin = bytesMin;
	}

	public int getBytesMax() {
		return bytesMax;
	}

	public void setBytesMax(int bytesMax) {
		this.bytesMax = bytesMax;
	}

	public int getBytesLength() {
		return bytesLength;
	}

	public void setBytesLength(int bytesLength) {
		this.bytesLength = bytesLength;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ArrayList<HardwareVersionEnum> getApplicableHwVersions() {
		return applicableHwVersions;
	}

	public void setApplicableHwVersions(ArrayList<HardwareVersionEnum> applicableHwVersions) {
		this.applicableHwVersions = applicableHwVersions;
	}

	public ArrayList<String> getApplicableProtocols() {
		return applicableProtocols;
	}

	public void setApplicableProtocols(ArrayList<String> applicableProtocols) {
		this.applicableProtocols = applicableProtocols;
	}

	@Override
	public String toString() {
		// Returns only the name, so two parameters with the same name print alike even when equals
		// tells them apart.
		return name;
	}

	@Override
	public int hashCode() {
		// Folds each field's hash (0 for null) into the result, multiplying by 31 before each one,
		// over the same fields that equals compares, so equal objects get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((applicableHwVersions == null) ? 0 : applicableHwVersions.hashCode());
		result = prime * result + ((applicableProtocols == null) ? 0 : applicableProtocols.hashCode());
		result = prime * result + controlType;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a base instance even with
		// identical fields.
		if (getClass() != obj.getClass())
			return false;
		FramesGeneratorAPIParameter other = (FramesGeneratorAPIParameter) obj;
		if (applicableHwVersions == null) {
			if (other.applicableHwVersions != null)
				return false;
		} else if (!applicableHwVersions.equals(other.applicableHwVersions))
			return false;
		if (applicableProtocols == null) {
			if (other.applicableProtocols != null)
				return false;
		} else if (!applicableProtocols.equals(other.applicableProtocols))
			return false;
		if (controlType != other.controlType)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
