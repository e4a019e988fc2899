package com.pelviza.xstudio.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeConnectionsManager;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.listeners.XBeePacketSendListener;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.GatewayXBeeModule;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.MQTTGateway;
import com.pelviza.xstudio.app.models.tracelogger.TraceLogEntry;
import com.pelviza.xstudio.app.models.tracelogger.TraceLoggerPacket;
import com.pelviza.xstudio.app.models.tracelogger.TraceLoggerSession;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.DateUtils;
import com.pelviza.xstudio.app.view.device.console.XBeePacketsViewerController;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import javax.xml.bind.JAXB;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.xml.sax.InputSource;

public class TraceLoggerController implements EventHandler {
	// Constants.
	
	private static final String PROCESS_ID_TRACE_LOGGER = "TRACE_LOGGER";

	private static final int COLUMN_WIDTH_ICON = 5;
	private static final int COLUMN_WIDTH_ID = 5;
	private static final int COLUMN_WIDTH_DEVICE = 15; 
	private static final int COLUMN_WIDTH_DATE = 17; 
	private static final int COLUMN_WIDTH_LENGTH = 8; 
	private static final int COLUMN_WIDTH_TYPE = 15;
	private static final int COLUMN_WIDTH_PACKET = 35;
	
	private static final String STYLE_ROW_SENT = "tracelogger-row-sent";
	private static final String STYLE_ROW_RECEIVED = "tracelogger-row-received";
	
	private static final String DEFAULT_NAME_SESSION = "trace_logger_session_%s.xml";
	private static final String EXTENSION_XML = "*.xml";
	
	// Variables.
	
	@FXML private ComboBox<DigiDevice> devicesComboBox;
	
	@FXML private ToggleButton startButton;
	@FXML private Button infoButton;
	@FXML private ToggleButton filterButton;
	@FXML private ToggleButton lockScrollButton;
	@FXML private Button loadLogButton;
	@FXML private Button saveLogButton;
	@FXML private Button clearLogButton;
	
	@FXML private TableView<TraceLogEntry> logTableView;
	@FXML private TableColumn<TraceLogEntry, Image> iconTableColumn;
	@FXML private TableColumn<TraceLogEntry, Long> idTableColumn;
	@FXML private TableColumn<TraceLogEntry, String> deviceTableColumn;
	@FXML private TableColumn<TraceLogEntry, String> dateTableColumn;
	@FXML private TableColumn<TraceLogEntry, Integer> lengthTableColumn;
	@FXML private TableColumn<TraceLogEntry, String> typeTableColumn;
	@FXML private TableColumn<TraceLogEntry, String> packetTableColumn;
	
	private IEventBroker eventBroker;
	
	private HashMap<DigiDevice, XBeePacketSendListener> sendListeners = new HashMap<DigiDevice, XBeePacketSendListener>();
	private HashMap<DigiDevice, XBeePacketReceiveListener> receiveListeners = new HashMap<DigiDevice, XBeePacketReceiveListener>();
	
	private ScrollPane packetsViewerPane;
	private XBeePacketsViewerController packetsViewerController;
	
	private ObservableList<DigiDevice> devicesList = FXCollections.observableArrayList();
	private ObservableList<TraceLogEntry> packetsList = FXCollections.observableArrayList();
	
	private Timer scrollTimer = new Timer();
	private ScrollTask scrollTask;
	
	private XBeeConnectionsManager connectionsManager;
	
	private boolean sessionLoaded = false;
	
	private LocalXBeeModule allDevices = new LocalXBeeModule();
	
