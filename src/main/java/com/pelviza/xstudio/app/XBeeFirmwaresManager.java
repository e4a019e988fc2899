package com.pelviza.xstudio.app;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.listeners.ResourcesParseListener;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.xbee.operations.RemoteProfileUpdater;
import com.pelviza.xctung.xbee.utils.VersionUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.models.product.XBeeProductFamily;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;
import com.pelviza.xstudio.app.models.product.XBeeProductFunctionSet;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;

/**
 * This class manages the firmwares available for XBee Studio. 
 */
public class XBeeFirmwaresManager {

	// Constants.
	private static final String INSTALLATION_WARNING = "Installation Warning";

	/**
	 * Set only by installRadioFirmware. It holds the localized message of the last failed install,
	 * or "" when that install recorded no error.
	 */
	private String errorMessage = "";
	
	// List of the XBee firmwares templates that XBee Studio uses.
	private ArrayList<XBeeFirmware> xbeeFirmwareTemplates = new ArrayList<>();
	
	/**
	 * Firmwares mapped to the modules to support XBee Studio original versions 
	 * for each module without having to overwrite the same firmware.
	 */
	private HashMap<AbstractXBeeModule, XBeeFirmware> xbeeFirmwares = new HashMap<>();
	
	/**
	 * Reads all the firmwares available in the given location and uses
	 * them as the firmware templates list.
	 * 
	 * @param filePath Path to the file with all the XBee firmwares to read.
	 * @throws ParsingException
	 * 
	 * @see #readXBeeFirmwareTemplates(String, boolean)
	 */
	public void readXBeeFirmwares(String filePath) throws ParsingException {
		readXBeeFirmwareTemplates(filePath, false);
	}

	/**
	 * Reads all the firmwares available in the XBee Firmware Templates directory and uses
	 * them as the firmware templates list.
	 * 
	 * @param filePath Path to the file with all the XBee firmware templates to read.
	 * @param stopAtFirstError Value indicating whether to stop parsing at first error.
	 * @throws ParsingException
	 * 
	 * @see #readXBeeFirmwares(String)
	 * @see #readXBeeFirmwareTemplates(String, boolean, ResourcesParseListener)
	 */
	public void readXBeeFirmwareTemplates(String filePath, boolean stopAtFirstError) throws ParsingException {
		readXBeeFirmwareTemplates(filePath, stopAtFirstError, null);
	}
	
	/**
	 * Reads all the firmware templates available in the definition files of the specified location.
	 * 
	 * @param location Path to the location of the definition files to read.
	 * @param stopAtFirstError {@code true} to stop parsing at first error, {@code false} otherwise.
	 * @param listener Callback when parsing a resource.
	 * @throws ParsingException
	 */
	public void readXBeeFirmwareTemplates(String location, boolean stopAtFirstError, ResourcesParseListener listener)
			throws ParsingException {
		// A successful parse replaces the whole list with a new one, so a list obtained earlier
		// from getXBeeFirmwareTemplates keeps the old entries. A null result keeps the current
		// templates.
		ArrayList<XBeeFirmware> firmwareList = XMLFirmwareParser.parseXMLFilesWithListener(location, 
				"force_updates_table_xbee_studio.xml", stopAtFirstError, listener);
		
		// If there has been a problem parsing the available firmwares, return silently.
		if (firmwareList != null)
			xbeeFirmwareTemplates = firmwareList;
	}
	
	/**
	 * Returns the list of available firmware templates.
	 * 
	 * @return The list of available firmware templates.
	 * 
	 * @see #getXBeeFirmware(AbstractXBeeModule)
	 * @see #getNewestFirmware(AbstractXBeeModule)
	 */
	public ArrayList<XBeeFirmware> getXBeeFirmwareTemplates() {
		// Returns the live list, not a copy. Changes made through it, and
		// clearXBeeFirmwareTemplates, are seen by both sides.
		return xbeeFirmwareTemplates;
	}
	
	/**
	 * Clears the list of firmware templates, that is, it deletes all the 
	 * available firmware templates.
	 * 
	 * @see #getXBeeFirmwareTemplates()
	 * @see #clearXBeeFirmwares()
	 */
	public void clearXBeeFirmwareTemplates() {
		xbeeFirmwareTemplates.clear();
	}
	
	/**
	 * Clears the list of firmwares, that is, it deletes all the 
	 * available firmwares per module (no the templates).
	 * 
	 * @see #getXBeeFirmwareTemplates()
	 * @see #clearXBeeFirmwareTemplates()
	 */
	public void clearXBeeFirmwares() {
		xbeeFirmwares.clear();
	}
	
	/**
	 * Returns the XBeeFirmware template corresponding to the given device.
	 *
	 * @param device The device of which to get the firmware template.
	 *
	 * @return The XBeeFirmware corresponding to the given device.
	 *
	 * @see #getXBeeFirmwareTemplate(String, String)
	 * @see #getXBeeFirmware(AbstractXBeeModule)
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 */
	public XBeeFirmware getXBeeFirmwareTemplate(DigiDevice device) {
		// If either device property is null, no template matches.
		return getXBeeFirmwareTemplate(device.fwProperty().get(), device.hwProperty().get());
	}
	
	/**
	 * Returns the XBeeFirmware template corresponding to the given firmware and hardware versions.
	 *
	 * @param firmwareVersion The firmware version of the firmware that is to be obtained.
	 * @param hardwareVersion The hardware version of the firmware that is to be obtained.
	 *
	 * @return The XBeeFirmware template corresponding to the given firmware and hardware versions.
	 *
	 * @see #getXBeeFirmwareTemplate(DigiDevice)
	 * @see #getXBeeFirmware(String, String, String)
	 * @see #getXBeeFirmware(AbstractXBeeModule)
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 */
	public XBeeFirmware getXBeeFirmwareTemplate(String firmwareVersion, String hardwareVersion) {
		for (XBeeFirmware firmware : xbeeFirmwareTemplates) {
			// The first match wins, comparing both versions ignoring case. A null argument matches
			// nothing, so the result is null.
			if (firmware.getFirmwareVersion().equalsIgnoreCase(firmwareVersion) 
					&& firmware.getHardwareVersion().equalsIgnoreCase(hardwareVersion))
				return firmware;
		}
		return null;
	}
	
	/**
	 * Returns the XBeeFirmware firmware corresponding to the given module.
	 * 
	 * @param xbeeModule The module of which to get the firmware.
	 * 
	 * @return The XBeeFirmware corresponding to the given module.
	 * 
	 * @see #getXBeeFirmware(AbstractXBeeModule, boolean)
	 * @see #getXBeeFirmwareTemplate(DigiDevice)
	 * @see #getXBeeFirmwareTemplate(String, String)
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 * @see #addXBeeFirmware(AbstractXBeeModule)
	 * @see #setXBeeFirmware(AbstractXBeeModule, XBeeFirmware)
	 * @see #getNewestFirmware(AbstractXBeeModule)
	 */
	public XBeeFirmware getXBeeFirmware(AbstractXBeeModule xbeeModule) {
		// Get the firmware.
		return getXBeeFirmware(xbeeModule, false);
	}
	
