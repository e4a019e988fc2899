/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Writes an .xpro profile archive (read back by ZIPProfileParser): profile.xml, the firmware definition and the radio
 * files under radio_fw/ (taken from the firmwares folder), the file-system folders and the scripts.
 */
package com.pelviza.xctung.firmware.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.utils.ZipUtils;

public class ZIPProfileWriter {

	private static final String RADIO = XBeeProfile.RADIO_FW_FOLDER + "/";

	private ZIPProfileWriter() {
	}

	/**
	 * @param firmwaresDir Folder the definition, image, bootloader and modem paths of the profile are relative to.
	 * @return {@code null} on success, otherwise the error text.
	 */
	public static String writeXPROProfile(XBeeProfile profile, File destination, String firmwaresDir) {
		File firmwares = new File(firmwaresDir);
		File tempFile = new File(destination.getPath() + ".part");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tempFile))) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("profile");
			document.appendChild(root);
			root.setAttribute("version", String.valueOf(profile.getProfileVersion()));
			root.setAttribute("firmware_file", profile.getFirmwareFile());
			root.setAttribute("flash_action", profile.getFlashRadioFirmwareAction().name());
			root.setAttribute("reset_settings", String.valueOf(profile.shouldResetSettings()));
			root.setAttribute("format_filesystem", String.valueOf(profile.shouldFormatFileSystem()));
			if (profile.getDescription() != null)
				add(document, root, "description", profile.getDescription());
			for (XBeeProfileSetting setting : profile.getATSettings()) {
				Element element = document.createElement("setting");
				element.setAttribute("at", setting.getATCommand());
				element.setAttribute("custom_default", String.valueOf(setting.isCustomDefault()));
				for (Map.Entry<Integer, String> value : setting.getValues().entrySet())
					add(document, element, "value", value.getValue() == null ? "" : value.getValue())
							.setAttribute("network", String.valueOf(value.getKey()));
				root.appendChild(element);
			}

			ZipUtils.addToZip(zip, new File(firmwares, profile.getFirmwareFile()), RADIO + profile.getFirmwareFile());
			for (String binary : profile.getAttachedFirmwareBinariesPaths())
				add(document, root, "firmware_binary", addRadioFile(zip, firmwares, binary));
			if (profile.hasBootloader())
				add(document, root, "bootloader", addRadioFile(zip, firmwares, profile.getAttachedBootloaderPath()));
			for (String modem : profile.getAttachedModemFirmwarePaths())
				add(document, root, "modem_firmware", addRadioFile(zip, firmwares, modem));
			for (String modem : profile.getAttachedModemBootloaderPaths())
				add(document, root, "modem_bootloader", addRadioFile(zip, firmwares, modem));
			if (profile.getModemVersionName() != null)
				add(document, root, "modem_version", profile.getModemVersionName());

			if (profile.hasFileSystem()) {
				ZipUtils.addToZip(zip, new File(profile.getAttachedFileSystemPath()), "filesystem");
				Element fs = add(document, root, "filesystem", null);
				fs.setAttribute("path", "filesystem");
				for (String secure : profile.getFileSystemSecureFiles())
					add(document, fs, "secure_file", secure);
			}
			if (profile.hasRemoteFileSystem()) {
				ZipUtils.addToZip(zip, new File(profile.getAttachedRemoteFileSystemPath()), "remote_filesystem");
				add(document, root, "remote_filesystem", null).setAttribute("path", "remote_filesystem");
			}
			addScript(zip, document, root, "pre_script", "scripts/pre", profile.getAttachedPreScriptPath(),
					profile.getPreScriptCommand(), profile.getPreScriptTimeout());
			addScript(zip, document, root, "post_script", "scripts/post", profile.getAttachedPostScriptPath(),
					profile.getPostScriptCommand(), profile.getPostScriptTimeout());

			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(xml));
			ZipUtils.addToZip(zip, xml.toByteArray(), XMLProfileParser.PROFILE_FILE_NAME);
		} catch (Exception e) {
			tempFile.delete();
			return "Cannot write the profile " + destination.getName() + ": " + e.getMessage();
		}
		destination.delete();
		if (!tempFile.renameTo(destination)) {
			tempFile.delete();
			return "Cannot write the profile " + destination.getPath();
		}
		return null;
	}

	/**
	 * Adds a file given relative to the firmwares folder (or absolute) under radio_fw/.
	 *
	 * @return Its path inside the archive.
	 */
	private static String addRadioFile(ZipOutputStream zip, File firmwares, String path) throws IOException {
		File file = new File(path);
		String relative = path.replace("\\", "/");
		if (!file.isAbsolute())
			file = new File(firmwares, path);
		else
			relative = file.getName();
		ZipUtils.addToZip(zip, file, RADIO + relative);
		return RADIO + relative;
	}

	private static void addScript(ZipOutputStream zip, Document document, Element root, String tag, String folder,
			String path, String command, String timeout) throws IOException {
		if (path == null && command == null)
			return;
		Element element = add(document, root, tag, null);
		if (path != null && !path.trim().isEmpty()) {
			File script = new File(path);
			String entry = folder + "/" + script.getName();
			ZipUtils.addToZip(zip, script, entry);
			element.setAttribute("path", entry);
		}
		if (command != null)
			element.setAttribute("command", command);
		if (timeout != null)
			element.setAttribute("timeout", timeout);
	}

	private static Element add(Document document, Element parent, String tag, String text) {
		Element element = document.createElement(tag);
		if (text != null)
			element.setTextContent(text);
		parent.appendChild(element);
		return element;
	}
}
