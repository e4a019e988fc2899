/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Reads the firmware definitions of the radio_firmwares folder (one definition per .xml file, subfolders allowed).
 *
 * Definition format (our own, plainest working form):
 *
 * <firmware hardware="0x42" version="1012" protocol="ZIGBEE" product="..." function="..." compatibility="0"
 *           region="0" regulatory="false" gating="(optional hex)" min_app_version="(optional)"
 *           bootloader_version="(optional)">
 *   <serial baud="9600" databits="8" parity="0" stopbits="1"/>          (defaults after flashing; optional)
 *   <files release_notes="notes.pdf">                                     (optional; names beside the .xml)
 *     <binary>image.gbl</binary>  <bootloader type="STANDARD">boot.gbl</bootloader>
 *   </files>
 *   <modem version="regex or text" regex="true"><note version="..." display="ALWAYS|UPGRADE|DOWNGRADE">text</note></modem>
 *   <category name="..." description="..." visible="true">               (nestable)
 *     <number at="CH" name="..." description="..." default="C" units="x 10 ms" measure="time">
 *       <range min="B" max="1A"/>   <value>FF</value>                     (hex; value = extra allowed value)
 *       <requires at="CE" values="0" except="0"/>                          (see below)
 *     </number>
 *     <combo at="CE" name="..." default="0"><item>Join Network [0]</item>...</combo>   (value = item index, hex)
 *     <text at="NI" name="..." default=" " min="0" max="20" format="ASCII|HEX|IPV4|IPV6|PASSWORD"/>
 *     <nocontrol at="AC" name="..."/>      <button at="BK" name="..." function="1"/>
 *   </category>
 * </firmware>
 *
 * Any setting may hold <requires at="X" values="a,b" except="c,d"/>: unless the setting's own value is one of
 * "except", setting X must hold one of "values" (hex compared as numbers). Settings with a requirement on X are
 * X's dependencies (XBeeFirmware.getDependencies). Every setting also takes visible="false" and networks="n".
 */
package com.pelviza.xctung.firmware.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.listeners.ResourcesParseListener;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.DisplayPolicy;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.ModemVersionNote;
import com.pelviza.xctung.firmware.models.Range;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;

public class XMLFirmwareParser {

	private static final Logger LOGGER = Logger.getLogger(XMLFirmwareParser.class.getName());

	private static final String ROOT = "firmware";

	private XMLFirmwareParser() {
	}

	/**
	 * @return The number of .xml files under the folder: one progress step each in
	 *         {@link #parseXMLFilesWithListener(String, String, boolean, ResourcesParseListener)}.
	 */
	public static int getNumberOfFilesToParse(File folder) {
		return listXMLFiles(folder).size();
	}

	/**
	 * Reads every definition under the folder but the excluded file name.
	 *
	 * @return The firmwares read (contents filled on demand), or {@code null} if the folder does not exist.
	 * @throws ParsingException With {@code stopAtFirstError}, at the first file that is no valid definition.
	 */
	public static ArrayList<XBeeFirmware> parseXMLFilesWithListener(String location, String excludedFile,
			boolean stopAtFirstError, ResourcesParseListener listener) throws ParsingException {
		File folder = new File(location);
		if (!folder.isDirectory())
			return null;
		List<File> files = listXMLFiles(folder);
		ArrayList<XBeeFirmware> firmwares = new ArrayList<>();
		int done = 0;
		for (File file : files) {
			done++;
			try {
				if (excludedFile == null || !file.getName().equalsIgnoreCase(excludedFile))
					firmwares.add(readHeader(file));
			} catch (ParsingException e) {
				if (stopAtFirstError)
					throw e;
				LOGGER.log(Level.WARNING, e.getMessage());
			} finally {
				if (listener != null) {
					listener.setCurrentProgress(listener.getCurrentProgress() + 1);
					if (listener.getTotalWork() > 0)
						listener.updateProgress(100 * listener.getCurrentProgress() / listener.getTotalWork());
				}
			}
		}
		LOGGER.fine(String.format("%d firmware definitions read from %d files", firmwares.size(), done));
		return firmwares;
	}

