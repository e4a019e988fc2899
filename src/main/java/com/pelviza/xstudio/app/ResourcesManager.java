package com.pelviza.xstudio.app;

import com.pelviza.xbee.cloud.exceptions.DescriptorParsingException;
import com.pelviza.xbee.cloud.listeners.DescriptorParseListener;
import com.pelviza.xbee.cloud.models.CloudDescriptor;
import com.pelviza.xbee.cloud.models.DescriptorSetting;
import com.pelviza.xbee.cloud.tools.CloudDescriptorParser;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.listeners.ResourcesParseListener;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.GeneralResourcesParseListener;
import com.pelviza.xstudio.app.models.framesgenerator.APIFramesParser;
import com.pelviza.xstudio.app.models.framesgenerator.FramesGeneratorAPIFrame;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.models.product.XBeeProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Holds one manager per resource kind. All are created once in the constructor and never replaced.
 */
public class ResourcesManager {
	
	// XBEE FIRMWARES.
	private XBeeFirmwaresManager xbeeFirmwaresManager;
	
	// CLOUD DESCRIPTORS AND OTA FIRMWARES.
	private CloudDescriptorsManager cloudDescriptorsManager;
	
	// API Frames Generator frames.
	private APIFramesManager apiFramesManager;
	
	// QS Meta Profiles.
	private MetaProfilesManager metaProfilesManager;
	
	// XBEE PRODUCTS.
	private XBeeProductsManager xbeeProductsManager;
	

	
	
	/**
	 * Creates a new instance of {@code ResourcesManager}.
	 * 
	 */
	public ResourcesManager() {
		xbeeFirmwaresManager = new XBeeFirmwaresManager();
		cloudDescriptorsManager = new CloudDescriptorsManager();
		apiFramesManager = new APIFramesManager();
		metaProfilesManager = new MetaProfilesManager();
		xbeeProductsManager = new XBeeProductsManager();
	}

	
	// ---------- GENERAL XBEE MANAGER AND ACCESORS ----------

	/**
	 * Returns the XBee firmwares manager.
	 * 
	 * @return xbeeFirmwaresManager the XBee firmwares manager.
	 * @see XBeeFirmwaresManager
	 */
	public XBeeFirmwaresManager getXBeeFirmwaresManager() {
		return xbeeFirmwaresManager;
	}

	/**
	 * Returns the cloud descriptors manager.
	 * 
	 * @return the descriptors manager.
	 * @see CloudDescriptorsManager
	 */
	public CloudDescriptorsManager getCloudDescriptorsManager() {
		return cloudDescriptorsManager;
	}

	/**
	 * Returns the API Frames manager.
	 * 
	 * @return apiFramesManager the API Frames manager.
	 * @see APIFramesManager
	 */
	public APIFramesManager getAPIFramesManager() {
		return apiFramesManager;
	}

	/**
	 * Returns the Quick Setup Meta Profiles manager.
	 * 
	 * @return metaProfilesManager the QS Meta Profiles manager.
	 * @see MetaProfilesManager
	 */
	public MetaProfilesManager getMetaProfilesManager() {
		return metaProfilesManager;
	}
	
