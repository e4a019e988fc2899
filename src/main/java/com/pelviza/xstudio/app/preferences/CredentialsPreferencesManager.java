package com.pelviza.xstudio.app.preferences;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.Credentials;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Credentials are stored under the "credentials" key as a JSON array with one object per device
 * ID. The workspace flag is inverted into the global flag of the secure store getter.
 */
public class CredentialsPreferencesManager {

	// Constants.

	private static final String ENTRY_SIMPLE_FORMAT = "%s (%s)"; //$NON-NLS-1$
	/**
	 * The simple format takes name and username. This format takes name, IP and username, for
	 * example "Gw1 - <ip> (admin)".
	 */
	private static final String ENTRY_FORMAT = "%s - %s (%s)"; //$NON-NLS-1$

	private static final String ELM_DEV = "device"; //$NON-NLS-1$
	private static final String ELM_NAME = "name"; //$NON-NLS-1$
	private static final String ELM_IP = "ip"; //$NON-NLS-1$
	private static final String ELM_USR = "username"; //$NON-NLS-1$
	private static final String ELM_PWD = "password"; //$NON-NLS-1$

	/**
	 * Returns a list with the descriptions of the currently stored credentials. The returned
	 * list contains the list of device passwords in the form 'device (username)' or if the
	 * device IP address is known 'device - IP (username)'
	 * 
	 * @param workspace {@code true} to return the credentials to show from workspace passwords,
	 *                  {@code false} to return them from the general ones.
	 * 
	 * @return The described list of stored credentials.
	 */
	public static List<String[]> getCredentialsToShow(boolean workspace) {
		// Create the list of strings to be returned.
		List<String[]> credentialsToShow = new ArrayList<String[]>();

		// Get the raw credentials map and parse it.
		Map<String, DeviceEntry> credentials = jsonToCredentials(getRawCredentials(XStudioAddon.getSecurePreferenceStore(!workspace)));

		// Add the entries to the list.
		for (String device:credentials.keySet()) {
			// Get the entry for the current device.
			DeviceEntry dEntry = credentials.get(device);
			// Format the description.
			if (dEntry.ip != null)
				credentialsToShow.add(new String[] {dEntry.deviceId, String.format(ENTRY_FORMAT, dEntry.name != null ? dEntry.name : dEntry.deviceId,
						dEntry.ip.getHostAddress(), dEntry.credentials.getUsername())});
			else
				credentialsToShow.add(new String[] {dEntry.deviceId, String.format(ENTRY_SIMPLE_FORMAT, dEntry.name != null ? dEntry.name : dEntry.deviceId,
						dEntry.credentials.getUsername())});
		}
		// Each element is {device ID, description}. The list is empty when the store is
		// unavailable or holds nothing.
		return credentialsToShow;
	}

	/**
	 * Returns the stored credentials as a map. The keys of the map are the device IDs and the
	 * values are the {@code Credentials} objects.
	 * 
	 * @param workspace {@code true} to return the credentials to show from workspace passwords,
	 *                  {@code false} to return them from the general ones.
	 * 
	 * @return The device credentials map.
	 */
	public static Map<String, Credentials> getCredentials(boolean workspace) {
		// Get the raw credentials map.
		String rawCredentials = getRawCredentials(XStudioAddon.getSecurePreferenceStore(!workspace));
		// Null only when the secure store is unavailable, which callers can tell apart from an
		// empty map.
		if (rawCredentials == null)
			return null;
		// Parse the raw credentials into a map.
		Map<String, DeviceEntry> entries = jsonToCredentials(rawCredentials);
		// Create the map to be returned.
		Map<String, Credentials> credentials = new HashMap<String, Credentials>();

		// Generate the map from the entries we read.
		for (DeviceEntry entry:entries.values())
			credentials.put(entry.deviceId, entry.credentials);

		// Return the map.
		return credentials;
	}

	/**
	 * Returns the stored credentials for the given xBee device. If the specified device doesn't
	 * have registered credentials, it will return an empty {@code Credentials} object.
	 * 
	 * @param device The device to search the credentials for.
	 * 
	 * @return The stored credentials of the given device ({@code null} if there were no credentials).
	 */
	public static Credentials getCredentials(DigiDevice device) {
		// Defaults to workspace credentials.
		return getCredentials(device, true);
	}

