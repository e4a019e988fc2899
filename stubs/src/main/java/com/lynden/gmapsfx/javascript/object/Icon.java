// Stand-in: marker icon options (google.maps.Icon literal) that the served GMapsFX 2.12.0 lacks.
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

public class Icon extends JavascriptObject {

	public Icon() {
		super(GMapObjectType.OBJECT);
	}

	/**
	 * Sets the URL of the icon image.
	 */
	public Icon url(String url) {
		setProperty("url", url);
		return this;
	}

	/**
	 * Sets the origin of the marker label relative to the top-left corner of the icon image.
	 */
	public Icon labelOrigin(GMapPoint origin) {
		setProperty("labelOrigin", origin);
		return this;
	}
}
