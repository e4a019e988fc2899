package com.pelviza.xstudio.app.view.tab;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.handler.OpenUrlHandler;
import com.pelviza.xstudio.app.listeners.INavigationTabListener;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DeviceCategory;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.WebViewUtils;
import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.WorkspaceController;
import com.pelviza.xstudio.app.view.device.console.ConsoleControlController;
import com.pelviza.xstudio.app.view.device.dashboard.DeviceDashboardController;
import com.pelviza.xstudio.app.view.device.filesystem.FileSystemManagerController;
import com.pelviza.xstudio.app.view.device.fwupdate.FirmwareUpdateController;
import com.pelviza.xstudio.app.view.device.micropython.MicroPythonTerminalController;
import com.pelviza.xstudio.app.view.device.profiles.ProfileUpdateController;
import com.pelviza.xstudio.app.view.device.rangetest.RangeTestController;
import com.pelviza.xstudio.app.view.device.settings.XBeeSettingsController;
import com.pelviza.xstudio.app.view.device.spectrum.SpectrumAnalyzerController;
import com.pelviza.xstudio.app.view.device.terminal.TerminalController;
import com.pelviza.xstudio.app.view.device.throughput.ThroughputTestController;
import com.pelviza.xstudio.app.view.network.NetworkTopologyController;
import com.pelviza.xstudio.app.view.quicksetup.QuickSetupController;
import com.pelviza.xstudio.app.view.tools.firmwareexplorer.FirmwareExplorerController;
import com.pelviza.xstudio.app.view.tools.framesgenerator.FramesGeneratorToolController;
import com.pelviza.xstudio.app.view.tools.profileeditor.ProfileEditorController;
import com.pelviza.xstudio.app.view.tools.xbeerecovery.XBeeRecoveryController;
import com.pelviza.xstudio.app.view.welcome.WelcomeController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Controller for one workspace tab. It shows a tree of device categories and capabilities, a tab
 * pane with one inner tab per loaded capability page, and a collapsible help pane. The tree can be
 * removed, after which every tree access must allow for tabTreeView being null.
 */
public class TabController implements IPopupController {

	// CONSTANTS.

	private static final String STYLE_TABS_HIDDEN = "nav-tab-pane-hidden";
	private static final String STYLE_CATEGORY = "nav-category";
	private static final String STYLE_CAPABILITY = "nav-capability";

	/**
	 * Gap in pixels between a tree cell's graphic and its text.
	 */
	private static final int TREE_CELL_GAP = 12;
	private static final int HELP_PREF_WIDTH = 400;

	// VARIABLES.

	@FXML
	private StackPane tabStackPane;

	@FXML
	private SplitPane splitPane;

	@FXML
	private GridPane tabGridPane;

	@FXML
	private TreeView<Object> tabTreeView;

	@FXML
	private TabPane contentTabPane;

	@FXML
	private VBox loadingBox;

	@FXML
	private StackPane helpPane;

	@FXML
	private WebView helpWebView;

	@FXML
	private Label helpLabel;

	@FXML
	private Label helpErrorLabel;

	@FXML
	private Label helpTitle;

	@FXML
	private HBox helpToolbar;

	@FXML
	private ImageView helpOpenExternalButton;

	@FXML
	private ImageView helpCloseButton;

	private WorkspaceController.AppTab parentTab;

	private boolean openXBeeConnection = false;

	private Map<AppCapability, List<INavigationTabListener>> navigationTabListeners = new HashMap<>();
	private Map<AppCapability, AbstractPageController> controllers = Collections.synchronizedMap(new HashMap<>());

	private boolean isHelpVisible;
	private String helpUrl;
	private String previousHelpUrl;

	private SimpleBooleanProperty helpInitialized = new SimpleBooleanProperty(false);

	// METHODS.