	/**
	 * Returns the stored credentials of the given xBee device. If the specified device doesn't
	 * have registered credentials, it will return an empty {@code Credentials} object.
	 * 
	 * @param device The device to search the credentials for.
	 * @param workspace {@code true} to return the credentials to show from workspace passwords,
	 *                  {@code false} to return them from the general ones.
	 * 
	 * @return The stored credentials of the given device ({@code null} if there were no credentials).
	 */
	public static Credentials getCredentials(DigiDevice device, boolean workspace) {
		// Get the credentials map first.
		Map<String, Credentials> credentials = getCredentials(workspace);
		// Null only when the store is unavailable. An unknown device gets a Credentials object
		// with null username and password, not null.
		if (credentials == null)
			return null;

		// Find the credentials corresponding to the given device.
		return credentials.getOrDefault(device.idProperty().get(), new Credentials(null, null));
	}

	/**
	 * Adds credentials for the given device.
	 * 
	 * @param device The device credentials to add.
	 * @param user User name to access the device.
	 * @param password Device password.
	 * @param workspace {@code true} to return the credentials to show from workspace passwords,
	 *                  {@code false} to return them from the general ones.
	 * 
	 * @return {@code true} if credentials were added successfully, {@code false} otherwise.
	 */
	public static boolean addCredentials(DigiDevice device, String user, String password, boolean workspace) {
		return addCredentials(device, new Credentials(user, password), workspace);
	}

	/**
	 * Adds credentials for the given device.
	 * 
	 * @param device The device credentials to add.
	 * @param credentials The credentials to add.
	 * @param workspace {@code true} to return the credentials to show from workspace passwords,
	 *                  {@code false} to return them from the general ones.
	 * 
	 * @return {@code true} if credentials were added successfully, {@code false} otherwise.
	 */
	public static boolean addCredentials(DigiDevice device, Credentials credentials, boolean workspace) {
		// Retrieve the secure store.
		EFXPreferenceStore store = XStudioAddon.getSecurePreferenceStore(!workspace);
		// If the secure store is not available, we cannot add credentials.
		if (store == null)
			return false;
		
		// Get the raw credentials map.
		String rawCredentials = getRawCredentials(store);
		if (rawCredentials == null)
			return false;

		// Parse the raw credentials into a map.
		Map<String, DeviceEntry> credentialsMap = jsonToCredentials(rawCredentials);

		// Add the new credentials to the map with the right format.
		credentialsMap.put(device.idProperty().get(), new DeviceEntry(device.idProperty().get(), credentials,
				device instanceof Gateway ? ((Gateway)device).getMainIPAddress() : null, device.nameProperty().get()));
		// The whole map is rewritten. An existing entry with the same ID is replaced, and the IP
		// is recorded only for gateways.
		store.setString("credentials", credentialsToJson(credentialsMap));
		return true;
	}

	/**
	 * Removes the given device credentials.
	 * 
	 * @param device The device to remove the credentials from.
	 * @param workspace {@code true} to return the credentials to show from workspace passwords,
	 *                  {@code false} to return them from the general ones.
	 * 
	 * @return {@code true} if credentials were removed successfully, {@code false} otherwise.
	 */
	public static boolean removeCredentials(DigiDevice device, boolean workspace) {
		return removeCredentials(device.idProperty().get(), workspace);
	}

	/**
	 * Removes the credentials of the device with the given ID.
	 * 
	 * @param deviceID The ID of the device to remove the credentials from.
	 * @param workspace {@code true} to return the credentials to show from workspace passwords,
	 *                  {@code false} to return them from the general ones.
	 * 
	 * @return {@code true} if credentials were removed successfully, {@code false} otherwise.
	 */
	public static boolean removeCredentials(String deviceID, boolean workspace) {
		// Retrieve the secure store.
		EFXPreferenceStore store = XStudioAddon.getSecurePreferenceStore(!workspace);
		// If the secure store is not available, we cannot remove credentials.
		if (store == null)
			return false;
		
		// Get the raw credentials map.
		String rawCredentials = getRawCredentials(store);
		if (rawCredentials == null)
			return false;

		// Parse the raw credentials into a map.
		Map<String, DeviceEntry> credentialsMap = jsonToCredentials(rawCredentials);

		// Delete the credentials from the map.
		credentialsMap.remove(deviceID);
		// Written back even when the ID was absent, and true is returned in either case.
		store.setString("credentials", credentialsToJson(credentialsMap));
		return true;
	}

