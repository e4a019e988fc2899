package com.pelviza.xstudio.app.view.device.spectrum.models;

/**
 * A Channel holds at most one such listener. Value changes arrive after the channel's statistics
 * are updated.
 */
public interface IChannelChangedListener {
	
	/**
	 * Called when the channel value changes.
	 * 
	 * @param channel The channel whose value changed.
	 */
	public void channelValueChanged(Channel channel);
	
	/**
	 * Called when the channel visibility changes.
	 * 
	 * @param channel The channel whose visibility changed.
	 * @param visible {@code true} to set the channel visible, {@code false} otherwise.
	 */
	public void channelVisibilityChanged(Channel channel, boolean visible);

}
