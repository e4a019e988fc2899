/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * A number setting: a hex value that must lie in one of its ranges or be one of its additional values.
 */
package com.pelviza.xctung.firmware.models;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XBeeSettingNumber extends AbstractXBeeSetting {

	private static final Pattern PATTERN_FACTOR = Pattern.compile(" ?(\\*|x|X) ?([0-9]+) ?(.*)");

	private List<Range> ranges = new ArrayList<>();
	private List<String> additionalValues = new ArrayList<>();
	private final String units;
	private final String measure;

	public XBeeSettingNumber(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware, List<Range> ranges, List<String> additionalValues,
			String units, String measure) {
		super(atCommand, name, description, defaultValue, parentCategory, ownerFirmware);
		if (ranges != null)
			this.ranges.addAll(ranges);
		if (additionalValues != null)
			this.additionalValues.addAll(additionalValues);
		this.units = units == null ? "" : units;
		this.measure = measure == null || measure.isEmpty() ? null : measure;
	}

	@Override
	public int getType() {
		return TYPE_NUMBER;
	}

	public List<Range> getRanges() {
		return ranges;
	}

	public List<String> getAdditionalValues() {
		return additionalValues;
	}

	/**
	 * @return The unit text, possibly with a factor such as "x 100 ms"; never null.
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * @return The name of the measure (e.g. "Time") the calculator shows, or {@code null}.
	 */
	public String getMeasure() {
		return measure;
	}

	@Override
	protected String checkValue(String value) {
		return checkValue(value, false);
	}

	/**
	 * Validates the current value; with {@code withFactor} the error text gives the limits multiplied by the
	 * unit factor (e.g. "x 100 ms"), in the units the user typed.
	 */
	public boolean validateSetting(boolean withFactor) {
		String error = checkValue(getCurrentValue(), withFactor);
		if (error == null)
			error = checkRequirements();
		setValidationErrorMessage(error);
		return error == null;
	}

	public boolean validateSettingWithFactor() {
		return validateSetting(true);
	}

	private String checkValue(String value, boolean withFactor) {
		if (value == null || value.trim().isEmpty())
			return getATCommand() + ": a value is required";
		String text = value.trim();
		if (text.toLowerCase().startsWith("0x"))
			text = text.substring(2);
		if (!isHex(text))
			return getATCommand() + ": the value must be hexadecimal";
		for (String additional : additionalValues)
			if (sameValue(additional, text))
				return null;
		BigInteger number = new BigInteger(text, 16);
		for (Range range : ranges)
			if (range.contains(number))
				return null;
		if (ranges.isEmpty() && additionalValues.isEmpty())
			return null;
		return getATCommand() + ": value out of range " + rangesText(withFactor);
	}

	private String rangesText(boolean withFactor) {
		Matcher matcher = PATTERN_FACTOR.matcher(units.trim());
		boolean factor = withFactor && matcher.matches();
		List<String> parts = new ArrayList<>();
		for (Range range : ranges) {
			if (factor) {
				BigInteger f = new BigInteger(matcher.group(2));
				parts.add(String.format("[%s - %s %s]", range.getMin().multiply(f), range.getMax().multiply(f),
						matcher.group(3)).replace(" ]", "]"));
			} else
				parts.add(String.format("[%s - %s]", range.getRangeMin(), range.getRangeMax()));
		}
		for (String additional : additionalValues)
			parts.add(additional.toUpperCase());
		return String.join(", ", parts);
	}

	@Override
	protected void copyLists(AbstractXBeeSetting copy) {
		XBeeSettingNumber number = (XBeeSettingNumber) copy;
		number.ranges = new ArrayList<>(ranges);
		number.additionalValues = new ArrayList<>(additionalValues);
	}
}
