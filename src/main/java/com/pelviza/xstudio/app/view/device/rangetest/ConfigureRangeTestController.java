package com.pelviza.xstudio.app.view.device.rangetest;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.popup.RangeTestPayloadPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.device.rangetest.models.RangeTestType;

import java.text.MessageFormat;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;

public class ConfigureRangeTestController extends RemoteDeviceSelectionPage {

	private static final String STYLE_ERROR = "error";

	public static final RangeTestType DEFAULT_TYPE = RangeTestType.CLUSTER;

	private static final int TIMEOUT_MAX = 10000;
	private static final int TIMEOUT_MIN = 0;
	public static final int TIMEOUT_DEFAULT = 1000;

	private static final int INTERVAL_MAX = 60000;
	private static final int INTERVAL_MIN = 0;
	public static final int INTERVAL_DEFAULT = 1000;
	public static final int INTERVAL_DEFAULT_AT = 4000;

	private static final int REPEAT_MIN = 1;
	public static final int REPEAT_DEFAULT = 100;

	private static final int TIME_MIN = 1;
	public static final int TIME_DEFAULT = 60;

	public static final boolean DEFAULT_IS_TIME = true;
	public static final boolean DEFAULT_IS_PACKETS = false;
	public static final boolean DEFAULT_IS_LOOP = false;

	public static final boolean DEFAULT_SKIP_RSSI_MEASUREMENTS = false;

	// COMPONENTS

	@FXML private ImageView errorImageView;
	@FXML private Label errorLabel;

	@FXML private ComboBox<RangeTestType> typeComboBox;

	@FXML private Button configurePayloadButton;

	@FXML private TextField rxTimeoutTextField;
	@FXML private TextField txIntervalTextField;

	@FXML private RadioButton timeRadioButton;
	@FXML private TextField timeTextField;

	@FXML private RadioButton packetsRadioButton;
	@FXML private TextField numberPacketsTextField;

	@FXML private RadioButton infiniteRadioButton;

	@FXML private CheckBox skipRssiCheckBox;

	// VARIABLES

