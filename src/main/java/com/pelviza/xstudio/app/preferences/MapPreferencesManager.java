package com.pelviza.xstudio.app.preferences;

import com.pelviza.client.resource.Geoposition;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Location;
import com.pelviza.xstudio.app.models.map.MapAccess;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Helper class used for managing the map related preferences.
 */
public class MapPreferencesManager {

	/**
	 * Field names inside each per-device entry of the locations preference. Renaming either one
	 * leaves entries already saved unreadable, because getDeviceLocation needs both.
	 */
	private static final String POS_X = "pos_x";
	private static final String POS_Y = "pos_y";

	/**
	 * Gets the last latitude at which the map is centered.
	 *
	 * @return The last latitude.
	 */
	public static double getLastLatitude() {
		return XStudioAddon.getPreferenceStore().getDouble(PreferenceConstants.PREF_MAP_LAST_LATITUDE);
	}

	/**
	 * Sets the last latitude at which the map is centered.
	 *
	 * @param latitude The last latitude.
	 */
	public static void setLastLatitude(double latitude) {
		XStudioAddon.getPreferenceStore().setDouble(PreferenceConstants.PREF_MAP_LAST_LATITUDE, latitude);
	}

	/**
	 * Gets the last longitude at which the map is centered.
	 *
	 * @return The last longitude.
	 */
	public static double getLastLongitude() {
		return XStudioAddon.getPreferenceStore().getDouble(PreferenceConstants.PREF_MAP_LAST_LONGITUDE);
	}

	/**
	 * Sets the last longitude at which the map is centered.
	 *
	 * @param longitude The last longitude.
	 */
	public static void setLastLongitude(double longitude) {
		XStudioAddon.getPreferenceStore().setDouble(PreferenceConstants.PREF_MAP_LAST_LONGITUDE, longitude);
	}

	/**
	 * Gets the last zoom level of the map.
	 *
	 * @return The last map zoom level.
	 */
	public static int getLastZoomLevel() {
		return XStudioAddon.getPreferenceStore().getInt(PreferenceConstants.PREF_MAP_LAST_ZOOM_LEVEL);
	}

	/**
	 * Sets the last zoom level of the map.
	 *
	 * @param zoomLevel The last map zoom level.
	 */
	public static void setLastZoomLevel(int zoomLevel) {
		XStudioAddon.getPreferenceStore().setInt(PreferenceConstants.PREF_MAP_LAST_ZOOM_LEVEL, zoomLevel);
	}

	/**
	 * Gets the last opacity set to the map tiles.
	 *
	 * @return The last map opacity.
	 */
	public static double getLastMapOpacity() {
		return XStudioAddon.getPreferenceStore().getDouble(PreferenceConstants.PREF_MAP_LAST_OPACITY);
	}

	/**
	 * Sets the last opacity applied to the map tiles.
	 *
	 * @param opacity The last opacity of the map.
	 */
	public static void setLastMapOpacity(double opacity) {
		XStudioAddon.getPreferenceStore().setDouble(PreferenceConstants.PREF_MAP_LAST_OPACITY, opacity);
	}

	/**
	 * Gets the location associated to the given device.
	 *
	 * @param device The device to get its location.
	 *
	 * @return The location of the provided device. {@code null} if there is no location set for
	 *         the device or the device is not a cloud-XBee module.
	 */
	public static Location getDeviceLocation(DigiDevice device) {
		// Only cloud XBee modules have stored locations. Any other device, and null, yields null.
		if (!(device instanceof CloudXBeeModule)) return null;

		CloudXBeeModule cloudModule = (CloudXBeeModule)device;
		Location location = null;

		String locationsString = XStudioAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_LOCATIONS);
		// The preference holds one JSON object keyed by device address, e.g.
		// {"ADDR":{"pos_y":36.6,"pos_x":-0.73}}.
		JsonElement locationsElement = new JsonParser().parse(locationsString);

