package com.pelviza.xstudio.app.view.tools.framesgenerator;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.framesgenerator.IFramesGeneratorListener;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.TextUtils;
import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.device.console.XBeePacketsViewerController;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * This class controls the Frames Generator Tool UI logic.
 */
public class FramesGeneratorToolController extends AbstractPageController implements IFramesGeneratorListener {
	
	// Constants.
	private static final String FXML_FRAMES_GENERATOR = "/com/pelviza/xstudio/app/view/tools/framesgenerator/FramesGeneratorLayout.fxml";
	private static final String FXML_FRAMES_VIEWER = "/com/pelviza/xstudio/app/view/device/console/XBeePacketsViewer.fxml";
	
	private static final String CLASS_LABEL_ERROR = "label-error";
	private static final String CLASS_CONTROL_ERROR = "control-error";
	
	// Variables.
	@FXML private ScrollPane framesGeneratorContainerPane;
	@FXML private ScrollPane framesViewerContainerPane;
	
	@FXML private VBox framesGeneratorContainerBox;
	@FXML private VBox frameContentBox;
	
	@FXML private ComboBox<XBeeMode> modeCombo;
	
	@FXML private Label statusLabel;
	@FXML private ImageView statusImageView;
	
	@FXML private TextArea packetTextArea;
	
	@FXML private ToggleButton encodeToggleButton;
	@FXML private ToggleButton decodeToggleButton;
	
	private FramesGeneratorController framesGeneratorController;
	private XBeePacketsViewerController packetsViewerController;
	
	private boolean framesGeneratorDisplayed = false;
	
	private boolean formattingText = false;
	private boolean expandingCollapsingControl = false;
	private boolean togglingControl = false;

	/**
	 * Initializes the controls and properties required for this controller.
	 */
	@FXML
	private void initialize() {
		// Load the packets viewer.
		FXMLLoader framesViewerLoader = new FXMLLoader(getClass().getResource(FXML_FRAMES_VIEWER));
		framesViewerLoader.setResources(XStudioAddon.getBundle());
		Node framesViewerPane = null;
		try {
			framesViewerPane = framesViewerLoader.load();
			packetsViewerController = framesViewerLoader.getController();
			// Add the viewer to the container.
			framesViewerContainerPane.setContent(framesViewerPane);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Load the frames generator.
		FXMLLoader framesGeneratorLoader = new FXMLLoader(getClass().getResource(FXML_FRAMES_GENERATOR));
		framesGeneratorLoader.setResources(XStudioAddon.getBundle());
		Node framesGeneratorPane = null;
		try {
			framesGeneratorPane = framesGeneratorLoader.load();
			framesGeneratorController = framesGeneratorLoader.getController();
			framesGeneratorController.addFramesGeneratorListener(this);
			// Drawn on the JavaFX thread: this page loads on a worker thread, and the drawn settings regenerate the frame
			// later from the JavaFX thread (both threads changed the viewer's nodes at once).
			Platform.runLater(() -> framesGeneratorController.initializeControl(null, null, true));
			// Add the generator to the container.
			framesGeneratorContainerPane.setContent(framesGeneratorPane);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Initialize the mode combo.
		ObservableList<XBeeMode> availableModes = FXCollections.observableArrayList();
		availableModes.add(XBeeMode.API);
		availableModes.add(XBeeMode.API_ESCAPE);
		modeCombo.setItems(availableModes);
		modeCombo.getSelectionModel().select(XBeeMode.API);
		// Changing the mode re-parses the current raw text.
		modeCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> validatePacketContent());
		
		// Initialize the text area (raw frame).
		packetTextArea.setWrapText(true);
		// Formatting rewrites the text, which fires this listener again. The flag ignores those
		// nested changes, so each edit is formatted once. The rewrite is deferred with runLater so
		// it does not change the text while this change event is still being delivered.
		packetTextArea.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			// Check if already formatting the text area.
			if (formattingText)
				return;
			formattingText = true;
			// Format the text later from the UI thread.
			Platform.runLater(() -> {
				TextUtils.formatText(packetTextArea);
				formattingText = false;
				validatePacketContent();
			});
		});
		
		// Move the Generator container to the back and collapsed.
		framesGeneratorContainerBox.setOpacity(0);
		framesGeneratorContainerBox.toBack();
		framesGeneratorContainerBox.setDisable(true);
		encodeToggleButton.setSelected(false);
		decodeToggleButton.setSelected(true);
		
