package com.pelviza.xstudio.app.models.console;

/**
 * Interface for listeners of the console add packet actions.
 * 
 *
 */
public interface IConsoleAddPacketListener {
	/**
	 * Invoked when the data packet with the provided name was 
	 * validated.
	 * 
	 * @param dataPacket The data packet name validated.
	 */
	public void dataPacketValidated(String dataPacket);
	
	/**
	 * Enables/Disables the add controls.
	 * 
	 * @param enable {@code true} if controls enable. 
	 * 				 {@code false} otherwise.
	 */
	public void enableAddControls(boolean enable);
}
