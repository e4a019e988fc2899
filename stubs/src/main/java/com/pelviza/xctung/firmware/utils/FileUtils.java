/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * File helpers: recursive delete.
 */
package com.pelviza.xctung.firmware.utils;

import java.io.File;

public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Deletes the file or folder with everything in it; silent if it is missing.
	 */
	public static void delete(File file) {
		if (file == null || !file.exists())
			return;
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
