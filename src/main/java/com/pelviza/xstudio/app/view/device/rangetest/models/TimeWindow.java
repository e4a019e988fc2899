package com.pelviza.xstudio.app.view.device.rangetest.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

/**
 * This is an enumerable that contains the different time windows available for
 * the range test charts.
 * <p>
 * It also contains the time range and tick interval for each window.
 * <p>
 * Note that the time range is in milliseconds, hence the values used to setup
 * each window.
 */
public enum TimeWindow {
	/**
	 * MINUTE shows 60000 ms with a tick every 10000 ms, which gives 6 ticks. HOUR shows 3600000 ms
	 * with a tick every 300000 ms, which gives 12 ticks.
	 */
	MINUTE(XStudioAddon.getBundle().getString("rangetest.time_window.minute"), 1000 * 60, (1000 * 60) / 6),
	HOUR(XStudioAddon.getBundle().getString("rangetest.time_window.hour"), (1000 * 60) * 60, ((1000 * 60) * 60) / 12),
	/**
	 * MAX has a range of 0 because the chart never subtracts it. The chart keeps the lower bound
	 * at the session start instead.
	 */
	MAX(XStudioAddon.getBundle().getString("rangetest.time_window.max"), 0, (1000 * 60) / 6)
	;
	
	/**
	 * The name to be shown representing the time window.
	 */
	public String text;

	/**
	 * The range of the time window in milliseconds.
	 */
	public int range;

	/**
	 * The time unit of the ticks to show in the chart.
	 */
	public int tickUnit;

	/**
	 * Time window value constructor.
	 * 
	 * @param text     The name to be shown representing the time window.
	 * @param range    The range of the time window in milliseconds.
	 * @param tickUnit The time unit of the ticks to show in the chart.
	 */
	TimeWindow(String text, int range, int tickUnit) {
		this.text = text;
		this.range = range;
		this.tickUnit = tickUnit;
	}

	@Override
	public String toString() {
		return text;
	}
}
