package com.pelviza.xstudio.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Location;
import com.pelviza.xstudio.app.models.PositionableNode;
import com.pelviza.xstudio.app.models.map.MapAccess;
import com.pelviza.xstudio.app.preferences.MapPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.MapUtils;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.MapComponentInitializedListener;
import com.lynden.gmapsfx.javascript.event.MapStateEventType;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GMapPoint;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.Icon;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.LatLongBounds;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;
import com.lynden.gmapsfx.service.geocoding.GeocoderStatus;
import com.lynden.gmapsfx.service.geocoding.GeocodingResult;
import com.lynden.gmapsfx.service.geocoding.GeocodingService;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

/**
 * Google Maps implementation of the map controller; only cloud modules with a location get a
 * marker, shown as a JavaFX control while the pointer is over it.
 */
public class DynamicMapController extends AbstractMapController implements MapComponentInitializedListener {

	// Constants.
	private static final int MARKER_LABEL_DELTA_Y = 10;
	
	// Variables.
	private GoogleMap map;
	private GoogleMapView mapView;
	private LatLong oldCenter = null;
	
	/**
	 * At most one marker per device; this table is changed only on the FX thread.
	 */
	private HashMap<DigiDevice, Marker> markers = new HashMap<>();
	
	private SimpleDoubleProperty mouseXProperty = new SimpleDoubleProperty(0.0);
	private SimpleDoubleProperty mouseYProperty = new SimpleDoubleProperty(0.0);
	
	/**
	 * Last z-index handed out; reset to 0 when the last marker is removed.
	 */
	private int zIndex = 0;

	/**
	 * False until mapInitialized runs; the web view's visibility is bound to it.
	 */
	private SimpleBooleanProperty mapInitializedProperty = new SimpleBooleanProperty(false);

	private static final String STYLE_MAP_VIEW = "map-view";
	
