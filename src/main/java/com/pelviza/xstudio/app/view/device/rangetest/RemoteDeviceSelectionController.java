/*
 * Drives a JavaFX form that picks the remote device for a test run from a local XBee device. It
 * has three modes: Wi-SUN in API mode (type an IPv6 address, or pick a border router and then one
 * of its nodes), transparent mode (pick another local module of the same protocol), and plain API
 * mode (pick a node discovered from the local device). The constructor subscribes to scan-counter
 * events, and the FXML initialize then calls prepareDialogForDevice before binding every control's
 * visibility and enabled state to shared boolean properties. A mirrored node list feeds a filtered
 * combo, and a ScanNetworkAction runs discovery. Each input change calls validateConfiguration,
 * which asks the registered listener to revalidate through validateRemoteSelection.
 */
package com.pelviza.xstudio.app.view.device.rangetest;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.utils.InetFormatter;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IGeneralProcessListener;
import com.pelviza.xstudio.app.listeners.IRemoteSelectionValidatorListener;
import com.pelviza.xstudio.app.models.DeviceAction;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.GatewayXBeeModule;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.action.ScanNetworkAction;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractPageController;

import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Implements the OSGi EventHandler so the event broker can deliver the scan counter updates that
 * handleEvent uses to end discovery.
 */
public class RemoteDeviceSelectionController implements EventHandler {

	// VARIABLES.

	@FXML
	private GridPane containerGridPane;
	@FXML
	private RadioButton addressRadio;
	@FXML
	private RadioButton selectRemoteRadio;
	@FXML
	private TextField ipv6AddressTextField;
	@FXML
	private ComboBox<Gateway> borderRouterComboBox;
	@FXML
	private ComboBox<NetworkNode> remoteDeviceComboBox;
	@FXML
	private ComboBox<LocalXBeeModule> secondaryLocalDeviceComboBox;
	@FXML
	private Button discoverRemoteDevicesButton;
	@FXML
	private ImageView discoverRemotesImageView;
	@FXML
	private Tooltip discoverRemotesTooltip;
	@FXML
	private Label asteriskLabel;

	// The device.
	private DigiDevice device;

	// The discoverer.
	private XBeeDevice localDevice;
	// The gateway if Wi-SUN.
	private Gateway gateway;

	// The selected remote.
	private XBeeModule selectedRemote;

	/**
	 * Created lazily by discoverRemoteDevices and reused for later scans. It is reset to null when
	 * a different border router is chosen, so the next scan targets the new gateway.
	 */
	private ScanNetworkAction scanNetworkAction;

	// The validation listener.
	private IRemoteSelectionValidatorListener validationListener;

	private ListChangeListener<NetworkNode> listener;

	/**
	 * Passed to gateway.init. It logs progress and shows initialization errors as popups.
	 */
	private GatewayInitListener initListener;

	// The main page controller.
	private AbstractPageController parentController;

	// The lists of gateway nodes in the network.
	private ObservableList<Gateway> gatewayNodes = FXCollections.observableArrayList();
	// The list of nodes in the network.
	private ObservableList<NetworkNode> networkNodes = FXCollections.observableArrayList();
	/**
	 * The shared node list currently mirrored into networkNodes. observeSourceList swaps it and
	 * moves mirrorListener from the old list to the new one.
	 */
	private ObservableList<NetworkNode> currentSrcList;

	// Listener on the source list, this one will mirror events to networkNodes.
	private final ListChangeListener<NetworkNode> mirrorListener = change -> {
		// Copies the whole source list on every change instead of applying the change itself, so
		// networkNodes always equals the source. Because the filtered combo list wraps
		// networkNodes, switching the source needs no rebinding of combo items.
		networkNodes.setAll(currentSrcList);
	};

	// Whether the local device is a Wi-SUN device.
	private SimpleBooleanProperty isWisunProperty = new SimpleBooleanProperty(false);
	// Whether the local XBee is in transparent mode.
	private SimpleBooleanProperty isLocalInTransparentModeProperty = new SimpleBooleanProperty(false);
	// Whether a remote is selected.
	private SimpleBooleanProperty isRemoteSelectedProperty = new SimpleBooleanProperty(false);
	// Whether the device is scanning for remote devices.
	private SimpleBooleanProperty isScanningProperty = new SimpleBooleanProperty(false);
	// Whether the gateway is initializing.
	private SimpleBooleanProperty gatewayInitializingProperty = new SimpleBooleanProperty(false);
	// Status property to indicate the current task state.
	private SimpleStringProperty statusProperty = new SimpleStringProperty("");