	/**
	 * Returns the XBee products manager.
	 * 
	 * @return the XBee products manager.
	 * @see XBeeProductsManager
	 */
	public XBeeProductsManager getXBeeProductsManager() {
		return xbeeProductsManager;
	}
	
	
	// ---------- PARSE RESOURCES ----------
	
	
	public void parseResources(GeneralResourcesParseListener resourcesParseListener) {
		// Signal that the process has started.
		resourcesParseListener.processStarted();
		
		// Parse all resources in an own thread.
		new Thread(() -> {
			// Paths are read on the worker thread. A null path skips that resource kind entirely.
			String firmwaresDirPath = XStudioAddon.getFirmwaresDirPath();
			String cloudDescriptorsDirPath = XStudioAddon.getCloudDescriptorsDirPath();
			String apiFramesDirPath = XStudioAddon.getAPIFramesDirPath();
			String metaProfilesDirPath = XStudioAddon.getMetaProfilesDirPath();

			// Set the total number of files to parse to update the progress accordingly.
			int totalWork = 0 + (firmwaresDirPath == null ? 0 : XMLFirmwareParser.getNumberOfFilesToParse(new File(firmwaresDirPath)))
					+ (cloudDescriptorsDirPath == null ? 0 : CloudDescriptorParser.getNumberOfFilesToParse(new File(cloudDescriptorsDirPath)))
					+ (apiFramesDirPath == null ? 0 : APIFramesParser.getNumberOfFilesToParse(new File(apiFramesDirPath)));
			// Only firmwares, descriptors and API frames are counted. Meta profiles and products
			// add no work units.
			resourcesParseListener.setTotalWork(totalWork);

			// Failures do not stop later steps. Messages are joined with newlines and shown once
			// at the end.
			String errorMessage = "";

			// 1. Parse the XBee firmwares.
			resourcesParseListener.taskStarted(XStudioAddon.getBundle().getString("task.parsing_xbee_fw"));
			if (firmwaresDirPath != null) {
				try {
					loadXBeeFirmwares(firmwaresDirPath, false, resourcesParseListener);
				} catch (ParsingException pEx) {
					pEx.printStackTrace();
					errorMessage = pEx.getMessage();
				}
			}

			// 2. Parse the Cloud descriptors.
			resourcesParseListener.taskStarted(XStudioAddon.getBundle().getString("task.parsing_descriptors"));
			if (cloudDescriptorsDirPath != null) {
				try {
					loadCloudDescriptors(cloudDescriptorsDirPath, false, resourcesParseListener);
				} catch (DescriptorParsingException pEx) {
					pEx.printStackTrace();
					errorMessage = errorMessage.isEmpty() ? pEx.getMessage() : errorMessage + "\n" + pEx.getMessage();
				}
			}

			// 3. Parse the API Frames.
			resourcesParseListener.taskStarted(XStudioAddon.getBundle().getString("task.parsing_api_frames"));
			if (apiFramesDirPath != null) {
				try {
					loadAPIFrames(apiFramesDirPath, resourcesParseListener);
				} catch (ParsingException pEx) {
					pEx.printStackTrace();
					errorMessage = errorMessage.isEmpty() ? pEx.getMessage() : errorMessage + "\n" + pEx.getMessage();
				}
			}

			// 4. Parse Meta Profiles.
			resourcesParseListener.taskStarted(XStudioAddon.getBundle().getString("task.parsing_meta_profiles"));
			if (metaProfilesDirPath != null) {
				loadMetaProfiles(metaProfilesDirPath, resourcesParseListener);
			}

			// 5. Parse XBee products.
			resourcesParseListener.taskStarted(XStudioAddon.getBundle().getString("task.parsing_xbee_products"));
			// Products are loaded without a path check. The manager receives this instance to read
			// the other resources.
			loadXBeeProducts();

			// All resources have been parsed, signal that the resources have been loaded.
			resourcesParseListener.processFinished();

			// Show the error (if any).
			if (!errorMessage.isEmpty()) {
				// Shown after processFinished, so the error follows the completion signal.
				resourcesParseListener.showError(errorMessage);
			}
		}).start();
	}
	

