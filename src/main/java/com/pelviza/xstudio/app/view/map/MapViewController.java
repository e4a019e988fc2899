package com.pelviza.xstudio.app.view.map;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Location;
import com.pelviza.xstudio.app.preferences.MapPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.devices.NavigationNodeController;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This controller contains the logic for Cloud XBee module positioning and 
 * dynamic map management.
 */
public class MapViewController implements EventHandler {
	
	private final static int DEVICE_LIST_PREF_WIDTH = 250;
	
	// FXML fields.
	@FXML
	private SplitPane splitPane;

	@FXML
	private AnchorPane parentPane;
	
	@FXML
	private AnchorPane mapPane;
	
	@FXML
	private ListView<DigiDevice> deviceList;
	
	@FXML
	private TextField searchTextField;
	
	@FXML
	private Button centerButton;
	
	@FXML
	private Button mapScreenShotButton;
	
	@FXML
	private MenuButton opacityButton;
	
	@FXML
	private Slider mapOpacitySlider;
	
	@FXML
	private VBox mapToolbarVBox;
	
	@FXML
	private VBox deviceListContainer;
	
	@FXML
	private HBox deviceListToolbar;
	
	@FXML
	private HBox searchBox;
	
	@FXML
	private HBox mapToolbarBox;
	
	@FXML
	private Label deviceListLabel;
	
	@FXML
	private Label deviceListTitle;
	
	@FXML
	private ImageView deviceListCloseButton;
	
	@FXML
	private ImageView searchImage;
	
	/**
	 * One ListItemController per device, created on first display by the cell factory and reused
	 * afterwards. The device keeps the same graphic when cells are recycled. No entry is removed
	 * in this class.
	 */
	private HashMap<DigiDevice, ListItemController> controllers = new HashMap<>();
	
	// Context menu of nodes.
	private ContextMenu contextMenu;
	
	// Context menu of the device list.
	private ContextMenu listContextMenu;
	
	// List of maps.
	private List<AbstractMapController> maps = new ArrayList<>();
	
	// Dynamic map controller.
	private DynamicMapController dynamicMap;
	
	// Current map being displayed.
	private AbstractMapController currentMap;
	
	// Property that stores whether the current map have at least one Cloud XBee module marker in it.
	private SimpleBooleanProperty anyDeviceAddedToMap = new SimpleBooleanProperty(false);
	
	/**
	 * Set only by the DEVICE_BROWSER_MAP_INITIALIZED event. The device list and map toolbar are
	 * visible only while it is true.
	 */
	private SimpleBooleanProperty mapInitialized = new SimpleBooleanProperty(false);
	
	private boolean isDeviceListVisible;
	
