/*
 * Drives a throughput-test configuration dialog: it embeds a remote device selector, holds the
 * test type, transmit timeout, end condition (duration, packet count or endless loop) and payload
 * settings, and checks them again after every edit. initialize must build the selector first,
 * because the labels, the payload button and the type combo bind to its properties, and the later
 * validation reads them. validateConfiguration checks the selector, then whether the type suits
 * the local and remote devices' protocol and mode, then each numeric field in turn, and stops at
 * the first error. setValidationError shows that error and disables the save button that callers
 * supply through setSaveButton. Payload settings come from a separate popup and are kept in
 * fields; their getters fall back to defaults derived from the local device.
 */
package com.pelviza.xstudio.app.view.device.throughput;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IRemoteSelectionValidatorListener;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.utils.ControlUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.device.rangetest.RemoteDeviceSelectionController;
import com.pelviza.xstudio.app.view.device.throughput.models.ThroughputType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

/**
 * Registers itself with the selector as its validation listener, so selection changes there call
 * requestValidation and the whole form is checked again.
 */
public class ConfigureThroughputTestController implements IRemoteSelectionValidatorListener {

	private static final String FXML_PAYLOAD_DIALOG = "/com/pelviza/xstudio/app/view/device/throughput/ConfigureThroughputPayload.fxml";

	/**
	 * The selector layout lives in the range test package; it is loaded with a controller created
	 * here rather than one named in the FXML.
	 */
	private static final String FXML_REMOTE_SELECTION = "/com/pelviza/xstudio/app/view/device/rangetest/RemoteDevicesSelection.fxml";

	/**
	 * Style class that sits on errorLabel only while an error message is shown.
	 */
	private static final String STYLE_ERROR = "error";

	public static final ThroughputType DEFAULT_TYPE = ThroughputType.UNIDIRECTIONAL;

	/**
	 * Inclusive bounds for the transmit timeout field: 100 and 10000 pass, 99 or 10001 produce the
	 * limit message.
	 */
	private static final int TIMEOUT_MAX = 10000;
	private static final int TIMEOUT_MIN = 100;

	/**
	 * Also the value getTxTimeout returns when the field text does not parse.
	 */
	public static final int TIMEOUT_DEFAULT = 5000;

	/**
	 * Inclusive bounds for the duration field, checked only while the time end condition is
	 * selected.
	 */
	private static final int TIME_MAX = 10000;
	private static final int TIME_MIN = 1;

	/**
	 * Initial duration text and the fallback of getTime when the text does not parse.
	 */
	public static final int TIME_DEFAULT = 60;

	/**
	 * Inclusive bounds for the packet count field, checked only while the packets end condition is
	 * selected.
	 */
	private static final int PACKETS_MAX = 10000;
	private static final int PACKETS_MIN = 1;

	/**
	 * Initial packet count text and the fallback of getNumberPackets when the text does not parse.
	 */
	public static final int PACKETS_DEFAULT = 100;

	/**
	 * DEFAULT_IS_TIME selects the time radio button in initialize, so a duration limit is the
	 * starting end condition.
	 */
	public static final boolean DEFAULT_IS_TIME = true;
	public static final boolean DEFAULT_IS_PACKETS = false;
	public static final boolean DEFAULT_IS_LOOP = false;

	/**
	 * Shows the info icon while the configuration is valid and the error icon otherwise.
	 */
	@FXML
	private ImageView errorImageView;
	@FXML
	private Label errorLabel;
	/**
	 * Its wording switches between remote device and secondary local device, depending on whether
	 * the local device is in transparent mode.
	 */
	@FXML
	private Label remoteDeviceLabel;

	@FXML
	private Label discoveringDevicesLabel;
	@FXML
	private AnchorPane remoteDevicesPane;
	@FXML
	private ComboBox<ThroughputType> typeComboBox;
	@FXML
	private Button configurePayloadButton;
	@FXML
	private TextField txTimeoutTextField;
	@FXML
	private RadioButton timeRadioButton;
	@FXML
	private TextField timeTextField;
	@FXML
	private RadioButton packetsRadioButton;
	@FXML
	private TextField numberPacketsTextField;
	@FXML
	private RadioButton infiniteRadioButton;

	/**
	 * Stays null until setSaveButton is called; setValidationError skips it while null.
	 */
	private Button saveButton;

