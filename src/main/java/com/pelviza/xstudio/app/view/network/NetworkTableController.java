/*
 * Shows network nodes in a table, one row per node, and turns clicks on rows and cells into page
 * opening, manual initialization, error popups or dialogs. The owner first passes a TabController
 * and then an observable list, which is wrapped in a filtered view whose predicate keeps nodes
 * whose search-match flag is true. Each column reads one property of the node, and custom cell
 * factories draw icons, firmware state, a connections button and action icons. Cells and rows are
 * reused by JavaFX, so every update clears or rebinds the state left by the row shown before. The
 * table has two modes: normal mode opens device pages, and a filter mode, active only when both
 * filter and consumer are set, hands the clicked node to the consumer instead.
 */
package com.pelviza.xstudio.app.view.network;

import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DeviceAction;
import com.pelviza.xstudio.app.models.DeviceRole;
import com.pelviza.xstudio.app.models.NavigationNodeType;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.utils.FWUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.NetworkUtils;
import com.pelviza.xstudio.app.utils.XCTUtils;
import com.pelviza.xstudio.app.view.tab.TabController;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialog.DialogTransition;
import com.jfoenix.controls.JFXDialogLayout;

import java.text.MessageFormat;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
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
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class NetworkTableController {

	/**
	 * Percentages of the table width used as each column's maximum width; they add up to 100, so
	 * the columns together can never grow wider than the table, e.g. a 1000 px table caps the name
	 * column at 100 px and the connections column at 200 px.
	 */
	private static final int COLUMN_WIDTH_ICON = 5;
	private static final int COLUMN_WIDTH_NAME = 10;
	private static final int COLUMN_WIDTH_ADDRESS = 12;
	private static final int COLUMN_WIDTH_ROLE = 9;
	private static final int COLUMN_WIDTH_NET_ADDRESS = 8;
	private static final int COLUMN_WIDTH_FW = 8;
	private static final int COLUMN_WIDTH_HW = 8;
	private static final int COLUMN_WIDTH_CONNECTIONS = 20;
	private static final int COLUMN_WIDTH_ACTIONS = 20;

	private static final String STYLE_ACTIONS_BOX = "actions-box";
	private static final String STYLE_ACTION_BOX = "action-box";
	private static final String STYLE_DEVICE_TABLE_ROW = "device-table-row";
	private static final String STYLE_CONNECTIONS_BUTTON = "connections-button";

	/**
	 * Classpath resource loaded each time a connections button is clicked; its controller must be
	 * a ConnectionsListController.
	 */
	private static final String FXML_CONNECTIONS_LAYOUT = "/com/pelviza/xstudio/app/view/network/ConnectionsListLayout.fxml";

	/* Table columns. */
	@FXML
	private TableView<NetworkNode> networkTableView;
	@FXML
	private TableColumn<NetworkNode, Image> iconTableColumn;
	@FXML
	private TableColumn<NetworkNode, String> nameTableColumn;
	@FXML
	private TableColumn<NetworkNode, String> addressTableColumn;
	@FXML
	private TableColumn<NetworkNode, DeviceRole> roleTableColumn;
	@FXML
	private TableColumn<NetworkNode, String> netAddressTableColumn;
	@FXML
	private TableColumn<NetworkNode, String> fwTableColumn;
	@FXML
	private TableColumn<NetworkNode, String> hwTableColumn;
	@FXML
	private TableColumn<NetworkNode, List<Connection>> connectionsTableColumn;
	@FXML
	private TableColumn<NetworkNode, ObservableMap<DeviceAction, Boolean>> actionsTableColumn;

	/**
	 * Used by row clicks, action icons and the connections dialog (whose owner is its tab box), so
	 * it must be set before the user can click.
	 */
	private TabController tabController;
	
	/* Table filter. */
	private AppCapability filter = null;
	/**
	 * Filter mode needs both fields to be non-null; in that mode row clicks go to the consumer,
	 * connection counts become plain text and action icons are disabled.
	 */
	private Consumer<NetworkNode> consumer = null;
	
	/* Updates availability tooltips. */
	Tooltip updatedTooltip = new Tooltip(XStudioAddon.getBundle().getString("dashboard.updated.tooltip"));
	/**
	 * One instance of each tooltip is shared by all firmware cells, which is why each cell update
	 * uninstalls both before installing one.
	 */
	Tooltip updateAvailableTooltip = new Tooltip(XStudioAddon.getBundle().getString("dashboard.update_available.tooltip"));

	/**
	 * Replaced on each setItems call; the table shows this view, not the raw list.
	 */
	private FilteredList<NetworkNode> filteredDevicesList;
	
	/**
	 * Callback method that is called to initialize the contents of this controller.
	 */
	@FXML
    public void initialize() {
		// Table columns size binding.
		iconTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_ICON / 100.0));
		nameTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_NAME / 100.0));
		addressTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_ADDRESS / 100.0));
		roleTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_ROLE / 100.0));
		netAddressTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_NET_ADDRESS / 100.0));
		fwTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_FW / 100.0));
		hwTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_HW / 100.0));
		connectionsTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_CONNECTIONS / 100.0));
		actionsTableColumn.maxWidthProperty().bind(networkTableView.widthProperty().multiply(COLUMN_WIDTH_ACTIONS / 100.0));
		
		// Table values call
		iconTableColumn.setCellValueFactory(features -> {
			// Each column reads a property of the row's node, so the cell updates when that
			// property changes.
			return features.getValue().iconProperty();
		});
		nameTableColumn.setCellValueFactory(features -> {
			return features.getValue().nameProperty();
		});
		addressTableColumn.setCellValueFactory(features -> {
			return features.getValue().macAddressProperty();
		});
		roleTableColumn.setCellValueFactory(features -> {
			return features.getValue().roleProperty();
		}); 
		netAddressTableColumn.setCellValueFactory(features -> {
			return features.getValue().nwkAddressProperty();
		});
		fwTableColumn.setCellValueFactory(features -> {
			return features.getValue().fwProperty();
		});
		hwTableColumn.setCellValueFactory(features -> {
			return features.getValue().hwProperty();
		});
		connectionsTableColumn.setCellValueFactory(features -> {
			return features.getValue().connectionsProperty();
		});
		actionsTableColumn.setCellValueFactory(features -> {
			return features.getValue().actionsProperty();
		});

		// Cells visual configuration
		configureIconColumnDisplay();
		// The name, address, role, network address and hardware columns keep the default text
		// cells.
		configureFwColumnDisplay();
		configureConnectionsColumnDisplay();
		configureActionsColumnDisplay();

		// Table properties.
		networkTableView.setItems(null);
		// An empty label replaces the default placeholder so an empty table shows no text.
		networkTableView.setPlaceholder(new Label());
		// Each row gets the disable and opacity bindings from DeviceTableRow plus a click handler
		// that picks one action from the node state.
		networkTableView.setRowFactory(view -> {
			DeviceTableRow row = new DeviceTableRow();
			row.getStyleClass().add(STYLE_DEVICE_TABLE_ROW);
			row.setOnMouseClicked(event -> {
				NetworkNode item = row.getItem();
				// Filler rows, missing items and non-primary clicks are ignored.
				if (row.isEmpty() || item == null || event.getButton() != MouseButton.PRIMARY)
					return;
				// Get node initialization status.
				boolean initialized = item.initializedProperty().get();
				boolean deviceSupported = item.deviceSupportedProperty().get();
				boolean fwSupported = item.fwSupportedProperty().get();
				// The branches are checked in order: enabled nodes are opened or handed to the
				// consumer, uninitialized ones are initialized by hand, and an initialized but
				// unsupported node shows an error; an initialized, supported, disabled node does
				// nothing.
				if (item.isEnabled()) {
					// A visible actions column means normal mode; a hidden one is treated as
					// filter mode.
					if (actionsTableColumn.isVisible()) {
						// Open node if it is supported.
						NetworkUtils.openDevicePage(item, AppCapability.DASHBOARD, tabController);
					} else {
						// In table filter mode.
						if (filter != null && consumer != null)
							consumer.accept(item);
					}
					// Only the enabled branch consumes the click.
					event.consume();
				} else if (!initialized) {
					// Initialize the node manually.
					NetworkTopologyController.initializeNodeManually(item, tabController);
				} else if (!deviceSupported || !fwSupported) {
					// Show unsupported information.
					String title = XStudioAddon.getBundle().getString(!deviceSupported ? "discovery.device_unsupported"
							: "discovery.device_fw_unsupported");
					// For an unsupported device the message names the hardware version, or the
					// bundle's unknown text when it is empty; for unsupported firmware it names
					// the firmware version.
					String message = MessageFormat.format(XStudioAddon.getBundle().getString(
							!deviceSupported ? "discovery.device_unsupported.details"
									: "discovery.device_fw_unsupported.details"), 
							!deviceSupported ? (item.getDigiDevice().hwProperty().get().isEmpty() ?
									XStudioAddon.getBundle().getString("general.unknown") :
									item.getDigiDevice().hwProperty().get()) :
										item.getDigiDevice().fwProperty().get());
					TabPopup.openError(title, message, tabController);
				}
			});
			return row;
		});
		// With no selection model rows cannot be selected; clicks are handled only by the row
		// handler.
		networkTableView.setSelectionModel(null);
	}

	public void setTabController(TabController tabController) {
		this.tabController = tabController;
	}
	
	/**
	 * Sets the given items to the table.
	 * 
	 * @param list - List of {@code NetworkNode} to set.
	 */
	public void setItems(ObservableList<NetworkNode> list) {
		// The predicate reads the flag each time the filtered list tests a node, so a node is
		// shown only while its search-match flag is true.
		filteredDevicesList = new FilteredList<>(list,node -> node.matchesSearchFilterProperty().get());
		networkTableView.setItems(filteredDevicesList);
	}

	/**
	 * Checks if the table has items.
	 *
	 * @return {@code true} if the table has items, {@code false} otherwise.
	 */
	public boolean hasItems() {
		// Items are null from initialize until setItems is called, so this is true after any
		// setItems call even when the list or its filtered view is empty.
		return networkTableView.getItems() != null ? true : false;
	}

	/**
	 * Configures of the icon column of the table.
	 */
	private void configureIconColumnDisplay() {
		// Each cell builds its own image view and progress indicator once and reuses them for
		// every row it shows.
		iconTableColumn.setCellFactory(column -> {
			ImageView imgField = new ImageView();
			// Icons are scaled to fit 32 by 32 pixels keeping their aspect ratio.
			imgField.setFitWidth(32);
			imgField.setFitHeight(32);
			imgField.setPreserveRatio(true);
			ColorAdjust desaturatingEffect = new ColorAdjust();
			// This hue shift is applied only to the local device, so it stands out from remote
			// nodes.
			desaturatingEffect.setHue(0.55);
			ProgressIndicator pi = new ProgressIndicator();
			pi.getStyleClass().add("progress-very-small");
			StackPane stackPane = new StackPane(imgField, pi);
			TableCell<NetworkNode, Image> cell = new TableCell<NetworkNode, Image>() {
				@Override
				protected void updateItem(Image item, boolean empty) {
					super.updateItem(item, empty);
					setAlignment(Pos.CENTER);
					if (empty || item == null) {
						setText(null);
						setGraphic(null);
						return;
					}
					// The row's node is needed because the icon alone cannot tell local devices or
					// initialization state.
					TableRow<NetworkNode> tableRow = getTableRow();
					final NetworkNode rowItem = tableRow.getItem();
					if (rowItem == null)
						return;
					imgField.setImage(item);
					imgField.setEffect(rowItem.isLocalDevice() ? desaturatingEffect : null);
					// Binding again replaces the binding from the row shown before, so the spinner
					// follows only the current node.
					pi.visibleProperty().bind(rowItem.initializingProperty());
					setText(null);
					setGraphic(stackPane);
				}
			};

			return cell;
		});
	}

	/**
	 * Configures the firmware column of the table.
	 */
	private void configureFwColumnDisplay() {
		// Each cell owns a text and a check icon; the icon's click handler, effect and tooltip
		// change with the node's firmware state.
		fwTableColumn.setCellFactory(column -> {
			HBox container = new HBox();
			container.setSpacing(10);
			container.setAlignment(Pos.CENTER);
			ImageView updateIcon = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/check.png"));
			updateIcon.setPickOnBounds(true);
			Text fwLabel = new Text();
			container.getChildren().add(fwLabel);
			container.getChildren().add(updateIcon);

			TableCell<NetworkNode, String> cell = new TableCell<NetworkNode, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setAlignment(Pos.CENTER);
					if (empty || item == null) {
						setText(null);
						setGraphic(null);
						return;
					}
					TableRow<NetworkNode> tableRow = getTableRow();
					final NetworkNode rowItem = tableRow.getItem();
					if (rowItem == null)
						return;
					// The cell and its icon are reused across rows, so clear the handler, tooltips
					// and effect left by an earlier state before applying the new
					// one.
					if (updateIcon.onMouseClickedProperty().isBound()) {
						updateIcon.onMouseClickedProperty().unbind();
					}
					Tooltip.uninstall(updateIcon, updatedTooltip);
					Tooltip.uninstall(updateIcon, updateAvailableTooltip);
					updateIcon.setOnMouseClicked(null);
					updateIcon.setEffect(null);
					// Blank firmware text or unsupported firmware leaves the cell empty, after the
					// cleanup above has run.
					if (item.isEmpty() || !rowItem.fwSupportedProperty().get()) {
						setText(null);
						setGraphic(null);
						return;
					}
					fwLabel.setText(item);
					// With an update available the icon keeps its own colour, gets the update
					// tooltip and its click handler comes from XCTUtils for this node.
					if (FWUtils.hasUpdateFirmware(rowItem.getFirmware())) {
						updateIcon.onMouseClickedProperty()
								.bind(Bindings.createObjectBinding(() -> XCTUtils.getXCTMouseEventHandler(rowItem)));
						Tooltip.install(updateIcon, updateAvailableTooltip);
						setText(null);
						setGraphic(container);
					} else {
						// Without an update the icon is hue-shifted and shows the up-to-date
						// tooltip; it has no click handler.
						ColorAdjust colorAdjust = new ColorAdjust();
						colorAdjust.setHue(0.78);
						updateIcon.setEffect(colorAdjust);
						Tooltip.install(updateIcon, updatedTooltip);
						setText(null);
						setGraphic(container);
					}
				}
			};
			return cell;
		});
	}

	/**
	 * Configures the connections column {@link TableColumn}.
	 */
	private void configureConnectionsColumnDisplay() {
		// A new cell object is made per cell, but the button is rebuilt on every update with the
		// current count.
		connectionsTableColumn.setCellFactory(column -> new TableCell<NetworkNode,List<Connection>>() {
			@Override
            protected void updateItem(List<Connection> connections, boolean empty) {
                super.updateItem(connections, empty);
				setAlignment(Pos.CENTER);

                // A null or empty list shows nothing, so nodes without connections have a blank
                // cell.
                if (empty || connections == null || connections.size() == 0) {
                    setText(null);
                    setGraphic(null);
                    return;
                } 
				TableRow<NetworkNode> tableRow = getTableRow();
				final NetworkNode rowItem = tableRow.getItem();
				if (rowItem == null)
					return;
				// Use label in the filter mode.
				if (filter != null && consumer != null) {
					// In filter mode the count is plain text and cannot be clicked; this text
					// always uses the plural form, even for one connection.
					setText(connections.size() +  " connections");
					setGraphic(null);
				} else {
					Button seeConnectionsButton = null;
					// Only the button text has a singular form: one connection gives "1
					// connection", three give "3 connections".
					if (connections.size() == 1){
						seeConnectionsButton = new Button("1 connection");
					} else {
						seeConnectionsButton = new Button(connections.size() +  " connections");
					}
					seeConnectionsButton.getStyleClass().add(STYLE_CONNECTIONS_BUTTON);
					seeConnectionsButton.setAlignment(Pos.CENTER);
					// The layout is loaded anew on every click, so each dialog has its own
					// controller and views.
					seeConnectionsButton.setOnMouseClicked((event) -> {
						try {
							// Load the connections details layout.
							FXMLLoader loader = new FXMLLoader(this.getClass().getResource(FXML_CONNECTIONS_LAYOUT));
							Parent root = (Parent) loader.load();

							ConnectionsListController connectionsListController =  loader.getController();
							
							// The controller gets the node and the connection list read at click
							// time, not the list the cell was drawn with.
							connectionsListController.setNetworkNode(rowItem);
							connectionsListController.setConnections(rowItem.connectionsProperty().get());
							JFXDialogLayout layout = new JFXDialogLayout();
							layout.setBody(root);
							// The dialog is shown over the tab's box and handed to the controller,
							// which gets a reference to the dialog it is shown in.
							JFXDialog dialog = new JFXDialog(tabController.getTabVBox(), layout, DialogTransition.CENTER);
							connectionsListController.setParentDialog(dialog);
							dialog.show();
						} catch (Exception e) {
							// Load or show errors are printed and no dialog appears; the table
							// keeps working.
							e.printStackTrace();
						}
					});
					setText(null);
					setGraphic(seeConnectionsButton);
				}
			}
		});

	}

	/**
	 * Configures the actions column {@link TableColumn}.
	 */
	private void configureActionsColumnDisplay() {
		// The action container is created once per cell in the instance initializer and refilled
		// by refreshActions on each update.
		actionsTableColumn.setCellFactory(column -> new TableCell<NetworkNode, ObservableMap<DeviceAction, Boolean>>() {
			private HBox container;
			{
				container = new HBox();
				container.getStyleClass().add(STYLE_ACTIONS_BOX);
			}

			@Override
			protected void updateItem(ObservableMap<DeviceAction, Boolean> actionsMap, boolean empty) {
				super.updateItem(actionsMap, empty);
				// Empty filler rows show nothing.
				if (empty) {
					// Only filler rows are cleared here; every row with a node goes through
					// refreshActions, which also handles a missing node.
					setText(null);
					setGraphic(null);
					return;
				}
				refreshActions(this, container);
			}
		});
	}

	/**
	 * Refreshes the action icons shown in the given cell.
	 */
	final void refreshActions(TableCell<NetworkNode, ObservableMap<DeviceAction, Boolean>> cell, HBox container) {
		// In filter mode the icons are shown but the whole container is disabled, so they ignore
		// clicks and hover.
		container.setDisable(filter != null);
		TableRow<NetworkNode> tableRow = cell.getTableRow();
		final NetworkNode rowItem = tableRow.getItem();
		
		// A missing node counts as not initialized, so the next check shows the same message for
		// both.
		boolean initialized = rowItem !=null && rowItem.initializedProperty().get();
		
		// If not initialized, show a warning message instead of the capabilities icons
		if (!(rowItem != null && initialized)) {
			// Status messages are checked in order: not initialized, then unsupported device, then
			// unsupported firmware; the first that applies replaces the icons.
			cell.setText(XStudioAddon.getBundle().getString("discovery.device_not_initialized"));
			cell.setGraphic(null);
			return;
		}
		
		// If the device or its firmware is not supported, show a warning message instead of the capabilities icons
		if (!rowItem.deviceSupportedProperty().get()) {
			cell.setText(XStudioAddon.getBundle().getString("discovery.device_unsupported"));
			cell.setGraphic(null);
			return;
		} else if (!rowItem.fwSupportedProperty().get()) {
			cell.setText(XStudioAddon.getBundle().getString("discovery.device_fw_unsupported"));
			cell.setGraphic(null);
			return;
		}

		// The map is read from the row's node; the cell's own item comes from the same property
		// through the value factory.
		final ObservableMap<DeviceAction, Boolean> actionsMap = rowItem.actionsProperty();
		
		// The container is cleared so icons from the row shown before, or from an earlier refresh,
		// are not kept.
		container.getChildren().clear();
		for (DeviceAction action : actionsMap.keySet()) {
			// create an icon for each action
			HBox box = new HBox();
			box.getStyleClass().add(STYLE_ACTION_BOX);
			// Each action gets a 16 by 16 icon and its own tooltip, in the map's key order.
			ImageView view = new ImageView(ImagesBundle.getImage(action.getImagePath()));
			view.setFitWidth(16);
			view.setFitHeight(16);
			Tooltip.install(view, new Tooltip(action.getTooltipText()));
			// Opacity is fixed when the icons are built, while hover and click read the map again
			// each time they fire.
			if (!actionsMap.get(action)) {
				box.setOpacity(0.3);
			}
			// apply visual effect when mouse-over
			ColorAdjust desaturatingEffect = new ColorAdjust();
			desaturatingEffect.setBrightness(0.37);
			desaturatingEffect.setHue(-0.58);
			desaturatingEffect.setSaturation(0.96);
			// Hover changes the look only while the action's value in the map is true.
			box.setOnMouseEntered(event -> {
				// Apply effect only when the capability is enabled
				if (actionsMap.get(action))
					view.setEffect(desaturatingEffect);
			});
			box.setOnMouseExited(event -> {
				// Apply effect only when the capability is enabled
				if (actionsMap.get(action))
					view.setEffect(null);
			});

			// Clicks are ignored unless the button is primary and the action's value is true at
			// click time.
			box.setOnMouseClicked(event -> {
				if (event.getButton() != MouseButton.PRIMARY || !actionsMap.get(action))
					return;
				// Root devices open a workspace device tab and peripherals open a page inside this
				// tab; other node types open nothing but still consume the click.
				if (rowItem.getNodeType().equals(NavigationNodeType.ROOT_DEVICE)) {
					// For the root device, pass the device and action to open it
					WorkspaceManager.openDeviceTab(rowItem.getDigiDevice(), action.getID());
				} else if(rowItem.getNodeType().equals(NavigationNodeType.PERIPHERAL)) {
					NetworkUtils.openDevicePage(rowItem, action.getID(), tabController);
				}
				event.consume();
			});
			box.getChildren().add(view);
			container.getChildren().add(box);
		}
		cell.setText(null);
		cell.setGraphic(container);
	}
	
	/**
	 * Representation of an item in the table.
	 */
	private class DeviceTableRow extends TableRow<NetworkNode> {
		/**
		 * Rows are reused, so both bindings are removed before being bound to the new node; a row
		 * that turns empty keeps its earlier bindings.
		 */
		@Override
		protected void updateItem(NetworkNode item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
				if (disableProperty().isBound()) {
					disableProperty().unbind();
				}
				// Disable this row while initializing
				disableProperty().bind(item.initializingProperty());

				// Opacity is recomputed when the enabled property changes: enabled rows are opaque
				// and disabled ones are drawn at half opacity, while the row is disabled only
				// while the node is initializing.
				if (opacityProperty().isBound()) {
					opacityProperty().unbind();
				}
				// Set opacity to 0.5 when this is disabled
				opacityProperty().bind(Bindings.createDoubleBinding(() -> {
					return item.isEnabled() ? 1.0 : 0.5;
				}, item.enabledProperty()));
			}
		}
	}
}