	/**
	 * Called when the FXML is initialized after all the variables are initialized.
	 */
	@FXML
	public void initialize() {
		// Subscribe to events.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.subscribe("CLEAR_TRACE_LOGGER", this);
		
		connectionsManager = XBeeAddon.getXBeeConnectionsManager();
		
		// Set devices combo cells factory.
		Callback<ListView<DigiDevice>, ListCell<DigiDevice>> cellFactory = new Callback<ListView<DigiDevice>, ListCell<DigiDevice>>() {
			@Override
			public ListCell<DigiDevice> call(ListView<DigiDevice> l) {
				return new ListCell<DigiDevice>() {
					@Override
					protected void updateItem(DigiDevice item, boolean empty) {
						super.updateItem(item, empty);
						if (item == null || empty) {
							setText(null);
						} else if ((item instanceof LocalXBeeModule && ((LocalXBeeModule)item).getXBeeDevice() != null) 
								|| isGateway(item)) {
							setText(item.addressProperty().get()
									+ (item.nameProperty().get() != null ? " (" + item.nameProperty().get() + ")" : ""));
						} else {
							// This branch is how the "All Devices" entry is labelled: it is
							// reached by any item that is neither a gateway nor a LocalXBeeModule
							// with an XBee device.
							setText(XStudioAddon.getBundle().getString("tracelogger.device_selector.all"));
						}
					}
				};
			}
		};
		// The button cell uses the same rendering as the popup cells, so the closed combo shows
		// the same address/name text, or the "All Devices" label.
		devicesComboBox.setButtonCell(cellFactory.call(null));
		devicesComboBox.setCellFactory(cellFactory);
		devicesComboBox.setPromptText(XStudioAddon.getBundle().getString("tracelogger.device_selector.prompt"));
		devicesComboBox.setItems(devicesList);
		// The device cannot be changed while a trace is running; the start button in turn needs a
		// selection.
		devicesComboBox.disableProperty().bind(startButton.selectedProperty());
		
		// Keep the devices list in sync with the local devices.
		ListChangeListener<DigiDevice> listener = (ListChangeListener.Change<? extends DigiDevice> c) -> {
			// Store the currently selected item.
			DigiDevice selectedItem = devicesComboBox.getSelectionModel().getSelectedItem();
			
			// Clear the combo's selection temporarily and set the prompt text.
			devicesComboBox.getSelectionModel().clearSelection();
			// Clearing the value before editing the list keeps a removed device from staying shown
			// as the selection; the prompt text appears until a selection is restored below.
			devicesComboBox.setValue(null);
			
			while (c.next()) {
				if (c.wasAdded()) {
					// Remove the "All Devices" item temporarily.
					devicesList.remove(allDevices);
					
					for (DigiDevice device : c.getAddedSubList()) {
						// Add the item only if it is a gateway or it is an XBee.
						XBeeDevice xbeeDevice = getXBeeDevice(device);
						// Only gateways and items that already have an XBee device are offered for
						// tracing.
						if (!isGateway(device) && xbeeDevice == null) continue;
						
						devicesList.add(device);
						
						// Start tracking the device as it was connected.
						if (startButton.isSelected()) startTrackingDevice(device);
					}
					
					// Always add the "All Devices" item at the end.
					devicesList.add(allDevices);
				}
				if (c.wasRemoved()) {
					for (DigiDevice xbee : c.getRemoved()) {
						devicesList.remove(xbee);
						
						// Stop tracking the device as it was disconnected.
						if (startButton.isSelected()) stopTrackingDevice(xbee);
						
						// Stop logging if the removed device is the currently selected one and logging is started.
						if (selectedItem != null && selectedItem.equals(xbee) && startButton.isSelected()) stopTraceLogger();
					}
				}
			}
			
			// Restore selected item if it is still there.
			if (selectedItem != null) {
				// "All Devices" is always re-added at the end of the list, so selectLast lands on
				// that entry here.
				if (selectedItem == allDevices) {
					// Select the last item of the list if the selected item was "All Devices".
					devicesComboBox.getSelectionModel().selectLast();
				} else if (devicesList.contains(selectedItem)) {
					// Select the previously selected item if the XBee still exists.
					devicesComboBox.getSelectionModel().select(selectedItem);
				}
			}
		};
		XStudioAddon.getLocalDevices().addListener(listener);
		
		devicesList.add(allDevices);
		
		// Basic start button handling.
		startButton.disableProperty().bind(devicesComboBox.getSelectionModel().selectedItemProperty().isNull());
		
		// Basic info button handling.
		infoButton.disableProperty().bind(logTableView.getSelectionModel().selectedItemProperty().isNull());
		
		// Basic lock scroll handling.
		lockScrollButton.disableProperty().bind(startButton.selectedProperty().not());
		
		// Basic load log button handling (only enable when not started).
		loadLogButton.disableProperty().bind(startButton.selectedProperty());
		
		// Save and clear buttons must only be enabled if there is at least one packet in the list.
		saveLogButton.disableProperty().bind(Bindings.isEmpty(packetsList));
		clearLogButton.disableProperty().bind(Bindings.isEmpty(packetsList));
		
		// Column width definition.
		iconTableColumn.maxWidthProperty().bind(logTableView.widthProperty().multiply(COLUMN_WIDTH_ICON / 100.0));
		idTableColumn.maxWidthProperty().bind(logTableView.widthProperty().multiply(COLUMN_WIDTH_ID / 100.0));
		deviceTableColumn.maxWidthProperty().bind(logTableView.widthProperty().multiply(COLUMN_WIDTH_DEVICE / 100.0));
		dateTableColumn.maxWidthProperty().bind(logTableView.widthProperty().multiply(COLUMN_WIDTH_DATE / 100.0));
		lengthTableColumn.maxWidthProperty().bind(logTableView.widthProperty().multiply(COLUMN_WIDTH_LENGTH / 100.0));
		typeTableColumn.maxWidthProperty().bind(logTableView.widthProperty().multiply(COLUMN_WIDTH_TYPE / 100.0));
		packetTableColumn.maxWidthProperty().bind(logTableView.widthProperty().multiply(COLUMN_WIDTH_PACKET / 100.0));
		
		// Basic column properties structure.
		iconTableColumn.setCellValueFactory(cell -> cell.getValue().iconProperty());
		idTableColumn.setCellValueFactory(cell -> cell.getValue().idProperty().asObject());
		deviceTableColumn.setCellValueFactory(cell -> cell.getValue().deviceProperty());
		dateTableColumn.setCellValueFactory(cell -> cell.getValue().dateProperty());
		lengthTableColumn.setCellValueFactory(cell -> cell.getValue().lengthProperty().asObject());
		typeTableColumn.setCellValueFactory(cell -> cell.getValue().typeProperty());
		packetTableColumn.setCellValueFactory(cell -> cell.getValue().packetProperty());
		
		// Configure the icon column to display the corresponding arrow icon.
		configureIconColumnDisplay();
		
		// Configure the table view.
		logTableView.setPlaceholder(new Label(XStudioAddon.getBundle().getString("tracelogger.table.no_entries")));
		logTableView.setItems(packetsList);
		
		// Add a list change listener for automatic scrolling.
		packetsList.addListener((ListChangeListener.Change<? extends TraceLogEntry> change) -> {
			// Debounce: every list change cancels the pending timer and schedules a fresh scroll
			// 50 ms later. A burst of packets therefore causes one scroll, about 50 ms after the
			// last change, not one per packet.
			if (scrollTimer != null) {
				scrollTimer.cancel();
				scrollTimer.purge();
			}
			scrollTimer = new Timer();
			scrollTask = new ScrollTask();
			scrollTimer.schedule(scrollTask, 50);
		});
		
		// Configure rows to be styled.
		logTableView.setRowFactory(table -> {
			final TableRow<TraceLogEntry> row = new TableRow<TraceLogEntry>() {
				@Override
				protected void updateItem(TraceLogEntry entry, boolean empty) {
					super.updateItem(entry, empty);
					
					// First remove the corresponding styles and then apply the correct one.
					getStyleClass().removeAll(STYLE_ROW_SENT, STYLE_ROW_RECEIVED);
					if (entry != null && !empty)
						getStyleClass().add(entry.isReceived() ? STYLE_ROW_RECEIVED : STYLE_ROW_SENT);
				}
			};
			row.setOnMouseClicked(event -> {
				// A double-click on an empty row is ignored; otherwise it opens the same dialog as
				// the info button.
				if (event.getClickCount() == 2 && !row.isEmpty()) displayEntryInfo(row.getItem());
			});
			return row;
		});
		
		// Load the XBee packets viewer.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/pelviza/xstudio/app/view/device/console/XBeePacketsViewer.fxml"));
		loader.setResources(XStudioAddon.getBundle());
		// If the viewer cannot be loaded, the error is logged and the Trace Logger still opens.
		try {
			Node mainPane = loader.load();
			packetsViewerController = loader.getController();
			packetsViewerPane = new ScrollPane(mainPane);
			packetsViewerPane.setFitToWidth(true);
			packetsViewerPane.setFitToHeight(true);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
		// Filtering is not available, so hide its button.
		filterButton.setVisible(false);
		filterButton.setManaged(false);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		// Only the topic subscribed in initialize is handled; other topics are ignored.
		switch (event.getTopic()) {
		case "CLEAR_TRACE_LOGGER":
			clearLogSelection();
			break;
		}
	}
	
	/**
	 * Forces the Trace Logger to stop.
	 */
	private void stopTraceLogger() {
		// Setting the selection programmatically does not fire the button's action, so the handler
		// is called explicitly to stop tracking every device.
		startButton.setSelected(false);
		handleStartClicked();
	}
	
	/**
	 * Clears the current log selection.
	 */
	private void clearLogSelection() {
		logTableView.getSelectionModel().clearSelection();
	}
	
	/**
	 * Called when the start button is clicked to enable/disable Trace Logger.
	 */
	@FXML
	private void handleStartClicked() {
		// Prompt the user for overriding the entries if a session was loaded.
		if (startButton.isSelected() && sessionLoaded) {
			// Unselect before asking, so the button stays off if the user declines. On acceptance
			// it is reselected and the loaded entries are discarded. The flag is reset so the next
			// start does not ask again.
			startButton.setSelected(false);
			boolean response = XStudioAddon.openQuestion(
					XStudioAddon.getBundle().getString("tracelogger.start.session_loaded.title"),
					XStudioAddon.getBundle().getString("tracelogger.start.session_loaded.description"));
			if (!response)
				return;
			
			startButton.setSelected(true);
			handleClearLogClicked();
			sessionLoaded = false;
		}
		
		// Verify if the operating mode is supported for tracking.
		XBeeMode mode = null;
		DigiDevice fromSelectedXBee = devicesComboBox.getValue();
		XBeeDevice selectedXBee = getXBeeDevice(fromSelectedXBee);
		boolean fromSelected = selectedXBee != null;
		if (selectedXBee != null)
			mode = selectedXBee.getActualMode();
		
		// The API mode check applies only when one specific XBee is selected. "All Devices" and
		// gateways without a module skip it. A null mode is reported as "None".
		if (startButton.isSelected() && fromSelected
				&& mode != XBeeMode.API
				&& mode != XBeeMode.API_ESCAPE) {
			startButton.setSelected(false);
			XStudioAddon.openError(XStudioAddon.getBundle().getString("tracelogger.error.not_in_api.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("tracelogger.error.not_in_api.description"),
							mode != null ? mode.toString() : "None"));
			return;
		}
		
		startButton.getTooltip().setText(XStudioAddon.getBundle().getString(startButton.isSelected()
				? "tracelogger.stop.tooltip" : "tracelogger.start.tooltip"));
		
		// With a specific device selected, only that device is started or stopped and the loop
		// ends after it. With "All Devices", every gateway or XBee-backed item is handled.
		for (DigiDevice device : devicesComboBox.getItems()) {
			XBeeDevice xbeeDevice = getXBeeDevice(device);
			if (xbeeDevice == null && !isGateway(device)) continue;

			// If the user has selected a particular XBee device then listen only for that device.
			if (fromSelected && !device.equals(fromSelectedXBee)) continue;
			
			if (startButton.isSelected())
				startTrackingDevice(device);
			else
				stopTrackingDevice(device);

			if (fromSelected) break;
		}
	}
	
	/**
	 * Starts tracking the packets sent and received by the given device.
	 * @param device to start tracking.
	 */
	private void startTrackingDevice(DigiDevice device) {
		// A gateway without XBee module must be initialized first; tracking is
		// started or stopped once its initialization finishes.
		XBeeDevice xbeeDevice = getXBeeDevice(device);
		// A gateway without an XBee module cannot be tracked yet, so it is initialised first. The
		// one-shot listener below finishes the job: it removes itself on the first change of the
		// initializing flag. It retries tracking only if initialisation ended (false) with the
		// device initialised; otherwise it stops tracking.
		if (isGateway(device) && xbeeDevice == null) {
			((Gateway)device).init(null);
			ChangeListener<Boolean> initializingListener = new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					device.initializingProperty().removeListener(this);
					if (newValue != null && !newValue && device.initializedProperty().get())
						startTrackingDevice(device);
					else
						stopTrackingDevice(device);
				}
			};
			device.initializingProperty().addListener(initializingListener);
			return;
		}
		