	/**
	 * Reads one definition with its contents.
	 */
	public static XBeeFirmware getFirmwareFromFile(File file) throws ParsingException {
		XBeeFirmware firmware = readHeader(file);
		firmware.fillContents();
		return firmware;
	}

	/**
	 * Reads the definition file into a list (one definition per file).
	 */
	public static ArrayList<XBeeFirmware> parseFile(File file, boolean fillContents) throws ParsingException {
		XBeeFirmware firmware = readHeader(file);
		if (fillContents)
			firmware.fillContents();
		ArrayList<XBeeFirmware> list = new ArrayList<>();
		list.add(firmware);
		return list;
	}

	/**
	 * Reads the categories and settings of the firmware's definition file into it.
	 */
	public static void fillContents(XBeeFirmware firmware) throws ParsingException {
		File file = new File(firmware.getDefinitionFileLocation());
		Element root = readRoot(file);
		List<XBeeCategory> categories = new ArrayList<>();
		for (Element element : children(root, "category"))
			categories.add(readCategory(element, null, firmware, file));
		firmware.setContents(categories);
	}

	private static XBeeFirmware readHeader(File file) throws ParsingException {
		Element root = readRoot(file);
		String hardware = root.getAttribute("hardware");
		String version = root.getAttribute("version");
		if (hardware.isEmpty() || version.isEmpty())
			throw new ParsingException(file.getName() + ": the firmware element needs 'hardware' and 'version'");
		XBeeFirmware firmware = new XBeeFirmware(file.getPath());
		firmware.setHardwareVersion(hardware);
		firmware.setFirmwareVersion(version);
		firmware.setProtocol(optional(root, "protocol"));
		firmware.setProductName(optional(root, "product"));
		firmware.setFunction(optional(root, "function"));
		firmware.setCompatibilityNumber(optional(root, "compatibility"));
		firmware.setRegion(optional(root, "region"));
		firmware.setRegulatory(Boolean.parseBoolean(root.getAttribute("regulatory")));
		firmware.setGatingVersion(optional(root, "gating"));
		firmware.setMinXbeeStudioVersion(optional(root, "min_app_version"));
		firmware.setBootloaderVersion(optional(root, "bootloader_version"));
		for (Element serial : children(root, "serial"))
			firmware.setSerialParameters(intAttribute(serial, "baud", 9600, file), intAttribute(serial, "databits", 8, file),
					intAttribute(serial, "parity", 0, file), intAttribute(serial, "stopbits", 1, file));
		for (Element files : children(root, "files")) {
			firmware.setReleaseNotesFile(optional(files, "release_notes"));
			for (Element binary : children(files, "binary"))
				firmware.addFirmwareBinary(binary.getTextContent().trim());
			for (Element bootloader : children(files, "bootloader"))
				firmware.setBootloaderFile(XBee3BootloaderType.fromText(bootloader.getAttribute("type")),
						bootloader.getTextContent().trim());
		}
		for (Element modem : children(root, "modem")) {
			firmware.setModemVersion(optional(modem, "version"), Boolean.parseBoolean(modem.getAttribute("regex")));
			for (Element note : children(modem, "note"))
				firmware.addModemVersionNote(note.getAttribute("version"),
						new ModemVersionNote(note.getTextContent().trim(), DisplayPolicy.fromText(note.getAttribute("display"))));
		}
		return firmware;
	}

	private static XBeeCategory readCategory(Element element, XBeeCategory parent, XBeeFirmware firmware, File file)
			throws ParsingException {
		XBeeCategory category = new XBeeCategory(element.getAttribute("name"), element.getAttribute("description"), parent);
		if (element.hasAttribute("visible"))
			category.setVisible(Boolean.parseBoolean(element.getAttribute("visible")));
		for (Element child : children(element, null)) {
			if (child.getTagName().equals("category")) {
				category.getCategories().add(readCategory(child, category, firmware, file));
				continue;
			}
			AbstractXBeeSetting setting = readSetting(child, category, firmware, file);
			if (child.hasAttribute("visible"))
				setting.setVisible(Boolean.parseBoolean(child.getAttribute("visible")));
			if (child.hasAttribute("networks"))
				setting.setNumberOfNetworks(intAttribute(child, "networks", 1, file));
			for (Element requires : children(child, "requires"))
				setting.addRequirement(new AbstractXBeeSetting.Requirement(requires.getAttribute("at"),
						list(requires.getAttribute("values")), list(requires.getAttribute("except"))));
			category.getSettings().add(setting);
		}
		return category;
	}

