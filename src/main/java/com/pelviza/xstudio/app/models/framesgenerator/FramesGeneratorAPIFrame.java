package com.pelviza.xstudio.app.models.framesgenerator;

import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.util.ArrayList;

/**
 * This class encapsulates the data contained in a frame from the provided
 * settings.
 * <p>
 * Contains the frame information (like the name or the type) and a list of
 * parameters. The frame name is mandatory and the parameter list could be empty
 * if the frame does not contain any parameters.
 * <p>
 * The frame name and type are not mutable. Once an API frame is assigned with
 * a name and a type, they cannot be changed.
 * <p>
 * 
 * @see FramesGeneratorAPIParameter
 */
public class FramesGeneratorAPIFrame {

	// VARIABLES

	private String name; // Human readable name for the API Frame
	/**
	 * Set only in the constructor. There is no setter.
	 */
	private int frameType;

	/**
	 * The protocols and exclusions lists are stored and returned by reference, so changes made
	 * through the getters alter this frame.
	 */
	private final ArrayList<String> protocols; // supported protocols

	private final ArrayList<HardwareVersionEnum> exclusions; // not supported HW versions

	/**
	 * Null until setParameters is called. addParameter and clearParameters throw
	 * NullPointerException before then.
	 */
	private ArrayList<FramesGeneratorAPIParameter> parameters;

	/**
	 * Creates a new instance of {@code FramesGeneratorAPIFrame} with the
	 * given information.
	 *
	 * @param name       Frame name. Mandatory.
	 * @param protocols  Supported protocols.
	 * @param exclusions To distinguish the UI between devices with different
	 *                   features
	 * @param type       Frame type.
	 */
	public FramesGeneratorAPIFrame(String name, ArrayList<String> protocols, ArrayList<HardwareVersionEnum> exclusions,
			int type) {

		this.name = name;
		this.protocols = protocols;
		this.exclusions = exclusions;

		this.frameType = type;

	}

	/**
	 * Returns the API Frame name.
	 *
	 * @return The API Frame name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the supported protocols.
	 *
	 * @return the supported protocols.
	 */
	public ArrayList<String> getProtocols() {
		return protocols;
	}

	/**
	 * Returns the hardware versions not supported by this Frame.
	 *
	 * @return the hardware versions not supported by this Frame.
	 */
	public ArrayList<HardwareVersionEnum> getExclusions() {
		return exclusions;
	}

	/**
	 * Returns the API Frame type.
	 *
	 * @return The API Frame type.
	 */
	public int getFrameType() {
		return frameType;
	}

	/**
	 * Returns the list of API Frame parameters.
	 *
	 * @return The API Frame parameters. {@code null} if API Frame has no parameters
	 *         defined.
	 */
	public ArrayList<FramesGeneratorAPIParameter> getParameters() {
		return parameters;
	}

	/**
	 * Sets the API Frame parameters.
	 *
	 * @param parameters to set.
	 */
	public void setParameters(ArrayList<FramesGeneratorAPIParameter> parameters) {
		this.parameters = parameters;

	}

	/**
	 * Adds a parameter to the API Frame.
	 *
	 * @param parameter The parameter to add.
	 */
	public void addParameter(FramesGeneratorAPIParameter parameter) {
		// Skips a parameter already equal to one in the list.
		if (!parameters.contains(parameter))
			parameters.add(parameter);
	}

	/**
	 * Clears API Frame parameters.
	 */
	public void clearParameters() {
		parameters.clear();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "0x" + ParsingUtils.integerToHexString(frameType, 1) + " - " + name;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Protocols, exclusions and parameters are ignored, consistent with equals.
		result = prime * result + frameType;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FramesGeneratorAPIFrame other = (FramesGeneratorAPIFrame) obj;
		if (frameType != other.frameType)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
