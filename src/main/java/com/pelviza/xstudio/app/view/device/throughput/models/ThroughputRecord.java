/*
 * Holds one pair of instantaneous and average throughput values, as passed to newRecordGenerated;
 * the constructor takes the instantaneous value first.
 */
package com.pelviza.xstudio.app.view.device.throughput.models;

/**
 * Represents the record of the throughput process.
 */
public class ThroughputRecord {
	
	private float avgValue;
	private float instantValue;
	
	public ThroughputRecord(float instantValue, float avgValue) {
		this.avgValue = avgValue;
		this.instantValue = instantValue;
	}

	public float getInstantValue() {
		return instantValue;
	}

	public float getAvgValue() {
		return avgValue;
	}
}
