/*
 * Callback contract for a throughput run: start, each packet sent, each new record, errors and
 * finish.
 */
package com.pelviza.xstudio.app.view.device.throughput.models;

public interface IThroughputListener {
	
	public void packetSent();
	
	public void newRecordGenerated(ThroughputRecord throughputRecord);
	
	public void throughputError(String errorMsg);
	
	public void throughputStarted();
	
	public void throughputFinished();
}
