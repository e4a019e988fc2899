package com.pelviza.xstudio.app.preferences;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class used to manage the device discovery preferences of the addon.
 */
public class DiscoverModulesPreferencesManager {

	/** The separator of the elements in the string list. */
	public static final String SEPARATOR = ",";
	/** The separator in regex format of the elements in the string list. */
	private static final String SEPARATOR_REGEX = "\\s*,\\s*";


	/**
	 * Returns the stored default value, not the user's current one. The split trims whitespace
	 * around commas: "COM1 , COM3" gives [COM1, COM3]. Whitespace before the first or after the
	 * last element is kept. A blank value gives an empty list rather than [""].
	 */
	public static ArrayList<String> getDefaultExcludedSerialPorts() {
		// Get the default string list with the excluded serial ports from the preferences.
		final String defaultElements = XStudioAddon.getPreferenceStore().getDefaultString("discoverExcludedPorts");
		// Check that the list is not empty.
		if (defaultElements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(defaultElements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Returns the list of excluded serial ports.
	 * 
	 * @return The list of excluded serial ports.
	 */
	public static ArrayList<String> getExcludedSerialPorts() {
		// Get the string list with all the elements from the preferences.
		final String elements = XStudioAddon.getPreferenceStore().getString("discoverExcludedPorts");
		
		// Check that the list is not empty.
		if (elements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(elements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Sets the given list as list of excluded ports. This operation replaces
	 * the current list with the given one.
	 * 
	 * @param excludedPorts The list of serial ports to set as excluded.
	 */
	public static void setExcludedSerialPorts(final ArrayList<String> excludedPorts) {
		// Set the new string list with the excluded ports.
		XStudioAddon.getPreferenceStore().setString("discoverExcludedPorts", String.join(SEPARATOR, excludedPorts));
	}
	
	/**
	 * Returns the list of excluded local network interfaces, each in the form
	 * "address - interface name".
	 * 
	 * @return The list of excluded network interfaces.
	 */
	public static ArrayList<String> getExcludedNetIfaces() {
		final String elements = XStudioAddon.getPreferenceStore().getString("discoverExcludedNetIfaces");
		if (elements.trim().isEmpty()) return new ArrayList<>();
		return new ArrayList<>(Arrays.asList(elements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Sets the given list as list of excluded local network interfaces. This operation replaces
	 * the current list with the given one.
	 * 
	 * @param excludedNetIfaces The list of network interfaces to set as excluded.
	 */
	public static void setExcludedNetIfaces(final List<String> excludedNetIfaces) {
		XStudioAddon.getPreferenceStore().setString("discoverExcludedNetIfaces", String.join(SEPARATOR, excludedNetIfaces));
	}

	/**
	 * Elements stay strings; nothing is parsed or range-checked here. For example, "9600, 115200"
	 * gives ["9600", "115200"]. The result is a new mutable list, so editing it does not touch the
	 * store.
	 */
	public static ArrayList<String> getDefaultBaudRates() {
		// Get the default string list with the baud rates from the preferences.
		final String defaultElements = XStudioAddon.getPreferenceStore().getDefaultString("discoverModulesBaudrates");
		// Check that the list is not empty.
		if (defaultElements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(defaultElements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Returns the list of baud rates to use during the discovery.
	 * 
	 * @return The list of baud rates.
	 */
	public static ArrayList<String> getBaudRates() {
		// Get the string list with all the elements from the preferences.
		final String elements = XStudioAddon.getPreferenceStore().getString("discoverModulesBaudrates");
		
		// Check that the list is not empty.
		if (elements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(elements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Sets the given list as list of baud rates. This operation replaces
	 * the current list with the given one.
	 * 
	 * @param baudRates The list of baud rates to set.
	 */
	public static void setBaudRates(final ArrayList<String> baudRates) {
		// Set the new string list with the baud rates.
		XStudioAddon.getPreferenceStore().setString("discoverModulesBaudrates", String.join(SEPARATOR, baudRates));
	}

	/**
	 * split drops only trailing empty entries, so "7,,8" gives ["7", "", "8"] while "7,8," gives
	 * ["7", "8"]. A blank value gives an empty list.
	 */
	public static ArrayList<String> getDefaultDataBits() {
		// Get the default string list with the data bits from the preferences.
		final String defaultElements = XStudioAddon.getPreferenceStore().getDefaultString("discoverModulesDataBits");
		// Check that the list is not empty.
		if (defaultElements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(defaultElements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Returns the list of data bits to use during the discovery.
	 * 
	 * @return The list of data bits.
	 */
	public static ArrayList<String> getDataBits() {
		// Get the string list with all the elements from the preferences.
		final String elements = XStudioAddon.getPreferenceStore().getString("discoverModulesDataBits");
		
		// Check that the list is not empty.
		if (elements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(elements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Sets the given list as list of data bits. This operation replaces
	 * the current list with the given one.
	 * 
	 * @param dataBits The list of data bits to set.
	 */
	public static void setDataBits(final ArrayList<String> dataBits) {
		// Set the new string list with the data bits.
		XStudioAddon.getPreferenceStore().setString("discoverModulesDataBits", String.join(SEPARATOR, dataBits));
	}

	/**
	 * The setters join with a bare comma, so a list round-trips unchanged unless an element itself
	 * holds a comma. Such an element reads back as two entries. An empty list is stored as "" and
	 * reads back as empty.
	 */
	public static ArrayList<String> getDefaultParities() {
		// Get the default string list with the parities from the preferences.
		final String defaultElements = XStudioAddon.getPreferenceStore().getDefaultString("discoverModulesParities");
		// Check that the list is not empty.
		if (defaultElements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(defaultElements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Returns the list of parities to use during the discovery.
	 * 
	 * @return The list of parities.
	 */
	public static ArrayList<String> getParities() {
		// Get the string list with all the elements from the preferences.
		final String elements = XStudioAddon.getPreferenceStore().getString("discoverModulesParities");
		
		// Check that the list is not empty.
		if (elements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(elements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Sets the given list as list of parities. This operation replaces
	 * the current list with the given one.
	 * 
	 * @param parities The list of parities to set.
	 */
	public static void setParities(final ArrayList<String> parities) {
		// Set the new string list with the parities.
		XStudioAddon.getPreferenceStore().setString("discoverModulesParities", String.join(SEPARATOR, parities));
	}

	/**
	 * Returns the stored default stop bits, split the same way as the other lists. A blank value
	 * gives an empty list, and the result is a new list the caller may modify.
	 */
	public static ArrayList<String> getDefaultStopBits() {
		// Get the default string list with the stop bits from the preferences.
		final String defaultElements = XStudioAddon.getPreferenceStore().getDefaultString("discoverModulesStopBits");
		// Check that the list is not empty.
		if (defaultElements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(defaultElements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Returns the list of stop bits to use during the discovery.
	 * 
	 * @return The list of stop bits.
	 */
	public static ArrayList<String> getStopBits() {
		// Get the string list with all the elements from the preferences.
		final String elements = XStudioAddon.getPreferenceStore().getString("discoverModulesStopBits");
		
		// Check that the list is not empty.
		if (elements.trim().isEmpty()) return new ArrayList<>();
		// Split the list to extract the elements and return them in a new list.
		return new ArrayList<>(Arrays.asList(elements.split(SEPARATOR_REGEX)));
	}
	
	/**
	 * Sets the given list as list of stop bits. This operation replaces
	 * the current list with the given one.
	 * 
	 * @param stopBits The list of stop bits to set.
	 */
	public static void setStopBits(final ArrayList<String> stopBits) {
		// Set the new string list with the stop bits.
		XStudioAddon.getPreferenceStore().setString("discoverModulesStopBits", String.join(SEPARATOR, stopBits));
	}

	/**
	 * Flow control is a single value. There is no splitting, trimming or blank check, so the
	 * string is returned exactly as the store gives it.
	 */
	public static String getDefaultFlowControl() {
		// Return the default string with the flow control value from the preferences.
		return XStudioAddon.getPreferenceStore().getDefaultString("discoverModulesFlowControl");
	}
	
	/**
	 * Returns the flow control to use in the discovery.
	 * 
	 * @return The flow control to use in the discovery.
	 */
	public static String getFlowControl() {
		// Return the string with the flow control value from the preferences.
		return XStudioAddon.getPreferenceStore().getString("discoverModulesFlowControl");
	}
	
	/**
	 * Sets the given string as flow control value for the discovery.
	 * 
	 * @param flowControl The flow control to set.
	 */
	public static void setFlowControl(final String flowControl) {
		// Set the flow control value in the preferences.
		XStudioAddon.getPreferenceStore().setString("discoverModulesFlowControl", flowControl);
	}
}