	/**
	 * Returns the XBeeFirmware firmware corresponding to the given module.
	 * 
	 * @param xbeeModule The module of which to get the firmware.
	 * @param forceUpdate Whether or not to recreate the module firmware from its template.
	 * 
	 * @return The XBeeFirmware corresponding to the given module.
	 * 
	 * @see #getXBeeFirmware(AbstractXBeeModule)
	 * @see #getXBeeFirmwareTemplate(DigiDevice)
	 * @see #getXBeeFirmwareTemplate(String, String)
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 * @see #addXBeeFirmware(AbstractXBeeModule)
	 * @see #setXBeeFirmware(AbstractXBeeModule, XBeeFirmware)
	 * @see #getNewestFirmware(AbstractXBeeModule)
	 */
	public XBeeFirmware getXBeeFirmware(AbstractXBeeModule xbeeModule, boolean forceUpdate) {
		// Do not create the firmware unless it's needed and the module is not null.
		if (xbeeModule == null)
			return null;
		
		// If the firmware does not exist, create it.
		XBeeFirmware firmwareTemplate = getXBeeFirmwareTemplate(xbeeModule);

		// If there is a firmware template, check that there is already a firmware.
		if (firmwareTemplate != null && (forceUpdate || xbeeFirmwares.get(xbeeModule) == null)) {
			XStudioAddon.getResourcesManager().addCloudInfoToFirmware(firmwareTemplate);
			try {
				// The template receives cloud info before cloning, so the stored copy inherits it.
				// Each module is stored with its own clone rather than with the template object
				// itself.
				xbeeFirmwares.put(xbeeModule, firmwareTemplate.cloneFirmware());
			} catch (CloneNotSupportedException ignore) {
				ignore.printStackTrace();
				// With forceUpdate, a failed clone returns null even if the module already had a
				// stored firmware. That existing entry is left unchanged.
				return null;
			}
		}

		// Check which index in the hash has the equivalent module, then get its firmware.
		for (AbstractXBeeModule module : xbeeFirmwares.keySet()) {
			if (xbeeModule.equals(module)) {
				XBeeFirmware firmware = xbeeFirmwares.get(module);
				// A stored firmware that lacks cloud info, for example one given through
				// setXBeeFirmware, gets it added when its template has it.
				if (firmware != null && !firmware.hasCloudInfo() && firmwareTemplate != null && firmwareTemplate.hasCloudInfo())
					XStudioAddon.getResourcesManager().addCloudInfoToFirmware(firmware);
				return firmware;
			}
		}
		
		// The firmware does not exist and could not be created, return null.
		return null;
	}

	/**
	 * Adds a new firmware template to the list. If the firmware already exists,
	 * it is overwritten.
	 * 
	 * @param xbeeFirmwareTemplate The new firmware template to add.
	 * 
	 * @see #addXBeeFirmware(AbstractXBeeModule)
	 * @see #getXBeeFirmwareTemplate(DigiDevice)
	 * @see #removeXBeeFirmwareTemplate(XBeeFirmware)
	 */
	public void addXBeeFirmwareTemplate(XBeeFirmware xbeeFirmwareTemplate) {
		// contains and indexOf rely on XBeeFirmware.equals. An equal template is replaced at its
		// existing position, and a new one is appended.
		if (!xbeeFirmwareTemplates.contains(xbeeFirmwareTemplate))
			xbeeFirmwareTemplates.add(xbeeFirmwareTemplate);
		else
			xbeeFirmwareTemplates.set(xbeeFirmwareTemplates.indexOf(xbeeFirmwareTemplate), xbeeFirmwareTemplate);
	}
	
	/**
	 * Adds a new firmware to the list assigning the one referenced by the given module. If the module
	 * already has a firmware, it is kept.
	 * 
	 * @param xbeeModule The module of which to add the firmware.
	 * 
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 * @see #setXBeeFirmware(AbstractXBeeModule, XBeeFirmware)
	 * @see #removeXBeeFirmware(AbstractXBeeModule)
	 */
	public void addXBeeFirmware(AbstractXBeeModule xbeeModule) {
		// Get the firmware template.
		XBeeFirmware firmwareTemplate = getXBeeFirmwareTemplate(xbeeModule);
		if (firmwareTemplate != null) {
			XStudioAddon.getResourcesManager().addCloudInfoToFirmware(firmwareTemplate);
			// Unlike getXBeeFirmware with forceUpdate, an existing entry is kept here. A clone
			// failure leaves the module without a stored firmware.
			if (!xbeeModuleExists(xbeeModule))
				try {
					xbeeFirmwares.put(xbeeModule, firmwareTemplate.cloneFirmware());
				} catch (CloneNotSupportedException ignore) { 
					ignore.printStackTrace();
				};
		}
	}
	
	/**
	 * Sets a new firmware to the list assigning the given module. If a firmware already exists,
	 * it overwrites it.
	 * 
	 * @param xbeeModule The module to which to assign the given firmware.
	 * @param xbeeFirmware The new firmware to add.
	 * 
	 * @see #addXBeeFirmware(AbstractXBeeModule)
	 * @see #getXBeeFirmware(AbstractXBeeModule)
	 * @see #getXBeeFirmware(AbstractXBeeModule, boolean)
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 * @see #removeXBeeFirmware(AbstractXBeeModule)
	 */
	public void setXBeeFirmware(AbstractXBeeModule xbeeModule, XBeeFirmware xbeeFirmware) {
		// Stored as given, without cloning or adding cloud info, and it replaces the entry of any
		// equal key.
		xbeeFirmwares.put(xbeeModule, xbeeFirmware);
	}
	
	/**
	 * Removes the given firmware template from the list.
	 * 
	 * @param xbeeFirmware The firmware template to remove from the list.
	 * 
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 * @see #getXBeeFirmwareTemplate(DigiDevice)
	 * @see #removeXBeeFirmware(AbstractXBeeModule)
	 */
	public void removeXBeeFirmwareTemplate(XBeeFirmware xbeeFirmware) {
		if (xbeeFirmwareTemplates.contains(xbeeFirmware))
			xbeeFirmwareTemplates.remove(xbeeFirmware);
	}

	/**
	 * Removes the firmware associated to the given module from the list.
	 * 
	 * @param xbeeModule The module whose firmware is to be removed from the list.
	 * 
	 * @see #addXBeeFirmware(AbstractXBeeModule)
	 * @see #setXBeeFirmware(AbstractXBeeModule, XBeeFirmware)
	 * @see #getXBeeFirmware(AbstractXBeeModule)
	 * @see #getXBeeFirmware(AbstractXBeeModule, boolean)
	 * @see #removeXBeeFirmwareTemplate(XBeeFirmware)
	 */
	public void removeXBeeFirmware(AbstractXBeeModule xbeeModule) {
		
		for (AbstractXBeeModule module : xbeeFirmwares.keySet()) {
			if (module.equals(xbeeModule)) {
				// The break is required because removing from the map while iterating its key set
				// would make the next iteration step throw ConcurrentModificationException. Only
				// the first equal key is removed.
				xbeeFirmwares.remove(module);
				break;
			}	
		}		
	}

	/**
	 * Returns the firmware templates matching a given product name.
	 * 
	 * @param productName The product name to filter.
	 * 
	 * @return The firmware templates matching the given product name.
	 * 
	 * @see #getXBeeFirmwareTemplates()
	 * @see #getXBeeFirmwareTemplate(String, String)
	 */
	public ArrayList<XBeeFirmware> getXBeeFirmwareTemplatesByProductName(String productName) {
		// Exact, case-sensitive match, unlike the other product filters, which ignore case.
		ArrayList<XBeeFirmware> matchingProducts = new ArrayList<XBeeFirmware>();
		// Filter the firmware templates matching the given product name.
		for (XBeeFirmware xbeeFirmware : xbeeFirmwareTemplates)
			if (xbeeFirmware.getProductName().equals(productName))
				matchingProducts.add(xbeeFirmware);
		return matchingProducts;
	}
	
	/**
	 * Returns the detail error message of the last critical failure thrown. 
	 * 
	 * @return The detail error message of the last critical failure thrown.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Checks if a XBee Module already exists.
	 * 
	 * @param xbeeModule The module of which to check if exists.
	 * 
	 * @return {@code true} if the XBeemodule already exists, {@code false} otherwise.
	 */
	private boolean xbeeModuleExists(AbstractXBeeModule xbeeModule) {
		for (AbstractXBeeModule module : xbeeFirmwares.keySet()) {
			if (module.equals(xbeeModule))
				return true;
		}
		return false;
	}

