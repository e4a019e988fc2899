package com.pelviza.xstudio.app.view.devices;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.utils.InetFormatter;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xstudio.app.GatewaysManager;
import com.pelviza.xstudio.app.XBeesManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.ResettableProgressDialogListener;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.framesgenerator.IFramesGeneratorListener;
import com.pelviza.xstudio.app.utils.ControlUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextFormatter.Change;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;

/**
 * Controller class of the {@code "Add Device"} view.
 */
public class AddDeviceController {
	
	// Constants.
	private static final Baudrate DEFAULT_BAUDRATE = Baudrate.BD_9600;
	private static final DataBits DEFAULT_DATA_BITS = DataBits.DATA_8;
	private static final Parity DEFAULT_PARITY = Parity.NONE;
	private static final StopBits DEFAULT_STOP_BITS = StopBits.SB_1;
	private static final FlowControl DEFAULT_FLOW_CONTROL = FlowControl.NONE;
	private static final int DEFAULT_SSH_PORT = 22;
	
	private final static int TIMEOUT_WAIT_FOR_PORT = 10000;  // 10 seconds
	
	// Parameters for the ListView cell.
	private static final int COLUMN_WIDTH_ICON = 5;
	private static final int COLUMN_WIDTH_PORT = 35;
	private static final int COLUMN_WIDTH_DESCRIPTION = 60;
	
	// Variables.
	@FXML private ComboBox<String> baudrateCombo;
	@FXML private ComboBox<DataBits> dataBitsCombo;
	@FXML private ComboBox<Parity> parityCombo;
	@FXML private ComboBox<StopBits> stopBitsCombo;
	@FXML private ComboBox<FlowControl> flowControlCombo;
	@FXML private ListView<PortInfo> portListView;
	@FXML private Button refreshPortsButton;
	@FXML private ProgressIndicator loadingPortsIndicator;
	@FXML private TextField portTextField;
	@FXML private TextField ipTextField;
	@FXML private TextField netPortTextField;
	@FXML private TextField userNameTextField;
	@FXML private TextField passwordTextField;
	@FXML private PasswordField passwordField;
	@FXML private ToggleButton passwordToggle;
	@FXML private CheckBox storeCheckBox;
	@FXML private RadioButton netRadio;
	@FXML private RadioButton portRadio;
	@FXML private GridPane portSettingPane;
	@FXML private GridPane netSettingPane;
	@FXML private Text addDeviceDescription;
	@FXML private HBox errorBox;
	@FXML private ImageView errorImage;
	@FXML private Text errorText;
	@FXML private GridPane containerGridPane;
	
	private ObservableList<PortInfo> serialPorts = FXCollections.observableArrayList();
	private ObservableList<String> baudRates = FXCollections.observableArrayList();
	
	private XBeesManager xbeesManager;
	private XBeeDevice localXBeeDevice;
	private DeviceRecoverer deviceRecoverer;
	private int recoverResult;
	
	private GatewaysManager gwManager;
	private Gateway gateway;
	
	private IFramesGeneratorListener validationListener;
	
	/**
	 * ResettableProgressDialogListener implementation for the device recoverer.
	 * 
	 * Needed to handle confirmation dialogs properly when discovering a local device.
	 */
	private ResettableProgressDialogListener resettableProgressDialogListener = new ResettableProgressDialogListener(true) {
		
		public void finishProgress() {
			// Do nothing.
		}

		public void startUpdate() { 
			// Do nothing.
		}

		public void finishUpdate() { 
			// Do nothing.
		}

		@Override
		public void subTask(String s) {
			// Do nothing.
		}

		@Override
		public void worked(int value) {
			// Do nothing.
		}

		@Override
		public void done() {
			// Do nothing.
		}

		@Override
		public void addLogLine(String obj) { 
			// Do nothing.
		}

		@Override
		public void addLogText(String obj) { 
			// Do nothing.
		}

		public boolean openModemUpdateUsbDialog(boolean hardReset) {
			// Always confirm.
			return true;
		}

		@Override
		public void openError(String title, String message) {
			Platform.runLater(() -> XStudioAddon.openError(title, message)); 
		}

		public String openModemVersionDialog(XBeeFirmware xbeeFirmware, XBeeDevice xbeeDevice) {
			String[] versions = XBeeAddon.getAvailableModemVersions(xbeeFirmware, xbeeDevice);
			// Returns null when no modem version is available.
			return versions!= null && versions.length > 0 ? versions[0] : null;
		}
	};
	
