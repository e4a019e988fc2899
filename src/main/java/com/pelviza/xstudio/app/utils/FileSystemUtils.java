package com.pelviza.xstudio.app.utils;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.operations.AbstractFileSystemManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FileSystemUtils {
	
	/**
	 * Queries the Filesystem manager and parses the given information
	 * of the space across the filesystem.
	 * 
	 * @param fsMgr The filesystem manager to query the file system info.
	 * 
	 * @return An HashMap with the given information about the filesystem.
	 */
	public static HashMap<String, Long> parseFileSystemInfo(AbstractFileSystemManager fsMgr) {
		HashMap<String, Long> filesystemHashMap = new HashMap<>();
		String fsInfo = fsMgr.getInfo();
		if (fsInfo != null) {
			// Lines are split on carriage returns and each is expected to read "<number>
			// <keyword>". For example, "1024 free" stores free=1024.
			String[] infoData = fsInfo .split("\r");
			for (String strData : infoData) {
				try {
					// Keywords are checked in order, so a line containing both "free" and "used"
					// is stored only under "free". Unparsable lines are skipped, and absent keys
					// are missing from the map.
					if (strData.contains("free")) {
						Long freeSize = Long.parseLong(strData.split("free")[0].trim());
						filesystemHashMap.put("free", freeSize);
					} else if (strData.contains("total")) {
						Long totalSize = Long.parseLong(strData.split("total")[0].trim());
						filesystemHashMap.put("total", totalSize);
					} else if (strData.contains("bad")) {
						Long badSize = Long.parseLong(strData.split("bad")[0].trim());
						filesystemHashMap.put("bad", badSize);
					} else if (strData.contains("used")) {
						Long usedSize = Long.parseLong(strData.split("used")[0].trim());
						filesystemHashMap.put("used", usedSize);
					}
				} catch (Exception e) {
					// Avoid parsing exceptions for unknown data.
				}
			}
		}
		return filesystemHashMap;
	}

	/**
	 * Calculates the total length of the given files.
	 * 
	 * @param files The files to calculate their length.
	 * @param fsMgr The filesystem manager to query the file system info.
	 * 
	 * @return The total length of the given files.
	 */
	public static long getLength(List<?> files, AbstractFileSystemManager fsMgr) {
		long length = 0;
		// Items that are neither File nor FileSystemElement add 0.
		for (int i = 0; i < files.size(); i++) {
			length += getFileLength(files.get(i), fsMgr);
		}
		return length;
	}

	/**
	 * Queries the Filesystem manager for the size of a file in the filesystem.
	 * 
	 * @param obj The file to calculate its length.
	 * @param fsMgr The filesystem manager to query the file system info.
	 * 
	 * @return The length of the file.
	 */
	public static long getFileLength(Object obj, AbstractFileSystemManager fsMgr) {
		// If is a file, get its length.
		long length = 0;
		if(obj instanceof File) {
			File file = (File)obj;
			// If is a direcotry, search inside
			// the subdirectories for calculating
			// the length.
			if (file.isDirectory()) {
				// listFiles returns null for an unreadable directory, and then the directory
				// counts as 0.
				final File[] childs = file.listFiles();
				if (childs != null) {
					for (final File child : childs) {
						length += getFileLength(child, fsMgr);
					}
					return length;
				}
			} else {
				// Empty files count as 1 byte.
				length += file.length() > 0 ? file.length() : 1;
				return length;
			}
		}else if(obj instanceof FileSystemElement) {
			FileSystemElement file = (FileSystemElement)obj;
			// If is a direcotry, search inside
			// the subdirectories for calculating
			// the length.
			if(file.isDirectory()) {
				// The manager's current directory is changed to enter the folder. The ".." step
				// afterwards brings it back, so the recursion ends where it started.
				fsMgr.changeDirectory(file.getPath());
				List<FileSystemElement> childs = fsMgr.listDirectory();
				if (childs != null) {
					for (FileSystemElement child : childs) {
						// "." and ".." are skipped because descending into them would recurse
						// forever.
						if(!child.getName().equals(".") && !child.getName().equals("..")) {
							length += getFileLength(child, fsMgr);
						}
					}
				}
				fsMgr.changeDirectory("..");
			} else {
				length += file.getSize() > 0 ? file.getSize() : 1;
				return length;
			}
		}
		return length;
	}
	
	/**
	 * Return human readable FileSystem size
	 * @param bytes Size in bytes to convert
	 * @return Human readable string
	 */
	public static String getHumanReadableByteCount(long bytes) {
		int unit = 1024;
		if (bytes < unit) return bytes + " B";
		// The exponent is floor(log base 1024 of bytes). For example, 1536 gives 1 and "1.5 KB",
		// and 1048576 gives "1.0 MB". The decimal separator follows the default locale.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = String.valueOf("KMGTPE".charAt(exp-1));
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