	/**
	 * Set by setSelectionType. While non-null, dragging devices to the map and the list context
	 * menu are disabled.
	 */
	protected AppCapability filter;
	protected Consumer<DigiDevice> consumer;
	/**
	 * This method is called when the map layout is loaded.
	 */
	@FXML
	private void initialize() {
		AnchorPane.setBottomAnchor(parentPane, 0.0);
		AnchorPane.setTopAnchor(parentPane, 0.0);
		AnchorPane.setLeftAnchor(parentPane, 0.0);
		AnchorPane.setRightAnchor(parentPane, 0.0);
		
		configureMapList();
		configureMapToolbar();
		configureContextMenu();
		configureListContextMenu();
		subscribeEvents();
		
		// When the last account is removed, an open device list collapses with animation. Adding
		// an account does not reopen it here.
		XStudioAddon.getCloudManager().numAccountsProperty().addListener(((observable, oldValue, newValue) -> {
			if (newValue.intValue() == 0 && isDeviceListVisible) {
				// Hide the device list.
				setDeviceListVisible(false);
			}
		}));
		
		// With no accounts the map stays visible but is disabled and dimmed to 0.3 opacity.
		mapPane.disableProperty().bind(XStudioAddon.getCloudManager().numAccountsProperty().isEqualTo(0));
		mapPane.opacityProperty().bind(Bindings.createDoubleBinding(() -> XStudioAddon.getCloudManager().numAccountsProperty().get() > 0 ? 1.0 : 0.3, 
				XStudioAddon.getCloudManager().numAccountsProperty()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		
		switch(event.getTopic()) {

		case "DISCOVER_CLOUD_DEVICES":
			// Marker events that arrive before the map reports initialization, or before the
			// dynamic map exists, are dropped rather than queued.
			if (!mapInitialized.get() || dynamicMap == null)
				return;
			dynamicMap.clearMarkers(false);
			break;
			
		case "DEVICE_BROWSER_MAP_INITIALIZED":
			
			mapInitialized.set(true);
			
			// Bring on the front (z-index) the device list label.
			deviceListLabel.toFront();
			// On map initialization the list opens without animation only if at least one cloud
			// account exists.
			setDeviceListVisible(XStudioAddon.getCloudManager().numAccountsProperty().get() > 0, false);
			showDeviceListLabel(true);
			
			break;
			
		case "CLOUD_DEVICE_ADDED":
		case "TAB_DEVICE_UPDATED":
			
			DigiDevice device = (DigiDevice)event.getProperty("DEVICE");
			// Only Cloud XBee modules get markers; other devices in these events are ignored.
			if (!(device instanceof CloudXBeeModule))
				return;

			if (!mapInitialized.get() || dynamicMap == null)
				return;

			dynamicMap.addMapMarker(device);
			break;
		case "CLOUD_DEVICE_REMOVED":
			
			// Removal is not restricted to CloudXBeeModule instances.
			device = (DigiDevice)event.getProperty("DEVICE");

			if (!mapInitialized.get() || dynamicMap == null)
				return;
			
			dynamicMap.removeMapMarker(device, false);
			break;
		default:
			return;
		}
	}
	
	/**
	 * Handles the event triggered when the user click over the device list label.
	 * Shows or hides the device list.
	 */
	@FXML
	private void handleDeviceListClicked() {
		setDeviceListVisible(!isDeviceListVisible);
	}

	/**
	 * Configures the map device list.
	 */
	private void configureMapList() {
		
		// The list shows the shared cloud device list, so devices added or removed elsewhere
		// appear here.
		deviceList.setItems(XStudioAddon.getCloudDevices());
		
		deviceList.setCellFactory(list -> new ListCell<DigiDevice>() {
			@Override
			protected void updateItem(DigiDevice item, boolean empty) {
	            super.updateItem(item, empty);
	            // The cell content is applied on a later pulse, using the item and empty values
	            // captured from this call.
	            Platform.runLater(() -> {
		            if (empty || item == null) {
		                setText(null);
		                setGraphic(null);
		            } else {
		            	ListItemController controller = controllers.get(item);
		            	if (controller == null) {
		            		controller = new ListItemController(item);
		            		controllers.put(item, controller);
		            	}
		            	setGraphic(controller.getGraphic());
		            }
	            });
			}
		});
		
		deviceList.visibleProperty().bind(mapInitialized);
		deviceList.prefWidthProperty().bind(deviceListContainer.widthProperty());
		
		// Configure device list actions.
		deviceList.setOnMousePressed(event -> {
			// Hide the list context menu if it is being showed.
			if (listContextMenu.isShowing())
				listContextMenu.hide();
		});
		
		deviceList.setOnMouseClicked(event -> {
			// A primary click centres the map on the selected device only when that device already
			// has a location.
			if (event.getButton().equals(MouseButton.PRIMARY) && deviceList.getSelectionModel().getSelectedItem() != null) {
				// Put the map in the marker position.
				DigiDevice selectedItem = deviceList.getSelectionModel().getSelectedItem();
				if (selectedItem.locationProperty().get() != null) {
					
					// Runs on a background thread so the JavaFX thread is not blocked while
					// polling. The centering itself goes back to the JavaFX thread through
					// runLater.
					new Thread(() -> {
						long deadline = System.currentTimeMillis() + 2 * 1000;
						// Wait till the map is initialized.
						while(!dynamicMap.isInitialized() && System.currentTimeMillis() < deadline) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
								// Do nothing.
							}
						}
						// If the map is still not initialized after the wait, this gives up
						// without centering.
						if (!dynamicMap.isInitialized())
							return;
						Platform.runLater(() -> {
							// Center the map to display the marker
							dynamicMap.showMarkerForSelectedDevice(selectedItem);
						});
					}).start();

				}
			} else if (event.getButton().equals(MouseButton.SECONDARY)) {
				DigiDevice selectedItem = deviceList.getSelectionModel().getSelectedItem();
				if (selectedItem == null)
					return;
				Location location = selectedItem.locationProperty().get();
				// The list context menu is offered only outside selection mode and only for
				// devices with a location, since its single item deletes that location.
				if (filter != null || location == null)
					return;
				listContextMenu.show(deviceList, event.getScreenX(), event.getScreenY());
			}
		});
		
		// Configure drag detection of marker (this way cloud XBee modules can be added to the map).
		deviceList.setOnDragDetected(event -> {
			
			// In selection mode (filter set), devices cannot be dragged onto the map.
			if (filter != null) {
				event.consume();
				return;
			}
				
			DigiDevice selectedItem = deviceList.getSelectionModel().getSelectedItem();
			// Only devices without a location can be dragged onto the map. Dragging one that
			// already has a location shows an information dialog and cancels the drag.
			if (selectedItem == null || selectedItem.locationProperty().get() != null) {
				if (selectedItem != null && selectedItem.locationProperty().get() != null)
					XStudioAddon.openInformation(XStudioAddon.getBundle().getString("map.info.device_has_location_title"), 
							XStudioAddon.getBundle().getString("map.info.device_has_location_message"));
				event.consume();
				return;
			}	
			
			Dragboard db = deviceList.startDragAndDrop(TransferMode.COPY);
			Image image = ImagesBundle.getImage("resources/graphics/map/marker_device_browser.png");
			// The hotspot is at the horizontal centre and bottom edge, so the marker tip follows
			// the cursor. For a 32x48 image it is (16, 48).
			db.setDragView(image, image.getWidth() / 2, image.getHeight());
			
			ClipboardContent content = new ClipboardContent();
			// The drag payload is the selected index as a string, not the device itself. The drop
			// side must resolve it against this list's items, so it only points to the right
			// device while the list order stays the same.
			content.putString(String.valueOf(deviceList.getSelectionModel().getSelectedIndex()));
			db.setContent(content);
			
			event.consume();
		});
		
		// By default the device list divider is disabled.
		enableDivider(false);
		
		// Enable the device list divider panel only if the list is visible.
		deviceListContainer.widthProperty().addListener((ChangeListener)(observable, oldValue, newValue) -> {
			// A container width of exactly 0 counts as hidden. Any other width, including a partly
			// dragged divider, counts as visible, so this flag also follows manual divider drags.
			boolean enabled = ((Number)newValue).intValue() != 0;
			
			// Enable the device list divider.
			enableDivider(enabled);
			isDeviceListVisible = enabled;
		});
		
		// Move the label following the divider.
		deviceListLabel.translateXProperty().bind(
				deviceListLabel.widthProperty()
					.negate()
					.divide(2)
					.add(deviceListLabel.heightProperty()
					.divide(2))
				);
		
		// Make the device list title to adjust its size dynamically.
		deviceListTitle.prefWidthProperty().bind(deviceListToolbar.widthProperty().subtract(deviceListCloseButton.fitWidthProperty()));
		
		// Initialize the device list.
		setDeviceListVisible(true, false);
		showDeviceListLabel(true);
	}
	
