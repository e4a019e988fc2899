package com.pelviza.xstudio.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.NavigationNode;
import com.pelviza.xstudio.app.models.NavigationNodeType;
import com.pelviza.xstudio.app.models.PositionableNode;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.MapUtils;
import com.pelviza.xstudio.app.view.devices.NavigationNodeController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.controlsfx.control.PopOver;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Subscribes itself to the event broker on construction. It reacts to device clearing and
 * application close by calling the subclass's clearMarkers and saveMapStatus.
 */
public abstract class AbstractMapController implements EventHandler {
    // Constants.
    private static final String FXML_NAVIGATION_NODE = "/com/pelviza/xstudio/app/view/devices/NavigationNode.fxml"; //$NON-NLS-1$

    protected static final String PNG_FORMAT_NAME = "png"; //$NON-NLS-1$

    // Default node base size.
    private static final int NODE_WIDTH_STANDARD = 50;
    private static final int NODE_HEIGHT_STANDARD = 62;

    // Variables.
    protected AnchorPane containerPane = null;
    protected PopOver connectionPopOver = null;
    protected ContextMenu contextMenu = null;
    protected MapViewController mapViewController = null;

    protected DigiDevice hoverDevice = null;

    protected ListView<DigiDevice> deviceList = null;
    protected List<PositionableNode> positionableNodes = null;

    protected IEventBroker eventBroker;

    private DigiDevice draggingDevice = null;
    private PositionableNode draggingNode = null;

    protected AppCapability filter;

    protected Consumer<DigiDevice> consumer;

    public AbstractMapController(AnchorPane mapPane,
            MapViewController mapViewController) {
        // The broker comes from the Eclipse context. mapViewController must be non-null, since its
        // context menu and device list are read here.
        eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);

        this.containerPane = mapPane;
        this.contextMenu = mapViewController.getContextMenu();
        this.mapViewController = mapViewController;
        this.deviceList = mapViewController.getDeviceList();
        this.positionableNodes = new ArrayList<>();

