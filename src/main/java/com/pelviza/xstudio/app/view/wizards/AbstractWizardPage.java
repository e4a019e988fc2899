package com.pelviza.xstudio.app.view.wizards;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.popup.IPopupController;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Base for FXML wizard pages. Subclasses supply the image, title, description, instructions and
 * content node.
 */
public abstract class AbstractWizardPage {
	
	
	// VARIABLES.
	protected IEventBroker eventBroker;
	
	private IPopupController popupController;

	@FXML
	protected Node root;

	
	// METHODS.
	
	/**
	 * Executed after all the FXML fields has been already injected.
	 *
	 * This is the java-controller entry point.
	 */
	@FXML
	public void initialize() {
		
		// Get the event broker.
		this.eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		
		// Limit the width of the root pane to the workspace width.
		if (this.root instanceof GridPane) {

			GridPane grid = (GridPane) this.root;
			// Keeps the page 160 px narrower than the workspace. For example, a 1000 px workspace
			// gives a max width of 840.
			grid.maxWidthProperty().bind(XStudioAddon.getWorkspaceController().getWorkspacePane().widthProperty().subtract(160));

			// Horizontal gap between 10 and 60 depending on the available width.
			grid.hgapProperty().bind(Bindings.createDoubleBinding(() -> {
				// With a 1000 px width and 4 children this gives 840 / 4 - 160 = 50. The binding
				// tracks only the workspace width, so a change in child count applies at the next
				// width change.
				Double columnGap = (XStudioAddon.getWorkspaceController().getWorkspacePane().widthProperty().get() - 160)/(double)grid.getChildren().size() - 160;
				// Clamps the gap to 10..60. Values at or below 10 give 10, and values above 60
				// give 60.
				if (columnGap <= 10) {
					return 10d;
				} else {
					return Math.min(60d, columnGap);
				}
			}, XStudioAddon.getWorkspaceController().getWorkspacePane().widthProperty()));

		} else if (this.root instanceof AnchorPane) {

			AnchorPane anchor = (AnchorPane) this.root;
			anchor.maxWidthProperty().bind(XStudioAddon.getWorkspaceController().getWorkspacePane().widthProperty().subtract(160));

		} else if (this.root instanceof VBox) {

			VBox vbox = (VBox) this.root;
			vbox.maxWidthProperty().bind(XStudioAddon.getWorkspaceController().getWorkspacePane().widthProperty().subtract(160));
			// Only VBox pages get the 15 px top padding.
			vbox.setPadding(new Insets(15, 0, 0, 0));
		}
	}

	/**
	 * Returns the popup controller parent.
	 * <p>
	 * This parent is normally an stack pane.
	 *
	 * @return The popup controller.
	 */
	public IPopupController getPopupController() {
		return popupController;
	}

	/**
	 * Sets the popup controller parent.
	 * <p>
	 * This parent is normally an stack pane.
	 *
	 * @param popupController The popup controller.
	 */
	public void setPopupController(final IPopupController popupController) {
		this.popupController = popupController;
	}

	/**
	 * Returns the wizard page image.
	 *
	 * @return The wizard page image.
	 */
	public abstract Image getImage();

	/**
	 * Returns the wizard page title.
	 *
	 * @return The wizard page title.
	 */
	public abstract String getTitle();

	/**
	 * Returns the wizard page description.
	 *
	 * @return The wizard page description.
	 */
	public abstract String getDescription();

	/**
	 * Returns the wizard page instructions.
	 *
	 * @return The wizard page instructions.
	 */
	public abstract String getInstructions();

	/**
	 * Returns the wizard page content.
	 *
	 * @return The wizard page content.
	 */
	public abstract Node getContent();
}
