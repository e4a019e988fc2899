/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): over-the-air firmware update of a
 * remote module through the local one. It needs the over-the-air image transfer of the modules, which this
 * library does not implement, so the update fails with an explanation after checking its inputs.
 */
package com.pelviza.xctung.xbee.operations;

import java.io.File;
import java.util.List;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

public class RemoteFirmwareUpdater extends AbstractFirmwareUpdater {

	private final XBeeDevice localDevice;
	private final XBeeDevice remoteDevice;
	private final XBeeFirmware firmware;

	/**
	 * @param localDevice The local module the remote one is reached through.
	 * @param remoteDevice The module to update.
	 * @param unused Not used (callers pass {@code null}).
	 * @param networkDevices The other remote modules of the network.
	 * @param firmware The firmware to install.
	 * @param timeout Time-out of the update in seconds.
	 * @param listener The progress listener.
	 */
	public RemoteFirmwareUpdater(XBeeDevice localDevice, XBeeDevice remoteDevice, Object unused,
			List<XBeeDevice> networkDevices, XBeeFirmware firmware, int timeout, IOperationProgressListener listener) {
		super(listener);
		this.localDevice = localDevice;
		this.remoteDevice = remoteDevice;
		this.firmware = firmware;
	}

	public boolean updateRemoteFirmware() {
		if (listener != null)
			listener.startUpdate();
		if (localDevice == null || remoteDevice == null || firmware == null)
			return fail("No local module, remote module or firmware given.");
		if (firmware.getFirmwareBinariesPaths().stream().noneMatch(path -> new File(path).isFile()))
			return fail("The firmware image of " + firmware.getFirmwareVersion() + " is missing from the firmware folder.");
		return fail("Over-the-air firmware update of " + remoteDevice.getAddressString()
				+ " is not available: this library has no over-the-air image transfer.");
	}
}
