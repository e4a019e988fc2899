/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): reads settings
 * descriptors. The descriptor format is this library's own, the plainest XML:
 *
 *   <descriptor firmware="11415" hardware="4A">            firmware and hardware version, hex text
 *     <setting at="NI" name="Node identifier" group="Addressing" state="false"/>
 *     ...                                                   at: AT command; name and group: how the
 *   </descriptor>                                           server shows it; state: a read-only status value
 *
 * A file may also hold several <descriptor> elements inside a <descriptors> root. Descriptor files end
 * in ".xml"; a folder is read with all its sub-folders (the program keeps downloaded ones in
 * <folder>/<vendor ID>/descriptor_<firmware>.xml).
 */
package com.pelviza.xbee.cloud.tools;

import com.pelviza.xbee.cloud.exceptions.DescriptorParsingException;
import com.pelviza.xbee.cloud.listeners.DescriptorParseListener;
import com.pelviza.xbee.cloud.models.CloudDescriptor;
import com.pelviza.xbee.cloud.models.DescriptorSetting;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CloudDescriptorParser {

	private static final String HEX = "(0[xX])?[0-9A-Fa-f]+";

	private CloudDescriptorParser() {
	}

	/**
	 * @return The number of descriptor files under the folder (one progress step each).
	 */
	public static int getNumberOfFilesToParse(File directory) {
		return listFiles(directory).size();
	}

	/**
	 * Parses every descriptor file under a folder (or one file), or a descriptor given as text.
	 *
	 * @param pathOrText Folder or file path, or the descriptor text when isString.
	 * @param listener Receives one progress step per file; may be null.
	 */
	public static ArrayList<CloudDescriptor> parseDescriptors(String pathOrText, boolean isString, DescriptorParseListener listener)
			throws DescriptorParsingException {
		ArrayList<CloudDescriptor> descriptors = new ArrayList<>();
		if (isString) {
			descriptors.addAll(parse(read(new InputSource(new StringReader(pathOrText)), "descriptor text"), true, "descriptor text"));
			return descriptors;
		}
		File root = new File(pathOrText);
		if (!root.exists())
			throw new DescriptorParsingException("Descriptor folder not found: " + pathOrText);
		for (File file : listFiles(root)) {
			for (CloudDescriptor descriptor : parseAll(file, true))
				if (!descriptors.contains(descriptor))
					descriptors.add(descriptor);
			if (listener != null) {
				listener.setCurrentProgress(listener.getCurrentProgress() + 1);
				if (listener.getTotalWork() > 0)
					listener.updateProgress(100 * listener.getCurrentProgress() / listener.getTotalWork());
			}
		}
		return descriptors;
	}

	/**
	 * Parses a descriptor file holding one descriptor (the first one when it holds several).
	 *
	 * @param strict Refuse settings without a two-character AT command instead of skipping them.
	 */
	public static CloudDescriptor parseFile(File file, boolean strict) throws DescriptorParsingException {
		List<CloudDescriptor> descriptors = parseAll(file, strict);
		if (descriptors.isEmpty())
			throw new DescriptorParsingException("No descriptor in " + file);
		return descriptors.get(0);
	}

	private static List<CloudDescriptor> parseAll(File file, boolean strict) throws DescriptorParsingException {
		InputSource source = new InputSource(file.toURI().toString());
		return parse(read(source, file.getPath()), strict, file.getPath());
	}

	private static Document read(InputSource source, String name) throws DescriptorParsingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			return builder.parse(source);
		} catch (Exception e) {
			throw new DescriptorParsingException("Cannot read the descriptor " + name + ": " + e.getMessage(), e);
		}
	}

	private static List<CloudDescriptor> parse(Document document, boolean strict, String name) throws DescriptorParsingException {
		Element root = document.getDocumentElement();
		List<Element> elements = new ArrayList<>();
		if (root.getTagName().equals("descriptor")) {
			elements.add(root);
		} else if (root.getTagName().equals("descriptors")) {
			NodeList list = root.getElementsByTagName("descriptor");
			for (int i = 0; i < list.getLength(); i++)
				elements.add((Element) list.item(i));
		} else {
			throw new DescriptorParsingException(name + ": root element must be <descriptor> or <descriptors>.");
		}
		List<CloudDescriptor> descriptors = new ArrayList<>();
		for (Element element : elements) {
			String firmware = element.getAttribute("firmware").trim();
			String hardware = element.getAttribute("hardware").trim();
			if (!firmware.matches(HEX) || !hardware.matches(HEX))
				throw new DescriptorParsingException(name + ": descriptor needs hex 'firmware' and 'hardware' attributes.");
			List<DescriptorSetting> settings = new ArrayList<>();
			NodeList list = element.getElementsByTagName("setting");
			for (int i = 0; i < list.getLength(); i++) {
				Element setting = (Element) list.item(i);
				String at = setting.getAttribute("at").trim();
				if (at.length() != 2) {
					if (strict)
						throw new DescriptorParsingException(name + ": setting without a two-character 'at' attribute.");
					continue;
				}
				settings.add(new DescriptorSetting(at, setting.getAttribute("name"), setting.getAttribute("group"),
						Boolean.parseBoolean(setting.getAttribute("state"))));
			}
			// The hardware version is kept as the firmware definitions write it (0x1A).
			descriptors.add(new CloudDescriptor(firmware.replaceFirst("^0[xX]", ""),
					"0x" + hardware.replaceFirst("^0[xX]", "").toUpperCase(), settings));
		}
		return descriptors;
	}

	private static List<File> listFiles(File directory) {
		List<File> files = new ArrayList<>();
		if (directory == null || !directory.exists())
			return files;
		if (directory.isFile()) {
			files.add(directory);
			return files;
		}
		File[] children = directory.listFiles();
		if (children == null)
			return files;
		java.util.Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory())
				files.addAll(listFiles(child));
			else if (child.getName().toLowerCase().endsWith(".xml"))
				files.add(child);
		}
		return files;
	}
}
