package com.pelviza.xstudio.app;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.operations.CloudFirmwareUpdater;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.RemoteFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;
import com.pelviza.xctung.xbee.utils.VersionUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.NopResettableProgressListener;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.FirmwareUpdatePreferencesManager;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

/**
 * This class manages the update of device firmware, which includes the
 * consistency checks prior to the update.
 * 
 * <p>The firmware update preconditions check if the firmware is compatible, 
 * if it was already installed in the module, etc. Check the specific method 
 * documentation to get more details about them.</p>
 * 
 * <p>Once the firmware of a local device has been updated, a discovery 
 * procedure is performed to get the device updated information and to confirm 
 * there is connection with it, and the new firmware is stored in the firmwares 
 * manager.</p>
 * 
 */
public class FirmwareUpdateManager {
	
	// Constants.
	private static final String AT_RESET_DEFAULTS = "RE";

	/**
	 * The same formatted identifier, built from the remote address, is passed to both
	 * connectDevice and disconnectDevice in the remote update, so both calls must keep producing
	 * the identical string.
	 */
	private static final String PROCESS_ID_REMOTE_FW_UPDATE = "Remote Firmware Update for %s";
	
	/**
	 * Checks if the existing device firmware can be updated to the firmware provided. 
	 * 
	 * <p>This method will check:</p>
	 * <ul>
	 *   <li>If the new firmware is compatible with this application.</li>
	 *   <li>If the new firmware changes protocol, regarding the existing one.</li>
	 *   <li>If the new firmware is the same as the existing one.</li>
	 *   <li>If there is a gating version in the new firmware and if it is higher 
	 *       than the existing one.</li>
	 *   <li>If there is an installation warning for the new firmware.</li>
	 * </ul>
	 * 
	 * <p>User confirmation can be requested in the cases in which the firmware to check installation 
	 * for is changing protocol or is the same as the one installed.</p>
	 * 
	 * @param device The digi device to check the firmware update for.
	 * @param newFirmware The firmware to be checked.
	 * @param library The tab controller to define the modal view parent.
	 * 
	 * @return {@code true} if the new firmware can be updated to the existing one, 
	 * {@code false} otherwise.
	 */
	public static boolean checkUpdatePreconditions(DigiDevice device, XBeeFirmware newFirmware, TabController library) {
		// Passes false, so the same-firmware question is still asked; callers that must reinstall
		// without that prompt use the four-argument overload.
		return checkUpdatePreconditions(device, newFirmware, library, false);
	}
	