	// ---------- LOAD XBEE FIRMWARES ----------
	
	
	public ArrayList<XBeeFirmware> loadXBeeFirmwares(String firmwaresDirectoryPath, boolean summary, ResourcesParseListener resourcesParseListener) throws ParsingException {
		// Clone the stored XBee firmwares to notify if there are new firmwares found after the update.
		ArrayList<XBeeFirmware> oldXBeeFirmwareTemplates = (ArrayList<XBeeFirmware>)getXBeeFirmwaresManager().getXBeeFirmwareTemplates().clone();

		// Parse the folder.
		getXBeeFirmwaresManager().readXBeeFirmwareTemplates(firmwaresDirectoryPath, summary, resourcesParseListener);

		// Check how many new firmwares have been installed.
		ArrayList<XBeeFirmware> newFirmwares = new ArrayList<>();
		// New firmwares are those not found by equals in the cloned snapshot. A null snapshot
		// reports none.
		for (XBeeFirmware firmwareTemplate : getXBeeFirmwaresManager().getXBeeFirmwareTemplates()) {
			if (oldXBeeFirmwareTemplates != null && !oldXBeeFirmwareTemplates.contains(firmwareTemplate)) {
				newFirmwares.add(firmwareTemplate);
			}
		}
		
		return newFirmwares;
	}
	
	
	// ---------- LOAD CLOUD DESCRIPTORS ----------
	
	
	public ArrayList<CloudDescriptor> loadCloudDescriptors(String descriptorsDirectoryPath, boolean summary, DescriptorParseListener descriptorParseListener) throws DescriptorParsingException {
		// Keep the stored cloud descriptors to find the new descriptors after the update.
		ArrayList<CloudDescriptor> oldCloudDescriptors = getCloudDescriptorsManager().getCloudDescriptors();

		// Parse the folder.
		getCloudDescriptorsManager().readCloudDescriptors(descriptorsDirectoryPath, summary, descriptorParseListener);

		// Check which new descriptors have been found.
		ArrayList<CloudDescriptor> newDescriptors = new ArrayList<>();
		// A descriptor counts as new only if the earlier list does not contain it. A null earlier
		// list reports none.
		for (CloudDescriptor descriptor : getCloudDescriptorsManager().getCloudDescriptors()) {
			if (oldCloudDescriptors != null && !oldCloudDescriptors.contains(descriptor)) {
				newDescriptors.add(descriptor);
			}
		}
		
		return newDescriptors;
	}
	
	
	// ---------- LOAD API FRAMES ----------
	
	
	public ArrayList<FramesGeneratorAPIFrame> loadAPIFrames(String apiFramesDirectoryPath, ResourcesParseListener resourcesParseListener) throws ParsingException {
		// Keep the stored API frames to find the new frames after the update.
		ArrayList<FramesGeneratorAPIFrame> oldAPIFrames = getAPIFramesManager().getAPIFrames();

		// Parse the folder.
		getAPIFramesManager().readAPIFrames(apiFramesDirectoryPath, resourcesParseListener);

		// Check which new API frames have been found.
		ArrayList<FramesGeneratorAPIFrame> newAPIFrames = new ArrayList<>();
		for (FramesGeneratorAPIFrame apiFrame : getAPIFramesManager().getAPIFrames()) {
			// Same rule as for descriptors: contains decides, and a null earlier list reports
			// nothing.
			if (oldAPIFrames != null && !oldAPIFrames.contains(apiFrame)) {
				newAPIFrames.add(apiFrame);
			}
		}
		
		return newAPIFrames;
	}
	
	
	// ---------- LOAD META PROFILES ----------
	
	
	public ObservableList<QSMetaProfile> loadMetaProfiles(String metaProfilesDirectoryPath, ResourcesParseListener resourcesParseListener) {
		// Returns the manager's own observable list, not a new one.
		getMetaProfilesManager().readMetaProfiles(metaProfilesDirectoryPath, resourcesParseListener);

		return getMetaProfilesManager().getMetaProfiles();
	}
	
	
	// ---------- LOAD XBEE PRODUCTS ----------
	
	
	public ObservableList<XBeeProduct> loadXBeeProducts() {
		getXBeeProductsManager().readXBeeProducts(this);

		return getXBeeProductsManager().getXBeeProducts();
	}
	
	// ---------- UTIL METHODS ----------

	
	/**
	 * Adds cloud info to the given XBee firmware.
	 * 
	 * <p><b>A cloud descriptor will only be added if:</b>
	 * <ul> 
	 * <li>A cloud descriptor exists for the firmware and hardware versions.</li>
	 * <li>The XBee firmware does not have Cloud Info yet.</li> 
	 * </ul></p>
	 * 
	 * @param xbeeFirmware The XBee firmware to add cloud information to it.
	 * 
	 * @see XBeeFirmware
	 */
	public void addCloudInfoToFirmware(XBeeFirmware xbeeFirmware) {
		// Null or already enriched firmwares are left alone, so repeated calls do no work.
		if (xbeeFirmware == null || xbeeFirmware.hasCloudInfo())
			return;
		
		try {
			// Contents are filled before the versions are read. On a parse error the firmware
			// stays unchanged.
			xbeeFirmware.fillContents();
		} catch (ParsingException pex) {
			pex.printStackTrace();
			return;
		}
		
		CloudDescriptor cloudDescriptor = cloudDescriptorsManager.getCloudDescriptor(xbeeFirmware.getFirmwareVersion(), xbeeFirmware.getHardwareVersion());
		// No descriptor for this firmware and hardware pair leaves the firmware unchanged.
		if (cloudDescriptor == null)
			return;
		
		// For all descriptor settings, look for the XBee firmware settings with the same AT command and update its name and group.
		List<DescriptorSetting> descriptorSettings = cloudDescriptor.getSettings();
		// hasCloudInfo is only set when settings were applied. A descriptor with no settings lets
		// a later call try again.
		if (descriptorSettings != null && !descriptorSettings.isEmpty()) {
			for (DescriptorSetting descriptorSetting : descriptorSettings) {
				xbeeFirmware.updateSetting(descriptorSetting.getAtCommand(),
						descriptorSetting.getName(),
						descriptorSetting.getGroup(),
						descriptorSetting.isState());
			}
			
			// Signal that the XBee firmware has Cloud information.
			xbeeFirmware.setHasCloudInfo(true);
		}
	}
	
}
