/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): one entry of a module's file
 * system listing (file or directory, its absolute device path, size and secure flag).
 */
package com.pelviza.xctung.xbee.models;

public class FileSystemElement {

	private final String name;
	private final String path;
	private final long size;
	private final boolean directory;
	private final boolean secure;

	public FileSystemElement(String name, String path, long size, boolean directory, boolean secure) {
		this.name = name;
		this.path = path;
		this.size = size;
		this.directory = directory;
		this.secure = secure;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isSecure() {
		return secure;
	}

	@Override
	public String toString() {
		return path;
	}
}
