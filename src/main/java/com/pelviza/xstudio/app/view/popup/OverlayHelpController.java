package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.EventHandler;

/**
 * Base for help overlays that animate nodes between containers and remember, through the subclass,
 * whether help should appear again.
 */
public abstract class OverlayHelpController extends AbstractPopupController {

	// Constants.
	protected static final String STYLE_HIGHLIGHT = "help-highlight-box";
	protected static final int DURATION_TRANSLATE = 1000;
	protected static final int DURATION_PAUSE = 600;
	protected static final int DURATION_FADE = 500;

	// Variables.
	@FXML
	protected Label helpLabel;
	@FXML
	protected VBox helpVBox;
	@FXML
	protected GridPane overlayHelpGrid;
	@FXML
	protected CheckBox shouldDisplayCheckbox;
	@FXML
	protected AnchorPane helpPane;

	protected IEventBroker eventBroker;
	protected TabController tabController;
	private EventHandler startHelpHandler;

	// --------------------------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------------------------
	/**
	 * Initializes the controller class.
	 */
	public void init() {
		// Initialize the event broker.
		eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);

		// Set the initial help text.
		setHelpText(getInitHelpText());

		// Initialize the checkbox with the corresponding property value.
		shouldDisplayCheckbox.setSelected(shouldDisplayHelp());

		// Close the overlay when it is clicked.
		overlayContent.getGraphic().setOnMouseClicked(e -> {
			//Close popup
			closePopup();
			eventBroker.unsubscribe(startHelpHandler);

			// Writes the preference only when the checkbox differs from the stored value, so
			// closing without a change never calls setShouldDisplayHelp().
			if ((!shouldDisplayCheckbox.isSelected() && shouldDisplayHelp())
					|| (shouldDisplayCheckbox.isSelected() && !shouldDisplayHelp()))
				setShouldDisplayHelp(shouldDisplayCheckbox.isSelected());

			// The tab controller travels under "TAB" so only the matching tab reacts; send()
			// delivers synchronously, before this handler returns.
			HashMap<String, Object> data = new HashMap<>();
			data.put("TAB", tabController);
			eventBroker.send("CLEAR_HELP", data);
		});

		// Start help event handler, subscribed while the help is shown (see showHelp()).
		startHelpHandler = e -> {
			// Every overlay subscribes to the same topic, so this filter keeps animations to this
			// tab. setTabController() must have run before the first event, or this line throws.
			if (tabController.equals((TabController) e.getProperty("TAB")))
				animateNode((Node) e.getProperty("NODE"),
						(Node) e.getProperty("SRC_CONTAINER"),
						(Node) e.getProperty("DST_CONTAINER"));
		};
	}

	/**
	 * Shows the overlay help.
	 */
	public void showHelp() {
		// With help disabled, neither the popup nor the animation starts.
		if (this.shouldDisplayHelp()) {
			if (startHelpHandler != null) {
				eventBroker.unsubscribe(startHelpHandler);
				eventBroker.subscribe("START_HELP", startHelpHandler);
			}
			this.showPopup();
			this.startAnimation();
		}
	}

	/**
	 * Returns whether the popup should be shown.
	 * 
	 * @return {@code true} if popup should be shown, {@code false} otherwise.
	 */
	public abstract boolean shouldDisplayHelp();

	/**
	 * Sets whether the popup should be shown.
	 * 
	 * @param shouldDisplay - {@code true} if popup should be shown, {@code false}
	 *                      otherwise.
	 */
	public abstract void setShouldDisplayHelp(boolean shouldDisplay);

	/**
	 * Returns the initial help text used in the INFO label.
	 * 
	 * @return The initial help text.
	 */
	public abstract String getInitHelpText();

	/**
	 * Starts the help popup animation.
	 */
	public abstract void startAnimation();

	/**
	 * Starts a transition animation on the given node moving to the destination's
	 * node place.
	 * 
	 * @param node          The node with the animation.
	 * @param srcContainer  The container node where it was first place.
	 * @param destContainer The destination's node.
	 */
	public abstract void animateNode(Node node, Node srcContainer, Node destContainer);

	/**
	 * Restarts the animation.
	 */
	public abstract void restartTransition();

	@Override
	public void setNode(Node node) {
		helpPane.getChildren().add(node);
	}

	@Override
	public Node getNode() {
		return helpPane;
	}

	/**
	 * Sets the text for the help label.
	 * 
	 * @param text The help text.
	 */
	public void setHelpText(String text) {
		// Queued on the FX thread, so this may be called from any thread. A getHelpText() right
		// after it can still return the old text.
		Platform.runLater(() -> helpLabel.setText(text));
	}

	/**
	 * Returns the help label text.
	 * 
	 * @return The help text.
	 */
	public String getHelpText() {
		// Reflects setHelpText() only once its queued update has run.
		return helpLabel.getText();
	}

	/**
	 * Sets the tab controller associated with this help controller.
	 * 
	 * @param controller The tab controller.
	 */
	public void setTabController(TabController controller) {
		tabController = controller;
	}
}