	/**
	 * Configures the map toolbar
	 */
	private void configureMapToolbar() {
		
		// Configure map toolbar.
		mapToolbarVBox.visibleProperty().bind(mapInitialized);
		
		// The toolbar fades to full opacity on hover and back to 0.8 on exit, each over 200 ms.
		mapToolbarBox.setOnMouseEntered(e -> {
			FadeTransition fade = new FadeTransition(Duration.millis(200), mapToolbarBox);
			fade.setToValue(1);
			fade.play();
		});
		
		mapToolbarBox.setOnMouseExited(e -> {
			FadeTransition fade = new FadeTransition(Duration.millis(200), mapToolbarBox);
			fade.setToValue(0.8);
			fade.play();
		});
	
		// Configure search box.
		searchImage.opacityProperty().bind(Bindings.createDoubleBinding(() -> 
		
			XStudioAddon.getCloudManager().numAccountsProperty().get() == 0 ? 0.5 : 1, 
					XStudioAddon.getCloudManager().numAccountsProperty()));
		
		searchTextField.disableProperty().bind(XStudioAddon.getCloudManager().numAccountsProperty().isEqualTo(0));
		searchTextField.setOnKeyPressed(event -> {
			// A search runs only on Enter and only while a map is displayed.
			if (event.getCode() == KeyCode.ENTER && currentMap != null)
				currentMap.defineBehaviorForSearchBox(searchTextField.getText());
		});
		
		// Configure the center map button.
		Tooltip.install(centerButton, new Tooltip(XStudioAddon.getBundle().getString("map.tooltip.center_dynamic_map")));
		// Disabled when the current map shows no markers or no account exists. anyDeviceAddedToMap
		// is refreshed by setCurrentMapContainsMarkers.
		centerButton.disableProperty().bind(
				anyDeviceAddedToMap.not()
						.or(XStudioAddon.getCloudManager().numAccountsProperty().isEqualTo(0)));
		centerButton.setOnAction(e -> currentMap.defineBehaviorForCenterMap());

		// Configure the map opacity button.
		Tooltip.install(opacityButton, new Tooltip(XStudioAddon.getBundle().getString("map.tooltip.map_opacity")));
		opacityButton.disableProperty().bind(XStudioAddon.getCloudManager().numAccountsProperty().isEqualTo(0));
		// The slider starts from the stored preference, and every change is written back at once.
		mapOpacitySlider.setValue(MapPreferencesManager.getLastMapOpacity());
		mapOpacitySlider.valueProperty().addListener((observable, oldValue, newValue) -> {
			MapPreferencesManager.setLastMapOpacity(newValue.doubleValue());
		});
		// Configure the map to PNG button.
		Tooltip.install(mapScreenShotButton, new Tooltip(XStudioAddon.getBundle().getString("map.tooltip.map_export")));
		mapScreenShotButton.disableProperty().bind(XStudioAddon.getCloudManager().numAccountsProperty().isEqualTo(0));
		mapScreenShotButton.setOnAction(e -> currentMap.exportToPNG());
	}