	/**
	 * Returns the compatible firmwares for a given device.
	 * 
	 * @param device The device of which to get the compatible firmwares
	 * 
	 * @return {@link ArrayList} with all the compatible firmwares of a device.
	 */
	public ArrayList<XBeeFirmware> getCompatibleFirmwares(DigiDevice device) {
		
		// There are three cases. A local module filters the templates by its own properties. A
		// cloud module additionally keeps only the versions the cloud lists for it, matched
		// exactly and case-sensitively. Anything else, including null, gets the unfiltered list.
		if (device != null) {
			if(device instanceof XBeeModule)
				return getCompatibleFirmwares(device.hwProperty().get(), device.fwProperty().get(),
						((AbstractXBeeModule) device).protocolProperty().get(),
						((AbstractXBeeModule) device).regionProperty().get(),
						((AbstractXBeeModule) device).compatibilitiyNumberProperty().get());
			else if (device instanceof CloudXBeeModule) {
				ArrayList<XBeeFirmware> compatibleFirwmares = new ArrayList<>();
				List<String> fwList;
				try {
					fwList = CloudUtils.listFirmwareVersions(((CloudXBeeModule) device).getCloudDevice());
				} catch (CloudException e) {
					e.printStackTrace();
					// If the cloud listing fails, the list is empty, so no firmware is returned as
					// compatible for the cloud module.
					fwList = new ArrayList<>();
				}
				for (XBeeFirmware fw : getCompatibleFirmwares(device.hwProperty().get(), device.fwProperty().get(),
						((AbstractXBeeModule) device).protocolProperty().get(),
						((AbstractXBeeModule) device).regionProperty().get(),
						((AbstractXBeeModule) device).compatibilitiyNumberProperty().get()))
					if (fwList.contains(fw.getFirmwareVersion()))
						compatibleFirwmares.add(fw);
				return compatibleFirwmares;
			}
		}
		return getCompatibleFirmwares(null, null, null, null, 0);
	}
	
	/**
	 * Returns the compatible firmwares for a given XBee device.
	 * 
	 * @param xbeeDevice The device of which to get the compatible firmwares
	 * 
	 * @return List with all the compatible firmwares of a XBee device.
	 */
	public ArrayList<XBeeFirmware> getCompatibleFirmwares(XBeeDevice xbeeDevice) {
		
		// A null device gets the unfiltered list, the same as the DigiDevice overload.
		if (xbeeDevice != null)
			return getCompatibleFirmwares(xbeeDevice.getHardwareVersionString(), xbeeDevice.getFirmwareVersion(),
					xbeeDevice.getXBeeProtocol(), xbeeDevice.getRegionLock(), xbeeDevice.getCompatibilityNumber());
		else
			return getCompatibleFirmwares(null, null, null, null, 0);
	}
	
	/**
	 * Returns a list of compatible firmwares depending on the given connected 
	 * XBee device characteristics.
	 * 
	 * <p>If the hardware or firmware version is {@code null}, it applies no device
	 * filter and returns all the firmware templates except the Cat 1 LTE Verizon
	 * ones older than version 1009.
	 * 
	 * @param hardwareVersion The hardware version of the connected XBee device.
	 * @param firmwareVersion The firmware version of the connected XBee device.
	 * @param protocol The protocol of the connected XBee device.
	 * @param region The region lock of the connected XBee device.
	 * @param compatibilityNumber The compatibility number of the connected XBee device.
	 * 
	 * @return Compatible firmwares list
	 * 
	 * @see #getXBeeFirmwareTemplates()
	 */
	private ArrayList<XBeeFirmware> getCompatibleFirmwares(String hardwareVersion, String firmwareVersion, XBeeProtocol protocol, XBeeRegion region, int compatibilityNumber) {
		ArrayList<XBeeFirmware> compatibleFirmwares = new ArrayList<>();
		
		// Every template goes through one of two filters. When both device versions are known, it
		// is checked on hardware, major version, compatibility and region. When either is null,
		// every template is kept except Cat 1 LTE Verizon firmwares below hex 1009 (4105). That
		// second branch requires every template's hardware version (optional "0x") and firmware
		// version to parse as hex. Templates keep their list order.
		for (XBeeFirmware firmware : xbeeFirmwareTemplates) {
			// Filter firmwares (except Cat 1 LTE Verizon modems with fw 1008 or lower, see below).
			if (hardwareVersion != null && firmwareVersion != null) { // Add every firmware when the values are null.		
				// Hardware versions need to be equal.
				if (!firmware.getHardwareVersion().equalsIgnoreCase(hardwareVersion))
					continue;
				
				// Firmwares from different major versions cannot be installed in XBeeLR and XBeeLR modules.
				if (protocol == XBeeProtocol.XLR || protocol == XBeeProtocol.XLR_MODULE) {
					// For XLR protocols, only templates whose version starts with the same first
					// character as the device version are kept. For example, device "1008" keeps
					// "1009" but drops "2001". The device version must have at least one character
					// here.
					String majorFwVersion = firmwareVersion.substring(0, 1);
					if (!firmware.getFirmwareVersion().startsWith(majorFwVersion))
						continue;
				}
				
				// The compatibility number needs to match at least the current compatibility number of the device.
				int currentCompatibilityNumber = 0;
				try {
					// Compatibility numbers are read as hex. A missing or unparsable value counts
					// as 0, so that template is dropped for any device whose compatibility number
					// is above 0. For example, a device at 2 keeps templates "2" and "3" and drops
					// "1".
					currentCompatibilityNumber = Integer.parseInt(firmware.getCompatibilityNumber(), 16);
				} catch (NumberFormatException ignore) {}
				if (compatibilityNumber > currentCompatibilityNumber)
					continue;
				
				// Check the region lock.
				if (compatibilityNumber > 1) {
					// The region lock is checked only when the device compatibility number is
					// above 1. A device region of ALL accepts every template, and a template
					// region of SKIP fits every device.
					XBeeRegion regionLock = getRegionLock(firmware);
					// Only add firmwares matching the same region and those which does not have a region lock.
					if (region != XBeeRegion.ALL && regionLock != XBeeRegion.SKIP && region != regionLock)
						continue;
				}
			} else {
				// The firmware cannot be lower than 1009 for Cat 1 LTE Verizon modems.
				if (HardwareVersionEnum.get(Integer.parseInt(firmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16)) == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON
						&& Integer.parseInt(firmware.getFirmwareVersion(), 16) < Integer.parseInt("1009", 16))
							continue;
			}
			
			compatibleFirmwares.add(firmware);
		}
		
		return compatibleFirmwares;
	}
	
	/**
	 * Returns the XBee product families of the available firmware templates.
	 * 
	 * @return The XBee product families of the available firmware templates.
	 * 
	 * @see #getFunctionSets(String)
	 * @see #getFunctionSets(ArrayList, String)
	 * @see #getFirmwareVersions(String, String)
	 * @see #getFirmwareVersions(ArrayList, String, String)
	 * @see #getFirmwareList(String, String)
	 * @see #getFirmwareList(ArrayList, String, String)
	 */
	public ArrayList<String> getProductFamilies() {
		return getProductFamilies(xbeeFirmwareTemplates);
	}
	
	/**
	 * Returns the product families of the given firmware templates.
	 * 
	 * @param firmwaresList The firmware templates to filter.
	 * 
	 * @return The product families of the given firmware templates.
	 * 
	 * @see #getFunctionSets(ArrayList, String)
	 * @see #getFirmwareVersions(ArrayList, String, String)
	 * @see #getFirmwareList(ArrayList, String, String)
	 */
	public ArrayList<String> getProductFamilies(ArrayList<XBeeFirmware> firmwaresList) {
		ArrayList<String> productFamilies = new ArrayList<>();
		// Filter the product families from the firmware templates.
		for (XBeeFirmware xbeeFirmware : firmwaresList) {
			// Product names are deduplicated case-sensitively, keeping the order in which they are
			// first seen.
			if (!productFamilies.contains(xbeeFirmware.getProductName()))
				productFamilies.add(xbeeFirmware.getProductName());
		}
		return productFamilies;
	}
	
