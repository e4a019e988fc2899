package com.pelviza.xstudio.app.view.device.throughput;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.TextUtils;
import com.pelviza.xstudio.app.view.device.throughput.models.ThroughputSession;

import java.text.DecimalFormat;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.util.converter.NumberStringConverter;

public class ConfigureThroughputPayloadController {

	private static final int DEFUALT_PAYLOAD_SIZE_VALUE = 1000;
	private static final int MIN_PAYLOAD_SIZE = 1;
	private static final int MAX_PAYLOAD_SIZE = 1000000;

	private static final String STYLE_ERROR = "error";

	/*
	 * Payload types that can be selected with the radio buttons.
	 * 
	 * @see
	 * com.pelviza.xstudio.app.view.device.throughput.ConfigureThroughputPayloadController
	 * #getPayloadType()
	 * 
	 * @see
	 * com.pelviza.xstudio.app.view.device.throughput.ConfigureThroughputPayloadController
	 * #setPayloadType(PayloadType)
	 */
	enum PayloadType {
		MAXIMUM, RANDOM, CUSTOM;
	}

	@FXML
	private ImageView titleImageView;

	@FXML
	private Label titleLabel;

	@FXML
	private RadioButton maximumRadioButton;

	@FXML
	private RadioButton randomRadioButton;

	@FXML
	private TextField payloadSizeTextField;

	@FXML
	private RadioButton customRadioButton;

	@FXML
	private TabPane tabPane;

	@FXML
	private TextArea asciiTextArea;

	@FXML
	private TextArea hexTextArea;

	@FXML
	private Label remainingBytesLabel;

	// Class attributes.
	private boolean settingText = false;
	private boolean formattingText = false;
	private boolean useCluster12 = false;

	private byte[] payload;

	// Properties.
	private IntegerProperty payloadSizeValueProperty = new SimpleIntegerProperty(DEFUALT_PAYLOAD_SIZE_VALUE);

	private Integer payloadSizeLimit;

	private XBeeDevice device;
	private XBeeDevice remoteDevice;

	private Button okButton;

