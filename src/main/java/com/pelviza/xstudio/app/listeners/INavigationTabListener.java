package com.pelviza.xstudio.app.listeners;

/**
 * Notified when its navigation tab becomes selected.
 */
public interface INavigationTabListener {

	/**
	 * Called when the navigation tab has been selected.
	 */
	public void navigationTabSelected();

}