	/**
	 * Returns the function sets of the given product name from the available
	 * firmware templates.
	 * 
	 * @param productFamily The product family to filter.
	 * 
	 * @return The function sets of the given product family.
	 * 
	 * @see #getProductFamilies()
	 * @see #getProductFamilies(ArrayList)
	 * @see #getFirmwareVersions(String, String)
	 * @see #getFirmwareVersions(ArrayList, String, String)
	 * @see #getFirmwareList(String, String)
	 * @see #getFirmwareList(ArrayList, String, String)
	 */
	public ArrayList<String> getFunctionSets(String productFamily) {
		return getFunctionSets(xbeeFirmwareTemplates, productFamily);
	}

	/**
	 * Returns the function sets of the given product name from the given list of
	 * firmware templates.
	 * 
	 * @param firmwaresList The firmware templates to filter.
	 * @param productFamily The product family to filter.
	 * 
	 * @return The function sets of the given product family.
	 * 
	 * @see #getProductFamilies(ArrayList)
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(ArrayList, String, String)
	 * @see #getFirmwareList(ArrayList, String, String)
	 */
	public ArrayList<String> getFunctionSets(ArrayList<XBeeFirmware> firmwaresList, String productFamily) {
		ArrayList<String> functionSets = new ArrayList<>();
		// Filter the function sets by product name from the firmware templates
		for (XBeeFirmware xbeeFirmware : firmwaresList) {
			if (xbeeFirmware.getProductName().equalsIgnoreCase(productFamily)) {
				// Function names are deduplicated ignoring case, and the first spelling seen is
				// kept.
				boolean exists = false;
				for (String function : functionSets) {
					if (function.equalsIgnoreCase(xbeeFirmware.getFunction()))
						exists = true;
				}
				if (!exists)
					functionSets.add(xbeeFirmware.getFunction());
			}
		}
		return functionSets;
	}
	
	/**
	 * Returns the firmware versions of the given product name and function set
	 * from the available firmware templates.
	 * 
	 * @param productFamily The product family to filter.
	 * @param functionSet The function set to filter.
	 * 
	 * @return The firmware versions of the given product family and function set.
	 * 
	 * @see #getProductFamilies()
	 * @see #getProductFamilies(ArrayList)
	 * @see #getFunctionSets(String)
	 * @see #getFunctionSets(ArrayList, String)
	 * @see #getFirmwareVersions(ArrayList, String, String)
	 * @see #getFirmwareList(String, String)
	 * @see #getFirmwareList(ArrayList, String, String)
	 */
	public List<String> getFirmwareVersions(String productFamily, String functionSet) {
		return getFirmwareVersions(xbeeFirmwareTemplates, productFamily, functionSet);
	}
	
	/**
	 * Returns the firmware versions of the given product name and function set
	 * from the given firmware templates.
	 * 
	 * @param firmwaresList The firmware templates to filter.
	 * @param productFamily The product family to filter.
	 * @param functionSet The function set to filter.
	 * 
	 * @return The firmware versions of the given product family and function set.
	 * 
	 * @see #getProductFamilies(ArrayList)
	 * @see #getFunctionSets(ArrayList, String)
	 * @see #getFirmwareVersions(String, String)
	 * @see #getFirmwareList(String, String)
	 * @see #getFirmwareList(ArrayList, String, String)
	 */
	public List<String> getFirmwareVersions(ArrayList<XBeeFirmware> firmwaresList, String productFamily, String functionSet) {
		// getFirmwareList keeps a single template per version, so each version appears once here.
		List<XBeeFirmware> firmwaresByFamilyAndFunction = getFirmwareList(firmwaresList, productFamily, functionSet);
		return firmwaresByFamilyAndFunction.stream()
				.map(firmware -> firmware.getFirmwareVersion())
				.collect(Collectors.toList());
	}

	/**
	 * Returns the firmware templates list of the given product name and function
	 * set from the available firmware templates.
	 * 
	 * @param productFamily The product family to filter.
	 * @param functionSet The function set to filter.
	 * 
	 * @return The firmware templates of the given product family and function set.
	 * 
	 * @see #getProductFamilies()
	 * @see #getProductFamilies(ArrayList)
	 * @see #getFunctionSets(String)
	 * @see #getFunctionSets(ArrayList, String)
	 * @see #getFirmwareVersions(String, String)
	 * @see #getFirmwareVersions(ArrayList, String, String)
	 * @see #getFirmwareList(ArrayList, String, String)
	 */
	public List<XBeeFirmware> getFirmwareList(String productFamily, String functionSet) {
		return getFirmwareList(xbeeFirmwareTemplates, productFamily, functionSet);
	}

	/**
	 * Returns the firmware templates list of the given product name and function 
	 * set from the given firmwares list.
	 * 
	 * @param productFamily The product family to filter.
	 * @param functionSet The function set to filter.
	 * @param firmwaresList The firmware templates to filter.
	 * 
	 * @return The firmware templates of the given product family and function set.
	 * 
	 * @see #getProductFamilies(ArrayList)
	 * @see #getFunctionSets(ArrayList, String)
	 * @see #getFirmwareVersions(ArrayList, String, String)
	 * @see #getFirmwareList(String, String)
	 */
	public List<XBeeFirmware> getFirmwareList(ArrayList<XBeeFirmware> firmwaresList, String productFamily, String functionSet) {
		ArrayList<XBeeFirmware> firmwares = new ArrayList<>();
		// Filter the firmware templates by product family and function set.
		for (XBeeFirmware xbeeFirmware : firmwaresList) {
			if (xbeeFirmware.getProductName().equalsIgnoreCase(productFamily) 
					&& xbeeFirmware.getFunction().equalsIgnoreCase(functionSet)) {
				// Deduplicated by version only, ignoring case. When several hardware versions
				// share a version, the first template in list order is kept.
				boolean exists = false;
				for (XBeeFirmware firmware : firmwares) {
					if (firmware.getFirmwareVersion().equalsIgnoreCase(xbeeFirmware.getFirmwareVersion()))
						exists = true;
				}
				if (!exists)
					firmwares.add(xbeeFirmware);
			}
		}
		return firmwares;
	}

	/**
	 * Returns the newest firmware for a given XBeeModule. Only firmwares whose function set is
	 * supported by the module product are considered. If there are both regulatory and non
	 * regulatory firmwares, this method returns the newest non regulatory one.
	 * 
	 * @param xbeeModule The XBeeModule to get its newest firmware.
	 * 
	 * @return The newest firmware of the given XBeeModule.
	 * 
	 * @see #getCompatibleFirmwares(DigiDevice)
	 * @see #runsNewestFirmware(AbstractXBeeModule)
	 */
	public XBeeFirmware getNewestFirmware(AbstractXBeeModule xbeeModule) {
		List<XBeeFirmware> compatibleFirmwares = getCompatibleFirmwares(xbeeModule);
		if (compatibleFirmwares == null || compatibleFirmwares.isEmpty())
			return null;
		
		// Keep only the firmwares whose function set is supported by the module product.
		List<XBeeFirmware> availableFirmwares = compatibleFirmwares.stream()
				.filter(xbeeFirmware -> {
					// Without a product, no firmware passes, so the method returns null.
					// xbeeModule must not be null: for null, getCompatibleFirmwares returns the
					// unfiltered templates and this filter would dereference the module.
					if (xbeeModule.productProperty().get() == null)
						return false;
					for (XBeeProductFamily family : xbeeModule.productProperty().get().getFamilies())
						for (XBeeProductFunctionSet fs : family.getFunctionSets())
							if (fs.getName().equals(xbeeFirmware.getFunction()))
								return true;
					return false;
				})
				.collect(Collectors.toList());

		// Sort the available firmwares, the preferred one first.
		Collections.sort(availableFirmwares, new Comparator<XBeeFirmware>() {
			@Override
			public int compare(XBeeFirmware first, XBeeFirmware second) {
				// Non-regulatory firmware always goes before regulatory one.
				if (first.isRegulatory() && !second.isRegulatory())
					return 1;
				else if (!first.isRegulatory() && second.isRegulatory())
					return -1;
				// If both are regulatory or non-regulatory, the newer goes first.
				int compare = first.getFirmwareVersion().compareTo(second.getFirmwareVersion());
				if (compare < 0)
					return 1;
				else if (compare > 0)
					return -1;
				return 0;
			}
		});
		return !availableFirmwares.isEmpty() ? availableFirmwares.get(0) : null;
	}