	/**
	 * Initializes the controller.
	 */
	@FXML
	private void initialize() {
		// Register toggle buttons change listener.
		ToggleGroup radioGroup = new ToggleGroup();
		radioGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			validateDialog();
		});
		maximumRadioButton.setToggleGroup(radioGroup);
		randomRadioButton.setToggleGroup(radioGroup);
		customRadioButton.setToggleGroup(radioGroup);

		// Set initial values.
		maximumRadioButton.setSelected(true);

		// Bind random payload size elements.
		payloadSizeTextField.disableProperty().bind(randomRadioButton.selectedProperty().not());

		// Bind data values.
		tabPane.disableProperty().bind(customRadioButton.selectedProperty().not());
		remainingBytesLabel.disableProperty().bind(customRadioButton.selectedProperty().not());

		// Bind payload text fields with payload size.
		payloadSizeTextField.textProperty().bindBidirectional(payloadSizeValueProperty, new NumberStringConverter(new DecimalFormat("#######")));
		// Writing clamped or previous text from inside this listener fires it again with that
		// text. Empty text is left as is, and validateDialog reports it.
		payloadSizeTextField.textProperty().addListener((prop, oldValue, newValue) -> {
			if (!newValue.isEmpty()) {
				try {
					int val = Integer.parseInt(newValue);
					if (val < MIN_PAYLOAD_SIZE)
						payloadSizeTextField.setText(String.valueOf(MIN_PAYLOAD_SIZE));
					// payloadSizeLimit stays null outside API mode, so the upper bound falls back
					// to MAX_PAYLOAD_SIZE.
					int maxVal = payloadSizeLimit != null ? payloadSizeLimit : MAX_PAYLOAD_SIZE;
					if (val > maxVal)
						payloadSizeTextField.setText(String.valueOf(maxVal));
				} catch (NumberFormatException e) {
					// Non-numeric input, or a number too large for an int, restores the previous
					// text.
					payloadSizeTextField.setText(oldValue);
				}
			}
			validateDialog();
		});

		// Register hex area change to format it and update ascii.
		hexTextArea.textProperty().addListener((prop, oldValue, newValue) -> {
			// formattingText keeps a second edit from queueing another format while one is
			// pending. The work runs later so the area is not rewritten inside its own change
			// event. settingText is raised before filling the ascii area so the ascii listener
			// ignores that change.
			if (!formattingText && !settingText) {
				formattingText = true;
				Platform.runLater(() -> {
					TextUtils.formatText(hexTextArea);
					formattingText = false;
					settingText = true;
					// Control characters other than CR, LF and tab are dropped from the ascii
					// view.
					asciiTextArea.setText(TextUtils.hexStringToASCIIString(hexTextArea.getText()).replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", ""));
					asciiTextArea.selectRange(asciiTextArea.getText().length(), asciiTextArea.getText().length());
					settingText = false;
					validateDialog();
				});
			}
		});

		// Register ascii area change to update hex.
		asciiTextArea.textProperty().addListener((prop, oldValue, newValue) -> {
			// This check, together with the settingText check in the hex listener, stops hex and
			// ascii updates from bouncing between the two areas forever.
			if (settingText)
				return;
			settingText = true;
			Platform.runLater(() -> {
				// The hex listener skips this change because settingText is still true.
				hexTextArea.setText(TextUtils.asciiStringToHexString(asciiTextArea.getText()));
				hexTextArea.selectRange(hexTextArea.getText().length(), hexTextArea.getText().length());
				settingText = false;
				validateDialog();
			});
		});
	}

	/**
	 * Sets the dispatcher XBee device.
	 * 
	 * @param device The dispatcher XBee device.
	 */
	public void setDevice(XBeeDevice device) {
		this.device = device;
		maximumRadioButton.setText(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.payload.protocol_maximum"),
				ThroughputSession.getHardcodedPayloadSize(device, remoteDevice, useCluster12)));
		// Only API mode gets a size limit. Other modes hide the maximum option and force a random
		// payload.
		if (device.getMode().isApi())
			payloadSizeLimit = new Integer(ThroughputSession.getHardcodedPayloadSize(device, useCluster12));
		else {
			maximumRadioButton.setVisible(false);
			maximumRadioButton.setManaged(false);
			randomRadioButton.setSelected(true);
		}
		// Runs after payloadSizeLimit is set so the text listener clamps the default size against
		// the new limit.
		resetValues();
	}

	/**
	 * Sets the remote XBee device.
	 * 
	 * @param remoteDevice The remote XBee device.
	 */
	public void setRemoteDevice(XBeeDevice remoteDevice) {
		this.remoteDevice = remoteDevice;
		maximumRadioButton.setText(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.payload.protocol_maximum"),
				ThroughputSession.getHardcodedPayloadSize(device, remoteDevice, useCluster12)));
	}

	/**
	 * Sets whether the cluster 0x12 is used.
	 * 
	 * @param useCluster12 {@code true} if cluster 0x12 is used, {@code false}
	 *                         otherwise.
	 */
	public void setUseCluster12(boolean useCluster12) {
		this.useCluster12 = useCluster12;
		if (device != null) {
			if (device.getMode().isApi()) {
				payloadSizeLimit = new Integer(ThroughputSession.getHardcodedPayloadSize(device, useCluster12));
				// In API mode a stored payload longer than the new maximum is cut to its first
				// bytes. For example, 300 bytes with a maximum of 100 keeps bytes 0 to 99.
				int maxSize = ThroughputSession.getHardcodedPayloadSize(device, useCluster12);
				if (payload != null && payload.length > maxSize) {
					byte[] newPayload = new byte[maxSize];
					System.arraycopy(payload, 0, newPayload, 0, maxSize);
					setPayload(newPayload);
				}
			}
		}
	}

	/**
	 * Returns the selected payload type.
	 * 
	 * @return Selected payload type, {@code null} if there is no selection.
	 */
	public PayloadType getPayloadType() {
		if (maximumRadioButton.isSelected())
			return PayloadType.MAXIMUM;
		else if (randomRadioButton.isSelected())
			return PayloadType.RANDOM;
		else if (customRadioButton.isSelected())
			return PayloadType.CUSTOM;
		// Reached only when no radio button is selected.
		return null;
	}

	/**
	 * Selects one of the payload types.
	 * 
	 * @param payloadType Payload type to select.
	 */
	public void setPayloadType(PayloadType payloadType) {
		if (payloadType == null)
			return;
		switch (payloadType) {
		case MAXIMUM:
			maximumRadioButton.setSelected(true);
			break;
		case RANDOM:
			randomRadioButton.setSelected(true);
			break;
		case CUSTOM:
			customRadioButton.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the random payload size.
	 * 
	 * @return Payload size used to generate a random payload
	 */
	public int getRandomPayloadSize() {
		try {
			return Integer.parseInt(payloadSizeTextField.getText());
		} catch (NumberFormatException e) {
			// Empty or unparsable text falls back to the default size of 1000.
			return DEFUALT_PAYLOAD_SIZE_VALUE;
		}
	}

	/**
	 * Sets the random payload size.
	 * 
	 * @param payloadSize size used to generate a random payload
	 */
	public void setRandomPayloadSize(Integer payloadSize) {
		if (payloadSize != null)
			payloadSizeValueProperty.set(payloadSize);
	}

	/**
	 * Returns the custom payload introduced by the user.
	 * 
	 * @return Custom payload, {@code null} if no payload was introduced.
	 */
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Sets the custom payload introduced by the user.
	 * 
	 * @param payload Custom payload, {@code null} if no payload was introduced.
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
		if (payload != null) {
			byte[] pl = payload;
			asciiTextArea.setText(TextUtils.hexStringToASCIIString(HexUtils.byteArrayToHexString(payload)));
			hexTextArea.setText(HexUtils.prettyHexString(HexUtils.byteArrayToHexString(pl)));
			asciiTextArea.requestFocus();
		}
		validateDialog();
	}

	public void setOkButton(Button button) {
		this.okButton = button;
	}

	/**
	 * Validates the dialog.
	 */
	private void validateDialog() {
		// The device mode is needed for every check, so nothing is validated until a device is
		// set.
		if (device == null)
			return;

		String error = null;
		int maxPayloadSize = ThroughputSession.getHardcodedPayloadSize(device, remoteDevice, useCluster12);

		// Set hint text message.
		if (!device.getMode().isApi()) {
			// The byte count is the number of space-separated hex tokens, so "01 02 03" counts as
			// 3. Splitting an empty string still gives one token, hence the explicit zero below.
			int bytes = hexTextArea.getText().trim().split(" ").length;
			if (hexTextArea.getText().trim().length() == 0)
				bytes = 0;
			remainingBytesLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.payload.n_bytes"), bytes));
		} else {
			// For example, a maximum of 100 with 3 bytes entered gives remaining 97 and shows
			// "3/100". A negative remaining value turns the label to the error style.
			int remaining = maxPayloadSize;
			if (hexTextArea.getText().length() > 0)
				remaining -= hexTextArea.getText().trim().split(" ").length;
			remainingBytesLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.payload.n_bytes"),
					(maxPayloadSize - remaining) + "/" + maxPayloadSize));
			if (remaining < 0) {
				if (!remainingBytesLabel.getStyleClass().contains(STYLE_ERROR))
					remainingBytesLabel.getStyleClass().add(STYLE_ERROR);
			} else
				remainingBytesLabel.getStyleClass().remove(STYLE_ERROR);
		}

		// Validate contents.
		if (!customRadioButton.isSelected()) {
			if (payloadSizeTextField.getText().isEmpty())
				error = XStudioAddon.getBundle().getString("throughput.payload.error.payload_size_empty");
			else if (payloadSizeValueProperty.get() == 0)
				error = XStudioAddon.getBundle().getString("throughput.payload.error.payload_size_0");
		} else {
			if (hexTextArea.getText().trim().isEmpty())
				error = XStudioAddon.getBundle().getString("throughput.payload.error.data_empty");
			else {
				String[] bytes = hexTextArea.getText().trim().split(" ");
				// A one-digit last token, as in "01 0", is a byte still being typed.
				if (bytes[bytes.length - 1].length() == 1)
					error = XStudioAddon.getBundle().getString("throughput.payload.error.incomplete_last_byte");
				else {
					// The length limit applies only in API mode.
					if (bytes.length > maxPayloadSize && device.getMode().isApi()) {
						String formattedError = XStudioAddon.getBundle().getString("throughput.payload.error.data_too_long");
						error = MessageFormat.format(formattedError, maxPayloadSize);
					} else {
						// The payload is rebuilt only when the hex text is valid. Otherwise it
						// keeps its last value.
						payload = new byte[bytes.length];
						for (int i = 0; i < bytes.length; i++)
							payload[i] = (byte) (Integer.parseInt(bytes[i], 16) & 0xFF);
					}
				}
			}
		}

		// Apply changes.
		titleImageView.setImage(ImagesBundle
				.getImage(error != null ? "resources/graphics/obj16/error.png" : "resources/graphics/obj16/info.png"));
		titleLabel.setText(error != null ? error : XStudioAddon.getBundle().getString("throughput.payload.title"));

		// Set the style.
		if (error != null && !titleLabel.getStyleClass().contains(STYLE_ERROR))
			titleLabel.getStyleClass().add(STYLE_ERROR);
		else if (error == null)
			titleLabel.getStyleClass().remove(STYLE_ERROR);

		// The OK button is optional. When one is set, it stays disabled while any error is shown.
		if (okButton != null)
			okButton.setDisable(error != null);
	}

	/**
	 * Resets all input data and values to their default values.
	 */
	private void resetValues() {
		payload = null;
		payloadSizeValueProperty.set(getDefaultRandomPayloadSize(device, remoteDevice, useCluster12));
	}

	/**
	 * Returns the default payload type depending on the given XBee device.
	 * 
	 * @param device The XBee device to check.
	 * 
	 * @return The default payload type.
	 */
	public static PayloadType getDefaultPayloadType(XBeeDevice device) {
		return device.getMode().isApi() ? PayloadType.MAXIMUM : PayloadType.RANDOM;
	}

	/**
	 * Returns the default payload size used for the random payload depending on
	 * the given XBee device.
	 * 
	 * @param device       XBee device to check.
	 * @param remoteDevice The remote XBee device to check.
	 * @param useCluster12 {@code true} if cluster 0x12 is used, {@code false}
	 *                         otherwise.
	 * 
	 * @return The default payload size.
	 * 
	 * @see ThroughputSession#getHardcodedPayloadSize(XBeeDevice, XBeeDevice, boolean)
	 */
	public static int getDefaultRandomPayloadSize(XBeeDevice device, XBeeDevice remoteDevice, boolean useCluster12) {
		// Outside API mode the default random size is 1000. In API mode it is the size reported by
		// ThroughputSession for this device pair.
		return !device.getMode().isApi() ? DEFUALT_PAYLOAD_SIZE_VALUE : ThroughputSession.getHardcodedPayloadSize(device, remoteDevice, useCluster12);
	}
}
