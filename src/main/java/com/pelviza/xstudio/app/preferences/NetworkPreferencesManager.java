package com.pelviza.xstudio.app.preferences;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.MarkerLabelType;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Helper class used for managing the network related preferences.
 */
public class NetworkPreferencesManager {

	/**
	 * In this class the property is set only by setMarkerLabelType. It holds null until that
	 * setter is first called and does not reflect a value already in the store at startup.
	 * Listeners see only changes made through that setter.
	 */
	private static ObjectProperty<MarkerLabelType> markerLabelTypeProperty = new SimpleObjectProperty<>();

	/*
	 * Network view preferences.
	 */

	/**
	 * Indicates whether unreachable devices in the network must be removed for view or not.
	 *
	 * @return {@code true} if unreachable devices in the graph are to be removed,
	 *         {@code false} otherwise.
	 */
	public static boolean isRemoveUnreachableNodesEnabled() {
		// The key is a literal that differs from the method name. The getter, the setter and the
		// default lookup must use the same string, or they read different preferences.
		return XStudioAddon.getPreferenceStore().getBoolean("removeNotDiscoveredNodes");
	}

	/**
	 * Sets the preference to indicate whether unreachable devices should be removed for view or not.
	 *
	 * @param enabled {@code true} to enable unreachable devices removal, {@code false} to disable it.
	 *
	 * @see NetworkPreferencesManager#isRemoveUnreachableNodesEnabled()
	 */
	public static void removeUnreachableNodes(boolean enabled) {
		XStudioAddon.getPreferenceStore().setBoolean("removeNotDiscoveredNodes", enabled);
	}

