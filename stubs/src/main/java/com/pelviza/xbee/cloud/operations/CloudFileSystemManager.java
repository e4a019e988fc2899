/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): the file-system
 * manager of a device reached through the remote-manager server. The commands of
 * AbstractFileSystemManager ("LS /flash", "MD ...", "HASH ...", "INFO", ...) go as the body of
 * POST /ws/devices/<id>/fs and the device's output comes back as text; files travel with
 * GET/PUT /ws/devices/<id>/fs/file?path=...[&secure=true].
 */
package com.pelviza.xbee.cloud.operations;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.operations.AbstractFileSystemManager;

import java.nio.charset.StandardCharsets;

public class CloudFileSystemManager extends AbstractFileSystemManager {

	private final CloudDevice device;

	public CloudFileSystemManager(CloudDevice device) {
		this.device = device;
	}

	/**
	 * Tells whether the server reports a file system for the device.
	 */
	@Override
	public boolean supportsFS() {
		return device.hasFileSystem();
	}

	@Override
	protected void connect() throws Exception {
		device.refreshDevice();
		if (!device.hasFileSystem())
			throw new CloudException("The device has no file system.");
		if (!device.isConnected())
			throw new CloudException("The device is not connected to the remote manager.");
	}

	@Override
	protected String command(String command) throws Exception {
		return new String(device.request("POST", "/fs", command.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	@Override
	protected byte[] readFile(String path, IFileSystemListener listener) throws Exception {
		byte[] data = device.request("GET", "/fs/file?path=" + DeviceCloudClient.encode(path), null);
		if (listener != null)
			listener.updateProgress(100);
		return data;
	}

	@Override
	protected void writeFile(String path, byte[] data, boolean secure, IFileSystemListener listener) throws Exception {
		device.request("PUT", "/fs/file?path=" + DeviceCloudClient.encode(path) + (secure ? "&secure=true" : ""), data);
		if (listener != null)
			listener.updateProgress(100);
	}
}
