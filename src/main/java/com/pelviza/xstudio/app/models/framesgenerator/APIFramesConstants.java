/*
 * Collects the element and attribute names of the frame definition XML files, so the parser that
 * implements this interface can use them unqualified.
 */
package com.pelviza.xstudio.app.models.framesgenerator;

public interface APIFramesConstants {
	// XML constants
	public final static String ITEM_FRAME = "frame";
	public final static String ITEM_PROTOCOLS = "protocols";
	/**
	 * Read both as children of protocols and inside a parameter's applies_to element.
	 */
	public final static String ITEM_PROTOCOL = "protocol";
	public final static String ITEM_EXCLUSIONS = "exclusions";
	/**
	 * Like protocol, it appears under exclusions at frame level and under applies_to at parameter
	 * level.
	 */
	public final static String ITEM_HW_VERSION = "hw_version";
	public final static String ITEM_FRAME_TYPE = "frame_type";
	public final static String ITEM_PARAMETERS = "parameters";
	public final static String ITEM_PARAMETER = "parameter";
	public final static String ITEM_DEFAULT_VALUE = "default_value";
	public final static String ITEM_CONTROL_TYPE = "control_type";
	public final static String ITEM_BYTES_MIN = "bytes_min";
	public final static String ITEM_BYTES_MAX = "bytes_max";
	public final static String ITEM_BYTES_LENGTH = "bytes_length";
	public final static String ITEM_ITEMS = "items";
	public final static String ITEM_ITEM = "item";
	public final static String ITEM_DESCRIPTION = "description";
	public final static String ITEM_OPTIONAL = "optional";
	public final static String ITEM_ENABLED = "enabled";
	public final static String ITEM_APPLIES_TO = "applies_to";

	public final static String ATTRIBUTE_NAME = "name";

}
