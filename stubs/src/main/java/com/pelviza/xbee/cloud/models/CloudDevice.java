/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): the snapshot of a
 * device registered in an account, as the server describes it (GET /ws/devices/<id>, JSON), refreshed
 * from and changed through the server. Two snapshots are equal when they have the same device ID.
 */
package com.pelviza.xbee.cloud.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.Geoposition;
import com.pelviza.commons.DeviceID;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.models.HardwareVersion;

import java.io.IOException;

public class CloudDevice {

	private final CloudAccount account;
	private final DeviceID deviceId;

	private String name;
	private String type;
	private int vendorId;
	private String address;
	private String group;
	private String firmwareVersion;
	private HardwareVersion hardwareVersion;
	private String modemVersion;
	private boolean connected;
	private boolean cliAvailable;
	private boolean smUdpEnabled;
	private boolean fileSystem;
	private Geoposition geoposition;

	public CloudDevice(CloudAccount account, JsonObject data) {
		this.account = account;
		this.deviceId = new DeviceID(data.get("id").getAsString());
		update(data);
	}

	private synchronized void update(JsonObject data) {
		name = text(data, "name");
		type = text(data, "type");
		vendorId = data.has("vendorId") ? data.get("vendorId").getAsInt() : 0;
		address = text(data, "address");
		group = text(data, "group");
		firmwareVersion = text(data, "firmwareVersion");
		String hw = text(data, "hardwareVersion");
		if (hw != null && !hw.isEmpty())
			hardwareVersion = HardwareVersion.get(Integer.parseInt(hw.replaceAll("0[xX]", ""), 16));
		String modem = text(data, "modemVersion");
		if (modem != null && !modem.isEmpty())
			modemVersion = modem;
		connected = flag(data, "connected");
		cliAvailable = flag(data, "cli");
		smUdpEnabled = flag(data, "smUdp");
		fileSystem = flag(data, "fileSystem");
		JsonElement lat = data.get("latitude");
		JsonElement lon = data.get("longitude");
		geoposition = lat != null && !lat.isJsonNull() && lon != null && !lon.isJsonNull()
				? new Geoposition(lat.getAsDouble(), lon.getAsDouble()) : null;
	}

	private static String text(JsonObject data, String key) {
		JsonElement e = data.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static boolean flag(JsonObject data, String key) {
		JsonElement e = data.get(key);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	/** Path of this device's resource on the server. */
	public String getPath() {
		return "/ws/devices/" + DeviceCloudClient.encode(deviceId.toString());
	}

	/**
	 * Sends a request about this device to the server, turning failures into CloudException.
	 */
	public byte[] request(String method, String subPath, byte[] body) throws CloudException {
		try {
			return getClient().request(method, getPath() + subPath, body);
		} catch (BadStatusException e) {
			throw new CloudException(e.getMessage(), e);
		} catch (IOException e) {
			throw new CloudException(String.format("Cannot reach the server %s: %s", account.getHost(), e.getMessage()), e);
		}
	}

	private void change(JsonObject changes) throws CloudException {
		byte[] answer = request("PUT", "", changes.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		update(JsonParser.parseString(new String(answer, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject());
	}

	/**
	 * Reads the device again from the server; a device the server cannot answer for keeps its values.
	 */
	public void refreshDevice() {
		try {
			byte[] answer = request("GET", "", null);
			update(JsonParser.parseString(new String(answer, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject());
		} catch (CloudException | RuntimeException e) {
			com.pelviza.logger.AppLogger.logError("Cannot refresh cloud device " + deviceId + ": " + e.getMessage(), CloudDevice.class);
		}
	}

	public void changeName(String newName) throws CloudException {
		JsonObject changes = new JsonObject();
		changes.addProperty("name", newName);
		change(changes);
	}

	public void changeGeoposition(double latitude, double longitude) throws CloudException {
		changeGeoposition(new Geoposition(latitude, longitude));
	}

	/**
	 * Sets the device's position, or clears it when given null.
	 */
	public void changeGeoposition(Geoposition position) throws CloudException {
		JsonObject changes = new JsonObject();
		changes.add("latitude", position == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(position.getLatitude()));
		changes.add("longitude", position == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(position.getLongitude()));
		change(changes);
	}

	public void enableSmUdp() throws CloudException {
		JsonObject changes = new JsonObject();
		changes.addProperty("smUdp", true);
		change(changes);
	}

	public CloudAccount getAccount() {
		return account;
	}

	public DeviceCloudClient getClient() {
		return account.getClient();
	}

	public DeviceID getDeviceID() {
		return deviceId;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized String getType() {
		return type;
	}

	public synchronized int getVendorId() {
		return vendorId;
	}

	public synchronized String getAddress() {
		return address;
	}

	public synchronized String getGroup() {
		return group;
	}

	public synchronized String getFirmwareVersion() {
		return firmwareVersion;
	}

	public synchronized HardwareVersion getHardwareVersion() {
		return hardwareVersion;
	}

	public synchronized String getHardwareVersionString() {
		// Written as the local devices' is (0x1A), the form the firmware definitions name.
		return hardwareVersion == null ? null : String.format("0x%02X", hardwareVersion.getValue());
	}

	public synchronized boolean hasHardwareVersion() {
		return hardwareVersion != null;
	}

	public synchronized void setHardwareVersion(HardwareVersion hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public synchronized String getModemVersion() {
		return modemVersion;
	}

	public synchronized boolean hasModemVersion() {
		return modemVersion != null;
	}

	public synchronized void setModemVersion(String modemVersion) {
		this.modemVersion = modemVersion;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized boolean isCliAvailable() {
		return cliAvailable;
	}

	public synchronized boolean isSmUdpEnabled() {
		return smUdpEnabled;
	}

	public synchronized boolean hasFileSystem() {
		return fileSystem;
	}

	public synchronized Geoposition getGeoposition() {
		return geoposition;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CloudDevice && ((CloudDevice) obj).deviceId.equals(deviceId);
	}

	@Override
	public int hashCode() {
		return deviceId.hashCode();
	}

	@Override
	public String toString() {
		return deviceId.toString();
	}
}