		// Each listener sets the other button, which fires the other listener. The shared
		// togglingControl flag stops that echo. Making the selected button mouse-transparent means
		// a click cannot deselect it, so exactly one of the pair stays selected.
		encodeToggleButton.selectedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
			if (togglingControl)
				return;
			togglingControl = true;
			decodeToggleButton.setSelected(!newValue.booleanValue());
			encodeToggleButton.setMouseTransparent(newValue.booleanValue());
			decodeToggleButton.setMouseTransparent(!newValue.booleanValue());
			if (newValue.booleanValue())
				handleToggleFramesGenerator();
			togglingControl = false;
		});
		
		decodeToggleButton.selectedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
			if (togglingControl)
				return;
			togglingControl = true;
			encodeToggleButton.setSelected(!newValue.booleanValue());
			decodeToggleButton.setMouseTransparent(newValue.booleanValue());
			encodeToggleButton.setMouseTransparent(!newValue.booleanValue());
			if (newValue.booleanValue())
				handleToggleFramesGenerator();
			togglingControl = false;
		});
		
		// The buttons start as decode-selected with the generator hidden. Firing encode selects
		// it, which deselects decode and runs the fade that shows the generator. The window
		// therefore opens in encode mode.
		encodeToggleButton.fire();
	}

	@Override
	public boolean canClose() {
		return true;
	}
	
	@Override
	public boolean showCloseMessage() {
		return false;
	}
	
	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	@Override
	public boolean stopDeviceProcess(String macAddress) {
		return true;
	}
	
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.FRAMES_GENERATOR;
	}
	
	/**
	 * The viewer is always cleared first. On valid fields, the generator's string is parsed with
	 * the generator's mode. A parse error is reported by parsetAPIPacket, and the viewer is then
	 * given a null packet.
	 */
	@Override
	public void fieldsValidated(boolean valid) {
		packetsViewerController.clearControl();
		if (valid) {
			setError(null);
			// Get the XBee packet.
			XBeePacket xbeePacket = parsetAPIPacket(framesGeneratorController.getPacketString(), framesGeneratorController.getMode());
			packetsViewerController.setXBeePacket(xbeePacket, framesGeneratorController.getMode());
		} else
			setError(XStudioAddon.getBundle().getString("framesgenerator.error.parameters"));
	}
	
	/**
	 * Action performed when the encode/decode toggle button is activated.
	 */
	@FXML
	private void handleToggleFramesGenerator() {
		// Requests that arrive during the 200 ms fade are not run here; the finish handler starts
		// another fade if the selected button no longer matches. The flag is cleared only in the
		// timeline's finish handler.
		if (expandingCollapsingControl)
			return;
		expandingCollapsingControl = true;
		// This is a cross-fade. If the generator is shown, it fades to 0 and the raw-frame box
		// fades to 1; otherwise the reverse.
		final KeyValue kvF = framesGeneratorDisplayed ? new KeyValue(framesGeneratorContainerBox.opacityProperty(), 0)
				: new KeyValue(framesGeneratorContainerBox.opacityProperty(), 1);
		final KeyValue kvF2 = framesGeneratorDisplayed ? new KeyValue(frameContentBox.opacityProperty(), 1)
				: new KeyValue(frameContentBox.opacityProperty(), 0);
		
		Timeline timeline = new Timeline(
		    new KeyFrame(Duration.millis(200), kvF, kvF2));
		timeline.setOnFinished(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				expandingCollapsingControl = false;
				// framesGeneratorDisplayed flips only when the fade ends. While the fade runs, it
				// still describes the previous state.
				framesGeneratorDisplayed = !framesGeneratorDisplayed;
				// The hidden pane is sent to the back and disabled, so only the visible pane
				// receives input.
				framesGeneratorContainerPane.setMouseTransparent(!framesGeneratorDisplayed);
				if (!framesGeneratorDisplayed) {
					// Generate the frame from the text area.
					validatePacketContent();
					framesGeneratorContainerBox.toBack();
				} else {
					// Generate the frame from the generator.
					framesGeneratorController.generateFrame();
					frameContentBox.toBack();
				}
				frameContentBox.setDisable(framesGeneratorDisplayed);
				framesGeneratorContainerBox.setDisable(!framesGeneratorDisplayed);
				if (framesGeneratorDisplayed != encodeToggleButton.isSelected())
					handleToggleFramesGenerator();
			}
		});
		timeline.play();
	}
	
	/**
	 * Parses the given API packet string for the requested mode.
	 * 
	 * @param packetString The API raw packet string.
	 * @param mode The mode of the package string to parse (API, API Escape).
	 * 
	 * @return The XBee packet generated in the given API packet string, {@code null}
	 *         if the packet could not be generated with the given parameters.
	 * 
	 * @see #setError(String)
	 */
	private XBeePacket parsetAPIPacket(String packetString, XBeeMode mode) {
		if (mode == null)
			setError(XStudioAddon.getBundle().getString("framesgenerator.error.invalid_mode"));
		XBeePacket xbeePacket = null;
		
		String errorMessage = null;
		try {
			xbeePacket = XBeePacket.parsePacket(packetString, mode);
		} catch (XBeeException e) {
			// When parsing fails, the same text is tried in the other API mode. This only picks
			// the message: if the other mode parses, the user is told to switch. That second
			// packet is discarded and null is returned either way.
			XBeeMode newMode = XBeeMode.API_ESCAPE;
			if (mode == XBeeMode.API_ESCAPE)
				newMode = XBeeMode.API;
			// Check if it parsed in a different mode.
			try {
				XBeePacket.parsePacket(packetString, newMode);
				errorMessage = MessageFormat.format(XStudioAddon.getBundle().getString("framesgenerator.error.different_mode"),
						e.getMessage(), newMode.getName());
			} catch (XBeeException e2) {
				// The text fails in both modes, so the original mode's error is shown.
				errorMessage = e.getMessage();
			}
		}
		
		if (errorMessage != null)
			setError(errorMessage);
		
		return xbeePacket;
	}
	
	/**
	 * Updates the generator status label with the given error message.
	 * 
	 * @param error The status error message, {@code null} to reset the
	 *              default message.
	 */
	private void setError(String error) {
		if (error != null) {
			statusLabel.setText(error);
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/error.png"));
			// The contains checks keep the style class in the list at most once, so a single
			// remove clears it.
			if (!statusLabel.getStyleClass().contains(CLASS_LABEL_ERROR))
				statusLabel.getStyleClass().add(CLASS_LABEL_ERROR);
		} else {
			// A null error restores the default status text and the info icon.
			statusLabel.setText(XStudioAddon.getBundle().getString("console.send.add.status"));
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/info.png"));
			if (statusLabel.getStyleClass().contains(CLASS_LABEL_ERROR))
				statusLabel.getStyleClass().remove(CLASS_LABEL_ERROR);
		}
	}
	
	/**
	 * Validates the packet content of the text area.
	 */
	private void validatePacketContent() {
		packetsViewerController.clearControl();
		// Check the selected packet mode.
		if (modeCombo.getSelectionModel().getSelectedItem() == null) {
			setError(XStudioAddon.getBundle().getString("framesgenerator.error.invalid_mode"));
			setErrorStyle(modeCombo, true);
			return;
		}
		setErrorStyle(modeCombo, false);
		
		// Check the packet size.
		if (packetTextArea.getText().trim().length() == 0) {
			setError(XStudioAddon.getBundle().getString("framesgenerator.error.fill_raw_data"));
			setErrorStyle(packetTextArea, true);
			return;
		}
		setErrorStyle(packetTextArea, false);
		
		// Check the content of the raw field.
		String[] splitted = packetTextArea.getText().trim().split(" ");
		// Tokens are split on single spaces. A final token of one character is a half-entered
		// byte, as in "7E 00 0", and is rejected before parsing.
		if (splitted[splitted.length - 1].length() == 1) {
			setError(XStudioAddon.getBundle().getString("framesgenerator.setting.error.incomplete_last_byte"));
			setErrorStyle(packetTextArea, true);
			return;
		}
		setErrorStyle(packetTextArea, false);
		
		XBeePacket xbeePacket = parsetAPIPacket(packetTextArea.getText().trim(), modeCombo.getSelectionModel().getSelectedItem());
		// When the result is null, parsetAPIPacket has already set the error message.
		if (xbeePacket != null) {
			packetsViewerController.setXBeePacket(xbeePacket, modeCombo.getSelectionModel().getSelectedItem());
			// Clear any error.
			setError(null);
		}
	}
	
	/**
	 * Sets the error style to the given node.
	 * 
	 * @param node The node to set the error style to.
	 * @param error {@code true} to put the error style, {@code false} to remove it.
	 */
	public static void setErrorStyle(Node node, boolean error) {
		// The class is added or removed only when needed, so repeated calls with the same flag
		// change nothing.
		if (error && !node.getStyleClass().contains(CLASS_CONTROL_ERROR))
			node.getStyleClass().add(CLASS_CONTROL_ERROR);
		else if (!error && node.getStyleClass().contains(CLASS_CONTROL_ERROR))
			node.getStyleClass().remove(CLASS_CONTROL_ERROR);
	}
}