	/**
	 * Gets the default value for the remove unreachable nodes preference.
	 *
	 * @return The default value for the remove unreachable nodes preference.
	 */
	public static boolean getDefaultRemoveUnreachableNodes() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean("removeNotDiscoveredNodes");
	}

	/**
	 * Gets the time between scans.
	 *
	 * @return The time between scans.
	 */
	public static int getTimeBetweenScans() {
		// Literal key shared with the setter and the default getter below. All three must stay
		// identical.
		return XStudioAddon.getPreferenceStore().getInt("timeBetweenScans");
	}

	/**
	 * Sets the time between scans.
	 *
	 * @param time The time between scans.
	 */
	public static void setTimeBetweenScans(int time) {
		XStudioAddon.getPreferenceStore().setInt("timeBetweenScans", time);
	}

	/**
	 * Gets the default value for the time between network reload scans.
	 *
	 * @return The default value for the time between scans preference.
	 */
	public static int getDefaultTimeBetweenScans() {
		return XStudioAddon.getPreferenceStore().getDefaultInt("timeBetweenScans");
	}

	/**
	 * Gets the discovery timeout for the given communication iface.
	 *
	 * @param iface Interface from which to get discovery timeout.
	 *
	 * @return The discovery timeout for the given communication iface.
	 */
	public static int getDiscoveryTimeout(String iface) {
		// The key is the interface name with the suffix appended and no separator, e.g. iface "A"
		// gives "AdiscoveryTimeout", so each interface keeps its own value. A null iface gives
		// "nulldiscoveryTimeout".
		return XStudioAddon.getPreferenceStore().getInt(iface + "discoveryTimeout");
	}

	/**
	 * Sets the discovery timeout for the given communication iface.
	 *
	 * @param iface Interface for which to set discovery timeout.
	 * @param timeout The discovery timeout of the interface.
	 */
	public static void setDiscoveryTimeout(String iface, int timeout) {
		XStudioAddon.getPreferenceStore().setInt(iface + "discoveryTimeout", timeout);
	}

	/**
	 * Gets the discovery timeout default value for the given communication iface.
	 *
	 * @param iface Interface to get the discovery timeout default value.
	 *
	 * @return The discovery timeout default value for the given communication iface.
	 */
	public static int getDefaultDiscoveryTimeout(String iface) {
		// Must build the key exactly as the getter and setter do, or it looks up a different
		// preference.
		return XStudioAddon.getPreferenceStore().getDefaultInt(iface + "discoveryTimeout");
	}

	/**
	 * Gets the discovery mode for the given communication iface.
	 *
	 * @param iface Interface from which to get discovery mode.
	 *
	 * @return The discovery mode for the given communication iface.
	 */
	public static int getDiscoveryMode(String iface) {
		// Same per-interface key scheme as the discovery timeout, using the suffix
		// "discoveryMode".
		return XStudioAddon.getPreferenceStore().getInt(iface + "discoveryMode");
	}

	/**
	 * Sets the discovery mode for the given communication iface.
	 *
	 * @param iface Interface for which to set the discovery mode.
	 * @param mode The discovery mode of the interface.
	 */
	public static void setDiscoveryMode(String iface, int mode) {
		XStudioAddon.getPreferenceStore().setInt(iface + "discoveryMode", mode);
	}

	/**
	 * Gets the discovery mode default value for the given communication iface.
	 *
	 * @param iface Interface to get the discovery mode default value.
	 *
	 * @return The discovery mode default value for the given communication iface.
	 */
	public static int getDefaultDiscoveryMode(String iface) {
		return XStudioAddon.getPreferenceStore().getDefaultInt(iface + "discoveryMode");
	}

	/**
	 * Gets the time between node requests for the given communication iface.
	 *
	 * @param iface Interface from which to get the time between requests.
	 *
	 * @return The time between requests for the given communication iface.
	 */
	public static int getTimeBetweenRequests(String iface) {
		// Stored under "timeBetweenNodes" despite the method name. Keep the suffix identical in
		// all three per-interface methods.
		return XStudioAddon.getPreferenceStore().getInt(iface + "timeBetweenNodes");
	}

	/**
	 * Sets the time between node requests for the given communication iface.
	 *
	 * @param iface Interface for which to set the time between requests.
	 * @param time The time between requests of the interface.
	 */
	public static void setTimeBetweenRequests(String iface, int time) {
		XStudioAddon.getPreferenceStore().setInt(iface + "timeBetweenNodes", time);
	}

	/**
	 * Gets the time between node requests default value for the given communication iface.
	 *
	 * @param iface Interface to get the time between requests default value.
	 *
	 * @return The time between requests default value for the given communication iface.
	 */
	public static int getDefaultTimeBetweenRequests(String iface) {
		return XStudioAddon.getPreferenceStore().getDefaultInt(iface + "timeBetweenNodes");
	}

	/**
	 * Gets the show network scanning dialog preference.
	 *
	 * @return The show network scanning dialog preference.
	 */
	public static boolean shouldShowNetworkScanningDialog() {
		return XStudioAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_NET_SHOW_SCANNING_DIALOG);
	}

	/**
	 * Sets the value of the show network scanning dialog preference.
	 *
	 * @param show The value of the show network scanning dialog preference.
	 */
	public static void showNetworkScanningDialog(boolean show) {
		XStudioAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_NET_SHOW_SCANNING_DIALOG, show);
	}

	/**
	 * Gets the default value of the show network scanning dialog preference.
	 *
	 * @return The default value of the show network scanning dialog preference.
	 */
	public static boolean getDefaultNetworkScanningDialog() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PreferenceConstants.PREF_NET_SHOW_SCANNING_DIALOG);
	}

	/**
	 * Gets the marker label type preference.
	 *
	 * @return The marker label type preference.
	 */
	public static MarkerLabelType getMarkerLabelType() {
		// Stored as the MarkerLabelType ID. The value from getId must be accepted by
		// MarkerLabelType.get for the preference to round-trip.
		return MarkerLabelType.get(XStudioAddon.getPreferenceStore().getInt(PreferenceConstants.PREF_NET_MARKER_LABEL_TYPE));
	}

	/**
	 * Sets the value of the marker label type preference.
	 *
	 * @param labelType The new marker label type.
	 */
	public static void setMarkerLabelType(MarkerLabelType labelType) {
		// The store is written before the property changes, so a listener that reads the
		// preference sees the new value. A null labelType throws here and leaves both the store
		// and the property unchanged.
		XStudioAddon.getPreferenceStore().setInt(PreferenceConstants.PREF_NET_MARKER_LABEL_TYPE, labelType.getId());

		markerLabelTypeProperty.set(labelType);
	}

	/**
	 * Gets the default marker label type preference.
	 *
	 * @return The default marker label type preference.
	 */
	public static MarkerLabelType getDefaultMarkerLabelType() {
		return MarkerLabelType.get(XStudioAddon.getPreferenceStore().getDefaultInt(PreferenceConstants.PREF_NET_MARKER_LABEL_TYPE));
	}

	/**
	 * Returns the marker label type property.
	 *
	 * @return The marker label type property.
	 */
	public static ObjectProperty<MarkerLabelType> markerLabelTypeProperty() {
		// The same static instance is returned on every call, so bindings made anywhere observe
		// one shared value.
		return markerLabelTypeProperty;
	}

	/**
	 * Gets the show colored connections preference.
	 *
	 * @return The show colored connections preference.
	 */
	public static boolean getShowColoredConnections() {
		return XStudioAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_NET_SHOW_COLORED_CONNECTIONS);
	}

	/**
	 * Sets the value of the show colored connections preference.
	 *
	 * @param showColoredConnections The value of the show colored connections preference.
	 */
	public static void setShowColoredConnections(boolean showColoredConnections) {
		XStudioAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_NET_SHOW_COLORED_CONNECTIONS, showColoredConnections);
	}

	/**
	 * Gets the default value of the show colored connections preference.
	 *
	 * @return The default value of the show colored connections preference.
	 */
	public static boolean getDefaultShowColoredConnections() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PreferenceConstants.PREF_NET_SHOW_COLORED_CONNECTIONS);
	}

	/**
	 * Gets the show connection labels preference.
	 *
	 * @return The show connection labels preference.
	 */
	public static boolean getShowConnectionLabels() {
		return XStudioAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_NET_SHOW_CONNECTION_LABELS);
	}

	/**
	 * Sets the value of the show connection labels preference.
	 *
	 * @param showConnectionLabels The value of the show connection labels preference.
	 */
	public static void setShowConnectionLabels(boolean showConnectionLabels) {
		XStudioAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_NET_SHOW_CONNECTION_LABELS, showConnectionLabels);
	}

	/**
	 * Gets the default value of the show connection labels preference.
	 *
	 * @return The default value of the show connection labels preference.
	 */
	public static boolean getDefaultShowConnectionLabels() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PreferenceConstants.PREF_NET_SHOW_CONNECTION_LABELS);
	}

	/**
	 * Gets the show connection arrows preference.
	 *
	 * @return The show connection arrows preference.
	 */
	public static boolean getShowConnectionArrows() {
		return XStudioAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_NET_SHOW_CONNECTION_ARROWS);
	}

	/**
	 * Sets the value of the show connection arrows preference.
	 *
	 * @param showConnectionArrows The value of the show connection arrows preference.
	 */
	public static void setShowConnectionArrows(boolean showConnectionArrows) {
		XStudioAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_NET_SHOW_CONNECTION_ARROWS, showConnectionArrows);
	}

	/**
	 * Gets the default value of the show connection arrows preference.
	 *
	 * @return The default value of the show connection arrows preference.
	 */
	public static boolean getDefaultShowConnectionArrows() {
		return XStudioAddon.getPreferenceStore().getDefaultBoolean(PreferenceConstants.PREF_NET_SHOW_CONNECTION_ARROWS);
	}

	/**
	 * Gets the attraction scale preference.
	 *
	 * @return The attraction scale preference.
	 */
	public static double getAttractionScale() {
		return XStudioAddon.getPreferenceStore().getDouble(PreferenceConstants.PREF_NET_ATTRACTION_SCALE);
	}

	/**
	 * Sets the value of the attraction scale preference.
	 *
	 * @param attractionScale The value of the attraction scale preference.
	 */
	public static void setAttractionScale(double attractionScale) {
		XStudioAddon.getPreferenceStore().setDouble(PreferenceConstants.PREF_NET_ATTRACTION_SCALE, attractionScale);
	}

	/**
	 * Gets the default value of the attraction scale preference.
	 *
	 * @return The default value of the attraction scale preference.
	 */
	public static double getDefaultAttractionScale() {
		// Registered default, ignoring the user's current value.
		return XStudioAddon.getPreferenceStore().getDefaultDouble(PreferenceConstants.PREF_NET_ATTRACTION_SCALE);
	}

}
