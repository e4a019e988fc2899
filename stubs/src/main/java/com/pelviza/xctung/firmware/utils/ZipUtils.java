/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * ZIP helpers: list entry names, extract keeping folders, pack a folder.
 */
package com.pelviza.xctung.firmware.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	private static final Logger LOGGER = Logger.getLogger(ZipUtils.class.getName());

	private ZipUtils() {
	}

	/**
	 * @return The entry names of the archive, as stored (e.g. "network.xml").
	 */
	public static ArrayList<String> listZipFiles(File zip) throws IOException {
		ArrayList<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
				names.add(entries.nextElement().getName());
		}
		return names;
	}

	/**
	 * Extracts every entry under the folder, keeping the archive's folders. Errors are logged, not thrown.
	 */
	public static void unZip(File zip, File destination) {
		try {
			extract(zip, destination);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot extract " + zip + ": " + e.getMessage());
		}
	}

	/**
	 * Extracts every entry under the folder, keeping the archive's folders.
	 */
	public static void extract(File zip, File destination) throws IOException {
		destination.mkdirs();
		String root = destination.getCanonicalPath() + File.separator;
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destination, entry.getName());
				if (!target.getCanonicalPath().startsWith(root))
					throw new IOException("Entry outside the target folder: " + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				}
			}
		}
	}

	/**
	 * Adds a file, or a folder with everything in it, to the archive under the entry name.
	 */
	public static void addToZip(ZipOutputStream zip, File source, String entryName) throws IOException {
		if (source.isDirectory()) {
			File[] children = source.listFiles();
			if (children == null || children.length == 0) {
				zip.putNextEntry(new ZipEntry(entryName + "/"));
				zip.closeEntry();
				return;
			}
			for (File child : children)
				addToZip(zip, child, entryName + "/" + child.getName());
			return;
		}
		if (!source.isFile())
			throw new IOException("File not found: " + source.getPath());
		zip.putNextEntry(new ZipEntry(entryName));
		try (InputStream in = new FileInputStream(source)) {
			in.transferTo(zip);
		}
		zip.closeEntry();
	}

	/**
	 * Adds text as a file of the archive.
	 */
	public static void addToZip(ZipOutputStream zip, byte[] content, String entryName) throws IOException {
		zip.putNextEntry(new ZipEntry(entryName));
		zip.write(content);
		zip.closeEntry();
	}
}
