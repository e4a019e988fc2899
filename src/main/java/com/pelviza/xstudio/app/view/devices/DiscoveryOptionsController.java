/*
 * Drives a JavaFX panel where the user ticks which network interfaces, serial ports, baud rates,
 * data bits, parities and stop bits a discovery should try, and picks one flow control. Each
 * tickable option maps to a BooleanProperty in a per-category map, and each flow control maps to a
 * RadioButton in one ToggleGroup; the getters read these maps back as string lists. initialize
 * must build the option maps before loadStoredValues writes to them, while ports and interfaces
 * load on background tasks and are swapped into the maps on the FX thread. Any check box change
 * revalidates, updates the status line and notifies the registered validation listener.
 */
package com.pelviza.xstudio.app.view.devices;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.firmware.utils.InetFormatter;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IControlValidationListener;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.ScopedInetAddress;
import com.pelviza.xstudio.app.preferences.DiscoverModulesPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.net.Inet4Address;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyFloatWrapper;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class DiscoveryOptionsController {

	// ----- Network interfaces controls ----- //
	@FXML
	private ProgressIndicator loadingNetIfacesIndicator;

	@FXML
	private TableView<ScopedInetAddress> netIfacesTableView;

	@FXML
	private TableColumn<ScopedInetAddress, Boolean> selectIFaceColumn;

	@FXML
	private TableColumn<ScopedInetAddress, String> ifaceColumn;

	@FXML
	private TableColumn<ScopedInetAddress, String> ipColumn;

	// ----- Serial ports controls ----- //
	@FXML
	private ProgressIndicator loadingPortsIndicator;

	@FXML
	private TableView<PortInfo> serialPortsTableView;

	@FXML
	private TableColumn<PortInfo, Boolean> selectPortColumn;

	@FXML
	private TableColumn<PortInfo, String> portColumn;

	// ----- Baud rates controls ----- //
	@FXML
	private TableView<Baudrate> baudRatesTableView;

	@FXML
	private TableColumn<Baudrate, Boolean> selectBaudRateColumn;

	@FXML
	private TableColumn<Baudrate, Number> baudRateColumn;

	// ----- Data bits controls ----- //
	@FXML
	private TableView<DataBits> dataBitsTableView;

	@FXML
	private TableColumn<DataBits, Boolean> selectDataBitsColumn;

	@FXML
	private TableColumn<DataBits, Number> dataBitsColumn;

	// ----- Parities controls ----- //
	@FXML
	private TableView<Parity> paritiesTableView;

	@FXML
	private TableColumn<Parity, Boolean> selectParitiesColumn;

	@FXML
	private TableColumn<Parity, String> paritiesColumn;

	// ----- Stop bits controls ----- //
	@FXML
	private TableView<StopBits> stopBitsTableView;

	@FXML
	private TableColumn<StopBits, Boolean> selectStopBitsColumn;

	@FXML
	private TableColumn<StopBits, Number> stopBitsColumn;

	// ----- Flow controls ----- //
	@FXML
	private TableView<FlowControl> flowControlsTableView;

	@FXML
	private TableColumn<FlowControl, RadioButton> flowControlsColumn;

	@FXML
	private Text deviceOptionsDescription;
	
	@FXML
	private Text statusText;

	@FXML
	private GridPane discoveryOptionsContainer;

	@FXML
	private MenuButton configMenuButton;
	
	@FXML
	private HBox descriptionContainer;
	
	@FXML
	private HBox warningBox;
	
	@FXML
	private ImageView statusImageView;
	
	/**
	 * Refresh code writes into this backing list, and the table shows the sorted view over it, so
	 * sorting never reorders the backing list.
	 */
	private ObservableList<ScopedInetAddress> baseNetIfacesList = FXCollections.observableArrayList();
	private SortedList<ScopedInetAddress> netIfacesList = new SortedList<>(baseNetIfacesList);

	private ObservableList<PortInfo> baseSerialPortList = FXCollections.observableArrayList();
	private SortedList<PortInfo> serialPortsList = new SortedList<>(baseSerialPortList);
	
	/**
	 * True while the warning box should show; validateOptions sets it on an error and
	 * verifySelectedConfiguration sets it on a mismatch with a connected module.
	 */
	private BooleanProperty showWarningProperty = new SimpleBooleanProperty(false);
	
	/**
	 * Starts empty and is filled only when a refresh's FX-thread update runs, so the interface
	 * getters return nothing until then.
	 */
	private Map<ScopedInetAddress, BooleanProperty> netIfaces;

	/**
	 * Keyed by port name rather than PortInfo, so keys match the stored excluded-port names and
	 * the strings the getters return.
	 */
	private Map<String, BooleanProperty> serialPorts;
	/**
	 * These four maps get one property for every enum constant in initialize, so get(key) on them
	 * never returns null.
	 */
	private Map<Baudrate, BooleanProperty> baudRates;
	private Map<DataBits, BooleanProperty> dataBits;
	private Map<Parity, BooleanProperty> parities;
	private Map<StopBits, BooleanProperty> stopBits;
	/**
	 * All buttons share flowControlsToggleGroup, so selecting one clears the others; a button's
	 * text is flow.toString(), which getSelectedFlowControl returns.
	 */
	private Map<FlowControl, RadioButton> flowControls;
	
	private ToggleGroup flowControlsToggleGroup = new ToggleGroup();
	
	/**
	 * Only one listener is kept. It receives null when the options are valid, an error message
	 * when they are not, or an empty string while lists are loading.
	 */
	private IControlValidationListener validationListener;

	/**
	 * Returns a new list with one entry per key of the map from XStudioAddon; doRefreshNetIfaces
	 * calls it on a background thread.
	 */
	private List<ScopedInetAddress> getLocalInetAddresses() {
		List<ScopedInetAddress> scopedAddresses = new ArrayList<ScopedInetAddress>();
		for (ScopedInetAddress ip : XStudioAddon.getLocalNetworkInterfaces().keySet()) {
			scopedAddresses.add(ip);
		}
		return scopedAddresses;
	}

	/**
	 * Order matters here: the option maps must exist before loadStoredValues writes to them, and
	 * loadStoredValues runs before setupBooleanSelectionColumn adds listeners, so its writes
	 * trigger no per-row validation; the runLater at its end covers that.
	 */
	@FXML
	private void initialize() {
		// Wrap width is the container width minus twice its right padding, the menu button's max
		// width and the box spacing; the padding is read once here, so a later padding change does
		// not move the wrap width.
		deviceOptionsDescription.wrappingWidthProperty().bind(discoveryOptionsContainer.widthProperty()
				.subtract(discoveryOptionsContainer.paddingProperty().get().getRight() * 2)
				.subtract(configMenuButton.maxWidthProperty())
				.subtract(descriptionContainer.spacingProperty()));
		// Interface and port maps start empty; only refreshes fill them.
		netIfaces = new HashMap<>();
		serialPorts = new HashMap<>();
		// Each enum property starts false until loadStoredValues sets it.
		baudRates = new HashMap<>();
		for (Baudrate baudrate: Baudrate.values()) {
			baudRates.put(baudrate, new SimpleBooleanProperty());
		}
		dataBits = new HashMap<>();
		for (DataBits data: DataBits.values()) {
			dataBits.put(data, new SimpleBooleanProperty());
		}
		parities = new HashMap<>();
		for (Parity parity: Parity.values()) {
			parities.put(parity, new SimpleBooleanProperty());
		}
		stopBits = new HashMap<>();
		for (StopBits stop: StopBits.values()) {
			stopBits.put(stop, new SimpleBooleanProperty());
		}
		flowControls = new HashMap<>();
		for (FlowControl flow: FlowControl.values()) {
			RadioButton rb = new RadioButton(flow.toString());
			rb.setToggleGroup(flowControlsToggleGroup);
			flowControls.put(flow, rb);
		}
		
		// Starts the asynchronous port and interface refresh and applies the stored baud, data,
		// parity, stop and flow choices.
		loadStoredValues();

		// Orders by interface name, then IPv4 before other addresses, then by address text; for
		// example, an interface's IPv4 row precedes its IPv6 row.
		netIfacesList.setComparator(Comparator.comparing((ScopedInetAddress a) -> a.getInterface().getName())
				.thenComparing((a) -> a.getAddress() instanceof Inet4Address ? 0 : 1)
				.thenComparing((a) -> a.getAddress().getHostAddress()));
		netIfacesTableView.setItems(netIfacesList);
		serialPortsTableView.setItems(serialPortsList);
		// The enum tables list every constant, and their check boxes are backed by the maps built
		// above.
		baudRatesTableView.setItems(FXCollections.observableArrayList(Baudrate.values()));
		dataBitsTableView.setItems(FXCollections.observableArrayList(DataBits.values()));
		paritiesTableView.setItems(FXCollections.observableArrayList(Parity.values()));
		stopBitsTableView.setItems(FXCollections.observableArrayList(StopBits.values()));
		flowControlsTableView.setItems(FXCollections.observableArrayList(FlowControl.values()));

		// NoSelectionModel keeps rows from being selected or highlighted; only check boxes and
		// radio buttons react to clicks.
		netIfacesTableView.setSelectionModel(new NoSelectionModel<>(netIfacesTableView));
		serialPortsTableView.setSelectionModel(new NoSelectionModel<>(serialPortsTableView));
		baudRatesTableView.setSelectionModel(new NoSelectionModel<>(baudRatesTableView));
		dataBitsTableView.setSelectionModel(new NoSelectionModel<>(dataBitsTableView));
		paritiesTableView.setSelectionModel(new NoSelectionModel<>(paritiesTableView));
		stopBitsTableView.setSelectionModel(new NoSelectionModel<>(stopBitsTableView));
		flowControlsTableView.setSelectionModel(new NoSelectionModel<>(flowControlsTableView));

		// Binding managed to visible lets a hidden indicator take no layout space.
		loadingNetIfacesIndicator.managedProperty().bind(loadingNetIfacesIndicator.visibleProperty());
		loadingPortsIndicator.managedProperty().bind(loadingPortsIndicator.visibleProperty());
		// The menu stays disabled while either list is still loading.
		configMenuButton.disableProperty()
				.bind(loadingNetIfacesIndicator.visibleProperty().or(loadingPortsIndicator.visibleProperty()));

		// Once bound, the sorted list's comparator follows the table's column sorting instead of
		// the comparator set above.
		netIfacesList.comparatorProperty().bind(netIfacesTableView.comparatorProperty());

		// Interface rows are their own map keys, while serial port rows below are looked up by
		// port name.
		setupBooleanSelectionColumn(netIfacesTableView, selectIFaceColumn, netIfaces, Function.identity());
		
		ifaceColumn.setCellValueFactory(
			features -> new ReadOnlyStringWrapper(features.getValue().getInterface().getName()));
		ipColumn.setCellValueFactory(
				features -> new ReadOnlyStringWrapper(InetFormatter.fromInetAddress(features.getValue().getAddress())));

		serialPortsList.comparatorProperty().bind(serialPortsTableView.comparatorProperty());

		setupBooleanSelectionColumn(serialPortsTableView, selectPortColumn, serialPorts, PortInfo::getPortName);
		portColumn.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().getPortName()));

		setupBooleanSelectionColumn(baudRatesTableView, selectBaudRateColumn, baudRates, Function.identity());
		baudRateColumn.setCellValueFactory(features -> new ReadOnlyIntegerWrapper(features.getValue().getValue()));

		setupBooleanSelectionColumn(dataBitsTableView, selectDataBitsColumn, dataBits, Function.identity());
		dataBitsColumn.setCellValueFactory(features -> new ReadOnlyIntegerWrapper(features.getValue().getValue()));

		setupBooleanSelectionColumn(paritiesTableView, selectParitiesColumn, parities, Function.identity());
		paritiesColumn.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().toString()));

		setupBooleanSelectionColumn(stopBitsTableView, selectStopBitsColumn, stopBits, Function.identity());
		// The cell value comes from parsing the enum description as a float; a description that is
		// not a number throws NumberFormatException when the value is requested.
		stopBitsColumn.setCellValueFactory(
				features -> new ReadOnlyFloatWrapper(Float.parseFloat(features.getValue().getDescription())));
		stopBitsColumn.setCellFactory(column -> {
			return new TableCell<StopBits, Number>() {
				@Override
				protected void updateItem(Number item, boolean empty) {
					super.updateItem(item, empty);
					// Clears any graphic left over from a reused cell.
					this.setGraphic(null);
					if (empty || item == null) {
						setText(null);
					} else {
						// For example, 2.0 casts to 2 and compares equal, so the cell shows 2; 1.5
						// casts to 1 and does not compare equal, so Float.toString shows 1.5.
						float value = item.floatValue();
						// Show whole numbers without the decimal part.
						if (value == (long) value) {
							setText(Long.toString((long) value));
						} else {
							setText(Float.toString(value));
						}
					}
				} 
		    };
		});

		// The cell value is the shared RadioButton for that row, and the default cell shows a Node
		// item as its graphic, so clicks reach the same buttons that getSelectedFlowControl reads.
		flowControlsColumn.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(flowControls.get(features.getValue())));
		flowControlsTableView.setEditable(true);
		
		// The box is shown whenever validateOptions or verifySelectedConfiguration sets
		// showWarningProperty.
		warningBox.visibleProperty().bind(showWarningProperty);
		// Wrap width is the container width minus twice the right padding, a fixed 24 and the box
		// spacing; the padding is again read only once.
		statusText.wrappingWidthProperty().bind(discoveryOptionsContainer.widthProperty()
				.subtract(discoveryOptionsContainer.paddingProperty().get().getRight() * 2)
				.subtract(24)
				.subtract(warningBox.spacingProperty()));
	}

	/**
	 * Turns a column into check boxes bound to booleanMap, looking up each row's key through
	 * keyGenerator, and puts a three-state check box in the header. The header mirrors the rows:
	 * unchecked when none is true, checked when all are, and indeterminate otherwise. Changing the
	 * header by hand sets all rows, except that moving into indeterminate while unchecked restores
	 * the saved keys. Rows whose key has no property in the map are skipped everywhere.
	 */
	private <T, K> void setupBooleanSelectionColumn(TableView<T> table, TableColumn<T, Boolean> column,
			Map<K, BooleanProperty> booleanMap, Function<T, K> keyGenerator) {
		// Captures the table's list at setup time; the loops and bindings below keep using this
		// list, so a later setItems on the table would not reach them.
		final ObservableList<T> items = table.getItems();
		// A one-element array so the lambdas can change the flag. It is set while code here
		// changes the header or the rows, so the listeners those changes trigger return at once
		// instead of recursing.
		boolean[] isInternalModification = new boolean[] { false };
		
		// Holds the keys whose properties were true at the last snapshot and is used to restore a
		// partial selection; a single null entry means a snapshot is pending.
		Set<K> unselectedItemsSaved = new HashSet<>();
        Runnable updateIndeterminateCheckbox;
        
        // The cell binds straight to the map's property, so ticking a box writes to the entry the
        // getters read; a key missing from the map gives a null cell value.
        column.setCellValueFactory(feature -> booleanMap.get(keyGenerator.apply(feature.getValue())));
		column.setCellFactory(CheckBoxTableCell.forTableColumn(column));
		column.setEditable(true);
		column.setSortable(true);
		table.setEditable(true);
		
		CheckBox headerCheckBox = new CheckBox(null);
		headerCheckBox.setScaleX(0.8);
		headerCheckBox.setScaleY(0.8);
		headerCheckBox.setAllowIndeterminate(true);
        // The header box is disabled while the row list is empty.
        headerCheckBox.disableProperty().bind(
                Bindings.createBooleanBinding(
                		() -> {
                			if (items == null || items.isEmpty())
                				return true;
                			else
                				return false;
                		}, table.itemsProperty(), table.getItems()));

        
		column.setGraphic(headerCheckBox);
        
        Tooltip headerCheckBoxTooltip = new Tooltip();
        // The text depends on the header state and the row count. For example, with 5 rows and a
        // checked header it formats the deselect_all message with 5; the restore message gets the
        // saved key count and the row count.
        headerCheckBoxTooltip.textProperty().bind(
        		Bindings.createStringBinding(
        			() -> {
            			int itemCount = items.size();

            			if (itemCount == 0) {
            				return XStudioAddon.getBundle().getString("discovery.options.selected.tooltip.empty");
        				} else if (headerCheckBox.isIndeterminate()) {
        					return MessageFormat
        							.format(XStudioAddon.getBundle()
        									.getString("discovery.options.selected.tooltip.select_all"),
        									itemCount, itemCount);
        				} else if (headerCheckBox.isSelected()) {
        					return MessageFormat
        							.format(XStudioAddon.getBundle()
        									.getString("discovery.options.selected.tooltip.deselect_all"),
        									itemCount);
        				} else {
           					return MessageFormat
        							.format(XStudioAddon.getBundle()
        									.getString("discovery.options.selected.tooltip.restore"),
        									unselectedItemsSaved.size(), itemCount);
           				}
        			}, 
        				headerCheckBox.selectedProperty(), headerCheckBox.indeterminateProperty(), table.itemsProperty(), table.getItems()
        		));
        headerCheckBox.setTooltip(headerCheckBoxTooltip);

        /* Header checkbox update method */
        updateIndeterminateCheckbox = () -> {
        	// Returns at once while a header listener is setting rows; otherwise it refreshes the
        	// snapshot when needed and then recomputes the header state.
        	if (isInternalModification[0] == true)
        		return;
        	isInternalModification[0] = true;
        	try {
        	// Takes a new snapshot when the header shows a partial selection or a snapshot is
        	// pending, so a later restore returns to the latest partial choice rather than an
        	// older one.
        	if ((headerCheckBox.isIndeterminate() && !headerCheckBox.isSelected()) ||
        		(unselectedItemsSaved.size() == 1 && unselectedItemsSaved.contains(null))) {
        		/* Intended updating checkbox because of manual interaction. Tweak list */
        		unselectedItemsSaved.clear();
            	for (T b: items) {
            		K key = keyGenerator.apply(b);
            		BooleanProperty bi = booleanMap.get(key);
            		if (bi != null) {
            			if (bi.get() == true)
            				unselectedItemsSaved.add(key);
            		}
            	}
        	}
        	
        	// Only rows that have a property are counted. For example, 3 of 5 true gives
        	// indeterminate, 0 of 5 gives unchecked and 5 of 5 gives checked; with no counted rows
        	// both counts are 0, so the header ends unchecked.
        	int count = 0;
        	int selectedCount = 0;
            for (T b: items) {

            	BooleanProperty bi = booleanMap.get(keyGenerator.apply(b));
            	if (bi == null)
            		continue;
            	count++;
               	if (bi.get() == true)
                    selectedCount++;
            }
            if (selectedCount == 0) {
                headerCheckBox.setIndeterminate(false);
                headerCheckBox.setSelected(false);
            } else if (selectedCount == count) {
                headerCheckBox.setIndeterminate(false);
                headerCheckBox.setSelected(true);
            } else {
                headerCheckBox.setIndeterminate(true);
                headerCheckBox.setSelected(false);
            }
        	} finally {
            	// Reset in finally so an exception cannot leave the listeners switched off.
            	isInternalModification[0] = false;
        	}
        };

		// Handles a manual check or uncheck of the header: it saves the current selection if no
		// snapshot exists, then sets every row to the new value.
		headerCheckBox.selectedProperty().addListener((obs, wasSelected, selected) -> {
            // Do nothing if the change comes from an internal update
            if (isInternalModification[0] == true)
            	return;
			isInternalModification[0] = true;
			try {
				// Snapshots only when nothing is saved or a snapshot is pending, so a partial
				// selection survives checking and then unchecking the header.
				if (unselectedItemsSaved.isEmpty()
						|| (unselectedItemsSaved.size() == 1 && unselectedItemsSaved.contains(null))) {
					/*
					 * Intended modification because of manual interaction.
					 * Tweak list
					 */
					unselectedItemsSaved.clear();
					for (T b : items) {
						K key = keyGenerator.apply(b);
						BooleanProperty bi = booleanMap.get(key);
						if (bi != null) {
							if (bi.get() == true)
								unselectedItemsSaved.add(key);
						}
					}
				}

				// Row listeners fire here but return early from updateIndeterminateCheckbox
				// because the flag is set, so the header keeps the state the user gave it; they
				// still run validation once per changed row.
				for (T b : items) {
					BooleanProperty bi = booleanMap.get(keyGenerator.apply(b));
					if (bi != null)
						bi.set(selected);
				}
			} finally {
				isInternalModification[0] = false;
			}
        	// Runs after the flag is cleared; modules are checked only once the options are valid.
        	if (validateOptions())
        		verifySelectedConfiguration();
		});

		// Reacts only to manual changes of the indeterminate state; the header update method
		// changes it with the flag set.
		headerCheckBox.indeterminateProperty().addListener((obs, wasIndeterminate, indeterminate) -> {
			/*
			 * Only intended modifications because of manual interaction. Tweak
			 * list
			 */
			if (isInternalModification[0] == true)
				return; // Do nothing if the change comes from an internal
						// update
			isInternalModification[0] = true;
        	try {
		        // Only a move into indeterminate while unchecked restores rows: each row becomes
		        // true exactly when its key is in the snapshot. For example, snapshot {A, C} over
		        // rows A, B and C leaves A and C checked and B unchecked.
		        if (indeterminate && !headerCheckBox.isSelected()) {
		        	for (T b: items) {
		        		K key = keyGenerator.apply(b);
		        		BooleanProperty bi = booleanMap.get(key);
		        		if (bi != null)
		        			bi.set(unselectedItemsSaved.contains(key));
		        	}
           		}
        	} finally {
            	isInternalModification[0] = false;
        	}
        	if (validateOptions())
        		verifySelectedConfiguration();
		});
        
        /* Connect all the items' properties to the updating method */
        booleanMap.values().forEach(bi -> bi.addListener((obs, b, newValue) -> {
                // Covers only the properties in the map at this moment; the enum maps are full
                // here, while interface and port properties arrive through the list listener
                // below.
                updateIndeterminateCheckbox.run();
    			if (validateOptions())
    				verifySelectedConfiguration();                	
                }));
        /* Handle additions and deletions */
        items.addListener((ListChangeListener.Change<? extends T> c) -> {
        	// Rows added later, for example by a refresh, get the same listener on their map
        	// property; the refresh code fills the map before the list, so the lookup finds the
        	// property.
        	while (c.next()) {
        		if (c.wasAdded()) {
	        		for (T b: c.getAddedSubList()) {
	        			BooleanProperty bi = booleanMap.get(keyGenerator.apply(b));
	        			if (bi != null)
	        				bi.addListener((obs, b2, newValue) -> {
	                                updateIndeterminateCheckbox.run();
	                    			if (validateOptions())
	                    				verifySelectedConfiguration();                	
	        					});
	        		}
	        	}
        	}
            // Recomputes the header once per change batch, after all added rows are wired.
            updateIndeterminateCheckbox.run();
		});
        
        /* Mark the saved list as pending so the first update fills it */
        unselectedItemsSaved.clear();
        // The null sentinel makes the first update take a snapshot of the rows that are true.
        unselectedItemsSaved.add(null);
       	// Brings the header in line with the rows as they stand now.
       	updateIndeterminateCheckbox.run();
	}

	/**
	 * Reloads ports and interfaces in the background; their check states come from the stored
	 * exclusion lists, so unsaved ticks on those rows are lost.
	 */
	@FXML
	private void handleRefreshPortsAndNetIfaces() {
		refreshPortsAndNetIfaces(false);
	}

	/**
	 * Select all and deselect all change every category except flow control, which setAll leaves
	 * as it is.
	 */
	@FXML
	private void handleSelectAll() {
		setAll(true);
	}

	@FXML
	private void handleDeselectAll() {
		setAll(false);
	}

	/**
	 * Ticks every interface and port and sets each enum option to whether its toString is in the
	 * default list. For flow control, it picks the first constant in map order whose name is a
	 * substring of the default string; if none matches, the current radio button stays selected.
	 */
	@FXML
	private void handleSetDefaults() {
		for (ScopedInetAddress key: netIfaces.keySet()) {
			netIfaces.get(key).set(true);
		}
		for (String key: serialPorts.keySet()) {
			serialPorts.get(key).set(true);
		}
		ArrayList<String> defBauds = DiscoverModulesPreferencesManager.getDefaultBaudRates();
		for (Baudrate key: baudRates.keySet()) {
			baudRates.get(key).set(defBauds.contains(key.toString()));
		}
		ArrayList<String> defDatas = DiscoverModulesPreferencesManager.getDefaultDataBits();
		for (DataBits key: dataBits.keySet()) {
			dataBits.get(key).set(defDatas.contains(key.toString()));
		}
		ArrayList<String> defParities = DiscoverModulesPreferencesManager.getDefaultParities();
		for (Parity key: parities.keySet()) {
			parities.get(key).set(defParities.contains(key.toString()));
		}
		ArrayList<String> defStops = DiscoverModulesPreferencesManager.getDefaultStopBits();
		for (StopBits key: stopBits.keySet()) {
			stopBits.get(key).set(defStops.contains(key.toString()));
		}
		String defFlows = DiscoverModulesPreferencesManager.getDefaultFlowControl();
		for (FlowControl key: flowControls.keySet()) {
			if (defFlows.contains(key.toString()))
			{
				flowControls.get(key).setSelected(true);
				break;
			}
		}
	}

	/**
	 * Restores the stored choices: starts the port and interface refresh, which applies the stored
	 * exclusions, then sets each enum option by whether its toString is in the stored list.
	 */
	public void loadStoredValues() {
		refreshPortsAndNetIfaces(false);
		ArrayList<String> values = DiscoverModulesPreferencesManager.getBaudRates();
		for (Baudrate key: baudRates.keySet()) {
			baudRates.get(key).set(values.contains(key.toString()));
		}
		values = DiscoverModulesPreferencesManager.getDataBits();
		for (DataBits key: dataBits.keySet()) {
			dataBits.get(key).set(values.contains(key.toString()));
		}
		values = DiscoverModulesPreferencesManager.getParities();
		for (Parity key: parities.keySet()) {
			parities.get(key).set(values.contains(key.toString()));
		}
		values = DiscoverModulesPreferencesManager.getStopBits();
		for (StopBits key: stopBits.keySet()) {
			stopBits.get(key).set(values.contains(key.toString()));
		}
		// String.contains is a substring test, and the loop selects the first match in the map's
		// iteration order.
		String defFlows = DiscoverModulesPreferencesManager.getFlowControl();
		for (FlowControl key: flowControls.keySet()) {
			if (defFlows.contains(key.toString()))
			{
				flowControls.get(key).setSelected(true);
				break;
			}
		}
		// Posted with runLater so validation runs after the caller's current work returns.
		Platform.runLater(() -> {if (validateOptions()) verifySelectedConfiguration();});
	}

	/**
	 * Returns the formatted address of each checked interface in HashMap order; the list is empty
	 * until a refresh has filled the map.
	 */
	public List<String> getSelectedNetIFaces() {
		List<String> result = new ArrayList<>();
		for (ScopedInetAddress key: netIfaces.keySet()) {
			if (netIfaces.get(key).get()) {
				result.add(InetFormatter.fromInetAddress(key.getAddress()));
			}
		}
		return result;
	}

	/**
	 * Returns toString of each unchecked interface, the same form doRefreshNetIfaces looks up in
	 * the stored exclusion list.
	 */
	public List<String> getExcludedNetIfaces() {
		List<String> result = new ArrayList<>();
		for (ScopedInetAddress key: netIfaces.keySet()) {
			if (!netIfaces.get(key).get()) {
				result.add(key.toString());
			}
		}
		return result;
	}

	/**
	 * Port names of the checked ports; with an empty map it returns an empty list, which
	 * validateOptions relies on while ports load.
	 */
	public ArrayList<String> getSelectedSerialPorts() {
		ArrayList<String> result = new ArrayList<>();
		for (String key: serialPorts.keySet()) {
			if (serialPorts.get(key).get()) {
				result.add(key);
			}
		}
		return result;
	}

	/**
	 * Unchecked port names, in the form doRefreshPorts checks against the stored exclusions.
	 */
	public ArrayList<String> getExcludedSerialPorts() {
		ArrayList<String> result = new ArrayList<>();
		for (String key: serialPorts.keySet()) {
			if (!serialPorts.get(key).get()) {
				result.add(key);
			}
		}
		return result;
	}

	/**
	 * Returns toString of each checked baud rate, the same strings that stored and default values
	 * are matched against; the three getters below follow the same pattern.
	 */
	public ArrayList<String> getSelectedBaudRates() {
		ArrayList<String> result = new ArrayList<>();
		for (Baudrate key: baudRates.keySet()) {
			if (baudRates.get(key).get()) {
				result.add(key.toString());
			}
		}
		return result;
	}

	public ArrayList<String> getSelectedDataBits() {
		ArrayList<String> result = new ArrayList<>();
		for (DataBits key: dataBits.keySet()) {
			if (dataBits.get(key).get()) {
				result.add(key.toString());
			}
		}
		return result;
	}

	public ArrayList<String> getSelectedParities() {
		ArrayList<String> result = new ArrayList<>();
		for (Parity key: parities.keySet()) {
			if (parities.get(key).get()) {
				result.add(key.toString());
			}
		}
		return result;
	}

	public ArrayList<String> getSelectedStopBits() {
		ArrayList<String> result = new ArrayList<>();
		for (StopBits key: stopBits.keySet()) {
			if (stopBits.get(key).get()) {
				result.add(key.toString());
			}
		}
		return result;
	}

	/**
	 * Returns the text of the checked radio button, which is the flow control's toString; with
	 * nothing selected, getSelectedToggle returns null and this throws NullPointerException.
	 */
	public String getSelectedFlowControl() {
		RadioButton selected = (RadioButton) flowControlsToggleGroup.getSelectedToggle();
		return selected.getText();
	}
	
	/**
	 * Each set fires that property's listener, so validation runs once for every property that
	 * actually changes.
	 */
	private void setAll(boolean select) {
		for (ScopedInetAddress key: netIfaces.keySet()) {
			netIfaces.get(key).set(select);
		}
		for (String key: serialPorts.keySet()) {
			serialPorts.get(key).set(select);
		}
		for (Baudrate key: baudRates.keySet()) {
			baudRates.get(key).set(select);
		}
		for (DataBits key: dataBits.keySet()) {
			dataBits.get(key).set(select);
		}
		for (Parity key: parities.keySet()) {
			parities.get(key).set(select);
		}
		for (StopBits key: stopBits.keySet()) {
			stopBits.get(key).set(select);
		}
	}

	/**
	 * Empties the port and interface maps and lists at once, so their getters return nothing until
	 * new data arrives, and shows both indicators, which disables the menu. With loadSync false,
	 * two independent services run; with true, one task shown in a progress dialog lists ports and
	 * then interfaces.
	 */
	private void refreshPortsAndNetIfaces(boolean loadSync) {
		serialPorts.clear();
		this.baseSerialPortList.clear();
		netIfaces.clear();
		this.baseNetIfacesList.clear();
		loadingPortsIndicator.setVisible(true);
		loadingNetIfacesIndicator.setVisible(true);

		// The empty string matches what validateOptions sends while a list is loading.
		if(validationListener != null)
			validationListener.controlValidated("");

		if (!loadSync) {
			// Each call builds a new Service, so a refresh started during another does not reuse
			// the running one.
			getRefreshPortsService().start();
			getRefreshNetIfacesService().start();
		}
		else {
			Service<Void> dialogLaucher = new Service<Void>() {
				@Override
				protected Task<Void> createTask() {
					return new Task<Void>() {
						@Override
						protected Void call() throws Exception {
							// Progress goes from 0 to 2 in two steps, one for each list.
							updateProgress(0, 2);
							updateMessage(XStudioAddon.getBundle().getString("add_device.task.list_ports"));
							// Refresh the ports first.
							try {
								// The finally block hides the port indicator on the FX thread even
								// if listing ports throws; an exception here also skips the
								// interface step.
								doRefreshPorts();
							} finally {
								Platform.runLater(() -> {
									loadingPortsIndicator.setVisible(false);
									validateOptions();
								});
							}
							updateProgress(1, 2);
							updateMessage(XStudioAddon.getBundle().getString("add_device.task.list_ifaces"));
							// Refresh the network interfaces.
							try {
								doRefreshNetIfaces();
							} finally {
								Platform.runLater(() -> {
									loadingNetIfacesIndicator.setVisible(false);
									validateOptions();
								});
							}
							updateProgress(2, 2);
							return null;
						}
					};
				}
			};
			// Success, failure and cancellation all hide both indicators and revalidate, so the
			// menu is enabled again whatever the outcome.
			dialogLaucher.setOnSucceeded((taskEvent) -> { 
				loadingPortsIndicator.setVisible(false);
				loadingNetIfacesIndicator.setVisible(false);
				validateOptions();
			});
			dialogLaucher.setOnFailed((taskEvent) -> {
				loadingPortsIndicator.setVisible(false);
				loadingNetIfacesIndicator.setVisible(false);
				validateOptions();
			});
			dialogLaucher.setOnCancelled((taskEvent) -> {
				loadingPortsIndicator.setVisible(false);
				loadingNetIfacesIndicator.setVisible(false);
				validateOptions();
			});
			XStudioAddon.createProgressDialog(dialogLaucher, XStudioAddon.getMainStage(),
					// The title.
					XStudioAddon.getBundle().getString("device_browser.discovery_options"),
					// The header.
					XStudioAddon.getBundle().getString("add_device.task.list_ports_ifaces"));
			dialogLaucher.start();
		}
	}
	
	/**
	 * Returns the service to refresh serial ports.
	 */
	private Service<Void> getRefreshPortsService() {
		Service<Void> refreshService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Runs on the service's background thread; doRefreshPorts posts its UI
						// changes with runLater.
						doRefreshPorts();
						return null;
					}
				};
			}
		};

		// Every outcome hides only the port indicator and revalidates; the interface service does
		// the same for its own indicator, so the menu is enabled once both have finished.
		refreshService.setOnSucceeded((taskEvent) -> {
			loadingPortsIndicator.setVisible(false);
			validateOptions();
		});
		refreshService.setOnFailed((taskEvent) -> {
			loadingPortsIndicator.setVisible(false);
			validateOptions();
		});
		refreshService.setOnCancelled((taskEvent) -> {
			loadingPortsIndicator.setVisible(false);
			validateOptions();
		});

		return refreshService;
	}

	/**
	 * Returns the service to refresh network interfaces.
	 */
	private Service<Void> getRefreshNetIfacesService() {
		Service<Void> refreshService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						doRefreshNetIfaces();
						return null;
					}
				};
			}
		};

		refreshService.setOnSucceeded((taskEvent) -> {
			loadingNetIfacesIndicator.setVisible(false);
			validateOptions();
		});
		refreshService.setOnFailed((taskEvent) -> {
			loadingNetIfacesIndicator.setVisible(false);
			validateOptions();
		});
		refreshService.setOnCancelled((taskEvent) -> {
			loadingNetIfacesIndicator.setVisible(false);
			validateOptions();
		});

		return refreshService;
	}

	/**
	 * Refreshes the local serial ports.
	 */
	private void doRefreshPorts() {
		// Retrieve serial ports.
		List<PortInfo> ports = XStudioAddon.refreshPorts();
		// A local map built off the FX thread so the field is not touched here; it shadows the
		// field, hence the this. prefix below.
		final Map<String, BooleanProperty> serialPorts = new HashMap<>();

		for (PortInfo port: ports) {
			serialPorts.put(port.getPortName(), new SimpleBooleanProperty());
		}

		ArrayList<String> excludedPorts = DiscoverModulesPreferencesManager.getExcludedSerialPorts();
		// Every port starts checked unless its name is in the stored exclusion list.
		serialPorts.forEach((key, value) -> { value.set(!excludedPorts.contains(key)); });
		// Update serial ports property map on the FX Thread.
		Platform.runLater(() -> {
			// The map contents are replaced before the list, so when setAll fires the row
			// listener, each added port already has its property.
			this.serialPorts.clear();
			this.serialPorts.putAll(serialPorts);
			this.baseSerialPortList.setAll(ports);
		});
	}

	/**
	 * Refreshes the local network interfaces.
	 */
	private void doRefreshNetIfaces() {
		// Enumeration runs on the background thread.
		List<ScopedInetAddress> ifaces = getLocalInetAddresses();

		Map<ScopedInetAddress, BooleanProperty> netIfaces = new HashMap<>();

		for (ScopedInetAddress iface: ifaces) {
			netIfaces.put(iface, new SimpleBooleanProperty());
		}

		List<String> excludedIfaces = DiscoverModulesPreferencesManager.getExcludedNetIfaces();
		// An interface starts checked unless its toString is in the stored exclusion list.
		netIfaces.forEach((key, value) -> { value.set(!excludedIfaces.contains(key.toString())); });
		// Update network interfaces property map on the FX Thread.
		Platform.runLater(() -> {
			// The map is updated before the list for the same reason as with ports.
			this.netIfaces.clear();
			this.netIfaces.putAll(netIfaces);
			this.baseNetIfacesList.setAll(ifaces);
		});
	}
	
	/**
	 * Warns when a connected local XBee module uses a setting that the current selection would not
	 * try. Each module's interface is cast to AbstractXBeeSerialPort, and its port and parameters
	 * are compared as strings with the selected values.
	 */
	private void verifySelectedConfiguration() {
		boolean showWarning = false;
		
		for (DigiDevice device: XStudioAddon.getLocalDevices()) {
			if (device instanceof LocalXBeeModule) {
				LocalXBeeModule localModule = (LocalXBeeModule)device;
				AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) localModule.getXBeeDevice().getXBeeInterface();
				String port = serialPort.getPort();
				XBeeSerialPortParameters portParams = serialPort.getPortParameters();
				// && binds tighter than ||, so the port test applies only when the port map has
				// entries, while baud rate, data bits, stop bits and parity are always compared;
				// for example, with no ports listed, a module at an unselected baud rate still
				// triggers the warning. Parity is compared through its description.
				if (!serialPorts.isEmpty() && !getSelectedSerialPorts().contains(port) 
						|| !getSelectedBaudRates().contains(String.valueOf(portParams.baudrate))
						|| !getSelectedDataBits().contains(String.valueOf(portParams.dataBits))
						|| !getSelectedStopBits().contains(String.valueOf(portParams.stopBits))
						|| !getSelectedParities().contains(Parity.get(portParams.parity).getDescription()))
					showWarning = true;
			}
			// Stops at the first mismatching module.
			if(showWarning)
				break;
		}
		
		// Only the warning case rewrites the status; otherwise the box is just hidden, and every
		// caller reaches this only after validateOptions has already cleared it.
		showWarningProperty.set(showWarning);
		if (showWarning) {
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/status_warning.png"));
			statusText.setText(XStudioAddon.getBundle().getString("discovery.options.warning"));
		}
	}
	
	/**
	 * Validates the selected options are correct.
	 * 
	 * @return {@code true} if the options were validated succesfully, {@code false} otherwise.
	 */
	private boolean validateOptions() {
		String errorMessage = null;

		// Checks in a fixed order and reports only the first problem: no port and no interface,
		// then empty baud rates, data bits, parities and stop bits. Flow control is not checked.
		if (getSelectedSerialPorts().isEmpty() && getSelectedNetIFaces().isEmpty())
			errorMessage = XStudioAddon.getBundle().getString("discovery.error.ifaces");
		else if (getSelectedBaudRates().isEmpty())
			errorMessage = XStudioAddon.getBundle().getString("discovery.error.baud_rate");
		else if (getSelectedDataBits().isEmpty())
			errorMessage = XStudioAddon.getBundle().getString("discovery.error.data_bits");
		else if (getSelectedParities().isEmpty())
			errorMessage = XStudioAddon.getBundle().getString("discovery.error.parity");
		else if (getSelectedStopBits().isEmpty())
			errorMessage = XStudioAddon.getBundle().getString("discovery.error.stop_bits");
		
		if (errorMessage != null) {
			statusImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/status_error.png"));
			statusText.setText(errorMessage);
			showWarningProperty.set(true);
		} else {
			showWarningProperty.set(false);
		}
		
		if (validationListener != null) {
			// The listener gets the error text, or, when the options are valid, an empty string
			// while either list is still loading and null otherwise; for example, all options
			// ticked but ports still loading gives an empty string.
			String validationMessage = errorMessage;
			if (validationMessage == null)
				validationMessage = (loadingNetIfacesIndicator.isVisible() || loadingPortsIndicator.isVisible()) ? "" : null;

			validationListener.controlValidated(validationMessage);
		}

		return errorMessage == null ? true : false;
	}

	/**
	 * Replaces any earlier listener; passing null stops notifications because every call site
	 * checks for null.
	 */
	public void addValidationListener(IControlValidationListener validationListener) {
		this.validationListener = validationListener;
	}

	/**
	 * True when no interface or port is unchecked and each category's selection includes every
	 * default, with extras allowed: defaults {A} with selection {A, B} pass, and selection {B}
	 * fails. Before a refresh fills them, empty interface and port maps count as nothing excluded.
	 */
	public boolean selectedValuesIncludeDefaultConfig() {
		if (!getExcludedNetIfaces().isEmpty())
			return false;
		if (!getExcludedSerialPorts().isEmpty())
			return false;
		ArrayList<String> defaults = DiscoverModulesPreferencesManager.getDefaultBaudRates();
		if (!getSelectedBaudRates().containsAll(defaults))
			return false;
		defaults = DiscoverModulesPreferencesManager.getDefaultDataBits();
		if (!getSelectedDataBits().containsAll(defaults))
			return false;
		defaults = DiscoverModulesPreferencesManager.getDefaultParities();
		if (!getSelectedParities().containsAll(defaults))
			return false;
		defaults = DiscoverModulesPreferencesManager.getDefaultStopBits();
		if (!getSelectedStopBits().containsAll(defaults))
			return false;
		// FlowControl not relevant
		return true;
	}

	/**
	 * Reports nothing selected and ignores every select and clear call, so rows never highlight;
	 * check box and radio cells are bound to their own properties and still work.
	 */
	static class NoSelectionModel<T> extends TableView.TableViewSelectionModel<T> {
		NoSelectionModel(TableView<T> table) {
			super(table);
		}

		/**
		 * Returns an unmodifiable empty list, so callers cannot add selections through it.
		 */
		@Override
		public ObservableList<Integer> getSelectedIndices() {
			return FXCollections.emptyObservableList();
		}

		@Override
		public ObservableList<T> getSelectedItems() {
			return FXCollections.emptyObservableList();
		}

		@Override
		public ObservableList<TablePosition> getSelectedCells() {
			return FXCollections.emptyObservableList();
		}

		@Override
		public void selectFirst() {
		}

		@Override
		public void selectLast() {
		}

		@Override
		public void clearAndSelect(int arg0) {
		}

		@Override
		public void select(int arg0) {
		}

		@Override
		public void select(T arg0) {
		}

		@Override
		public void clearSelection(int arg0) {
		}

		@Override
		public void clearSelection() {
		}

		@Override
		public boolean isSelected(int arg0) {
			return false;
		}

		/**
		 * Always reports empty, consistent with the empty index and item lists.
		 */
		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public void selectPrevious() {
		}

		@Override
		public void selectNext() {
		}

		@Override
		public void clearAndSelect(int arg0, TableColumn<T, ?> arg1) {
		}

		@Override
		public void select(int arg0, TableColumn<T, ?> arg1) {
		}

		@Override
		public void clearSelection(int arg0, TableColumn<T, ?> arg1) {
		}

		@Override
		public boolean isSelected(int arg0, TableColumn<T, ?> arg1) {
			return false;
		}

		@Override
		public void selectLeftCell() {
		}

		@Override
		public void selectRightCell() {
		}

		@Override
		public void selectAboveCell() {
		}

		@Override
		public void selectBelowCell() {
		}
	}
}