	/**
	 * Checks whether the given XBeeModule runs the newest available firmware version.
	 * 
	 * @param xbeeModule The XBeeModule to check if it runs the newest firmware version.
	 * 
	 * @return {@code true} if the given XBeeModule runs the newest firmware version, {@code false} otherwise.
	 * 
	 * @see #getCompatibleFirmwares(DigiDevice) 
	 * @see #getNewestFirmware(AbstractXBeeModule) 
	 */
	public boolean runsNewestFirmware(AbstractXBeeModule xbeeModule) {
		// False when the module's firmware version is unknown.
		if (xbeeModule.fwProperty().get() == null)
			return false;
		
		XBeeFirmware newestFirmware = getNewestFirmware(xbeeModule);
		if (newestFirmware == null)
			return false;
		
		// Compared ignoring case against the version picked by getNewestFirmware, which prefers
		// non-regulatory firmwares.
		return newestFirmware.getFirmwareVersion().equalsIgnoreCase(xbeeModule.fwProperty().get());
	}

	/**
	 * Returns the firmware template/definition which belongs to the product with
	 * the given family, function set and version.
	 * 
	 * <p>This method does not care about the hardware version. It returns the first
	 * matching firmware.</p>
	 *  
	 * @param productFamily The product family of the firmware to retrieve.
	 * @param functionSet The function set of the firmware to retrieve.
	 * @param fwVersion The firmware version of the firmware to retrieve.
	 * 
	 * @return The firmware template/definition which belongs to the product with
	 *         the given attributes. {@code null} if the firmware is not found.
	 * 
	 * @see #getXBeeFirmware(String, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String, String)
	 * @see #getXBeeFirmware(String, String)
	 * @see #getXBeeFirmware(String)
	 * @see #getXBeeFirmware(ArrayList, String)
	 */
	public XBeeFirmware getXBeeFirmware(String productFamily, String functionSet, String fwVersion) {
		return getXBeeFirmware(xbeeFirmwareTemplates, productFamily, functionSet, fwVersion);
	}
	
	/**
	 * Returns the firmware template/definition which belongs to the product with
	 * the given family, function set, version and hardware.
	 * 
	 * @param productFamily The product family of the firmware to retrieve.
	 * @param functionSet The function set of the firmware to retrieve.
	 * @param fwVersion The firmware version of the firmware to retrieve.
	 * @param hwVersion The hardware version of the firmware to retrieve.
	 * 
	 * @return The firmware template/definition which belongs to the product with
	 *         the given attributes. {@code null} if the firmware is not found.
	 * 
	 * @see #getXBeeFirmware(String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String, String)
	 * @see #getXBeeFirmware(String, String)
	 * @see #getXBeeFirmware(String)
	 * @see #getXBeeFirmware(ArrayList, String)
	 */
	public XBeeFirmware getXBeeFirmware(String productFamily, String functionSet, String fwVersion, String hwVersion) {
		return getXBeeFirmware(xbeeFirmwareTemplates, productFamily, functionSet, fwVersion, hwVersion);
	}
	
	/**
	 * Returns the firmware template/definition from the given list which belongs
	 * to the product with the given family, function set and version.
	 * 
	 * <p>This method does not care about the hardware version. It returns the first
	 * matching firmware.</p>
	 *  
	 * @param firmwaresList The firmware templates to filter.
	 * @param productFamily The product family of the firmware to retrieve.
	 * @param functionSet The function set of the firmware to retrieve.
	 * @param fwVersion The firmware version of the firmware to retrieve.
	 * 
	 * @return The firmware template/definition which belongs to the product with
	 *         the given attributes. {@code null} if the firmware is not found.
	 * 
	 * @see #getXBeeFirmware(String, String, String)
	 * @see #getXBeeFirmware(String, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String, String)
	 * @see #getXBeeFirmware(String, String)
	 * @see #getXBeeFirmware(String)
	 * @see #getXBeeFirmware(ArrayList, String)
	 */
	public XBeeFirmware getXBeeFirmware(ArrayList<XBeeFirmware> firmwaresList, String productFamily, String functionSet, String fwVersion) {
		return getXBeeFirmware(firmwaresList, productFamily, functionSet, fwVersion, null);
	}
	
	/**
	 * Returns the firmware template/definition from the given list which belongs
	 * to the product with the given family, function set, version and hardware version.
	 * 
	 * @param firmwaresList The firmware templates to filter.
	 * @param productFamily The product family of the firmware to retrieve.
	 * @param functionSet The function set of the firmware to retrieve.
	 * @param fwVersion The firmware version of the firmware to retrieve.
	 * @param hwVersion The hardware version of the firmware to retrieve.
	 * 
	 * @return The firmware template/definition which belongs to the product with
	 *         the given attributes. {@code null} if the firmware is not found.
	 * 
	 * @see #getXBeeFirmware(String, String, String)
	 * @see #getXBeeFirmware(String, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String)
	 * @see #getXBeeFirmware(String, String)
	 * @see #getXBeeFirmware(String)
	 * @see #getXBeeFirmware(ArrayList, String)
	 */
	public XBeeFirmware getXBeeFirmware(ArrayList<XBeeFirmware> firmwaresList, String productFamily, String functionSet, String fwVersion, String hwVersion) {
		for (XBeeFirmware firmware: firmwaresList) { 
			if(firmware.getProductName().equalsIgnoreCase(productFamily) 
					&& firmware.getFunction().equalsIgnoreCase(functionSet)
					&& firmware.getFirmwareVersion().equalsIgnoreCase(fwVersion)
					&& (hwVersion == null || firmware.getHardwareVersion().equalsIgnoreCase(hwVersion)))
				return firmware;
		}
		return null;
	}

	/**
	 * Returns the firmware template/definition which has the given version and hardware version.
	 * 
	 * @param fwVersion The firmware version of the firmware template to retrieve.
	 * @param hwVersion The hardware version of the firmware template to retrieve.
	 * 
	 * @return The firmware template/definition which has the given version and hardware version.
	 * 
	 * @see #getXBeeFirmware(String, String, String)
	 * @see #getXBeeFirmware(String, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String)
	 * @see #getXBeeFirmware(String)
	 */
	public XBeeFirmware getXBeeFirmware(String fwVersion, String hwVersion) {
		// List of firmwares to search in.
		List<XBeeFirmware> firmwaresList = xbeeFirmwareTemplates;
		for (XBeeFirmware firmware: firmwaresList) {
			if(firmware.getFirmwareVersion().equalsIgnoreCase(fwVersion) 
					&& (hwVersion == null || firmware.getHardwareVersion().equalsIgnoreCase(hwVersion)))
				return firmware;
		}

		return null;
	}
	
	/**
	 * Returns the firmware template/definition which points to the given file.
	 * 
	 * @param fileName The file of the firmware template/definition to retrieve.
	 * 
	 * @return The firmware template/definition which points to the given file,
	 *         {@code null} if not found.
	 * 
	 * @see #getXBeeFirmware(String, String, String)
	 * @see #getXBeeFirmware(String, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String, String)
	 * @see #getXBeeFirmware(String, String)
	 * @see #getXBeeFirmware(ArrayList, String)
	 */
	public XBeeFirmware getXBeeFirmware(String fileName) {
		return getXBeeFirmware(xbeeFirmwareTemplates, fileName);
	}
	
