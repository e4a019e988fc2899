package com.pelviza.xstudio.app.view.device.spectrum.models;

/**
 * Progress of a spectrum analysis run: per-channel RSSI reads, the end of each sample scan, errors
 * and the finish.
 */
public interface ISpectrumAnalysisListener {
	
	/**
	 * Called when a channel RSSI value is read.
	 * 
	 * @param channelIndex The read channel index.
	 * @param rssi The RSSI value read.
	 */
	public void channelRSSIRead(int channelIndex, int rssi);
	
	/**
	 * Called when a new sample scan finishes.
	 */
	public void sampleRead();
	
	/**
	 * Called when the spectrum analysis process generated an error.
	 * 
	 * @param message The error message.
	 */
	public void spectrumAnalysisError(String message);
	
	/**
	 * Called when the spectrum analysis process finishes.
	 */
	public void spectrumAnalysisFinished();

}