	/**
	 * Returns the raw value of the credentials stored in the given secure store.
	 * 
	 * @param store The {@link EFXPreferenceStore} containing the credentials to be read.
	 * 
	 * @return The raw credentials.
	 */
	private static String getRawCredentials(EFXPreferenceStore store) {
		// A missing store is treated as no stored data.
		if (store == null)
			return null;
		return store.getString("credentials");
	}

	/**
	 * Converts the given JSON string into a map of credentials.
	 * 
	 * @return The map of extracted credentials from the given JSON. The keys of the map
	 * would be the names of the devices and the values would be the information of the
	 * credentials.
	 */
	private static Map<String, DeviceEntry> jsonToCredentials(String credentialsJSON) {
		// Create the map to be returned.
		Map<String, DeviceEntry> credentials;
		// Check if the JSON string is empty or null.
		if (credentialsJSON == null || credentialsJSON.isEmpty())
			return new HashMap<String, DeviceEntry>();

		// The stored value must be a JSON array. Any other non-null value makes getAsJsonArray
		// throw.
		JsonElement parsedJson = new JsonParser().parse(credentialsJSON);
		if (parsedJson == null || parsedJson == JsonNull.INSTANCE)
			return new HashMap<String, DeviceEntry>();
		JsonArray jsonArray = parsedJson.getAsJsonArray();

		// Create the list of entries.
		credentials = new HashMap<String, DeviceEntry>();

		// Fill the array of strings.
		for (JsonElement json:jsonArray) {
			JsonObject jsonObject = json.getAsJsonObject();
			// The IP is optional. A value that cannot be resolved is dropped, and the entry is
			// kept without an IP. getByName may perform a DNS lookup when the value is a host
			// name.
			InetAddress ip = null;
			try {
				JsonElement jsonIP = jsonObject.get(ELM_IP);
				if (jsonIP != null)
					ip = InetAddress.getByName(jsonIP.getAsString());
			} catch (UnknownHostException e) {
			}
			JsonElement name = jsonObject.get(ELM_NAME);
			// The device, username and password fields are required, and a missing one throws.
			String deviceId = jsonObject.get(ELM_DEV).getAsString();
			// Keyed by device ID, so when IDs repeat in the array the last entry wins.
			credentials.put(deviceId, new DeviceEntry(deviceId,
					new Credentials(jsonObject.get(ELM_USR).getAsString(),
							jsonObject.get(ELM_PWD).getAsString()), ip,
							name != null ? name.getAsString() : null));
		}

		// Return the credentials map.
		return credentials;
	}

	/**
	 * Converts the given credentials map into JSON.
	 * 
	 * @param credentials The map of credentials to convert.
	 * 
	 * @return The credentials JSON string.
	 */
	private static String credentialsToJson(Map<String, DeviceEntry> credentials) {
		Gson gson = new GsonBuilder().create();
		JsonArray jsonArray = new JsonArray();

		for (Map.Entry<String, DeviceEntry> entry:credentials.entrySet()) {
			JsonObject jsonObject = new JsonObject();
			// The map key is written as the device ID. It equals entry.deviceId because entries
			// are always put under their own ID.
			jsonObject.addProperty(ELM_DEV, entry.getKey());

			DeviceEntry value = entry.getValue();
			jsonObject.addProperty(ELM_USR, value.credentials.getUsername());
			jsonObject.addProperty(ELM_PWD, value.credentials.getPassword());
			// Omitted when unknown. jsonToCredentials treats a missing IP as null.
			if (value.ip != null)
				jsonObject.addProperty(ELM_IP, value.ip.getHostAddress());
			jsonObject.addProperty(ELM_NAME, value.name);
			jsonArray.add(jsonObject);
		}

		return gson.toJson(jsonArray);
	}

	/**
	 * The device entry class.
	 */
	private static class DeviceEntry {

		// Variables.
		String deviceId, name;
		Credentials credentials;
		InetAddress ip;

		/**
		 * Class constructor method.
		 * 
		 * @param deviceId Device ID.
		 * @param credentials The credentials associated to the device.
		 * @param ip The IP address of the device.
		 * @param name The device name.
		 */
		public DeviceEntry(String deviceId, Credentials credentials, InetAddress ip, String name) {
			this.deviceId = deviceId;
			this.credentials = credentials;
			this.ip = ip;
			this.name = name;
		}
	}
}