	/**
	 * Returns the map toolbar.
	 * 
	 * @return The map toolbar.
	 */
	public VBox getMapToolbarBox() {
		return mapToolbarVBox;
	}
	
	/**
	 * Configures the map context menu.
	 */
	private void configureContextMenu() {
		contextMenu = new ContextMenu();
		
		MenuItem removeMenuItem = new MenuItem(XStudioAddon.getBundle().getString("general.remove"));
		removeMenuItem.setOnAction(e -> currentMap.removeSelectedMarker());
		contextMenu.getItems().add(removeMenuItem);
	}
	
	/**
	 * Configures the context menu for the device list.
	 */
	private void configureListContextMenu() {
		listContextMenu = new ContextMenu();
		
		MenuItem removeMenuItem = new MenuItem(XStudioAddon.getBundle().getString("map.delete_location"));
		// Disabled without a selection. The action removes the marker from every map in maps, not
		// only the current one.
		removeMenuItem.disableProperty().bind(deviceList.getSelectionModel().selectedItemProperty().isNull());
		removeMenuItem.setOnAction(event -> {
			// Delete the location.
			DigiDevice selectedItem = deviceList.getSelectionModel().getSelectedItem();
			for (AbstractMapController map:maps) {
				map.removeMapMarker(selectedItem, true);
			}
		});
		listContextMenu.getItems().add(removeMenuItem);
	}
	
