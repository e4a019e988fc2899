package com.pelviza.xstudio.app.view.device.spectrum.models;

/**
 * Notified with whichever channel the user just selected.
 */
public interface IChannelSelectionListener {
	
	/**
	 * Called when the channel selection changed.
	 * 
	 * @param channel The channel selected.
	 */
	public void channelSelected(Channel channel);

}
