/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * A band of link quality (LQI for Zigbee, RSSI in dBm for DigiMesh) with the colour links in it are drawn with.
 */
package com.pelviza.xctung.network.core;

public class QualityRange {

	private final String name;
	private final int minimum;
	private final int maximum;
	private final int[] rgb;
	private final String units;
	private final int id;

	/**
	 * @param rgb Red, green and blue, 0 to 255 each.
	 * @param id Identifier of the band (0 when not needed).
	 */
	public QualityRange(String name, int minimum, int maximum, int[] rgb, String units, int id) {
		this.name = name;
		this.minimum = minimum;
		this.maximum = maximum;
		this.rgb = rgb == null ? new int[] {0, 0, 0} : rgb.clone();
		this.units = units;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getMinimum() {
		return minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	public int[] getRGB() {
		return rgb.clone();
	}

	public String getUnits() {
		return units;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return Whether the quality value lies in this band, limits included.
	 */
	public boolean contains(int value) {
		return value >= minimum && value <= maximum;
	}

	@Override
	public String toString() {
		return String.format("%s [%d, %d] %s", name, minimum, maximum, units);
	}
}