	private byte[] payload;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.rangetest.RemoteDeviceSelectionPage#initialize()
	 */
	@Override
	@FXML
	protected void initialize() {
		super.initialize();

		typeComboBox.setItems(FXCollections.observableArrayList());
		typeComboBox.getItems().addAll(RangeTestType.CLUSTER, RangeTestType.LOOPBACK);
		typeComboBox.getSelectionModel().select(DEFAULT_TYPE);
		typeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			validateConfiguration();
		});

		// The starting text is set before the listeners are attached, so no validation runs during
		// initialize. validateConfiguration casts the device, and there may be no device yet.
		rxTimeoutTextField.setText(String.valueOf(TIMEOUT_DEFAULT));
		// Two listeners share this property: this one clamps the text into 0..10000, and the next
		// one validates it. When the text is clamped, setText fires both listeners again with the
		// corrected value. An empty text is left alone so the field can be cleared while typing.
		rxTimeoutTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.isEmpty())
				return;
			try {
				int value = Integer.parseInt(newValue);
				if (value < TIMEOUT_MIN)
					rxTimeoutTextField.setText(String.valueOf(TIMEOUT_MIN));
				else if (value > TIMEOUT_MAX)
					rxTimeoutTextField.setText(String.valueOf(TIMEOUT_MAX));
			} catch (NumberFormatException e) {
				// Text that is not an int (letters, a lone "-", or a number past the int range) is
				// replaced by the previous text. A negative number such as "-5" parses, so it is
				// clamped to 0 instead.
				rxTimeoutTextField.setText(oldValue);
			}
		});
		rxTimeoutTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			validateConfiguration();
		});

		txIntervalTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.isEmpty())
				return;
			try {
				int value = Integer.parseInt(newValue);
				if (value < INTERVAL_MIN)
					txIntervalTextField.setText(String.valueOf(INTERVAL_MIN));
				else if (value > INTERVAL_MAX)
					txIntervalTextField.setText(String.valueOf(INTERVAL_MAX));
			} catch (NumberFormatException e) {
				txIntervalTextField.setText(oldValue);
			}
		});
		txIntervalTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			validateConfiguration();
		});

		// The group is built here, so at most one of time, packets or infinite is selected.
		// Calling setByTime(false) on the selected button can leave none selected, and then all
		// three getters return false.
		ToggleGroup group = new ToggleGroup();
		timeRadioButton.setToggleGroup(group);
		packetsRadioButton.setToggleGroup(group);
		infiniteRadioButton.setToggleGroup(group);

		group.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			validateConfiguration();
		});

		// These disable properties are bound, so calling setDisable on these fields directly would
		// throw.
		timeTextField.disableProperty().bind(timeRadioButton.selectedProperty().not());
		numberPacketsTextField.disableProperty().bind(packetsRadioButton.selectedProperty().not());

		timeTextField.setText(String.valueOf(TIME_DEFAULT));
		timeTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.isEmpty())
				return;
			try {
				// Only a lower bound of 1 applies here. There is no upper limit beyond the int
				// range, unlike the timeout and interval fields.
				int time = Integer.parseInt(newValue);
				if (time < TIME_MIN)
					timeTextField.setText(String.valueOf(TIME_MIN));
			} catch (NumberFormatException e) {
				timeTextField.setText(oldValue);
			}
		});
		timeTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			validateConfiguration();
		});

		numberPacketsTextField.setText(String.valueOf(REPEAT_DEFAULT));
		numberPacketsTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.isEmpty())
				return;
			try {
				int repeat = Integer.parseInt(newValue);
				if (repeat < REPEAT_MIN)
					numberPacketsTextField.setText(String.valueOf(REPEAT_MIN));
			} catch (NumberFormatException e) {
				numberPacketsTextField.setText(oldValue);
			}
		});
		numberPacketsTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			validateConfiguration();
		});

		skipRssiCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			validateConfiguration();
		});
	}

	/**
	 * Handles the event related to the 'Configure payload' button.
	 */
	@FXML
	private void handleConfigurePayload() {
		// The payload may still be null when the popup opens. It is replaced only when the popup
		// closes with OK, so cancelling keeps the previous pattern.
		RangeTestPayloadPopup popup = new RangeTestPayloadPopup(payload, parentController.getTabController());
		if (popup.showAndWait() == TabPopupButtonType.OK)
				payload = popup.getPayload();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.rangetest.RemoteDeviceSelectionPage#setDevice(com.pelviza.xstudio.app.models.DigiDevice)
	 */
	@Override
	public void setDevice(DigiDevice device) {
		super.setDevice(device);
		// This replaces any typed interval each time a device is set. AT mode gets 4000 ms and
		// other modes get 1000 ms. Because the interval listeners are already attached, this also
		// triggers the first validation after the device is known.
		txIntervalTextField.setText(String.valueOf(isLocalInAt ? INTERVAL_DEFAULT_AT : INTERVAL_DEFAULT));

		// Skipping RSSI can only be chosen when the local device is in AT mode or is XTend. In
		// every other case the box is cleared before it is disabled, so a checked state cannot
		// survive where the option is unavailable.
		if (!isLocalInAt && localDevice.getXBeeProtocol() != XBeeProtocol.XTEND) {
			skipRssiCheckBox.setSelected(false);
			skipRssiCheckBox.setDisable(true);
		} else
			skipRssiCheckBox.setDisable(false);
	}

	/**
	 * Returns the selected range test type.
	 * 
	 * @return The selected range test type.
	 * @see #setType(RangeTestType)
	 */
	public RangeTestType getType() {
		return typeComboBox.getSelectionModel().getSelectedItem();
	}

	/**
	 * Sets the range test type.
	 * 
	 * @param type The type of the test.
	 * @see #getType()
	 */
	public void setType(RangeTestType type) {
		typeComboBox.getSelectionModel().select(type);
	}

	/**
	 * Returns the RNG payload pattern.
	 * 
	 * @return The RNG payload pattern.
	 * @see #setPayload(byte[])
	 */
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Sets the RNG payload pattern.
	 * 
	 * @param payload The RNG payload pattern.
	 * @see #getPayload()
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Returns the selected RX timeout.
	 * 
	 * @return The selected RX timeout in milliseconds, 1000 ms by default.
	 * @see #setRxTimeout(int)
	 */
	public int getRxTimeout() {
		// If the field is empty or cannot be parsed, this returns TIMEOUT_DEFAULT instead of
		// failing. The other numeric getters do the same with their own defaults.
		try {
			return Integer.parseInt(rxTimeoutTextField.getText());
		} catch (NumberFormatException e) {
			return TIMEOUT_DEFAULT;
		}
	}

	/**
	 * Sets the RX timeout.
	 * 
	 * @param timeout RX timeout in milliseconds.
	 * @see #getRxTimeout()
	 */
	public void setRxTimeout(int timeout) {
		rxTimeoutTextField.setText(String.valueOf(timeout));
	}

	/**
	 * Returns the TX interval.
	 * 
	 * @return The TX interval in milliseconds, 1000 ms by default.
	 * @see #setTxInterval(int)
	 */
	public int getTxInterval() {
		try {
			return Integer.parseInt(txIntervalTextField.getText());
		} catch (NumberFormatException e) {
			return INTERVAL_DEFAULT;
		}
	}

	/**
	 * Sets the TX interval.
	 * 
	 * @param interval The TX interval in milliseconds.
	 * @see #getTxInterval()
	 */
	public void setTxInterval(int interval) {
		txIntervalTextField.setText(String.valueOf(interval));
	}

	/**
	 * Returns whether the test must be executed by time.
	 * 
	 * @return {@code true} if the test is by time, {@code false} otherwise.
	 * @see #setByTime(boolean)
	 */
	public boolean isByTime() {
		return timeRadioButton.isSelected();
	}

	/**
	 * Sets whether the test must be executed by time.
	 * 
	 * @param byTime 'true' if the test must be executed by time, 'false' otherwise.
	 * @see #isByTime()
	 */
	public void setByTime(boolean byTime) {
		timeRadioButton.setSelected(byTime);
	}

	/**
	 * Returns the time, in seconds, the test must be executed.
	 * 
	 * @return The time, in seconds, the test must be executed, 60 by default.
	 * @see #setTime(int)
	 */
	public int getTime() {
		try {
			return Integer.parseInt(timeTextField.getText());
		} catch (NumberFormatException e) {
			return TIME_DEFAULT;
		}
	}

	/**
	 * Sets the time, in seconds, to execute the test.
	 * 
	 * @param time The time, in seconds, to execute the test.
	 * @see #getTime()
	 */
	public void setTime(int time) {
		timeTextField.setText(String.valueOf(time));
	}

	/**
	 * Returns whether the test must be executed by number of packets.
	 * 
	 * @return {@code true} if the test is by packets, {@code false} otherwise.
	 * @see #setByPackets(boolean)
	 */
	public boolean isByPackets() {
		return packetsRadioButton.isSelected();
	}

	/**
	 * Sets whether the test must be executed by number of packets.
	 * 
	 * @param byPackets {@code true} if the test must be executed by number of packets, {@code false} otherwise.
	 * @see #isByPackets()
	 */
	public void setByPackets(boolean byPackets) {
		packetsRadioButton.setSelected(byPackets);
	}

	/**
	 * Returns the number of packets that must be sent.
	 * 
	 * @return The number of packets that must be sent, 100 by default.
	 * @see #setNumberOfPackets(int)
	 */
	public int getNumberPackets() {
		try {
			return Integer.parseInt(numberPacketsTextField.getText());
		} catch (NumberFormatException e) {
			return REPEAT_DEFAULT;
		}
	}

	/**
	 * Sets the number of packets that must be sent.
	 * 
	 * @param numberOfPackets The number of packets that must be sent.
	 * @see #getNumberPackets()
	 */
	public void setNumberOfPackets(int numberOfPackets) {
		numberPacketsTextField.setText(String.valueOf(numberOfPackets));
	}

	/**
	 * Returns whether the test must run in loop.
	 * 
	 * @return {@code true} if the test runs in a loop, {@code false} otherwise.
	 * @see #setLoop(boolean)
	 */
	public boolean isLoop() {
		return infiniteRadioButton.isSelected();
	}

	/**
	 * Sets whether the test must run in loop.
	 * 
	 * @param loop {@code true} if the test must run in a loop, {@code false} otherwise.
	 * @see #isLoop()
	 */
	public void setLoop(boolean loop) {
		infiniteRadioButton.setSelected(loop);
	}

	/**
	 * Returns whether the RSSI measurements must be skipped.
	 * 
	 * @return {@code true} if the the RSSI measurements must be skipped, {@code false} otherwise.
	 * @see #setSkipRssi(boolean)
	 */
	public boolean isSkipRssi() {
		return skipRssiCheckBox.isSelected();
	}

	/**
	 * Sets whether the RSSI measurements must be skipped.
	 * 
	 * @param skipRssi {@code true} if the RSSI measurements must be skipped, {@code false} otherwise.
	 * @see #isSkipRssi()
	 */
	public void setSkipRssi(boolean skipRssi) {
		skipRssiCheckBox.setSelected(skipRssi);
	}

	/*
	 * Checks that the selected test type is supported by the local and remote
	 * devices and shows the result.
	 */
	@Override
	protected void validateConfiguration() {
		// The device must be a LocalXBeeModule, or this cast throws ClassCastException.
		XBeeDevice localXBee = ((LocalXBeeModule)device).getXBeeDevice();
		XBeeDevice remoteXBee = null;
		if (remoteDeviceComboBox.getSelectionModel().getSelectedItem() != null)
			remoteXBee = ((RemoteXBeeModule)((NetworkNode)remoteDeviceComboBox.getSelectionModel().getSelectedItem()).getDigiDevice()).getXBeeDevice();

		// This check runs first, so an empty remote list always reports this error, whatever the
		// test type. If nothing is selected, remoteXBee stays null, and the checks below that
		// depend on the remote's mode are skipped.
		if (remoteDeviceComboBox.getItems().isEmpty()) {
			setValidationError(XStudioAddon.getBundle().getString("rangetest.error.no_remote_devices"));
			return;
		}

		// A type must be selected, because switching on a null selection throws
		// NullPointerException.
		switch (typeComboBox.getSelectionModel().getSelectedItem()) {
		case CLUSTER:
			switch (localXBee.getXBeeProtocol()) {
			case RAW_802_15_4:
			case XTEND:
				setValidationError(MessageFormat.format(
						XStudioAddon.getBundle().getString("rangetest.error.cluster_not_supported"),
						localXBee.getXBeeProtocol().getDescription()));
				return;
			default:
				// In AT mode the firmware must provide the CI setting.
				if (!localXBee.getMode().isApi()
						&& XStudioAddon.getResourcesManager().getXBeeFirmwaresManager()
							.getXBeeFirmware((LocalXBeeModule)device).getAtSetting("CI") == null) {
					setValidationError(MessageFormat.format(
							XStudioAddon.getBundle().getString("rangetest.error.cluster_not_supported_at"),
							localXBee.getXBeeProtocol().getDescription()));
					return;
				}
				break;
			}
			break;
		case LOOPBACK:
			// Loopback is rejected only when the selected remote is in API mode.
			if (remoteXBee != null && remoteXBee.getMode().isApi()) {
				setValidationError(XStudioAddon.getBundle().getString("rangetest.error.loopback_not_supported"));
				return;
			}
			break;
		default:
		}

		// This applies to every test type: a 802.15.4 local device cannot test against a remote in
		// API mode.
		if (localXBee.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 && remoteXBee != null && remoteXBee.getMode().isApi()) {
			setValidationError(XStudioAddon.getBundle().getString("rangetest.error.802_remote_at"));
			return;
		}

		setValidationError(null);
	}

	/*
	 * Shows the given error, or the instructions if it is null, and enables
	 * the save button only when there is no error.
	 */
	private void setValidationError(String errorMessage) {
		// A null message means the configuration is valid. In that case the info icon and the
		// instructions text are shown.
		errorImageView.setImage(ImagesBundle.getImage(errorMessage == null ? "resources/graphics/obj16/info.png" : "resources/graphics/obj16/error.png"));
		errorLabel.setText(errorMessage == null ? XStudioAddon.getBundle().getString("rangetest.configuration.instructions") : errorMessage);

		if (errorMessage != null) {
			// The contains check keeps a single copy of the style class. remove takes out only one
			// occurrence, so a duplicate would leave the error style in place.
			if (!errorLabel.getStyleClass().contains(STYLE_ERROR))
				errorLabel.getStyleClass().add(STYLE_ERROR);
		} else
			errorLabel.getStyleClass().remove(STYLE_ERROR);

		// The save button may be null, so the save state is updated only when it exists.
		if (saveButton != null)
			saveButton.setDisable(errorMessage != null);
	}
}