		if (xbeeDevice == null) return;
		
		// Create a packet send listener.
		XBeePacketSendListener sendListener = sendListeners.get(device);
		if (sendListener == null) {
			sendListener = new PacketSendListener(device); 
			sendListeners.put(device, sendListener);
		}
		
		// Create a packet receive listener.
		XBeePacketReceiveListener receiveListener = receiveListeners.get(device);
		if (receiveListener == null) {
			receiveListener = new PacketReceiveListener(device);
			receiveListeners.put(device, receiveListener);
		}

		// Add both listeners to the XBee device.
		xbeeDevice.addPacketSendListener(sendListener);
		xbeeDevice.addPacketReceiveListener(receiveListener);
		
		// The logger holds the link while it traces, so the frames that the device sends on its
		// own are read too.
		try {
			connectionsManager.connectDevice(xbeeDevice, PROCESS_ID_TRACE_LOGGER);
		} catch (XBeeException e) {
			AppLogger.logError(e.getMessage(), e);
		}
	}
	
	/**
	 * Stops tracking the packets sent and received by the given device.
	 * @param device to stop tracking.
	 */
	private void stopTrackingDevice(DigiDevice device) {
		XBeeDevice xbeeDevice = getXBeeDevice(device);
		// Devices without an XBee device (including a gateway still initialising) have no
		// listeners to remove.
		if (xbeeDevice == null) return;

		// Retrieve the packet send listener from the corresponding list.
		XBeePacketSendListener sendListener = sendListeners.get(device);
		
		// Retrieve the packet receive listener from the corresponding list.
		XBeePacketReceiveListener receiveListener = receiveListeners.get(device);
		
		// Remove both listeners from the XBee device.
		if (sendListener != null) xbeeDevice.removePacketSendListener(sendListener);
		if (receiveListener != null) xbeeDevice.removePacketReceiveListener(receiveListener);
		
		connectionsManager.disconnectDevice(xbeeDevice, PROCESS_ID_TRACE_LOGGER);
	}

	/**
	 * Returns whether or not the device is a gateway.
	 * @param device Device to check if it is a gateway
	 * @return true if is a gateway, false otherwise
	 */
	private boolean isGateway(DigiDevice device) {
		// Only MQTT gateways count as gateways here.
		return device instanceof MQTTGateway;
	}

	/**
	 * Returns the XBeeDevice contained in given device, or null if could not find
	 * one from device.
	 * @param device A device containing a possible XBeeDevice
	 * @return XBeeDevice or null if is a Digi device or could not retrieve it
	 */
	private XBeeDevice getXBeeDevice(DigiDevice device) {
		// A LocalXBeeModule's own XBee device is returned as is, and may be null. For a gateway,
		// null is returned while it has no XBee module.
		if (device instanceof LocalXBeeModule)
			return ((LocalXBeeModule) device).getXBeeDevice();

		if (isGateway(device)) {
			GatewayXBeeModule gatewayXBeeModule = ((MQTTGateway)device).getXBeeModule();
			if (gatewayXBeeModule != null) return gatewayXBeeModule.getXBeeDevice();
		}
		
		return null;
	}
	
	/**
	 * Called when the information button is clicked to open the selected packet info.
	 */
	@FXML
	private void handleInfoClicked() {
		displayEntryInfo(logTableView.getSelectionModel().getSelectedItem());
	}
	
	/**
	 * Called when the filter button is clicked.
	 */
	@FXML
	private void handleFilterClicked() {
		// Filtering is not available.
	}
	
	/**
	 * Called when the auto-scroll button is clicked to enable/disable it.
	 */
	@FXML
	private void handleLockScrollClicked() {
		// Change the tooltip text to reflect the new state.
		lockScrollButton.getTooltip().setText(XStudioAddon.getBundle().getString(lockScrollButton.isSelected()
				? "tracelogger.unlock.tooltip" : "tracelogger.lock.tooltip"));
	}
	
	/**
	 * Called when the load session button is clicked.
	 */
	@FXML
	private void handleLoadClicked() {
		// Prompt the user for overriding the entries if there is at least one already stored.
		if (!packetsList.isEmpty()) {
			boolean response = XStudioAddon.openQuestion(
					XStudioAddon.getBundle().getString("tracelogger.load.not_empty.title"),
					XStudioAddon.getBundle().getString("tracelogger.load.not_empty.description"));
			if (!response)
				return;
		}
		
		// Open a file chooser to load the Trace Logger session.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("tracelogger.load.select_file"));
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				XStudioAddon.getBundle().getString("tracelogger.save.filter"), EXTENSION_XML));
		File selectedFile = fileChooser.showOpenDialog(loadLogButton.getScene().getWindow());
		
		if (selectedFile != null) {
			// The chosen folder becomes the starting folder for the next file chooser.
			GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
			
			// Create the service to load the selected session file.
			Service<TraceLoggerSession> service = new Service<TraceLoggerSession>() {
				@Override
				protected Task<TraceLoggerSession> createTask() {
					return new Task<TraceLoggerSession>() {
						@Override
						protected TraceLoggerSession call() throws Exception {
							// Parse the file without resolving external entities.
							SAXParserFactory parserFactory = SAXParserFactory.newInstance();
							// JAXB unmarshalling from a SAXSource needs a namespace-aware reader.
							parserFactory.setNamespaceAware(true);
							parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
									new InputSource(selectedFile.toURI().toString()));
							return JAXB.unmarshal(source, TraceLoggerSession.class);
						}
					};
				}
			};
			
			// Set on succeeded event handler.
			service.setOnSucceeded((WorkerStateEvent event) -> {
				TraceLoggerSession session = service.getValue();
				// A session with no packets is treated as a failed load, and the current entries
				// are left untouched.
				if (session.getPackets().isEmpty()) {
					// The file could not be loaded properly.
					XStudioAddon.openError(XStudioAddon.getBundle().getString("tracelogger.error.load_session.title"),
							XStudioAddon.getBundle().getString("tracelogger.error.load_session.description"));
					return;
				}
				
				// Clear already stored packets.
				packetsList.clear();

				// Add all entries of the deserialized session.
				for (TraceLoggerPacket packet : session.getPackets()) {
					// A packet whose stored mode or payload cannot be rebuilt is logged and
					// skipped, so a load can succeed with only part of the file.
					try {
						packetsList.add(new TraceLogEntry(packet.getId(), packet.getPayload(),
								XBeeMode.getById(packet.getOperatingMode()), packet.getDevice(),
								packet.getDate(), packet.isReceived()));
					} catch (XBeeException e) {
						// Log the exception and continue with next packet.
						AppLogger.logError(e.getMessage(), e);
					}
				}
				
				// Clear table selection.
				logTableView.getSelectionModel().clearSelection();
				
				// Set session loaded flag.
				sessionLoaded = true;
			});
			
			// Set on failed event handler.
			service.setOnFailed((WorkerStateEvent event) -> {
				AppLogger.logError(service.getException().getMessage(), service.getException());
				
				// Notify the user of the error.
				XStudioAddon.openError(XStudioAddon.getBundle().getString("tracelogger.error.load_session.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("tracelogger.error.load_session.description_ex"),
							service.getException().getMessage()));
			});
			
			// Start the progress dialog.
			XStudioAddon.createProgressDialog(service, XStudioAddon.getMainStage(),
					XStudioAddon.getBundle().getString("tracelogger.load.task.title"),
					XStudioAddon.getBundle().getString("tracelogger.load.task.description"));
			
			// Start the service.
			service.start();
		}
	}
	
	/**
	 * Called when the save session button is clicked.
	 */
	@FXML
	private void handleSaveClicked() {
		// Open a file chooser to save the Trace Logger session.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("tracelogger.save.select_file"));
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		// The default file name embeds the current date and time in the "%s" of the pattern.
		fileChooser.setInitialFileName(String.format(DEFAULT_NAME_SESSION, DateUtils.getDateAndTimeNow(true)));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				XStudioAddon.getBundle().getString("tracelogger.save.filter"), EXTENSION_XML));
		File selectedFile = fileChooser.showSaveDialog(XStudioAddon.getMainStage().getOwner());
		if (selectedFile == null) return;
		
		GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
		
		Service<Void> service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Convert to serializable format the packets entries.
						List<TraceLoggerPacket> serializablePackets;
						synchronized (packetsList) {
							serializablePackets = packetsList.stream().map(entry -> new TraceLoggerPacket(
								entry.idProperty().get(),
								entry.isReceived(),
								entry.deviceProperty().get(),
								entry.dateProperty().get(),
								entry.getPacketHex(),
								entry.getOperatingMode().getID()
								)).collect(Collectors.toList());
						}
						
						// Create the session object and serialize it to XML.
						TraceLoggerSession session = new TraceLoggerSession(serializablePackets);
						JAXB.marshal(session, selectedFile);
						
						return null;
					}
				};
			}
		};
		
		// Set on failed event handler.
		service.setOnFailed((WorkerStateEvent event) -> {
			AppLogger.logError(service.getException().getMessage(), service.getException());
			XStudioAddon.openError(XStudioAddon.getBundle().getString("tracelogger.error.save_session.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("tracelogger.error.save_session.description"),
							service.getException().getMessage()));
			
		});
		
		// Start the progress dialog.
		XStudioAddon.createProgressDialog(service, XStudioAddon.getMainStage(),
				XStudioAddon.getBundle().getString("tracelogger.save.task.title"),
				XStudioAddon.getBundle().getString("tracelogger.save.task.description"));
		
		// Start the service.
		service.start();
	}
	
	/**
	 * Called when the clear session button is clicked.
	 */
	@FXML
	private void handleClearLogClicked() {
		// Clearing, resetting the entry ids and resetting the flag happen under the same lock the
		// packet listeners use to add entries. An entry arriving from a device callback therefore
		// cannot interleave with the clear.
		synchronized (packetsList) {
			packetsList.clear();
			TraceLogEntry.resetId();
			sessionLoaded = false;
		}
	}
	
	/**
	 * Configures the drawing of the incoming/outgoing packet icon column.
	 */
	private void configureIconColumnDisplay() {
		// Set the cell factory to create the custom cell representation.
		iconTableColumn.setCellFactory((TableColumn<TraceLogEntry, Image> column) -> {
			// Create the icon view and set its dimension. The icon must not be deformed.
			ImageView icon = new ImageView();
			icon.setFitWidth(16);
			icon.setFitHeight(16);
			icon.setPreserveRatio(true);
			StackPane stack = new StackPane(icon);
			return new TableCell<TraceLogEntry, Image>() {
				@Override
				protected void updateItem(Image item, boolean empty) {
					super.updateItem(item, empty);
					
					// Update the icon image if the item is valid.
					if (!empty && item != null) {
						icon.setImage(item);
						setGraphic(stack);
					} else {
						setGraphic(null);
					}
				}
			};
		});
	}
	
	/**
	 * Displays the details of the given {@code TraceLogEntry} in a dialog. 
	 * @param entry entry to display.
	 */
	private void displayEntryInfo(TraceLogEntry entry) {
		// Nothing is shown when no entry is selected.
		if (entry == null) return;
		
		// Set the packet in the packet viewer controller.
		packetsViewerController.setXBeePacket(entry.getPacket(), entry.getOperatingMode());
		
		// Show a dialog with the entry information.
		XStudioAddon.openDialog(XStudioAddon.getBundle().getString("tracelogger.packet_details"),
				packetsViewerPane, Alert.AlertType.NONE, "tracelogger-info-dialog", null,
				ButtonType.CLOSE);
	}
	
	/**
	 * Automatically scrolls the table to the last row in the list.
	 */
	private class ScrollTask extends TimerTask {
		@Override
		public void run() {
			// Nothing to scroll to when the list is empty, and nothing is done while scrolling is
			// locked.
			if (packetsList.size() > 0 && !lockScrollButton.isSelected()) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						synchronized (packetsList) {
							// The last index is read under the list lock so it matches the list at
							// the moment of scrolling.
							logTableView.scrollTo(packetsList.size() - 1);
						}
					}
				});
			}
		}
	}
	
	/**
	 * PacketReceiveListener to notify when a packet has been received in an XBee device.
	 */
	private class PacketReceiveListener implements XBeePacketReceiveListener {
		private DigiDevice device;
		
		/**
		 * Creates a new {@code PacketReceiveListener} associated to the given {@code DigiDevice}
		 */
		PacketReceiveListener(DigiDevice device) {
			this.device = device;
		}

		@Override
		public void packetReceived(XBeePacket packet) {
			if (packet instanceof XBeeAPIPacket) {
				// Packets that are not XBeeAPIPacket instances are ignored. The true flag marks
				// the entry as received, which selects the received row style.
				Platform.runLater(() -> {
					synchronized (packetsList) {
						packetsList.add(new TraceLogEntry((XBeeAPIPacket)packet, device, true));
					}
				});
			}
		}
	}

	/**
	 * PacketSendListener to notify when a packet has been sent by an XBee device.
	 */
	private class PacketSendListener implements XBeePacketSendListener {
		private DigiDevice device;
		
		/**
		 * Creates a new {@code PacketSendListener} associated to the given {@code DigiDevice}
		 */
		PacketSendListener(DigiDevice device) {
			this.device = device;
		}

		@Override
		public void packetSent(XBeePacket packet) {
			if (packet instanceof XBeeAPIPacket) {
				// Same locking as the receive listener; false marks the entry as sent.
				Platform.runLater(() -> {
					synchronized (packetsList) {
						packetsList.add(new TraceLogEntry((XBeeAPIPacket)packet, device, false));
					}
				});
			}
		}
	}

}
