package com.pelviza.xstudio.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.listeners.ISecureSessionListener;
import com.pelviza.xstudio.app.SecureSessionListener;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractTabContent;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.TabPaneDetacher;
import com.pelviza.xstudio.app.utils.TextUtils;
import com.pelviza.xstudio.app.view.tab.DeviceTab;
import com.pelviza.xstudio.app.view.tab.QuickSetupTab;
import com.pelviza.xstudio.app.view.tab.TabController;
import com.pelviza.xstudio.app.view.tab.TabItemController;
import com.pelviza.xstudio.app.view.tab.ToolTab;
import com.pelviza.xstudio.app.view.tab.WelcomeTab;

import java.io.File;
import java.io.IOException;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class WorkspaceController implements EventHandler {
	
	// Constants.
	private static final String FXML_TAB_ITEM_COLLAPSATOR = "/com/pelviza/xstudio/app/view/tab/TabItemCollapsator.fxml";
	private static final String FXML_TAB_ITEM = "/com/pelviza/xstudio/app/view/tab/TabItem.fxml";
	private static final String FXML_TAB_LAYOUT = "/com/pelviza/xstudio/app/view/tab/TabLayout.fxml";
	private static final String FXML_TRACE_LOGGER = "/com/pelviza/xstudio/app/view/TraceLogger.fxml";
	private static final String FXML_DEVICE_VIEW = "/com/pelviza/xstudio/app/view/devices/DeviceView.fxml";
	
	private static final String STYLE_COLLAPSATOR_EXPANDED = "collapsator-tab-expanded";
	private static final String STYLE_COLLAPSATOR_COLLAPSED = "collapsator-tab-collapsed";
	private static final String STYLE_TRACELOGGER_TITLE_OPEN = "tracelogger-title-open";
	private static final String STYLE_TRACELOGGER_TITLE_CLOSED = "tracelogger-title-closed";
	private static final String STYLE_CONTEXT_DETACHED = "context-detached";
	private static final String STYLE_CONTEXT_ATTACHED = "context-attached";
	private static final String STYLE_DETACH_ITEM = "detach-item";
	private static final String STYLE_CLOSE_ITEM = "close-item";
	private static final String STYLE_COPY_ADDRESS_ITEM = "copy-address-item";
	
	/**
	 * The trace logger fades in or out as its height crosses this value.
	 */
	private static final int TRACE_LOG_LIMIT_HEIGHT = 150;
	private static final int TRACE_LOG_MAX_HEIGHT = 300;
	private static final int TRACE_LOG_MIN_HEIGHT = 0;
	
	private static final int TAB_MIN_WIDTH = 30;

	// Variables.
	@FXML
	private SplitPane splitPane;
	@FXML
	private StackPane workspacePane;
	@FXML
	private TabPane tabPane;
	@FXML
	private Label traceLoggerLabel;
	@FXML
	private StackPane traceLoggerPane;
	private Node traceLoggerRoot;
	
	private IEventBroker eventBroker;
	private TabPaneDetacher detacher;
	
	private boolean isTraceLoggerVisible;
	private boolean showWelcome;
	
	private AppTab collapsatorTab;
	private boolean tabsExpanded = false;
	
	private IWorkbench workbench;
	
	/**
	 * Performs initialization tasks and creation of the UI elements.
	 */
	@FXML
	public void initialize() {
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		workbench = XStudioAddon.getEclipseContext().get(IWorkbench.class);
		eventBroker.subscribe("ADD_TAB", this);
		eventBroker.subscribe("REMOVE_TAB", this);
		eventBroker.subscribe("ATTACH_TAB", this);
		eventBroker.subscribe("DETACH_TAB", this);
		
		eventBroker.subscribe("CLOSE_APP", this);
		eventBroker.subscribe("CLOSE_APP_REQUESTED", this);
		
		eventBroker.subscribe("TOGGLE_WORKSPACE", this);
		eventBroker.subscribe("EXPAND_TRACE_LOGGER", this);
		eventBroker.subscribe("TOGGLE_DISCOVER_BUTTONS", this);
		
		detacher = TabPaneDetacher.create();
		detacher.makeTabsDetachable(tabPane);
		detacher.stylesheets("css/default.css"); //$NON-NLS-1$
		
		// Setup the trace logger.
		loadTraceLogger();
		
		isTraceLoggerVisible = false;
		
		showWelcome = GeneralPreferencesManager.shouldShowWelcomeAtStartup();
		
		// Deferred so the lookup runs after the split pane has created its divider nodes. Dividers
		// start disabled because the trace logger starts hidden.
		Platform.runLater(() -> splitPane.lookupAll(".split-pane-divider").stream().forEach(div -> {
			div.setMouseTransparent(true);
			div.setManaged(false);
		}));
		
		// Only events targeted at the pane itself are consumed, so arrow keys inside tab content
		// keep working.
		tabPane.addEventFilter(KeyEvent.ANY, event -> {
			// Disable the tab skip using keyboard arrows.
			if (event.getCode().isArrowKey() && event.getTarget() == tabPane)
				event.consume();
		});
		
		tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
			// Every tab in this pane is assumed to be an AppTab. The collapsator has no tab
			// content and is skipped.
			if (oldTab != null && ((AppTab)oldTab).getTabContent() != null) {
				((AppTab)oldTab).getTabContent().setTabShowing(false);
			}
			
			if (newTab != null && ((AppTab)newTab).getTabContent() != null) {
				((AppTab)newTab).getTabContent().setTabShowing(true);
			}
		});
		
		// Create collapsator tab.
		collapsatorTab = new AppTab(TabType.COLLAPSATOR);
		collapsatorTab.getStyleClass().add(STYLE_COLLAPSATOR_EXPANDED);
		collapsatorTab.setOnSelectionChanged(event -> {
			// Short delay before changing the selection.
			try {
				// This sleep blocks the FX thread for 20 ms. The handler fires on both selection
				// and deselection, and each time it hands the selection back to index 1, so the
				// collapsator never stays selected.
				Thread.sleep(20);
			} catch (InterruptedException e) {}
			// Select the tab next to the collapsator instead of the collapsator.
			Platform.runLater(() -> tabPane.getSelectionModel().select(1));
		});
		// Must run before the max-width binding below, which reads the collapsator graphic as soon
		// as it is created.
		collapsatorTab.loadTab();
		
		tabPane.tabMinWidthProperty().set(TAB_MIN_WIDTH);
		tabPane.tabMaxWidthProperty().bind(Bindings.createDoubleBinding(
				() -> {
					if (collapsatorTab == null) return -1d;
					// Each tab may grow to the space left after reserving twice the collapsator
					// header's width, split among the non-collapsator tabs, but never below 90.
					// For example, a 1000 px pane with a 50 px collapsator header and 4 tabs gives
					// (1000 - 100) / 3 = 300. With only the collapsator present the divisor is 0,
					// so the double result is Infinity.
					Double width = (tabPane.widthProperty().get() - (((HBox)collapsatorTab.getGraphic()).widthProperty().get() * 2)) / (tabPane.getTabs().size() - 1);
					Double suggestedMax = 90D;
					return (suggestedMax > width) ? suggestedMax : width;
				}, 
				tabPane.widthProperty(), tabPane.getTabs(), ((HBox)collapsatorTab.getGraphic()).widthProperty()));
		
		// Set reference of device view.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_DEVICE_VIEW));
		loader.setResources(XStudioAddon.getBundle());
		Node node;
		try {
			node = loader.load();
			XStudioAddon.setDeviceView(node);
			XStudioAddon.setDeviceViewController(loader.getController());
			XStudioAddon.setWorkspaceController(this);
			addDeviceView(node);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}
	}
	
	public boolean getTabsExpanded() {
		return tabsExpanded;
	}
	
	/**
	 * Adds the device view to the internal workspace pane.
	 * <p>This method should be called after <code>XStudioAddon.getDeviceView()</code>
	 * is correctly instantiated.</p>
	 * 
	 * @param node The device view node.
	 * @see #isDeviceViewInWorkspace()
	 */
	public void addDeviceView(Node node) {
		// The same node cannot be added twice to one children list.
		if (isDeviceViewInWorkspace())
			return;
		
		// Clears any selection before the view is shown again.
		XStudioAddon.getDeviceViewController().setSelectionType(null, null);
		XStudioAddon.showDeviceBrowserElements(!tabsExpanded);
		workspacePane.getChildren().add(node);
		
		AnchorPane.setTopAnchor(node, 10d);
		AnchorPane.setRightAnchor(node, 10d);
		AnchorPane.setBottomAnchor(node, 70d);
		AnchorPane.setLeftAnchor(node, 60d);
	}
	
	/**
	 * Indicates whether the device view is currently
	 * in the internal workspace <code>StackPane</code>.
	 * 
	 * @return <code>true</code> for the device view to be
	 *         in the <code>workspacePane</code>, <code>false</code> otherwise.
	 */
	public boolean isDeviceViewInWorkspace() {
		return workspacePane.getChildren().contains(XStudioAddon.getDeviceView());
	}
	
	public StackPane getWorkspacePane() {
		return workspacePane;
	}
	
	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "ADD_TAB":
			addTab(event);
			break;
			
		case "REMOVE_TAB":
			removeTab((Tab)event.getProperty(IEventBroker.DATA));
			break;
			
		case "ATTACH_TAB":
			if (!tabPane.isVisible() || !tabsExpanded) {
				Platform.runLater(() -> {
					// Show the tab pane and expand the tabs.
					tabPane.setVisible(true);
					tabPane.setManaged(true);
					
					if (tabsExpanded)
						return;
					
					toggleWorkspaceTabs();
				});
			}
			break;
			
		case "DETACH_TAB":
			// Hides the pane only when the collapsator is first and at most one other tab remains.
			if (tabPane.isVisible() && tabPane.getTabs().size() <= 2 && ((AppTab)tabPane.getTabs().get(0)).getTabType() == TabType.COLLAPSATOR) {
				Platform.runLater(() -> {
					// Hide tab pane if there are no tabs opened.
					tabPane.setVisible(false);
					tabPane.setManaged(false);
					
					if (!tabsExpanded)
						return;
					
					toggleWorkspaceTabs();
				});
			}
			break;
		
		case "TOGGLE_WORKSPACE":
			// Needs at least one tab besides the collapsator.
			if (tabPane.getTabs().size() > 1)
				toggleWorkspaceTabs();
			break;
			
		case "EXPAND_TRACE_LOGGER":
			if (!isTraceLoggerVisible)
				setTraceLoggerVisible(true);
			break;
			
		case "TOGGLE_DISCOVER_BUTTONS":
			// The event must carry DISCOVER_BUTTONS, because a missing value fails on unboxing.
			// The pane stays behind the discover buttons only while they are shown and no tab
			// exists.
			if (!(boolean)event.getProperty("DISCOVER_BUTTONS") || !tabPane.getTabs().isEmpty())
				Platform.runLater(() -> tabPane.toFront());
			break;
			
		case "CLOSE_APP":
			if (detacher != null)
				detacher.closeAll();
			break;
			
		case "CLOSE_APP_REQUESTED":
			boolean canClose = true;
			for (Tab t : tabPane.getTabs()) {
				AppTab appTab = (AppTab)t;
				if (appTab.getTabType() == TabType.COLLAPSATOR)
					continue;
				
				if (!tabsExpanded)
					toggleWorkspaceTabs();
				// Each tab is expanded and selected before its canClose() runs, so any prompt it
				// shows is visible. The loop stops at the first tab that refuses, leaving that tab
				// selected.
				tabPane.getSelectionModel().select(t);
				if (!((AppTab)t).getTabContent().canClose()) {
					canClose = false;
					break;
				}
			}
			
			if (canClose) {
				// Detached windows are asked only after every docked tab has agreed.
				canClose = detacher.canClose();
			}
			
			if (canClose) {
				// send() is synchronous, so detached windows are closed before the workbench
				// closes.
				eventBroker.send("CLOSE_APP", null);
				workbench.close();
			}
			break;
		}
	}
	
	/**
	 * Collapses or expands the workspace tabs.
	 */
	public void toggleWorkspaceTabs() {
		toggleWorkspaceTabs(!tabsExpanded);
	}
	
	/**
	 * Collapses or expands the workspace tabs.
	 * 
	 * @param expand New state for the workspace tabs, <code>true</code> to
	 * expand them, <code>false</code> to collapse them.
	 */
	public void toggleWorkspaceTabs(final boolean expand) {
		if (collapsatorTab != null)
			collapsatorTab.toggleWorkspaceTabs(expand);
	}
	
	@FXML
	private void handleTraceLoggerClicked() {
		setTraceLoggerVisible(!isTraceLoggerVisible);
	}
	
	/**
	 * Creates and configures the trace logger window.
	 */
	private void loadTraceLogger() {
		traceLoggerPane.setMinHeight(TRACE_LOG_MIN_HEIGHT);
		traceLoggerPane.setMaxHeight(TRACE_LOG_MAX_HEIGHT);
		
		FXMLLoader loader;
		try {
			loader = new FXMLLoader(getClass().getResource(FXML_TRACE_LOGGER));
			loader.setResources(XStudioAddon.getBundle());
			traceLoggerRoot = loader.load();
			traceLoggerPane.getChildren().add(traceLoggerRoot);
			// The logger content starts invisible and ignores the mouse until the pane grows past
			// TRACE_LOG_LIMIT_HEIGHT.
			traceLoggerRoot.setOpacity(0);
			traceLoggerRoot.setMouseTransparent(true);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
			// Returning here skips the height listener, so isTraceLoggerVisible then only changes
			// through setTraceLoggerVisible.
			return;
		}
		
		traceLoggerPane.heightProperty().addListener((observable, oldValue, newValue) -> {
			FadeTransition tracePanelTransition = new FadeTransition(Duration.millis(200), traceLoggerRoot);
			// Mouse transparency is toggled rather than set. This relies on fade-ins and fade-outs
			// alternating. For example, a 0 -> 300 expansion crosses 150 once, fades in, and makes
			// the content clickable.
			tracePanelTransition.setOnFinished(event -> traceLoggerRoot.setMouseTransparent(!traceLoggerRoot.isMouseTransparent()));
			
			if (oldValue.doubleValue() < TRACE_LOG_LIMIT_HEIGHT && newValue.doubleValue() >= TRACE_LOG_LIMIT_HEIGHT) {
				tracePanelTransition.setToValue(1.0f);
				tracePanelTransition.play();
			} else if (oldValue.doubleValue() >= TRACE_LOG_LIMIT_HEIGHT && newValue.doubleValue() < TRACE_LOG_LIMIT_HEIGHT) {
				tracePanelTransition.setToValue(0F);
				tracePanelTransition.play();
			}
			
			// The visible flag, the arrow style and the divider follow the real height, so a drag
			// down to 0 counts as closing.
			if (oldValue.doubleValue() != TRACE_LOG_MIN_HEIGHT && newValue.doubleValue() == TRACE_LOG_MIN_HEIGHT) {
				isTraceLoggerVisible = false;
				// Update arrow draw depending on tracelogger state.
				if (traceLoggerLabel.getStyleClass().contains(STYLE_TRACELOGGER_TITLE_OPEN))
					traceLoggerLabel.getStyleClass().removeAll(STYLE_TRACELOGGER_TITLE_OPEN);
				traceLoggerLabel.getStyleClass().add(STYLE_TRACELOGGER_TITLE_CLOSED);
				enableDivider(false);
			} else if (oldValue.doubleValue() == TRACE_LOG_MIN_HEIGHT && newValue.doubleValue() != TRACE_LOG_MIN_HEIGHT) {
				isTraceLoggerVisible = true;
				// Update arrow draw depending on tracelogger state.
				if (traceLoggerLabel.getStyleClass().contains(STYLE_TRACELOGGER_TITLE_CLOSED))
					traceLoggerLabel.getStyleClass().removeAll(STYLE_TRACELOGGER_TITLE_CLOSED);
				traceLoggerLabel.getStyleClass().add(STYLE_TRACELOGGER_TITLE_OPEN);
				enableDivider(true);
			}
		});
	}
	
	public void showTraceLoggerLabel(boolean show) {
		traceLoggerLabel.setVisible(show);
	}
	
	/**
	 * Sets the visibility of the trace logger window.
	 * 
	 * @param visible <code>True</code> to set the trace logger window as visible, <code>false</code> to hide it.
	 */
	private void setTraceLoggerVisible(boolean visible) {
		// Animating min, pref and max together forces the pane to exactly 0 or 300 whatever the
		// split pane would otherwise allow.
		final Timeline animation = new Timeline(
			new KeyFrame(Duration.millis(200),
				new KeyValue(traceLoggerPane.minHeightProperty(), visible ? TRACE_LOG_MAX_HEIGHT : TRACE_LOG_MIN_HEIGHT),
				new KeyValue(traceLoggerPane.prefHeightProperty(), visible ? TRACE_LOG_MAX_HEIGHT : TRACE_LOG_MIN_HEIGHT),
				new KeyValue(traceLoggerPane.maxHeightProperty(), visible ? TRACE_LOG_MAX_HEIGHT : TRACE_LOG_MIN_HEIGHT)
			)
		);
		
		animation.setOnFinished(event -> {
			// Reset the min height once the trace logger is shown.
			if (visible)
				traceLoggerPane.setMinHeight(TRACE_LOG_MIN_HEIGHT);
			else
				eventBroker.send("CLEAR_TRACE_LOGGER", null);
		});
		
		animation.play();
	}
	
	private void enableDivider(boolean enable) {
		splitPane.lookupAll(".split-pane-divider").stream().forEach(div -> {
			div.setMouseTransparent(!enable);
			// Unmanaged dividers take no part in layout while the logger is closed.
			div.setManaged(enable);
		});
	}
	
	/**
	 * Adds a new tab to the tab pane with the properties given in the <code>event</code>.
	 * <p>If the <code>event</code> contains a tab that is already opened then, that tab is
	 * selected and the navigation to the indicated status is triggered, if
	 * available.</p>
	 * <p>However, if the tab being opened supports multiple instances
	 * then a new tab is added to the tab pane.</p>
	 * <p>Additionally, if the tab was already opened but is in a detached window
	 * then, such window is focused.</p>
	 * 
	 * @param event The event holding the needed information for opening the tab.
	 */
	private void addTab(Event event) {
		AppTab newTab = null;
		DigiDevice localDevice = (DigiDevice)event.getProperty("DEVICE");
		TabType tabType = (TabType)event.getProperty("TAB_TYPE");
		AppCapability navPage = (AppCapability)event.getProperty("NAV_PAGE");
		
		// The event must carry TAB_TYPE, since a null type fails in the switch. A COLLAPSATOR type
		// leaves newTab null.
		switch (tabType) {
			case DEVICE:
				boolean openConnection = event.containsProperty("OPEN_CONNECTION") ? (boolean)event.getProperty("OPEN_CONNECTION") : false;
				newTab = new AppTab(tabType, localDevice, navPage, openConnection);
				break;
				
			case TOOL:
				newTab = new AppTab(tabType, localDevice, navPage, false);
				// If the chosen tool is the profile editor, check if a profile file was provided with the event.
				// If both conditions are true, send the XBee profile file to the profile editor controller.
				if (navPage == AppCapability.PROFILE_EDITOR) {
					File xbeeProfile = (File)event.getProperty("XBEE_PROFILE");
					if (xbeeProfile != null) {
						// Must be set before loadTab, which passes the profile to the ToolTab.
						newTab.setXBeeProfile(xbeeProfile);
					}
				}
				break;
				
			case QUICK_SETUP:
				QSMetaProfile metaProfile = (QSMetaProfile)event.getProperty("META_PROFILE");
				newTab = new AppTab(tabType, navPage, metaProfile);
				break;
				
			case WELCOME:
				newTab = new AppTab(tabType);
				break;
		}
		
		// First tab, add tab collapsator.
		if (tabPane.getTabs().isEmpty()) {
			// The collapsator always sits at index 0. Other code selects index 1 to skip it.
			tabPane.getTabs().add(collapsatorTab);
			
			if (tabPane.translateYProperty().isBound())
				tabPane.translateYProperty().unbind();
			// The collapsed style rebinds translateY, which is why any earlier binding is released
			// first.
			setCollapsedStyle();
		}
		
		// Show the tab pane as necessary.
		eventBroker.send("ATTACH_TAB", null);
		
		// Select the existing tab if the capability does not allow multiple instances.
		if (tabPane.getTabs().contains(newTab) && (navPage == null || !navPage.allowsMultipleInstances())) {
			for (Tab t : tabPane.getTabs()) {
				// contains() matches by equals(), so the instance already in the pane is looked up
				// and used instead of the new one.
				if (t.equals(newTab)) {
					newTab = (AppTab)t;
					break;
				}
			}
			
			tabPane.getSelectionModel().select(newTab);
			if (navPage != null) {
				((AppTab)tabPane.getSelectionModel().getSelectedItem()).navigateTo(navPage);
			}
		} else if (detacher.existsTab(newTab) && (navPage == null || !navPage.allowsMultipleInstances())) {
			// Select an existing detached tab if the capability allows single instance.
			newTab = (AppTab)detacher.getTab(newTab);
			detacher.selectTab(newTab, navPage);
		} else if (newTab != null) {
			// Create a new tab if the capability allows multiple instances or the tab is not open in any window.
			newTab.loadTab();
			tabPane.getTabs().add(newTab);
			tabPane.getSelectionModel().select(newTab);
			if (localDevice != null)
				localDevice.inTabProperty().set(true);
		}
		
		if (newTab.getLocalDevice() != null && newTab.getLocalDevice() instanceof XBeeModule) {
			XBeeDevice xbeeDevice = ((XBeeModule)newTab.getLocalDevice()).getXBeeDevice();
			ISecureSessionListener listener;
			// For remote XBee devices get the associated local XBee device secure session listener.
			if (xbeeDevice.isRemote())
				listener = ((XBeeDevice)xbeeDevice.getXBeeInterface()).getSecureSessionListener();
			else 
				listener = xbeeDevice.getSecureSessionListener();
			
			if (listener instanceof SecureSessionListener) {
				// Now obtain the tab controller from the tab content.
				if (xbeeDevice.isRemote()) {
					((SecureSessionListener)listener).setRemotePopupController(xbeeDevice.get64bitAddress(), newTab.getTabContent().getTabController());
				} else {
					((SecureSessionListener)listener).setLocalPopupController(newTab.getTabContent().getTabController());
				}
			}
		}
		
		tabPane.toFront();
	}
	
	/**
	 * Removes a closable tab from the tab pane.
	 * 
	 * @param tab The tab to remove from the tab pane.
	 */
	private void removeTab(Tab tab) {
		// Tabs already removed, and non-AppTab tabs, are ignored. Nothing happens when the content
		// refuses to close.
		if (!(tab instanceof AppTab) || tab.getTabPane() == null) return;
		AppTab t = (AppTab)tab;
		
		if (t.getTabContent().canClose()) {
			// Both the stage and the pane are read before removal, because getTabPane() is null
			// afterwards. The pane may belong to a detached window and shadows the field.
			Stage currentStage = (Stage)tab.getTabPane().getScene().getWindow();
			TabPane tabPane = tab.getTabPane();
			tabPane.getTabs().remove(tab);
			
			// Close any open pages related to this tab.
			for (AbstractPageController controller : ((AppTab)tab).getTabContent().getTabController().getControllersMap().values()) {
				XStudioAddon.getWorkspaceManager().removePage(controller);
			}
			
			// Notify the device is not used in a tab anymore.
			if (t.getLocalDevice() != null)
				t.getLocalDevice().inTabProperty().set(false);
			
			if (t.getLocalDevice() != null && t.getLocalDevice() instanceof XBeeModule) {
				XBeeDevice xbeeDevice = ((XBeeModule)t.getLocalDevice()).getXBeeDevice();
				ISecureSessionListener listener;
				// For remote XBee devices get the associated local XBee device secure session listener.
				if (xbeeDevice.isRemote())
					listener = ((XBeeDevice)xbeeDevice.getXBeeInterface()).getSecureSessionListener();
				else 
					listener = xbeeDevice.getSecureSessionListener();
				
				if (listener instanceof SecureSessionListener) {
					if(xbeeDevice.isRemote()) {
						// After a remote device's tab closes, the listener points back to the
						// owning local device's tab if one is open, otherwise to nothing.
						LocalXBeeModule localDevice = XStudioAddon.getDevice((XBeeDevice)xbeeDevice.getXBeeInterface());
						if(localDevice != null) {
							// Get the tab and its controller. So we can pass it to the secure session listener.
							AppTab newTab = XStudioAddon.getWorkspaceManager().getDeviceTab(localDevice);
							((SecureSessionListener)listener).setRemotePopupController(xbeeDevice.get64bitAddress(), (newTab != null ? newTab.getTabContent().getTabController() : null));
						} else {
							((SecureSessionListener)listener).setRemotePopupController(xbeeDevice.get64bitAddress(), null);
						}
					} else {
						((SecureSessionListener)listener).setLocalPopupController(null);
					}
				}
			}
			
			if(tabPane.getTabs().isEmpty()) {
				// An emptied detached window is closed. The main window stays open.
				if (currentStage != (Stage)this.tabPane.getScene().getWindow())
					currentStage.close();
				return;
			}
			
			if (tabPane.getTabs().contains(collapsatorTab) && isCollapsatorAlone(tab)) {
				eventBroker.send("DETACH_TAB", null);
				return;
			}
			
			// If collapsator.
			if(tabPane.selectionModelProperty().get().getSelectedIndex() == 0)
				tabPane.getSelectionModel().select(1);
			
			return;
		}
	}

	/**
	 * Detaches the given <code>tab</code> from the tab pane.
	 * <p>The tab is only moved if the tab pane contains it.</p>
	 * 
	 * @param tab The tab to detach.
	 */
	private void detachTab(Tab tab) {
		if (tabPane.getTabs().contains(tab))
			detacher.moveTab(tab, null);
		
		// The DETACH_TAB handler hides the main pane once nothing but the collapsator is left
		// there.
		if (isCollapsatorAlone(tab) && tabPane.getTabs().contains(collapsatorTab))
			eventBroker.send("DETACH_TAB", null);
	}
	
	/**
	 * Indicates whether the tab is alone in the tab pane and 
	 * in the collapsator data tabs are all detached.
	 * 
	 * @param tab The tab to search in.
	 * @return {@code true} if the tab is alone in the tab pane and 
	 *         in the collapsator and all data tabs are detached from collapsator. 
	 */
	private boolean isCollapsatorAlone(Tab tab) {
		AppTab collapsatorTab = null;
		for (Tab appTab : tabPane.getTabs()) {
			if (!(appTab instanceof AppTab)) return false;
			
			collapsatorTab = (AppTab)appTab;
			// True when every tab in the main pane is the collapsator, the given tab, or known to
			// the detacher. A non-AppTab entry makes it false. The local variable holds any tab,
			// not only the collapsator.
			if (!collapsatorTab.getTabType().equals(TabType.COLLAPSATOR) && !appTab.equals(tab) && !detacher.existsTab(collapsatorTab))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Attaches the detached tab again as a tab in the tab pane.
	 * 
	 * @param detachedTab The tab to attach.
	 */
	private void attachTab(Tab detachedTab) {
		if (!tabPane.getTabs().contains(detachedTab)) {
			// Showing the pane first keeps the returning tab visible.
			if (!tabPane.isVisible())
				eventBroker.send("ATTACH_TAB", null);
			
			detacher.moveTab(detachedTab, tabPane);
			tabPane.getSelectionModel().select(detachedTab);
		}
	}
	
	/**
	 * Sets the collapsator "collapsed" style.
	 */
	private void setCollapsedStyle() {
		// Binding to the parent height keeps only a 55 px strip on screen as the window resizes.
		// For example, a 700 px parent gives translateY 645.
		tabPane.translateYProperty().bind(((AnchorPane)splitPane.getParent()).heightProperty().subtract(55));
		if (collapsatorTab.getStyleClass().contains(STYLE_COLLAPSATOR_EXPANDED))
			collapsatorTab.getStyleClass().removeAll(STYLE_COLLAPSATOR_EXPANDED);
		collapsatorTab.getStyleClass().add(STYLE_COLLAPSATOR_COLLAPSED);
	}

	/**
	 * Sets the collapsator "expanded" style.
	 */
	private void setExpandedStyle() {
		if (collapsatorTab.getStyleClass().contains(STYLE_COLLAPSATOR_COLLAPSED))
			collapsatorTab.getStyleClass().removeAll(STYLE_COLLAPSATOR_COLLAPSED);
		collapsatorTab.getStyleClass().add(STYLE_COLLAPSATOR_EXPANDED);
	}
	
	/**
	 * An extension of the <code>Tab</code> component that adds a <code>TabType</code> and
	 * a <code>String</code> as ID field to identify it.
	 */
	public class AppTab extends Tab {
		
		// Variables.
		private String tabId;
		
		private TabType tabType;
		
		private DigiDevice localDevice;
		
		private AppCapability navPage;
		
		private QSMetaProfile metaProfile;
		
		private File xbeeProfile;
		
		private StringProperty title = new SimpleStringProperty();
		private StringProperty subtitle = new SimpleStringProperty();
		
		private SimpleBooleanProperty isDetached = new SimpleBooleanProperty(false);
		
		private boolean openConnection = false;
		
		private AbstractTabContent tabContent;
		
		/**
		 * Constructor.
		 * 
		 * @param type - The type of the tab.
		 * @param localDevice - The device shown in the tab.
		 * @param navPage - The page to navigate to.
		 * @param openConnection - Whether to open the connection.
		 */
		public AppTab(TabType type, DigiDevice localDevice, AppCapability navPage, boolean openConnection) {
			this(type);
			this.localDevice = localDevice;
			this.navPage = navPage;
			// Device tabs are keyed by the address string followed by "true" or "false" from
			// isCloud(). Other tabs are keyed by the capability id. navPage must be non-null when
			// there is no device.
			tabId = localDevice != null ? localDevice.addressProperty().get() + localDevice.isCloud() : String.valueOf(navPage.getId());
			// Appending the current time makes a multiple-instance tab differ from every open one,
			// so addTab always creates a new tab for it.
			if (navPage != null && navPage.allowsMultipleInstances())
				tabId += System.currentTimeMillis();
			
			title.set(localDevice != null ? localDevice.nameProperty().get() : navPage.getName());
			subtitle.set(localDevice != null ? localDevice.addressProperty().get() : "");
			this.textProperty().bind(title);
			
			this.openConnection = openConnection;
		}
		
		public AppTab(TabType type, AppCapability navPage, QSMetaProfile metaProfile) {
			this(type);
			this.navPage = navPage;
			this.metaProfile = metaProfile;
			// metaProfile must be non-null, since its title is the tab id and subtitle.
			tabId = metaProfile.getTitle();
			if (navPage.allowsMultipleInstances())
				tabId += System.currentTimeMillis();
			
			title.set(XStudioAddon.getBundle().getString("qs.title"));
			subtitle.set(metaProfile.getTitle());
			this.textProperty().bind(title);
		}
		
		private AppTab(TabType type) {
			tabType = type;
		
			// Any tab whose pane is not this controller's tabPane counts as detached, including
			// one not yet added to any pane.
			isDetached.bind(this.tabPaneProperty().isNotEqualTo(tabPane));
			
			title.set(tabType.getTabTypeName());
			this.textProperty().bind(title);
		}
		
		/**
		 * Loads the tab content depending on the type of the tab.
		 */
		public void loadTab() {
			
			if (tabType.equals(TabType.COLLAPSATOR)) {
				Parent content;
				try {
					final FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_TAB_ITEM_COLLAPSATOR));
					loader.setResources(XStudioAddon.getBundle());
					content = loader.load();
					content.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
						toggleWorkspaceTabs(!tabsExpanded);
						event.consume();
					});
					
					content.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
						if (!event.getCode().equals(KeyCode.ENTER)) return;
						toggleWorkspaceTabs(!tabsExpanded);
						event.consume();
					});
					setGraphic(content);
				} catch (IOException e) {
					AppLogger.logError(e.getMessage(), e, this.getClass());
					return;
				}
				
				// The collapsator has no content, and callers check getTabContent() for null. A
				// failed load above also leaves it null.
				tabContent = null;
				return;
			}
			
			TabController tab = null;
			try {
				final FXMLLoader loaderHeader = new FXMLLoader(getClass().getResource(FXML_TAB_ITEM));
				loaderHeader.setResources(XStudioAddon.getBundle());
				Parent content = loaderHeader.load();
				TabItemController controller = loaderHeader.getController();
				controller.setTab(this);
				controller.setType(tabType, localDevice);
				controller.bindTitle(title);
				controller.bindSubtitle(subtitle);
				
				content.setOnMouseClicked(event -> {
					// Middle click closes the tab through the same REMOVE_TAB path as the menu.
					if (event.getButton() == MouseButton.MIDDLE) {
						eventBroker.send("REMOVE_TAB", this);
					} else if (event.getButton() == MouseButton.PRIMARY) {
						// A primary click on a collapsed header expands the workspace.
						if (!tabsExpanded && tabPane.isVisible())
							toggleWorkspaceTabs(true);
					}
					event.consume();
				});
				
				setGraphic(content);
				createContextMenu();
				
				final FXMLLoader loaderLayout = new FXMLLoader(getClass().getResource(FXML_TAB_LAYOUT));
				loaderLayout.setResources(XStudioAddon.getBundle());
				StackPane contentLayout = loaderLayout.load();
				tab = loaderLayout.getController();
				tab.setParentTab(this);
				this.setContent(contentLayout);
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, this.getClass());
				return;
			}
			
			switch (tabType) {
				case DEVICE:
					tabContent = new DeviceTab(tab, navPage, openConnection);
					break;
				case TOOL:
					// Uses the profile set by setXBeeProfile, which may be null when none was
					// supplied.
					if (navPage == AppCapability.PROFILE_EDITOR) {
						tabContent = new ToolTab(tab, xbeeProfile);
					} else {
						tabContent = new ToolTab(tab, navPage);
					}
					break;
				case QUICK_SETUP:
					tabContent = new QuickSetupTab(tab, metaProfile);
					break;
				case WELCOME:
					tabContent = new WelcomeTab(tab);
					break;
				default:
					break;
			}
		}
		
		/**
		 * Collapses or expands the tab contents.
		 * 
		 * @param expand {@code true} to expand the content, 
		 *               {@code false} to collapse it.
		 */
		private void toggleWorkspaceTabs(final boolean expand) {
			// tabsExpanded is written only when the animation finishes. Until then it still holds
			// the old state.
			if(tabsExpanded == expand)
				return;
			
			// Hardware refresh stops on expansion, except for the first expansion after startup
			// while the welcome tab is shown. showWelcome is cleared right after, so that
			// exception applies at most once.
			if(!tabsExpanded && expand && !showWelcome)
				eventBroker.send("STOP_REFRESH_HARDWARE", null);
			
			showWelcome = false;

			// Add device view to workspace.
			if (!expand && !XStudioAddon.wizardExpandedProperty().get())
				XStudioAddon.addDeviceViewToWorkspace();
			
			XStudioAddon.showDeviceBrowserElements(!expand);
			
			// The target is computed once from the current height. The collapsed style rebinds it
			// when the animation ends, so it follows later resizes.
			final double translation = ((AnchorPane)splitPane.getParent()).getHeight() - 55;
			// A bound property cannot be animated, so the binding is released first.
			if (tabPane.translateYProperty().isBound())
				tabPane.translateYProperty().unbind();
	
			final Timeline animation = new Timeline(
					new KeyFrame(Duration.millis(350), 
							new KeyValue(tabPane.translateYProperty(), (expand) ? 0D : translation)
					)
			);
			
			animation.setOnFinished(event -> {
				if (!expand) {
					// A hidden pane with tabs still open keeps refresh stopped. Otherwise auto
					// discovery restarts unless a discovery or a tab move is in progress.
					if(!tabPane.isVisible() && XStudioAddon.tabsOpenProperty().get())
						eventBroker.send("STOP_REFRESH_HARDWARE", null);
					else if(!XStudioAddon.isDiscoveryInProgress() && !detacher.isMovingTab() 
							&& GeneralPreferencesManager.isAutoDiscoveryEnabled())
						eventBroker.send("START_REFRESH_HARDWARE", false);
					
					setCollapsedStyle();
				} else {
					setExpandedStyle();
				}
				
				AppTab appTab = (AppTab)tabPane.getSelectionModel().getSelectedItem();
				if (appTab != null && appTab.getTabContent() != null)
					appTab.getTabContent().setTabShowing(expand, appTab.getAppCapability());
				
				tabsExpanded = expand;
			});
			
			animation.play();
		}
		
		/**
		 * Navigates to the indicated page.
		 * 
		 * @param navPage The navigation status to set.
		 */
		public void navigateTo(AppCapability navPage) {
			if (tabContent != null)
				tabContent.navigateTo(navPage);
		}
		
		public TabType getTabType() {
			return tabType;
		}
		
		public String getCompactName() {
			String name = title.get();
			// For example, title "Name" with subtitle "Addr" gives "Name - Addr". A blank subtitle
			// is left out.
			if (StringUtils.isNotBlank(subtitle.get()))
				name += " - " + subtitle.get();
			
			return name;
		}
		
		public StringProperty titleProperty() {
			return title;
		}
		
		public StringProperty subtitleProperty() {
			return subtitle;
		}
		
		public DigiDevice getLocalDevice() {
			return localDevice;
		}
		
		public AbstractTabContent getTabContent() {
			return tabContent;
		}
		
		/**
		 * Sets the given {@code XBeeProfile} as an attribute of this tab.
		 * <p>This is only necessary when opening a profile with the Profile Editor tab.</p>
		 * 
		 * @param file The XBee profile to be set as attribute of this tab.
		 */
		public void setXBeeProfile(File file) {
			this.xbeeProfile = file;
		}
		
		public AppCapability getAppCapability() {
			return navPage;
		}
		
		/**
		 * Creates the context menu to show when right-clicking on the tab.
		 */
		private void createContextMenu() {
			ContextMenu menu = new ContextMenu();
			// Copy address if it is a DigiDevice tab.
			if (tabType == TabType.DEVICE) {
				MenuItem mnCopyAddress = new MenuItem(XStudioAddon.getBundle().getString("general.copy_address"),
						new ImageView(ImagesBundle.getImage("resources/graphics/obj16/clipboard.png")));
				mnCopyAddress.setOnAction(event -> {
					if (localDevice != null)
						TextUtils.copyToClipboard(localDevice.addressProperty().get());
				});
				mnCopyAddress.getStyleClass().add(STYLE_COPY_ADDRESS_ITEM);
				
				menu.getItems().add(mnCopyAddress);
			}
			
			// Attach/detach menu item.
			MenuItem mnDetach = new MenuItem();
			mnDetach.getStyleClass().add(STYLE_DETACH_ITEM);
			// Label and icon switch between attach and detach as the tab moves between windows.
			mnDetach.textProperty().bind(Bindings.createStringBinding(
					() -> (isDetached.get() ? XStudioAddon.getBundle().getString("general.attach") : XStudioAddon.getBundle().getString("general.detach")),
					isDetached));
			mnDetach.graphicProperty().bind(Bindings.createObjectBinding(
				() -> {
					ImageView img = null;
					if (isDetached.get()) {
						img = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/attach.png"));
						img.getStyleClass().add(STYLE_CONTEXT_DETACHED);
					} else {
						img = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/detach.png"));
						img.getStyleClass().add(STYLE_CONTEXT_ATTACHED);
					}
					
					return img;
				},
				isDetached));
			mnDetach.setOnAction(event -> {
				if (isDetached.get())
					attachTab(this);
				else 
					detachTab(this);
			});
			
			MenuItem mnClose = new MenuItem(XStudioAddon.getBundle().getString("general.close"),
					new ImageView(ImagesBundle.getImage("resources/graphics/obj16/close.png")));
			mnClose.setOnAction(event -> eventBroker.send("REMOVE_TAB", this));
			mnClose.getStyleClass().add(STYLE_CLOSE_ITEM);
	
			menu.getItems().addAll(mnDetach, new SeparatorMenuItem(), mnClose);
			
			this.setContextMenu(menu);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The outer controller, tabId and tabType make up a tab's identity. addTab's
			// contains() check and the detacher lookups depend on this, so two tabs for the same
			// device or single-instance page compare equal.
			result = prime * result + getWorkspace().hashCode();
			result = prime * result + ((tabId == null) ? 0 : tabId.hashCode());
			result = prime * result + ((tabType == null) ? 0 : tabType.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;

			if (obj == null)
				return false;
			
			if (!(obj instanceof AppTab))
				return false;
			
			AppTab other = (AppTab) obj;
			if (!getWorkspace().equals(other.getWorkspace()))
				return false;

			if (tabId == null) {
				if (other.tabId != null)
					return false;
			} else if (!tabId.equals(other.tabId))
				return false;

			if (tabType != other.tabType)
				return false;
			return true;
		}
		
		private WorkspaceController getWorkspace() {
			return WorkspaceController.this;
		}
	}
}
