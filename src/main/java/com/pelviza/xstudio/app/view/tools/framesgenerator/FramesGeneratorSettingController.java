package com.pelviza.xstudio.app.view.tools.framesgenerator;

import com.pelviza.efx.uicomponents.models.FormattedText;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import org.controlsfx.control.PopOver;

/**
 * Frames generator tool setting controller class.
 *
 */
public class FramesGeneratorSettingController {

	// Constants.
	private static final int POPOVER_MAX_WIDTH = 250;
	private static final int POPOVER_TAB_MAX_HEIGHT = 100;
	
	private static final String STYLE_CLASS_SETTING_ERROR = "setting-pane-error";
	private static final String STYLE_CLASS_POPOVER_ERROR = "setting-popover-error";
	private static final String STYLE_CLASS_TEXT_ERROR = "text-error";

	public static final String DEFAULT_STYLESHEET 	= "/css/default.css";
	
	private static final int POPOVER_OFFSET = -8;
	
	@FXML
	private GridPane 	settingPane;
	@FXML
	private Label 		nameLabel;
	@FXML
	private Label 		bytesLabel;
	@FXML
	private ImageView	statusImageView;
	
	// Variables.
	private FormattedText descriptionText;
	private PopOver popOver;
	
	private String description;
	
	/**
	 * Initializes the frames generator setting pane.
	 */
	@FXML
	private void initialize() {
		// Starts empty; setDescription fills it, and setError swaps in the error text.
		descriptionText = new FormattedText("");
		descriptionText.setMaxWidth(POPOVER_MAX_WIDTH);
		descriptionText.setPadding(new Insets(10));
		
		// A single popover is reused for every hover, and its content follows the current
		// description or error.
		popOver = new PopOver(descriptionText);
		popOver.setDetachable(false);
		popOver.setAnimated(false);
		popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
		popOver.setCornerRadius(0);
		popOver.setHeaderAlwaysVisible(false);
		// Lets the click that auto-hides the popover still reach the control underneath.
		popOver.setConsumeAutoHidingEvents(false);
		
		// Status.
		statusImageView.setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Do nothing if the popover is already showing.
				if (popOver.isShowing())
					return;
				
				popOver.show(statusImageView, POPOVER_OFFSET);
				// The popover skin node exists only after show, so the stylesheet can only be
				// attached here.
				Parent node = (Parent) popOver.getSkin().getNode();
				node.getStylesheets().add(
						getClass().getResource(DEFAULT_STYLESHEET).toExternalForm());
			}
		});
		
		statusImageView.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Mouse exit always hides the popover, so it is visible only while the cursor is
				// over the icon.
				popOver.hide();
			}
		});
		
		// Configure name label.
		nameLabel.prefWidthProperty().bind(settingPane.widthProperty()
										 .multiply(0.3)
										 .subtract(statusImageView.getImage().getWidth())
										 .subtract(20));
		// Hide bytes label.
		setBytesVisible(false);
	}
	
	/**
	 * Sets the frames generator setting name.
	 * 
	 * @param name	Frames generator setting name.
	 */
	public void setName(String name) {
		nameLabel.setText(name);
	}
	
	/**
	 * Sets the frames generator setting description.
	 * 
	 * @param description	Frames generator setting description.
	 */
	public void setDescription(String description) {
		// Turns "<br>", "<br/>" and spaced forms like "< br / >" into CRLF line breaks. This
		// stored copy is what setError(null) restores.
		this.description = description.replaceAll("< *br *\\/?>", "\r\n");
		descriptionText.setText(this.description);
	}
	
	/**
	 * Sets the frames generator setting control, which heavily depends on setting type.
	 * 
	 * @param node 	The frames generator setting control node.
	 */
	public void setSettingControl(Node node) {
		// A tab pane is taller than a single row, so it spans rows 0 and 1 of column 2. Other
		// controls take one cell.
		if (node instanceof TabPane)
			settingPane.add(node, 2, 0, 1, 2);
		else
			settingPane.add(node, 2, 0);
		
		GridPane.setHalignment(node, HPos.LEFT);
		GridPane.setValignment(node, VPos.CENTER);
		// Layout needed to calculate the node width and be able to set the size correctly.
		settingPane.layout();
		
		// Set proper width according to the node type.
		if (node instanceof Label) {
			((Label)node).prefWidthProperty()
						 .bind(settingPane.widthProperty().multiply(0.65));
		} else if (node instanceof ComboBox) {
			((ComboBox<?>)node).prefWidthProperty()
							   .bind(settingPane.widthProperty().multiply(0.65));
		} else if (node instanceof TextField) {
			((TextField)node).prefWidthProperty()
							 .bind(settingPane.widthProperty().multiply(0.65));
		} else if (node instanceof TabPane) {
			((TabPane)node).prefWidthProperty()
						   .bind(settingPane.widthProperty().multiply(0.65));
			((TabPane)node).setMaxHeight(POPOVER_TAB_MAX_HEIGHT);
			// With the taller tab pane, the icon and name are pinned to the top so they line up
			// with its first row.
			GridPane.setValignment(statusImageView, VPos.TOP);
			GridPane.setValignment(nameLabel, VPos.TOP);
		}
	}
	
	/**
	 * The label is also unmanaged when hidden, so it takes no layout space, and the pane is laid
	 * out again at once.
	 */
	public void setBytesVisible(boolean visible) {
		bytesLabel.setVisible(visible);
		bytesLabel.setManaged(visible);
		
		settingPane.layout();
	}
	
	public void setBytesText(String bytesText) {
		bytesLabel.setText(bytesText);
	}
	
	/**
	 * Sets this frames generator setting as error. If this differs from the current status (error or not), changes the
	 * description, style and popover of the error state.
	 * 
	 * @param errorDescription	The error description, {@code null} if there is no error.
	 */
	public void setError(String errorDescription) {
		// The contains checks matter because style class lists accept duplicates. A class added
		// twice would survive a single remove.
		if (errorDescription != null) {
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/error.png"));
			descriptionText.setText(errorDescription);
			if (!settingPane.getStyleClass().contains(STYLE_CLASS_SETTING_ERROR))
				settingPane.getStyleClass().add(STYLE_CLASS_SETTING_ERROR);
			if (!popOver.getStyleClass().contains(STYLE_CLASS_POPOVER_ERROR))
				popOver.getStyleClass().add(STYLE_CLASS_POPOVER_ERROR);
			if (!descriptionText.getStyleClass().contains(STYLE_CLASS_TEXT_ERROR))
				descriptionText.getStyleClass().add(STYLE_CLASS_TEXT_ERROR);
		} else {
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/info.png"));
			// Clearing the error shows the normal description again.
			descriptionText.setText(description);
			if (settingPane.getStyleClass().contains(STYLE_CLASS_SETTING_ERROR))
				settingPane.getStyleClass().remove(STYLE_CLASS_SETTING_ERROR);
			if (popOver.getStyleClass().contains(STYLE_CLASS_POPOVER_ERROR))
				popOver.getStyleClass().remove(STYLE_CLASS_POPOVER_ERROR);
			if (descriptionText.getStyleClass().contains(STYLE_CLASS_TEXT_ERROR))
				descriptionText.getStyleClass().remove(STYLE_CLASS_TEXT_ERROR);
		}
	}

}
