package com.pelviza.xstudio.app.models.framesgenerator;

import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.listeners.ResourcesParseListener;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Builds FramesGeneratorAPIFrame objects from a tree of frame definition XML files.
 */
public class APIFramesParser implements APIFramesConstants {

	// Constants.
	private static final String NEW_LINE_TAG = "\\n";
	/**
	 * A literal backslash-n in a description becomes an HTML line break.
	 */
	private static final String NEW_LINE_HTML = "<br>";

	/**
	 * 0xFFFF = 65535. This is the bytes_max of a parameter that gives none; parseFile then sizes
	 * that parameter to the rest of the frame.
	 */
	private static final int MAX_LENGTH = 0xFFFF;

	/**
	 * Returns an {@code Map<Integer, FramesGeneratorAPIFrame>} with all the
	 * frames parsed contained in the given path.
	 *
	 * @param path Path (directory) to parse.
	 * @param rpl Resource parse listener.
	 *
	 * @return An {@code Map<Integer, FramesGeneratorAPIFrame>} with all the
	 *         frames parsed.
	 *
	 * @throws ParsingException
	 * @see FramesGeneratorAPIFrame
	 */
	public static Map<Integer, FramesGeneratorAPIFrame> parseXMLFiles(String path, ResourcesParseListener rpl)
			throws ParsingException {
		File dir = new File(path);
		// Only existence is checked. A path that is a plain file makes listFiles return null,
		// which yields an empty map.
		if (!dir.exists())
			throw new ParsingException(XStudioAddon.getBundle().getString("framesgenerator.parser.error.invalid_path"));

		// Parse the files.
		return parseDir(dir, rpl);
	}

	/**
	 * Recursively parses all the files contained in the provided directory and
	 * returns an {@code Map<Integer, FramesGeneratorAPIFrame>} with all the frames
	 * parsed.
	 *
	 * @param dir Directory to parse.
	 * @param rpl Resource parse listener.
	 *
	 * @return An {@code Map<Integer, FramesGeneratorAPIFrame>} with all the frames
	 *         parsed.
	 *
	 * @throws ParsingException
	 * @see FramesGeneratorAPIFrame
	 */
	private static Map<Integer, FramesGeneratorAPIFrame> parseDir(File dir, ResourcesParseListener rpl)
			throws ParsingException {
		// Create the map.
		Map<Integer, FramesGeneratorAPIFrame> apiFrames = new HashMap<>();

		// Get the files contained in the directory.
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or on an I/O error; both are treated as
		// holding no frames.
		if (files == null)
			return apiFrames;

		// Process the files.
		for (File file : files) {
			// Check if the file is a directory.
			if (file.isDirectory()) {
				// first, get frames in the subdirectory
				Map<Integer, FramesGeneratorAPIFrame> subdirFrames = parseDir(file, rpl);
				// A null from any subdirectory or file aborts the whole parse, discarding frames
				// already collected.
				if (subdirFrames == null)
					return null;

				// now, add them to our Map
				apiFrames.putAll(subdirFrames);
			}
			// Check if the file is just a file.
			else if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
				// Parse the file.
				FramesGeneratorAPIFrame apiFrame = parseFile(file);
				// Update the progress.
				if (rpl != null) {
					// One progress step per XML file, counted the same way as
					// getNumberOfFilesToParse. getTotalWork must be non-zero here, or the integer
					// division throws.
					rpl.setCurrentProgress(rpl.getCurrentProgress() + 1);
					// Percentage by integer division. For example, 3 of 8 files gives 100 * 3 / 8
					// = 37.
					rpl.updateProgress(100 * rpl.getCurrentProgress() / rpl.getTotalWork());
				}
				// Check if the parsing process was correct.
				if (apiFrame == null)
					return null;
				// Keyed by frame type. A later file with the same type replaces the earlier one,
				// and listFiles order is unspecified.
				apiFrames.put(apiFrame.getFrameType(), apiFrame);
			}
		}