        eventBroker.subscribe("CLEAR_DEVICES", this); //$NON-NLS-1$
        eventBroker.subscribe("CLOSE_APP", this); //$NON-NLS-1$
    }

    @Override
    public void handleEvent(Event event) {
        switch (event.getTopic()) {
        case "CLEAR_DEVICES": //$NON-NLS-1$
            // False is passed for the "stop the map" flag, so clearing devices leaves the map
            // running.
            clearMarkers(false);
            break;
        case "CLOSE_APP": //$NON-NLS-1$
            saveMapStatus();
            break;
        default:
            break;
        }
    }

    /**
     * Adds a new marker to the map providing the device.
     *
     * @param device
     *            The device to create a new marker for.
     */
    public abstract void addMapMarker(DigiDevice device);

    public abstract void removeMapMarker(DigiDevice device, boolean confirm);

    /**
     * Checks if there is a marker for the given device.
     *
     * @param device
     *            The device to check.
     * @return {@code true} if there is a marker for the device, {@code false}
     *         otherwise.
     */
    public abstract boolean hasMarkerForDevice(DigiDevice device);

    /**
     * Initializes the map with the default configuration.
     */
    public abstract void initializeMap();

    /*
     * Updates the marker labels.
     */
    public abstract void updateMarkerLabels();

    /**
     * Removes all devices markers or the given devices marker.
     *
     * @param thread
     *            Indicates whether should stop the map.
     */
    public abstract void clearMarkers(boolean thread);

    /**
     * Refreshes the device markers.
     */
    public abstract void refreshMap();

    public abstract void saveMapStatus();

    public abstract int getDisplayedMarkersNumber();

    public abstract void defineDragOverBehavior();

    public abstract void defineDragDroppedBehavior();

    public abstract void showMarkerForSelectedDevice(DigiDevice device);

    public abstract void defineBehaviorForSearchBox(String searchStr);

    /**
     * Defines the behavior for the center map button.
     */
    public abstract void defineBehaviorForCenterMap();

    /**
     * Defines the behavior for the clear markers button.
     */
    public abstract void defineBehaviorForClearMarkers();

    /**
     * Defines the behavior for the connection lines when showing the connections.
     *
     * @param selected
     *            Whether connections are shown.
     */
    public abstract void defineBehaviorForConnectionsToggle(boolean selected);

    /**
     * Zooms in the map view.
     */
    public abstract void zoomIn();

    /**
     * Zooms out the map view.
     */
    public abstract void zoomOut();

    public abstract void updateConnections();
    
    public abstract void exportToPNG();

    /**
     * Requires hoverDevice to be the device under the pointer. Removal asks for confirmation, and
     * the hover reference is cleared afterwards either way.
     */
    public void removeSelectedMarker() {
        removeMapMarker(hoverDevice, true);
        hoverDevice = null;
    }

    /**
     * Returns the existing node for the device; otherwise builds one from the NavigationNode
     * layout and registers it. Returns null if the layout fails to load.
     */
    public PositionableNode getLocalNode(DigiDevice device) {
        PositionableNode positionableNode = getPositionableNode(device);
        if (positionableNode == null) {

            // Load marker layout.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_NAVIGATION_NODE));
            loader.setResources(XStudioAddon.getBundle());

            try {
                loader.load();

                NavigationNodeController controller = loader.getController();

                NavigationNode navigationNode = new NavigationNode(NavigationNodeType.PERIPHERAL, null, device);
                navigationNode.iconProperty().set(ImagesBundle.getImage("resources/graphics/map/marker_device_browser.png")); //$NON-NLS-1$

                controller.setNavigationNode(navigationNode);
                // The filter is handed over at creation. setFilter only replaces the field, so
                // nodes already built keep the filter they were given.
                controller.setFilter(filter);

                // Every new marker starts at the standard 50 by 62 size.
                controller.setSize(NODE_WIDTH_STANDARD, NODE_HEIGHT_STANDARD);

                positionableNode = new PositionableNode(device, controller);

                // Prevents a duplicate entry if an equal PositionableNode is already registered.
                if (!positionableNodes.contains(positionableNode)) {
                    positionableNodes.add(positionableNode);
                }

                return positionableNode;

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return positionableNode;
    }

    protected PositionableNode getPositionableNode(DigiDevice device) {
        for (PositionableNode positionableNode : positionableNodes) {
            // Linear lookup by device equality; the first match wins. Each node's device must be
            // non-null.
            if (positionableNode.getDevice().equals(device)) {
                return positionableNode;
            }
        }

        return null;
    }

    protected void hidePopovers() {
        for (PositionableNode node : positionableNodes) {
            // Only nodes currently showing are switched off.
            if (node.isShowingProperty().get()) {
                node.isShowingProperty().set(false);
            }
        }
    }

    protected File showExportMapFileChooser(String defaultFileName) {
        FileChooser fileChooser = new FileChooser();
        // Set the title.
        fileChooser.setTitle(XStudioAddon.getBundle().getString("export.map.png")); //$NON-NLS-1$
        // Set the default filename.
        fileChooser.setInitialFileName(defaultFileName);
        // Set default folder for FileChooser: User Home.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home"))); //$NON-NLS-1$
        // Add File Extension Filters.
        fileChooser.getExtensionFilters().addAll(
                // PNG.
                new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("export.map.png_files"), MapUtils.EXTENSIONS_PNG), //$NON-NLS-1$
                // JPG.
                new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("export.map.jpg_files"), MapUtils.EXTENSIONS_JPG)); //$NON-NLS-1$

        AppLogger.logInfo("FileChooser generated for the 'Map export to image format' operation.", this.getClass()); //$NON-NLS-1$
        // Show Save Dialog.
        File destinationFile = fileChooser.showSaveDialog(XStudioAddon.getMainStage());
        // Null means the user cancelled the dialog, so callers must check before saving.
        if (destinationFile != null) {
            AppLogger.logInfo(String.format("Destination image file selected: %s.", destinationFile.getAbsolutePath()), this.getClass()); //$NON-NLS-1$
            return destinationFile;
        }
        return null;
    }

    protected void saveSnapshotToFile(WritableImage snapshot, File destinationFile) {
        try {
            // Save snapshot to destination image file.
            BufferedImage image = SwingFXUtils.fromFXImage(snapshot, null);
            String fileName = destinationFile.getName().toLowerCase(Locale.ROOT);
            if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) { //$NON-NLS-1$ //$NON-NLS-2$
                // JPEG has no alpha channel, so draw the snapshot onto an opaque RGB image.
                BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = rgbImage.createGraphics();
                graphics.drawImage(image, 0, 0, Color.WHITE, null);
                graphics.dispose();
                ImageIO.write(rgbImage, "jpg", destinationFile); //$NON-NLS-1$
            } else {
                ImageIO.write(image, PNG_FORMAT_NAME, destinationFile);
            }
            XStudioAddon.openInformation(XStudioAddon.getBundle().getString("map.info.map_exported_successfully.title"), //$NON-NLS-1$
                    MessageFormat.format(XStudioAddon.getBundle().getString("map.info.map_exported_successfully.description"), destinationFile.getAbsolutePath())); //$NON-NLS-1$
        } catch (IOException e) {
            // Exception when saving the snapshot to the destination file.
            AppLogger.logError(String.format("The screenshot generation produced an error: %s.", e), this.getClass()); //$NON-NLS-1$
            // Write failures are logged and reported in an error dialog instead of propagating to
            // the caller.
            XStudioAddon.openError(XStudioAddon.getBundle().getString("map.error.map_exported_unsuccessfully.title"), //$NON-NLS-1$
                    XStudioAddon.getBundle().getString("map.error.map_exported_unsuccessfully.description")); //$NON-NLS-1$
        }
    }

    /**
     * Records the device and node being dragged so the drag-over and drop handlers can read them
     * through the getters.
     */
    protected void updateDraggingNode(DigiDevice device, PositionableNode node) {
        draggingDevice = device;
        draggingNode = node;
    }

    public DigiDevice getDraggingDevice() {
        return draggingDevice;
    }

    public PositionableNode getDraggingNode() {
        return draggingNode;
    }

    public void setFilter(AppCapability filter) {
        this.filter = filter;
    }

    public void setConsumer(Consumer<DigiDevice> consumer) {
        this.consumer = consumer;
    }
}
