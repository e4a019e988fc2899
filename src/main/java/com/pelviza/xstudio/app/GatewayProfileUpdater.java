/*
 * Pushes a firmware profile backup to a gateway and restores it there by running a fixed sequence
 * over the gateway's command service: create a folder under /tmp, upload the backup file, restore
 * it, wait for the reboot, then delete the uploaded file. Any failed step stops the sequence and
 * returns false. Exceptions are reported to the listener when one is given, and otherwise through
 * the XBee addon's error dialog. Progress reaches the listener at 5, 30, 50 and 100 percent.
 */
package com.pelviza.xstudio.app;

import com.pelviza.xctung.firmware.models.GatewayProfile;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IGeneralProcessListener;
import com.pelviza.xstudio.app.models.Credentials;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.GatewayCommandService;
import com.pelviza.xstudio.app.utils.FileUtils;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.text.MessageFormat;

public class GatewayProfileUpdater {
	
	private static final String TMP_PATH = "/tmp";
	private static final String PROFILES_FOLDER = "profiles";
	
	private Gateway gatewayDevice;
	private GatewayProfile dalProfile;
	private IGeneralProcessListener listener;

	/**
	 * Creates the updater.
	 */
	public GatewayProfileUpdater(Gateway gatewayDevice, GatewayProfile dalProfile, IGeneralProcessListener listener) {
		this.gatewayDevice = gatewayDevice;
		this.dalProfile = dalProfile;
		this.listener = listener;
	}

	/**
	 * Applies profile.
	 */
	public boolean applyProfile() {
		// Create profiles directory in gateway's /tmp directory.
		String parentPath = String.format("%s/%s", TMP_PATH, PROFILES_FOLDER);
		GatewayCommandService gatewayCommandService = gatewayDevice.getCommandService();
		try {
			// Shared by the directory step and the restore step; each resets it before checking.
			boolean success = false;
			try {
				// A false return ends the run here without any error message from this class.
				success = gatewayCommandService.createDirectory(parentPath, listener);
				if (!success)
					return false;
				
			} catch (JSchException | IOException e) {
				showError(XStudioAddon.getBundle().getString("profileupdate.error.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("profileupdate.error.create_gw_dir.desc"), 
								parentPath,
								e.getMessage()));
				
				return false;
			}

			if (listener != null)
				listener.newProgress(5);

			// Send the profile backup file to the directory.
			String profileFileName = FileUtils.getFileNameFromPath(dalProfile.getAttachedBackupPath(), true);
			String gatewayFilePath = String.format("%s/%s", parentPath, profileFileName);
			
			try {
				gatewayCommandService.transferFile(dalProfile.getAttachedBackupPath(), gatewayFilePath, true, listener);
				if (listener != null)
					listener.newProgress(30);

			} catch (IOException | JSchException | SftpException e) {
				showError(XStudioAddon.getBundle().getString("profileupdate.error.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("profileupdate.error.generic.desc"), 
								parentPath,
								e.getMessage()));
				
				return false;
			}
			if (listener != null)
				listener.newProgress(50);
			
			// Restore the backup in the device.
			try {
				// The restore call returns a status code and only 0 counts as success; any other
				// code returns false with no message.
				success = gatewayCommandService.restoreBackup(gatewayFilePath, listener) == 0;
				if (!success)
					return false;

			} catch (JSchException | IOException e) {
				showError(XStudioAddon.getBundle().getString("profileupdate.error.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("profileupdate.error.restore_backup.desc"), 
								e.getMessage()));
				
				return false;
			}
			if (listener != null)
				listener.newProgress(100);
			// A short pause before waiting for the reboot; an interruption is ignored and the wait
			// proceeds.
			try {
				Thread.sleep(75);
			} catch (InterruptedException e) {}
			try {
				// Only JSchException is caught here, and it is reported under the applying-profile
				// title instead of the generic one.
				gatewayCommandService.waitForReboot(listener);
			} catch (JSchException e1) {
				showError(XStudioAddon.getBundle().getString("profileupdate.error.applying_profile"), 
						XStudioAddon.getBundle().getString("profileupdate.not_connected_after_reboot"));
				return false;
			}

			// Remove the profile file from the device.
			try {
				// Cleanup runs only after the gateway is reachable again, and a failure here makes
				// the whole result false even though the restore already succeeded.
				gatewayCommandService.removeFile(gatewayFilePath, listener);

			} catch (JSchException | IOException e) {
				showError(XStudioAddon.getBundle().getString("profileupdate.error.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("profileupdate.error.remove_gw_file.desc"), 
								parentPath,
								e.getMessage()));
				
				return false;
			}
		} catch (Credentials.CredentialsException e) {
			showError(XStudioAddon.getBundle().getString("credentials.title"), e.getMessage());
			return false;
		}

		return true;
	}
	
	/**
	 * Sends errors to the listener when present, otherwise opens a dialog, so callers without a
	 * listener still see failures.
	 */
	private void showError(String title, String message) {
		if (listener != null)
			listener.error(title, message);
		else
			XBeeAddon.openError(title, message);
	}
}