	private static AbstractXBeeSetting readSetting(Element element, XBeeCategory category, XBeeFirmware firmware,
			File file) throws ParsingException {
		String at = element.getAttribute("at");
		if (at.isEmpty())
			throw new ParsingException(file.getName() + ": a <" + element.getTagName() + "> has no 'at' attribute");
		String name = element.getAttribute("name");
		String description = element.getAttribute("description");
		// No default gives an empty value: the settings views show the default in their controls.
		String defaultValue = element.getAttribute("default");
		switch (element.getTagName()) {
			case "number":
				List<Range> ranges = new ArrayList<>();
				for (Element range : children(element, "range")) {
					try {
						ranges.add(new Range(range.getAttribute("min"), range.getAttribute("max")));
					} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
						throw new ParsingException(file.getName() + ": invalid range of " + at);
					}
				}
				List<String> values = new ArrayList<>();
				for (Element value : children(element, "value"))
					values.add(value.getTextContent().trim());
				return new XBeeSettingNumber(at, name, description, defaultValue, category, firmware, ranges, values,
						element.getAttribute("units"), element.getAttribute("measure"));
			case "combo":
				List<String> items = new ArrayList<>();
				for (Element item : children(element, "item"))
					items.add(item.getTextContent().trim());
				if (items.isEmpty())
					throw new ParsingException(file.getName() + ": combo " + at + " has no items");
				return new XBeeSettingCombo(at, name, description, defaultValue, category, firmware, items);
			case "text":
				return new XBeeSettingText(at, name, description, defaultValue, category, firmware,
						intAttribute(element, "min", 0, file), intAttribute(element, "max", 20, file),
						Format.fromText(element.getAttribute("format")));
			case "nocontrol":
				return new XBeeSettingNoControl(at, name, description, defaultValue, category, firmware);
			case "button":
				return new XBeeSettingButton(at, name, description, category, firmware,
						intAttribute(element, "function", 0, file));
			default:
				throw new ParsingException(file.getName() + ": unknown element <" + element.getTagName() + ">");
		}
	}

	private static Element readRoot(File file) throws ParsingException {
		if (!file.isFile())
			throw new ParsingException("Firmware definition not found: " + file.getPath());
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new ParsingException(file.getName() + ": " + e.getMessage(), e);
		}
		Element root = document.getDocumentElement();
		if (!ROOT.equals(root.getTagName()))
			throw new ParsingException(file.getName() + ": not a firmware definition (root <" + root.getTagName() + ">)");
		return root;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName())))
				elements.add((Element) node);
		}
		if (tag == null)
			elements.removeIf(e -> e.getTagName().equals("requires") || e.getTagName().equals("range")
					|| e.getTagName().equals("value") || e.getTagName().equals("item"));
		return elements;
	}

	private static String optional(Element element, String attribute) {
		return element.hasAttribute(attribute) && !element.getAttribute(attribute).isEmpty()
				? element.getAttribute(attribute) : null;
	}

	private static int intAttribute(Element element, String attribute, int defaultValue, File file)
			throws ParsingException {
		if (!element.hasAttribute(attribute))
			return defaultValue;
		try {
			return Integer.parseInt(element.getAttribute(attribute).trim());
		} catch (NumberFormatException e) {
			throw new ParsingException(file.getName() + ": '" + attribute + "' is not a number");
		}
	}

	private static List<String> list(String text) {
		List<String> values = new ArrayList<>();
		if (text != null && !text.trim().isEmpty())
			for (String value : Arrays.asList(text.split(",")))
				values.add(value.trim());
		return values;
	}

	private static List<File> listXMLFiles(File folder) {
		List<File> files = new ArrayList<>();
		File[] entries = folder.listFiles();
		if (entries == null)
			return files;
		Arrays.sort(entries);
		for (File entry : entries) {
			if (entry.isDirectory())
				files.addAll(listXMLFiles(entry));
			else if (entry.getName().toLowerCase().endsWith(".xml"))
				files.add(entry);
		}
		return files;
	}
}
