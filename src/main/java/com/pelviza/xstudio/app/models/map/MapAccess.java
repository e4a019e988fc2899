/*
 * Enumerates two ways of loading the maps JavaScript API, each with a numeric ID, a description
 * read from the add-on's resource bundle, the script URL, and a language and region code. get(int)
 * turns a stored ID back into a constant by scanning all values and falls back to GLOBAL for any
 * ID it does not know.
 */
package com.pelviza.xstudio.app.models.map;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

public enum MapAccess {

	GLOBAL(
			0,
			XStudioAddon.getBundle().getString("map.access.global"),
			"https://maps.googleapis.com/maps/api/js",	//$NON-NLS-1$
			"en",	//$NON-NLS-1$
			"US"),	//$NON-NLS-1$
	CHINA(
			1,
			XStudioAddon.getBundle().getString("map.access.china"),
			"https://ditu.google.com/maps/api/js",	//$NON-NLS-1$
			"zh",	//$NON-NLS-1$
			"CN");	//$NON-NLS-1$

	private int id;
	private String description;
	private String url;
	private String language;
	private String region;

	private static HashMap<Integer, MapAccess> lookupTable = new HashMap<>();
	static {
		for (MapAccess access : MapAccess.values())
			lookupTable.put(access.getID(), access);
	}

	/**
	 * Constructor.
	 *
	 * @param id
	 * @param description
	 * @param url
	 * @param language
	 * @param region
	 */
	private MapAccess(int id, String description, String url, String language, String region) {
		this.id = id;
		this.description = description;
		this.url = url;
		this.language = language;
		this.region = region;
	}

	public int getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getLanguage() {
		return language;
	}

	public String getRegion() {
		return region;
	}

	/**
	 * Example: get(1) returns CHINA, while get(2) or get(-1) returns GLOBAL instead of null.
	 */
	public static MapAccess get(int id) {
		for (MapAccess access : MapAccess.values())
			if (access.getID() == id)
				return access;
		return GLOBAL;
	}

}