	/**
	 * Checks if the existing device firmware can be updated to the firmware provided. 
	 * 
	 * <p>This method will check:</p>
	 * <ul>
	 *   <li>If the new firmware is compatible with this application.</li>
	 *   <li>If the new firmware changes protocol, regarding the existing one.</li>
	 *   <li>If the new firmware is the same as the existing one.</li>
	 *   <li>If there is a gating version in the new firmware and if it is higher 
	 *       than the existing one.</li>
	 *   <li>If there is an installation warning for the new firmware.</li>
	 * </ul>
	 * 
	 * <p>User confirmation can be requested in the cases in which the firmware to check installation 
	 * for is changing protocol or is the same as the one installed.</p>
	 * 
	 * @param device The digi device to check the firmware update for.
	 * @param newFirmware The firmware to be checked.
	 * @param library The tab controller to define the modal view parent.
	 * @param noSameFirmwareCheck Indicates if the check for the same firmware as 
	 *                            the existing one must be skipped.
	 * 
	 * @return {@code true} if the new firmware can be updated to the existing one, 
	 * {@code false} otherwise.
	 */
	public static boolean checkUpdatePreconditions(DigiDevice device, XBeeFirmware newFirmware, TabController library, boolean noSameFirmwareCheck) {
		// Obtain the firmware manager.
		XBeeFirmwaresManager fwManager = XStudioAddon.getXBeeFirmwaresManager();

		// First check if the firmware is compatible with XBee Studio version.
		if (!fwManager.checkXbeeStudioCompatible(newFirmware, library))
			return false;
		
		// Obtain the device firmware template.
		XBeeFirmware devFirmware = device != null ? fwManager.getXBeeFirmwareTemplate(device) : null;

		// Clone the new firmware.
		XBeeFirmware newFirmwareClone = newFirmware;
		try {
			// The checks work on the copy when cloneFirmware succeeds; on
			// CloneNotSupportedException they fall back to the caller's own instance.
			newFirmwareClone = newFirmware.cloneFirmware();
		} catch (CloneNotSupportedException e) {}

		// Check if the new firmware changes the current version protocol (e.g. Zigbee -> DIGI Mesh).
		if (device instanceof XBeeModule) {
			// Only XBeeModule devices get the protocol-change question; other device types go
			// straight to the same-firmware check.
			XBeeDevice xbeeDevice = ((XBeeModule)device).getXBeeDevice();
			if (newFirmwareChangesProtocol(xbeeDevice, newFirmwareClone)) {
				TabPopupButtonType ret = TabPopup.openQuestion(
						XStudioAddon.getBundle().getString("fwumanager.protocol_change.title"),
						device instanceof LocalXBeeModule ?
								XStudioAddon.getBundle().getString("fwumanager.protocol_change.local.message") :
								XStudioAddon.getBundle().getString("fwumanager.protocol_change.remote.message"),
						library);
				// Any answer other than YES cancels, and none of the later checks run.
				if (ret != TabPopupButtonType.YES)
					return false;
			}
		}

		// Check if it's the same firmware as the existing one, if so inform the user.
		if (!noSameFirmwareCheck && devFirmware != null && devFirmware.equals(newFirmwareClone)) {
			// Reached only when the skip flag is false and a template was found for a non-null
			// device. Cloud modules get an error with no override, while other modules may confirm
			// a reinstall.
			if (device instanceof CloudXBeeModule) {
				TabPopup.openError(
						XStudioAddon.getBundle().getString("fwumanager.same_fw_drm.title"),
						XStudioAddon.getBundle().getString("fwumanager.same_fw_drm.description"),
						library);
				return false;
			}
			TabPopupButtonType ret = TabPopup.openQuestion(
					XStudioAddon.getBundle().getString("fwumanager.same_fw.title"),
					XStudioAddon.getBundle().getString("fwumanager.same_fw.description"),
					library);
			if (ret != TabPopupButtonType.YES)
				return false;
		}

		// Check also the gating version.
		if (devFirmware != null && newFirmwareClone.getGatingVersion() != null && 
				VersionUtils.compareHexVersions(newFirmwareClone.getGatingVersion(), devFirmware.getFirmwareVersion()) == 1) {
			// A result of 1 means the gating version is higher than the installed one, e.g. gating
			// 2003 against installed 2001 is refused, while 2001 or lower passes. This runs after
			// the questions, so a user who already confirmed can still be refused here.
			TabPopup.openError(
					XStudioAddon.getBundle().getString("fwumanager.gating_version.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("fwumanager.gating_version.description"),
							newFirmwareClone.getFirmwareVersion(), newFirmwareClone.getGatingVersion()),
					library);
			return false;
		}
		
		// Now check if there is any installation warning.
		return fwManager.checkInstallationWarning(newFirmwareClone, library);
	}
	
	
	/**
	 * Updates the device firmware with the provided one.
	 * 
	 * <p>Besides giving feedback to the user of the update progress, it will wait
	 * until the update is finished.</p>
	 * 
	 * <p>This method must be called after checking the firmware update preconditions 
	 * using the {@link FirmwareUpdateManager#checkUpdatePreconditions(DigiDevice, XBeeFirmware, TabController) checkUpdatePreconditions()} 
	 * one.</p>
	 * 
	 * @param module The module to update the firmware for.
	 * @param newFirmware The firmware to update.
	 * @param updaterListener The firmware updater listener to follow the update 
	 *                        process.
	 * @param library The tab controller to pick which library it has been called from.
	 * 
	 * @return {@code true} if the firmware has been updated successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateFirmware(XBeeModule module, XBeeFirmware newFirmware, IOperationProgressListener updaterListener, TabController library) {
		// Defaults are no forced update, no modem version name and no factory reset.
		return updateFirmware(module, newFirmware, updaterListener, library, false, null, false);
	}
	
	/**
	 * Updates the device firmware with the provided one.
	 * 
	 * <p>Besides giving feedback to the user of the update progress, it will wait
	 * until the update is finished.</p>
	 * 
	 * <p>This method must be called after checking the firmware update preconditions 
	 * using the {@link FirmwareUpdateManager#checkUpdatePreconditions(DigiDevice, XBeeFirmware, TabController) checkUpdatePreconditions()} 
	 * one.</p>
	 * 
	 * @param module The module to update the firmware for.
	 * @param newFirmware The firmware to update.
	 * @param updaterListener The firmware updater listener to follow the update 
	 *                        process.
	 * @param library The tab controller to pick which library it has been called from.
	 * @param forceUpdate Indicates if a the firmware must be updated even if the 
	 *                    provided firmware is the same as the current one in the 
	 *                    device.
	 * @param modemVersionName Modem version name.
	 * @param resetSettings Indicates whether factory reset is required (@true) or not (@false).
	 * 
	 * @return {@code true} if the firmware has been updated successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateFirmware(XBeeModule module, XBeeFirmware newFirmware, IOperationProgressListener updaterListener, TabController library, boolean forceUpdate, String modemVersionName, boolean resetSettings) {
		// portName is null here; the local and remote branches never read it, only the final
		// fallback branch does.
		return updateFirmware(module, null, newFirmware, updaterListener, library, forceUpdate, modemVersionName, resetSettings);
	}
	
	/**
	 * Updates the device firmware with the provided one.
	 * 
	 * <p>Besides giving feedback to the user of the update progress, it will wait
	 * until the update is finished.</p>
	 * 
	 * <p>This method must be called after checking the firmware update preconditions 
	 * using the {@link FirmwareUpdateManager#checkUpdatePreconditions(DigiDevice, XBeeFirmware, TabController) checkUpdatePreconditions()} 
	 * one.</p>
	 * 
	 * @param module The module to update the firmware for.
	 * @param portName The name of the port to use (null if the local device object has
	 *                 not a port to return).
	 * @param newFirmware The firmware to update.
	 * @param updaterListener The firmware updater listener to follow the update 
	 *                        process.
	 * @param library The tab controller to pick which library it has been called from.
	 * @param forceUpdate Indicates if a the firmware must be updated even if the 
	 *                    provided firmware is the same as the current one in the 
	 *                    device.
	 * @param modemVersionName Modem version name.
	 * @param resetSettings Indicates whether factory reset is required (@true) or not (@false).
	 * 
	 * @return {@code true} if the firmware has been updated successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateFirmware(XBeeModule module, String portName, XBeeFirmware newFirmware, IOperationProgressListener updaterListener, TabController library, boolean forceUpdate, String modemVersionName, boolean resetSettings) {
		// Get the firmware updater instance.
		FirmwareUpdater fwupdater = null;
		
		// Local XBee devices have a different procedure. First check if it is a local XBee module.
		if (module instanceof LocalXBeeModule) {
			// Port parameters are read from the pre-update device because rediscovery reuses them
			// as fallback values and the device object is replaced afterwards. The interface must
			// be an AbstractXBeeSerialPort or the cast throws.
			XBeeDevice device = ((LocalXBeeModule)module).getXBeeDevice();
			XBeeSerialPortParameters portParams = ((AbstractXBeeSerialPort)device.getXBeeInterface()).getPortParameters();
			
			// Create the local firmware updater instance.
			fwupdater = new FirmwareUpdater(
					device,
					((AbstractXBeeSerialPort)device.getXBeeInterface()).getPort(),
					newFirmware,
					updaterListener);
			// Provide the modem version name if the firmware version is in regex format.
			if (newFirmware.isModemVersionInRegexFormat() && modemVersionName != null)
				fwupdater.setModemVersionName(modemVersionName);
			
			// Start updating procedure.
			boolean success = fwupdater.updateLocalFirmware(false, forceUpdate);
			// Check the success of the update.
			if (!success)
				return false;
			
			// At this point the device has changed, re-discover it.
			updaterListener.beginTask(XStudioAddon.getBundle().getString("fwumanager.task.discovering"), -1);
			updaterListener.subTask("");
			updaterListener.addLogText(XStudioAddon.getBundle().getString("fwumanager.details.discovering"));
			
			// The new firmware's serial defaults may differ from the old port settings, so the
			// device is found again; the result replaces the old object for the reset and
			// bookkeeping below.
			XBeeDevice device2 = reDiscoverDevice(device, portParams, newFirmware, updaterListener);
			if (device2 == null) {
				String str = XStudioAddon.getBundle().getString("fwumanager.error.device_not_discovered");
				updaterListener.openError(null, str);
				updaterListener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.error") + " " + str);
				return false;
			}
			device = device2;
			
			updaterListener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.ok"));
			
			// Verify if we need to restore settings to the factory default.
			if (resetSettings) {
				// A failed reset returns false before setXBeeFirmware, so the firmwares manager
				// keeps the previous firmware although the flash itself already succeeded.
				success = resetToFactoryDefaults(device, updaterListener, library);
				if (!success)
					return false;
			}
			
			// Update the firmware in the devices manager.
			XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().setXBeeFirmware(
					XStudioAddon.getDevice(device),
					newFirmware);
			// Update the device info.
			XStudioAddon.updateDevice(device, true);
			
			// End of the update procedure for local devices.
			return true;
		}
		// Remote updates go through the coordinator, which is the remote device's interface; every
		// RemoteXBeeModule node in the local device's network is handed to the updater as a
		// mutable list.
		if (module instanceof RemoteXBeeModule) {
			XBeeDevice device = ((RemoteXBeeModule)module).getXBeeDevice();
			XBeeDevice coordDevice = (XBeeDevice)device.getXBeeInterface();
			// Obtain the network nodes.
			ObservableList<NetworkNode> nodes = XStudioAddon.getNetworkDevices(((RemoteXBeeModule)module).getLocalDevice());
			// Get the XBee devices of the remote network nodes.
			List<XBeeDevice> remoteDevices = new ArrayList<>(nodes
					.stream()
					.filter(n -> n.getDigiDevice() instanceof RemoteXBeeModule)
					.map(n -> ((RemoteXBeeModule)n.getDigiDevice()).getXBeeDevice())
					.collect(Collectors.toList()));
			// Create the remote firmware updater instance.
			RemoteFirmwareUpdater rmtFwUpdater = new RemoteFirmwareUpdater(
					coordDevice,
					device,
					null,
					remoteDevices,
					newFirmware,
					FirmwareUpdatePreferencesManager.getRemoteFWUpdateTimeout(),
					updaterListener);
			// connectDevice sits inside the try so the finally disconnect also runs when
			// connecting throws, on every early return and on success.
			try {
				// Connect the device if necessary.
				XBeeAddon.getXBeeConnectionsManager().connectDevice(coordDevice, String.format(PROCESS_ID_REMOTE_FW_UPDATE, device.getAddressString()));
				// Start updating procedure.
				boolean success = rmtFwUpdater.updateRemoteFirmware();
				// Returning here still passes through the finally block, so the coordinator is
				// always released.
				if (!success)
					return false;
	
				// At this point the remote device has changed, re-discover it.
				updaterListener.beginTask(XStudioAddon.getBundle().getString("fwumanager.task.resynchronizing_remote"), -1);
				updaterListener.subTask("");
				updaterListener.addLogText(XStudioAddon.getBundle().getString("fwumanager.details.resynchronizing_remote"));
				
				// Refresh the remote device data.
				if (!((RemoteXBeeModule)module).updateDeviceData(true)){
					// A failed resynchronisation returns false even though the remote firmware has
					// already been flashed.
					updaterListener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.error"));
					updaterListener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.error.purge"));
					return false;
				}
				
				updaterListener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.ok"));
				
				// Verify if we need to restore settings to the factory default.
				if (resetSettings) {
					success = resetToFactoryDefaults(device, updaterListener, library);
					if (!success)
						return false;
				}
				
				// Update the remote device.
				XStudioAddon.updateDevice((RemoteXBeeModule)module);
			} catch (Exception e) {
				// Every exception, including a failure to connect, reaches the caller only as
				// false.
				e.printStackTrace();
				return false;
			} finally {
				// The identifier must match the one given to connectDevice; the coordinator is
				// closed only when no other process holds it.
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(coordDevice, String.format(PROCESS_ID_REMOTE_FW_UPDATE, device.getAddressString()));
			}

			// End of the update procedure for remote devices.
			return true;
		}

		// Create the local firmware updater instance.
		fwupdater = new FirmwareUpdater(
				null,
				portName,
				newFirmware,
				updaterListener);
		
		// Provide the modem version name if the firmware version is in regex format.
		if (newFirmware.isModemVersionInRegexFormat() && modemVersionName != null)
			fwupdater.setModemVersionName(modemVersionName);
		
		// Start updating procedure.
		if (!fwupdater.updateLocalFirmware(false, forceUpdate))
			return false;
		// A listed module on that port is read again with its new firmware.
		XStudioAddon.getXBeesManager().rediscoverDevices(new ArrayList<>(Arrays.asList(portName)), null);
		return true;
	}
	
	/**
	 * Updates the device firmware with the provided one.
	 * 
	 * <p>This method must be called after checking the firmware update preconditions 
	 * using the {@link FirmwareUpdateManager#checkUpdatePreconditions(DigiDevice, XBeeFirmware, TabController)} 
	 * one.</p>
	 * 
	 * @param cloudDevice The cloud device to update its firmware.
	 * @param newFirmware The firmware to set.
	 * @param updaterListener The firmware updater listener to follow the update 
	 *                        process.
	 * @param library The tab controller to pick which library it has been called from.
	 * 
	 * @return {@code true} if the firmware has been updated successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateFirmware(CloudDevice cloudDevice, XBeeFirmware newFirmware, ICloudFirmwareUpdateListener updaterListener, TabController library) {
		return updateFirmware(cloudDevice, newFirmware, updaterListener, library, false, false);
	}
	
	/**
	 * Updates the device firmware with the provided one.
	 * 
	 * <p>This method must be called after checking the firmware update preconditions 
	 * using the {@link FirmwareUpdateManager#checkUpdatePreconditions(DigiDevice, XBeeFirmware, TabController)} 
	 * one.</p>
	 * 
	 * @param cloudDevice The cloud device to update its firmware.
	 * @param newFirmware The firmware to set.
	 * @param updaterListener The firmware updater listener to follow the update 
	 *                        process.
	 * @param library The tab controller to pick which library it has been called from.
	 * @param forceUpdate Indicates if a the firmware must be updated even if the 
	 *                    provided firmware is the same as the current one in the 
	 *                    device.
	 * @param resetSettings Indicates whether factory reset is required (@true) or not (@false).
	 * 
	 * @return {@code true} if the firmware has been updated successfully, {@code
	 * false} otherwise.
	 */
	public boolean updateFirmware(CloudDevice cloudDevice, XBeeFirmware newFirmware, ICloudFirmwareUpdateListener updaterListener, TabController library, boolean forceUpdate, boolean resetSettings) {
		// Refresh the device.
		updaterListener.startTask(XStudioAddon.getBundle().getString("fwumanager.task.refreshing_device"));
		// Refreshing first makes the isConnected check below reflect the device's current cloud
		// state.
		cloudDevice.refreshDevice();
		updaterListener.finishTask();
		
		// Create the cloud firmware updater instance.
		CloudFirmwareUpdater fwUpdater = new CloudFirmwareUpdater(
				cloudDevice,
				newFirmware,
				updaterListener);
		
		// On the disconnected path this is overwritten by the scheduling result, so true there
		// means the update was scheduled, not installed.
		boolean success = false;
		// Verify if device is connected.
		if (cloudDevice.isConnected()) {
			// Update firmware after discovery.
			success = fwUpdater.updateFirmware();
			// The second refresh and updateDevice run only after a successful update.
			if (success) {
				// At this point the device has changed, refresh it.
				updaterListener.startTask(XStudioAddon.getBundle().getString("fwumanager.task.discovering"));
				cloudDevice.refreshDevice();
				updaterListener.finishTask();
				
				// Update the cloud device.
				XStudioAddon.updateDevice(cloudDevice);
			}
		} else {
			// Verify if device has SM UDP enabled.
			if (cloudDevice.isSmUdpEnabled()) {
				// Show some information and ask the user if he wants to schedule a firmware update.
				updaterListener.logLine(XStudioAddon.getBundle().getString("fwumanager.details.fw_scheduled"));
				// Declining aborts with an error and nothing is scheduled.
				boolean scheduleFirmwareUpdate = updaterListener.question(XStudioAddon.getBundle().getString("fwumanager.schedule_fw.title"),
						XStudioAddon.getBundle().getString("fwumanager.schedule_fw.description"));
				if (!scheduleFirmwareUpdate) {
					updaterListener.error(null, XStudioAddon.getBundle().getString("fwumanager.error.aborted"));
					return false;
				}
			} else {
				// Show some information and ask the user permission to enable SM UDP feature.
				updaterListener.logLine(XStudioAddon.getBundle().getString("fwumanager.details.smudp_disabled"));
				boolean enableSmUdp = updaterListener.question(XStudioAddon.getBundle().getString("fwumanager.enable_smudp.title"),
						XStudioAddon.getBundle().getString("fwumanager.enable_smudp.description"));
				if (!enableSmUdp) {
					updaterListener.error(null, XStudioAddon.getBundle().getString("fwumanager.error.aborted"));
					return false;
				}
				
				// SM UDP is enabled only after explicit consent; a CloudException aborts before
				// the already-scheduled check.
				try {
					// Enable SM UDP feature.
					cloudDevice.enableSmUdp();
				} catch (CloudException e) {
					e.printStackTrace();
					updaterListener.error(null,
							MessageFormat.format(XStudioAddon.getBundle().getString("fwumanager.error.enabling_smudp"), e.getMessage()));
					return false;
				}
			}
			// Ask the user for confirmation if firmware is already scheduled.
			if (fwUpdater.isAlreadyScheduled()) {
				boolean confirm = updaterListener.question(XStudioAddon.getBundle().getString("fwumanager.already_scheduled.title"),
						XStudioAddon.getBundle().getString("fwumanager.already_scheduled.description"));
				if (!confirm) {
					updaterListener.error(null, XStudioAddon.getBundle().getString("fwumanager.error.aborted"));
					return false;
				}
			}
			// Schedule firmware to be updated as soon as the device is connected to the cloud.
			success = fwUpdater.scheduleFirmwareUpdate();
		}
		
		// Return the success of the update process.
		return success;
	}
	