	/**
	 * Returns the firmware template/definition which points to the given file.
	 * 
	 * @param firmwaresList The firmware templates to filter.
	 * @param fileName The file of the firmware template/definition to retrieve.
	 * 
	 * @return The firmware template/definition which points to the given file,
	 *         {@code null} if not found.
	 * 
	 * @see #getXBeeFirmware(String, String, String)
	 * @see #getXBeeFirmware(String, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String)
	 * @see #getXBeeFirmware(ArrayList, String, String, String, String)
	 * @see #getXBeeFirmware(String, String)
	 * @see #getXBeeFirmware(String)
	 */
	public XBeeFirmware getXBeeFirmware(ArrayList<XBeeFirmware> firmwaresList, String fileName) {

		// A name without a separator is matched against the last "/" segment of each definition
		// location, e.g. "fw.xml" matches "defs/fw.xml". Backslashes in stored locations are not
		// split on here. A name with a separator is taken as relative to the firmwares directory.
		// fileName must not be null.
		if (!fileName.replace("\\", "/").contains("/")) {
			// Check firmware templates parsed from the .xml files.
			for (XBeeFirmware xbeeFirmware : firmwaresList) {

				String name = "";
				// Compare only with the file name of the definition file location.
				if (xbeeFirmware.getDefinitionFileLocation().lastIndexOf("/") == -1
						|| xbeeFirmware.getDefinitionFileLocation().lastIndexOf("/") == xbeeFirmware.getDefinitionFileLocation().length()-1)
					name = xbeeFirmware.getDefinitionFileLocation();
				else
					name = xbeeFirmware.getDefinitionFileLocation().substring(xbeeFirmware.getDefinitionFileLocation().lastIndexOf("/") + 1);

				if(fileName.equalsIgnoreCase(name))
					return xbeeFirmware;
			}
		} else {
			// Check if the given file exists.
			File file = new File(XStudioAddon.getFirmwaresDirPath(), fileName);
			if (file.exists()) {
				// Check being same name firmware.
				String definitionFilePath = file.getPath().replace("\\", "/");
				for (XBeeFirmware xbeeFirmware : firmwaresList) {
					// Separators are normalized on both sides so a stored Windows-style location
					// still matches.
					if (xbeeFirmware.getDefinitionFileLocation().replace("\\", "/").equals(definitionFilePath))
						return xbeeFirmware;
				}
				// Parse new firmware file.
				try {
					// A file that matches no listed template is parsed directly. The result is
					// returned without being added to the list, and a parse failure yields null.
					return XMLFirmwareParser.getFirmwareFromFile(new File(definitionFilePath));
				} catch (ParsingException e) {}
			}
		}
		
		return null;
	}

	/**
	 * Checks if the given device is currently running the given firmware version.
	 * 
	 * @param device The device to check its firmware version.
	 * @param xbeeFirmware The XBeeFirmware to check if is equals to the one that the device has.
	 * 
	 * @return {@code true} if the device is running the given firmware, {@code false} otherwise.
	 */
	public boolean isSameFirmwareVersion(AbstractXBeeModule device, XBeeFirmware xbeeFirmware) {
		if (device == null || xbeeFirmware == null)
			return false;
		
		XBeeFirmware deviceFirmware = getXBeeFirmware(device);
		
		if (deviceFirmware == null)
			return false;
		
		// Firmwares count as the same when their definition file locations match ignoring case,
		// not when their version strings match.
		if (xbeeFirmware.getDefinitionFileLocation().equalsIgnoreCase(deviceFirmware.getDefinitionFileLocation()))
			return true;
		else
			return false;
	}
	
	/**
	 * Checks if the given device is currently running the firmware of the given profile.
	 * 
	 * @param device The device to check its firmware version.
	 * @param xbeeProfile The XBeeProfile whose firmware is checked against the one that the device has.
	 * 
	 * @return {@code true} if the device is running the profile firmware, {@code false} otherwise.
	 */
	public boolean isSameFirmwareVersion(AbstractXBeeModule device, XBeeProfile xbeeProfile) {
		if (device == null || xbeeProfile == null)
			return false;
		
		XBeeFirmware deviceFirmware = getXBeeFirmware(device);
		
		if (deviceFirmware == null)
			return false;
		
		// The profile's firmware file may be a bare file name or a path relative to the firmwares
		// directory.
		XBeeFirmware profileFirmware = getXBeeFirmware(xbeeProfile.getFirmwareFile());

		if (profileFirmware == null)
			return false;
		
		if (deviceFirmware.getDefinitionFileLocation().equalsIgnoreCase(profileFirmware.getDefinitionFileLocation()))
			return true;
		else
			return false;
	}

	/**
	 * Checks if the given firmware is compatible with the specified XBee device.
	 *
	 * @param xbeeDevice The XBee device to check if the given firmware is compatible.
	 * @param firmware The firmware to check if is compatible with the given device.
	 *
	 * @return {@code true} if the firmware is compatible with the device, {@code false} otherwise.
	 */
	public boolean isCompatibleFirmware(XBeeDevice xbeeDevice, XBeeFirmware firmware) {
		if (xbeeDevice == null || firmware == null)
			return false;

		// Only the hardware version is compared.
		if (firmware.getHardwareVersion().equalsIgnoreCase(xbeeDevice.getHardwareVersionString()))
			return true;
		else
			return false;
	}
	
	/**
	 * Checks if the given firmware is installed.
	 * 
	 * @param firmwareFilename The filename of the firmware to check.
	 * 
	 * @return {@code true} if the firmware is installed, {@code false} otherwise.
	 */
	public boolean isFirmwareInstalled(String firmwareFilename) {
		List<XBeeFirmware> installedFirmwares = xbeeFirmwareTemplates;
		XBeeFirmware firmware = getXBeeFirmware(xbeeFirmwareTemplates, firmwareFilename);
		if (firmware != null)
			return true;
		
		return false;
	}

	/**
	 * Checks if the firmware of the given profile is compatible with the specified XBee device.
	 *
	 * @param xbeeDevice The XBee device to check if the profile firmware is compatible.
	 * @param profile The profile whose firmware is checked against the given device.
	 *
	 * @return {@code true} if the firmware is compatible with the device, {@code false} otherwise.
	 */
	public boolean isCompatibleFirmware(XBeeDevice xbeeDevice, XBeeProfile profile) {
		if (xbeeDevice == null || profile == null)
			return false;
		
		XBeeFirmware firmware = getXBeeFirmware(profile.getFirmwareFile());
		
		if (firmware == null)
			return false;

		// Only the hardware version is compared, after resolving the profile's firmware file to a
		// template.
		if (xbeeDevice.getHardwareVersionString().equalsIgnoreCase(firmware.getHardwareVersion()))
			return true;
		else
			return false;
	}

	/**
	 * Returns the XBee region lock of the given firmware.
	 *
	 * @param firmware The firmware of which to get the region lock.
	 *
	 * @return The XBee region lock of the given firmware.
	 *
	 * @see #getXBeeFirmwareTemplates()
	 * @see #getXBeeFirmware(AbstractXBeeModule)
	 * @see #getXBeeFirmwareTemplate(DigiDevice)
	 */
	public XBeeRegion getRegionLock(XBeeFirmware firmware) {
		
		// Starting at UNKNOWN means a failed parse is treated the same as a missing region
		// property.
		int regionID = XBeeRegion.UNKNOWN.getID();
		// Get the region using the the firmware property.
		try {
			// The region property is read as decimal, unlike the hex compatibility number. A null
			// or non-numeric value throws NumberFormatException and leaves the UNKNOWN ID, so the
			// region falls back to the version.
			regionID = Integer.parseInt(firmware.getRegion());
		} catch (NumberFormatException ignore) {}
		
		// The region firmware property takes precedence.
		if (regionID != XBeeRegion.UNKNOWN.getID())
			return XBeeRegion.get(regionID);
		
		// If we do not know the region from the firmware property, we get it from the firmware version.

		// Only 4 digit firmware versions carry the region in their second digit.
		if (firmware.getFirmwareVersion().length() != 4)
			return XBeeRegion.ALL;
		
		try {
			// Reads the second character of a four-character version as a decimal digit, e.g.
			// "3012" gives region ID 0. A non-digit there leaves the UNKNOWN ID in place.
			regionID = Integer.parseInt(firmware.getFirmwareVersion().substring(1,2));
		} catch (NumberFormatException ignore) {}
		
		return XBeeRegion.get(regionID);
	}

