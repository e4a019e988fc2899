package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.popup.OverlayHelpController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
* An overlay help popup whose content is loaded from a layout and that can show
* an animation node and a help text.
*/
public class TabOverlayHelp extends AbstractTabPopup {

	// Variables.
	private GridPane overlayHelpContent;
	/**
	 * Stays null if the layout fails to load. Every accessor below then does nothing, or returns
	 * null or false.
	 */
	private OverlayHelpController overlayHelpController;
	
	
	/**
	 * Constructor. Creates an instance of TabOverlayHelp using the layout at the given source as content.
	 * 
	 * @param popupController The popup controller.
	 * @param source The layout source path.
	 */
	public TabOverlayHelp(IPopupController popupController, String source) {
		// HELP is the popup type passed on to the overlay controller below.
		super(TabPopupType.HELP, popupController);
		
		// Initialize the overlay help content.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(source));
		loader.setResources(XStudioAddon.getBundle());
		try {
			// If loading fails, the constructor returns before the content is added to parentPane,
			// so the overlay shows no content.
			overlayHelpContent = loader.load();
			overlayHelpController = loader.getController();
			overlayHelpController.setOverlayContent(this);
			overlayHelpController.setTabController((TabController) popupController);
			overlayHelpController.init();	
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			return;
		}
		
		// Set popup type to overlay controller.
		overlayHelpController.setPopupType(popupType);
		
		// Add content to parent pane.
		parentPane.add(overlayHelpContent, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	
	/**
	 * Overridden as a no-op so no caller can disable closing this overlay.
	 */
	@Override
	public void setCloseEnabled(boolean enabled) {
		// Close is always enabled.
	}
	
	@Override
	public boolean isCloseEnabled() {
		return true;
	}
	
	/**
	 * Sets the animation node.
	 * 
	 * @param animationNode The animation node.
	 */
	public void setAnimationNode(Node animationNode) {
		// A null node is ignored, so an animation node that is already set is never cleared
		// through this method.
		if (overlayHelpController == null || animationNode == null)
			return;
		overlayHelpController.setNode(animationNode);
	}
	
	/**
	 * Returns the animation node.
	 * 
	 * @return The animation node or {@code null} if the animation node was not set 
	 *         yet via {@link #setAnimationNode(Node)}.
	 */
	public Node getAnimationNode() {
		if (overlayHelpController == null)
			return null;
		return overlayHelpController.getNode();
	}
	
	/**
	 * Sets the help text for this animation.
	 * 
	 * @param helpText The help text.
	 */
	public void setHelpText(String helpText) {
		// A null text is ignored and leaves any previous help text in place.
		if (overlayHelpController == null || helpText == null)
			return;
		overlayHelpController.setHelpText(helpText);
	}
	
	/**
	 * Returns the help text of this overlay.
	 * 
	 * @return The help text or {@code null} if not set yet.
	 */
	public String getHelpText() {
		if (overlayHelpController == null)
			return null;
		return overlayHelpController.getHelpText();
	}
	
	/**
	 * Checks if the help of this overlay popup must be displayed.
	 * 
	 * @return {@code true} if the help of this overlay popup must be displayed, {@code false} otherwise.
	 */
	public boolean shouldDisplayHelp() {
		if (overlayHelpController == null)
			return false;
		return overlayHelpController.shouldDisplayHelp();
	}
	
	/**
	 * Sets whether the help of this overlay popup must be displayed or not.
	 * 
	 * @param shouldDisplay {@code true} if the help of this overlay popup must be displayed, {@code false} otherwise.
	 */
	public void setShouldDisplayHelp(boolean shouldDisplay) {
		if (overlayHelpController == null)
			return;
		overlayHelpController.setShouldDisplayHelp(shouldDisplay);
	}

	/**
	 * Displays the help text of this overlay popup.
	 */
	public void showHelp() {
		if (overlayHelpController == null)
			return;
		overlayHelpController.showHelp();
	}
}
