package com.pelviza.xstudio.app;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.listeners.ResourcesParseListener;
import com.pelviza.xstudio.app.models.framesgenerator.APIFramesParser;
import com.pelviza.xstudio.app.models.framesgenerator.FramesGeneratorAPIFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps the API frame models read from XML files and answers protocol and device queries over
 * them.
 */
public class APIFramesManager {

	private ArrayList<FramesGeneratorAPIFrame> apiFrames;

	public APIFramesManager() {
		apiFrames = new ArrayList<FramesGeneratorAPIFrame>();
	}

	/**
	 * Reads and parses the API frame XML files of the given folder and loads
	 * them into this API frames generator manager.
	 * 
	 * @param xmlFolder
	 *            the path to the XML file folder.
	 * 
	 * @throws ParsingException
	 *             if the file parsing process goes wrong.
	 */
	public void readAPIFrames(String xmlFolder) throws ParsingException {
		readAPIFrames(xmlFolder, null);
	}

	/**
	 * Reads and parses the given API frames XML files and loads them into this
	 * API frames generator manager, replacing the currently loaded ones.
	 * 
	 * @param xmlFolder
	 *            the path to the XML file folder.
	 * @param listener
	 *            parsing listener to notify.
	 * 
	 * @throws ParsingException
	 *             if the file parsing process goes wrong.
	 * 
	 */
	public void readAPIFrames(String xmlFolder, ResourcesParseListener listener) throws ParsingException {
		// Replaces the whole list rather than merging, so frames from an earlier folder are
		// dropped.
		this.apiFrames = new ArrayList<>(APIFramesParser.parseXMLFiles(xmlFolder, listener).values());
	}

	/**
	 * Returns the list of API frames models loaded from all frame files.
	 * 
	 * @return the list of API frames models loaded.
	 */
	public ArrayList<FramesGeneratorAPIFrame> getAPIFrames() {
		// Returns the live list, so changes by the caller also change this manager's frames.
		return apiFrames;
	}

	public void clearAPIFrames() {
		apiFrames.clear();
	}
	
	/**
	 * Returns the protocol compatibility labels of this API frames generator
	 * manager.
	 * 
	 * @return the list of protocol compatibility labels.
	 */
	public ArrayList<String> getProtocols() {
		// Distinct labels in the order first seen across the frames; an empty manager gives an
		// empty list.
		ArrayList<String> protocols = new ArrayList<>();
		for (FramesGeneratorAPIFrame frame : apiFrames) {
			for (String frameP : frame.getProtocols()) {
				if (!protocols.contains(frameP))
					protocols.add(frameP);
			}
		}
		return protocols;
	}
	
	/**
	 * Retrieves the list of API frames models that belong to the specified
	 * protocol.
	 * 
	 * @param protocol
	 *            the name of the desired protocol to retrieve the API frames
	 *            from.
	 * 
	 * @return the matching API frames model found.
	 */
	public ArrayList<FramesGeneratorAPIFrame> getProtocolFrames(String protocol) {
		return getProtocolFrames(protocol, null);
	}
	
	/**
	 * Retrieves the list of API frames models that belong to the specified
	 * protocol and device.
	 * 
	 * @param protocol
	 *            the name of the desired protocol to retrieve the API frames
	 *            from.
	 * @param xbeeDevice
	 *            the device used to apply the frame exclusions by hardware
	 *            version. This param can be null if no exclusions are needed.
	 * 
	 * @return the matching API frames model found.
	 */
	public ArrayList<FramesGeneratorAPIFrame> getProtocolFrames(String protocol, XBeeDevice xbeeDevice) {
		ArrayList<FramesGeneratorAPIFrame> ret = new ArrayList<>();
		for (FramesGeneratorAPIFrame frame : apiFrames) {
			// Frames with no protocol list never match, whatever protocol is asked for.
			if (frame.getProtocols() == null || !frame.getProtocols().contains(protocol)) {
				continue;
			}
			// Hardware exclusions apply only when a device is given and the protocol is not "All".
			if (xbeeDevice == null || protocol.equals("All") || 
					!frame.getExclusions().contains(HardwareVersionEnum.get(xbeeDevice.getHardwareVersion().getValue()))) {
				ret.add(frame);
			}
		}
		// The result is a new list ordered by each frame's text form, independent of the XML load
		// order.
		Collections.sort(ret, new Comparator<FramesGeneratorAPIFrame>() {
			@Override
			public int compare(FramesGeneratorAPIFrame o1, FramesGeneratorAPIFrame o2) {
				return o1.toString().compareTo(o2.toString()); 
			}
		});
		return ret;
	}
	
}
