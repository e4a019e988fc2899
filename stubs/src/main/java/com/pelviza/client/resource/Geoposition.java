/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): the position a device
 * holds in its account.
 */
package com.pelviza.client.resource;

public class Geoposition {

	private final Double latitude;
	private final Double longitude;

	public Geoposition(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return latitude + ", " + longitude;
	}
}
