package com.pelviza.xstudio.app.view.wizards;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.popup.IPopupController;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Hosts a wizard page inside a stack pane. It fills the header labels and image, takes the page
 * content, and shows popups above it.
 */
public class WizardPageController implements EventHandler, IPopupController {

	// CONSTANTS.
	private static final String STYLE_DASHBOARD_BUTTON = "dashboard-button";
	private static final String STYLE_BUTTON = "button";
	
	private static final String ID_ROOT = "root";

	// VARIABLES.
	@FXML
	private StackPane wizardStackPane;

	@FXML
	private GridPane rootContainer;

	@FXML
	private ImageView mainImage;

	@FXML
	private Label titleLabel;

	@FXML
	private Label descriptionLabel;

	@FXML
	private Label instructionsLabel;

	protected IEventBroker eventBroker;

	// METHODS.

	/**
	 * Executed after all the FXML fields has been already injected.
	 *
	 * This is the java-controller entry point.
	 */
	@FXML
	public void initialize() {
		// Makes initialize run once, so a repeated call does not subscribe to WIZARD_ROOT again.
		if (eventBroker != null)
			return;

		// Get the event broker.
		this.eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);

		// Register to events.
		this.eventBroker.subscribe("WIZARD_ROOT", this);

		// Setup the instructions label.
		instructionsLabel.setVisible(false);
		// The label is unmanaged so it takes no layout space while hidden.
		instructionsLabel.setManaged(false);

		// Setup the image.
		ColorAdjust brightness = new ColorAdjust();
		// Brightness 1 is the top of the ColorAdjust range, so the image is drawn at full
		// brightness.
		brightness.setBrightness(1);
		mainImage.setEffect(brightness);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(final Event event) {
		switch (event.getTopic()) {
		// Any WIZARD_ROOT event drops every subscription of this controller, WIZARD_LOADED
		// included.
		case "WIZARD_ROOT":
			// Unsubscribe from all the events.
			eventBroker.unsubscribe(this);
			break;
		case "WIZARD_LOADED":
			// The event data must be a Bounds, or the cast throws ClassCastException.
			loadWizard((Bounds)event.getProperty(IEventBroker.DATA));
			break;
		default:
			break;
		}
	}

	/**
	 * Executed when the user clicks the back button.
	 */
	@FXML
	protected void handleBack() {
		// send delivers synchronously, so WIZARD_BACK handlers run before this controller
		// unsubscribes.
		eventBroker.send("WIZARD_BACK", null);
		eventBroker.unsubscribe(this);
	}

	/**
	 * initialize must run first, because eventBroker is set there. Children are hidden now so
	 * loadWizard can fade them in. Clearing the class list drops any classes set in FXML.
	 */
	public void setRoot(boolean isRoot) {
		if (isRoot) {
			// Subscribe to wizards loaded event.
			this.eventBroker.subscribe("WIZARD_LOADED", this);

			// Hide all the children elements (will be animated on load).
			hideChildren(rootContainer);

			// Set the wizard pane style.
			rootContainer.getStyleClass().clear();
			rootContainer.getStyleClass().add("wizard-pane");
		}
	}

	/**
	 * Sets the given image as the main wizard image.
	 *
	 * @param image The image for the wizard.
	 */
	public void setImage(Image image) {
		mainImage.setImage(image);
	}

	/**
	 * Sets the given string as the title of the wizard page.
	 *
	 * @param title The title of the wizard page.
	 */
	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	/**
	 * Sets the given string as the description of the wizard page.
	 *
	 * @param description The description of the wizard page.
	 */
	public void setDescription(String description) {
		descriptionLabel.setText(description);
	}

	/**
	 * Sets the given instructions.
	 *
	 * @param instructions The instructions that explains the page steps.
	 */
	public void setInstructions(String instructions) {
		instructionsLabel.setText(instructions);
	}

	/**
	 * Set the definite Node that is shown at the center of the wizard below the instructions.
	 *
	 * @param node The given node that is shown at the center of the wizard.
	 */
	public void setContent(Node node) {
		// Content goes in column 0, row 1 of rootContainer.
		GridPane.setConstraints(node, 0, 1);
		rootContainer.getChildren().add(node);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.popup.IPopupController#showPopup(javafx.scene.Node)
	 */
	@Override
	public void showPopup(Node node) {
		// Membership is checked on the caller's thread, but the add runs on the FX thread.
		if (!wizardStackPane.getChildren().contains(node))
			XStudioAddon.runOnFxThread(() -> wizardStackPane.getChildren().add(node));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.popup.IPopupController#closePopup(javafx.scene.Node)
	 */
	@Override
	public void closePopup(Node node) {
		if (wizardStackPane.getChildren().contains(node))
			XStudioAddon.runOnFxThread(() -> wizardStackPane.getChildren().remove(node));
	}

	// PRIVATE METHODS

	/**
	 * Loads the wizard by animating its entire content.
	 *
	 * @param workspaceBounds The wizard bounding size.
	 */
	private void loadWizard(Bounds workspaceBounds) {
		ParallelTransition transition = new ParallelTransition();
		// mainImage is faded on its own here and is skipped inside the container walk.
		createTransition(transition, mainImage, true);
		createTransition(transition, rootContainer, true);
		transition.play();
	}

	/**
	 * Hides all the given pane children.
	 *
	 * @param container The container whose children will be hidden.
	 */
	private void hideChildren(Pane container) {
		// A pane with id "root" is hidden as a whole. Other panes are searched recursively, so
		// only their leaf nodes get opacity 0.
		for (Node child : container.getChildren()) {
			if (child instanceof Pane) {
				// Search for sub-elements.
				if (ID_ROOT.equals(child.getId()))
					child.setOpacity(0);
				else
					hideChildren((Pane)child);
			} else {
				child.setOpacity(0);
			}
		}
	}

	/**
	 * Creates a transition for the sub-children of the given pane.
	 *
	 * @param container The parent container.
	 * @param show <code>true</code> to show the children elements, <code>false</code> to hide them.
	 */
	private void createTransition(ParallelTransition trans, Pane container, boolean show) {
		for (Node child : container.getChildren()) {
			// child is typed Node, so in the "root" branch the Node overload is picked and the
			// pane fades as one. The other branch recurses into the pane.
			if (child instanceof Pane) {
				// Root panes are faded as a whole.
				if (ID_ROOT.equals(child.getId()))
					createTransition(trans, child, show);
				else
					createTransition(trans, (Pane)child, show);
			} else if (child != mainImage) {
				createTransition(trans, child, show);
			}
		}
	}

	private void createTransition(ParallelTransition trans, Node node, boolean show) {
		FadeTransition transition = new FadeTransition();
		transition.setNode(node);
		transition.setDuration(Duration.millis(200));
		// No from value is set, so the fade starts from the current opacity, which is 0 after
		// hideChildren.
		transition.setToValue(show ? 1 : 0);

		transition.setOnFinished(event -> {
			// Rebuilds the class list as button then dashboard-button, dropping any other classes.
			if (show && node.getStyleClass().contains(STYLE_DASHBOARD_BUTTON)) {
				// Restore button style.
				node.getStyleClass().clear();
				node.getStyleClass().addAll(STYLE_BUTTON, STYLE_DASHBOARD_BUTTON);
			}
		});

		trans.getChildren().add(transition);
	}
}
