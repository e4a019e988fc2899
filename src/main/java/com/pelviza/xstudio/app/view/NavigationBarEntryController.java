package com.pelviza.xstudio.app.view;

import com.pelviza.xstudio.app.utils.ControlUtils;

import javafx.animation.FadeTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * </p>
 * Manages an entry of the navigation bar.
 * 
 */
public class NavigationBarEntryController {

	// CONSTANTS.

	// Entry type.
	public static final int TYPE_HOME = 0;
	/**
	 * setType must be called after the FXML is loaded, because it also sets the vertical grow and
	 * style class. Only the spacer grows, which pushes the collapser to the bottom of the bar.
	 */
	public static final int TYPE_WIZARD = 1;
	public static final int TYPE_SPACER = 2;
	public static final int TYPE_COLLAPSER = 3;

	private static final String STYLE_ENTRY = "navigation-entry"; //$NON-NLS-1$
	private static final String STYLE_ENTRY_SELECTED = "navigation-entry-selected"; //$NON-NLS-1$

	// VARIABLES.

	@FXML
	private GridPane containerPane;
	@FXML
	private Label entryLabel;
	@FXML
	private ImageView entryImageView;
	@FXML
	private HBox imageContainer;

	private String wizardURL;
	private int type;

	private boolean selected = false;

	// INITIALIZATION.

	/**
	 * Initializes the controller class. This is automatically called after the
	 * FXML file has been loaded.
	 */
	@FXML
	private void initialize() {
		// The label takes whatever width the icon leaves in the entry, and this follows the entry
		// as the bar widens.
		entryLabel.minWidthProperty().bind(containerPane.widthProperty().subtract(imageContainer.widthProperty()));
	}

	// METHODS

	/**
	 * Sets the entry icon with the given image.
	 * 
	 * @param icon The image to set.
	 */
	public void setIcon(Image icon) {
		entryImageView.setImage(icon);
	}

	/**
	 * Sets the label text.
	 * 
	 * @param text The text of the label.
	 */
	public void setLabel(String text) {
		entryLabel.setText(text);
	}

	/**
	 * Returns the entry type.
	 * 
	 * @return The entry type. Can be home, wizard, spacer or collapser. See
	 *         constants {@link NavigationBarEntryController#TYPE_COLLAPSER},
	 *         {@link NavigationBarEntryController#TYPE_HOME},
	 *         {@link NavigationBarEntryController#TYPE_WIZARD} and
	 *         {@link NavigationBarEntryController#TYPE_SPACER}.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the entry type.
	 * 
	 * @param type Whether the entry is home, wizard, spacer or collapser. See
	 *             constants
	 *             {@link NavigationBarEntryController#TYPE_COLLAPSER},
	 *             {@link NavigationBarEntryController#TYPE_HOME},
	 *             {@link NavigationBarEntryController#TYPE_WIZARD} and
	 *             {@link NavigationBarEntryController#TYPE_SPACER}.
	 */
	public void setType(int type) {
		this.type = type;
		// If the entry is a spacer, we must set the container grow to 'always' for it
		// to take all the space available between the top entries and the bottom
		// entries.
		if (type == TYPE_SPACER) {
			VBox.setVgrow(containerPane, Priority.ALWAYS);
			// Remove the style class if it contains it.
			if (containerPane.getStyleClass().contains(STYLE_ENTRY))
				containerPane.getStyleClass().remove(STYLE_ENTRY);
		} else {
			// Set the grow to never when another type of entry.
			VBox.setVgrow(containerPane, Priority.NEVER);
			// Add the style only if necessary.
			if (!containerPane.getStyleClass().contains(STYLE_ENTRY))
				containerPane.getStyleClass().add(STYLE_ENTRY);
		}
	}

	/**
	 * Returns the wizard associated with the entry.
	 * 
	 * @return The navigation bar entry wizard.
	 */
	public String getWizard() {
		return wizardURL;
	}

	/**
	 * Sets the wizard URL that is associated with the entry.
	 * 
	 * @param wizardURL The wizard URL to set.
	 */
	public void setWizard(String wizardURL) {
		this.wizardURL = wizardURL;
	}

	/**
	 * Sets this entry as selected or not.
	 * 
	 * @param selected Whether the entry is selected or not.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		// The selected style class is added at most once and removed only if present. The field
		// alone answers isSelected.
		if (selected && !containerPane.getStyleClass().contains(STYLE_ENTRY_SELECTED))
			containerPane.getStyleClass().add(STYLE_ENTRY_SELECTED);
		else if (!selected && containerPane.getStyleClass().contains(STYLE_ENTRY_SELECTED))
			containerPane.getStyleClass().remove(STYLE_ENTRY_SELECTED);
	}

	/**
	 * Returns whether the entry is selected or not.
	 * 
	 * @return Whether the entry is selected or not.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Returns the entry node.
	 * 
	 * @return The node of the element.
	 */
	public Pane getNode() {
		return containerPane;
	}

	/**
	 * Shows the entry label.
	 */
	public void showLabel() {
		setLabelVisible(true);
		ControlUtils.removePopOver(entryImageView);
	}

	/**
	 * Hides the entry label.
	 */
	public void hideLabel() {
		setLabelVisible(false);
		// The pop-over text is read at this call, so setLabel must run before hideLabel.
		ControlUtils.addPopOver(entryImageView, entryLabel.getText(), null);
	}

	/**
	 * Performs a fade transition to show or hide the entry node label.
	 * 
	 * @param show Whether to show or hide the label.
	 */
	private void setLabelVisible(boolean show) {
		// Perform a fade transition to show or hide the label.
		FadeTransition fadeTransition = new FadeTransition(Duration.millis(200), entryLabel);
		// Only the opacity changes, so a hidden label still keeps its layout space.
		fadeTransition.setToValue(show ? 1 : 0);
		fadeTransition.play();
	}
}