	/**
	 * The payload settings are null until the payload popup is confirmed or the setters are
	 * called; getPayloadType and getRandomPayloadSize then supply defaults.
	 */
	private ConfigureThroughputPayloadController.PayloadType payloadType;
	private Integer randomPayloadSize;
	private byte[] payload;

	/**
	 * Created in loadRemoteDeviceSelector during initialize; validateConfiguration and the
	 * bindings dereference it without a null check.
	 */
	private RemoteDeviceSelectionController deviceSelectorController;

	/**
	 * Cast to LocalXBeeModule by the payload popup and the payload getters, so it must be one
	 * where those are used.
	 */
	private DigiDevice device;
	/**
	 * Read once in loadRemoteDeviceSelector to preselect a module; setRemoteModule forwards to the
	 * selector and does not write this field.
	 */
	private XBeeModule remoteModule;

	private AbstractPageController parentController;

	/**
	 * Only stores references, because the FXML fields are not injected until initialize runs.
	 */
	public ConfigureThroughputTestController(AbstractPageController parentController, DigiDevice device) {
		this.parentController = parentController;
		this.device = device;
	}

	@FXML
	public void initialize() {
		// Has to come first: each binding below reads properties of the selector controller
		// created here.
		loadRemoteDeviceSelector();
		discoveringDevicesLabel.textProperty().bind(deviceSelectorController.getStatusProperty());
		discoveringDevicesLabel.visibleProperty().bind(deviceSelectorController.getIsScanningProperty());
		// The payload popup needs a remote device, so its button stays disabled until one is
		// selected.
		configurePayloadButton.disableProperty().bind(deviceSelectorController.getIsRemoteSelectedProperty().not());

		typeComboBox.setItems(FXCollections.observableArrayList());
		typeComboBox.getItems().addAll(ThroughputType.UNIDIRECTIONAL,
				ThroughputType.BIDIRECTIONAL_CLUSTER,
				ThroughputType.BIDIRECTIONAL_LOOPBACK);
		typeComboBox.getSelectionModel().select(DEFAULT_TYPE);
		// Any type change checks the form again, since type rules depend on the protocol and mode
		// of both devices.
		typeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			validateConfiguration();
		});
		// In transparent mode the type is fixed, and setType ignores calls while the combo is
		// disabled.
		typeComboBox.disableProperty().bind(deviceSelectorController.getIsLocalInTransparentModeProperty());

		txTimeoutTextField.setText(String.valueOf(TIMEOUT_DEFAULT));
		txTimeoutTextField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> validateConfiguration());

		// The group makes the three end condition buttons mutually exclusive; each button's
		// listener enables or disables the text fields that its mode does not use.
		ToggleGroup group = new ToggleGroup();
		timeRadioButton.setToggleGroup(group);
		// Selecting time disables the packet count field; deselecting it enables that field again.
		timeRadioButton.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> numberPacketsTextField.setDisable(newValue));
		timeRadioButton.setSelected(DEFAULT_IS_TIME);
		packetsRadioButton.setToggleGroup(group);
		packetsRadioButton.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> timeTextField.setDisable(newValue));
		infiniteRadioButton.setToggleGroup(group);
		infiniteRadioButton.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			timeTextField.setDisable(newValue);
			numberPacketsTextField.setDisable(newValue);
		});
		// One listener on the group revalidates for every mode change, so the duration and packet
		// checks follow the active mode.
		group.selectedToggleProperty().addListener((observable, oldValue, newValue) -> validateConfiguration());

		timeTextField.setText(String.valueOf(TIME_DEFAULT));
		timeTextField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> validateConfiguration());

		numberPacketsTextField.setText(String.valueOf(PACKETS_DEFAULT));
		numberPacketsTextField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> validateConfiguration());

		// Runs after the defaults and listeners are in place, so its validation sees the initial
		// field values.
		prepareDialogForDevice(device);
	}

	/**
	 * Opens the payload popup pre-filled with the current payload settings, which may still be
	 * null. Only OK copies the popup's values back into this controller; Cancel discards them. If
	 * the layout fails to load, the stack trace is printed and no popup appears.
	 */
	@FXML
	private void handleConfigurePayload() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_PAYLOAD_DIALOG));
		fxmlLoader.setResources(XStudioAddon.getBundle());

		try {
			TabPopup popup = new TabPopup(TabPopupType.CUSTOM, parentController.getPopupController());
			Node configurePayloadPopup = fxmlLoader.load();
			ConfigureThroughputPayloadController controller = fxmlLoader.getController();

			final Button okButton = new Button(TabPopupButtonType.OK.getText());
			// The values are copied before closing, so they survive for the next opening and for
			// the payload getters.
			okButton.setOnMouseClicked(event -> {
				payloadType = controller.getPayloadType();
				randomPayloadSize = controller.getRandomPayloadSize();
				payload = controller.getPayload();
				popup.close();
				popup.resultProperty().set(TabPopupButtonType.OK);
			});
			final Button cancelButton = new Button(TabPopupButtonType.CANCEL.getText());
			cancelButton.setOnMouseClicked(event -> {
				popup.close();
				popup.resultProperty().set(TabPopupButtonType.CANCEL);
			});

			// Configure controller.
			controller.setOkButton(okButton);
			controller.setDevice(((LocalXBeeModule) device).getXBeeDevice());
			// The remote device can be null here when no module is selected.
			controller.setRemoteDevice(getRemoteModule() != null ? getRemoteModule().getXBeeDevice() : null);
			// The popup uses this flag to size payloads for the cluster-based bidirectional type.
			controller.setUseCluster12(getType() == ThroughputType.BIDIRECTIONAL_CLUSTER);
			controller.setPayloadType(payloadType);
			controller.setRandomPayloadSize(randomPayloadSize);
			controller.setPayload(payload);

			// Configure popup.
			popup.setLightStyle(true);
			popup.setCustomButtons(new ArrayList<Button>(Arrays.asList(okButton, cancelButton)));
			popup.setPopupNode(configurePayloadPopup);
			// Blocks until OK or Cancel closes the popup.
			popup.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the remote device selector component in the common part of the dialog.
	 */
	private void loadRemoteDeviceSelector() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_REMOTE_SELECTION));
		fxmlLoader.setResources(XStudioAddon.getBundle());

		GridPane remoteDevicesSelector = null;
		try {
			// The controller is assigned before load, so even if loading throws,
			// deviceSelectorController is non-null for the bindings in initialize.
			deviceSelectorController = new RemoteDeviceSelectionController(parentController, device);
			deviceSelectorController.setValidationListener(this);
			// The controller is set explicitly before load, so the FXML fields are injected into
			// this instance.
			fxmlLoader.setController(deviceSelectorController);
			remoteDevicesSelector = fxmlLoader.load();
			if (remoteModule != null) {
				deviceSelectorController.setRemoteModule(remoteModule);
			}
			remoteDevicesPane.getChildren().add(remoteDevicesSelector);
			// Zero anchors on all sides plus the width bindings below make the selector fill
			// remoteDevicesPane as it resizes.
			AnchorPane.setTopAnchor(remoteDevicesSelector, 0.0D);
			AnchorPane.setBottomAnchor(remoteDevicesSelector, 0.0D);
			AnchorPane.setLeftAnchor(remoteDevicesSelector, 0.0D);
			AnchorPane.setRightAnchor(remoteDevicesSelector, 0.0D);
			remoteDevicesSelector.maxWidthProperty().bind(remoteDevicesPane.widthProperty());
			remoteDevicesSelector.prefWidthProperty().bind(remoteDevicesPane.widthProperty());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initializes this dialog for the selected device.
	 *
	 * @param device - The currently selected device.
	 */
	private void prepareDialogForDevice(DigiDevice device) {
		// Configure the number of options that can be selected.
		if (deviceSelectorController.getIsWisunProperty().get()) {
			// For Wi-SUN the loopback type is dropped, which matches the validation that rejects
			// loopback for a local Wi-SUN device.
			typeComboBox.getItems().setAll(ThroughputType.UNIDIRECTIONAL,
					ThroughputType.BIDIRECTIONAL_CLUSTER);
		}

		// Set the default option if local device is in transparent mode.
		if (deviceSelectorController.getIsLocalInTransparentModeProperty().get()) {
			// Transparent mode forces the unidirectional type; selecting through the selection
			// model works even though the combo is disabled.
			typeComboBox.getSelectionModel().select(ThroughputType.UNIDIRECTIONAL);
		}

		// Update the error label text.
		errorLabel.setText(XStudioAddon.getBundle()
				.getString(deviceSelectorController.getIsLocalInTransparentModeProperty().get() ?
						"throughput.configuration.instructions_at" :
						"throughput.configuration.instructions"));
		// In transparent mode the second device is labelled as a secondary local device rather
		// than a remote one.
		remoteDeviceLabel.setText(XStudioAddon.getBundle()
				.getString(deviceSelectorController.getIsLocalInTransparentModeProperty().get() ?
						"throughput.configuration.secondary_local_device" :
						"throughput.configuration.remote_device"));

		// Validate the configuration.
		validateConfiguration();
	}

	/**
	 * Sets the Save button of the popup.
	 *
	 * @param saveButton - The Save button.
	 */
	public void setSaveButton(Button saveButton) {
		this.saveButton = saveButton;
	}

	/**
	 * Returns null before initialize has created the selector, or while nothing is selected there.
	 */
	public XBeeModule getRemoteModule() {
		if (deviceSelectorController != null)
			return deviceSelectorController.getRemoteModule();
		return null;
	}

	/**
	 * Does nothing if called before initialize, because the selector does not exist yet.
	 */
	public void setRemoteModule(XBeeModule module) {
		if (deviceSelectorController != null) {
			deviceSelectorController.setRemoteModule(module);
		}
	}

	/**
	 * The popup of this dialog is about to be closed.
	 */
	public void popupClosed() {
		if (deviceSelectorController != null) {
			deviceSelectorController.stopDiscovery();
		}
	}

	public ThroughputType getType() {
		return typeComboBox.getSelectionModel().getSelectedItem();
	}

	/**
	 * A disabled combo means transparent mode, where the forced unidirectional type must stay.
	 */
	public void setType(ThroughputType type) {
		// Don't modify the combo if disabled.
		if (!typeComboBox.isDisabled())
			typeComboBox.getSelectionModel().select(type);
	}

	/**
	 * Without a stored type, a default computed from the local XBee device is returned but not
	 * stored.
	 */
	public ConfigureThroughputPayloadController.PayloadType getPayloadType() {
		return payloadType != null ? payloadType
				: ConfigureThroughputPayloadController.getDefaultPayloadType(
				((LocalXBeeModule) device).getXBeeDevice());
	}

	public void setPayloadType(ConfigureThroughputPayloadController.PayloadType payloadType) {
		this.payloadType = payloadType;
	}

	/**
	 * Without a stored size, the default is computed on each call from the local device, the
	 * current remote and whether the type is cluster-based, so it follows later selection changes.
	 */
	public Integer getRandomPayloadSize() {
		return randomPayloadSize != null ? randomPayloadSize
				: ConfigureThroughputPayloadController.getDefaultRandomPayloadSize(
				((LocalXBeeModule) device).getXBeeDevice(),
				getRemoteModule() != null ? getRemoteModule().getXBeeDevice() : null,
				getType() == ThroughputType.BIDIRECTIONAL_CLUSTER);
	}

	public void setRandomPayloadSize(Integer randomPayloadSize) {
		this.randomPayloadSize = randomPayloadSize;
	}

	/**
	 * Has no fallback: returns null until a payload is confirmed or set.
	 */
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Unparseable or empty text gives 5000, but numbers out of range pass through: text "50"
	 * returns 50, because range checks live only in validateConfiguration.
	 */
	public int getTxTimeout() {
		try {
			return Integer.parseInt(txTimeoutTextField.getText());
		} catch (NumberFormatException e) {
			return TIMEOUT_DEFAULT;
		}
	}

	public void setTxTimeout(int txTimeout) {
		txTimeoutTextField.setText(String.valueOf(txTimeout));
	}

	public boolean isByTime() {
		return timeRadioButton.isSelected();
	}

	/**
	 * Goes through the toggle group, so selecting one end condition deselects the other two.
	 */
	public void setByTime(boolean byTime) {
		timeRadioButton.setSelected(byTime);
	}

	public int getTime() {
		try {
			return Integer.parseInt(timeTextField.getText());
		} catch (NumberFormatException e) {
			return TIME_DEFAULT;
		}
	}

	public void setTime(int time) {
		timeTextField.setText(String.valueOf(time));
	}

	public boolean isByPackets() {
		return packetsRadioButton.isSelected();
	}

	public void setByPackets(boolean byPackets) {
		packetsRadioButton.setSelected(byPackets);
	}

	public int getNumberPackets() {
		try {
			return Integer.parseInt(numberPacketsTextField.getText());
		} catch (NumberFormatException e) {
			return PACKETS_DEFAULT;
		}
	}

	public void setNumberOfPackets(int numberOfPackets) {
		numberPacketsTextField.setText(String.valueOf(numberOfPackets));
	}

	public boolean isLoop() {
		return infiniteRadioButton.isSelected();
	}

	public void setLoop(boolean loop) {
		infiniteRadioButton.setSelected(loop);
	}

	/**
	 * Validates the current configuration showing the corresponding error message.
	 * <p>
	 * Notifies also if the current configuration is valid.</p>
	 */
	private void validateConfiguration() {
		// Remote devices selector validation.
		String remoteSelectionError = deviceSelectorController.validateRemoteSelection();
		// An empty message counts as no error, just like null.
		if (remoteSelectionError != null && !remoteSelectionError.isEmpty()) {
			setValidationError(remoteSelectionError);
			return;
		}

		// Takes the local device from the selector, which the protocol checks below use.
		XBeeDevice localDevice = deviceSelectorController.getLocalDevice();
		XBeeModule remoteModule = getRemoteModule();
		XBeeDevice remoteDevice = remoteModule != null ? remoteModule.getXBeeDevice() : null;

		// Test type validation.
		switch (getType()) {
			// Cluster mode rejects local 802.15.4 and XTend devices outright. Other protocols pass
			// unless the local device is in transparent mode and its firmware has no CI setting.
			case BIDIRECTIONAL_CLUSTER:
				// Do not allow local 802.15.4 or XTend device.
				switch (localDevice.getXBeeProtocol()) {
					case RAW_802_15_4:
					case XTEND:
						setValidationError(MessageFormat.format(XStudioAddon.getBundle()
										.getString("throughput.error.cluster_not_supported"),
								localDevice.getXBeeProtocol().getDescription()));
						return;
					default:
						// Transparent (AT) devices need the CI setting to support cluster.
						if (deviceSelectorController.getIsLocalInTransparentModeProperty().get()
								&& XStudioAddon.getResourcesManager()
									.getXBeeFirmwaresManager()
									.getXBeeFirmware((LocalXBeeModule) device)
									.getAtSetting("CI") == null) {
							setValidationError(MessageFormat.format(XStudioAddon.getBundle()
									.getString("throughput.error.cluster_not_supported_at"),
									localDevice.getXBeeProtocol().getDescription()));
							return;
						}
						break;
				}
				break;
			// Loopback rejects a local Wi-SUN device and any remote device running in API mode.
			case BIDIRECTIONAL_LOOPBACK:
				// Do not allow local Wi-SUN device.
				switch (localDevice.getXBeeProtocol()) {
					case WISUN:
						setValidationError(MessageFormat.format(XStudioAddon.getBundle()
										.getString("throughput.error.type_not_supported"),
								localDevice.getXBeeProtocol().getDescription()));
						return;
					default:
						break;
				}
				// Do not allow remote devices operating in API mode.
				if (remoteDevice != null && remoteDevice.getMode().isApi()) {
					setValidationError(XStudioAddon.getBundle()
							.getString("throughput.error.loopback_not_supported"));
					return;
				}
				break;
			default:
				break;
		}
		// 802.15.4: the remote device cannot be in API mode if type is not unidirectional
		// and the local device is not in transparent mode.
		if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4
				&& !deviceSelectorController.getIsLocalInTransparentModeProperty().get()
				&& getType() != ThroughputType.UNIDIRECTIONAL
				&& remoteDevice != null && remoteDevice.getMode().isApi()) {
			setValidationError(XStudioAddon.getBundle()
					.getString("throughput.error.802_remote_at"));
			return;
		}

		// Timeout validation.
		String errorMessage = null;
		// Three cases: empty text, text that does not parse, such as "abc", and a parsed value
		// outside 100 to 10000, such as 50. Each marks the field red and stops validation.
		if (txTimeoutTextField.getText().isEmpty()) {
			errorMessage = XStudioAddon.getBundle()
					.getString("throughput.error.timeout_empty");
		} else {
			try {
				int timeout = Integer.parseInt(txTimeoutTextField.getText());
				if (timeout < TIMEOUT_MIN || timeout > TIMEOUT_MAX) {
					errorMessage = MessageFormat.format(XStudioAddon.getBundle()
							.getString("throughput.error.timeout_limit"), TIMEOUT_MIN, TIMEOUT_MAX);
				}
			} catch (NumberFormatException e) {
				errorMessage = XStudioAddon.getBundle()
						.getString("throughput.error.timeout_invalid");
			}
		}
		if (errorMessage != null) {
			ControlUtils.setErrorStyle(txTimeoutTextField, true);
			setValidationError(errorMessage);
			return;
		}
		// Clearing the style on success removes red left over from an earlier invalid value.
		ControlUtils.setErrorStyle(txTimeoutTextField, false);

		// Check for end of test validation.
		// Duration.
		if (timeRadioButton.isSelected()) {
			errorMessage = null;
			if (timeTextField.getText().isEmpty()) {
				errorMessage = XStudioAddon.getBundle()
						.getString("rangetest.error.duration_empty");
			} else {
				try {
					int duration = Integer.parseInt(timeTextField.getText());
					if (duration < TIME_MIN || duration > TIME_MAX) {
						errorMessage = MessageFormat.format(XStudioAddon.getBundle()
								.getString("rangetest.error.duration_limit"), TIME_MIN, TIME_MAX);
					}
				} catch (NumberFormatException e) {
					errorMessage = XStudioAddon.getBundle()
							.getString("rangetest.error.duration_invalid");
				}
			}
			if (errorMessage != null) {
				ControlUtils.setErrorStyle(timeTextField, true);
				setValidationError(errorMessage);
				return;
			}
			ControlUtils.setErrorStyle(timeTextField, false);
		} else {
			ControlUtils.setErrorStyle(timeTextField, false);
		}
		// Number of packets.
		if (packetsRadioButton.isSelected()) {
			errorMessage = null;
			if (numberPacketsTextField.getText().isEmpty()) {
				errorMessage = XStudioAddon.getBundle()
						.getString("rangetest.error.packets_empty");
			} else {
				try {
					int numberPackets = Integer.parseInt(numberPacketsTextField.getText());
					if (numberPackets < PACKETS_MIN || numberPackets > PACKETS_MAX) {
						errorMessage = MessageFormat.format(XStudioAddon.getBundle()
								.getString("rangetest.error.packets_limit"), PACKETS_MIN, PACKETS_MAX);
					}
				} catch (NumberFormatException e) {
					errorMessage = XStudioAddon.getBundle()
							.getString("rangetest.error.packets_invalid");
				}
			}
			if (errorMessage != null) {
				ControlUtils.setErrorStyle(numberPacketsTextField, true);
				setValidationError(errorMessage);
				return;
			}
			ControlUtils.setErrorStyle(numberPacketsTextField, false);
		} else {
			ControlUtils.setErrorStyle(numberPacketsTextField, false);
		}

		// Reaching here means every check passed; null restores the instructions and enables the
		// save button.
		setValidationError(null);
	}

	/**
	 * Shows/Hides the configuration validation error message.
	 *
	 * @param message - The error message, {@code null} to hide message.
	 */
	private void setValidationError(String message) {
		// The UI update is posted to the JavaFX application thread and runs later, whichever
		// thread started the validation.
		Platform.runLater(() -> {
			errorImageView.setImage(ImagesBundle.getImage(message == null ?
					"resources/graphics/obj16/info.png" : "resources/graphics/obj16/error.png"));
			// With no error, the instruction text comes back in the wording for transparent or
			// normal mode.
			errorLabel.setText(message == null ?
					XStudioAddon.getBundle().getString(deviceSelectorController
							.getIsLocalInTransparentModeProperty().get() ?
							"throughput.configuration.instructions_at" :
							"throughput.configuration.instructions") :
					message);
			if (message != null) {
				// The contains check keeps repeated errors from adding the style class twice.
				if (!errorLabel.getStyleClass().contains(STYLE_ERROR))
					errorLabel.getStyleClass().add(STYLE_ERROR);
			} else
				errorLabel.getStyleClass().remove(STYLE_ERROR);
			// The save button stays disabled while any error is shown.
			if (saveButton != null)
				saveButton.setDisable(message != null);
		});
	}

	/**
	 * Called by the selector through the listener interface whenever its own state needs the form
	 * checked again.
	 */
	@Override
	public void requestValidation() {
		validateConfiguration();
	}
}
