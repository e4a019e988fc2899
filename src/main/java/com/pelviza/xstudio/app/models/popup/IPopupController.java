package com.pelviza.xstudio.app.models.popup;

import javafx.scene.Node;

/**
 * Host that adds and removes popup nodes. AbstractTabPopup passes its getGraphic node to both
 * methods.
 */
public interface IPopupController {

	/**
	 * Shows the given popup.
	 *
	 * @param node The popup node to be shown.
	 */
	public void showPopup(Node node);

	/**
	 * Closes the given popup.
	 *
	 * @param node The popup node to be closed.
	 */
	public void closePopup(Node node);

}
