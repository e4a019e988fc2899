package com.pelviza.xstudio.app.view.device.dashboard;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.QuickAction;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.ControlUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * XStudio device dashboard controller implementation.
 *
 */
public class DeviceDashboardController extends AbstractNavigationPageController implements EventHandler {

	// Constants.
	private static final String FXML_INFO_TILE = "/com/pelviza/xstudio/app/view/device/dashboard/InfoTileLayout.fxml";
	private static final String FXML_ACTION_TILE = "/com/pelviza/xstudio/app/view/device/dashboard/ActionTileLayout.fxml";
	private static final String FXML_DEVICE_CONNECTION_TILE = "/com/pelviza/xstudio/app/view/device/dashboard/DeviceConnectionLayout.fxml";
	private static final String FXML_DEVICE_INFO_TILE = "/com/pelviza/xstudio/app/view/device/dashboard/DeviceInfoLayout.fxml";
	
	/**
	 * Scroll pane width above which tiles share a row in larger numbers: two info tiles and four
	 * action tiles instead of one and three.
	 */
	private static final int LIMIT_WIDTH = 850;

	// Variables.
	@FXML
	private ScrollPane scrollPane;

	@FXML
	private TilePane infoTilePane;

	@FXML
	private TilePane actionsTilePane;

	@FXML
	private MenuButton quickActionsMenuButton;

	@FXML
	private ToggleButton expandActionsButton;

	@FXML
	private ImageView expandActionsImageView;

	/**
	 * Iteration order is the display order; the value is whether the action is visible.
	 */
	private LinkedHashMap<QuickAction, Boolean> quickActions;
	
	private IEventBroker eventBroker;
	private boolean refreshingQuickActions = false;
	
	private boolean scrollBarBound = false;
	
	/**
	 * Used to apply the expand state and to check running actions when closing.
	 */
	private List<ActionTileController> actionControllers = new ArrayList<>();
	
	private String portOwner;

	private DeviceConnectionController deviceConnectionController;
	
	private DeviceInfoController deviceInfoController;

	private boolean sharableConnection = true;
	
	/**
	 * Constructor of class {@link DeviceDashboardController}.
	 * 
	 * @param device Device shown in the dashboard.
	 * 
	 * @param controller TabController of the dashboard tab.
	 */
	public DeviceDashboardController(DigiDevice device, TabController controller) {
		// The subscription is made before the UI is built, so changes posted from other dashboards
		// are not missed.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.subscribe("QA_CONFIG_CHANGED", this);
		// Set the tab controller first.
		setTabController(controller);
		// Init and populate UI.
		setDevice(device);

	}

	/**
	 * Initializes the dashboard controls.
	 */
	@FXML
	public void initialize() {
		StringProperty title = new SimpleStringProperty();
		// The title follows the device's product and is empty while no product is set.
		title.bind(Bindings.createStringBinding(() -> (device.productProperty().get() != null ? device.productProperty().get().getName() : ""), device.productProperty()));
		
		// Create info tiles.
		loadInfoTile(title, getDeviceInfoTile());
		loadInfoTile(new SimpleStringProperty(MessageFormat.format(
				XStudioAddon.getBundle().getString("dashboard.connection"), 
				XStudioAddon.getBundle().getString((device.isCloud() ? "dashboard.connection.drm" : device instanceof RemoteXBeeModule ? "dashboard.connection.network" : "dashboard.connection.serial")))), 
				getDeviceConnectionTile());
		
		// Set the quick actions for the grid.
		refreshQuickActions();
		
		// Add the event handler to refresh the quick actions menu.
		quickActionsMenuButton.setOnMousePressed(event -> {
			// The menu is rebuilt on every press so its check boxes match the current map.
			quickActionsMenuButton.requestFocus();
			fillQuickActionsMenu();
		});
		
		quickActionsMenuButton.setOnMouseClicked(event -> {
			if (quickActionsMenuButton.isShowing())
				quickActionsMenuButton.hide();
			else
				quickActionsMenuButton.show();
		});
		
		// Add the event handler to expand/shrink all quick actions.
		expandActionsButton.setOnAction(event -> setActionsExpanded(expandActionsButton.isSelected()));
		
		// Applies the initial tooltip and icon to match the button's starting state.
		setActionsExpanded(expandActionsButton.isSelected());
		
		
		// Listener to bind the horizontal offset of the vertical scroll bar
        // of the scroll pane to the width of its container.
		scrollPane.boundsInParentProperty().addListener((obs, oldb, newb) -> {
			// The bind runs only once. Until the scroll pane has a vertical scroll bar, getVScroll
			// returns null and the next bounds change tries again.
			if (scrollBarBound)
				return;
			
			var vScroll = ControlUtils.getVScroll(scrollPane);

			if (vScroll == null)
				return;

			vScroll.translateXProperty().bind(Bindings.createDoubleBinding(() -> {
				// This assumes the scroll pane's grandparent is a Pane. Content wider than 1200 is
				// centred, so the bar shifts by half the surplus; for example, a width of 1400
				// gives an offset of 100.
				double width = ((Pane) scrollPane.getParent().getParent()).widthProperty().get();
				if (width > 1200)
					return (width - 1200) / 2;
				return 0.0;
			} , ((Pane) scrollPane.getParent().getParent()).widthProperty()));

			scrollBarBound = true;
		});
	}
	