		return apiFrames;
	}

	/**
	 * Returns how many xml files are in the provided directory.
	 * 
	 * @param dir Directory to inspect (recursively).
	 * @return Number of xml files found.
	 */
	public static int getNumberOfFilesToParse(File dir) {
		// Uses the same directory and .xml filter as parseDir, so the count matches the progress
		// steps.
		int count = 0;

		// Get the files contained in the directory.
		File[] files = dir.listFiles();
		if (files == null)
			return 0;

		// Process the files.
		for (File file : files) {
			// Check if the file is a directory.
			if (file.isDirectory()) {
				count += getNumberOfFilesToParse(file);
			} else if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
				// Count the file.
				count++;
			}
		}
		return count;
	}

	/**
	 * Parses the given file and returns a
	 * {@code FramesGeneratorAPIFrame} containing all the frame data
	 * included in it.
	 *
	 * @param input Input file to parse.
	 *
	 * @return API frame with all the data extracted from the given file.
	 *
	 * @throws ParsingException
	 * @see FramesGeneratorAPIFrame
	 */
	private static FramesGeneratorAPIFrame parseFile(File input) throws ParsingException {
		// Create the SAX reader.
		SAXReader saxReader = new SAXReader();
		FramesGeneratorAPIFrame apiFrame = null;
		Document document;

		// A DocumentException (unreadable or malformed XML) is printed and rethrown as a
		// ParsingException, like the other format errors.
		try {
			// Read the input file.
			document = saxReader.read(input);
			// Obtain the root element.
			Element frame_element = document.getRootElement();

			if (frame_element == null || !frame_element.getName().equals(ITEM_FRAME))
				throw new ParsingException(
						XStudioAddon.getBundle().getString("framesgenerator.parser.error.frame_not_found"));

			// Now start parsing the document.
			String name = frame_element.attributeValue(ATTRIBUTE_NAME);

			// A frame needs a name attribute and frame_type, protocols and parameters elements.
			if (name == null || frame_element.element(ITEM_FRAME_TYPE) == null
					|| frame_element.element(ITEM_PROTOCOLS) == null || frame_element.element(ITEM_PARAMETERS) == null)
				throw new ParsingException(
						XStudioAddon.getBundle().getString("framesgenerator.parser.error.invalid_xml"));

			int frame_type;
			String frame_type_string = frame_element.element(ITEM_FRAME_TYPE).getText();
			// Normalises the type to 0x-prefixed hex, checking the prefix case-insensitively. "8"
			// becomes "0x08", "8A" becomes "0x8A", and "0x8A" is unchanged.
			if (!frame_type_string.toUpperCase().startsWith("0X"))
				if (frame_type_string.length() > 1)
					frame_type_string = "0x" + frame_type_string;
				else
					frame_type_string = "0x0" + frame_type_string;

			frame_type = ParsingUtils.hexStringToInt(frame_type_string);

			// get protocols
			List<Element> protocols = frame_element.element(ITEM_PROTOCOLS).elements(ITEM_PROTOCOL);

			// At least one protocol is required.
			if (protocols == null || protocols.size() == 0)
				throw new ParsingException(
						XStudioAddon.getBundle().getString("framesgenerator.parser.error.invalid_xml"));

			ArrayList<String> protocolsList = new ArrayList<String>();
			(protocols).forEach(protocol -> {
				protocolsList.add(protocol.getText().trim());
			});

			ArrayList<HardwareVersionEnum> exclusionsList = new ArrayList<HardwareVersionEnum>();
			Element exclusions = frame_element.element(ITEM_EXCLUSIONS);
			if (exclusions != null) {
				List<Element> hwVersions = exclusions.elements(ITEM_HW_VERSION);
				(hwVersions).forEach(hwVersion -> {
					// Hardware versions that HardwareVersionEnum.get does not map are skipped
					// without error.
					HardwareVersionEnum hw_enum = HardwareVersionEnum
							.get(ParsingUtils.hexStringToInt(hwVersion.getText().trim()));
					if (hw_enum != null)
						exclusionsList.add(hw_enum);
				});
			}

			List<Element> parameters = frame_element.element(ITEM_PARAMETERS).elements(ITEM_PARAMETER);
			// At least one parameter element is required. Parameters rejected by parseParameter
			// are dropped silently, so the frame can still end with an empty list.
			if (parameters != null && parameters.size() != 0) {
				int totalParameterSize = 1;// start in 1 to implicitly add the frame ID length
				ArrayList<FramesGeneratorAPIParameter> parameterSettingHeights = new ArrayList<FramesGeneratorAPIParameter>(
						0);
				ArrayList<FramesGeneratorAPIParameter> parametersList = new ArrayList<FramesGeneratorAPIParameter>();
				for (Element parameter : parameters) {
					FramesGeneratorAPIParameter fr_parameter = parseParameter(parameter);
					if (fr_parameter != null) {
						parametersList.add(fr_parameter);
						// Parameters left at MAX_LENGTH are sized later. All others add their
						// bytesMax to the total.
						if (fr_parameter.getBytesMax() == MAX_LENGTH)
							parameterSettingHeights.add(fr_parameter);
						else
							totalParameterSize += fr_parameter.getBytesMax();
					}
				}

				// Must run after the loop, because the total needs every fixed size. With fixed
				// parameters of 2 and 8 bytes, the total is 11, so each open parameter gets 65535
				// - 11 = 65524. Several open parameters each get the whole remainder, not a share.
				for (FramesGeneratorAPIParameter setting : parameterSettingHeights)
					setting.setBytesMax(MAX_LENGTH - totalParameterSize);

				apiFrame = new FramesGeneratorAPIFrame(name, protocolsList, exclusionsList, frame_type);
				apiFrame.setParameters(parametersList);
			} else
				throw new ParsingException(
						XStudioAddon.getBundle().getString("framesgenerator.parser.error.invalid_xml"));

		} catch (DocumentException exc) {
			exc.printStackTrace();
			throw new ParsingException(
					XStudioAddon.getBundle().getString("framesgenerator.parser.error.invalid_xml"));
		}
		return apiFrame;
	}

	/**
	 * Parse the provided settings and returns a frame parameter
	 *
	 * @param settings Settings elements to parse.
	 *
	 * @return frame parameter with all the data extracted from the given settings,
	 *         or {@code null} if the settings are not valid.
	 *
	 * @see FramesGeneratorAPIParameter
	 */
	@SuppressWarnings("unchecked")
	private static FramesGeneratorAPIParameter parseParameter(Element settings) {
		// Returns null when a required element is missing or any numeric element is not a decimal
		// integer. parseFile then drops the parameter.
		FramesGeneratorAPIParameter apiParameterSetting;
		String name = null, description = null, defaultValue = null;
		Integer controlType = null;
		// Stays -999 when bytes_min is absent.
		int bytesMin = -999;
		// Without bytes_max, the parameter becomes an open-length one that parseFile resizes.
		int bytesMax = MAX_LENGTH;
		int bytesLength = 1;
		boolean optional = false;
		boolean enabled = true;
		ArrayList<String> items = null;
		ArrayList<HardwareVersionEnum> appliesTo_hwVersions = null;
		ArrayList<String> appliesTo_protocols = null;

		name = settings.attributeValue(ATTRIBUTE_NAME);

		if (name == null || settings.element(ITEM_DESCRIPTION) == null || settings.element(ITEM_CONTROL_TYPE) == null)
			return null;// required items are name, description, control_type;

		// process required
		try {
			// Must be a decimal integer after trimming.
			controlType = Integer.parseInt(settings.element(ITEM_CONTROL_TYPE).getText().trim());
		} catch (NumberFormatException exc) {
			return null;
		}
		description = settings.element(ITEM_DESCRIPTION).getText().trim().replace(NEW_LINE_TAG, NEW_LINE_HTML);

		if (settings.element(ITEM_DEFAULT_VALUE) != null)
			defaultValue = settings.element(ITEM_DEFAULT_VALUE).getText();
		if (settings.element(ITEM_OPTIONAL) != null)
			optional = Boolean.parseBoolean(settings.element(ITEM_OPTIONAL).getText().trim());
		if (settings.element(ITEM_ENABLED) != null)
			enabled = Boolean.parseBoolean(settings.element(ITEM_ENABLED).getText().trim());
		if (settings.element(ITEM_BYTES_MIN) != null)
			try {
				bytesMin = Integer.parseInt(settings.element(ITEM_BYTES_MIN).getText().trim());
			} catch (NumberFormatException exc) {
				return null;
			}
		if (settings.element(ITEM_BYTES_MAX) != null)
			try {
				bytesMax = Integer.parseInt(settings.element(ITEM_BYTES_MAX).getText().trim());
			} catch (NumberFormatException exc) {
				return null;
			}
		if (settings.element(ITEM_BYTES_LENGTH) != null)
			try {
				bytesLength = Integer.parseInt(settings.element(ITEM_BYTES_LENGTH).getText().trim());
			} catch (NumberFormatException exc) {
				return null;
			}
		// An items element with no item children produces an empty list, which is not passed on.
		if (settings.element(ITEM_ITEMS) != null) {
			items = new ArrayList<String>();
			List<Element> setting_values = settings.element(ITEM_ITEMS).elements(ITEM_ITEM);
			for (Element item : setting_values) {
				String itemText = item.getText().trim();
				items.add(itemText);
			}
		}

		// Unmapped hardware versions are skipped. Empty lists are not set, leaving the parameter's
		// defaults.
		if (settings.element(ITEM_APPLIES_TO) != null) {
			appliesTo_hwVersions = new ArrayList<>();
			appliesTo_protocols = new ArrayList<>();

			List<Element> hwVersion_elements = settings.element(ITEM_APPLIES_TO).elements(ITEM_HW_VERSION);
			for (Element hw_version : hwVersion_elements) {
				HardwareVersionEnum hw_enum = HardwareVersionEnum
						.get(ParsingUtils.hexStringToInt(hw_version.getText().trim()));
				if (hw_enum != null)
					appliesTo_hwVersions.add(hw_enum);
			}

			List<Element> protocol_elements = settings.element(ITEM_APPLIES_TO).elements(ITEM_PROTOCOL);
			for (Element protocol : protocol_elements)
				appliesTo_protocols.add(protocol.getText().trim());
		}

		apiParameterSetting = new FramesGeneratorAPIParameter(name, controlType, description);
		apiParameterSetting.setBytesMax(bytesMax);
		apiParameterSetting.setBytesMin(bytesMin);
		apiParameterSetting.setBytesLength(bytesLength);
		if (defaultValue != null)
			apiParameterSetting.setDefaultValue(defaultValue);
		if (items != null && items.size() > 0)
			apiParameterSetting.setItems(items);
		apiParameterSetting.setOptional(optional);
		apiParameterSetting.setEnabled(enabled);
		if (appliesTo_hwVersions != null && !appliesTo_hwVersions.isEmpty())
			apiParameterSetting.setApplicableHwVersions(appliesTo_hwVersions);
		if (appliesTo_protocols != null && !appliesTo_protocols.isEmpty())
			apiParameterSetting.setApplicableProtocols(appliesTo_protocols);

		return apiParameterSetting;
	}
}
