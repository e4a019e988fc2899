package com.pelviza.xstudio.app.models;

/**
 * Callback for components that have to wait until the map has finished initializing.
 */
public interface IMapListener {

	/**
	 * Notifies the listener that the map is initialized.
	 */
	public void mapInitialized();
}