	/**
	 * Initializes this controller's view.
	 */
	@FXML
	public void initialize() {
		// Listen for changes in the tabs of the tab pane.
		contentTabPane.getTabs().addListener((ListChangeListener<Tab>)c -> {
			// Add the css class.
			contentTabPane.getStyleClass().add(STYLE_TABS_HIDDEN);
		});
		// Initialize tree view.
		tabTreeView.setRoot(new TreeItem<>(DeviceCategory.UNKNOWN));
		tabTreeView.setShowRoot(false);
		tabTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		tabTreeView.setCellFactory(s -> {
			TreeCell<Object> c = new TreeCell<Object>() {
				private String itemStyleClass;

				@Override
				protected void updateItem(Object item, boolean empty) {
					super.updateItem(item, empty);
					getStyleClass().removeAll(STYLE_CATEGORY, STYLE_CAPABILITY);
					if (itemStyleClass != null) getStyleClass().remove(itemStyleClass);
					itemStyleClass = null;
					if (empty)  {
						setGraphic(null);
						setText(null);
					} else {
						if (item instanceof DeviceCategory) {
							// Add css class.
							DeviceCategory category = (DeviceCategory)item;
							// STYLE_CATEGORY also identifies category cells for the mouse filter
							// below.
							itemStyleClass = category.getStyleClass();
							getStyleClass().add(itemStyleClass);
							getStyleClass().add(STYLE_CATEGORY);
							// Create the category box.
							HBox box = new HBox();
							box.setSpacing(10);
							box.setPadding(new Insets(2));
							box.setAlignment(Pos.CENTER_LEFT);
							// Create category image.
							ImageView image = new ImageView(ImagesBundle.getImage(category.getImagePath()));
							image.setFitWidth(18);
							image.setFitHeight(18);
							Text text = new Text(category.getName());
							box.getChildren().add(image);
							box.getChildren().add(text);
							setGraphic(box);
						} else if (item instanceof AppCapability) {
							// Build the graphic only if the local device is set.
							AppCapability capability = (AppCapability)item;
							// Capability cells get no graphic while the tab has no local device.
							if (parentTab.getLocalDevice() != null) {
								// Add css class.
								itemStyleClass = capability.getStyleClass();
								getStyleClass().add(itemStyleClass);
								getStyleClass().add(STYLE_CAPABILITY);
								// Create the capability box.
								HBox box = new HBox();
								box.setSpacing(10);
								box.setPadding(new Insets(2));
								box.setAlignment(Pos.CENTER_LEFT);
								// Create capability image.
								ImageView image = new ImageView(ImagesBundle.getImage(capability.getImagePath()));
								image.setFitWidth(18);
								image.setFitHeight(18);
								Text text = new Text(capability.getName());
								box.getChildren().add(image);
								box.getChildren().add(text);
								if (capability.equals(AppCapability.FIRMWARE_UPDATE)) {
									// Create info image.
									ImageView infoImage = new ImageView();
									infoImage.setFitWidth(14);
									infoImage.setFitHeight(14);
									// The info icon follows runsLatestFwProperty. It has no image
									// while the latest firmware runs, and shows the blue icon with
									// an update tooltip otherwise.
									infoImage.imageProperty().bind(Bindings.createObjectBinding(() -> {
										if (parentTab.getLocalDevice().runsLatestFwProperty().get()) return null;
										Tooltip.install(infoImage, new Tooltip(XStudioAddon.getBundle().getString("dashboard.update_available.tooltip")));
										return ImagesBundle.getImage("resources/graphics/obj16/info_blue.png");
									}, parentTab.getLocalDevice().runsLatestFwProperty()));
									box.getChildren().add(infoImage);
								}
								setGraphic(box);
							}
						}
						setGraphicTextGap(TREE_CELL_GAP);
					}
					// No cell shows an expand arrow. Categories stay open because they are created
					// expanded.
					setDisclosureNode(null);
				}
			};
			// Add an event filter to avoid the categories to expand and collapse.
			c.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
				// Consumes every primary double-click, so no cell expands or collapses that way.
				// It also consumes every press on a category cell, so categories can never be
				// selected.
				if ((e.getClickCount()%2 == 0 && e.getButton().equals(MouseButton.PRIMARY)) ||
						((TreeCell<?>)e.getSource()).getStyleClass().contains(STYLE_CATEGORY))
					e.consume();
			});
			return c;
		});
		tabTreeView.getSelectionModel().selectedItemProperty().addListener((o, oldV, newV) -> {
			// The first selection (oldV == null) does not navigate, because initial content is
			// loaded by populateTreeView. Category items are ignored.
			if (newV != null && newV.getValue() instanceof AppCapability) {
				if (newV != oldV && oldV != null) {
					// This does not loop forever. navigateTo reaches selectNode, which finds this
					// item already selected and calls pageSelected instead of selecting it again.
					navigateTo((AppCapability)newV.getValue());
				}
			}
		});
		// Initialize tab pane.
		contentTabPane.getSelectionModel().selectedItemProperty().addListener((o, oldVal, newVal) -> {
			// Tabs without an AppCapability as user data produce no navigation events.
			if (newVal.getUserData() == null || !(newVal.getUserData() instanceof AppCapability)) return;
			// Get the navigation tab listeners of the capability.
			AppCapability capability = (AppCapability)newVal.getUserData();
			if (navigationTabListeners.get(capability) == null) return;
			for (INavigationTabListener l:navigationTabListeners.get(capability)) l.navigationTabSelected();
		});
		// Initially disable the split pane divider.
		enableDivider(false);
		// Listen for web view width changes and enable/disable the divider.
		helpPane.widthProperty().addListener((ChangeListener<Number>)(o, oldV, newV) -> {
			// Help visibility follows the actual pane width. It turns true as soon as the opening
			// animation passes 0 px and false only once the pane is back at 0 px.
			boolean isNotZero = newV.intValue() != 0;
			enableDivider(isNotZero);
			isHelpVisible = isNotZero;
		});
		// Initialize the help components.
		showHelpLabel(false);
		// Shift by half the width minus half the height. For example, a label 80 wide and 20 high
		// moves 30 px right.
		helpLabel.translateXProperty().bind(helpLabel.widthProperty().divide(2).subtract(helpLabel.heightProperty().divide(2)));
		// The title takes the toolbar width minus both button widths. For example, a 400 px
		// toolbar with two 16 px buttons leaves 368 px.
		helpTitle.prefWidthProperty().bind(helpToolbar.widthProperty().subtract(helpCloseButton.fitWidthProperty()).subtract(helpOpenExternalButton.fitWidthProperty()));
		helpWebView.setContextMenuEnabled(false);
		// The web view stays hidden (see the binding below) from scheduling until the page has
		// loaded and its DOM has been adjusted. The error label is cleared on every state change
		// and shown only on FAILED.
		helpWebView.getEngine().getLoadWorker().stateProperty().addListener((o, oldV, newV) -> {
			helpErrorLabel.setVisible(false);
			helpErrorLabel.setManaged(false);
			if (newV == Worker.State.SCHEDULED) {
				helpInitialized.set(false);
			} else if (newV == Worker.State.SUCCEEDED) {
				WebViewUtils.removeMadCapBreadCrumbs(helpWebView);
				WebViewUtils.removeMadCapFooter(helpWebView);
				WebViewUtils.reduceMadCapH1Margin(helpWebView);
				WebViewUtils.removeCopyrightLastUpdate(helpWebView);
				WebViewUtils.openLinksInDefaultBrowser(helpWebView);
				helpInitialized.set(true);
			} else if (newV == Worker.State.FAILED) {
				helpErrorLabel.setVisible(true);
				helpErrorLabel.setManaged(true);
			}
		});
		helpWebView.visibleProperty().bind(helpInitialized);
		helpErrorLabel.setVisible(false);
		helpErrorLabel.setManaged(false);
	}

	/**
	 * Handles the click on the help label.
	 */
	@FXML
	private void handleHelpClicked() {
		setHelpVisible(!isHelpVisible);
	}

	/**
	 * Handles the click on the open external pane button.
	 */
	@FXML
	private void handleOpenExternalClicked() {
		OpenUrlHandler.openUrl(helpUrl);
	}

	/**
	 * Sets the parent tab of this tab controller.
	 * 
	 * @param parentTab The parent tab.
	 */
	public void setParentTab(WorkspaceController.AppTab parentTab) {
		this.parentTab = parentTab;
	}

	/**
	 * Returns the parent tab of this tab controller.
	 * 
	 * @return The parent tab.
	 */
	public WorkspaceController.AppTab getParentTab() {
		return parentTab;
	}

	/**
	 * Returns whether the connection with the device must be opened when its page is shown.
	 * 
	 * @return {@code true} to open the connection, {@code false} otherwise.
	 */
	public boolean getOpenXBeeConnection() {
		return openXBeeConnection;
	}

	/**
	 * Sets whether the connection with the device must be opened when its page is shown.
	 * 
	 * @param openXBeeConnection {@code true} to open the connection, {@code false} otherwise.
	 */
	public void setOpenXBeeConnection(boolean openXBeeConnection) {
		this.openXBeeConnection = openXBeeConnection;
	}

	/**
	 * Returns the stack pane of the tab, the container of its dialogs and popups.
	 * 
	 * @return The tab stack pane.
	 */
	public StackPane getTabVBox() {
		return tabStackPane;
	}

	/**
	 * Adds the given node to the tab stack pane.
	 * 
	 * @param node The node to add.
	 */
	public void showPopup(Node node) {
		// The add is posted to the FX thread when called from another thread. The contains check
		// runs on the calling thread.
		if (!tabStackPane.getChildren().contains(node)) {
			if (Platform.isFxApplicationThread())
				tabStackPane.getChildren().add(node);
			else
				Platform.runLater(() -> tabStackPane.getChildren().add(node));
		}
	}

	/**
	 * Removes the given node from the tab stack pane.
	 * 
	 * @param node The node to remove.
	 */
	public void closePopup(Node node) {
		if (tabStackPane.getChildren().contains(node)) {
			if (Platform.isFxApplicationThread())
				tabStackPane.getChildren().remove(node);
			else
				Platform.runLater(() -> tabStackPane.getChildren().remove(node));
		}
	}

	/**
	 * Populates the main tree view with the given categories and capabilities.
	 * 
	 * @param categories The list of available categories.
	 * @param selectedCapability The initial capability to select/navigate to.
	 * @param selectedDevice The initial selected device.
	 */
	public void populateTreeView(List<DeviceCategory> categories, AppCapability selectedCapability, DigiDevice selectedDevice) {
		// The tree is removed only when there is exactly one category and it has exactly one
		// capability. With a null selectedCapability, every shown capability is loaded and
		// navigated to, not only the first.
		boolean removeTreeView = false;
		for (DeviceCategory category:categories) {
			List<AppCapability> capabilities = AppCapability.getAppCapabilities(category);
			if (capabilities.isEmpty()) continue;
			// Remove the tree view if there is only one capability.
			if (!removeTreeView && categories.size() == 1 && capabilities.size() == 1) removeTreeView = true;
			// Check whether the category is general. If so, add only one capability.
			if (!removeTreeView && (category.equals(DeviceCategory.GENERAL) || category.equals(DeviceCategory.NWK_GENERAL)) && capabilities.size() == 1) {
				AppCapability c = capabilities.get(0);
				// A null selectedDevice means capabilities are not filtered by device support.
				if (!c.isSelectable() || (selectedDevice != null && !selectedDevice.getCapabilities().contains(c))) continue;
				if (selectedCapability == null || c.equals(selectedCapability)) addCapability(c, true);
				if (!removeTreeView) tabTreeView.getRoot().getChildren().add(new TreeItem<Object>(c));
				continue;
			}
			// Create the tree item representing the category.
			TreeItem<Object> tabItem = null;
			if (!removeTreeView) {
				tabItem = new TreeItem<Object>(category);
				tabItem.setExpanded(true);
			}
			for (AppCapability c:capabilities) {
				if (!c.isSelectable() ||
						(selectedDevice != null && !selectedDevice.getCapabilities().contains(c))) continue;
				if (selectedCapability == null || c.equals(selectedCapability)) addCapability(c, true);
				// Create the tree item representing the capability.
				if (!removeTreeView) tabItem.getChildren().add(new TreeItem<Object>(c));
			}
			// Categories left with no capabilities after filtering are omitted.
			if (!removeTreeView && !tabItem.getChildren().isEmpty()) tabTreeView.getRoot().getChildren().add(tabItem);
		}
		// Removal waits until after the loop because the loop checks the flag before using
		// tabItem.
		if (removeTreeView) removeTreeView();
	}
	
	/**
	 * Adds the given capability and removes the tree view.
	 * 
	 * @param capability The AppCapability to populate.
	 */
	public void populateCapability(AppCapability capability) {
		addCapability(capability);
		removeTreeView();
	}

	/**
	 * Adds the given capability to the tab pane and removes the tree view.
	 * 
	 * @param selectedCapability The initial capability to add to the tab pane.
	 */
	public void populateTreeView(AppCapability selectedCapability) {
		// Unlike populateTreeView(List, ...), this adds the capability without navigating to it.
		addCapability(selectedCapability);
		// Remove the tree pane from the grid pane.
		tabTreeView.setMinWidth(0);
		tabTreeView.setPrefWidth(0);
		tabGridPane.getChildren().remove(tabTreeView);
		tabTreeView = null;
	}

	/**
	 * Adds the given AppCapability to the main tab pane.
	 * 
	 * @param appCapability The AppCapability to add.
	 */
	private void addCapability(AppCapability appCapability) {
		addCapability(appCapability, false);
	}

	/**
	 * Adds the given AppCapability to the main tab pane.
	 * 
	 * @param appCapability The AppCapability to add.
	 * @param navigate {@code true} to navigate to the capability after adding it, {@code false} otherwise.
	 */
	private void addCapability(AppCapability appCapability, boolean navigate) {
		// End if the FXML to load is null.
		if (appCapability.getFXMLPath() == null) return;
		// Wait until the tabs are expanded.
		if (!XStudioAddon.getWorkspaceController().getTabsExpanded()) {
			// A background thread polls every 10 ms for up to 5000 ms until the workspace tabs are
			// expanded, then re-enters this method on the FX thread. If they never expand in that
			// time, the capability is silently not added.
			new Thread(() -> {
				long limit = System.currentTimeMillis() + 5000;
				while (!XStudioAddon.getWorkspaceController().getTabsExpanded() && System.currentTimeMillis() < limit)
					try { Thread.sleep(10); } catch (InterruptedException e) {}
				if (!XStudioAddon.getWorkspaceController().getTabsExpanded()) return;
				Platform.runLater(() -> {
					addCapability(appCapability, navigate);
				});
			}).start();
			return;
		}
		// Activate the loading box.
		setLoadingVisible(true);
		// Load the help for the capability.
		loadHelp(appCapability);
		// Create the task.
		Task<Node> task = new Task<Node>() {

			// This runs on a worker thread. Controllers built here with a constructor must be set
			// on the loader before load(). Controllers declared in the FXML exist only after
			// load(), so for those the order is reversed.
			@Override
			public Node call() throws IOException {
				// Create the FXML loader.
				FXMLLoader loader = new FXMLLoader(getClass().getResource(appCapability.getFXMLPath()));
				loader.setResources(XStudioAddon.getBundle());
				// Load the content and set up its controller depending on the capability.
				Node node = null;
				switch (appCapability) {
				case DASHBOARD:
					DeviceDashboardController dashboardController = new DeviceDashboardController(parentTab.getLocalDevice(), TabController.this);
					loader.setController(dashboardController);
					controllers.put(appCapability, dashboardController);
					node = loader.load();
					XStudioAddon.getWorkspaceManager().addPage(dashboardController);
					break;
				case SETTINGS:
					XBeeSettingsController settingsController = new XBeeSettingsController((AbstractXBeeModule)getXBeeDevice(), TabController.this);
					loader.setController(settingsController);
					// SETTINGS is the only page registered here for navigation tab events, so only
					// it is told when its inner tab is selected.
					addNavigationTabListener(AppCapability.SETTINGS, settingsController);
					controllers.put(appCapability, settingsController);
					node = loader.load();
					XStudioAddon.getWorkspaceManager().addPage(settingsController);
					break;
				case FIRMWARE_UPDATE:
					FirmwareUpdateController fwController = new FirmwareUpdateController(parentTab.getLocalDevice(), TabController.this);
					loader.setController(fwController);
					controllers.put(appCapability, fwController);
					node = loader.load();
					XStudioAddon.getWorkspaceManager().addPage(fwController);
					break;
				case PROFILES:
					node = loader.load();
					ProfileUpdateController profilesController = loader.getController();
					profilesController.setDevice(parentTab.getLocalDevice());
					profilesController.setTabController(TabController.this);
					controllers.put(appCapability, profilesController);
					XStudioAddon.getWorkspaceManager().addPage(profilesController);
					break;
				case NETWORK_TOPOLOGY:
					node = loader.load();
					NetworkTopologyController topologyController = loader.getController();
					topologyController.setTabController(TabController.this);
					controllers.put(appCapability, topologyController);
					Platform.runLater(() -> topologyController.setDevice(getXBeeDevice()));
					XStudioAddon.getWorkspaceManager().addPage(topologyController);
					break;
				case RECOVERY:
					node = loader.load();
					XBeeRecoveryController rcController = loader.getController();
					rcController.setTabController(TabController.this);
					controllers.put(appCapability, rcController);
					XStudioAddon.getWorkspaceManager().addPage(rcController);
					break;
				case RANGE_TEST:
					RangeTestController rangeTestController = new RangeTestController((AbstractXBeeModule)parentTab.getLocalDevice(), TabController.this);
					loader.setController(rangeTestController);
					controllers.put(appCapability, rangeTestController);
					node = loader.load();
					XStudioAddon.getWorkspaceManager().addPage(rangeTestController);
					break;
				case SPECTRUM:
					SpectrumAnalyzerController spectrumController = new SpectrumAnalyzerController((AbstractXBeeModule)parentTab.getLocalDevice(), TabController.this);
					loader.setController(spectrumController);
					controllers.put(appCapability, spectrumController);
					node = loader.load();
					XStudioAddon.getWorkspaceManager().addPage(spectrumController);
					break;
				case THROUGHPUT:
					ThroughputTestController ttController = new ThroughputTestController((AbstractXBeeModule)parentTab.getLocalDevice(), TabController.this);
					loader.setController(ttController);
					controllers.put(appCapability, ttController);
					node = loader.load();
					XStudioAddon.getWorkspaceManager().addPage(ttController);
					break;
				case MICROPYTHON_TERMINAL:
					node = loader.load();
					MicroPythonTerminalController mptController = loader.getController();
					mptController.setTabController(TabController.this);
					controllers.put(appCapability, mptController);
					Platform.runLater(() -> mptController.setDevice(parentTab.getLocalDevice()));
					XStudioAddon.getWorkspaceManager().addPage(mptController);
					break;
				case TERMINAL:
					node = loader.load();
					TerminalController terminalController = loader.getController();
					terminalController.setTabController(TabController.this);
					controllers.put(appCapability, terminalController);
					Platform.runLater(() -> terminalController.setDevice(parentTab.getLocalDevice()));
					XStudioAddon.getWorkspaceManager().addPage(terminalController);
					break;
				case CONSOLE:
					node = loader.load();
					ConsoleControlController consoleController = loader.getController();
					consoleController.setTabController(TabController.this);
					controllers.put(appCapability, consoleController);
					Platform.runLater(() -> consoleController.setDevice(parentTab.getLocalDevice()));
					XStudioAddon.getWorkspaceManager().addPage(consoleController);
					break;
				case FILESYSTEM:
					node = loader.load();
					FileSystemManagerController fileSystemController = loader.getController();
					fileSystemController.setDevice(parentTab.getLocalDevice());
					fileSystemController.setTabController(TabController.this);
					controllers.put(appCapability, fileSystemController);
					XStudioAddon.getWorkspaceManager().addPage(fileSystemController);
					break;
				case PROFILE_EDITOR:
					node = loader.load();
					ProfileEditorController profileEditorController = loader.getController();
					profileEditorController.setTabController(TabController.this);
					controllers.put(appCapability, profileEditorController);
					XStudioAddon.getWorkspaceManager().addPage(profileEditorController);
					break;
				case FRAMES_GENERATOR:
					node = loader.load();
					FramesGeneratorToolController framesGeneratorController = loader.getController();
					framesGeneratorController.setTabController(TabController.this);
					controllers.put(appCapability, framesGeneratorController);
					XStudioAddon.getWorkspaceManager().addPage(framesGeneratorController);
					break;
				case QUICK_SETUP:
					node = loader.load();
					QuickSetupController quickSetupController = loader.getController();
					quickSetupController.setTabController(TabController.this);
					controllers.put(appCapability, quickSetupController);
					XStudioAddon.getWorkspaceManager().addPage(quickSetupController);
					break;
				case WELCOME:
					node = loader.load();
					WelcomeController welcomeController = loader.getController();
					welcomeController.setTabController(TabController.this);
					controllers.put(appCapability, welcomeController);
					XStudioAddon.getWorkspaceManager().addPage(welcomeController);
					break;
				case FIRMWARE_EXPLORER:
					node = loader.load();
					FirmwareExplorerController fwExplorerController = loader.getController();
					fwExplorerController.setTabController(TabController.this);
					controllers.put(appCapability, fwExplorerController);
					break;
				// Unlisted capabilities return a null node. No inner tab is created, but the event
				// is still posted and the tab is still marked as showing.
				default:
					break;
				}
				return node;
			}
		};
		// Add on succeeded listener.
		task.setOnSucceeded(e -> {
			Node node = (Node) task.getValue();
			HBox hbox = new HBox(node);
			hbox.setAlignment(Pos.CENTER);
			HBox.setHgrow(node, Priority.ALWAYS);
			// Only a non-null node becomes an inner tab. Navigation, hiding the loading box, the
			// event and setTabShowing run either way.
			if (node != null) addInnerTab(appCapability, hbox);
			if (navigate) navigateTo(appCapability);
			// Disable the loading box.
			setLoadingVisible(false);
			// Post the event.
			IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
			Map<String, Object> data = new HashMap<>();
			// Inside this lambda, "this" is the TabController, not the task.
			data.put("TAB", this);
			eventBroker.post("CONTROLLER_LOADED", data);
			// Mark the tab as showing the created page.
			parentTab.getTabContent().setTabShowing(true, appCapability);
		});
		// Add on failed listener.
		task.setOnFailed(e -> {
			AppLogger.logError(task.getException().getMessage(), task.getException(), getClass());
			setLoadingVisible(false);
		});
		// Run the task.
		Platform.runLater(() -> new Thread(task).start());
	}

	/**
	 * Sets the loading box for the current tab as visible/invisible and updates the tree view accordingly.
	 * 
	 * @param visible {@code true} to show the loading box and freeze the tree view, {@code false}
	 *                to hide the loading box and unfreeze the tree view.
	 */
	private void setLoadingVisible(boolean visible) {
		// The tree may already have been removed.
		if (tabTreeView != null) tabTreeView.setDisable(visible);
		contentTabPane.setVisible(!visible);
		loadingBox.setVisible(visible);
	}

	/**
	 * Adds the given node as an inner tab with the given AppCapability.
	 * 
	 * @param capability The AppCapability to which the inner tab is added.
	 * @param node The content to show in the inner tab.
	 */
	private void addInnerTab(AppCapability capability, Node node) {
		Tab tab = new Tab();
		tab.setContent(node);
		tab.setUserData(capability);
		contentTabPane.getTabs().add(tab);		
	}
	
	/**
	 * Gets the inner tab corresponding to the provided capability.
	 * 
	 * @param capability to find its tab
	 * @return the inner tab of the given app capability, null if there is not inner tab.
	 */
	public Tab getInnerTab(AppCapability capability) {
		// Calls equals on the user data, so every tab must carry one. addInnerTab always sets it.
		for (Tab t : contentTabPane.getTabs()) if (t.getUserData().equals(capability)) return t;
		return null;
	}

	/**
	 * Navigates to the given AppCapability.
	 * 
	 * @param appCapability The AppCapability to navigate to.
	 */
	public void navigateTo(AppCapability appCapability) {
		// A page not loaded yet is loaded asynchronously with navigate=true. Its success handler
		// calls navigateTo again, which then finds the tab.
		if (getAppCapabilityTab(appCapability) == null) {
			addCapability(appCapability, true);
			return;
		}
		// Load the help for the capability.
		loadHelp(appCapability);
		Tab tab = getAppCapabilityTab(appCapability);
		if (tab == null) return;
		contentTabPane.getSelectionModel().select(tab);
		if (tabTreeView != null) {
			selectNode(appCapability, tabTreeView.getRoot().getChildren());
		}
	}

	/**
	 * Returns the device of the tab, or the radio module of a gateway's tab.
	 * 
	 * @return The device whose radio pages the tab shows.
	 */
	private DigiDevice getXBeeDevice() {
		return parentTab.getLocalDevice() instanceof Gateway ? ((Gateway)parentTab.getLocalDevice()).getXBeeModule() : parentTab.getLocalDevice();
	}

	/**
	 * Loads the help of the given capability on the help web view and sets the help 
	 * label as visible. If the help pane is showing the help will be loaded, otherwise 
	 * it will not until the help button is cliked.
	 * 
	 * @param capability AppCapability to load the help for.
	 */
	private void loadHelp(AppCapability capability) {
		// Capabilities without help leave helpUrl and the help label as they were. While the pane
		// is closed, loading waits for setHelpVisible, and previousHelpUrl records what the engine
		// last loaded.
		if (capability.getHelpUrlRelative() != null) {
			helpUrl = capability.getHelpUrlFull();
			showHelpLabel(true);
			if (isHelpVisible) {
				helpInitialized.set(false);
				helpWebView.getEngine().load(helpUrl);
				previousHelpUrl = helpUrl;
			}
		}

	}

	/**
	 * Returns the inner tab in which the given AppCapability is contained.
	 * 
	 * @param appCapability The AppCapability to look for.
	 * @return Tab The tab in which the given AppCapability is contained, {@code null} if it was not.
	 */
	private Tab getAppCapabilityTab(AppCapability appCapability) {
		for (Tab t:contentTabPane.getTabs()) {
			if (t.getUserData() != null && t.getUserData().equals(appCapability)) return t;
		}
		return null;
	}

	/**
	 * Select the node corresponding to the given app capability.
	 * 
	 * @param appCapability The app capability to select.
	 * @param children The tree items to search in.
	 * @return True if the node was found and selected.
	 */
	private boolean selectNode(AppCapability appCapability, ObservableList<TreeItem<Object>> children) {
		for (TreeItem<Object> treeItem : children) {
			if (treeItem.getValue() instanceof AppCapability && 
					((AppCapability)treeItem.getValue()) == appCapability) {
				// Selecting fires the tree listener, which navigates. An item that is already
				// selected fires no change, so the page is notified directly.
				if (tabTreeView.getSelectionModel().getSelectedItem() != treeItem)
					tabTreeView.getSelectionModel().select(treeItem);
				else
					parentTab.getTabContent().pageSelected(appCapability);
				return true;
			} else if (treeItem.getValue() instanceof DeviceCategory) {
				// Go deeper.
				if (selectNode(appCapability, treeItem.getChildren()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Adds the given navigation tab listener to the list of listeners for the given AppCapability.
	 * 
	 * @param appCapability The AppCapability to listen for its selection.
	 * @param listener The {@code INavigationTabListener} to trigger when the AppCapability is selected.
	 */
	public void addNavigationTabListener(AppCapability appCapability, INavigationTabListener listener) {
		// Keeps one list per capability with no duplicate listeners, compared by equals.
		if (navigationTabListeners.get(appCapability) == null) 
			navigationTabListeners.put(appCapability, new ArrayList<>());
		if (!navigationTabListeners.get(appCapability).contains(listener)) 
			navigationTabListeners.get(appCapability).add(listener);
	}

	/**
	 * Returns the controller of the given AppCapability.
	 * 
	 * @param appCapability The AppCapability to get its controller.
	 * @return The controller to the given AppCapability,
	 */
	public AbstractPageController getAppCapabilityController(AppCapability appCapability) {
		return controllers.get(appCapability);
	}

	/**
	 * Returns the controllers map.
	 * 
	 * @return The controllers map.
	 */
	public Map<AppCapability, AbstractPageController> getControllersMap() {
		// Returns the live map, so changes made by callers affect this controller.
		return controllers;
	}

	/**
	 * Returns the main content tab pane.
	 * 
	 * @return The main content tab pane.
	 */
	public TabPane getContentTab() {
		return contentTabPane;
	}
	/**
	 * Removes the tree view to get a full space content tab.
	 */
	private void removeTreeView () {
		tabTreeView.setMinWidth(0);
		tabTreeView.setPrefWidth(0);
		tabGridPane.getChildren().remove(tabTreeView);
		tabTreeView = null;
	}
	/**
	 * Shows or hides the help label.
	 * 
	 * @param show True to show the label, false to hide it.
	 */
	private void showHelpLabel(boolean show) {
		helpLabel.setVisible(show);
		helpLabel.setManaged(show);
	}

	/**
	 * Shows or hides the help pane.
	 * 
	 * @param isVisible True to show the help pane, false to hide it.
	 */
	private void setHelpVisible(boolean isVisible) {
		// Opening the pane retries a help page whose last load failed.
		if (isVisible && helpUrl != null && helpWebView.getEngine().getLoadWorker().getState() == Worker.State.FAILED) 
			helpWebView.getEngine().load(helpUrl);

		// A bound property cannot be set by the Timeline, so the half-width bind is removed before
		// animating.
		helpPane.maxWidthProperty().unbind();
		// Animates over 200 ms to HELP_PREF_WIDTH (400 px) when opening, or to 0 with full fade
		// when closing.
		Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200),
				new KeyValue(helpPane.minWidthProperty(), isVisible ? HELP_PREF_WIDTH : 0),
				new KeyValue(helpPane.prefWidthProperty(), isVisible ? HELP_PREF_WIDTH : 0),
				new KeyValue(helpPane.maxWidthProperty(), isVisible ? HELP_PREF_WIDTH : 0),
				new KeyValue(helpPane.opacityProperty(), isVisible ? 1 :0)));
		timeline.setOnFinished(e -> {
			if (isVisible) {
				// Once open, the help may grow to half the stack pane, for example 500 px of 1000.
				// Min width is reset to 0 so the divider can shrink it.
				helpPane.maxWidthProperty().bind(tabStackPane.widthProperty().divide(2));
				helpPane.setMinWidth(0);
				// Loading after the animation avoids reloading a URL the engine already shows.
				if (!Objects.equals(helpUrl, previousHelpUrl)) {
					helpWebView.getEngine().load(helpUrl);
					previousHelpUrl = helpUrl;
				}
			}
		});
		timeline.play();

	}

	/**
	 * Enables/disables the split pane divider.
	 * 
	 * @param enable {@code true} to enable the divider, {@code false} otherwise.
	 */
	private void enableDivider(boolean enable) {
		// Deferred to the FX thread's next run. lookupAll only finds divider nodes that exist at
		// that time.
		Platform.runLater(() -> {
			for (Node n : splitPane.lookupAll(".split-pane-divider")) {
				n.setMouseTransparent(!enable);
				n.setManaged(enable);
			}
		});
	}
}
