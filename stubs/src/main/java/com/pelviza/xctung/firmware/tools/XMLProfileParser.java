/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Reads a profile description (profile.xml, also the root of an .xpro archive). Format (our own):
 *
 * <profile version="1" firmware_file="xb3/zigbee_1012.xml" flash_action="DONT_FLASH|FLASH_ALWAYS|FLASH_DIFFERENT"
 *          reset_settings="false" format_filesystem="false">
 *   <description>text</description>
 *   <setting at="NI" custom_default="false"><value network="1">ROUTER</value></setting>
 *   <firmware_binary>radio_fw/xb3/image.gbl</firmware_binary>   <bootloader>radio_fw/xb3/boot.gbl</bootloader>
 *   <modem_firmware>...</modem_firmware>  <modem_bootloader>...</modem_bootloader>  <modem_version>...</modem_version>
 *   <filesystem path="filesystem"><secure_file>/flash/key.pem</secure_file></filesystem>
 *   <remote_filesystem path="remote_filesystem"/>
 *   <pre_script path="scripts/pre/run.sh" command="sh run.sh" timeout="30"/>   <post_script .../>
 * </profile>
 *
 * Paths are relative to the folder of profile.xml and are returned as absolute paths inside it.
 */
package com.pelviza.xctung.firmware.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;

public class XMLProfileParser {

	public static final String PROFILE_FILE_NAME = "profile.xml";

	private XMLProfileParser() {
	}

	public static XBeeProfile parseProfile(String filePath) throws ParsingException {
		File file = new File(filePath);
		XBeeProfile profile = readProfile(file, file.getAbsoluteFile().getParentFile());
		profile.setProfileFilePath(filePath);
		return profile;
	}

	/**
	 * Reads the profile description file; relative paths are resolved against {@code base}.
	 */
	static XBeeProfile readProfile(File file, File base) throws ParsingException {
		if (!file.isFile())
			throw new ParsingException("Profile not found: " + file.getPath());
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new ParsingException(file.getName() + ": " + e.getMessage(), e);
		}
		if (!"profile".equals(root.getTagName()) || root.getAttribute("firmware_file").isEmpty())
			throw new ParsingException(file.getName() + ": not a profile (a <profile firmware_file=...> is needed)");
		XBeeProfile profile = new XBeeProfile(root.getAttribute("firmware_file"));
		profile.setBaseFolder(base);
		try {
			if (root.hasAttribute("version"))
				profile.setProfileVersion(Integer.parseInt(root.getAttribute("version")));
			if (root.hasAttribute("flash_action"))
				profile.setFlashRadioFirmwareAction(FlashFirmwareAction.valueOf(root.getAttribute("flash_action")));
			for (Element setting : children(root, "setting")) {
				XBeeProfileSetting profileSetting = new XBeeProfileSetting(setting.getAttribute("at"),
						Boolean.parseBoolean(setting.getAttribute("custom_default")));
				for (Element value : children(setting, "value"))
					profileSetting.setValue(value.getTextContent(), value.hasAttribute("network")
							? Integer.parseInt(value.getAttribute("network")) : 1);
				profile.addATSetting(profileSetting);
			}
		} catch (IllegalArgumentException e) {
			throw new ParsingException(file.getName() + ": " + e.getMessage(), e);
		}
		profile.setShouldResetSettings(Boolean.parseBoolean(root.getAttribute("reset_settings")));
		profile.setShouldFormatFileSystem(Boolean.parseBoolean(root.getAttribute("format_filesystem")));
		for (Element description : children(root, "description"))
			profile.setDescription(description.getTextContent());
		profile.setAttachedFirmwareBinariesPaths(paths(root, "firmware_binary", base));
		List<String> bootloader = paths(root, "bootloader", base);
		if (!bootloader.isEmpty())
			profile.setAttachedBootloaderPath(bootloader.get(0));
		profile.setAttachedModemFirmwarePaths(new ArrayList<>(paths(root, "modem_firmware", base)));
		profile.setAttachedModemBootloaderPaths(new ArrayList<>(paths(root, "modem_bootloader", base)));
		for (Element modem : children(root, "modem_version"))
			profile.setModemVersionName(modem.getTextContent().trim());
		for (Element fs : children(root, "filesystem")) {
			profile.setAttachedFileSystemPath(resolve(base, fs.getAttribute("path")));
			List<String> secure = new ArrayList<>();
			for (Element secureFile : children(fs, "secure_file"))
				secure.add(secureFile.getTextContent().trim());
			profile.setFileSystemSecureFiles(secure);
		}
		for (Element fs : children(root, "remote_filesystem"))
			profile.setAttachedRemoteFileSystemPath(resolve(base, fs.getAttribute("path")));
		for (Element script : children(root, "pre_script")) {
			profile.setAttachedPreScriptPath(resolve(base, script.getAttribute("path")));
			profile.setPreScriptCommand(emptyToNull(script.getAttribute("command")));
			profile.setPreScriptTimeout(emptyToNull(script.getAttribute("timeout")));
		}
		for (Element script : children(root, "post_script")) {
			profile.setAttachedPostScriptPath(resolve(base, script.getAttribute("path")));
			profile.setPostScriptCommand(emptyToNull(script.getAttribute("command")));
			profile.setPostScriptTimeout(emptyToNull(script.getAttribute("timeout")));
		}
		return profile;
	}

	private static List<String> paths(Element root, String tag, File base) {
		List<String> paths = new ArrayList<>();
		for (Element element : children(root, tag))
			paths.add(resolve(base, element.getTextContent().trim()));
		return paths;
	}

	private static String resolve(File base, String path) {
		if (path == null || path.isEmpty())
			return null;
		return new File(base, path).getPath().replace("\\", "/");
	}

	private static String emptyToNull(String text) {
		return text == null || text.isEmpty() ? null : text;
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && tag.equals(((Element) node).getTagName()))
				elements.add((Element) node);
		}
		return elements;
	}
}
