// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): the panel settings, read from
// a properties stream (missing keys keep their defaults):
//   vertex.allow-user-move (true), vertex.radius (15), vertex.width / vertex.height (2 x radius),
//   layout.repulsive-force (10000), layout.attraction-force (2), layout.attraction-scale (100).
package com.selrario.smartgraph.graphview;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SmartGraphProperties {

	private final Properties properties = new Properties();

	public SmartGraphProperties() {
	}

	/**
	 * Reads the settings from the given stream ({@code null}: defaults) and closes it.
	 */
	public SmartGraphProperties(InputStream inputStream) {
		if (inputStream == null)
			return;
		try (InputStream in = inputStream) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unreadable SmartGraph properties", e);
		}
	}

	public boolean getVertexAllowUserMove() {
		return Boolean.parseBoolean(properties.getProperty("vertex.allow-user-move", "true").trim());
	}

	public double getVertexRadius() {
		return getDouble("vertex.radius", 15);
	}

	public double getVertexWidth() {
		return getDouble("vertex.width", 2 * getVertexRadius());
	}

	public double getVertexHeight() {
		return getDouble("vertex.height", 2 * getVertexRadius());
	}

	public double getRepulsionForce() {
		return getDouble("layout.repulsive-force", 10000);
	}

	public double getAttractionForce() {
		return getDouble("layout.attraction-force", 2);
	}

	public double getAttractionScale() {
		return getDouble("layout.attraction-scale", 100);
	}

	private double getDouble(String key, double def) {
		String value = properties.getProperty(key);
		if (value == null)
			return def;
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
