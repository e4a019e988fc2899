package com.pelviza.xstudio.app.models;

/**
 * A position on the map: the Y coordinate is the latitude and the X coordinate the longitude.
 */
public class Location {

	private final double posY;
	private final double posX;

	/**
	 * @param latitude The latitude (Y coordinate).
	 * @param longitude The longitude (X coordinate).
	 */
	public Location(double latitude, double longitude) {
		this.posY = latitude;
		this.posX = longitude;
	}

	/**
	 * @return The latitude.
	 */
	public double getPosY() {
		return posY;
	}

	/**
	 * @return The longitude.
	 */
	public double getPosX() {
		return posX;
	}
}
