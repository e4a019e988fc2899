package com.pelviza.xstudio.app.view.device.spectrum.models;

/**
 * ChannelSeries sends a value notification after every value or visibility change of a listed
 * channel.
 */
public interface IChannelsListListener {
	
	/**
	 * Called when the channels values changed.
	 */
	public void channelsValueChanged();
	
	/**
	 * Called when the channels index changed.
	 */
	public void channelsIndexChanged();

}