	/**
	 * Initializes this class.
	 */
	@FXML
	private void initialize() {
		xbeesManager = XStudioAddon.getXBeesManager();
		gwManager = XStudioAddon.getGatewaysManager();
		// Bind description wrapping width to container width for making it responsive.
		addDeviceDescription.wrappingWidthProperty().bind(containerGridPane.widthProperty()
				.subtract(48)
				.subtract(containerGridPane.getPadding().getRight() * 2));
		// A hidden indicator takes no layout space.
		loadingPortsIndicator.managedProperty().bind(loadingPortsIndicator.visibleProperty());
		portListView.disableProperty().bind(portRadio.selectedProperty().not());
		portTextField.disableProperty().bind(portRadio.selectedProperty().not());
		// Refresh is disabled while a load runs, so two port services never overlap.
		refreshPortsButton.disableProperty().bind(portRadio.selectedProperty().not().or(loadingPortsIndicator.visibleProperty()));
		portSettingPane.disableProperty().bind(portRadio.selectedProperty().not());
		netSettingPane.disableProperty().bind(portRadio.selectedProperty());
		errorBox.visibleProperty().bind(errorText.textProperty().isNotEmpty());
		// The image's fit width is read once here, not bound, so later changes to it are not
		// reflected. Example: width 600, left padding 12 and fit width 16 give 600 - 24 - 16 =
		// 560.
		errorText.wrappingWidthProperty().bind(containerGridPane.widthProperty()
				.subtract(containerGridPane.getPadding().getLeft() * 2)
				.subtract(errorImage.fitWidthProperty().get()));
		// Set listeners for the serial port fields.
		// Port list cell factory.
		portListView.setCellFactory(param -> new PortListCell());
		// Port list listener.
		portListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// The list and text listeners feed each other. Selecting a port sets the text, and the
			// text listener re-selects the same item, which fires no further change.
			PortInfo port = portListView.getSelectionModel().getSelectedItem();
			if (port != null && portTextField != null)
				portTextField.setText(port.getPortName());
			validateFields();
		});
		// Port field listener.
		portTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Matches by exact port name. With no match the selection is cleared, but the typed
			// name is still used as the port.
			PortInfo port = serialPorts.stream()
					.filter(p -> p.getPortName().equals(portTextField.getText()))
					.findFirst()
					.orElse(null);
			if (port != null) {
				portListView.getSelectionModel().select(port);
			} else {
				portListView.getSelectionModel().clearSelection();
			}
			validateFields();
		});
		// Baudrate field listener.
		baudrateCombo.getEditor().textProperty().addListener((observable, oldValue, newValue) -> validateFields());
		// Data bits combo box listener.
		dataBitsCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldDataBits, newDataBits) -> validateFields());
		// Parity combo box listener.
		parityCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldParity, newParity) -> validateFields());
		// Stop bits combo box listener.
		stopBitsCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldStopBits, newStopBits) -> validateFields());
		// Flow control combo box listener.
		flowControlCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldFlowControl, newFlowControl) -> validateFields());
		// Port radio listener.
		portRadio.selectedProperty().addListener((observable, oldValue, newValue) -> validateFields());
		// Net radio listener.
		netRadio.selectedProperty().addListener((observable, oldValue, newValue) -> validateFields());
		// Set listeners for the net fields.
		// IP field listener.
		ipTextField.textProperty().addListener((observable, oldValue, newValue) -> validateFields());
		// Port field listener.
		Pattern decimalPattern = Pattern.compile("\\d*");
		// Rejects any edit whose resulting text contains a non-digit, so pasting "22a" is dropped.
		// An empty result is allowed so the field can be cleared.
		netPortTextField.setTextFormatter(new TextFormatter<String>((UnaryOperator<Change>) change -> {
			if(decimalPattern.matcher(change.getControlNewText()).matches())
				return change;
			return null;
		}));
		netPortTextField.textProperty().addListener((observable, oldValue, newValue) -> validateFields());
		// Sync password fields.
		passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());
		
		// Handle listener for the password toggle button to set the text visibility.
		//  - When the toggle is selected, the password text field is visible.
		//  - When the toggle is deselected, the password text field is hidden.
		passwordToggle.setOnAction(event -> {
			boolean showPassword = passwordToggle.isSelected();
			passwordTextField.setVisible(showPassword);
			passwordField.setVisible(!showPassword);
			// The tooltip names the next action: hide when shown, show when hidden.
			Tooltip.install(passwordToggle, new Tooltip(XStudioAddon.getBundle().getString(showPassword ? 
					"settings.authentication.hide_pwd.tooltip" : "settings.authentication.show_pwd.tooltip")));
		});
	}
	
	/**
	 * Initializes the values of all the fields and validates them.
	 */
	public void initializeValues() {
		// Runs on the FX thread because it sets control values and items.
		XStudioAddon.runOnFxThread(() -> {
			initValues();
			validateFields();
		});
	}
	
	/**
	 * Sets the listener that wants to be notified of the result of the fields validation.
	 * 
	 * @param listener The listener to notify.
	 */
	public void setValidationListener(IFramesGeneratorListener listener) {
		this.validationListener = listener;
	}

	/**
	 * Checks fields and shows an error if something is incorrect or does not filled properly. 
	 *
	 * @return {@code true} if there are no errors and all are properly filled, {@code false} otherwise.
	 */
	public boolean validateFields() {
		String error = null;
		Control incorrectControl = null;
		
		clearErrorStyles();
		// Validate serial fields.
		if (portRadio.isSelected()) {
			// Port.
			if (portTextField.textProperty().get() != null && portTextField.textProperty().get().isEmpty()) {
				error = XStudioAddon.getBundle().getString("add_device.error.invalid_port");
				incorrectControl = portTextField;
			}
			// Baudrate.
			else if (baudrateCombo.getValue() == null || baudrateCombo.getEditor().getText().isEmpty() || !baudrateCombo.getEditor().getText().chars().allMatch(Character::isDigit)) {
				error = XStudioAddon.getBundle().getString("add_device.error.invalid_baudrate");
				incorrectControl = baudrateCombo;
			} else if (dataBitsCombo.getSelectionModel().getSelectedIndex() == -1) {
				error = XStudioAddon.getBundle().getString("add_device.error.invalid_data_bits");
				incorrectControl = dataBitsCombo;
			} else if (parityCombo.getSelectionModel().getSelectedIndex() == -1) {
				error = XStudioAddon.getBundle().getString("add_device.error.invalid_parity");
				incorrectControl = parityCombo;
			} else if (stopBitsCombo.getSelectionModel().getSelectedIndex() == -1) {
				error = XStudioAddon.getBundle().getString("add_device.error.invalid_stop_bits");
				incorrectControl = stopBitsCombo;
			} else if (flowControlCombo.getSelectionModel().getSelectedIndex() == -1) {
				error = XStudioAddon.getBundle().getString("add_device.error.invalid_flow_control");
				incorrectControl = flowControlCombo;
			}
		}
		// Validate net fields.
		else {
			// IP Address.
			if (ipTextField.textProperty().get() != null && ipTextField.textProperty().get().isEmpty()) {
				error = XStudioAddon.getBundle().getString("add_device.error.invalid_ip");
				incorrectControl = ipTextField;
			}
			// Port.
			else if (netPortTextField.textProperty().get() != null && netPortTextField.textProperty().get().isEmpty()) {
				error = XStudioAddon.getBundle().getString("add_device.error.invalid_net_port");
				incorrectControl = netPortTextField;
			} else {
				// Off the FX thread, accepts a literal IP or a host name the resolver can resolve.
				// On the FX thread the name is not resolved here, so the UI never blocks; the
				// discovery resolves it. An unresolvable one shows the resolver's message after the
				// error text.
				try {
					// Try to get the internet address.
					if (!Platform.isFxApplicationThread())
						InetAddress.getByName(ipTextField.textProperty().get());
				} catch (UnknownHostException e) {
					error = XStudioAddon.getBundle().getString("add_device.error.invalid_ip") + ": " + e.getMessage();
					incorrectControl = ipTextField;
				}
				// Finally validate port.
				if (error == null) {
					int port = -1;
					try {
						// Try to parse port.
						port = Integer.parseInt(netPortTextField.textProperty().get());
					} catch (NumberFormatException e) {
						error = XStudioAddon.getBundle().getString("add_device.error.invalid_net_port") + ": " + e.getMessage();
					}
					// Valid range is 0..65535, so "70000" is rejected. A digit string too long for
					// an int, such as "99999999999", fails in parseInt above instead.
					if (error == null && (port < 0 || port > 65535)) 
						error = XStudioAddon.getBundle().getString("add_device.error.invalid_net_port");
					
					if (error != null)
						incorrectControl = netPortTextField;
				}
			}
		}
		// Set the error message and incorrect control (if any).
		setErrorMessage(error);
		if (error != null)
			ControlUtils.setErrorStyle(incorrectControl, true);
		// Notify the listener (if any).
		if (validationListener != null)
			validationListener.fieldsValidated(error == null && !loadingPortsIndicator.isVisible());

		return error == null;
	}
	
	/**
	 * Clears the error style of all the controls.
	 */
	private void clearErrorStyles() {
		// Serial fields.
		ControlUtils.setErrorStyle(portTextField, false);
		ControlUtils.setErrorStyle(baudrateCombo, false);
		ControlUtils.setErrorStyle(dataBitsCombo, false);
		ControlUtils.setErrorStyle(parityCombo, false);
		ControlUtils.setErrorStyle(stopBitsCombo, false);
		ControlUtils.setErrorStyle(flowControlCombo, false);
		// Net fields.
		ControlUtils.setErrorStyle(ipTextField, false);
		ControlUtils.setErrorStyle(netPortTextField, false);
	}
	
	/**
	 * Displays the provided error message in the corresponding label.
	 * 
	 * @param error The text to show as error. {@code null} if there is no error.
	 */
	public void setErrorMessage(String error) {
		errorText.setText(error);
	}
	
	/**
	 * Initializes the values of all the fields.
	 */
	private void initValues() {
		portListView.setItems(serialPorts);
		
		List<Baudrate> baudratesValues = Arrays.asList(Baudrate.values());
		List<String> baudratesStrings = baudratesValues.stream()
				.map(s -> String.valueOf(s.getValue()))
				.collect(Collectors.toList());
		baudRates = FXCollections.observableArrayList(baudratesStrings);
		baudrateCombo.setItems(baudRates);
		dataBitsCombo.setItems(FXCollections.observableArrayList(DataBits.values()));
		parityCombo.setItems(FXCollections.observableArrayList(Parity.values()));
		stopBitsCombo.setItems(FXCollections.observableArrayList(StopBits.values()));
		flowControlCombo.setItems(FXCollections.observableArrayList(FlowControl.values()));
		
		loadDefaultValues();
		refreshPorts();
	}
	
	/**
	 * Loads the default values of all the fields.
	 */
	private void loadDefaultValues() {
		baudrateCombo.getSelectionModel().select(String.valueOf(DEFAULT_BAUDRATE.getValue()));
		dataBitsCombo.getSelectionModel().select(DEFAULT_DATA_BITS);
		parityCombo.getSelectionModel().select(DEFAULT_PARITY);
		stopBitsCombo.getSelectionModel().select(DEFAULT_STOP_BITS);
		flowControlCombo.getSelectionModel().select(DEFAULT_FLOW_CONTROL);
		
		ipTextField.setText("");
		// The network port starts as 22 (DEFAULT_SSH_PORT).
		netPortTextField.setText(String.valueOf(DEFAULT_SSH_PORT));
		userNameTextField.setText("");
		passwordTextField.setText("");
		passwordTextField.setVisible(false);
		passwordField.setVisible(true);
		passwordToggle.setSelected(false);
		// Storing is selected by default.
		storeCheckBox.setSelected(true);
	}
	
	/**
	 * Refreshes the list of serial ports available.
	 */
	@FXML
	private void refreshPorts() {
		// The list stays empty until the load finishes.
		serialPorts.clear();
		
		Service<ArrayList<PortInfo>> s = new Service<ArrayList<PortInfo>>() {
			@Override
			protected Task<ArrayList<PortInfo>> createTask() {
				return new Task<ArrayList<PortInfo>>() {
					@Override
					protected ArrayList<PortInfo> call() throws Exception {
						// Report the fields as not valid while the ports are being loaded.
						if (validationListener != null)
							validationListener.fieldsValidated(false);
						
						return XStudioAddon.refreshPorts();
					}
				};
			}
		};
		
		// Re-selects the port already typed in the field, if it is still present after the
		// refresh.
		s.setOnSucceeded(e -> {
			loadingPortsIndicator.setVisible(false);
			ArrayList<PortInfo> result = s.getValue();
			serialPorts.addAll(result);
			
			// Check if a port with port name present in the port text field is present.
			// If so, select it.
			if (portTextField != null && portListView != null) {
				PortInfo port = serialPorts.stream()
						.filter(p -> p.getPortName().equals(portTextField.getText()))
						.findFirst()
						.orElse(null);
				if (port != null)
					portListView.getSelectionModel().select(port);
			}
			validateFields();
		});
		// On failure the list stays empty. Revalidating restores the listener's valid flag, which
		// depends on the indicator being hidden.
		s.setOnFailed(e -> {
			loadingPortsIndicator.setVisible(false);
			// Revalidate fields to set again the valid flag.
			validateFields();
		});
		
		// Shown before start, so any validation during the load reports not valid through the
		// listener.
		loadingPortsIndicator.setVisible(true);
		s.start();
	}
	
	/**
	 * Discovers the local device located with the current configuration.
	 * 
	 * @param showNotFoundError {@code true} to show an error when the device is not found, 
	 *                          {@code false} to try to recover it instead.
	 */
	public void discoverLocalDevice(boolean showNotFoundError) {
		// The manual-discovery flag is set only for serial discovery. Every serial outcome must
		// clear it: the not-found error, success, failure, or the recovery handlers.
		if (portRadio.isSelected())
			xbeesManager.isManualDiscoveryRunningProperty().set(true);
		
		Service<Void> s = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						if (portRadio.isSelected())
							discoverXBeeLocalDevice();
						else
							discoverNetLocalDevice();
						return null;
					}
				};
			}
		};
		
		XStudioAddon.createProgressDialog(s, XStudioAddon.getMainStage(),
				XStudioAddon.getBundle().getString("add_device.task.discover_xbee"),
				XStudioAddon.getBundle().getString("add_device.task.discover_xbee"));
		
		s.setOnSucceeded(e -> {
			if (portRadio.isSelected()) {
				if (localXBeeDevice == null) {
					// The local XBee device was not discovered with the given parameters.
					// Either show the error or try to recover the device.
					if (showNotFoundError) {
						xbeesManager.isManualDiscoveryRunningProperty().set(false);
						XStudioAddon.openError(XStudioAddon.getBundle().getString("add_device.error.device_not_found.title"), 
								XStudioAddon.getBundle().getString("add_device.error.device_not_found.description"));
					}
					else 
						recoverLocalXBeeDevice(getPortName(), getSerialPortConfiguration());
					// When recovery starts, the flag is left set here on purpose. The recovery
					// service's handlers clear it when they finish.
					return;
				}
				
				xbeesManager.xbeeDeviceDiscovered(localXBeeDevice, false);
				xbeesManager.handleDiscoveryFinished();
				xbeesManager.isManualDiscoveryRunningProperty().set(false);
			} else {
				if (gateway != null) {
					try {
						gwManager.gatewayDiscovered(gateway, true, false);
					} catch (IOException e1) {
						XBeeAddon.openError(XStudioAddon.getBundle().getString("add_device.error.discovering_device.title"), 
								InetFormatter.fromInetAddress(gateway.getMainIPAddress()) + ": " + e1.getMessage());
					}
				}
				gwManager.handleDiscoveryFinished(true);
			}
		});
		s.setOnFailed(e -> {
			String description = null;
			// Falls back to the generic unknown-error text when the event carries no service or
			// exception.
			String details = e != null && e.getSource() != null && ((Service<?>)e.getSource()).getException() != null ? 
					((Service<?>)e.getSource()).getException().getMessage() : 
					XStudioAddon.getBundle().getString("general.unknown.error");
			
			// Only the serial path owns the manual-discovery flag, so only it clears the flag.
			// Both paths show the same message.
			if (portRadio.isSelected()) {
				xbeesManager.isManualDiscoveryRunningProperty().set(false);
				description = MessageFormat.format(
						XStudioAddon.getBundle().getString("add_device.error.discovering_device.description"), details);
			} else {
				description = MessageFormat.format(
						XStudioAddon.getBundle().getString("add_device.error.discovering_device.description"), details);
			}
			XStudioAddon.openError(XStudioAddon.getBundle().getString("add_device.error.discovering_device.title"), description);
		});
		
		s.start();
	}
	
	/**
	 * Discovers the local XBee device located in the serial port configuration given by the user.
	 * 
	 * @throws Exception if there is an error retrieving the local XBee device.
	 */
	public void discoverXBeeLocalDevice() throws Exception {
		String portName = callOnFxThread(this::getPortName);
		
		// Wait until the port is no longer in use for a discovery, up to the timeout.
		long timeout = System.currentTimeMillis() + TIMEOUT_WAIT_FOR_PORT;
		// Polls every 100 ms for up to TIMEOUT_WAIT_FOR_PORT (10 s) while another discovery holds
		// the port.
		while (xbeesManager.isPortInUseForDiscovery(portName) && System.currentTimeMillis() < timeout)
			Thread.sleep(100);
		// Checked again after the loop, so a port freed on the last poll is still used. A port
		// still busy at the deadline fails the task with the port-in-use message.
		if (xbeesManager.isPortInUseForDiscovery(portName))
			throw new Exception(XStudioAddon.getBundle().getString("add_device.error.port_in_use"));
		// Replaces any previously found device, and may set it to null.
		localXBeeDevice = XBee.getXBeeDevice(portName, callOnFxThread(this::getSerialPortConfiguration));
	}
	
	/**
	 * Discovers the local gateway located with the current network configuration.
	 * 
	 * @throws Exception if there is an error retrieving the local gateway.
	 */
	public void discoverNetLocalDevice() throws Exception {
		// Any failure here, such as an unresolvable host or an unparsable port, fails the task and
		// is reported by the onFailed handler.
		gateway = Gateway.getGateway(InetAddress.getByName(ipTextField.textProperty().get()), 
				Integer.parseInt(netPortTextField.textProperty().get()), 
				userNameTextField.textProperty().get(), 
				passwordField.getText(), 
				storeCheckBox.isSelected(), 
				5000);
	}
	
	/**
	 * Recovers the XBee device located in the provided port and with the provided XBee port parameters.
	 * 
	 * @param port The local XBee serial port that contains the device.
	 * @param serialPortParameters The XBee serial port parameters that failed to retrieve the device.
	 * 
	 * @see DeviceRecoverer
	 */
	private void recoverLocalXBeeDevice(String port, XBeeSerialPortParameters serialPortParameters) {
		Service<Void> s = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Create recoverer and invoke recover API.
						deviceRecoverer = new DeviceRecoverer(port, resettableProgressDialogListener);
						// Stored in a field so the FX-thread success handler can read the result
						// after the worker finishes.
						recoverResult = deviceRecoverer.recoverDevice();

						// Try to add the device with the new serial parameters.
						XBeeSerialPortParameters newSerialPortParams = deviceRecoverer.getNewSerialPortParameters();

						// Keep the hardware or software flow control selected by the user.
						if (flowControlCombo.getSelectionModel().getSelectedItem().equals(FlowControl.HARDWARE))
							newSerialPortParams.flowControl = FlowControl.HARDWARE.getValue();
						else if (flowControlCombo.getSelectionModel().getSelectedItem().equals(FlowControl.SOFTWARE))
							newSerialPortParams.flowControl = FlowControl.SOFTWARE.getValue();

						// Only recover results 0 and 1 go on to reopen the device. Any other
						// result leaves localXBeeDevice as it was, and the success handler then
						// reports the device as not found.
						if (recoverResult == 0 || recoverResult == 1) {
							// Send a dummy API frame to the device.
							if (recoverResult == 1)
								sendDummyAPIFrame(portTextField.getText(), newSerialPortParams);

						    // Try to get the device with the new parameters.
						    XBeeDevice.SHOULD_DETERMINE_ROLE = false;
						    try {
						        localXBeeDevice = XBee.getXBeeDevice(callOnFxThread(AddDeviceController.this::getPortName), newSerialPortParams);
						    } catch (XBeeException e) {
						        localXBeeDevice = null;
						        AppLogger.logError(e.getMessage(), e, getClass());
						    }
						    
						    if (localXBeeDevice != null)
						    	// Exit the device from AT command mode to prevent discovering it in that mode later.
						    	exitCommandMode(localXBeeDevice, newSerialPortParams);
						}
						
						return null;
					}
				};
			}
		};
		
		XStudioAddon.createProgressDialog(s, XStudioAddon.getMainStage(), 
				XStudioAddon.getBundle().getString("add_device.task.discover_correct_port_config"), 
				XStudioAddon.getBundle().getString("add_device.task.discover_correct_port_config.description"));
		
		s.setOnSucceeded(e -> {
			// The retry passes true, so a second miss shows the not-found error instead of
			// starting another recovery. This keeps recovery from looping.
			if (localXBeeDevice == null && recoverResult == 1) {
				// Try the discovery again.
				discoverLocalDevice(true);
			} else {
				if (localXBeeDevice != null) {
					xbeesManager.xbeeDeviceDiscovered(localXBeeDevice, true);
				} else {
					XStudioAddon.openError(XStudioAddon.getBundle().getString("add_device.error.discovering_device.title"), 
							MessageFormat.format(XStudioAddon.getBundle().getString("add_device.error.discovering_device.description"),
									XStudioAddon.getBundle().getString("add_device.error.user_cancel")));
				}
				xbeesManager.setDiscoveryProcessFinished();
				xbeesManager.isManualDiscoveryRunningProperty().set(false);
			}
		});
		s.setOnFailed(e -> {
			xbeesManager.setDiscoveryProcessFinished();
			xbeesManager.isManualDiscoveryRunningProperty().set(false);
			XStudioAddon.openError(XStudioAddon.getBundle().getString("add_device.error.discovering_device.title"), 
					MessageFormat.format(XStudioAddon.getBundle().getString("add_device.error.discovering_device.description"), 
							e.getSource().getException().getMessage()));
		});
		
		s.start();
	}
	
	/**
	 * Exits the AT command mode of the given XBee module.
	 * 
	 * @param localXBeeDevice The XBee device to exit from AT command mode.
	 * @param serialPortParameters The XBee serial port parameters used to exit from AT command mode. This may be 
	 *                             different than the real serial port parameters of the XBee device, so this 
	 *                             attribute will be the ones used during the required operations with device and 
	 *                             at the end the original values will be restored.
	 */
	private void exitCommandMode(XBeeDevice localXBeeDevice, XBeeSerialPortParameters serialPortParameters) {
		// Get the current port parameters.
		XBeeSerialPortParameters originalParameters = ((AbstractXBeeSerialPort) localXBeeDevice.getXBeeInterface()).getPortParameters();
		// If needed, change the port parameters to the given one.
		if (!originalParameters.equals(serialPortParameters)) {
			try {
				((AbstractXBeeSerialPort) localXBeeDevice.getXBeeInterface()).setPortParameters(serialPortParameters);
			} catch (XBeeException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
			}
		}
		// Remembers the connection state so the device is disconnected afterwards only if this
		// method opened it.
		boolean wasConnected = localXBeeDevice.isConnected();
		XBeeMode mode = localXBeeDevice.getMode();
		// Switch the device to AT mode to exit the command mode.
		if (mode.equals(XBeeMode.API) || mode.equals(XBeeMode.API_ESCAPE))
			localXBeeDevice.setMode(XBeeMode.AT);
		try {
			if (!wasConnected)
				localXBeeDevice.connect();
			// Exit the device from AT command mode.
			localXBeeDevice.exitATCommandMode();
		} catch (XBeeException | InvalidModeException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		} finally {
			// Runs even when connect or exit fails, so a connection opened here is never left
			// open.
			if (!wasConnected)
				localXBeeDevice.disconnect();
		}
		// Restore the original mode in case the device was in API/ESC mode.
		if (mode.equals(XBeeMode.API) || mode.equals(XBeeMode.API_ESCAPE))
			localXBeeDevice.setMode(mode);
		// If they were changed, restore the original port parameters.
		if (!originalParameters.equals(serialPortParameters)) {
			try {
				((AbstractXBeeSerialPort) localXBeeDevice.getXBeeInterface()).setPortParameters(originalParameters);
			} catch (XBeeException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
			}
		}
	}
	
	/**
	 * Retrieves the local serial port selected.
	 * 
	 * @return Selected serial port.
	 */
	public String getPortName() {
		// Validate fields.
		if (!validateFields())
			return null;
		
		return portTextField.getText();
	}
	
	/**
	 * Retrieves the local serial port selected.
	 * 
	 * @return Selected serial port.
	 */
	public PortInfo getPort() {
		// Validate fields.
		if (!validateFields())
			return null;
		
		// The PortInfo is built from the name alone.
		return new PortInfo(portTextField.getText());
	}
	
	/**
	 * Retrieves the local serial port configuration.
	 * 
	 * @return The configuration of the serial port.
	 */
	public XBeeSerialPortParameters getSerialPortConfiguration() {
		// Validate fields.
		if (!validateFields())
			return null;
		
		// validateFields guarantees that the editor holds only digits and that every combo has a
		// selection.
		return new XBeeSerialPortParameters(Integer.parseInt(baudrateCombo.getEditor().getText()), 
				dataBitsCombo.getSelectionModel().getSelectedItem().getValue(),
				stopBitsCombo.getSelectionModel().getSelectedItem().getValue(),
				parityCombo.getSelectionModel().getSelectedItem().getValue(),
				flowControlCombo.getSelectionModel().getSelectedItem().getValue());
		
	}
	
	/**
	 * Runs the given callable on the FX thread and waits for its result.
	 * 
	 * @param callable The callable to run.
	 * @return The result of the callable.
	 * @throws Exception if the callable fails or the wait is interrupted.
	 */
	private <T> T callOnFxThread(Callable<T> callable) throws Exception {
		if (Platform.isFxApplicationThread())
			return callable.call();
		FutureTask<T> future = new FutureTask<>(callable);
		Platform.runLater(future);
		return future.get();
	}
	
	/**
	 * Sends a dummy API frame to the given port with the given parameters. Errors are ignored.
	 * 
	 * @param port The serial port to send the frame to.
	 * @param xbeeParameters The XBee device parameters to use in the serial connection.
	 */
	private void sendDummyAPIFrame(String port, XBeeSerialPortParameters xbeeParameters) {
		AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort)XBee.getPortInterface(port, xbeeParameters);
		try {
			serialPort.connect();
			// Writes one fixed frame. Any connect or write error is ignored, and the port is
			// always disconnected.
			serialPort.writeData(HexUtils.hexStringToByteArray("7E00040801415065"));
		} catch (XBeeException e) {
			return;
		} catch (IOException e) {
			return;
		} finally {
			// Disconnect runs even when connect itself failed.
			serialPort.disconnect();
		}
	}
	
	// Classes.
	
	/**
	 * This class represents the custom {@code ListCell}s for the {@code PortListView} objects.
	 * 
	 * <p>Those cells show the main information of each {@code PortInfo}.</p>
	 * 
	 * @see PortInfo
	 */
	private class PortListCell extends ListCell<PortInfo> {
		@Override
		protected void updateItem(PortInfo item, boolean empty) {
			super.updateItem(item, empty);
			updateItemLayout(item, empty);
		}
		
		/**
		 * Updates the item layout.
		 * 
		 * @param item The port of this list cell if not empty.
		 * @param empty {@code true} if this list cell is empty, {@code false} otherwise.
		 */
		private void updateItemLayout(PortInfo item, boolean empty) {
			// Cells are reused, so empty cells must drop their graphic or they would show a stale
			// port.
			if (!empty && item != null) {
				GridPane box = new GridPane();
				box.setHgap(10);
				ColumnConstraints c = new ColumnConstraints();
				c.setHalignment(HPos.CENTER);
				// Column percentages 5 + 35 + 60 = 100 fill the cell width.
				c.setPercentWidth(COLUMN_WIDTH_ICON);
				ColumnConstraints c1 = new ColumnConstraints();
				c1.setHalignment(HPos.LEFT);
				c1.setPercentWidth(COLUMN_WIDTH_PORT);
				ColumnConstraints c2 = new ColumnConstraints();
				c2.setHalignment(HPos.LEFT);
				c2.setHgrow(Priority.ALWAYS);
				c2.setPercentWidth(COLUMN_WIDTH_DESCRIPTION);
				box.getColumnConstraints().addAll(c, c1, c2);
				
				Image icon = ImagesBundle.getImage("resources/graphics/obj16/serial_port.png");
				ImageView iconImage = new ImageView(icon);
				
				Label portLable = new Label(item.getPortName());
				Label descriptionLabel = new Label(item.getPortDescription());
				
				box.add(iconImage, 0, 0);
				box.add(portLable, 1, 0);
				box.add(descriptionLabel, 2, 0);
				
				setGraphic(box);
			}
			else
				setGraphic(null);
		}
	}
}