	private void loadInfoTile(StringProperty title, Node contentNode) {
		// Load info tile FXML.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_INFO_TILE));
		loader.setResources(XStudioAddon.getBundle());
		try {
			loader.setController(new InfoTileController(title, contentNode, tabController));
			AnchorPane infoTile = loader.load();
			// Bind the width of the info tiles to half of the scroll pane's width, or the full width when narrow.
			infoTile.prefWidthProperty().bind(Bindings.createDoubleBinding(() -> {
	            // Two tiles per row above LIMIT_WIDTH, one below. For example, a width of 1000
	            // gives 480 and a width of 800 gives 780.
	            if (scrollPane.getWidth() > LIMIT_WIDTH)
	                return (scrollPane.getWidth() / 2) - 20;
	            	return scrollPane.getWidth() - 20;
	        }, scrollPane.widthProperty()));
			// Add the info tile to the grid.
			infoTilePane.getChildren().add(infoTile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Generates the UI for the provided quick action.
	 * 
	 * @param action The quick action to generate its UI.
	 * 
	 * @return The quick action UI.
	 */
	private Node generateQuickActionControl(QuickAction action) {
		// Load action tile FXML.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_ACTION_TILE));
		loader.setResources(XStudioAddon.getBundle());
		try {
			ActionTileController controller = new ActionTileController(device, action, tabController);
			controller.setDeviceDashBoard(this);
			loader.setController(controller);
			AnchorPane actionTile = loader.load();
			// The controller is stored as user data so that refresh, reorder and removal can map a
			// tile back to its quick action.
			actionTile.setUserData(controller);
			
			// Set the current expand status.
			controller.setExpanded(expandActionsButton.isSelected());
			
			if (!actionControllers.contains(controller))
				actionControllers.add(controller);
			
			// Drag & drop events
			actionTile.setOnDragDetected(event -> {
				Dragboard dragboard = actionTile.startDragAndDrop(TransferMode.MOVE);
				ClipboardContent content = new ClipboardContent();
				// The drag carries the source tile's position in the grid as text. The drop
				// handler reads it back from actionsTilePane, so the grid order must not change
				// during the drag.
				content.putString(Integer.toString(actionTile.getParent().getChildrenUnmodifiable().indexOf(actionTile)));
				dragboard.setContent(content);
				dragboard.setDragView(actionTile.snapshot(null, null), event.getX(), event.getY());
				event.consume();
			});
			
			actionTile.setOnDragOver(event -> {
				Dragboard dragboard = event.getDragboard();
				boolean accept = true;
				if (dragboard.hasString() && actionsTilePane.getChildren().contains(event.getGestureSource())) {
					// Don't allow to drop in the same tile.
					if (Integer.parseInt(dragboard.getString()) == actionTile.getParent().getChildrenUnmodifiable().indexOf(actionTile))
						return;
					Point2D controlCoords = new Point2D(event.getX(), event.getY());
					// Clear previous highlighted separators.
					controller.hideSeparators();
					// Only the halves valid for the current column layout can match, so exactly
					// one separator is highlighted.
					if (controlContainsPoint(actionTile, controlCoords, 0))
						controller.showSeparator(0);
					else if (controlContainsPoint(actionTile, controlCoords, 1))
						controller.showSeparator(1);
					else if (controlContainsPoint(actionTile, controlCoords, 2))
						controller.showSeparator(2);
					else if (controlContainsPoint(actionTile, controlCoords, 3))
						controller.showSeparator(3);
					else
						accept = false;
					
					if (accept)
						event.acceptTransferModes(TransferMode.MOVE);
				}
			});
			
			actionTile.setOnDragExited(event -> {
				controller.hideSeparators();
			});

			actionTile.setOnDragDropped(event -> {
				boolean complete = true;
				boolean after = false;
				Dragboard dragboard = event.getDragboard();
				if (dragboard.hasString() && actionsTilePane.getChildren().contains(event.getGestureSource())) {
					QuickAction dragAction = null;
					QuickAction dropAction = null;
					int indexSource = Integer.parseInt(dragboard.getString());
					Node actionTileSource = actionsTilePane.getChildren().get(indexSource);
					if (actionTileSource.getUserData() != null && actionTileSource.getUserData() instanceof ActionTileController)
						dragAction = ((ActionTileController) actionTileSource.getUserData()).getQuickAction();
					if (actionTile.getUserData() != null && actionTile.getUserData() instanceof ActionTileController)
						dropAction = ((ActionTileController) actionTile.getUserData()).getQuickAction();
					// The drop fails when either tile has no ActionTileController as user data.
					if (dragAction == null || dropAction == null) {
						event.setDropCompleted(false);
						return;
					}
					Point2D controlCoords = new Point2D(event.getX(), event.getY());
					// Clear previous highlighted separators.
					controller.hideSeparators();
					// A drop on the top or left half puts the source before the target; a drop on
					// the right or bottom half puts it after.
					if (controlContainsPoint(actionTile, controlCoords, 0) || controlContainsPoint(actionTile, controlCoords, 3)) 
						after = false;
					else if (controlContainsPoint(actionTile, controlCoords, 1) || controlContainsPoint(actionTile, controlCoords, 2)) 
						after = true;
					else
						complete = false;
					
					if (complete)
						reOrderQuickAction(dragAction, dropAction, after);	
				}
				event.setDropCompleted(complete);
			});

			// Bind the width of the action tiles to a quarter of the scroll pane's
			// width, or a third when narrow.
			actionTile.prefWidthProperty().bind(Bindings.createDoubleBinding(() -> {
				if (scrollPane.getWidth() > LIMIT_WIDTH)
	                return (scrollPane.getWidth() / 4);
	            	return (scrollPane.getWidth() / 3);
			}, scrollPane.widthProperty(), expandActionsButton.selectedProperty()));

			return actionTile;
		} catch (IOException e) {
			e.printStackTrace();
			// A tile that fails to load yields null; callers skip null instead of adding it.
			return null;
		}
	}
	
	/**
	 * Generates the device connection tile for the dashboard.
	 * 
	 * @return The device connection UI.
	 */
	private Node getDeviceConnectionTile() {
		// Load device connection tile FXML.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_DEVICE_CONNECTION_TILE));

		loader.setResources(XStudioAddon.getBundle());
		try {
			deviceConnectionController = new DeviceConnectionController(device);
			loader.setController(deviceConnectionController);
			return loader.load();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Generates the device info tile for the dashboard.
	 * 
	 * @return The device info UI.
	 */
	private Node getDeviceInfoTile() {
		// Load device info tile FXML.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_DEVICE_INFO_TILE));
		
		loader.setResources(XStudioAddon.getBundle());
		try {
			deviceInfoController = new DeviceInfoController(device);
			loader.setController(deviceInfoController);
			return loader.load();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Refreshes the quick actions control and panel with the displayed quick actions.
	 */
	private void refreshQuickActions() {
		// Get the displayed quick actions.
		quickActions = GeneralPreferencesManager.getQuickActionsDisplayed();
		
		// Add the quick actions missing from the preferences
		// with their default visibility.
		for (QuickAction qa : QuickAction.values()) {
			// Actions absent from the saved preferences are added at the end with their default
			// visibility.
			if (!quickActions.containsKey(qa))
				quickActions.put(qa, qa.isDefaultVisible());
		}

		// The actions still to be added, in a map of their own (quickActions keeps them all).
		LinkedHashMap<QuickAction, Boolean> newQuickActions = new LinkedHashMap<>(quickActions);
		// Remove the quick actions that are no longer visible or supported.
		Iterator<Node> quickActionNodesIterator = actionsTilePane.getChildren().iterator();
		QuickAction visibleQuickAction;
		while(quickActionNodesIterator.hasNext()) {
			// The cast relies on every tile in the grid getting its ActionTileController as user
			// data in generateQuickActionControl.
			ActionTileController tileController = (ActionTileController) quickActionNodesIterator.next().getUserData();
			visibleQuickAction = tileController.getQuickAction();
			if (!quickActions.keySet().contains(visibleQuickAction) || !quickActions.get(visibleQuickAction) 
					|| !isQuickActionSupported(visibleQuickAction)) {
				quickActionNodesIterator.remove();
				actionControllers.remove(tileController);
			}
			// Each action that already has a tile is dropped from the new ones, so the loop below
			// only creates tiles for actions not yet in the grid.
			newQuickActions.remove(visibleQuickAction);
		}
		
		// Add the new quick actions that weren't displayed before.
		Node controlNode;
		for (Entry<QuickAction, Boolean> qaSettings : newQuickActions.entrySet()) {
			if (isQuickActionSupported(qaSettings.getKey()) && qaSettings.getValue()) {
				controlNode = generateQuickActionControl(qaSettings.getKey());
				if (controlNode != null)
					actionsTilePane.getChildren().add(controlNode);
			}
		}
	}
	
	/**
	 * Re-order the grid of quick actions in the dashboard.
	 */
	private void reOrderQuickAction(QuickAction quickActionSource, QuickAction quickActionTarget, boolean after) {
		// Get the current state of the quick action clicked.
		boolean isQuickActionSourceActive = quickActions.get(quickActionSource);
		int index = 0;
		int indexOfQuickActionSource = 0;
		// Push the moved quick action to the list sorted.
		quickActions.remove(quickActionSource);
		// The source was removed first, so this index counts only the remaining entries. The after
		// flag then places it one slot further.
		index = getQuickActionIndex(quickActionTarget);
		// If we should position the dragged quick action after the initial one add 1.
		if (after)
			index += 1;
		setQuickActionAtIndex(index, quickActionSource, isQuickActionSourceActive);
		// Now swap the indexes in the grid.
		Node quickActionSourceNode = null;
		Node quickActionTargetNode = null;
		int quickActionSourceIndexInGrid = -1;
		int quickActionTargetIndexInGrid = -1;
		index = 0;
		for (Node node : actionsTilePane.getChildrenUnmodifiable()) {
			if (node.getUserData() != null && node.getUserData() instanceof ActionTileController) {
				if (((ActionTileController) node.getUserData()).getQuickAction() == quickActionSource) {
					quickActionSourceIndexInGrid = index;
					quickActionSourceNode = node;
				} else if (((ActionTileController) node.getUserData()).getQuickAction() == quickActionTarget) {
					quickActionTargetIndexInGrid = index;
					quickActionTargetNode = node;
				}
			}
			++index;
		}
		// If the indexes are equals it means, the dragged and target were next to each other
		if (quickActionSourceIndexInGrid == quickActionTargetIndexInGrid + (after ? 1 : 0))
			return;
		if (quickActionSourceNode != null && quickActionTargetNode != null)  {
			// The source is removed before the target's index is read, because removing an earlier
			// node shifts it. For example, with [S, A, T], T moves to 1 and an "after" drop
			// inserts S at 2.
			actionsTilePane.getChildren().remove(quickActionSourceNode);
			indexOfQuickActionSource = actionsTilePane.getChildren().indexOf(quickActionTargetNode);
			actionsTilePane.getChildren().add(after ? indexOfQuickActionSource + 1 : indexOfQuickActionSource, quickActionSourceNode);
		} else
			return;
		// Update the preferences.
		GeneralPreferencesManager.setQuickActionsDisplayed(quickActions);
		// Notify a config change.
		notifyQuickActionsConfigChanged();
	}
	
	/**
	 * Get the Quick action index in the quickActions LinkedHashMap.
	 */
	private int getQuickActionIndex(QuickAction quickAction) {
		int index = 0;
		for (Iterator<Entry<QuickAction, Boolean>> iterator = quickActions.entrySet().iterator(); iterator.hasNext();) {
			if (quickAction == iterator.next().getKey())
				break;
			++index;
		}
		// An action that isn't found gives size - 1; for example, 4 for a five-entry map. An empty
		// map gives -1.
		if (index >= quickActions.size())
			index = quickActions.size() - 1;
		return index;
	}
	
	/**
	 * Recreate the list of quickActions and set a new quick action at the selected index.
	 */
	private void setQuickActionAtIndex(int index, QuickAction quickAction, boolean active) {
		int currentIndex = 0;
		boolean index_complete = false;
		// Create an auxiliary list of quickActions in order to manipulate the order.
		LinkedHashMap<QuickAction, Boolean> updatedQuickActionList = new LinkedHashMap<QuickAction, Boolean>();
		for (Entry<QuickAction, Boolean> qaSettings : quickActions.entrySet()) {
			// The new entry goes before the entry currently at index. For example, X at 1 in [A,
			// B, C] gives [A, X, B, C]; an index of 3 or more, or -1, never matches and appends X.
			if (index == currentIndex) {
				updatedQuickActionList.put(quickAction, active);
				index_complete = true;
			}
			updatedQuickActionList.put(qaSettings.getKey(), qaSettings.getValue());
			++currentIndex;
		}
		if (!index_complete)
			updatedQuickActionList.put(quickAction, active);
		
		// The map is refilled in place rather than replaced, so quickActions keeps the same
		// instance.
		quickActions.clear();
		quickActions.putAll(updatedQuickActionList);
	}
	
	/**
	 * Set the Quick action visibility based on the input.
	 */
	public void setQuickActionVisible(QuickAction quickAction, boolean active) {
		// The position is read before removal and reused for the insert, so the entry keeps its
		// place. For example, [A, B, X, C] gives index 2, then [A, B, C] becomes [A, B, X, C]
		// again.
		int index = getQuickActionIndex(quickAction);
		// Replace the visibility value in the map keeping its position.
		quickActions.remove(quickAction);
		setQuickActionAtIndex(index, quickAction, active);
		Node controlNode;
		// Update the quick actions by adding/removing the selected action depending on its selection.
		if (active) {
			// The grid only holds supported, visible actions, so only those before the action in
			// map order are counted. For example, [A on, B off, C on, X] puts X's tile at 2.
			index = 0;
			for (Entry<QuickAction, Boolean> qaSetting : quickActions.entrySet()) {
				if (qaSetting.getKey() == quickAction)
					break;
				if (isQuickActionSupported(qaSetting.getKey()) && qaSetting.getValue())
					++index;
			}
			controlNode = generateQuickActionControl(quickAction);
			if (controlNode != null)
				actionsTilePane.getChildren().add(index, controlNode);
		} else {
			Node tile;
			// Iterate the tiles into the tile panel and check the correct one to remove.
			for (Iterator<Node> iterator = actionsTilePane.getChildren().iterator(); iterator.hasNext();) {
				tile = iterator.next();
				if (tile.getUserData() != null && tile.getUserData() instanceof ActionTileController 
						&& ((ActionTileController) tile.getUserData()).getQuickAction() == quickAction) {
					actionsTilePane.getChildren().remove(tile);
					actionControllers.remove(tile.getUserData());
					// The tile is removed through the list rather than the iterator, so the loop
					// must stop right away instead of advancing over the changed list.
					break;
				}
			}
		}
		// Update the preferences.
		GeneralPreferencesManager.setQuickActionsDisplayed(quickActions);
		// Notify a config change.
		notifyQuickActionsConfigChanged();
	}
	
	private boolean controlContainsPoint(Node node, Point2D point, int where) {
		double startX = node.getLayoutBounds().getMinX();
		double startY = node.getLayoutBounds().getMinY();
		double width = node.getLayoutBounds().getWidth();
		double height = node.getLayoutBounds().getHeight();
		// A single column uses the top and bottom halves (0 and 2); several columns use the left
		// and right halves (3 and 1). Event coordinates are local to the tile, so they are tested
		// against its layout bounds. For example, with a width of 200, x = 150 falls in the right
		// half.
		boolean singleColumn = actionsTilePane.prefColumnsProperty().get() == 1;
		switch(where) {
		case 0: // Top half
			if (!singleColumn)
				break;
			if (new Rectangle2D(startX, startY, width, height / 2).contains(point))
				return true;
			break;
		case 1: // Right half
			if (singleColumn)
				break;
			if (new Rectangle2D(startX + width / 2, startY, width / 2, height).contains(point))
				return true;
			break;
		case 2: // Bottom half
			if (!singleColumn)
				break;
			if (new Rectangle2D(startX, startY + height / 2, width, height / 2).contains(point))
				return true;
			break;
		case 3: // Left half
			if (singleColumn)
				break;
			if (new Rectangle2D(startX, startY, width / 2, height).contains(point))
				return true;
		}
		return false;
	}

	private void notifyQuickActionsConfigChanged() {
		// The flag is set before posting so that when this same controller receives its own
		// QA_CONFIG_CHANGED, handleEvent skips it once, while other subscribers refresh from the
		// saved preferences.
		refreshingQuickActions = true;
		eventBroker.post("QA_CONFIG_CHANGED", null);
	}
	
	/**
	 * Fill the Quick Actions dropdown menu with the current supported quick actions and its status.
	 */
	 private void fillQuickActionsMenu() {
		 quickActionsMenuButton.getItems().clear();
		 for(Entry<QuickAction, Boolean> qaSetting: quickActions.entrySet()) {
			 if (!isQuickActionSupported(qaSetting.getKey()))
				 continue;
			 CheckBox box = new CheckBox();
			 // The name is lowercased, then only its first letter is capitalized; for example,
			 // "SEND DATA" becomes "Send data".
			 box.setText(StringUtils.capitalize(qaSetting.getKey().getName().toLowerCase()));
			 box.setSelected(qaSetting.getValue());
			 box.selectedProperty().addListener((obs, oldv, newv) -> setQuickActionVisible(qaSetting.getKey(), newv));
				// Create a menu item that stays open when clicked.
				CustomMenuItem item = new CustomMenuItem(box);
				// The menu stays open so several actions can be toggled in one visit.
				item.setHideOnClick(false);
				quickActionsMenuButton.getItems().add(item);
		 }
	 }
	 
	/**
	 * Sets the expanded property of all quick action controllers with provided value.
	 */
	private void setActionsExpanded(boolean expand) {
		for (ActionTileController controller : actionControllers)
			controller.setExpanded(expand);
		// Set the button tooltip.
		Tooltip.install(expandActionsButton, 
				new Tooltip(expandActionsButton.isSelected() ? XStudioAddon.getBundle().getString("qa.collapse_actions") : XStudioAddon.getBundle().getString("qa.expand_actions")));
		// Set the icon of the button.
		expandActionsImageView.setImage(expandActionsButton.isSelected() ? ImagesBundle.getImage("resources/graphics/etool24/collapse.png") : ImagesBundle.getImage("resources/graphics/etool24/expand.png"));
	 }
	 
	/**
	 * Check if the provided quick action is supported by the device or not.
	 */
	private boolean isQuickActionSupported(QuickAction quickAction) {
		// An action is supported when its ID is among the device capabilities.
		return device.getCapabilities().contains(quickAction.getID());
	}
	
	@Override
	protected boolean verifyDevice(DigiDevice device) {
		// All devices are valid to open the dashboard tab.
		return true;
	}

	@Override
	protected void executePostInitActions() {
		// Check if the firmware is supported by XBee Studio.
		var xbeeFirmwaresManager = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager();
		XBeeFirmware xbeeFirmware = xbeeFirmwaresManager.getXBeeFirmware(device.fwProperty().get(), device.hwProperty().get());
		// The compatibility check runs only when a firmware matches the device's firmware and
		// hardware values.
		if (xbeeFirmware != null)
			xbeeFirmwaresManager.checkXbeeStudioCompatible(xbeeFirmware, tabController);
		device.bindExtraProperties();
	}

	@Override
	public boolean canClose() {
		// The tab cannot close while any quick action is still running.
		for (ActionTileController controller: actionControllers) {
			if (controller.getQuickActionController() != null && controller.getQuickActionController().isActionInProgress())
				return false;
		}
		return true;
	}

	@Override
	public boolean showCloseMessage() {
    	boolean noCloses = true;
    	for (ActionTileController controller: actionControllers) {
    		AbstractQuickActionController quickActionController = controller.getQuickActionController();
    		if (quickActionController == null)
    			continue;
    		// Each action with a close message needs its own YES. Answers before a refusal have
    		// already run their close actions.
    		String closeMessage = quickActionController.getCloseMessage();
            if (closeMessage != null) {
            	noCloses = false;
            	// Open a popup for each quick action that needs it.
            	if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("close_tab.title"), quickActionController.getCloseMessage(), tabController) != TabPopupButtonType.YES)
                    return false;
                quickActionController.executeCloseActions();
            }
    	}
    	// The generic dashboard question is asked only when no action asked one.
    	if (noCloses) {
        	if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("close_tab.title"),
 	                XStudioAddon.getBundle().getString("close_tab.description.dashboard.question"), tabController) == TabPopupButtonType.YES)
 	            return true;
 	        else
 	            return false;
        }
 	    return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "QA_CONFIG_CHANGED":
			// Check if this config changed was caused from this class.
			if (refreshingQuickActions) {
				refreshingQuickActions = false;
				return;
			}
			refreshQuickActions();
			return;
		default:
			super.handleEvent(event);
		}
	}

	@Override
	public boolean canShareDeviceConnection() {
		// Others pages can share the same connection that the dashboard.
		return sharableConnection;
	}

	/**
	 * Sets whether other pages can share the device connection of the dashboard.
	 * 
	 * @param sharableConnection {@code true} if the connection can be shared, {@code false}
	 *                           otherwise.
	 */
	public void setSharableConnection(boolean sharableConnection) {
		this.sharableConnection = sharableConnection;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		// This page cannot close any connection.
		return false;
	}

	@Override
	public boolean stopDeviceProcess(String processName) {
		// This page doesn't support stop methods.
		return false;
	}

	@Override
	public AppCapability getAppCapability() {
		return AppCapability.DASHBOARD;
	}

	@Override
	public String getPortOwner() {
		// For example, "owner (base owner)" when an owner is set; otherwise only the base owner.
		return portOwner != null ? String.format("%s (%s)", portOwner, super.getPortOwner()) : super.getPortOwner();
	}
	
	@Override
	public void setPortBusy(String port, boolean isBusy) {
		// This overload always clears the stored owner.
		setPortBusy(port, isBusy, null);
	}
	
	/**
	 * Sets the value indicating that the specified port is busy or not.
	 * 
	 * @param port The name of the port to be busy.
	 * @param isBusy {@code true} to set the port busy, {@code false} to set it available.
	 * @param portOwner The full name of the port owner.
	 */
	public void setPortBusy(String port, boolean isBusy, String portOwner) {
		super.setPortBusy(port, isBusy);
		this.portOwner = portOwner;
	}

	@Override
	protected void deviceUpdated() {
		// deviceConnectionController is assigned only while initialize builds the connection tile.
		deviceConnectionController.setDeviceImage();
		refreshQuickActions();
	}
}
