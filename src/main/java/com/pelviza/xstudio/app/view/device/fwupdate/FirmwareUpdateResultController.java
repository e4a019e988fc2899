package com.pelviza.xstudio.app.view.device.fwupdate;

import com.pelviza.xstudio.app.models.XBeeProgressControl;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for the firmware update details screen.
 */
public class FirmwareUpdateResultController {

	// Constants.
	protected static final int WIDTH_DETAILS_COLLAPSED	= 50;
	protected static final int WIDTH_DETAILS_EXPANDED	= 370;
	protected static final int HEIGHT_EXPANDER			= 50;

	// Variables.
	@FXML protected SplitPane splitPane;
	@FXML protected VBox statusPane;
	@FXML protected StackPane detailsStackPane;
	@FXML protected HBox screenHBox;
	@FXML protected VBox detailsBox;
	@FXML private Label detailsLabel;
	@FXML protected ToggleButton lockScrollButton;
	@FXML protected ToggleButton expandDetailsButton;
	@FXML protected Button backButton;
	@FXML protected TextArea detailsTextArea;

	protected XBeeProgressControl progressControl;

	protected boolean isXBee;

	/**
	 * Constructor.
	 * 
	 * @param isXBee {@code true} if this is an XBee update, {@code false} otherwise.
	 */
	public FirmwareUpdateResultController(boolean isXBee) {
		this.isXBee = isXBee;
	}

	/**
	 * Initializes the controller.
	 */
	@FXML
	private void initialize() {

		this.progressControl = new XBeeProgressControl(isXBee);

		// Index 0 places the progress control before any children the FXML already put in the
		// status pane.
		statusPane.getChildren().add(0, this.progressControl);

		splitPane.getStyleClass().add("hide-splitter");

		// Deferred so the skin's divider nodes exist when looked up; run straight away, the lookup
		// can find none and the divider stays draggable.
		Platform.runLater(() -> {
			splitPane.lookupAll(".split-pane-divider").stream().forEach(div -> {
				// Mouse-transparent so it can't be dragged, and unmanaged so it takes no layout
				// space.
				div.setMouseTransparent(true);
				div.setManaged(false);
			});
		});

		// Min and max set to the same value pin the details pane at its collapsed width until the
		// first expand.
		detailsStackPane.setMinWidth(WIDTH_DETAILS_COLLAPSED);
		detailsStackPane.setMaxWidth(WIDTH_DETAILS_COLLAPSED);

		backButton.setDisable(true);

	}

	/**
	 * Handles the 'expand details' button click event.
	 */
	@FXML
	protected void handleExpandDetailsClicked() {

		expandDetailsButton.setSelected(!expandDetailsButton.isSelected());
		// The details label is shown only while collapsed.
		detailsLabel.setVisible(!expandDetailsButton.isSelected());

		// Read after the flip above, so it is the new state.
		boolean expand = expandDetailsButton.isSelected();

		// Expand or shrink the details section.
		new Timeline(
				new KeyFrame(
						Duration.millis(200),
						new KeyValue(detailsStackPane.minWidthProperty(), expand ? WIDTH_DETAILS_EXPANDED : WIDTH_DETAILS_COLLAPSED),
						new KeyValue(detailsStackPane.maxWidthProperty(), expand ? WIDTH_DETAILS_EXPANDED : WIDTH_DETAILS_COLLAPSED),
						new KeyValue(detailsBox.opacityProperty(), expand ? 1 : 0),
						new KeyValue(screenHBox.minHeightProperty(), expand ? HEIGHT_EXPANDER : detailsStackPane.heightProperty().get()),
						new KeyValue(screenHBox.maxHeightProperty(), expand ? HEIGHT_EXPANDER : detailsStackPane.heightProperty().get())
				)
		).play();

	}

	/**
	 * Retrieves the back button.
	 * 
	 * @return The back button.
	 */
	public Button getBackButton() {
		return this.backButton;
	}

	/**
	 * Retrieves the progress control of this firmware update control.
	 * 
	 * @return The progress control.
	 */
	public XBeeProgressControl getProgressControl() {
		return this.progressControl;
	}

	/**
	 * Sets the given content in the details text area.
	 * 
	 * @param details Content to add.
	 */
	public void setDetails(final String details) {
		this.detailsTextArea.setText(details);
	}

	/**
	 * Adds the given content to the details text area.
	 * <p>The content is added after the existing one.</p>
	 * 
	 * @param details Content to add.
	 * @see #setDetails(String)
	 */
	public void addDetails(final String details) {
		// With scroll lock on, the current position is kept; otherwise Double.MAX_VALUE pushes the
		// view to the end so new text stays visible.
		double currentScroll = lockScrollButton.isSelected() ? detailsTextArea.getScrollTop() : Double.MAX_VALUE;
		// The whole text is replaced on each call, so the cost grows with the log length.
		detailsTextArea.setText(detailsTextArea.getText() + details);
		detailsTextArea.setScrollTop(currentScroll);
	}
}
