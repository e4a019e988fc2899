/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): applies a configuration profile to
 * a remote module through the local one. Settings and the file-system commands go over remote AT commands; the
 * firmware a profile needs is flashed over the air (RemoteFirmwareUpdater).
 */
package com.pelviza.xctung.xbee.operations;

import java.util.List;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

public class RemoteProfileUpdater extends ProfileUpdater {

	/** Time to wait for each request of the remote module during the firmware update, in ms. */
	private static final int FIRMWARE_UPDATE_TIMEOUT = 20000;

	/**
	 * @param remoteDevice The module to configure.
	 * @param profile The profile.
	 * @param networkDevices The remote modules of its network.
	 * @param listener The progress listener.
	 */
	public RemoteProfileUpdater(XBeeDevice remoteDevice, XBeeProfile profile, List<?> networkDevices,
			IOperationProgressListener listener) {
		super(remoteDevice, profile, listener);
	}

	/**
	 * Tells whether a module's file system can be updated remotely; this library uploads no files over the air,
	 * so never.
	 */
	public static boolean isRemoteFileSystemUpdateSupported(HardwareVersion hardwareVersion, String firmwareVersion,
			boolean hasModemBootloader) {
		return false;
	}

	@Override
	protected boolean updateFirmware(XBeeFirmware firmware) {
		RemoteFirmwareUpdater updater = new RemoteFirmwareUpdater((XBeeDevice) device.getXBeeInterface(), device, null,
				null, firmware, FIRMWARE_UPDATE_TIMEOUT, listener);
		if (!updater.updateRemoteFirmware()) {
			errorMessage = updater.getErrorMessage();
			return false;
		}
		firmwareUpdated = true;
		return true;
	}
}
