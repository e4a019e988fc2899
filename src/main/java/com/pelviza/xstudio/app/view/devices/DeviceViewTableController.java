/*
 * Shows discovered devices in a JavaFX table and switches it between a local layout and a cloud
 * layout. Columns are set up once in initialize(), which wires value factories, custom cell
 * factories and a row factory, then applies the layout. The layout can change later through broker
 * events. Items are attached lazily by onTableShown(). Row selection stays off until
 * setSelectionType() restores the saved selection model. The filter field decides whether row and
 * icon clicks open device tabs or go through the filter, and whether rows and action boxes are
 * disabled.
 */
package com.pelviza.xstudio.app.view.devices;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractGateway;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.Credentials;
import com.pelviza.xstudio.app.models.DeviceAction;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.CapabilitiesConditionalExecutor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class DeviceViewTableController implements EventHandler {

	/* Style classes */
	private static final String STYLE_ACTIONS_BOX = "actions-box";
	private static final String STYLE_ACTION_BOX = "action-box";
	private static final String STYLE_NETWORK_BOX = "network-box";
	private static final String STYLE_DEVICE_TABLE_ROW = "device-table-row";


	@FXML
	private TableView<DigiDevice> devicesTableView;
	
	// Columns
	@FXML
	private TableColumn<DigiDevice, Image> iconTableColumn;
	
	@FXML
	private TableColumn<DigiDevice, String> nameTableColumn;
	
	@FXML
	private TableColumn<DigiDevice, String> addressTableColumn;

	@FXML
	private TableColumn<DigiDevice, String> accountTableColumn;

	@FXML
	private TableColumn<DigiDevice, String> portTableColumn;

	@FXML
	private TableColumn<DigiDevice, XBeeProduct> productTableColumn;

	@FXML
	private TableColumn<DigiDevice, String> fwTableColumn;
	
	@FXML
	private TableColumn<DigiDevice, String> hwTableColumn;

	@FXML
	TableColumn<DigiDevice, XBeeProtocol> protocolTableColumn;

	@FXML
	private TableColumn<DigiDevice, String> networkTableColumn;
	
	@FXML
	private TableColumn<DigiDevice, ObservableMap<DeviceAction, Boolean>> actionsTableColumn;


	/**
	 * Holds the table's original selection model so initialize() can set a null model and
	 * setSelectionType() can put the original back later.
	 */
	private TableView.TableViewSelectionModel<DigiDevice> selectionModel;

	// Display filter.
	CapabilitiesConditionalExecutor<DigiDevice> filter;

	/* Column widths */
	private static final int COLUMN_WIDTH_ICON = 5;
	private static final int COLUMN_WIDTH_NAME = 10;
	private static final int COLUMN_WIDTH_ADDRESS = 12;
	private static final int COLUMN_WIDTH_ACCOUNT = 10;
	private static final int COLUMN_WIDTH_PORT = 8;
	private static final int COLUMN_WIDTH_PRODUCT = 20;
	private static final int COLUMN_WIDTH_FW = 5;
	private static final int COLUMN_WIDTH_HW = 5;
	private static final int COLUMN_WIDTH_PROTOCOL = 8;
	private static final int COLUMN_WIDTH_NETWORK = 10;
	private static final int COLUMN_WIDTH_ACTIONS = 17;

	/**
	 * Needs the injected columns and the table, so it can only run after FXML loading. It
	 * subscribes this controller to the two layout topics before any layout is applied.
	 */
	@FXML
	public void initialize() {
		// Get event broker.
		IEventBroker eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// Subscribe to events.
		eventBroker.subscribe("DISCOVER_LOCAL_DEVICES_LAYOUT", this);
		eventBroker.subscribe("DISCOVER_CLOUD_DEVICES_LAYOUT", this);

		// Each column's maximum width tracks a percentage of the table width; for a 1000 px wide
		// table the icon column is capped at 1000 × 5 / 100.0 = 50 px. Dividing by 100.0 keeps the
		// factor fractional, because integer division would give 0.
		iconTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ICON / 100.0));
		nameTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_NAME / 100.0));
		addressTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ADDRESS / 100.0));
		accountTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ACCOUNT / 100.0));
		portTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_PORT / 100.0));
		productTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_PRODUCT / 100.0));
		fwTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_FW / 100.0));
		hwTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_HW / 100.0));
		protocolTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_PROTOCOL / 100.0));
		networkTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_NETWORK / 100.0));
		actionsTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ACTIONS / 100.0));

		iconTableColumn.setCellValueFactory(features -> features.getValue().iconProperty());
		nameTableColumn.setCellValueFactory(features -> features.getValue().nameProperty());
		addressTableColumn.setCellValueFactory(features -> features.getValue().addressProperty());
		// Binds to the same port property as the port column. Only the port column's factory is
		// swapped later by the layout methods.
		accountTableColumn.setCellValueFactory(features -> features.getValue().portProperty());
		portTableColumn.setCellValueFactory(features -> features.getValue().portProperty());
		// Only the two module base types expose a product. For any other device the factory
		// returns null, which TableView shows as an empty cell.
		productTableColumn.setCellValueFactory(features -> {
			if (features.getValue() instanceof AbstractXBeeModule)
				return ((AbstractXBeeModule)features.getValue()).productProperty();
			else if (features.getValue() instanceof AbstractGateway)
				return ((AbstractGateway)features.getValue()).productProperty();
			else
				return null;
		});
		fwTableColumn.setCellValueFactory(features -> features.getValue().fwProperty());
		hwTableColumn.setCellValueFactory(features -> features.getValue().hwProperty());
		// Unlike the product column, falls back to an empty property rather than null. The icon
		// cell reads this column's observable value, calls getValue() on it and uses it as a
		// binding dependency.
		protocolTableColumn.setCellValueFactory(features -> {
			if (features.getValue() instanceof AbstractXBeeModule)
				return ((AbstractXBeeModule)features.getValue()).protocolProperty();
			else if (features.getValue() instanceof AbstractGateway)
				return ((AbstractGateway)features.getValue()).protocolProperty();
			else
				return new SimpleObjectProperty<>();
		});
		// A device that is not XBee-ready yields "" and the network cell leaves that empty. A
		// ready device yields its network property, and the cell shows a spinner while that is
		// null.
		networkTableColumn.setCellValueFactory(features -> Bindings.when(features.getValue().xbeeReadyProperty()).then(features.getValue().networkProperty()).otherwise(new SimpleStringProperty("")));
		actionsTableColumn.setCellValueFactory(features -> features.getValue().actionsProperty());


		/* CONFIGURE CELL COLUMNS DISPLAY */
		configureIconColumnDisplay();
		configureFwColumnDisplay();
		configureNetworkColumnDisplay();
		configureActionsColumnDisplay();
		
		// No devices until the table is shown.
		devicesTableView.setItems(null);
		
		// Set placeholder label.
		devicesTableView.setPlaceholder(new Label());
		
		// Set mouse click listener.
		devicesTableView.setRowFactory(table -> {
			// A row reacts to a click only when the device is supported and its firmware is either
			// supported, or excluded with newer firmware available. The same condition gates the
			// firmware icon in the fw column.
			DeviceTableRow row = new DeviceTableRow();
			row.getStyleClass().add(STYLE_DEVICE_TABLE_ROW);
			row.setOnMouseClicked(event -> {
				if (!row.isEmpty()
						&& row.getItem().deviceSupportedProperty().get()
						&& (row.getItem().fwSupportedProperty().get()
								|| (row.getItem().fwExcludedProperty().get() && row.getItem().hasAvailableFwProperty().get()))) {
					// The actions column is visible only while no filter is set. In that mode a
					// click opens the dashboard, or shows the excluded-firmware warning when an
					// update exists. In filter mode the click is handed to the filter.
					if (actionsTableColumn.isVisible()) {
						if (row.getItem().fwExcludedProperty().get()
								&& row.getItem().hasAvailableFwProperty().get())
							DeviceViewController.showExcludedFirmwareWarning(row.getItem());
						else
							WorkspaceManager.openDeviceTab(row.getItem(), AppCapability.DASHBOARD);
					} else {
						if (filter != null)
							filter.executeIfAllowed(row.getItem());
					}
					// Consumed only for qualifying rows; other clicks keep propagating.
					event.consume();
				}
			});
			return row;
		});

		// Save selection model
		selectionModel = devicesTableView.getSelectionModel();
		// Disable row selection until a selection type is set.
		devicesTableView.setSelectionModel(null);

		// Passes false because no items are attached yet. onTableShown() sets them later from the
		// same selector state.
		if (XStudioAddon.isCloudSelectorActive()) {
			// Set device cloud layout.
			setCloudLayout(false);
		} else {
			// Set device local layout.
			setLocalLayout(false);
		}
	}

	/**
	 * Sets the selection model filter for the table.
	 * 
	 * @param filter Filter for the selectable items.
	 */
	public void setSelectionType(CapabilitiesConditionalExecutor<DigiDevice> filter) {
		// Save the filter.
		this.filter = filter;
		// Set selection model.
		devicesTableView.setSelectionModel(selectionModel);
		// Enable actions if regular selection, disable if filtered selection.
		actionsTableColumn.setVisible(filter == null);
		// Refresh.
		devicesTableView.refresh();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		// Each topic re-applies its layout. Items are swapped only if the table already has items;
		// otherwise onTableShown() picks the right list when the table first appears.
		switch (event.getTopic()) {
		case "DISCOVER_LOCAL_DEVICES_LAYOUT":
			setLocalLayout(devicesTableView.getItems() != null);
			break;
		case "DISCOVER_CLOUD_DEVICES_LAYOUT":
			setCloudLayout(devicesTableView.getItems() != null);
			break;
		}
	}

	/**
	 * Runs once in effect: after the first call the items are non-null and later calls return
	 * early. Changes of source after that come from handleEvent.
	 */
	public void onTableShown() {
		if (devicesTableView.getItems() != null) {
			return;
		}
		// Set devices table items.
		devicesTableView.setItems(XStudioAddon.isCloudSelectorActive() ? XStudioAddon.getCloudDevices() : XStudioAddon.getLocalDevices());
	}

	/**
	 * Restores the port value factory and header that setCloudLayout replaces, hides the account
	 * column and shows the network column.
	 */
	private void setLocalLayout(boolean refresh) {
		portTableColumn.setCellValueFactory(features -> features.getValue().portProperty());
		portTableColumn.setText(XStudioAddon.getBundle().getString("devices.table.port"));
		accountTableColumn.setVisible(false);
		networkTableColumn.setVisible(true);
		if (refresh)
			devicesTableView.setItems(XStudioAddon.getLocalDevices());
	}

	private void setCloudLayout(boolean refresh) {
		accountTableColumn.setVisible(true);
		// The id column shows the device id from index 18 onward. An id shorter than 18 characters
		// makes substring throw, and a null id value throws on the call.
		portTableColumn.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().idProperty().get().substring(18)));
		portTableColumn.setText(XStudioAddon.getBundle().getString("devices.table.id"));
		networkTableColumn.setVisible(false);

		if (refresh)
			devicesTableView.setItems(XStudioAddon.getCloudDevices());
	}

	/**
	 * Builds one icon view, one warning overlay and one tooltip per cell. updateItem then reuses
	 * them each time the cell is recycled for another row.
	 */
	private void configureIconColumnDisplay() {
		// Set device icon in cell.
		iconTableColumn.setCellFactory(col -> {
			// Create an StackPane and put the device icon and the warning icon in it. 
			StackPane pane = new StackPane();

			ImageView icon = new ImageView();
			icon.setFitWidth(32);
			icon.setFitHeight(32);
			icon.setPreserveRatio(true);

			ImageView warning = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/status_warning.png"));
			warning.setFitWidth(16);
			warning.setFitHeight(16);
			warning.setPreserveRatio(true);
			warning.setVisible(false);
			// Binding managed to visible keeps a hidden warning from taking layout space in the
			// pane.
			warning.managedProperty().bind(warning.visibleProperty());

			Tooltip tooltip = new Tooltip();
			Tooltip.install(warning, tooltip);

			pane.getChildren().addAll(icon, warning);
			StackPane.setAlignment(warning, Pos.CENTER_LEFT);

			return new TableCell<DigiDevice, Image>() {
				@Override
				protected void updateItem(Image item, boolean empty) {
					super.updateItem(item, empty);

					setAlignment(Pos.CENTER);

					// Bindings from the row this cell showed before are dropped first. Without
					// this the recycled cell would keep tracking the earlier device.
					warning.visibleProperty().unbind();
					tooltip.textProperty().unbind();

					setText(null);

					final TableView<DigiDevice> table = getTableView();

					// Guards against stale indexes and missing row items during recycling. In
					// those cases the cell is cleared and the warning and tooltip are reset.
					if (empty
							|| item == null
							|| table == null
							|| getIndex() < 0
							|| getIndex() >= table.getItems().size()
							|| getTableRow() == null
							|| getTableRow().getItem() == null) {
						setGraphic(null);
						warning.setVisible(false);
						tooltip.setText(null);
					} else {
						icon.setImage(item);
						setGraphic(pane);

						// Retrieve the device from the table row item.
						DigiDevice device = (DigiDevice)getTableRow().getItem();

						// The warning is shown only while the device is neither XBee-ready nor
						// still initializing, so a device being set up shows no warning.
						warning.visibleProperty().bind(device.xbeeReadyProperty().not().and(device.initializingProperty().not()));

						// Reads the protocol column's value for this same row index. That is why
						// the protocol factory never returns null.
						ObservableValue<XBeeProtocol> protocolValue = protocolTableColumn.getCellObservableValue(getIndex());
						List<Observable> observableList = new ArrayList<>();
						observableList.add(protocolValue);
						observableList.add(device.xbeeReadyProperty());
						// Credentials are a dependency only for gateways, so the tooltip
						// recomputes when a gateway's credentials change.
						if (device instanceof Gateway)
							observableList.add(((Gateway)device).credentialsProperty());
						tooltip.textProperty().bind(Bindings.createStringBinding(() -> {
							// Missing gateway credentials take precedence over the readiness
							// message. A gateway with no username gets the short credentials text
							// even when it is not ready.
							if (device instanceof Gateway) {
								Credentials credentials = ((Gateway)device).credentialsProperty().get();
								if (credentials == null || credentials.getUsername() == null)
									return XStudioAddon.getBundle().getString("devices.warning.credentials.short");
							}
							if (!device.xbeeReadyProperty().get()) {
								// The message names "XBee" unless a non-generic protocol is known;
								// a module reporting GENERIC or no protocol still reads "XBee". A
								// ready device with valid credentials gets a null tooltip text.
								String protocolName = "XBee";
								if (protocolValue.getValue() != null && protocolValue.getValue() != XBeeProtocol.GENERIC)
									protocolName = protocolValue.getValue().getDescription();
								return MessageFormat.format(XStudioAddon.getBundle().getString("devices.warning.xbee.support.long"), protocolName);
							}
							return null;
						}, observableList.toArray(new Observable[0])));
					}
				}

			};
		});
	}

	/**
	 * XBee modules get their firmware text plus a status icon. Other devices get plain text.
	 */
	private void configureFwColumnDisplay() {
		fwTableColumn.setCellFactory(col -> new TableCell<DigiDevice, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				setAlignment(Pos.CENTER);

				if (empty || item == null) {	
					setText(null);
					setGraphic(null);
				} else {
					setText(null);
					setGraphic(null);

					// The cell reads the device from its row rather than from the String item,
					// which carries only the firmware text.
					DigiDevice digiDevice = (DigiDevice)getTableRow().getItem();
					if (digiDevice instanceof AbstractXBeeModule) {
						// Create an HBox and put the label containing the text and the ImageView in it.
						HBox box = new HBox();
						box.setSpacing(10);
						box.setAlignment(Pos.CENTER);

						ImageView view = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/check.png"));
						view.setPickOnBounds(true);

						// Recomputes the icon whenever the firmware or the latest-firmware flag
						// changes. On each change it also installs the matching tooltip. The
						// outdated branch adds hover feedback and a click that opens the firmware
						// update tab.
						view.imageProperty().bind(Bindings.createObjectBinding(() -> {
							Image image;

							if (digiDevice.runsLatestFwProperty().get()) {
								image = ImagesBundle.getImage("resources/graphics/obj16/check.png");
								Tooltip.install(view, new Tooltip(XStudioAddon.getBundle().getString("dashboard.updated.tooltip")));
							} else {
								image = ImagesBundle.getImage("resources/graphics/obj16/info_blue.png");
								Tooltip.install(view, new Tooltip(XStudioAddon.getBundle().getString("dashboard.update_available.tooltip")));
								view.setOnMouseEntered(e -> {
									view.setCursor(Cursor.HAND);
									view.setOpacity(0.7);
								});
								view.setOnMouseExited(e -> {
									view.setCursor(Cursor.DEFAULT);
									view.setOpacity(1.0);
								});
								view.setOnMouseClicked(e -> {
									// Excluded firmware never opens the update tab from here. The
									// click is consumed anyway so the row click handler does not
									// also fire.
									if (!digiDevice.fwExcludedProperty().get())
										WorkspaceManager.openDeviceTab(digiDevice, AppCapability.FIRMWARE_UPDATE);
									e.consume();
								});
							}
							return image;
						}, digiDevice.fwProperty(), digiDevice.runsLatestFwProperty()));

						Text text = new Text(item);

						box.getChildren().add(text);
						// Appends the icon only under the same support condition used by the row
						// click handler. Unsupported devices show the text alone.
						if (digiDevice.deviceSupportedProperty().get()
								&& (digiDevice.fwSupportedProperty().get()
										|| (digiDevice.fwExcludedProperty().get() && digiDevice.hasAvailableFwProperty().get())))
							box.getChildren().add(view);

						setText(null);
						setGraphic(box);
					} else {
						setText(item);
						setGraphic(null);
					}
				}	
			}
		});
	}
	
	/**
	 * The container holds one child at a time, the spinner or the network box, and is swapped in
	 * updateItem.
	 */
	private void configureNetworkColumnDisplay() {
		networkTableColumn.setCellFactory(col -> {
			// Create an HBox and put the ImageView and the label in it. 
			HBox container = new HBox();
			container.setAlignment(Pos.CENTER);
			// Without this the container would stretch its children to the full cell height.
			container.setFillHeight(false);

			// Container for cell contents when configured.
			HBox networkBox = new HBox();
			networkBox.getStyleClass().add(STYLE_NETWORK_BOX);
			Tooltip.install(networkBox, new Tooltip(XStudioAddon.getBundle().getString("devices.tooltip.network")));
			
			ImageView view = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/network.png"));
			view.setFitWidth(16);
			view.setFitHeight(16);
			view.setPreserveRatio(true);
			
			Label label = new Label();

			networkBox.getChildren().addAll(view, label);

			// Network box for cells not yet configured.
			ProgressIndicator indicator = new ProgressIndicator();
			indicator.setPrefSize(16, 16);
			indicator.setProgress(-1);
			
			container.getChildren().add(indicator);
			
			return new TableCell<DigiDevice, String>() {

				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					// An empty string, the value for a device that is not XBee-ready, clears the
					// cell. Null means the network is not known yet and shows the spinner. Any
					// other text shows the clickable network box.
					if (empty || (item != null && item.isEmpty())) {	
						setText(null);
						setGraphic(null);
					} else {
						if (item == null) {
							setGraphic(container);
							container.getChildren().clear();
							container.getChildren().add(indicator);
						} else {
							// In filter mode the network box is disabled, so it cannot open the
							// topology tab for a row the filter handles.
							container.setDisable(filter != null);
							container.getChildren().clear();
							container.getChildren().add(networkBox);
							ColorAdjust darkAdjust = new ColorAdjust();
							darkAdjust.setBrightness(0.37);
							darkAdjust.setHue(-0.58);
							darkAdjust.setSaturation(0.96);

							networkBox.setOnMouseEntered(e -> networkBox.setEffect(darkAdjust));
							networkBox.setOnMouseExited(e -> networkBox.setEffect(null));
							// Uses the row's current item at click time, so a recycled cell opens
							// the tab for the device it now shows.
							networkBox.setOnMouseClicked(e -> {
								WorkspaceManager.openDeviceTab((DigiDevice)getTableRow().getItem(), AppCapability.NETWORK_TOPOLOGY);
								e.consume();
							});

							label.setText(item);
							setText(null);
							setGraphic(container);
						}
					}
				}
			};
		});
	}

	/**
	 * The column value is the device's action map. Its keys give the icons in map order, and each
	 * Boolean marks whether that action is enabled.
	 */
	private void configureActionsColumnDisplay() {
		actionsTableColumn.setCellFactory(col -> {
			// Create an HBox and put the actions ImageViews in it. 
			HBox actionsBox = new HBox(5);
			actionsBox.getStyleClass().add(STYLE_ACTIONS_BOX);

			ProgressIndicator indicator = new ProgressIndicator();
			indicator.setPrefSize(16, 16);
			indicator.setProgress(-1);
			
			actionsBox.getChildren().add(indicator);
			
			return new TableCell<DigiDevice, ObservableMap<DeviceAction, Boolean>>() {

				@Override
				protected void updateItem(ObservableMap<DeviceAction, Boolean> item, boolean empty) {
					super.updateItem(item, empty);

					// An empty map leaves the cell blank, while a null map shows the spinner in
					// the actions box.
					if (empty || (item != null && item.isEmpty())) {	
						setText(null);
						setGraphic(null);
					} else {
						if (item != null) {
							actionsBox.setDisable(filter != null); // Disable when in filter mode

							actionsBox.getChildren().clear();

							DigiDevice device  = (DigiDevice)getTableRow().getItem();
							
							// Unsupported devices, and unsupported firmware without an
							// excluded-with-update path, show a message instead of icons. The
							// early return skips building the icons.
							if (device != null && !device.deviceSupportedProperty().get()) {
								setText(XStudioAddon.getBundle().getString("discovery.device_unsupported"));
								setGraphic(null);
								return;
							}
							if (device != null && !device.fwSupportedProperty().get()
									&& (!device.fwExcludedProperty().get() || !device.hasAvailableFwProperty().get())) {
								setText(XStudioAddon.getBundle().getString("discovery.device_fw_unsupported"));
								setGraphic(null);
								return;
							}

							for (DeviceAction action: item.keySet()) {
								HBox actionHBox = new HBox(); // HBox to put the icon in.
								actionHBox.getStyleClass().add(STYLE_ACTION_BOX);

								ImageView actionView = new ImageView(ImagesBundle.getImage(action.getImagePath()));
								actionView.setFitWidth(16);
								actionView.setFitHeight(16);

								Tooltip tooltip = new Tooltip(action.getTooltipText());
								Tooltip.install(actionView, tooltip);

								// A disabled action stays visible at 30% opacity and gets no hover
								// effect.
								if (!item.get(action))
									actionHBox.setOpacity(0.3); // Special effect to state that action is disabled.
								else {
									// Create effect to apply when hovering the cell.
									ColorAdjust colorAdjust = new ColorAdjust();
									colorAdjust.setBrightness(0.37);
									colorAdjust.setHue(-0.58);
									colorAdjust.setSaturation(0.96);

									// The hover handlers and the click handler read the map again
									// when they fire. An action turned off after the icons were
									// built shows no effect and ignores clicks, though its opacity
									// is only updated the next time the cell redraws.
									actionHBox.setOnMouseEntered(e -> {
										if (item.get(action))
											actionView.setEffect(colorAdjust);
									});
									actionHBox.setOnMouseExited(e -> {
										if (item.get(action))
											actionView.setEffect(null);
									});
								}

								actionHBox.setOnMouseClicked(e -> {
									if (!item.get(action))
										return;
									// Five actions open a device tab by their ID and RECOVERY
									// opens a tool tab. Any other action does nothing and lets the
									// event propagate.
									switch (action) {
									case SETTINGS:
									case FIRMWARE:
									case CONSOLE:
									case TERMINAL:
									case FILESYSTEM:
										WorkspaceManager.openDeviceTab((DigiDevice)getTableRow().getItem(), action.getID(), false);
										e.consume();
										break;
									case RECOVERY:
										WorkspaceManager.openToolTab((DigiDevice)getTableRow().getItem(), action.getID());
										e.consume();
										break;
									default:
										break;
									}
								});
								
								actionHBox.getChildren().add(actionView);
								actionsBox.getChildren().add(actionHBox);
							}

							// Firmware that is unsupported but excluded with an update available
							// still shows the icons, with an update-required note beside them as
							// the cell text.
							if (device != null && !device.fwSupportedProperty().get()
									&& (device.fwExcludedProperty().get() && device.hasAvailableFwProperty().get()))
								setText(XStudioAddon.getBundle().getString("discovery.device_fw_update_required"));
							else
								setText(null);
							setGraphic(actionsBox);
						} else {
							setText(null);
							actionsBox.getChildren().setAll(indicator);
							setGraphic(actionsBox);
						}
					}
				}
			};
		});
	}

	/**
	 * This class overrides {@link TableRow} to provide a custom way to deal with
	 * the row disabled mechanism.
	 */
	private class DeviceTableRow extends TableRow<DigiDevice> {

		/**
		 * Disables rows that cannot be used, so empty rows and rows without an item keep their
		 * current state.
		 */
		@Override
		protected void updateItem(DigiDevice item, boolean empty) {
			super.updateItem(item, empty);

			if (item == null || empty) {
				return;
			}

			// Manage the disabled property of the row.
			if (disableProperty().isBound())
				disableProperty().unbind();
			// The row is disabled when the filter rejects the device, when the device or its
			// firmware is not usable, or when it has no actions. The binding recomputes only when
			// the action map's emptiness changes. The other flags are read again each time
			// updateItem runs.
			disableProperty().bind(Bindings.createBooleanBinding(() -> {
				if ((filter != null && !filter.canExecute(item))
						|| item.actionsProperty() == null) {
					return true;
				}
				if (!item.deviceSupportedProperty().get()
						|| (!item.fwSupportedProperty().get() && !item.fwExcludedProperty().get())
						|| (item.fwExcludedProperty().get() && !item.hasAvailableFwProperty().get()))
					return true;
				else
					return item.actionsProperty().emptyProperty().get();
			}, item.actionsProperty().emptyProperty()));
		}
	}
}
