package com.pelviza.xstudio.app.view.device.console;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.console.ConsoleDataPacket;
import com.pelviza.xstudio.app.models.console.IConsoleAddPacketListener;
import com.pelviza.xstudio.app.models.framesgenerator.IFramesGeneratorListener;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.TextUtils;
import com.pelviza.xstudio.app.view.tools.framesgenerator.FramesGeneratorController;

import java.io.IOException;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Dialog controller for adding or editing a console data packet, entered either as raw HEX/ASCII
 * or through the embedded frames generator.
 */
public class AddPacketController implements IFramesGeneratorListener {

	// Constants.

	// FXML locations.
	private static final String FXML_FRAMES_GENERATOR = "/com/pelviza/xstudio/app/view/tools/framesgenerator/FramesGeneratorLayout.fxml";

	private static final String CLASS_LABEL_ERROR = "label-error";
	private static final String CLASS_CONTROL_ERROR = "control-error";

	private static final int DATA_PACKET_TAB_MIN_HEIGHT = 150;

	// Variables.
	@FXML
	private VBox framesGeneratorBox;
	@FXML
	private Label statusLabel;
	@FXML
	private ImageView statusImageView;
	@FXML
	private TextField packetNameTextField;
	@FXML
	private TextArea hexTextArea;
	@FXML
	private TextArea asciiTextArea;
	@FXML
	private TabPane dataPacketTabPane;
	@FXML
	private ToggleButton createPacketToggleButton;
	@FXML
	private HBox createPacketBox;

	private ConsoleDataPacket initialDataPacket;
	
	private FramesGeneratorController framesGeneratorControl;
	private Node framesGeneratorNode;
	
	private boolean generateAPIFrame = false;
	private boolean settingText = false;
	private boolean formattingText = false;

	private IConsoleAddPacketListener addPacketListener;

	private String dataPacketName = "";
	private String[] dataPacketNames = new String[0];
	private int nameIndex;

	/**
	 * Also bound to managed, so the hidden create box takes no layout space.
	 */
	private BooleanProperty canCreatePacketProperty = new SimpleBooleanProperty(false); 

	private XBeeDevice xbeeDevice;

