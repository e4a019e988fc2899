package com.pelviza.xstudio.app.preferences;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xbee.cloud.models.AccountType;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.IAccount;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to manage the cloud preferences.
 */
public class CloudPreferencesManager {

	/**
	 * These JSON keys must match the ones already stored. Entries written with other keys cannot
	 * be read back.
	 */
	private static final String ELM_USR = "username";
	private static final String ELM_PWD = "password";
	
	/**
	 * Returns all the stored cloud accounts.
	 * 
	 * @return All the stored cloud accounts.
	 * 
	 * @see CloudAccount
	 */
	public static List<CloudAccount> getCloudAccounts() {
		// Reads the store with decrypt set to false.
		return getCloudAccounts(false);
	}
	
	/**
	 * Returns all the stored cloud accounts.
	 * 
	 * @param decrypt Flag passed to the secure preference store lookup.
	 * 
	 * @return All the stored cloud accounts.
	 * 
	 * @see CloudAccount
	 */
	public static List<CloudAccount> getCloudAccounts(boolean decrypt) {
		// Get the secure preference store.
		final EFXPreferenceStore preferenceStore = XStudioAddon.getSecurePreferenceStore(decrypt);
		// Return an empty list if the preference store is not present.
		if (preferenceStore == null)
			return new ArrayList<>();
		// Extract the cloud accounts from the JSON string and return them.
		return jsonToCloudAccounts(preferenceStore.getString("cloudAccounts"));
	}
	
	/**
	 * Adds a new cloud account to the cloud accounts preference.
	 * 
	 * @param account The cloud account to add.
	 * 
	 * @return {@code true} if the account was added successfully, {@code false} otherwise.
	 * 
	 * @see CloudAccount
	 */
	public static boolean addCloudAccount(CloudAccount account) {
		// Get the secure preference store.
		final EFXPreferenceStore preferenceStore = XStudioAddon.getSecurePreferenceStore();
		// Return false if the preference store is not present.
		if (preferenceStore == null)
			return false;
		// Retrieve the list of stored accounts.
		List<CloudAccount> accounts = jsonToCloudAccounts(preferenceStore.getString("cloudAccounts"));
		// Replace the previous account or add the new account to the list.
		if (accounts.contains(account))
			accounts.set(accounts.indexOf(account), account);
		else
			accounts.add(account);
		// Set the new list of accounts and return.
		preferenceStore.setString("cloudAccounts", cloudAccountsToJson(accounts));
		// Returns true for both a new and a replaced account. Replacement follows
		// CloudAccount.equals, and the replaced account keeps its position in the list.
		return true;
	}
	
	/**
	 * Removes the given cloud account from the cloud accounts preference.
	 * 
	 * @param account The cloud account to remove.
	 * 
	 * @return {@code true} if the account was removed successfully, {@code false} otherwise.
	 * 
	 * @see CloudAccount
	 */
	public static boolean removeCloudAccount(CloudAccount account) {
		// Get the secure preference store.
		final EFXPreferenceStore preferenceStore = XStudioAddon.getSecurePreferenceStore();
		// Return false if the preference store is not present.
		if (preferenceStore == null)
			return false;
		// Retrieve the list of stored accounts, remove the account from the list,
		// and set the new list of accounts.
		List<CloudAccount> accounts = jsonToCloudAccounts(preferenceStore.getString("cloudAccounts"));
		// Only the first equal entry is removed. An account that is not stored still rewrites the
		// preference and returns true.
		accounts.remove(account);
		preferenceStore.setString("cloudAccounts", cloudAccountsToJson(accounts));
		return true;
	}
	
	/**
	 * Returns all the stored accounts.
	 * 
	 * @return All the stored accounts.
	 * 
	 * @see #getCloudAccounts()
	 */
	public static List<IAccount> getAccounts() {
		return new ArrayList<>(getCloudAccounts());
	}
	
	/**
	 * Returns the stored accounts of the given type.
	 * 
	 * @param type The account type.
	 * 
	 * @return The stored accounts of the given type.
	 */
	public static List<IAccount> getAccounts(AccountType type) {
		List<IAccount> accounts = getAccounts();
		accounts.removeIf(account -> account.getType() != type);
		return accounts;
	}
	
	/**
	 * Adds the given account to the stored accounts. Only cloud (DRM) accounts are stored.
	 * 
	 * @param account The account to add.
	 * 
	 * @return {@code true} if the account was added successfully, {@code false} otherwise.
	 * 
	 * @see #addCloudAccount(CloudAccount)
	 */
	public static boolean addAccount(IAccount account) {
		return account instanceof CloudAccount && addCloudAccount((CloudAccount) account);
	}
	