	/**
	 * Subscribes to the related cloud events.
	 */
	private void subscribeEvents() {
		IEventBroker eventBroker = (IEventBroker)XStudioAddon.getEclipseContext().get(IEventBroker.class);

		eventBroker.subscribe("DISCOVER_CLOUD_DEVICES", this);
		eventBroker.subscribe("CLOUD_DEVICE_ADDED", this);
		eventBroker.subscribe("CLOUD_DEVICE_REMOVED", this);
		eventBroker.subscribe("TAB_DEVICE_UPDATED", this);
		eventBroker.subscribe("DEVICE_BROWSER_MAP_INITIALIZED", this);
	}
	
	/**
	 * Returns whether there is a map being displayed.
	 * 
	 * @return {@code true} if a map is being displayed, {@code false} otherwise.
	 */
	public boolean isMapLoaded() {
		if (currentMap != null)
			return true;
		return false;
	}
	
	/**
	 * Displays the dynamic map.
	 */
	public void toggleDynamicMap() {
		toggleDynamicMap(null);
	}
	
	/**
	 * Returns the device list label.
	 * 
	 * @return The device list label.
	 */
	public Label getDeviceListLabel() {
		return deviceListLabel;
	}
	
	/**
	 * Displays the dynamic map and updates it with the given map type.
	 * 
	 * @param mapType The map type, or {@code null} to keep the current one.
	 */
	public void toggleDynamicMap(MapTypeIdEnum mapType) {
		// If the dynamic map is already displayed, this returns even when mapType differs. Use
		// updateDynamicMapType to change the type in that case.
		if (currentMap != null && currentMap == dynamicMap)
			return;

		// An existing map with a new type is only retyped. Otherwise addDynamicMap creates the map
		// once, applying mapType if given. It does nothing when the map already exists and mapType
		// is null.
		if (dynamicMap != null && mapType != null)
			dynamicMap.updateMapType(mapType);
		else
			addDynamicMap(mapType);

		// currentMap must be set before manageToggleDynamicMapControls, which reads its marker
		// count.
		currentMap = dynamicMap;
		manageToggleDynamicMapControls();
	}
	
	/**
	 * Manage the actions and capabilities of toggling to dynamic map.
	 */
	private void manageToggleDynamicMapControls() {
		setCurrentMapContainsMarkers();
		
		// Bring the map to front.
		mapPane.toFront();
		mapPane.setVisible(true);
	}
	
	@FXML
	private void zoomIn() {
		currentMap.zoomIn();
	}
	
	@FXML
	private void zoomOut() {
		currentMap.zoomOut();
	}
	
	/**
	 * Adds the dynamic map.
	 * 
	 * @param mapType The type of map to display.
	 */
	private void addDynamicMap(MapTypeIdEnum mapType) {
		if (dynamicMap == null) {
			dynamicMap = new DynamicMapController(mapPane, this);
			
			// Initialize the javascript map.
			dynamicMap.initializeMap();
			
			if (mapType != null)
				dynamicMap.updateMapType(mapType);

			// Registered in maps so location deletions from the list context menu reach this map.
			maps.add(dynamicMap);
		}
	}

	/**
	 * Returns the map device list.
	 * 
	 * @return The map device list.
	 */
	public ListView<DigiDevice> getDeviceList() {
		return deviceList;
	}
	
	/**
	 * Returns the map context menu.
	 * 
	 * @return The map context menu.
	 */
	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	/**
	 * Returns the map opacity slider.
	 * 
	 * @return The map opacity slider.
	 */
	public Slider getOpacitySlider() {
		return mapOpacitySlider;
	}

	/**
	 * Gets the current map being displayed.
	 * 
	 * @return The current map.
	 */
	public AbstractMapController getCurrentMap() {
		return currentMap;
	}
	
	/**
	 * Sets the flag indicating whether the current map contains any marker in it.
	 */
	public void setCurrentMapContainsMarkers() {
		// Requires currentMap to be non-null.
		anyDeviceAddedToMap.set(currentMap.getDisplayedMarkersNumber() > 0);
	}
	
	/**
	 * Updates the dynamic map type.
	 * 
	 * @param mapType The new dynamic map type.
	 */
	public void updateDynamicMapType(MapTypeIdEnum mapType) {
		// Requires the dynamic map to have been created through toggleDynamicMap first.
		dynamicMap.updateMapType(mapType);
	}
	