	/**
	 * Initializes the view elements.
	 */
	@FXML
	private void initialize() {
		// Hide the frames generator box by default.
		framesGeneratorBox.setOpacity(0);
		// Starts collapsed, transparent and ignoring the mouse. The toggle animation reverses
		// these values.
		framesGeneratorBox.setMaxHeight(0);
		framesGeneratorBox.setMouseTransparent(true);
		framesGeneratorBox.prefWidthProperty().bind(packetNameTextField.widthProperty());

		packetNameTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			dataPacketName = packetNameTextField.getText();
			validateDialog();
		});

		hexTextArea.textProperty().addListener((observable, oldValue, newValue) -> {
			if (formattingText || settingText)
				return;

			formattingText = true;

			// Formatting is deferred until the current change event completes. formattingText
			// ignores the edit formatText makes, and settingText stops the ASCII update from
			// echoing back into HEX.
			Platform.runLater(() -> {
				TextUtils.formatText(hexTextArea);

				formattingText = false;

				settingText = true;
				
				// Control characters other than CR, LF and tab are stripped so bytes with no
				// printable form do not corrupt the ASCII view.
				asciiTextArea.setText(TextUtils.hexStringToASCIIString(hexTextArea.getText()).replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", ""));
				asciiTextArea.selectRange(asciiTextArea.getText().length(), asciiTextArea.getText().length());

				settingText = false;

				validateDialog();
			});
		});

		asciiTextArea.textProperty().addListener((observable, oldValue, newValue) -> {
			if (settingText)
				return;

			settingText = true;

			// settingText is raised before deferring. Edits made while the update is pending are
			// ignored, but the deferred code reads the latest ASCII text. The HEX listener also
			// skips this write, so no reformatting is triggered.
			Platform.runLater(() -> {
				hexTextArea.setText(TextUtils.asciiStringToHexString(asciiTextArea.getText()));
				hexTextArea.selectRange(hexTextArea.getText().length(), hexTextArea.getText().length());

				settingText = false;

				validateDialog();
			});
		});
		
		createPacketBox.visibleProperty().bind(canCreatePacketProperty);
		createPacketBox.managedProperty().bind(canCreatePacketProperty);
	}

	/**
	 * Handles the frames generator toggle button action.
	 */
	@FXML
	private void handleToggleFramesGenerator() {

		// Disable user controls.
		addPacketListener.enableAddControls(false);

		// Change toggle button label
		createPacketToggleButton.setText(generateAPIFrame 
				? XStudioAddon.getBundle().getString("console.send.add.create_api")
				: XStudioAddon.getBundle().getString("console.send.add.no_create_api"));
		
		// The key values use the flag's value before the toggle, because the flag only flips when
		// the animation finishes. When false, the generator expands to an unbounded max height and
		// the data tabs collapse to height 0.
		KeyValue maxHeightKeyValue = generateAPIFrame
				? new KeyValue(framesGeneratorBox.maxHeightProperty(), 0) 
				: new KeyValue(framesGeneratorBox.maxHeightProperty(), Integer.MAX_VALUE);

		KeyValue opacityKeyValue = generateAPIFrame 
				? new KeyValue(framesGeneratorBox.opacityProperty(), 0)
				: new KeyValue(framesGeneratorBox.opacityProperty(), 1);

		KeyValue dataPacketTabHeightKeyValue = generateAPIFrame
				? new KeyValue(dataPacketTabPane.prefHeightProperty(), DATA_PACKET_TAB_MIN_HEIGHT) 
				: new KeyValue(dataPacketTabPane.prefHeightProperty(), 0);

		KeyValue dataPacketTabOpacityKeyValue = generateAPIFrame 
				? new KeyValue(dataPacketTabPane.opacityProperty(), 1)
				: new KeyValue(dataPacketTabPane.opacityProperty(), 0);

		KeyFrame keyFrame = new KeyFrame(Duration.millis(200), maxHeightKeyValue, opacityKeyValue, dataPacketTabHeightKeyValue, dataPacketTabOpacityKeyValue);
		Timeline timeline = new Timeline(keyFrame);
		timeline.setOnFinished((event) -> {
			// Set disable state.
			generateAPIFrame = !generateAPIFrame;

			framesGeneratorBox.setMouseTransparent(!generateAPIFrame);
			dataPacketTabPane.setMouseTransparent(generateAPIFrame);

			addPacketListener.enableAddControls(true);
			createPacketToggleButton.setSelected(generateAPIFrame);

			// Leaving generator mode copies the generated frame into HEX, only when it is
			// non-empty. Entering it seeds the generator from the HEX text with spaces removed.
			if (!generateAPIFrame) {
				byte[] packet = framesGeneratorControl.getPacketByteArray();
				if (packet != null && packet.length > 0)
					hexTextArea.setText(HexUtils.prettyHexString(HexUtils.byteArrayToHexString(packet)));
			} else {
				framesGeneratorControl.initializeControl(new ConsoleDataPacket("", HexUtils.hexStringToByteArray(hexTextArea.getText().replace(" ", ""))).getXBeeAPIFrame(), xbeeDevice, true);
			}

			validateDialog();
		});

		timeline.play();
	}

	/**
	 * Any change in the generator re-runs the full dialog validation; the generator's own result
	 * is not used.
	 */
	@Override
	public void fieldsValidated(boolean result) {
		validateDialog();
	}

	/**
	 * Initializes the dialog elements with the given information.
	 * 
	 * @param xbeeDevice The XBee device in which the data packet will be added.
	 * @param dataPacketNames The currently available data packet names.
	 * @param initialDataPacket The initial data packet, or null.
	 * @param nameIndex The name index required to set the default data packet name.
	 */
	public void initializeDialog(XBeeDevice xbeeDevice, String[] dataPacketNames, ConsoleDataPacket initialDataPacket, int nameIndex) {
		this.dataPacketNames = dataPacketNames;
		this.initialDataPacket = initialDataPacket;
		this.nameIndex = nameIndex;
		this.xbeeDevice = xbeeDevice;

		// Packet creation through the frames generator is offered when there is no device or the
		// device is not in AT mode.
		canCreatePacketProperty.set(xbeeDevice == null || xbeeDevice.getMode() != XBeeMode.AT);
		
		if (canCreatePacketProperty.get()) {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource(FXML_FRAMES_GENERATOR));
			loader.setResources(XStudioAddon.getBundle());
			try {
				framesGeneratorNode = loader.load();
				framesGeneratorControl = loader.getController();
				framesGeneratorControl.addFramesGeneratorListener(this);
				framesGeneratorControl.initializeControl(null, null, false);
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
			}
			framesGeneratorBox.getChildren().add(framesGeneratorNode);
			// Each initializeControl call replaces the previous one. The last call seeds the
			// generator from whatever HEX text is present.
			framesGeneratorControl.initializeControl(initialDataPacket != null ? initialDataPacket.getXBeeAPIFrame() : null, xbeeDevice, xbeeDevice != null);
			if (hexTextArea.getText() != null) 
				framesGeneratorControl.initializeControl(new ConsoleDataPacket("", HexUtils.hexStringToByteArray(hexTextArea.getText().replace(" ", ""))).getXBeeAPIFrame(), xbeeDevice, xbeeDevice != null);
		}
		
		// Tab 1 is selected when packet creation is available, otherwise tab 0.
		dataPacketTabPane.getSelectionModel().select(canCreatePacketProperty.get() ? 1 : 0);

		// The toggle's finish handler runs after the 200 ms animation. By then the HEX text set
		// below is in place, so the generator is seeded with the initial packet's bytes.
		if (initialDataPacket != null) {
			// Packet name.
			packetNameTextField.setText(initialDataPacket.getName());
			// Set API frame if needed.
			if (initialDataPacket.getXBeeAPIFrame() != null && canCreatePacketProperty.get()) 
				handleToggleFramesGenerator();
			// Data bytes.
			hexTextArea.setText(initialDataPacket.getHEX());			
		} else {
			// Default name.
			packetNameTextField.setText(XStudioAddon.getBundle().getString("console.send.add.name_prefix") + nameIndex);
		}

		// Focus is requested after the dialog has been laid out.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (canCreatePacketProperty.get())
					hexTextArea.requestFocus();
				else
					asciiTextArea.requestFocus();
			}
		});
	}

	/**
	 * Sets the listener for data packet events.
	 * 
	 * @param eventsListener The data packet event listener.
	 */
	public void setAddDataPacketListener(IConsoleAddPacketListener eventsListener) {
		addPacketListener = eventsListener;
	}

	/**
	 * Sets the data packet with the given information.
	 * 
	 * @param dataPacket The data packet to display, or null to clear the fields.
	 */
	public void setDataPacket(ConsoleDataPacket dataPacket) {
		packetNameTextField.setText(dataPacket!= null ? dataPacket.getName() : "");
		hexTextArea.setText(dataPacket != null ? dataPacket.getHEX() : "");
	}

	/**
	 * Validates the dialog's fields and displays the corresponding error
	 * description if necessary.
	 */
	private void validateDialog() {
		String message = null;

		if (dataPacketName.length() == 0 || dataPacketName.trim().equals("")) {
			message = XStudioAddon.getBundle().getString("console.send.add.status.error.empty_name");
			setErrorStyle(packetNameTextField, true);
			setErrorStyle(hexTextArea, false);
			setErrorStyle(asciiTextArea, false);
			sendDataPacketValidated(message);
			return;
		}

		// Check if the name is already in use.
		boolean found = false;
		// When editing, the packet's own current name is not counted as a duplicate.
		if (initialDataPacket != null) {
			for (String name: dataPacketNames) {
				// Do not count the current name.
				if (dataPacketName.equals(name) && !dataPacketName.equals(initialDataPacket.getName())) {
					found = true;
					break;
				}
			}
		} else {
			for (String name: dataPacketNames) {
				if (dataPacketName.equals(name)) {
					found = true;
					break;
				}
			}
		}

		setErrorStyle(packetNameTextField, false);
		if (found) {
			message = XStudioAddon.getBundle().getString("console.send.add.status.error.exists");
			setErrorStyle(packetNameTextField, true); 
			setErrorStyle(hexTextArea, false);
			setErrorStyle(asciiTextArea, false);
		} else {
			// In generator mode only the generated frame is checked; the HEX and ASCII contents
			// are ignored.
			if (generateAPIFrame) {
				// Validate the generated frame.
				if (framesGeneratorControl.getPacketByteArray().length == 0)  
					message = XStudioAddon.getBundle().getString("console.send.add.status.error.invalid_frame");
				setErrorStyle(packetNameTextField, false);
				setErrorStyle(hexTextArea, false);
				setErrorStyle(asciiTextArea, false);
			} else {
				if (hexTextArea.getText().trim().length() == 0) {
					message = XStudioAddon.getBundle().getString("console.send.add.status.error.empty_data");
					setErrorStyle(hexTextArea, true);
					setErrorStyle(asciiTextArea, true);
					setErrorStyle(packetNameTextField, false);
				} else {
					String text = hexTextArea.getText().trim();
					String[] bytes = text.split(" ");
					// Formatted HEX is space-separated byte pairs. A final one-character token
					// means an odd nibble count, e.g. "7E 00 0" ends in "0".
					if (bytes[bytes.length - 1].length() == 1) {
						message = XStudioAddon.getBundle().getString("console.send.add.status.error.incomplete_byte");
						setErrorStyle(hexTextArea, true);
						setErrorStyle(asciiTextArea, true);
					} 
					setErrorStyle(packetNameTextField, false);
				}
			}
		}
		if (message == null) {
			setErrorStyle(packetNameTextField, false);
			setErrorStyle(hexTextArea, false);
			setErrorStyle(asciiTextArea, false);
		}
		// A null message means the dialog is valid.
		sendDataPacketValidated(message);
	}

	/**
	 * Sends the info/validation message to the data packet listener.
	 * 
	 * @param message The message to send to the listener.
	 */
	private void sendDataPacketValidated(String message) {
		if (addPacketListener != null)
			addPacketListener.dataPacketValidated(message);
	}

	/**
	 * Returns whether the default name index should be incremented.
	 * 
	 * @return <code>true</code> if the default name index should be incremented,
	 *         <code>false</code> otherwise.
	 */
	public boolean shouldIncrementNameIndex() {
		// True only when the user kept the suggested default name, e.g. prefix plus index 3.
		if (dataPacketName.equals(XStudioAddon.getBundle().getString("console.send.add.name_prefix") + nameIndex))
			return true;
		return false;
	}

	/**
	 * Sets the given error description in the information label.
	 * 
	 * @param error The error description.
	 */
	public void setError(String error) {
		if (error != null) {
			statusLabel.setText(error);
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/error.png"));
			if (!statusLabel.getStyleClass().contains(CLASS_LABEL_ERROR)) {
				statusLabel.getStyleClass().add(CLASS_LABEL_ERROR);
			}
		} else {
			statusLabel.setText(XStudioAddon.getBundle().getString("console.send.add.status"));
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/info.png"));			
			if (statusLabel.getStyleClass().contains(CLASS_LABEL_ERROR)) {
				statusLabel.getStyleClass().remove(CLASS_LABEL_ERROR);
			}
			setErrorStyle(packetNameTextField, false);
			setErrorStyle(hexTextArea, false);
			setErrorStyle(asciiTextArea, false);
		}
	}

	/**
	 * Returns the data packet configured with the dialog information.
	 * 
	 * @return The new data packet or null if it is not valid.
	 */
	public ConsoleDataPacket getDataPacket() {
		byte[] bytes = null;
		if (generateAPIFrame) {
			bytes = framesGeneratorControl.getPacketByteArray();
		} else {
			// Spaces are removed before conversion, e.g. "7E 00 04" becomes "7E0004", which gives
			// 3 bytes.
			bytes = HexUtils.hexStringToByteArray(hexTextArea.getText().replace(" ", ""));
		}
		if (bytes == null)
			return null;

		// Return the data packet.
		return new ConsoleDataPacket(dataPacketName, bytes);
	}

	/**
	 * Sets or removes the error style of the given control
	 * 
	 * @param control The control to modify style
	 * @param error {@code true} for setting error style, {@code false}
	 *              for removing error style.
	 */
	public static void setErrorStyle(Node control, boolean error) {
		// Adds the error class at most once, and removes it only when present.
		if (error && !control.getStyleClass().contains(CLASS_CONTROL_ERROR))
			control.getStyleClass().add(CLASS_CONTROL_ERROR);
		else if (!error && control.getStyleClass().contains(CLASS_CONTROL_ERROR))
			control.getStyleClass().remove(CLASS_CONTROL_ERROR);
	}
}