	// Discover device after firmware update.
	private XBeeDevice reDiscoverDevice(XBeeDevice device,
			XBeeSerialPortParameters portParams, XBeeFirmware newFirmware, IOperationProgressListener updaterListener) {
		// Candidate serial settings for discovery hold the new firmware's value first, then the
		// pre-update port value when it differs. E.g. a firmware baud rate of 9600 with the port
		// at 115200 gives [9600, 115200]; equal values give a single entry.
		List<String> ports = new ArrayList<String>();
		List<Integer> baudRates = new ArrayList<Integer>();
		List<Integer> dataBits = new ArrayList<Integer>();
		List<Integer> parityBits = new ArrayList<Integer>();
		List<Integer> stopBits = new ArrayList<Integer>();
		List<Integer> flowControls = new ArrayList<Integer>();
		// Only the port the device used before the update is searched.
		ports.add(((AbstractXBeeSerialPort)device.getXBeeInterface()).getPort());
		baudRates.add(newFirmware.getSerialBaudRate());
		if (!baudRates.contains(portParams.baudrate))
			baudRates.add(portParams.baudrate);
		dataBits.add(newFirmware.getSerialDataBits());
		if (!dataBits.contains((Integer)portParams.dataBits))
			dataBits.add(portParams.dataBits);
		stopBits.add(newFirmware.getSerialStopBits());
		if (!stopBits.contains((Integer)portParams.stopBits))
			stopBits.add(portParams.stopBits);
		parityBits.add(newFirmware.getSerialParity());
		if (!parityBits.contains((Integer)portParams.parity))
			parityBits.add(portParams.parity);
		// Flow control has no firmware value, so this list always holds just the pre-update
		// setting.
		if (!flowControls.contains((Integer)portParams.flowControl))
			flowControls.add(portParams.flowControl);
		// XBeeDeviceDiscovery takes int arrays, so each list is copied over in the same order.
		int[] baudRatesArray = new int[baudRates.size()];
		for (int i = 0; i < baudRates.size(); i++)
			baudRatesArray[i] = baudRates.get(i);
		int[] stopBitsArray = new int[stopBits.size()];
		for (int i = 0; i < stopBits.size(); i++)
			stopBitsArray[i] = stopBits.get(i);
		int[] parityBitsArray = new int[parityBits.size()];
		for (int i = 0; i < parityBits.size(); i++)
			parityBitsArray[i] = parityBits.get(i);
		int[] dataBitsArray = new int[dataBits.size()];
		for (int i = 0; i < dataBits.size(); i++)
			dataBitsArray[i] = dataBits.get(i);
		int[] flowControlsArray = new int[flowControls.size()];
		for (int i = 0; i < flowControls.size(); i++)
			flowControlsArray[i] = flowControls.get(i);
		XBeeDeviceDiscovery xbeeDiscovery = new XBeeDeviceDiscovery(
				ports,
				baudRatesArray,
				dataBitsArray,
				parityBitsArray,
				stopBitsArray,
				flowControlsArray,
				updaterListener);
		// Only the first discovered device is used; an empty result gives null, which the caller
		// reports as a discovery failure.
		List<XBeeDevice> devices = xbeeDiscovery.discoverDevices();
		if (!devices.isEmpty())
			return devices.get(0);
		return null;
	}