	/**
	 * Returns the map initialized property.
	 * 
	 * @return The map initialized property.
	 */
	public SimpleBooleanProperty mapInitializedProperty() {
		return mapInitialized;
	}
	
	/**
	 * Shows the {@code deviceListLabel} pane if the parameter is true, false otherwise
	 * 
	 * @param visible boolean to set if we are showing the label or not
	 */
	private void showDeviceListLabel(boolean visible) {
		deviceListLabel.setVisible(visible);
		// Unmanaged while hidden so the label takes no layout space.
		deviceListLabel.setManaged(visible);
	}
	
	/**
	 * Shows or hides the pane with the device list using an animation.
	 * 
	 * @param show boolean to set the device list visible or not
	 */
	public void setDeviceListVisible(boolean show) {
		setDeviceListVisible(show, true);
	}
	
	/**
	 * Hides or displays the pane with the device list according to the boolean argument passed.
	 * 
	 * @param show boolean to know if we are showing or hiding it
	 * @param animate boolean to animate the show hide operation or not.
	 */
	public void setDeviceListVisible(boolean show, boolean animate) {
		if (animate) {
			// Create the timeline animation.
			Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), new KeyValue(
					deviceListContainer.minWidthProperty(), show ? DEVICE_LIST_PREF_WIDTH : 0), new KeyValue(deviceListContainer.prefWidthProperty(), show ? DEVICE_LIST_PREF_WIDTH : 0),
					new KeyValue(deviceListContainer.maxWidthProperty(), show ? DEVICE_LIST_PREF_WIDTH : 0), new KeyValue(deviceListContainer.opacityProperty(), show ? 1 : 0)));
			// After showing, the minimum width drops back to 0 so the divider can be dragged below
			// 250 px. When hiding, the minimum is already animated to 0.
			timeline.setOnFinished((event) -> {
				if (show) {
					deviceListContainer.setMinWidth(0);
				}
			});
			// Started through runLater so the animation plays on the JavaFX application thread.
			Platform.runLater(() -> {
				// Play animation.
				timeline.play();
			});
			
		} else {
			deviceListContainer.setMinWidth(show ? DEVICE_LIST_PREF_WIDTH : 0);
			deviceListContainer.setPrefWidth(show ? DEVICE_LIST_PREF_WIDTH : 0);
			deviceListContainer.setMaxWidth(show ? DEVICE_LIST_PREF_WIDTH : 0);
			deviceListContainer.setOpacity(show ? 1 : 0);
			
			// Reset the minimum width shortly afterwards so the divider can be moved.
			new Thread() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// Do nothing.
					}
					Platform.runLater(() -> deviceListContainer.setMinWidth(0));
				}
			}.start();
		}		
	}
	
	/**
	 * Enables or disables the device list divider according to the given argument.
	 * 
	 * @param enabled Whether the device list divider must be enabled or disabled.
	 */
	private void enableDivider(boolean enabled) {
		
		// Execute asynchronously on the JavaFX application thread.
		Platform.runLater(() -> splitPane.lookupAll(".split-pane-divider").stream()
				.forEach(div -> {
					// A disabled divider ignores the mouse and is left out of layout. If no
					// divider nodes are found, nothing changes.
					div.setMouseTransparent(!enabled);
					div.setManaged(enabled);
				}));
	}
	
	/**
	 * Requires the dynamic map to exist. Passes the filter and consumer to the map and the filter
	 * to each device's navigation node controller. Devices with no positionable node or controller
	 * are skipped.
	 */
	public void setSelectionType(AppCapability filter, Consumer<DigiDevice> consumer) {
		this.filter = filter;
		this.consumer = consumer;
		dynamicMap.setFilter(filter);
		dynamicMap.setConsumer(consumer);
		for (DigiDevice device : deviceList.getItems()) {
			if (dynamicMap.getPositionableNode(device) == null)
				continue;
			NavigationNodeController nodeController = dynamicMap.getPositionableNode(device).getNavigationNodeController();
			if (nodeController == null)
				continue;
			nodeController.setFilter(filter);
		}
	}
}