	/**
	 * Creates a Dynamic Map controller.
	 * 
	 * @param containerPane Pane to contain the map.
	 * @param mapViewController Map view controller.
	 */
	public DynamicMapController(AnchorPane containerPane, MapViewController mapViewController) {
		// Initialize the abstract map controller.
		super(containerPane, mapViewController);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#initializeMap()
	 */
	@Override
	public void initializeMap() {
		// Call to create the map view.
		createMapView();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#addMapMarker(com.pelviza.xstudio.app.models.DigiDevice)
	 */
	@Override
	public void addMapMarker(DigiDevice device) {
		// Return if this is not a cloud device.
		if (!(device instanceof CloudXBeeModule) ) 
			return;
		
		// Return if the device has no location.
		if (device.locationProperty().get() == null)
			return;
		
		// Get marker icon.
		Image markerIcon = ImagesBundle.getImage("resources/graphics/map/marker_device_browser.png");
		
		// Create the Icon object for the marker.
		Icon icon = new Icon();
		// The label is centred under the icon, MARKER_LABEL_DELTA_Y pixels below its bottom edge;
		// a 32x40 icon gives a label origin of (16, 50).
		icon.labelOrigin(new GMapPoint(markerIcon.getWidth() / 2, markerIcon.getHeight() + MARKER_LABEL_DELTA_Y));
		icon.url(XStudioAddon.CONTRIBUTOR_URI + "/" + "resources/graphics/map/marker_device_browser.png");
		
		// Set the map options.
		MarkerOptions options = new MarkerOptions();
		// Location stores longitude in X and latitude in Y, while LatLong takes latitude first.
		options.position(new LatLong(device.locationProperty().get().getPosY(), device.locationProperty().get().getPosX()));
		options.icon(icon);
		options.draggable(false);
		options.zIndex(getNextZIndex()); // increase the zIndex of the item to be above others.
		
		// Create the marker.
		Marker marker = new Marker(options);
		
		// Map and marker table changes run on the FX thread; an existing marker for the device is
		// removed first, so each device has at most one marker.
		Platform.runLater(() -> {
			// Remove marker from the map.
			if (markers.containsKey(device)) {
				map.removeMarker(markers.get(device));
				markers.remove(device);
			}
			
			// Add new marker.
			map.addMarker(marker);
			markers.put(device, marker);
			
			// Update information in view controller.
			mapViewController.setCurrentMapContainsMarkers();
		});
		
		// Listeners are attached only when no node is being dragged, so a marker re-added at the
		// end of a drag does not give the node a second set of handlers.
		if (getDraggingNode() == null) {
			// Node associated with the device.
			final PositionableNode localNode = getLocalNode(device);
			
			final Node control = localNode.getNavigationNodeController().getControl();
			control.setVisible(false);
			localNode.getNavigationNodeController().labelsToFullOpacity(true);
			// Marker opacity follows the node's enable value, and labels stay fully opaque only
			// when that value is exactly 1.
			localNode.getNavigationNodeController().enableBinding().addListener((observable, oldValue, newValue) -> {
				Marker deviceMarker = markers.get(device);
				if (deviceMarker != null)
					deviceMarker.setOpacity(newValue.doubleValue());
				localNode.getNavigationNodeController().labelsToFullOpacity(newValue.doubleValue() == 1);
			});
			
			// Show the node control over the marker while showing, otherwise show the marker again.
			localNode.isShowingProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) {
					// get coordinates from latitude and longitude taking into account zoom and position for relocation.
					Point2D localCoordinates = getGoogleMarkerCoords(device);

					// increase the zIndex of the item to be above others.
					markers.get(device).setZIndex(getNextZIndex());

					if (!mapView.getChildren().contains(control)) {
						mapView.getChildren().add(control); // add once because it will be in map for sure.
					}
					
					// The marker's screen position minus the map view's screen origin gives a
					// position local to the map view.
					control.relocate(localCoordinates.getX() - mapView.localToScreen(mapView.getLayoutBounds()).getMinX(), 
							localCoordinates.getY() - mapView.localToScreen(mapView.getLayoutBounds()).getMinY());
					// Centres the control over the marker and lifts it by the icon height, because
					// the marker image sits above its anchor point; for a 32x40 icon this is (-22,
					// -40).
					control.setTranslateX(markerIcon.getWidth() / 2 * -1 - 6);
					control.setTranslateY(markerIcon.getHeight() * -1);
					control.setVisible(true);
					
					// The wait runs on its own thread so the FX thread is not blocked; after 50 ms
					// the Google marker is hidden on the FX thread and the control takes its
					// place.
					new Thread() {
						@Override
						public void run() {
							try {Thread.sleep(50); } catch (InterruptedException e) { }
							Platform.runLater(() -> {
								markers.get(device).setVisible(false);
								if (!control.isVisible())
									control.setVisible(true); // would have previous position, so it should change and make visible here.
							});
						}
						
					}.start();
					
				} else {
						// The dragged device keeps its marker hidden so only the drag image is
						// shown.
						if (getDraggingDevice() == null || !getDraggingDevice().equals(device)) {
							markers.get(device).setVisible(true);
						}
					// After 200 ms the control is hidden and the marker is shown again, unless
					// this device is the one being dragged.
					new Thread() {
						@Override
						public void run() {
							try {Thread.sleep(200); } catch (InterruptedException e) { }
							Platform.runLater(() -> {
								control.setVisible(false);
								if (getDraggingDevice() != device && !markers.get(device).getVisible())
										markers.get(device).setVisible(true);
									});
						}
					}.start();
				}
			});
			
			localNode.getNavigationNodeController().getImage().setOnMousePressed(event -> {
				if (event.getButton().equals(MouseButton.SECONDARY)) {
					hoverDevice = device;
					contextMenu.show(localNode.getNavigationNodeController().getImage(), event.getScreenX(), event.getScreenY());
					event.consume();
				}
			});
			
			localNode.getNavigationNodeController().getImage().setOnDragDetected(event -> {
				// Dragging is allowed only when no filter is active.
				if (filter == null) {
					// start drag.
					updateDraggingNode(device, localNode);
					localNode.isShowingProperty().set(false);
					
					// The drag image is offset by half its width and its full height, so the
					// cursor sits at the bottom centre like a marker anchor.
					Dragboard db = control.startDragAndDrop(TransferMode.MOVE);
					Image image = ImagesBundle.getImage("resources/graphics/map/marker_device_browser.png");
					db.setDragView(image, image.getWidth() / 2, image.getHeight());
					ClipboardContent clipboardContent = new ClipboardContent();
					// The payload is the device list's selected index; the drop handler parses it
					// back as an int.
					clipboardContent.putString(String.valueOf(deviceList.getSelectionModel().getSelectedIndex()));
					db.setContent(clipboardContent);
				}
				event.consume();
			});
			
			// manage primary clicks.
			localNode.getNavigationNodeController().getImage().setOnMouseClicked(event -> {
				// When a filter and a consumer are set, a click hands the device to the consumer
				// only if it has the filtered capability; otherwise the device's dashboard tab
				// opens.
				if (event.getButton().equals(MouseButton.PRIMARY)) {
					localNode.isShowingProperty().set(false);
					if (filter != null && consumer != null) {
				        if (localNode.getNavigationNode().isAppCapable(filter)) {
				        	consumer.accept(localNode.getNavigationNode().getDigiDevice());
					        
				        }
					} else
						WorkspaceManager.openDeviceTab(device, AppCapability.DASHBOARD);
					
					event.consume();
				}
			});
			
			control.hoverProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				// Leaving the control hides it, except for the device currently being dragged.
				if (!newValue && (getDraggingDevice() == null || !getDraggingDevice().equals(device))) { // cursor out
					localNode.isShowingProperty().set(false);
				}
			});
			
		}
		
		// Reset the dragging node.
		updateDraggingNode(null, null);
		
		// Hovering the Google marker sets the node to showing, which triggers the showing listener
		// above.
		map.addUIEventHandler(marker, UIEventType.mouseover, (JSObject obj) -> {
			// set device to show.
			PositionableNode localNode = getLocalNode(device);
			localNode.isShowingProperty().set(true);
		});

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#removeMapMarker(com.pelviza.xstudio.app.models.DigiDevice, boolean)
	 */
	@Override
	public void removeMapMarker(DigiDevice device, boolean deleteLocationOnCloud) {
		// Hide connection popup.
		if (connectionPopOver != null && connectionPopOver.isShowing())
			connectionPopOver.hide();
		
		// Cloud calls run inside this FX task; when the cloud removal fails, an error is shown and
		// the marker is kept.
		Platform.runLater(() -> {
			// Flag that controls if the map marker must be removed in case there is a problem while removing the cloud location.
			boolean removeMarker = true;
			
			if (deleteLocationOnCloud && device instanceof CloudXBeeModule) {
				// Retrieve the cloud device.
				CloudDevice cloudDevice = ((CloudXBeeModule)device).getCloudDevice();
				try {
					// Remove device location.
					cloudDevice.changeGeoposition(null);
					XStudioAddon.updateDevice(cloudDevice);
				} catch (CloudException e) {
					removeMarker = false;
					XStudioAddon.openError(XStudioAddon.getBundle().getString("map.error.cannot_remove_location_title"),
							MessageFormat.format(XStudioAddon.getBundle().getString("map.error.cannot_remove_location_message"),
									e.getMessage()));
				}
			}
			
			// Check if the map marker must be removed.
			if (!removeMarker)
				return;
			
			// Obtain the marker and remove it from the map.
			Marker marker = markers.remove(device);
			if (marker != null)
				map.removeMarker(marker);
			
			positionableNodes.remove(getPositionableNode(device));
			
			// Update information in the view controller.
			mapViewController.setCurrentMapContainsMarkers();
			
			// Update the zIndex value.
			if (markers.isEmpty())
				zIndex = 0;
		});
	}
	
	@Override
	public void zoomIn() {
		// Does nothing.
	}

	@Override
	public void zoomOut() {
		// Does nothing.
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#hasMarkerForDevice(com.pelviza.xstudio.app.models.DigiDevice)
	 */
	@Override
	public boolean hasMarkerForDevice(DigiDevice device) {
		return markers.containsKey(device);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#updateMarkerLabels()
	 */
	@Override
	public void updateMarkerLabels() {
		// Does nothing.
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#clearMarkers()
	 */
	@Override
	public void clearMarkers(boolean clearForMap) {
		// Hide connection popup.
		if (connectionPopOver != null && connectionPopOver.isShowing())
			connectionPopOver.hide();
		
		// Clear current map.
		map.clearMarkers();
		markers.clear();
		
		positionableNodes.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#refreshMap()
	 */
	@Override
	public void refreshMap() {
		// Does nothing.
	}

	@Override
	public void saveMapStatus() {
		// The map exists only after mapInitialized, so nothing is saved before that.
		if (map != null) {
			LatLong center = map.getCenter();
			MapPreferencesManager.setLastLatitude(center.getLatitude());
			MapPreferencesManager.setLastLongitude(center.getLongitude());
			MapPreferencesManager.setLastZoomLevel(map.getZoom());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#getDisplayedMarkersNumber()
	 */
	@Override
	public int getDisplayedMarkersNumber() {
		return markers.size();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#updateConnections()
	 */
	@Override
	public void updateConnections() {
		// Does nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#defineDragOverBehavior()
	 */
	@Override
	public void defineDragOverBehavior() {
		// mouse hover over the webview drop target.
		mapView.getWebview().setOnDragOver(event -> {
			if (event.getDragboard().hasString()) {
				if (event.getGestureSource() == deviceList 
						|| (getDraggingNode() != null && event.getGestureSource() == getDraggingNode().getNavigationNodeController().getControl())) { // accept drags from the device list or the dragged node.
						event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
			}
			event.consume();
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController@defineDragDroppedBehavior()
	 */
	@Override
	public void defineDragDroppedBehavior() {
		// mouse release in the webview on a drop target.
		mapView.getWebview().setOnDragDropped(event -> {
			boolean success = false;
			Dragboard dragboard = event.getDragboard();
			if (dragboard.hasString()) {
				// The string must be a decimal index into the device list; it is only used to look
				// up the device when the drag comes from that list.
				int dragDeviceIndex = Integer.parseInt(dragboard.getString());
				if (event.getGestureSource() == deviceList) {
					updateDraggingNode((DigiDevice)deviceList.getItems().get(dragDeviceIndex), null);
				}
				// A synthetic left press and release at the current cursor lets the page raise its
				// own mouseup event at the drop point; the mouseup handler registered in
				// mapInitialized turns that event into the device's new location.
				try {
					// simulate mouse release in node.
					Robot robot;
					robot = new Robot();
					robot.mousePress(InputEvent.BUTTON1_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_MASK);
				} catch (AWTException e) {
					AppLogger.logError(e.getMessage(), e, getClass());
				}
				// A drop is reported as complete whenever the dragboard carried a string, even if
				// the Robot could not be created.
				success = true;
			}
			event.setDropCompleted(success);
			event.consume();
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController# showMarkerForSelectedDevice()
	 */
	@Override
	public void showMarkerForSelectedDevice(DigiDevice device) {
		if (markers.containsKey(device)) {
			map.panTo(new LatLong(device.locationProperty().get().getPosY(), device.locationProperty().get().getPosX()));
			markers.get(device).setZIndex(getNextZIndex());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#defineBehaviorForSearchBox(java.lang.String)
	 */
	@Override
	public void defineBehaviorForSearchBox(String text) {
		GeocodingService geocodingService = new GeocodingService();
		// Only the first geocoding result is used; any status other than OK leaves the map
		// unchanged.
		geocodingService.geocode(text, (GeocodingResult[] results, GeocoderStatus status) -> {
            if (status == GeocoderStatus.OK) {
				map.fitBounds(results[0].getGeometry().getViewPort());
				map.panToBounds(results[0].getGeometry().getViewPort());
			}
	    });
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#defineBehaviorForCenterMap()
	 */
	@Override
	public void defineBehaviorForCenterMap() {
		// The bounds cover every device that has a marker; with no positionable nodes, the view is
		// left as it is.
		if (positionableNodes.isEmpty())
			return;
		
		LatLongBounds bounds = new LatLongBounds();
		for (DigiDevice device : markers.keySet()) {
			bounds.extend(new LatLong(device.locationProperty().get().getPosY(), device.locationProperty().get().getPosX()));
		}
		map.fitBounds(bounds);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#defineBehaviorForConnectionsToggle(boolean)
	 */
	@Override
	public void defineBehaviorForConnectionsToggle(boolean selected) {
		// Does nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#defineBehaviorForClearMarkers()
	 */
	@Override
	public void defineBehaviorForClearMarkers() {
		// Each removal is queued with Platform.runLater, so the key set is not changed while this
		// loop walks it.
		for (DigiDevice device : markers.keySet()) {
			removeMapMarker(device, true);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.map.AbstractMapController#exportToPNG()
	 */
	@Override
	public void exportToPNG() {
		// remove zoom buttons.
		showZoomButtons(false);
		
		// show save dialog.
		File file = showExportMapFileChooser(XStudioAddon.getBundle().getString("export.map.dynamic.name.placeholder"));
		if (file != null) {
			// The snapshot is the size of the container pane, truncated to whole pixels; zoom
			// buttons are hidden only for the capture and restored whether or not a file was
			// chosen.
			WritableImage image = new WritableImage((int) containerPane.getWidth(), (int) containerPane.getHeight());
			SnapshotParameters params = new SnapshotParameters();
			saveSnapshotToFile(containerPane.snapshot(params, image), file);
		}

		// re-add zoom buttons.
		showZoomButtons(true);
	}

	/**
	 * Indicates whether the Google Maps map is initialized.
	 * 
	 * @return {@code true} if the map is initialized, {@code false} otherwise.
	 */
	public boolean isInitialized() {
		return mapInitializedProperty.get();
	}

	/**
	 * Returns the map initialized property.
	 * 
	 * @return The map initialized property.
	 */
	public SimpleBooleanProperty initializedProperty() {
		return mapInitializedProperty;
	}
	
	/**
	 * Creates the Google Maps map view.
	 */
	private void createMapView() {
		// Get the Google Maps access configuration.
		MapAccess mapAccess = MapPreferencesManager.getMapAccess();
		// Create the Google Maps runnable.
		Runnable gmapRunnable = () -> {
			// Create the Google Maps view.
			mapView = new GoogleMapView(mapAccess.getUrl(), mapAccess.getLanguage(), mapAccess.getRegion(), "YOUR_GOOGLE_MAPS_API_KEY", false);
			// Registers this controller so mapInitialized runs once the page is ready.
			mapView.addMapInitializedListener(this);
			mapView.getStyleClass().add(STYLE_MAP_VIEW);
			// Bind the visibility of the web view to the map initialized property.
			mapView.getWebview().visibleProperty().bind(mapInitializedProperty);
			
			MapUtils.invalidateRedirections(mapView);
			
			// track mouse moves to update coordinates.
			mapView.getWebview().setOnMouseMoved(event -> {
				mouseXProperty.set(event.getScreenX());
				mouseYProperty.set(event.getScreenY());
			});
			
			containerPane.getChildren().add(mapView);
			// Drag handlers are set here because they need the web view that was just created.
			defineDragOverBehavior();
			defineDragDroppedBehavior();
			
			// Anchor the map view to the container pane.
			AnchorPane.setTopAnchor(mapView, 0.0);
			AnchorPane.setBottomAnchor(mapView, 0.0);
			AnchorPane.setLeftAnchor(mapView, 0.0);
			AnchorPane.setRightAnchor(mapView, 0.0);
		};
		// Create the map view.
		if (Platform.isFxApplicationThread())
			gmapRunnable.run();
		else
			Platform.runLater(gmapRunnable);
	}
	
	/**
	 * Method executed when Google Maps map is initialized.
	 */
	public void mapInitialized() {
		// Log debug message.
		AppLogger.logDebug("Map initialized.", getClass());
		
		// Create the map and set the options.
		map = mapView.createMap(MapUtils.getDefaultMapOptions());
		// Save the initial map center.
		oldCenter = map.getCenter();
		
		mapViewController.getOpacitySlider().setOnMouseReleased(event -> {
			// change darkness depending on value.
			MapOptions opts = new MapOptions();
			// Lightness is 100 minus the slider value times 100; a slider at 0.25 gives 75, and at
			// 1.0 gives 0. Points of interest are hidden except parks.
			opts.styleString(String.format(
					"[{'stylers': [{'lightness': %d}]}, {'featureType': 'poi', 'stylers': [{'visibility': 'off'}]}, {'featureType': 'poi.park', 'stylers': [{'visibility': 'on'}]}]", 
					(int)(100.0 - mapViewController.getOpacitySlider().getValue() * 100.0)));
	    	map.setOptions(opts);
		});
		
		map.addUIEventHandler(UIEventType.mouseup, (JSObject obj) -> {
			// move marker.
			LatLong ll = new LatLong((JSObject) obj.getMember("latLng"));
			// The location is written only when the device has none yet, or when both its
			// longitude and latitude differ from the release point.
			if (getDraggingDevice() != null && getDraggingDevice() instanceof CloudXBeeModule) {
				CloudXBeeModule cloudModule = (CloudXBeeModule)getDraggingDevice();
				CloudDevice cloudDevice = cloudModule.getCloudDevice();
				if (cloudModule.locationProperty().get() == null || (cloudModule.locationProperty().get().getPosX() != ll.getLongitude()
						&& cloudModule.locationProperty().get().getPosY() != ll.getLatitude())) {
					try {
						cloudDevice.changeGeoposition(ll.getLatitude(), ll.getLongitude());
						XStudioAddon.updateDevice(cloudDevice);
						// Update the dragging node.
						updateDraggingNode(XStudioAddon.getDevice(cloudDevice), getDraggingNode());
						// Update the marker with new coordinates.
						addMapMarker(getDraggingDevice());
					} catch (CloudException e) {
						XStudioAddon.openError(XStudioAddon.getBundle().getString("map.error.cannot_update_location_title"),
								MessageFormat.format(XStudioAddon.getBundle().getString("map.error.cannot_update_location_message"), 
										e.getMessage()));
					}
				}
			}
			
		});
		
		// Bind map center change with an action that stores the new center and hides popovers.
		map.addStateEventHandler(MapStateEventType.center_changed, () -> {
			// Keeps the latest center so the resize handler can restore it.
			oldCenter = map.getCenter();
			XStudioAddon.updateDynamicMapLocation(new Location(oldCenter.getLatitude(), oldCenter.getLongitude()));
			Platform.runLater(() -> hidePopovers());
		});
		
		// Bind map zoom change with an action that stores the new zoom and hides popovers.
		map.addStateEventHandler(MapStateEventType.zoom_changed, () -> {
			XStudioAddon.updateDynamicMapZoom(map.getZoom());
			Platform.runLater(() -> hidePopovers());
		});
		
		// Bind map drag start with an action that stores the zoom and hides popovers.
		map.addStateEventHandler(MapStateEventType.dragstart, () -> {
			XStudioAddon.updateDynamicMapZoom(map.getZoom());
			Platform.runLater(() -> hidePopovers());
		});
		
		map.addStateEventHandler(MapStateEventType.resize, () -> {
			Platform.runLater(() -> {
				// Restores the last stored center so resizing the view does not shift the visible
				// area.
				map.setCenter(oldCenter); // restore old center.
				hidePopovers();
			});
		});

		// Set initialized flag.
		mapInitializedProperty.set(true);
		
		// Communicate the map is initialized.
		eventBroker.send("DEVICE_BROWSER_MAP_INITIALIZED", null);
		
		XStudioAddon.updateDynamicMapLocation(new Location(oldCenter.getLatitude(), oldCenter.getLongitude())); // save first position.
		XStudioAddon.updateDynamicMapZoom(map.getZoom()); // save first zoom.
		
		// Add markers for devices has a location already.
		for (DigiDevice device: XStudioAddon.getCloudDevices()) {
			// Only cloud modules that already have a location get a marker at startup.
			if (device instanceof CloudXBeeModule && device.locationProperty().get() != null) {
				addMapMarker(device);
			}
		}
	}
	
	// Returns the next marker zIndex, resetting all markers when the maximum is reached.
	private int getNextZIndex() {
		// When the counter reaches Integer.MAX_VALUE, every marker drops to 0 and counting
		// restarts, so the value returned is always between 1 and Integer.MAX_VALUE and never
		// overflows.
		if (zIndex == Integer.MAX_VALUE) {
			// restart
			zIndex = 0;
			for (DigiDevice device : markers.keySet()) {
				markers.get(device).setZIndex(0);
			}
		}
		zIndex ++;
		return zIndex;
	}
	
	// Returns the screen coordinates of the marker of the given device.
	private Point2D getGoogleMarkerCoords(DigiDevice device) {
		LatLong coordinates = new LatLong(device.locationProperty().get().getPosY(), device.locationProperty().get().getPosX());
		return getPositionCoords(coordinates);
	}
	
	// Converts the given coordinates to screen coordinates of the map web view.
	private Point2D getPositionCoords(LatLong coordinates) {
		// Projection points are world coordinates at zoom 0, so multiplying by 2^zoom gives
		// pixels; at zoom 4 the scale is 16, and a world x difference of 10.5 becomes floor(168.0)
		// = 168 pixels from the left edge.
		double scale = Math.pow(2, map.getZoom());
		// The north-west corner takes the north-east latitude and the south-west longitude, giving
		// the top-left of the visible area.
		LatLong nw = new LatLong(map.getBounds().getNorthEast().getLatitude(), map.getBounds().getSouthWest().getLongitude());
		LatLong antiMeridian = new LatLong(0.0, 180.0);
		// A target west of the view's left edge means the view spans the antimeridian, so the
		// world x of longitude 180 is added to keep the offset positive.
		boolean wrapAround = nw.getLongitude() > coordinates.getLongitude();
		Point2D offset = null;
		GMapPoint markerPos;
		GMapPoint nwPos = map.getProjection().fromLatLngToPoint(nw);
		GMapPoint antiMeridianPos = map.getProjection().fromLatLngToPoint(antiMeridian);
		GMapPoint coordinatesPos = map.getProjection().fromLatLngToPoint(coordinates);
		
		if (wrapAround) {
			markerPos = (new GMapPoint(
					Math.floor((coordinatesPos.getX() - nwPos.getX() + antiMeridianPos.getX()) * scale), 
					Math.floor((coordinatesPos.getY() - nwPos.getY()) * scale)));
			
			
		} else {
			markerPos = (new GMapPoint(
					Math.floor((coordinatesPos.getX() - nwPos.getX()) * scale), 
					Math.floor((coordinatesPos.getY() - nwPos.getY()) * scale)));
		}		
		
		// translate the point to screen coordinates of the web view.
		Bounds bounds = mapView.getWebview().localToScreen(mapView.getWebview().getBoundsInLocal());
		// Adds the web view's top-left screen position, so the result is in screen coordinates,
		// not web view coordinates.
		offset = new Point2D(bounds.getMinX() + markerPos.getX(), bounds.getMinY() + markerPos.getY());
		
		return offset;
	}

	/**
	 * Updates the map type.
	 * 
	 * @param mapType The map type.
	 */
	public void updateMapType(MapTypeIdEnum mapType) {
		if (map != null && map.getMapType() != mapType)
			map.setMapType(mapType);
	}

	private void showZoomButtons(boolean show) {
		if (map != null) {
			MapOptions mapOptions = new MapOptions();
			if (show)
				mapOptions.zoomControl(true);
			else
				mapOptions.zoomControl(false);
			
			map.setOptions(mapOptions);
		}
	}

	public void refreshPosition() {
		if (map != null) {
			// restore the stored position and zoom.
			Location location = XStudioAddon.getDynamicMapLocation();
			int zoom = XStudioAddon.getDynamicMapZoom();
			if (location != null)
				map.setCenter(new LatLong(location.getPosY(), location.getPosX()));
			// -1 means no zoom has been stored.
			if (zoom != -1)
				map.setZoom(zoom);
		}
	}

	/**
	 * Returns the Webkit {@code WebEngine} of the Google Maps view.
	 * 
	 * @return The {@code WebEngine} of the Google Maps view or {@code null} if
	 *         the Google Maps map is not yet initialized.
	 */
	public WebEngine getMapEngine() {
		// Returns null until the map is initialized.
		if (!isInitialized())
			return null;
		
		return mapView.getWebview().getEngine();
	}
}
