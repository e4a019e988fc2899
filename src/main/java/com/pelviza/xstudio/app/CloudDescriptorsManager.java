package com.pelviza.xstudio.app;

import com.pelviza.xbee.cloud.exceptions.DescriptorParsingException;
import com.pelviza.xbee.cloud.listeners.DescriptorParseListener;
import com.pelviza.xbee.cloud.models.CloudDescriptor;
import com.pelviza.xbee.cloud.tools.CloudDescriptorParser;

import java.util.ArrayList;

/**
 * Class that represents the Cloud Descriptor manager of the XStudio application.
 * 
 */
public class CloudDescriptorsManager {
	
	/**
	 * Replaced only when the parser returns a non-null list. A parsing exception or a null result
	 * keeps the previous descriptors.
	 */
	private ArrayList<CloudDescriptor> cloudDescriptors = new ArrayList<CloudDescriptor>();
	
	/**
	 * Default constructor.
	 */
	public CloudDescriptorsManager() {
		// Nothing to do...
	}
	
	/**
	 * Reads all the Cloud Digi Point descriptors from the descriptor parser.
	 * 
	 * <p><b>Important:</b> This call could take a long time to finish, depending on the
	 * number of descriptors in the file.</p>
	 * 
	 * @param path The path of the descriptors XML file.
	 * 
	 * @throws DescriptorParsingException if the parsing process fails.
	 * 
	 * @see ArrayList
	 */
	public void readCloudDescriptors(String path) throws DescriptorParsingException {
		// The path is treated as a file name, and no listener is used.
		readCloudDescriptors(path, false);
	}

	/**
	 * Reads all the Cloud Digi Point descriptors from the descriptor parser.
	 * 
	 * <p><b>Important:</b> This call could take a long time to finish, depending on the
	 * number of descriptors in the file.</p>
	 * 
	 * @param path The path of the descriptors XML file.
	 * @param isString {@code true} if the path is a string, {@code false} if it is a filename. 
	 * 
	 * @throws DescriptorParsingException if the parsing process fails.
	 * 
	 * @see ArrayList
	 */
	public void readCloudDescriptors(String path, boolean isString) throws DescriptorParsingException {
		readCloudDescriptors(path, isString, null);
	}

	/**
	 * Reads all the Cloud Digi Point descriptors from the descriptor parser.
	 * 
	 * <p><b>Important:</b> This call could take a long time to finish, depending on the
	 * number of descriptors in the file.</p>
	 * 
	 * @param path The path of the descriptors XML file.
	 * @param isString Defines whether the first parameter {@code path} is a string or not.
	 * @param parserListener The listener to notify processing progress.
	 * 
	 * @throws DescriptorParsingException if the parsing process fails.
	 * 
	 * @see ArrayList
	 */
	public void readCloudDescriptors(String path, boolean isString, DescriptorParseListener parserListener) throws DescriptorParsingException {
		ArrayList<CloudDescriptor> parsedDescriptors = CloudDescriptorParser.parseDescriptors(path, isString, parserListener);
		// A null result leaves the current list untouched instead of emptying it.
		if (parsedDescriptors != null)
			cloudDescriptors = parsedDescriptors;
	}
	
	/**
	 * Returns the current list of Cloud Digi Point descriptors.
	 * 
	 * @return An {@code ArrayList} with all Cloud Digi Point descriptors.
	 * 
	 * @see ArrayList
	 */
	public ArrayList<CloudDescriptor> getCloudDescriptors() {
		// Returns the live list, not a copy, so changes by callers and by clearCloudDescriptors
		// show through it. A later read replaces the list, so references taken earlier no longer
		// follow it.
		return cloudDescriptors;
	}
	
	/**
	 * Clears all current Cloud Digi Point descriptors.
	 * 
	 * @see ArrayList
	 */
	public void clearCloudDescriptors() {
		cloudDescriptors.clear();
	}
	
	/**
	 * Adds a new cloud descriptor to the current list.
	 * 
	 * @param cloudDescriptor The cloud descriptor that will be added to the list.
	 */
	public void addCloudDescriptor(CloudDescriptor cloudDescriptor) {
		// Equality comes from CloudDescriptor.equals. An equal entry is overwritten in place,
		// keeping its position, so this method never adds a duplicate.
		if (!cloudDescriptors.contains(cloudDescriptor)) {
			// Finally add the descriptor to the list.
			this.cloudDescriptors.add(cloudDescriptor);
		} else {
			this.cloudDescriptors.set(this.cloudDescriptors.indexOf(cloudDescriptor), cloudDescriptor);
		}
	}
	
	/**
	 * Removes the specified cloud descriptor from the current list.
	 * 
	 * @param cloudDescriptor The cloud descriptor that will be removed to the list.
	 */
	public void removeCloudDescriptor(CloudDescriptor cloudDescriptor) {
		if (cloudDescriptors.contains(cloudDescriptor)) {
			// Removes only the first equal element.
			this.cloudDescriptors.remove(cloudDescriptor);
		} 
	}
		
	/**
	 * Returns the {@code CloudDescriptor} with the specified firmware version 
	 * and hardware version.
	 * 
	 * @param fwVersion The descriptor firmware version.
	 * @param hwVersion The descriptor hardware version. 
	 * 					If it is {@code null}, it will only match with the firmware version.
	 * 
	 * @return The cloud descriptor with the specified firmware and/or hardware version.
	 */
	public CloudDescriptor getCloudDescriptor(String fwVersion, String hwVersion) {
		for (CloudDescriptor item : cloudDescriptors) {
			// The first match in list order wins. The firmware version is compared ignoring case.
			if (item.getFirmwareVersion().equalsIgnoreCase(fwVersion)) {
				if (hwVersion == null || item.getHardwareVersion().equalsIgnoreCase(hwVersion)) {
					return item;
				}
			}
		}
		// Also reached when the list is empty.
		return null;
	}
}
