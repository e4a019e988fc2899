package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.popup.AbstractTabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;

import javafx.scene.Node;

/**
 * Abstract class representing a popup from which all views implementing a popup beahviour must extend.
 */
public abstract class AbstractPopupController {

	// Variables.
	protected AbstractTabPopup overlayContent;
	protected TabPopupType popupType;

	/**
	 * Sets the overlay popup content.
	 * 
	 * @param overlayContent The popup overlay.
	 */
	public void setOverlayContent(AbstractTabPopup overlayContent) {
		this.overlayContent = overlayContent;
	}

	/**
	 * Sets the popup type.
	 * 
	 * @param type The popup type.
	 */
	public void setPopupType(TabPopupType type) {
		// A null type is ignored, so the previously set type stays in place.
		if (type == null)
			return;

		popupType = type;
	}

	/**
	 * Returns the popup type.
	 * 
	 * @return The popup type.
	 */
	public TabPopupType getPopupType() {
		return popupType;
	}

	/**
	 * Sets the node the popup will display.
	 * 
	 * @param node The node to display.
	 */
	public abstract void setNode(Node node);

	/**
	 * Returns the node the popup is displaying.
	 * 
	 * @return The displaying node.
	 */
	public abstract Node getNode();

	/**
	 * Shows the popup.
	 */
	public void showPopup() {
		// Does nothing when there is no overlay or it is already shown; the show itself is posted
		// to the FX thread, so it may run after this returns.
		if (overlayContent != null && !overlayContent.isShown()) {
			XStudioAddon.runOnFxThread(() -> overlayContent.show());
		}
	}

	/**
	 * Closes the popup.
	 */
	public void closePopup() {
		if (overlayContent != null) {
			// Closing without a chosen button records CANCEL, so the result is never left null
			// after a close.
			if (overlayContent.resultProperty().get() == null)
				overlayContent.resultProperty().set(TabPopupButtonType.CANCEL);
			overlayContent.close();
		}
	}

}