	/**
	 * Indicates if the new firmware selected is changing the protocol of the module.
	 * 
	 * @param xbeeDevice The XBee device.
	 * @param newFirmware The new firmware.
	 * 
	 * @return {@code true} if the new firmware changes the protocol, {@code false} otherwise.
	 */
	private static boolean newFirmwareChangesProtocol(XBeeDevice xbeeDevice, XBeeFirmware newFirmware) {
		// The hardware version arrives as a hex string and is turned into an int for
		// HardwareVersion.get.
		int hwVersion = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(xbeeDevice.getHardwareVersionString()));
		XBeeProtocol newProtocol = XBeeProtocol.determineProtocol(
				HardwareVersion.get(hwVersion),
				newFirmware.getFirmwareVersion());
		// The protocol the same hardware would have under the new firmware version is compared
		// with the current one; any difference counts as a change.
		if (xbeeDevice.getXBeeProtocol() != newProtocol)
			return true;
		
		return false;
	}
	
	/**
	 * Applies the factory settings to the target XBee device.
	 * 
	 * <p>The RE factory settings command is sent to the device.</p>
	 * 
	 * @param xbeeDevice The XBee device to apply the factory settings to.
	 * @param updaterListener The firmware updater listener to follow the update process.
	 * @param library The TabController used to pick the modal view parent.
	 * 
	 * @return {@code true} if the settings were applied successfully to the target 
	 * device, {@code false} otherwise.
	 */
	private boolean resetToFactoryDefaults(XBeeDevice xbeeDevice, IOperationProgressListener updaterListener, TabController library) {
			updaterListener.beginTask(XStudioAddon.getBundle().getString("fwumanager.task.resetting_default"), -1);
			updaterListener.addLogText(XStudioAddon.getBundle().getString("fwumanager.details.resetting_default"));

			// RE is written as a setting with a one-space value through XBeeConfiguration; its
			// progress goes to a separate listener tied to library, not to updaterListener.
			XBeeSettingNoControl setting = new XBeeSettingNoControl(AT_RESET_DEFAULTS, "", "", "", null, null);
			setting.setCurrentValue(" ");
			// A non-null result means the setting could not be written.
			if (XBeeConfiguration.writeSetting(
					xbeeDevice,
					setting, 
					new NopResettableProgressListener(library)) != null) {
				// The failure is reported only in the log; no error popup is opened here, unlike
				// the rediscovery failure.
				updaterListener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.error"));
				return false;
			}
			
			// Success restoring values.
			updaterListener.addLogLine(XStudioAddon.getBundle().getString("fwumanager.ok"));
		
			return true;
	}
}