	/**
	 * Removes the given account from the stored accounts.
	 * 
	 * @param account The account to remove.
	 * 
	 * @return {@code true} if the account was removed successfully, {@code false} otherwise.
	 * 
	 * @see #removeCloudAccount(CloudAccount)
	 */
	public static boolean removeAccount(IAccount account) {
		return account instanceof CloudAccount && removeCloudAccount((CloudAccount) account);
	}
	
	/**
	 * Returns the stored search groups of cloud devices.
	 * 
	 * @return The stored search groups of cloud devices.
	 */
	public static Map<String, List<String>> getSearchGroups() {
		// Get the secure preference store.
		final EFXPreferenceStore preferenceStore = XStudioAddon.getSecurePreferenceStore(false);
		// Return an empty collection if the preference store is not present.
		if (preferenceStore == null)
			return new HashMap<>();
		// Extract the search groups from the JSON string, create an empty map if the elements
		// are not present, and return it.
		String json = preferenceStore.getString("cloudSearchGroups");
		// Gson fills a raw Map here, so the generic types are unchecked. JSON string arrays come
		// back as lists of strings, and null or empty content yields null.
		Map<String, List<String>> groups = new Gson().fromJson(json, Map.class);
		if (groups == null)
			return new HashMap<>();
		return groups;
	}
	
	/**
	 * Returns all the stored cloud devices belonging to the search group with the given name.
	 * 
	 * @param groupName The name of the group to get its cloud devices.
	 * 
	 * @return The list of cloud devices associated with the search group with the given name.
	 */
	public static List<String> getSearchGroups(String groupName) {
		// Reads the store on every call. Returns null for a group name that is not stored.
		return getSearchGroups().get(groupName);
	}
	
	/**
	 * Sets the given groups as cloud devices search groups.
	 * 
	 * @param groups The cloud devices' groups to set.
	 */
	public static void setSearchGroups(Map<String, List<String>> groups) {
		// Get the secure preference store.
		final EFXPreferenceStore preferenceStore = XStudioAddon.getSecurePreferenceStore();
		// Return if the preference store is not present.
		if (preferenceStore == null)
			return;
		// Convert the groups into JSON and set them as search groups in the preferences.
		preferenceStore.setString("cloudSearchGroups", new Gson().toJson(groups));
	}
	
	// *******************************************************************
	// **************************** Utils ********************************
	// *******************************************************************

	/**
	 * Converts the given JSON string into a list of cloud accounts.
	 * 
	 * @param json The JSON string to convert.
	 * 
	 * @return The list of cloud accounts obtained from the given JSON string.
	 */
	private static List<CloudAccount> jsonToCloudAccounts(final String json) {
		final List<CloudAccount> cloudAccounts = new ArrayList<>();
		
		final JsonParser parser = new JsonParser();
		// Blank content parses to JSON null, which leads to an empty list below.
		final JsonElement mainElement = parser.parse(json);
		
		if (mainElement != null && mainElement != JsonNull.INSTANCE) {
			// Iterate the elements inside the array.
			for (JsonElement element : mainElement.getAsJsonArray()) {
				// Each element must be an object holding both keys. A non-array top level, or an
				// element missing a key, throws instead of being skipped.
				JsonObject object = element.getAsJsonObject();
				// Create a new cloud account and add it to the list.
				cloudAccounts.add(new CloudAccount(object.get(ELM_USR).getAsString(), object.get(ELM_PWD).getAsString()));
			}
		}
		// Return the list of accounts.
		return cloudAccounts;
	}
	
	/**
	 * Converts the given list of cloud accounts into a JSON string.
	 * 
	 * @param cloudAccounts The list of cloud accounts to convert.
	 * 
	 * @return The JSON string with the list of cloud accounts.
	 */
	private static String cloudAccountsToJson(List<CloudAccount> cloudAccounts) {
		// Create the main JSON array.
		JsonArray array = new JsonArray();
		// Add all the cloud accounts in the list. 
		for (CloudAccount account : cloudAccounts) {
			JsonObject elm = new JsonObject();
			// The values are taken from the account's client. The keys used here must stay the
			// same as those read in jsonToCloudAccounts.
			elm.addProperty(ELM_USR, account.getClient().getUsername());
			elm.addProperty(ELM_PWD, account.getClient().getPassword());
			array.add(elm);
		}
		// Create and return the JSON string.
		return array.toString();
	}
}