		JsonElement locationElement = null;
		if (locationsElement != null && !locationsElement.isJsonNull())
			locationElement = locationsElement.getAsJsonObject().get(cloudModule.addressProperty().get());
		// An entry missing either coordinate counts as no location, so null is returned.
		if (locationElement != null
				&& locationElement.getAsJsonObject().get(POS_Y) != null
				&& locationElement.getAsJsonObject().get(POS_X) != null)
			location = new Location(locationElement.getAsJsonObject().get(POS_Y).getAsDouble(),
					locationElement.getAsJsonObject().get(POS_X).getAsDouble());

		return location;
	}

	/**
	 * Saves the given device location.
	 *
	 * @param device The device to save its location.
	 */
	public static void saveDeviceLocation(DigiDevice device) {
		// Other devices store nothing and leave the preference untouched.
		if (!(device instanceof CloudXBeeModule)) return;

		CloudXBeeModule cloudModule = (CloudXBeeModule)device;

		String locationsString = XStudioAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_LOCATIONS);
		JsonElement locationsElement = new JsonParser().parse(locationsString);
		if (locationsElement.isJsonNull()) locationsElement = new JsonObject();
		Geoposition position = cloudModule.getCloudDevice().getGeoposition();

		// A device whose cloud geoposition is null loses its saved entry, so stored locations
		// follow the cloud device.
		if (position == null)
			locationsElement.getAsJsonObject().remove(cloudModule.addressProperty().get());
		else {
			Location location = new Location(position.getLatitude().doubleValue(), position.getLongitude().doubleValue());
			JsonObject locationObject = new JsonObject();
			locationObject.addProperty(POS_Y, location.getPosY());
			locationObject.addProperty(POS_X, location.getPosX());

			// add replaces any earlier entry under the same address, so each device keeps at most
			// one location.
			locationsElement.getAsJsonObject().add(cloudModule.addressProperty().get(), locationObject);
		}

		// The whole object is written back as one string, so every save rewrites all device
		// entries.
		XStudioAddon.getPreferenceStore().setString(PreferenceConstants.PREF_MAP_LOCATIONS, locationsElement.toString());
	}

	/**
	 * Removes the given device location.
	 *
	 * @param device The device to remove its location.
	 */
	public static void removeDeviceLocation(DigiDevice device) {
		if (!(device instanceof CloudXBeeModule)) return;

		CloudXBeeModule cloudModule = (CloudXBeeModule)device;

		String locationsString = XStudioAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_LOCATIONS);
		JsonElement locationsElement = new JsonParser().parse(locationsString);
		if (locationsElement.isJsonNull()) locationsElement = new JsonObject();

		// Removing an address with no entry changes nothing, but the string is still written back.
		locationsElement.getAsJsonObject().remove(cloudModule.addressProperty().get());

		XStudioAddon.getPreferenceStore().setString(PreferenceConstants.PREF_MAP_LOCATIONS, locationsElement.toString());
	}

	/**
	 * Gets the preference containing the map access.
	 *
	 * @return The map access.
	 */
	public static MapAccess getMapAccess() {
		// Stored as the MapAccess ID, so IDs must stay stable or a saved choice maps to a
		// different access.
		return MapAccess.get(XStudioAddon.getPreferenceStore().getInt(PreferenceConstants.PREF_MAP_ACCESS));
	}

	/**
	 * Sets the preference containing the map access.
	 *
	 * @param access The map access.
	 */
	public static void setMapAccess(MapAccess access) {
		XStudioAddon.getPreferenceStore().setInt(PreferenceConstants.PREF_MAP_ACCESS, access.getID());
	}

	/**
	 * Gets the default map access.
	 *
	 * @return The default map access.
	 */
	public static MapAccess getDefaultMapAccess() {
		// Reads the registered default, not the user's current value.
		return MapAccess.get(XStudioAddon.getPreferenceStore().getDefaultInt(PreferenceConstants.PREF_MAP_ACCESS));
	}

}