	/**
	 * Runs before FXML injection. The device must be a LocalXBeeModule, because
	 * prepareDialogForDevice casts it.
	 */
	public RemoteDeviceSelectionController(AbstractPageController parentController, DigiDevice device) {
		this.parentController = parentController;
		this.device = device;
		// Register handler to receive events from remote discovery.
		IEventBroker eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// The topic string must match the case label in handleEvent.
		eventBroker.subscribe("SCAN_COUNTER_UPDATED", this);
	}

	@FXML
	public void initialize() {
		// Must run first: it sets the Wi-SUN and transparent flags that the gap bindings, the
		// column removal and the radio defaults below read.
		prepareDialogForDevice(device);
		// Horizontal gap is 0 in transparent mode and 10 otherwise; vertical gap is 10 only for
		// Wi-SUN in API mode, the only case where the radio rows are shown.
		containerGridPane.hgapProperty().bind(Bindings.createDoubleBinding(() -> {
			return isLocalInTransparentModeProperty.get() ? 0.0 : 10.0;
		}, isLocalInTransparentModeProperty));
		containerGridPane.vgapProperty().bind(Bindings.createDoubleBinding(() -> {
			return (!isLocalInTransparentModeProperty.get() && isWisunProperty.get()) ? 10.0 : 0.0;
		}, isLocalInTransparentModeProperty, isWisunProperty));

		// In plain API mode without Wi-SUN, the first grid column is dropped and the later columns
		// shift left.
		if (!isWisunProperty.get() && !isLocalInTransparentModeProperty.get())
			removeColumn(containerGridPane, 0);

		ToggleGroup toggleGroup = new ToggleGroup();
		addressRadio.setToggleGroup(toggleGroup);
		selectRemoteRadio.setToggleGroup(toggleGroup);
		addressRadio.setSelected(true);
		addressRadio.visibleProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		addressRadio.managedProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		addressRadio.disableProperty().bind(isScanningProperty);
		selectRemoteRadio.visibleProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		selectRemoteRadio.managedProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		selectRemoteRadio.disableProperty().bind(isScanningProperty);
		// Both radios share the toggle group, so selecting one clears the other. Wi-SUN in API
		// mode starts on address entry, and every other mode starts on remote selection.
		if (isWisunProperty.get() && !isLocalInTransparentModeProperty.get())
			addressRadio.selectedProperty().set(true);
		else
			selectRemoteRadio.selectedProperty().set(true);

		ipv6AddressTextField.visibleProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		ipv6AddressTextField.managedProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		// The address field is editable only while the address radio is chosen, the local device
		// is not in transparent mode, and no scan is running.
		ipv6AddressTextField.disableProperty().bind(addressRadio.selectedProperty().not().or(isLocalInTransparentModeProperty.or(isScanningProperty)));
		// Pre-fills the field from a remote already set through setRemoteModule, but only when
		// address entry is the active, visible choice.
		if (selectedRemote != null && addressRadio.isSelected() && ipv6AddressTextField.visibleProperty().get()) {
			ipv6AddressTextField.setText(selectedRemote.nwkAddressProperty().get());
		}

		// Display-only converter: toString gives the combo text and fromString returns null.
		borderRouterComboBox.setConverter(new StringConverter<Gateway>() {
			@Override
			public String toString(Gateway object) {
				return getDeviceComboText(object);
			}

			@Override
			public Gateway fromString(String string) {
				return null;
			}
		});
		borderRouterComboBox.visibleProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		borderRouterComboBox.managedProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		// The router combo is usable only in remote-selection mode, outside transparent mode, and
		// while no gateway initialization or scan is running.
		borderRouterComboBox.disableProperty().bind(selectRemoteRadio.selectedProperty().not()
				.or(isLocalInTransparentModeProperty.or(gatewayInitializingProperty).or(isScanningProperty)));
		borderRouterComboBox.setPromptText(XStudioAddon.getBundle().getString("remote_discovery.select_br"));
		borderRouterComboBox.getSelectionModel().clearSelection();

		remoteDeviceComboBox.setConverter(new StringConverter<NetworkNode>() {
			@Override
			public String toString(NetworkNode object) {
				return getDeviceComboText(object.getDigiDevice());
			}

			@Override
			public NetworkNode fromString(String string) {
				return null;
			}
		});

		remoteDeviceComboBox.visibleProperty().bind(isLocalInTransparentModeProperty.not());
		remoteDeviceComboBox.managedProperty().bind(isLocalInTransparentModeProperty.not());
		// The last term requires a border router to be chosen first when the router combo is
		// visible. In non-Wi-SUN modes that combo is hidden, so the term is false.
		remoteDeviceComboBox.disableProperty().bind(selectRemoteRadio.selectedProperty().not()
				.or(isLocalInTransparentModeProperty.or(isScanningProperty))
				.or(borderRouterComboBox.visibleProperty().and(borderRouterComboBox.valueProperty().isNull())));
		remoteDeviceComboBox.setPromptText(XStudioAddon.getBundle().getString("remote_discovery.select_device"));
		remoteDeviceComboBox.getSelectionModel().clearSelection();

		discoverRemoteDevicesButton.visibleProperty().bind(isLocalInTransparentModeProperty.not());
		discoverRemoteDevicesButton.managedProperty().bind(isLocalInTransparentModeProperty.not());
		// Scanning is deliberately not a disabling condition, because the same button pauses a
		// running scan; the image and tooltip bindings below switch to pause while scanning.
		discoverRemoteDevicesButton.disableProperty()
				.bind(selectRemoteRadio.selectedProperty().not().or(isLocalInTransparentModeProperty.or(gatewayInitializingProperty))
				.or(borderRouterComboBox.visibleProperty().and(borderRouterComboBox.valueProperty().isNull())));
		discoverRemotesImageView.imageProperty().bind(Bindings.createObjectBinding(() -> {
			return ImagesBundle.getImage(isScanningProperty.get() ? "resources/graphics/etool24/pause.png" : "resources/graphics/etool24/refresh_dark.png");
		}, isScanningProperty));
		discoverRemotesTooltip.textProperty().bind(Bindings.createStringBinding(() -> {
			return XStudioAddon.getBundle().getString(isScanningProperty.get() ? "network.tooltip.pause" : "remote_discovery.tooltip");
		}, isScanningProperty));

		asteriskLabel.visibleProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		asteriskLabel.managedProperty().bind(isWisunProperty.and(isLocalInTransparentModeProperty.not()));
		asteriskLabel.disableProperty().bind(selectRemoteRadio.selectedProperty().not().or(isLocalInTransparentModeProperty.or(isScanningProperty)));

		secondaryLocalDeviceComboBox.setConverter(new StringConverter<LocalXBeeModule>() {
			@Override
			public String toString(LocalXBeeModule object) {
				return getDeviceComboText(object);
			}

			@Override
			public LocalXBeeModule fromString(String string) {
				return null;
			}
		});
		// The secondary local-module combo appears only in transparent mode, where it replaces the
		// remote combo.
		secondaryLocalDeviceComboBox.visibleProperty().bind(isLocalInTransparentModeProperty);
		secondaryLocalDeviceComboBox.managedProperty().bind(isLocalInTransparentModeProperty);
		secondaryLocalDeviceComboBox.disableProperty().bind(selectRemoteRadio.selectedProperty().not().or(isScanningProperty));
		secondaryLocalDeviceComboBox.setPromptText(XStudioAddon.getBundle().getString("remote_discovery.select_device"));
		secondaryLocalDeviceComboBox.getSelectionModel().clearSelection();

		// True when any one of three cases holds: address radio with non-empty text; selection
		// radio in transparent mode with a secondary module chosen; or selection radio in API mode
		// with a remote node chosen. It checks only that text is present; address validity is left
		// to validateRemoteSelection.
		isRemoteSelectedProperty.bind(
				addressRadio.selectedProperty().and(ipv6AddressTextField.textProperty().isNotEmpty())
				.or(selectRemoteRadio.selectedProperty().and(isLocalInTransparentModeProperty).and(secondaryLocalDeviceComboBox.getSelectionModel().selectedItemProperty().isNotNull()))
				.or(selectRemoteRadio.selectedProperty().and(isLocalInTransparentModeProperty.not()).and(remoteDeviceComboBox.getSelectionModel().selectedItemProperty().isNotNull()))
				);

		// Must exist before any triggerDiscovery call, which hands it to gateway.init.
		initListener = new GatewayInitListener();

		// Add listeners for input data.
		toggleGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> validateConfiguration());
		addressRadio.selectedProperty().addListener((ChangeListener<Boolean>)(obs, oldVal, newVal) -> validateConfiguration());
		selectRemoteRadio.selectedProperty().addListener((ChangeListener<Boolean>)(obs, oldVal, newVal) -> {
			// When the radio changes in Wi-SUN mode, the current gateway is reselected in the
			// router combo, so the router listener below refreshes the node list.
			if (isWisunProperty.get() && gateway != null) {
				borderRouterComboBox.getSelectionModel().select(gateway);
			}
			validateConfiguration();
		});
		ipv6AddressTextField.textProperty().addListener((ChangeListener<String>) (obs, oldVal, newVal) -> validateConfiguration());
		borderRouterComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			// A cleared router selection is ignored, so gateway keeps its previous value.
			if (newVal == null) return;
			Platform.runLater(() -> remoteDeviceComboBox.getSelectionModel().clearSelection());
			// Dropping the action on a router change makes discoverRemoteDevices build a new one
			// aimed at the new gateway's module.
			if (newVal != gateway)
				scanNetworkAction = null;
			gateway = newVal;
			if (gateway != null) {
				// Switches the mirrored source to the chosen router's node list. Discovery starts
				// automatically only when that list is empty, and runs unforced, so known results
				// are kept.
				observeSourceList(XStudioAddon.getNetworkDevices(gateway.getXBeeModule()));
				// If we have not discovered any devices yet, simply launch a discovery.
				if (networkNodes.isEmpty()) {
					Platform.runLater(() -> triggerDiscovery(false));
				}
			}
			validateConfiguration();
		});
		remoteDeviceComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> validateConfiguration());
		secondaryLocalDeviceComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> validateConfiguration());
	}

	/**
	 * Handles the event when on "Discover remote device(s)" button is pressed.
	 */
	@FXML
	private void handleDiscoverRemoteDevices() {
		// The discover button toggles: it stops a running scan, or starts a forced one.
		if (isScanningProperty.get())
			stopDiscovery();
		else
			triggerDiscovery(true);
	}

	/**
	 * Removes the column with the given index of the given grid.
	 *
	 * @param grid The grid to remove the column from.
	 * @param colIndex The index of the column to remove.
	 */
	public void removeColumn(GridPane grid, int colIndex) {
		// Removes every child explicitly placed in the target column. Children with no column
		// index set are left in place.
		grid.getChildren().removeIf(node -> {
			Integer columnIndex = GridPane.getColumnIndex(node);
			if (columnIndex == null || columnIndex != colIndex) return false;
			return true;
		});

		// Shifts the later columns left by one. For example, removing column 0 moves a node from
		// column 2 to column 1.
		for (Node node: grid.getChildren()) {
			Integer columnIndex = GridPane.getColumnIndex(node);
			if (columnIndex == null || columnIndex <= colIndex) continue;
			GridPane.setColumnIndex(node, columnIndex - 1);
		}
		// Column constraints are removed only if the grid defines one at that index.
		if (grid.getColumnConstraints().size() > colIndex)
			grid.getColumnConstraints().remove(colIndex);
	}

	/**
	 * Takes one of three paths. In Wi-SUN mode with an uninitialized gateway, it starts gateway
	 * init and discovery waits for it to finish. In Wi-SUN mode with an initialized gateway, it
	 * scans only when no nodes are known or force is true. In every other case it always scans.
	 */
	private void triggerDiscovery(boolean force) {
		if (isWisunProperty.get()) {
			if (!gateway.initializedProperty().get()) {
				// Reacts to the gateway's initializing flag. A change to true marks scanning and
				// shows a status. A change to false with the gateway initialized rebinds the node
				// list and starts discovery. A change to false without initialization resets the
				// selection.
				ChangeListener<? super Boolean> initializingListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						if (newValue != null && !newValue && gateway.initializedProperty().get()) {
							Platform.runLater(() -> remoteDeviceComboBox.getSelectionModel().clearSelection());
							selectedRemote = null;
							observeSourceList(XStudioAddon.getNetworkDevices(gateway.getXBeeModule()));
							Platform.runLater(() -> {
								// Rebuilds the combo list from the gateway's nodes, leaving out
								// gateway modules and any node whose MAC equals the local device's
								// address.
								FilteredList<NetworkNode> list = new FilteredList<>(networkNodes,
										node -> !(node.getDigiDevice() instanceof GatewayXBeeModule)
										&& !node.getMacAddress().equals(device.addressProperty().get()));
								remoteDeviceComboBox.setItems(list);
								if (remoteDeviceComboBox.getItems().isEmpty()) {
									listener = change -> {
										if (list.size() > 0)
											list.removeListener(listener);
									};
									list.addListener(listener);
								}
							});
							// Scanning was already set to true when initialization began, so it is
							// not set again here.
							discoverRemoteDevices();
							// Removed once initialization ends; it must not fire again for this
							// gateway.
							gateway.initializingProperty().removeListener(this);
							gatewayInitializingProperty.set(false);
						} else if ((newValue != null && !newValue) && !gateway.initializedProperty().get()) {
							isScanningProperty.set(false);
							Platform.runLater(() -> borderRouterComboBox.getSelectionModel().clearSelection());
							selectedRemote = null;
							gateway.initializingProperty().removeListener(this);
							gatewayInitializingProperty.set(false);
							validateConfiguration();
						} else if (newValue != null && newValue) {
							isScanningProperty.set(true);
							statusProperty.set(XStudioAddon.getBundle().getString("remote_discovery.task.read_br"));
						}
					}
				};
				// The listener is attached before init is called, so no initializing change caused
				// by that call is missed.
				gateway.initializingProperty().addListener(initializingListener);
				gateway.init(initListener);
				// While this flag is true, the router combo and the discover button stay disabled
				// until the listener clears it.
				gatewayInitializingProperty.set(true);
			} else {
				if (networkNodes.isEmpty() || force) {
					Platform.runLater(() -> remoteDeviceComboBox.getSelectionModel().clearSelection());
					selectedRemote = null;
					isScanningProperty.set(true);
					discoverRemoteDevices();
					validateConfiguration();
				}
			}
		} else {
			Platform.runLater(() -> remoteDeviceComboBox.getSelectionModel().clearSelection());
			selectedRemote = null;
			isScanningProperty.set(true);
			discoverRemoteDevices();
			validateConfiguration();
		}
	}

	/**
	 * Sets the given list of nodes as the source to observe.
	 *
	 * @param newSrcList The new list of nodes to observe.
	 */
	private void observeSourceList(ObservableList<NetworkNode> newSrcList) {
		// Detaches the mirror from the previous source so two lists never write into networkNodes.
		if (currentSrcList != null)
			currentSrcList.removeListener(mirrorListener);
		this.currentSrcList = newSrcList;
		currentSrcList.addListener(mirrorListener);
		// Initial copy, because mirrorListener fires only on later changes.
		networkNodes.setAll(currentSrcList);
	}

	/**
	 * Sets the validation listener used to validate the change on the data.
	 *
	 * @param listener The IRemoteSelectionValidatorListener to use to validate the data.
	 */
	public void setValidationListener(IRemoteSelectionValidatorListener listener) {
		this.validationListener = listener;
	}

	/**
	 * Prepares the given device for which the dialog will be shown.
	 *
	 * @param device The device for which the dialog will be shown.
	 */
	private void prepareDialogForDevice(DigiDevice device) {
		// The cast throws ClassCastException for any device that is not a LocalXBeeModule.
		localDevice = ((LocalXBeeModule) device).getXBeeDevice();

		// Transparent mode means the local device's operating mode is not API.
		isLocalInTransparentModeProperty.set(!localDevice.getMode().isApi());
		isWisunProperty.set(device instanceof LocalXBeeModule
				&& ((LocalXBeeModule) device).protocolProperty().get().equals(XBeeProtocol.WISUN));

		// Offers every other local module whose protocol matches this device's protocol.
		if (isLocalInTransparentModeProperty.get()) {
			// Populate the secondary local device selection combo only with other local devices of the same protocol.
			List<LocalXBeeModule> localModules = XStudioAddon.getLocalDevices().stream()
					.filter(d -> !d.equals(device) && d instanceof LocalXBeeModule
					&& ((LocalXBeeModule) d).protocolProperty().get() == ((LocalXBeeModule) device).protocolProperty().get())
					.map(p -> (LocalXBeeModule) p).collect(Collectors.toList());
			secondaryLocalDeviceComboBox.getItems().addAll(localModules);
		} else if (isWisunProperty.get()) {
			// In Wi-SUN mode the router combo lists the gateways for the local protocol. When the
			// local device has a known border router, its nodes are observed at once; otherwise
			// nothing is observed until a router is picked.
			gatewayNodes = XStudioAddon.getGatewayDevices(localDevice.getXBeeProtocol());
			borderRouterComboBox.setItems(gatewayNodes);

			gateway = XStudioAddon.getWiSunBorderRouter(localDevice);
			if (gateway != null) {
				observeSourceList(XStudioAddon.getNetworkDevices(gateway.getXBeeModule()));
			}
		} else
			observeSourceList(XStudioAddon.getNetworkDevices(device));

		// The same filter as after gateway init: gateway modules and the local device's own
		// address are hidden.
		FilteredList<NetworkNode> list = new FilteredList<>(networkNodes,
				node -> !(node.getDigiDevice() instanceof GatewayXBeeModule)
				&& !node.getMacAddress().equals(device.addressProperty().get()));
		remoteDeviceComboBox.setItems(list);
		// If nodes are already known, the first one is preselected.
		if (remoteDeviceComboBox.getItems().isEmpty()) {
			listener = change -> {
				if (list.size() > 0)
					list.removeListener(listener);
			};
			list.addListener(listener);
		} else
			remoteDeviceComboBox.getSelectionModel().select(0);
	}

	/**
	 * Gets the simple boolean property that contains the state of remote selections.
	 *
	 * @return A {@code SimpleBooleanProperty} indicating that a remote is selected.
	 */
	public SimpleBooleanProperty getIsRemoteSelectedProperty() {
		return isRemoteSelectedProperty;
	}

	/**
	 * Gets the simple boolean property that contains the state of the scanning.
	 *
	 * @return A {@code SimpleBooleanProperty} indicating the scanning state.
	 */
	public SimpleBooleanProperty getIsScanningProperty() {
		return isScanningProperty;
	}

	/**
	 * Gets the simple string property that contains the state of the discovery.
	 *
	 * @return A {@code SimpleStringProperty} indicating the discovery state.
	 */
	public SimpleStringProperty getStatusProperty() {
		return statusProperty;
	}

	/**
	 * Gets the local XBeeDevice used for discovery.
	 *
	 * @return The local XBee device.
	 */
	public XBeeDevice getLocalDevice() {
		return localDevice;
	}

	/**
	 * Gets the simple boolean property that contains whether the local XBee is in transparent mode.
	 *
	 * @return A {@code SimpleBooleanProperty} indicating that the local XBee is in transparent mode.
	 */
	public SimpleBooleanProperty getIsLocalInTransparentModeProperty() {
		return isLocalInTransparentModeProperty;
	}

	public SimpleBooleanProperty getIsWisunProperty() {
		return isWisunProperty;
	}

	/**
	 * Gets the remote XBee module for this selection. A remote created from
	 * an IPv6 address is reused while the address does not change.
	 *
	 * @return The selected remote XBee module.
	 */
	public XBeeModule getRemoteModule() {
		// Has side effects: it updates selectedRemote, and validateRemoteSelection relies on that.
		// Address mode parses the text with the static InetAddress.getByName; an IPv4 result keeps
		// the previous remote. Normalized forms are compared through InetFormatter, so the same
		// address written differently reuses the existing module instead of creating a new one.
		if (addressRadio.selectedProperty().get()) {
			try {
				InetAddress parsed = Inet6Address.getByName(ipv6AddressTextField.getText());
				if (!(parsed instanceof Inet6Address))
					return selectedRemote;
				Inet6Address address = (Inet6Address) parsed;
				if (selectedRemote != null && InetFormatter.fromString(selectedRemote.nwkAddressProperty().get()).equals(InetFormatter.fromInetAddress(address)))
					return selectedRemote;
				// Builds a remote device bound to the local device for the new address.
				selectedRemote = new RemoteXBeeModule(XBeeDevice.createRemoteXBeeDevice(localDevice, address, false));
			} catch (UnknownHostException e) {
				// Invalid address: keep the current selection.
			}
		}
		else if (isLocalInTransparentModeProperty.get())
			selectedRemote = secondaryLocalDeviceComboBox.getSelectionModel().getSelectedItem();
		else {
			NetworkNode selectedRemoteNode = remoteDeviceComboBox.getSelectionModel().getSelectedItem();
			// A chosen node's device is cast to RemoteXBeeModule, and no choice yields null.
			selectedRemote = selectedRemoteNode != null ? (RemoteXBeeModule) selectedRemoteNode.getDigiDevice() : null;
		}

		return selectedRemote;
	}

	/**
	 * Sets the given remote XBee module.
	 *
	 * @param remoteModule The remote XBee module.
	 */
	public void setRemoteModule(XBeeModule remoteModule) {
		// Applies the remote to whichever input the current mode shows, then revalidates.
		selectedRemote = remoteModule;
		if (addressRadio.selectedProperty().get()) {
			ipv6AddressTextField.setText(remoteModule.nwkAddressProperty().get());
		}
		else if (isLocalInTransparentModeProperty.get())
			secondaryLocalDeviceComboBox.getSelectionModel().select((LocalXBeeModule) remoteModule);
		else {
			// Reselects the router whose toString matches the current gateway, ignoring case.
			Gateway gw = borderRouterComboBox.getItems().stream()
					.filter(g -> g.toString().equalsIgnoreCase(gateway.toString()))
					.findAny().orElse(null);
			if (gw != null) {
				borderRouterComboBox.getSelectionModel().select(gw);
			}

			// Finds the node by MAC address, ignoring case. If no node matches, the current combo
			// selection is left as it is.
			NetworkNode remote = remoteDeviceComboBox.getItems().stream()
					.filter(node -> node.getMacAddress().equalsIgnoreCase(remoteModule.addressProperty().get()))
					.findAny()
					.orElse(null);

			if (remote != null)
				remoteDeviceComboBox.getSelectionModel().select(remote);
		}
		validateConfiguration();
	}

	/**
	 * Stops the process of discovering remote devices.
	 */
	public void stopDiscovery() {
		// Reverses discoverRemoteDevices: it pauses the action, clears the in-progress flag,
		// resets status and releases the serial port. Property updates are posted with runLater so
		// they run on the FX application thread.
		if (scanNetworkAction != null) {
			scanNetworkAction.pauseAction();
		}
		XStudioAddon.setRemoteDiscoveryInProgress(device, false);
		Platform.runLater(() -> {
			isScanningProperty.set(false);
			statusProperty.set("");
		});
		parentController.setPortBusy(parentController.getSerialPortFromDevice(device), false);
		validateConfiguration();
	}

	/**
	 * Launches the remote discovery process from the local device of this dialog.
	 */
	private void discoverRemoteDevices() {
		// If the gateway's XBee is not ready, discovery is stopped at once and the user is asked
		// whether to open the gateway's settings tab.
		if (isWisunProperty.get() && !gateway.xbeeReadyProperty().get()) {
			stopDiscovery();
			// The gateway is not ready.
			// Ask the user whether to open the gateway configuration to check it.
			Platform.runLater(() -> {
				TabPopupButtonType result = TabPopup.openQuestion(
						MessageFormat.format(XStudioAddon.getBundle().getString("dashboard.warning.network"),
								gateway.protocolProperty().get() != null && gateway.protocolProperty().get() != XBeeProtocol.GENERIC ? gateway.protocolProperty().get().getDescription() : "XBee"),
								MessageFormat.format(XStudioAddon.getBundle().getString("devices.warning.xbee.support.long"),
										gateway.protocolProperty().get() != null && gateway.protocolProperty().get() != XBeeProtocol.GENERIC ? gateway.protocolProperty().get().getDescription() : "XBee"),
										parentController.getPopupController(),
										XStudioAddon.getBundle().getString("dashboard.warning.network.button"),
										XStudioAddon.getBundle().getString("general.cancel"));
				// Only a YES answer opens the gateway's settings tab.
				if (result == TabPopupButtonType.YES) {
					WorkspaceManager.openDeviceTab(gateway, DeviceAction.SETTINGS.getID());
				}
			});
			return;
		}

		// Created once per border router and then reused. Its target is fixed here: the gateway's
		// module in Wi-SUN mode, otherwise the local device.
		if (scanNetworkAction == null) {
			if (isWisunProperty.get())
				scanNetworkAction = new ScanNetworkAction(gateway.getXBeeModule(), parentController.getTabController());
			else
				scanNetworkAction = new ScanNetworkAction(device, parentController.getTabController());
		}

		// Starting the scan sets the in-progress flag, the status text and the busy port, which
		// stopDiscovery later clears.
		scanNetworkAction.startAction();
		XStudioAddon.setRemoteDiscoveryInProgress(device, true);
		Platform.runLater(() -> statusProperty.set(XStudioAddon.getBundle().getString("remote_discovery.task.discovery")));
		parentController.setPortBusy(parentController.getSerialPortFromDevice(device), true);
	}

	/**
	 * Gets the string to show in the comboboxes for the given device.
	 *
	 * <p>This is the address and the alias of the device with this format:</p>
	 *
	 * <p>{@code ADDRESS - ALIAS}</p>
	 *
	 * @param device The device to get the string representation for.
	 *
	 * @return The string representation of the given device.
	 */
	private String getDeviceComboText(DigiDevice device) {
		// For an XBeeModule, the address comes from the device, or from the formatted network
		// address on Wi-SUN, and the alias is the module's name. For a Gateway, it is the address
		// plus the formatted IP as the alias. Any other type gives an empty string. For example,
		// address A with alias B gives "A - B", and an empty alias gives just A.
		String string = "";
		String alias = "";
		if (device instanceof XBeeModule) {
			XBeeModule module = (XBeeModule) device;
			string = module.getXBeeDevice().getAddressString();
			if (module.protocolProperty().get().equals(XBeeProtocol.WISUN)) {
				string = InetFormatter.fromString(module.nwkAddressProperty().get());
			}
			alias = module.nameProperty().get();
		} else if (device instanceof Gateway) {
			Gateway gateway = (Gateway) device;
			string = gateway.addressProperty().get();
			alias = InetFormatter.fromInetAddress(gateway.ipProperty().get());
		}

		if (alias != null && !alias.isEmpty())
			string = String.format("%s - %s", string, alias);

		return string;
	}

	/**
	 * Validates the data of this dialog.
	 */
	private void validateConfiguration() {
		if (validationListener != null) {
			validationListener.requestValidation();
		}
	}

	/**
	 * Validates the IP address selection.
	 *
	 * @return The error message, {@code null} if remote selection
	 *         is valid.
	 */
	public String validateRemoteSelection() {
		// The checks run in order and the first failure is returned: an empty address, then no
		// local modules, then no remote nodes, then an invalid IPv6, then no resolvable remote.
		if (addressRadio.selectedProperty().get() && (ipv6AddressTextField.getText() == null || ipv6AddressTextField.getText().isEmpty()))
			return XStudioAddon.getBundle().getString("throughput.error.empty_ipv6_address");

		if (selectRemoteRadio.selectedProperty().get() && isLocalInTransparentModeProperty.get() && secondaryLocalDeviceComboBox.getItems().isEmpty())
			return XStudioAddon.getBundle().getString("throughput.error.no_local_devices");

		if (selectRemoteRadio.selectedProperty().get() && !isLocalInTransparentModeProperty.get() && remoteDeviceComboBox.getItems().isEmpty())
			return XStudioAddon.getBundle().getString("throughput.error.no_remote_devices");

		if (isWisunProperty.get() && addressRadio.selectedProperty().get()) {
			String ipv6 = ipv6AddressTextField.getText();
			String invalidIpv6Error = MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.invalid_ipv6_address"), ipv6);
			if (!InetFormatter.isValidIPv6(ipv6)) {
				return invalidIpv6Error;
			}
			String formattedIpv6 = InetFormatter.fromString(ipv6);
			if (formattedIpv6 == null)
				return invalidIpv6Error;
			// When the typed address differs from its normalized form, the field is rewritten
			// later. That edit triggers validation again, and the second pass finds the text
			// equal, so it does not repeat.
			if (!formattedIpv6.equals(ipv6)) {
				Platform.runLater(() -> {
					ipv6AddressTextField.setText(formattedIpv6);
					ipv6AddressTextField.positionCaret(formattedIpv6.length());
				});
			}
		}

		// Calls getRemoteModule, which also refreshes selectedRemote as a side effect.
		if (getRemoteModule() == null)
			return XStudioAddon.getBundle().getString("throughput.error.no_remote_selected");

		return null;
	}

	@Override
	public void handleEvent(Event event) {
		// Chooses whose counter counts: the local device with a limit of 9 when there is no
		// gateway module, or the gateway's module with a limit of 1. For example, with a gateway,
		// a counter of 2 stops discovery, while 1 lets it go on. Events for other addresses are
		// ignored.
		switch (event.getTopic()) {
		case "SCAN_COUNTER_UPDATED":
			XBeeModule remote = null;
			int scanLimit = 0;
			if (gateway == null || gateway.getXBeeModule() == null) {
				remote = (XBeeModule) device;
				scanLimit = 9;
			} else {
				remote = gateway.getXBeeModule();
				scanLimit = 1;
			}

			if (remote.addressProperty().get().equals((String) event.getProperty("DEVICE"))
					&& (int) event.getProperty("SCAN_COUNTER") > scanLimit) {
				stopDiscovery();
			}
			break;
		}
	}

	/**
	 * Listener for the initialization process of the Wi-SUN Border Router.
	 *
	 */
	private class GatewayInitListener implements IGeneralProcessListener {

		/**
		 * Only errors are surfaced to the user. isStopped always reports false and question always
		 * answers false; progress, info and output stream calls are ignored, while tasks and log
		 * lines go to the logger.
		 */
		@Override
		public void stopProcess() {
		}

		@Override
		public boolean isStopped() {
			return false;
		}

		@Override
		public void error(String title, String message) {
			// The error is logged right away, and the popup, with a default title when none is
			// given, is posted to the FX thread.
			AppLogger.logError(message);
			Platform.runLater(() -> TabPopup.openError(
					title != null ? title : XStudioAddon.getBundle().getString("gateway.error.init.title"),
							message, parentController.getPopupController()));
		}

		@Override
		public void info(String title, String message) {
		}

		@Override
		public boolean question(String title, String message) {
			return false;
		}

		@Override
		public IPopupController getPopupController() {
			return parentController.getPopupController();
		}

		@Override
		public void newProgress(int progress) {
			// Nothing to do.
		}

		@Override
		public void logLine(String line) {
			AppLogger.logDebug(line);
		}

		@Override
		public void startTask(String task) {
			AppLogger.logInfo(task);
		}

		@Override
		public void finishTask() {
			// Nothing to do.
		}

		@Override
		public void setOutputStream(OutputStream outputStream) {
			// Nothing to do.
		}
	}
}
