package com.pelviza.xstudio.app;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.operations.CloudProfileUpdater;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.AbstractFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.ProfileUpdater;
import com.pelviza.xctung.xbee.operations.RemoteProfileUpdater;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;

import java.io.File;

import javafx.application.Platform;

/**
 * This class manages the update of device profiles.
 * 
 * <p>This class provides methods to apply profiles to Local, Remote, and Cloud devices.</p>
 * 
 */
public class ProfileUpdateManager {
	
	/**
	 * Checks if a profile should flash the firmware.
	 * 
	 * @param profile The profile.
	 * @param firmware The firmware.
	 * @param device The module.
	 * 
	 * @return {@code true} if the profile should flash the firmware, {@code false} otherwise.
	 * 
	 */
	public static boolean isFlashRequired(XBeeProfile profile, XBeeFirmware firmware, DigiDevice device) {
		// Stays null for other device types or when no device object is available, and
		// isFlashRequired then receives a null version.
		String version = null;
		if (device instanceof XBeeModule) {
			// Any XBeeModule that is not local is cast to RemoteXBeeModule, and for remote nodes
			// the version is read from the remote node itself.
			XBeeDevice xdev = device instanceof LocalXBeeModule ? 
					((LocalXBeeModule)device).getXBeeDevice() : 
					((RemoteXBeeModule)device).getXBeeDevice();
					
			if (xdev != null)
				version = xdev.getFirmwareVersion();			
		} else if (device instanceof CloudXBeeModule) {
			CloudDevice cdev = ((CloudXBeeModule)device).getCloudDevice();
			
			if (cdev != null)
				version = cdev.getFirmwareVersion();
		}
			
		return AbstractFirmwareUpdater.isFlashRequired(profile, firmware, version);
	}
	
	/**
	 * Applies the provided profile to the local device.
	 * 
	 * @param device The local device.
	 * @param profile The profile to apply.
	 * @param listener The profile updater process listener.
	 * 
	 * @return {@code true} if the profile has been applied successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateProfile(XBeeDevice device, XBeeProfile profile, IOperationProgressListener listener) {
		// Create the local profile updater instance.
		ProfileUpdater profileUpdater = new ProfileUpdater(
				device,
				profile,
				listener);

		// Start applying profile.
		return updateProfile(profileUpdater);
	}
	
	/**
	 * Applies the provided profile to the local device.
	 * 
	 * @param updater The local profile updater.
	 * 
	 * @return {@code true} if the profile has been applied successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateProfile(ProfileUpdater updater) {
		// Start applying profile.
		boolean ok = updater.applyProfile();

		// Update the module on success.
		if (ok)
			XStudioAddon.updateDevice(updater.getXBeeDevice(), true);
		// The local device is refreshed on the calling thread, and only when the profile was
		// applied.
		return ok;
	}
	
	/**
	 * Applies the provided profile to the remote device.
	 * 
	 * @param updater The remote profile updater.
	 * 
	 * @return {@code true} if the profile has been applied successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateProfile(RemoteProfileUpdater updater) {
		// Start applying profile.
		boolean ok = updater.applyProfile();
		
		// Update the module on success.
		if (ok) {
			XBeeDevice rdev = updater.getXBeeDevice();
			// The remote refresh is posted to the JavaFX application thread, so it may still be
			// pending when this method returns; rdev is held in a local for the lambda.
			Platform.runLater(() -> XStudioAddon.updateDevice(rdev));
		}
		return ok;
	}
	
	/**
	 * Applies the provided profile to the cloud device.
	 * 
	 * @param cdev The cloud device.
	 * @param file The profile file to apply.
	 * @param listener The cloud update listener.
	 * 
	 * @return {@code true} if the profile has been applied successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateProfile(CloudDevice cdev, File file, ICloudFirmwareUpdateListener listener) {
		// Create the cloud profile updater instance.
		CloudProfileUpdater profileUpdater = new CloudProfileUpdater(cdev, file, listener);

		// Start applying profile.
		return profileUpdater.applyProfile();
	}
}