	/**
	 * Installs the radio firmware carried by the given profile in the firmwares directory.
	 * 
	 * @param profile The profile whose radio firmware is to be installed.
	 * 
	 * @return {@code true} if the firmware was installed correctly,
	 *         {@code false} otherwise.
	 * 
	 * @see #getErrorMessage()
	 */
	public boolean installRadioFirmware(XBeeProfile profile) {
		// Reset so getErrorMessage reflects only this call. A false return with an empty message
		// means the profile carried no binaries or its radio_fw XML file was missing.
		errorMessage = "";

		if(!profile.hasFirmwareBinaries())
			return false;

		// Check radio profile file.
		File rpFile = new File(XBeeProfile.PROFILE_TEMP_DIR_LOAD, "radio_fw/" + profile.getFirmwareFile());
		if (!rpFile.exists())
			return false;
		
		// Read the location of the firmware directory.
		String firmwareDirPath = XStudioAddon.getFirmwaresDirPath();
		
		try {
			// Extract binaries.
			String binariesDir = new File(XBeeProfile.PROFILE_TEMP_DIR_LOAD, "radio_fw").getPath().replace("\\","/");
			for (String path: profile.getAttachedFirmwareBinariesPaths()) {
				File originalBin = new File(path);
				// Strips the temporary radio_fw directory from the binary path, e.g.
				// ".../radio_fw/bin/fw.gbl" becomes "/bin/fw.gbl". The binary then lands under the
				// firmwares directory with the same sub-layout. Separators are normalized first so
				// the prefix also matches Windows paths.
				String relativePath = path.replace("\\","/").replace(binariesDir, "");
				
				File targetBin = resolveInFirmwaresDir(firmwareDirPath, relativePath);
				// Files.copy does not create parent directories, so they are created before every
				// copy.
				targetBin.getParentFile().mkdirs();
				Files.copy(originalBin.toPath(), targetBin.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			
			// Extract bootloader.
			if (profile.getAttachedBootloaderPath() != null) {
				File originalBootloader = new File(profile.getAttachedBootloaderPath());
				File targetBootloader = resolveInFirmwaresDir(firmwareDirPath, originalBootloader.getPath().replace("\\","/").replace(binariesDir, ""));
				targetBootloader.getParentFile().mkdirs();
				Files.copy(originalBootloader.toPath(), targetBootloader.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			
			// If there are cellular modem binaries...
			if (profile.hasCellularModemFirmware()) {
				// Extract cellular modem firmwares.
				for (String path: profile.getAttachedModemFirmwarePaths()) {
					File originalBin = new File(path);
					File targetBin = resolveInFirmwaresDir(firmwareDirPath, originalBin.getPath().replace("\\","/").replace(binariesDir, ""));
					targetBin.getParentFile().mkdirs();
					Files.copy(originalBin.toPath(), targetBin.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}

				// Extract bootloaders.
				if (profile.hasCellularModemBootloader()) {
					for (String path: profile.getAttachedModemBootloaderPaths()) {
						File originalBin = new File(path);
						File targetBin = resolveInFirmwaresDir(firmwareDirPath, originalBin.getPath().replace("\\","/").replace(binariesDir, ""));
						targetBin.getParentFile().mkdirs();
						Files.copy(originalBin.toPath(), targetBin.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			
			// Extract .xml file.
			File originalXML = rpFile;
			// The definition XML is copied only after every binary. If any binary copy throws, the
			// XML is never copied and no template is added. Binaries copied before the failure
			// stay in the firmwares directory.
			File targetXML= resolveInFirmwaresDir(firmwareDirPath, profile.getFirmwareFile());
			targetXML.getParentFile().mkdirs();
			Files.copy(originalXML.toPath(), targetXML.toPath(), StandardCopyOption.REPLACE_EXISTING);

			// Add the firmware to the manager.
			ArrayList<XBeeFirmware> firmwares = XMLFirmwareParser.parseFile(targetXML, false);
			if (firmwares.size() > 0) {
				// Removing first makes the parsed template go to the end of the list, because
				// addXBeeFirmwareTemplate alone would replace an equal template in place. Only the
				// first firmware parsed from the file is registered.
				removeXBeeFirmwareTemplate(firmwares.get(0));
				addXBeeFirmwareTemplate(firmwares.get(0));
			}
			
			return true;
			
		} catch (IOException e) {
			errorMessage = MessageFormat.format(XStudioAddon.getBundle().getString("error.install_fw"), rpFile.getName(), e.getMessage());
			return false;
			
		} catch (ParsingException e) {
			errorMessage = MessageFormat.format(XStudioAddon.getBundle().getString("error.install_fw_parsing"), rpFile.getName(), e.getMessage());
			return false;
		}
	}

	/**
	 * Resolves the given relative path inside the given firmwares directory.
	 * 
	 * @param baseDir The firmwares directory.
	 * @param relativePath The path relative to the firmwares directory.
	 * 
	 * @return The resolved file.
	 * 
	 * @throws IOException If the path points outside the firmwares directory.
	 */
	private static File resolveInFirmwaresDir(String baseDir, String relativePath) throws IOException {
		// The base is made canonical too, so both sides of the comparison are in the same resolved
		// form. The file returned below is the target as built, not its canonical form.
		File base = new File(baseDir, ".").getCanonicalFile();
		File target = new File(baseDir, relativePath);
		// Canonical paths resolve ".." and symbolic links, so a relative path such as "../x.xml"
		// that lands outside the firmwares directory fails here. Path.startsWith compares whole
		// name elements, so a sibling directory whose name merely begins with the base directory
		// name does not pass.
		if (!target.getCanonicalFile().toPath().startsWith(base.toPath()))
			throw new IOException("Invalid firmware path: " + relativePath);
		return target;
	}

	/**
	 * Checks whether a new device firmware is available to update.
	 * 
	 * @param device The device to check for firmware updates.
	 * 
	 * @return {@code true} if a new firmware is available for the given device,
	 *         {@code false} otherwise.
	 * 
	 * @see #getXBeeFirmware(AbstractXBeeModule)
	 * @see #getFirmwareVersions(String, String)
	 * @see #getFirmwareVersions(ArrayList, String, String)
	 */
	public boolean hasNewFirmware(AbstractXBeeModule device) {
		// For a null device there is no stored firmware, so the result is false. Only a strictly
		// higher version counts, taken from templates of the same family and function set
		// regardless of hardware version.
		XBeeFirmware xbeeFirmware = getXBeeFirmware(device);
		if (xbeeFirmware == null)
			return false;
		
		// List of the version to use.
		List<Integer> versions = new ArrayList<>();
		// Filter firmware versions by family and function set.
		List<String> availableFirmwareVersions = getFirmwareVersions(xbeeFirmware.getProductName(), xbeeFirmware.getFunction());
		for (String fwVersion: availableFirmwareVersions)
			versions.add(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(fwVersion)));
		
		if (versions.size() == 0)
			return false;
		
		// Sort the version list.
		Collections.sort(versions);
		
		// Current device firmware version.
		int currentVersion = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(xbeeFirmware.getFirmwareVersion()));
		// Check if the highest available version is higher than the device one.
		if (versions.get(versions.size()-1) > currentVersion)
			return true;
		
		return false;
	}

	/**
	 * Checks if the installation warning category is present in the given firmware and shows a pop-up
	 * to continue the installation or cancel it.
	 *
	 * <p>Should always be called from the JavaFX Application Thread.</p>
	 *
	 * @param xbeeFirmware The firmware to install.
	 * @param controller The container tab controller.
	 *
	 * @return {@code true} if the installation can be continued, {@code false} otherwise.
	 *
	 * @see com.pelviza.xctung.firmware.models.XBeeCategory
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public boolean checkInstallationWarning(XBeeFirmware xbeeFirmware, TabController controller) {
		// Check for installation warnings in the firmware to install.
		for (XBeeCategory category: xbeeFirmware.getCategories())
			if (category.getName().equalsIgnoreCase(INSTALLATION_WARNING)) { 
				// Only the first category named "Installation Warning" is shown. Any answer other
				// than YES cancels the installation.
				TabPopupButtonType answer = TabPopup.openQuestion(XStudioAddon.getBundle().getString("question.installation_warning.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("question.installation_warning.descpription"), category.getDescription()),
						controller);

				return answer == TabPopupButtonType.YES;
			}
		
		return true;
	}

	/**
	 * Returns the XBee protocol associated to the given firmware.
	 *
	 * @param firmware The firmware of which to get the XBee protocol.
	 *
	 * @return The XBee protocol associated to the given firmware.
	 */
	public XBeeProtocol getFirmwareProtocol(XBeeFirmware firmware) {
		// Accepts a "0x" or "0X" prefix. The rest of the hardware version must be hex, or parseInt
		// throws.
		return XBeeProtocol.determineProtocol(HardwareVersion.get(
				Integer.parseInt(firmware.getHardwareVersion().replace("0x", "").replace("0X", ""), 16)),
				firmware.getFirmwareVersion());
	}

	/**
	 * Verifies that the firmware associated with the given profile is installed
	 * and, in case is not, it installs that firmware or shows an error message
	 * if the installation fails.
	 *
	 * @param profile The profile related with the firmware to verify.
	 *
	 * @return {@code true} if the firmware is installed, {@code false} otherwise.
	 *
	 * @see #isFirmwareInstalled(String)
	 * @see #installRadioFirmware(XBeeProfile)
	 */
	public boolean checkFirmwareInstalled(XBeeProfile profile) {
		// Verify the firmware is installed, if it is, nothing to do.
		if (!isFirmwareInstalled(profile.getFirmwareFile())) {
			// The firmware is not installed, verify that the given profile actually carries
			// the associated firmware definition and binaries.
			if (!profile.hasFirmwareBinaries()) { 
				File firmwareFile = new File(XStudioAddon.getFirmwaresDirPath(), profile.getFirmwareFile());
				// Errors are posted through Platform.runLater so this method can run off the FX
				// thread. It returns before the dialog appears.
				Platform.runLater(() -> XStudioAddon.openError(XStudioAddon.getBundle().getString("error.fw_not_found.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("error.fw_not_found.description"), firmwareFile.getName())));
				return false;
			} else {
				// Install the firmware of the profile file.
				if (!installRadioFirmware(profile)) {
					Platform.runLater(() -> XStudioAddon.openError(XStudioAddon.getBundle().getString("error.install_xbee_fw"), getErrorMessage()));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Verifies if the module running the given firmware supports the remote update
	 * of its file system.
	 * 
	 * @param firmware The firmware whose hardware and firmware versions are checked.
	 * @param hasModemBootloader {@code true} to check modem support if the module has cellular
	 *                          modem bootloader update, {@code false} to check if the module has
	 *                          cellular modem update only.
	 * 
	 * @return {@code true} if the modem of a module with the given hardware and 
	 *         firmware versions supports the remote update of its file system, 
	 *         {@code false} otherwise.
	 */
	public boolean isRemoteFileSystemUpdateSupported(XBeeFirmware firmware, boolean hasModemBootloader) {
		return RemoteProfileUpdater.isRemoteFileSystemUpdateSupported(
				HardwareVersion.get(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(firmware.getHardwareVersion()))), 
				firmware.getFirmwareVersion(), hasModemBootloader);
	}

	/**
	 * Returns the product firmware held by the first XBee product that contains
	 * the given firmware.
	 * 
	 * @param firmware The firmware whose product firmware is to be retrieved.
	 * 
	 * @return the {@link XBeeProductFirmware} which is hold by the {@link XBeeProduct}
	 * corresponding to the given firmware, {@code null} if not found.
	 */
	public XBeeProductFirmware getProductFirmware(XBeeFirmware firmware) {
		// Look for the product that holds the given firmware.
		ObservableList<XBeeProduct> products = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts();
		synchronized (products) {
			for (XBeeProduct prod : products) {
				// Products are searched in the order the products manager returns them, and the first
				// hit wins.
				XBeeProductFirmware fw = prod.getXBeeProductFirmware(firmware);
				if (fw != null)
					return fw;
			}
		}
		
		return null;
	}

	/**
	 * Returns the latest firmware of the given product family and function set.
	 * 
	 * @param productFamily The product family of the firmware to retrieve.
	 * @param functionSet The function set of the firmware to retrieve.
	 * 
	 * @return {@link XBeeFirmware} corresponding to latest firmware of product family and function set.
	 */
	public XBeeFirmware getLatestFirmware(String productFamily, String functionSet) {
		// Get all the firmware versions of the given product family and function set.
		List<String> fwVersionList = getFirmwareVersions(productFamily, functionSet);

		if(fwVersionList == null || fwVersionList.isEmpty())
			return null;

		// Sort the versions from the highest to the lowest.
		Collections.sort(fwVersionList, new Comparator<String>() {
			@Override
			public int compare(String version1, String version2) {
				int version1Int = -1;
				int version2Int = -1;
				try {
					// Accepts an optional "0x" prefix in either case and sorts the highest hex
					// value first, e.g. "100A" (4106) before "1009" (4105).
					version1Int = Integer.parseInt(version1.toLowerCase().replace("0x", ""), 16);
					version2Int = Integer.parseInt(version2.toLowerCase().replace("0x", ""), 16);
				}catch (NumberFormatException ignore) {}

				if (version1Int > version2Int)
					return -1;
				else if (version1Int < version2Int)
					return 1;
				else
					return 0;
			}
		});

		// The lookup ignores hardware version, so the first template with that family, function
		// set and version is returned.
		return getXBeeFirmware(productFamily, functionSet, fwVersionList.get(0));
	}

	/**
	 * Checks if the XBee Studio version is compatible with the minimum required XBee Studio
	 * version of the given firmware.
	 *
	 * @param firmware The firmware to validate compatibility.
	 * @param controller The container tab controller.
	 *
	 * @return {@code true} if XBee Studio version is compatible with the given fw, {@code false} otherwise.
	 */
	public boolean checkXbeeStudioCompatible(XBeeFirmware firmware, TabController controller) {
		if (firmware != null && firmware.getMinXbeeStudioVersion() != null
				&& VersionUtils.compareVersions(XStudioAddon.getVersion(), firmware.getMinXbeeStudioVersion()) == 2) {
			Runnable run = () -> TabPopup.openErrorAsync(XStudioAddon.getBundle().getString("fwumanager.fw_not_compatible.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("fwumanager.fw_not_compatible.description"),
							firmware.getFirmwareVersion(), firmware.getMinXbeeStudioVersion()),
					controller);
			// Opens the popup directly on the FX thread and queues it otherwise. Either way, false
			// is returned without waiting for the user.
			if (Platform.isFxApplicationThread())
				run.run();
			else
				Platform.runLater(run);
			return false;
		}
		return true;
	}

}
