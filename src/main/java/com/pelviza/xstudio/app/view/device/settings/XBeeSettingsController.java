package com.pelviza.xstudio.app.view.device.settings;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.XBeeFirmwaresManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.functions.SpecialFunction;
import com.pelviza.xstudio.app.listeners.INavigationTabListener;
import com.pelviza.xstudio.app.listeners.NopResettableProgressListener;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.utils.BluetoothUtils;
import com.pelviza.xstudio.app.utils.ControlUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.LoadController;
import com.pelviza.xstudio.app.view.tab.TabController;
import com.pelviza.xstudio.app.view.tools.profileeditor.IValidationListener;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.EventHandler;

/**
 * XBee settings page controller.
 * <p>
 * Displays the settings of an XBee device organized by categories with filtering and
 * search capabilities for easier configuration.
 * <p>
 * This controller manages the display and interaction with XBee device settings,
 * providing functionality to read, write, and validate XBee module configurations.
 */
public class XBeeSettingsController extends AbstractNavigationPageController implements INavigationTabListener, EventHandler {
	
	// Constants.
	private static final String STYLE_SEARCH_DEFAULT = "search-default";
	private static final String STYLE_SEARCH_ACTIVE = "search-active";
	private static final String STYLE_SEARCH_ERROR = "search-error";

	private static final String FXML_LOAD_LAYOUT = "/com/pelviza/xstudio/app/view/LoadLayout.fxml";
	private static final String FXML_CATEGORY = "/com/pelviza/xstudio/app/view/device/settings/XBeeCategory.fxml";
	private static final String FXML_SETTING = "/com/pelviza/xstudio/app/view/device/settings/XBeeSetting.fxml";

	private static final int NODE_SUBSTRACT_WIDTH = 60;

	// Variables.
	@FXML
	private AnchorPane settingsPane;
	@FXML
	private TextField searchTextField;
	@FXML
	private Button refreshSettingsButton;
	@FXML
	private Button writeSettingsButton;
	@FXML
	private Button resetSettingsButton;
	@FXML
	private ToggleButton expandCollapseToggle;
	@FXML
	private ToggleButton filterSettingsToggle;
	@FXML
	private StackPane settingsStackPane;
	@FXML
	private VBox infoBox;
	@FXML
	private TreeView<Object> treeView;
	@FXML
	private HBox operationStatusBox;
	@FXML
	private Label operationStatusLabel;
	@FXML
	private Button stopOperationButton;
	@FXML
	private HBox drmStatusBox;
	@FXML
	private ImageView drmStatusImageView;
	@FXML
	private Label drmStatusLabel;
	@FXML
	private Label drmStatusDetailsLabel;

	// Tooltips for UI elements.
	private Tooltip expandTooltip;
	private Tooltip collapseTooltip;
	private Tooltip showModifiedSettingsTooltip;
	private Tooltip showSelectedSettingsTooltip;
	private Tooltip showAllSettingsTooltip;

	// Module and firmware references.
	private AbstractXBeeModule xbeeModule;
	private XBeeFirmware firmware;

	// Loading state.
	private LoadController loadController;
	private boolean contentLoading = false;
	private boolean settingsReadForFirstTime = false;

	// Mode flags.
	private boolean isForProfile = false;
	private boolean isForExplorer = false;

	// Operation state.
	private boolean areButtonsLocked = false;
	private boolean operationStopped = false;
	private boolean scrollBarBound = false;

	// Reference to the currently highlighted setting (for search).
	private XBeeSettingController highlightedSetting;

	// Event broker for inter-component communication.
	private IEventBroker eventBroker;

	// Current running task.
	private Task<?> currentTask;

	// UI component maps.
	private LinkedHashMap<XBeeCategory, TreeItem<Object>> categoryItems = new LinkedHashMap<>();
	private LinkedHashMap<XBeeCategory, TreeItem<Object>> prevCategoryItems = new LinkedHashMap<>();
	private LinkedHashMap<XBeeCategory, Node> categoryNodes = new LinkedHashMap<>();
	private LinkedHashMap<AbstractXBeeSetting, Node> settingNodes = new LinkedHashMap<>();

	// Profile-related data.
	private List<AbstractXBeeSetting> profileSettings;

	// Event listeners.
	private IValidationListener listener;
	private IOperationProgressListener progressListener;
	private ILoadSettingsListener loadSettingsListener;

	// Queue of categories to operate on.
	private final LinkedList<XBeeCategory> categoriesToOperate = new LinkedList<>();

	// Current settings filter.
	private Predicate<AbstractXBeeSetting> currentFilter;

	/**
	 * Interface for listeners that need to be notified when settings are loaded.
	 */
	public interface ILoadSettingsListener {
		/**
		 * Called when settings have been loaded or failed to load.
		 * 
		 * @param loaded true if settings were loaded successfully, false otherwise
		 */
		void settingsLoaded(boolean loaded);
	}

	/**
	 * Default constructor for XBeeSettingsController.
	 * Initializes the controller and subscribes to relevant events.
	 */
	public XBeeSettingsController() {
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// Subscribe to relevant events.
		eventBroker.subscribe("RETRY_LOADING_SETTINGS", this);
		eventBroker.subscribe("REFRESH_TAB", this);
		eventBroker.subscribe("KEY_SEARCH", this);
	}

	/**
	 * Constructor for XBeeSettingsController with device and tab controller.
	 * 
	 * @param device The device to display settings for
	 * @param controller The tab controller that contains this controller
	 */
	public XBeeSettingsController(DigiDevice device, TabController controller) {
		// this() subscribes to events before the device is set, and the firmware load starts here,
		// before FXML initialize runs.
		this();
		// Set tab controller.
		setTabController(controller);
		// Set device.
		setDevice(device);
		// If it's an AbstractXBeeModule, store it and load firmware.
		if (device instanceof AbstractXBeeModule) {
			xbeeModule = ((AbstractXBeeModule)device);
			loadXBeeFirmware();
		}
	}

	/**
	 * Initializes the controller class.
	 * This method is automatically called after the FXML file has been loaded.
	 */
	@FXML
	private void initialize() {
		// Display loading content.
		displayContentLoader();
		// Set tooltip for read settings button.
		Tooltip.install(refreshSettingsButton, new Tooltip(XStudioAddon.getBundle().getString("tooltip.read_all")));
		// Set tooltip for write settings button.
		Tooltip.install(writeSettingsButton, new Tooltip(XStudioAddon.getBundle().getString("tooltip.write_all")));
		// Set tooltip for reset settings button.
		Tooltip.install(resetSettingsButton, new Tooltip(XStudioAddon.getBundle().getString("tooltip.reset_all")));
		// Set tooltip for search text field.
		Tooltip.install(searchTextField, new Tooltip(XStudioAddon.getBundle().getString("tooltip.search_setting")));
		// Initialize expand/collapse tooltips.
		expandTooltip = new Tooltip(XStudioAddon.getBundle().getString("tooltip.expand_all"));
		collapseTooltip = new Tooltip(XStudioAddon.getBundle().getString("tooltip.collapse_all"));
		Tooltip.install(expandCollapseToggle, expandTooltip);
		// Initialize filter tooltips.
		showModifiedSettingsTooltip = new Tooltip(XStudioAddon.getBundle().getString("tooltip.show_modified_settings"));
		showSelectedSettingsTooltip = new Tooltip(XStudioAddon.getBundle().getString("tooltip.show_selected_settings"));
		showAllSettingsTooltip = new Tooltip(XStudioAddon.getBundle().getString("tooltip.show_all_settings"));
		Tooltip.install(filterSettingsToggle, showModifiedSettingsTooltip);

		// Handle incompatible device if needed.
		if (!(xbeeModule instanceof AbstractXBeeModule)) {
			loadController.setShowButton(false);
			if (isForExplorer || isForProfile)
				loadController.displayInfoMessage(XStudioAddon.getBundle().getString("settings.info.select_firmware"));
			else
				loadController.displayErrorMessage(XStudioAddon.getBundle().getString("error.incompatible_device"));
			loadController.showLoading(false);
		}

		// Bind tree view height to stack pane height for scrolling.
		treeView.prefHeightProperty().bind(settingsStackPane.heightProperty());

		// Customize tree cells.
		treeView.setCellFactory(new Callback<TreeView<Object>, TreeCell<Object>>() {
			@Override
			public TreeCell<Object> call(TreeView<Object> param) {
				return new TreeCell<Object>() {
					@Override
					protected void updateItem(Object item, boolean empty) {
						super.updateItem(item, empty);
						// Cells are reused, so text, click handler and padding are reset on every
						// update. Otherwise a recycled cell would keep a previous category's
						// handler.
						setText(null);
						setOnMouseClicked(null);
						setPadding(new Insets(0));
						// Set custom graphics for categories and settings.
						if (item == null || empty) {
							setGraphic(null);
						} else {
							if (item instanceof XBeeCategory) {
								// Configure category nodes.
								setGraphic(getCategoryNode((XBeeCategory)item));
								setOnMouseClicked((event) -> {
									toggleCategoryItem((XBeeCategory)item);
								});
								int level = getCategoryDepth((XBeeCategory)item);
								// The tree is flat, so nesting is shown only by indentation of 20
								// px per level. Example: depth 2 gets 40 px of left padding.
								setPadding(new Insets(5, 5, 5, level * 20));
							} else
								// Configure setting nodes.
								setGraphic(getSettingNode((AbstractXBeeSetting)item));
						}
					}
				};
			}
		});

		// Configure UI for cloud device.
		if (xbeeModule instanceof CloudXBeeModule) {
			CloudXBeeModule cloudModule = (CloudXBeeModule)xbeeModule;
			drmStatusBox.setVisible(true);
			drmStatusImageView.imageProperty().bind(Bindings.createObjectBinding(() -> cloudModule.connectedProperty().get() ? ImagesBundle.getImage("resources/graphics/etool24/cloud_connected.png") : ImagesBundle.getImage("resources/graphics/etool24/cloud_disconnected.png"),
					cloudModule.connectedProperty()));
			drmStatusLabel.textProperty().bind(Bindings.createStringBinding(() -> XStudioAddon.getBundle().getString(cloudModule.connectedProperty().get() ? "general.connected" : "general.disconnected"),
					cloudModule.connectedProperty()));
			drmStatusDetailsLabel.visibleProperty().bind(cloudModule.connectedProperty().not());
			drmStatusDetailsLabel.managedProperty().bind(cloudModule.connectedProperty().not());
		} else {
			drmStatusBox.setVisible(false);
		}

		// Handle keyboard events for the search field.
		searchTextField.addEventFilter(KeyEvent.KEY_PRESSED, new javafx.event.EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					// Clear search on Escape.
					searchTextField.setText("");
					handleSettingSearch();
					treeView.requestFocus();
				} else if (event.getCode() == KeyCode.TAB && highlightedSetting != null) {
					// Focus the highlighted setting on Tab.
					highlightedSetting.focus();
					// The event is consumed so normal Tab traversal does not move focus away from
					// the setting just focused.
					event.consume();
				}
			}
		});

		// Configure initially displayed buttons.
		configureDisplayedButtons();

		// Bind the scroll bar position once the layout bounds are available.
		settingsPane.boundsInParentProperty().addListener((observable, oldValue, newValue) -> {
			// The scroll bar may not exist until the tree view's skin is built. The binding is
			// therefore retried on each bounds change and made only once.
			if (scrollBarBound) return;
			// Bind vertical scroll bar position for centered content.
			final ScrollBar vScroll = ControlUtils.getVScroll(treeView);
			if (vScroll == null) return;
			// Create a dynamic binding that recalculates when window size changes.
			vScroll.translateXProperty().bind(Bindings.createDoubleBinding(() -> {
			    double windowWidth = ((Pane)settingsPane.getParent().getParent()).widthProperty().get();
			    // Example: with a 1400 px window, the offset is 20 + (1400 - 1200) / 2 = 120. At
			    // 1200 px or less, it stays at 20.
			    if (windowWidth > 1200) {
			        // Position scroll bar at right edge of content area plus some padding.
			        return 20 + ((windowWidth - 1200) / 2);
			    } else {
			        // If window is smaller than min width, position it at the minimum position.
			        return 20.0;
			    }
			}, ((Pane)settingsPane.getParent().getParent()).widthProperty()));
			scrollBarBound = true;
		});
	}

	/**
	 * Handles the refresh settings button click.
	 * Reads all settings from the device and updates UI accordingly.
	 */
	@FXML
	private void handleRefreshSettings() {
		// Verify that we can read the settings.
		if (!canStartProcess(device))
			return;
		// Disable the buttons and display a loading image on the control.
		setButtonsDisabled(true, true);
		// Set all categories and settings to loading state.
		setAllLoading(true);
		// Set focus to the tree view.
		treeView.requestFocus();
		// Start the read operation as a background task.
		startTask(createReadSettingsTask());
	}

	/**
	 * Handles the write settings button click.
	 * Writes all modified settings to the device and validates input values.
	 */
	@FXML
	private void handleWriteSettings() {
		boolean forceWrite = false;
		ArrayList<AbstractXBeeSetting> settings = getChangedSettings();
		// If no settings have changed, confirm if the user wants to force write all.
		if (settings.isEmpty()) {
			// If nothing changed, the user may force a write of every writable setting. These come
			// from the categories still in categoryItems and include settings the current filter
			// hides.
			forceWrite = shouldForceWrite();
			// If user cancelled the operation, do not write the settings.
			if (!forceWrite)
				return;
			// Get all settings.
			settings = getWritableSettings();
		}
		// Check if any setting is invalid (do it individually for each setting).
		for (AbstractXBeeSetting setting : settings) {
			// Only the first invalid setting triggers the question. YES cancels the write. Any
			// other answer skips the rest of the validity check and goes on to write.
			if (!setting.validateSetting()) {
				TabPopupButtonType result = TabPopup.openQuestion(XStudioAddon.getBundle().getString("question.invalid_settings.title"), 
						MessageFormat.format(XStudioAddon.getBundle().getString("question.invalid_settings.description"), setting.getCurrentValue(), setting.getATCommand()), 
						tabController);
				if (result == TabPopupButtonType.YES)
					return;
				else
					break;
			}
		}
		// Check if any setting is empty.
		for (AbstractXBeeSetting setting : settings) {
			// Empty values only inform the user; the write still proceeds.
			if (setting.getCurrentValue().length() == 0) {
				TabPopup.openInformation(XStudioAddon.getBundle().getString("info.empty_settings.title"), XStudioAddon.getBundle().getString("info.empty_settings.description"), tabController);
				break;
			}
		}
		// Verify that we can write the settings.
		if (!canStartProcess(device))
			return;
		// Disable the buttons and display a loading icon on the corresponding controls.
		setButtonsDisabled(true, false);
		// A forced write marks everything as loading because it proceeds category by category.
		// Otherwise only the changed settings are marked.
		if (forceWrite)
			setAllLoading(true);
		else
			setSettingsLoading(settings, true);
		// Set the focus on the tree view.
		treeView.requestFocus();
		// Start the write process.
		startTask(createWriteSettingsTask(settings, forceWrite));
	}

	/**
	 * Handles the reset settings button click.
	 * Resets all settings to their default values.
	 */
	@FXML
	private void handleResetSettings() {
		if (firmware == null || firmware.getAtSettings() == null) return;
		// Profile and explorer modes reset without asking.
		if (isForProfile || isForExplorer || TabPopup.openQuestion(XStudioAddon.getBundle().getString("settings.reset_defaults.title"), XStudioAddon.getBundle().getString("settings.reset_defaults.description"), tabController) == TabPopupButtonType.YES) {
			for (AbstractXBeeSetting setting : firmware.getAtSettings()) {
				if (setting instanceof XBeeSettingButton || setting instanceof XBeeSettingNoControl) continue;
				// Settings with a node go through their controller so the control updates too.
				// Settings never shown change only in the model.
				Node settingNode = settingNodes.get(setting);
				if (settingNode != null) {
					XBeeSettingController settingController = (XBeeSettingController)settingNode.getUserData();
					settingController.valueChanged(setting.getDefaultValue());
				} else
					setting.setCurrentValue(setting.getDefaultValue());
			}
		}
	}

	/**
	 * Handles the expand/collapse categories button click.
	 */
	@FXML
	private void handleToggleCategories() {
		if (!expandCollapseToggle.isSelected())
			collapseCategories();
		else
			expandCategories();
	}

	/**
	 * Handles the search text field change.
	 * Highlights the setting that matches the search text.
	 */
	@FXML
	private void handleSettingSearch() {
		boolean matchFound = highlightSetting(searchTextField.getText());
		if (searchTextField.getText().length() == 0) {
			searchTextField.getStyleClass().removeAll(STYLE_SEARCH_ACTIVE);
			searchTextField.getStyleClass().removeAll(STYLE_SEARCH_ERROR);
			searchTextField.getStyleClass().add(STYLE_SEARCH_DEFAULT);
		} else if (matchFound) {
			searchTextField.getStyleClass().removeAll(STYLE_SEARCH_DEFAULT);
			searchTextField.getStyleClass().removeAll(STYLE_SEARCH_ERROR);
			searchTextField.getStyleClass().add(STYLE_SEARCH_ACTIVE);
		} else {
			searchTextField.getStyleClass().removeAll(STYLE_SEARCH_ACTIVE);
			searchTextField.getStyleClass().removeAll(STYLE_SEARCH_DEFAULT);
			searchTextField.getStyleClass().add(STYLE_SEARCH_ERROR);
		}
	}

	/**
	 * Handles the stop operation button click.
	 * Sets the operationStopped flag to true and disables the button to prevent multiple clicks.
	 */
	@FXML
	private void handleStopOperation() {
		operationStopped = true;
		stopOperationButton.setDisable(true);
	}

	/**
	 * Handles the filter settings toggle button click.
	 * Filters the settings tree based on the selected filter option
	 * (modified settings, selected settings, or all settings).
	 */
	@FXML
	private void handleToggleFilterSettings() {
		// The search is cleared first because highlightSetting refuses settings hidden by the
		// filter, and the highlighted row may vanish.
		searchTextField.setText("");
		handleSettingSearch();
		// Change tooltip based on filter state.
		if (filterSettingsToggle.isSelected())
			Tooltip.install(filterSettingsToggle, showAllSettingsTooltip);
		else
			Tooltip.install(filterSettingsToggle, isForProfile ? showSelectedSettingsTooltip : showModifiedSettingsTooltip);
		// Create predicate to filter based on settings mode:
		// - Profile mode: show selected or matching profile settings
		// - Explorer mode: show settings that differ from their default value
		// - Device mode: show settings matching the device value but differing from the default value
		Predicate<AbstractXBeeSetting> predicate = (setting) -> {
			// If not filtering, show everything.
			if (!filterSettingsToggle.isSelected())
				return true;
			// In profile mode, a setting is shown if it is in the loaded profile list or currently
			// checked, whatever its value.
			if (isForProfile){
				// In profile mode, show settings that match profile settings.
				if ((profileSettings != null && profileSettings.contains(setting)) || setting.isSelected())
					return true;
				return false;
			}
			// Get values for comparison.
			String currentValue = setting.getCurrentValue();
			String defaultValue = setting.getDefaultValue();
			String deviceValue = setting.getXBeeValue();
			// Normalize hexadecimal values for fair comparison.
			if (setting instanceof XBeeSettingNumber && currentValue != null && currentValue.length() > 0 && ParsingUtils.isHexadecimal(currentValue) && deviceValue != null && deviceValue.length() > 0 && ParsingUtils.isHexadecimal(deviceValue) && defaultValue != null && defaultValue.length() > 0 && ParsingUtils.isHexadecimal(defaultValue)) {
				currentValue = ParsingUtils.getBigInt(currentValue).toString();
				deviceValue = ParsingUtils.getBigInt(deviceValue).toString();
				defaultValue = ParsingUtils.getBigInt(defaultValue).toString();
			} else if (setting instanceof XBeeSettingText && ((XBeeSettingText)setting).getFormat() == Format.IPV6) {
				// Normalize IPv6 values (case insensitive).
				currentValue = currentValue.toLowerCase();
				deviceValue = deviceValue.toLowerCase();
				defaultValue = defaultValue.toLowerCase();
			}
			// Show the setting if it has been modified.
			if (!(setting instanceof XBeeSettingNoControl) &&
					(isForExplorer || isForProfile || Objects.equals(currentValue, deviceValue)) &&
					!Objects.equals(currentValue, defaultValue))
				return true;
			return false;
		};
		// Store current filter for future operations.
		currentFilter = predicate;
		// Reload content with the new filter.
		loadComplexContent(true, true, predicate);
	}

	/**
	 * Sets the tab controller for this view.
	 * 
	 * @param tabController The tab controller that contains this view
	 */
	@Override
	public void setTabController(TabController tabController) {
		super.setTabController(tabController);
		// Create progress listener for operations.
		this.progressListener = new NopResettableProgressListener(tabController);
	}

	/**
	 * Returns a category node from the category nodes map, creating it if it doesn't exist.
	 * 
	 * @param category The {@code XBeeCategory} to get the node for.
	 * 
	 * @return The category node corresponding to the provided {@code XBeeCategory},
	 *             {@code null} if the node cannot be created.
	 */
	private Node getCategoryNode(XBeeCategory category) {
		// Load the UI node from the FXML file if it has not been done previously.
		if (categoryNodes.containsKey(category))
			return categoryNodes.get(category);
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CATEGORY));
		loader.setResources(XStudioAddon.getBundle());
		try {
			VBox categoryBox = loader.load();
			// Example: a 900 px pane limits the node to 840 px.
			categoryBox.maxWidthProperty().bind(settingsPane.widthProperty().subtract(NODE_SUBSTRACT_WIDTH));
			// Get the controller and associate it with the category.
			XBeeCategoryController controller = (XBeeCategoryController)loader.getController();
			controller.setCategory(category);
			// A node first created during an operation shows loading if its category is still
			// queued.
			if (categoriesToOperate.contains(category))
				controller.setLoading(true);
			categoryBox.setUserData(controller);
			// Save the controller in the corresponding map.
			categoryNodes.put(category, categoryBox);
			return categoryBox;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a setting node from the settings map, creating it if it doesn't exist.
	 * 
	 * @param setting The {@code AbstractXBeeSetting} to get the node for.
	 * 
	 * @return The {@code Node} associated to the provided {@code AbstractXBeeSetting}.
	 *             null if the node cannot be created.
	 */
	private Node getSettingNode(AbstractXBeeSetting setting) {
		// Load the UI node from the FXML file if it has not been done previously.
		if (settingNodes.containsKey(setting))
			return settingNodes.get(setting);
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_SETTING));
		loader.setResources(XStudioAddon.getBundle());
		try {
			HBox settingBox = loader.load();
			settingBox.maxWidthProperty().bind(settingsPane.widthProperty().subtract(NODE_SUBSTRACT_WIDTH));
			// Get the controller and associate it with the setting.
			XBeeSettingController controller = (XBeeSettingController)loader.getController();
			controller.setParentController(this);
			controller.setDevice(xbeeModule);
			controller.setPopupController(tabController);
			controller.setSetting(setting);
			controller.setValidationListener(listener);
			controller.updateValue();
			// The same rule as for categories applies, keyed by the setting's parent category.
			if (categoriesToOperate.contains(setting.getParentCategory()))
				controller.setLoading(true);
			// A setting first created while an operation runs starts with its buttons locked.
			if (areButtonsLocked)
				controller.setButtonsDisabled(true);
			settingBox.setUserData(controller);
			// Save the controller in the corresponding map.
			settingNodes.put(setting, settingBox);
			return settingBox;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the depth of the given category in the tree hierarchy.
	 * Root categories have depth 0, their children have depth 1, and so on.
	 * 
	 * @param category The category to determine the depth of
	 * 
	 * @return The depth of the category in the tree
	 */
	private int getCategoryDepth(XBeeCategory category) {
		if (category.getParentCategory() == null)
			return 0;
		else
			return 1 + getCategoryDepth(category.getParentCategory());
	}

	/**
	 * Expands or collapses the category item in the tree view.
	 * 
	 * @param category The XBeeCategory to toggle.
	 */
	private void toggleCategoryItem(XBeeCategory category) {
		TreeItem<Object> categoryItem = categoryItems.get(category);
		if (categoryItem == null) return;
		categoryItem.setExpanded(!categoryItem.isExpanded());
		// Move an expanded category to the front of the operation queue.
		synchronized (categoriesToOperate) {
			// An index of 0 means the category is already next. An index of -1 means it was
			// already processed or never queued. Both are left alone, so a finished category is
			// never queued again.
			if (categoryItem.isExpanded() && categoriesToOperate.indexOf(category) > 0) {
				categoriesToOperate.remove(category);
				categoriesToOperate.add(0, category);
			}
		}
	}

	/**
	 * Shows or hides the loading info box.
	 * 
	 * @param show {@code true} to show the loading info box, {@code false} to hide it
	 */
	private void showLoadingContainer(boolean show) {
		if (infoBox == null)
			return;
		infoBox.setVisible(show);
		if (treeView != null)
			treeView.setVisible(!show);
		// Bring the info box to the front when shown.
		if (show)
			infoBox.toFront();
		else
			infoBox.toBack();
	}

	/**
	 * Loads complex content (categories and settings) into the tree.
	 * Does not clear existing content and loads asynchronously.
	 */
	private void loadComplexContent() {
		loadComplexContent(false);
	}

	/**
	 * Loads complex content with option to clear existing content.
	 * 
	 * @param clearContent Whether to clear existing content before loading
	 */
	private void loadComplexContent(boolean clearContent) {
		loadComplexContent(clearContent, true);
	}

	/**
	 * Loads complex content with option to clear existing content and run asynchronously.
	 * 
	 * @param clearContent Whether to clear existing content before loading
	 * @param async Whether to load content asynchronously
	 */
	private void loadComplexContent(boolean clearContent, boolean async) {
		loadComplexContent(clearContent, async, null);
	}

	/**
	 * Loads complex content with option to clear existing content, run asynchronously,
	 * and filter which settings to include.
	 *
	 * @param clearContent Whether to clear existing content before loading
	 * @param async Whether to load content asynchronously
	 * @param filter Predicate to filter which settings to include (null for all settings)
	 */
	private void loadComplexContent(boolean clearContent, boolean async, Predicate<AbstractXBeeSetting> filter) {
		// Prevent multiple simultaneous loading operations.
		if (contentLoading) return;
		contentLoading = true;

		// Show loading UI.
		loadController.showLoading(true);

		if (async) {
			// Create and start a background task for loading content.
			Task<Void> loadComplexContentTask = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					doLoadComplexContent(clearContent, filter);
					return null;
				}
			};
			// Callback to notify that content has been loaded.
			loadComplexContentTask.setOnSucceeded((succeededEvent) -> onLoadComplexContentSuccess(filter == null ? true : false));
			loadComplexContentTask.setOnFailed((failedEvent) -> onLoadComplexContentFail());
			loadComplexContentTask.setOnCancelled((cancelledEvent) -> onLoadComplexContentCancel());
			startTask(loadComplexContentTask);
		} else {
			try {
				// Load content synchronously if async is false.
				doLoadComplexContent(clearContent, filter);
				Platform.runLater(() -> {
					// Callback to notify that content has been loaded.
					onLoadComplexContentSuccess(filter == null ? true : false);
				});
			} catch (Exception e) {
				Platform.runLater(() -> {
					onLoadComplexContentFail();
				});
			}
		}
	}

	/**
	 * Performs the actual loading of categories and settings into the tree view.
	 * 
	 * @param clearContent Whether to clear existing content before loading
	 * @param filter Predicate to filter which settings to include (null for all settings)
	 * 
	 * @throws Exception If an error occurs during loading
	 */
	private void doLoadComplexContent(boolean clearContent, Predicate<AbstractXBeeSetting> filter) throws Exception {
		// Wait until firmware is available if it's not loaded yet.
		while (this.firmware == null) {
			Thread.sleep(10);
		}
		
		// The maps are also read and filled by the cell factory on the UI thread, so they are
		// rebuilt there.
		FutureTask<Void> buildTask = new FutureTask<>(() -> {
			// Clear existing content if requested.
			if (clearContent) {
				// resetControl saves the current category items into prevCategoryItems before
				// clearing. This must happen before the rebuild, which reads them to restore
				// expansion.
				resetControl();
			}
			
			// Create new root item for the tree.
			TreeItem<Object> rootItem = new TreeItem<>();
			
			// Add all categories and their settings to the tree.
			for (XBeeCategory category : firmware.getCategories()) {
				addCategoryToTree(rootItem, category, filter);
			}
			
			// Set the root item on the UI thread.
			Platform.runLater(() -> treeView.setRoot(rootItem));
			return null;
		});
		if (Platform.isFxApplicationThread())
			buildTask.run();
		else
			Platform.runLater(buildTask);
		buildTask.get();
	}	

	/**
	 * Called when content loading succeeds. Performs additional actions based on context.
	 * 
	 * @param firstLoad true if this is the first load of content, false for filtering/refreshing
	 */
	private void onLoadComplexContentSuccess(boolean firstLoad) {
		contentLoading = false;
		// currentTask is cleared before readSettingsFirstTime, which calls startTask and sets it
		// again. Reversing the order would lose the reference to the running task.
		currentTask = null;
		showLoadingContainer(false);
		
		// Handle different loading scenarios based on context.
		if (device != null && firstLoad) {
			// First load with a device - read settings from device.
			readSettingsFirstTime();
		} else if (profileSettings != null && !profileSettings.isEmpty()) {
			// Loading from a profile - apply profile settings.
			applyAndSelectSettings(profileSettings);
		}

		// Notify listener that settings have been loaded.
		if (loadSettingsListener != null)
			loadSettingsListener.settingsLoaded(true);
	}

	/**
	 * Called when content loading fails.
	 */
	private void onLoadComplexContentFail() {
		contentLoading = false;
		currentTask = null;

		loadController.showLoading(false);

		// Notify listener that settings loading failed.
		if (loadSettingsListener != null)
			loadSettingsListener.settingsLoaded(false);
	}

	/**
	 * Called when content loading is cancelled.
	 */
	private void onLoadComplexContentCancel() {
		currentTask = null;

		// Notify listener that settings loading was cancelled.
		if (loadSettingsListener != null)
			loadSettingsListener.settingsLoaded(false);
	}

	/**
	 * Adds a category and its settings to the tree.
	 * Recursively process subcategories.
	 * 
	 * @param parent Parent tree item to add this category to
	 * @param category The category to add
	 * @param filter Predicate to filter which settings to include
	 * 
	 * @return Number of settings added under this category (including subcategories)
	 */
	private int addCategoryToTree(TreeItem<Object> parent, XBeeCategory category, Predicate<AbstractXBeeSetting> filter) {
		// Track number of settings added to this category.
		int settingsNumber = 0;
		// Create node for this category.
		TreeItem<Object> categoryItem = new TreeItem<>(category);
		if (category.isVisible()) {
			// Add settings for visible categories.
			categoryItem.setExpanded(prevCategoryItems.get(category) != null && prevCategoryItems.get(category).isExpanded());
			for (AbstractXBeeSetting setting : category.getSettings()) {
				// Only add visible settings that match the filter.
				if (setting.isVisible() && (filter == null || filter.test(setting))) {
					TreeItem<Object> settingItem = new TreeItem<>(setting);
					categoryItem.getChildren().add(settingItem);
					settingsNumber++;
				}
			}
			// Add category node to parent.
			parent.getChildren().add(categoryItem);
		} else {
			// Count settings of hidden categories.
			for (AbstractXBeeSetting setting : category.getSettings()) {
				// Only count settings that match the filter.
				if (filter == null || filter.test(setting)) {
					settingsNumber++;
				}
			}
		}

		// Store the category item.
		categoryItems.put(category, categoryItem);

		// Process all subcategories.
		for (XBeeCategory subCategory : category.getCategories()) {
			// Subcategories are added to the same parent as their owner, not nested inside it. The
			// tree is therefore flat, and depth is shown only through cell padding.
			int subSettingsNumber = addCategoryToTree(parent, subCategory, filter);
			// Only visible subcategories add to this category's count. Example: visible A has no
			// settings of its own and a visible child B with 3 matching settings. A's count is 3,
			// so A stays.
			if (subCategory.isVisible())
				settingsNumber += subSettingsNumber;
		}

		// Remove categories with no settings.
		if (settingsNumber == 0) {
			parent.getChildren().remove(categoryItem);
			categoryItems.remove(category);
		}

		return settingsNumber;
	}

	/**
	 * Reads settings from the device for the first time.
	 * Waits for device discovery to complete if needed.
	 */
	private void readSettingsFirstTime() {
		// Create a task to wait for device discovery to complete.
		Task<Void> readTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Wait until device discovery is complete and firmware is available.
				// Discovery is only waited for XBee modules.
				while ((xbeeModule instanceof XBeeModule && XStudioAddon.getXBeesManager().isDiscoveryRunning()) || firmware == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Ignore.
					}
				}
				return null;
			}
		};
		readTask.setOnSucceeded((succeededEvent) -> {
			// This must be cleared before handleRefreshSettings, whose startTask stores the read
			// task in currentTask.
			currentTask = null;
			handleRefreshSettings();
			// Check firmware compatibility.
			XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().checkXbeeStudioCompatible(firmware, tabController);
		});
		readTask.setOnFailed((failedEvent) -> currentTask = null);
		readTask.setOnCancelled((cancelledEvent) -> currentTask = null);
		startTask(readTask);
	}

	/**
	 * Renders an error message both in the UI and in the application log.
	 * 
	 * @param errorTitle The title to display for the error
	 * @param errorMessage The detailed error message to log and display
	 */
	private void renderErrorContent(String errorTitle, String errorMessage) {
		// Log the error to the application log file.
		AppLogger.logError(errorMessage, getClass());
		// Display the error in a popup on the UI thread.
		Platform.runLater(() -> TabPopup.openError(errorTitle, errorMessage, tabController));
	}

	/**
	 * Creates a task for reading settings from the device.
	 * 
	 * @return A Task that will read settings from the device when executed
	 */
	private Task<String> createReadSettingsTask() {
		Task<String> readTask = new Task<String>() {
			@Override
			protected String call() throws Exception {
				try {
					// Read settings differently based on device type.
					if (xbeeModule instanceof XBeeModule) {
						// For XBee devices, read settings by category.
						return readWriteByCategory(true);
					} else if (xbeeModule instanceof CloudXBeeModule) {
						// For cloud XBee devices, handle connected and disconnected states.
						CloudDevice cloudDevice = ((CloudXBeeModule)xbeeModule).getCloudDevice();
						if (cloudDevice.isConnected()) {
							// If device is connected to cloud, read settings directly.
							return CloudConfiguration.readSettings(cloudDevice, firmware.getAtSettings(), progressListener, false, true, false);
						} else {
							// If device is disconnected but was read before, ask user what to do.
							Boolean readSettings = null;
							if (settingsReadForFirstTime) {
								readSettings = XBeeSettingController.askReadFromCache(tabController);
								// If user cancelled, exit.
								if (readSettings == null)
									return null;
							}
							
							// On a repeat read, readSettings is non-null at this point. false
							// leads to scheduling a read for when the device connects.
							if (!settingsReadForFirstTime || (readSettings != null && readSettings)) {
								// Read from cloud if user chose to or it's the first time.
								return CloudConfiguration.readSettings(cloudDevice, firmware.getAtSettings(), progressListener, true, true, false);
							} else {
								// Schedule a read operation for when the device connects.
								String error = XBeeSettingController.runPreScheduleProcess(cloudDevice, tabController, false);
								if (error != null)
									return error;
								
								error = CloudConfiguration.scheduleReadSettings(cloudDevice, firmware.getAtSettings(), progressListener);
								if (error == null) {
									// Reset scheduled flag on all settings after scheduling.
									for (AbstractXBeeSetting setting : firmware.getAtSettings()) {
										XBeeSettingController controller = getSettingController(setting);
										if (controller != null)
											Platform.runLater(() -> controller.setScheduledFlag(false));
									}
									return error;
								} else
									return error;
							}
						}
					}
					return null;
				} finally {
					// Mark that settings have been read at least once.
					settingsReadForFirstTime = true;
				}
			}
		};
		readTask.setOnSucceeded((succeededEvent) -> onTaskComplete(readTask, true, true));
		readTask.setOnFailed((failedEvent) -> onTaskComplete(readTask, true, false));
		return readTask;
	}

	/**
	 * Refreshes the values in all setting controllers and synchronizes the device information.
	 * 
	 * @param refreshDevice Not used.
	 */
	private void refreshValues(boolean refreshDevice) {
		// Update all setting controllers with fresh values.
		for (Node node : settingNodes.values())
			((XBeeSettingController)node.getUserData()).updateValue();
		// Refresh device information in the background.
		if (device instanceof AbstractXBeeModule)
			new Thread(() -> synchronizeDeviceInformation((AbstractXBeeModule)device, null)).start();
	}

	/**
	 * Creates a task for writing settings to the device.
	 * 
	 * @param settings The settings to write to the device
	 * @param writeAll Whether to write all settings or just modified ones
	 * 
	 * @return A Task that will write settings to the device when executed
	 */
	private Task<String> createWriteSettingsTask(final ArrayList<AbstractXBeeSetting> settings, boolean writeAll) {
		Task<String> writeTask = new Task<String>() {
			@Override
			protected String call() throws Exception {
				// Write settings differently based on device type.
				if (xbeeModule instanceof XBeeModule) {
					// For XBee devices, write settings by category if writing all settings.
					if (writeAll)
						return readWriteByCategory(false);
					else
						return XBeeConfiguration.writeSettings(((XBeeModule)xbeeModule).getXBeeDevice(), settings, progressListener);
				} else if (xbeeModule instanceof CloudXBeeModule) {
					// For cloud XBee devices, handle connected and disconnected states.
					CloudDevice cloudDevice = ((CloudXBeeModule)xbeeModule).getCloudDevice();
					if (cloudDevice.isConnected()) {
						// If device is connected to cloud, write settings directly.
						return CloudConfiguration.writeSettings(cloudDevice, settings, progressListener, true, true, false);
					} else {
						// If device is disconnected, schedule a write operation for when it connects.
						String error = XBeeSettingController.runPreScheduleProcess(cloudDevice, tabController, true);
						if (error != null)
							return error;
						
						error = CloudConfiguration.scheduleWriteSettings(cloudDevice, settings, progressListener);
						if (error == null) {
							// Set scheduled flag on all settings after scheduling.
							for (AbstractXBeeSetting setting : settings) {
								XBeeSettingController controller = getSettingController(setting);
								if (controller != null)
									Platform.runLater(() -> controller.setScheduledFlag(true));
							}
							return error;
						} else
							return error;
					}
				}
				return null;
			}
		};
		// The written list is passed only on success, which is the only path that reads it.
		// Failure passes null.
		writeTask.setOnSucceeded((succeededEvent) -> onTaskComplete(writeTask, false, true, settings));
		writeTask.setOnFailed((failedEvent) -> onTaskComplete(writeTask, false, false));
		return writeTask;
	}

	/**
	 * Reads or writes settings in batches by category.
	 * Processes categories in priority order (expanded categories first).
	 * 
	 * @param read Whether to read settings ({@code true}) or write settings ({@code false})
	 * 
	 * @return An error message if the operation fails, {@code null} if successful
	 */
	private String readWriteByCategory(boolean read) {
		// Compile error message if one is produced.
		String error = null;
		boolean stopAfterOperation = false;
		// Prepare the settings to read/write. Sort categories so expanded categories are processed first.
		categoriesToOperate.addAll(categoryItems.keySet().stream().sorted((o1,o2) -> {
			// Sort to process expanded categories first.
			if (categoryItems.get(o1).isExpanded() && !categoryItems.get(o2).isExpanded())
				return -1;
			else if (!categoryItems.get(o1).isExpanded() && categoryItems.get(o2).isExpanded())
				return 1;
			else
				return 0;
		}).collect(Collectors.toList()));
		// Lock the serial port.
		setPortBusy(getSerialPortFromDevice(device), true);
		
		// Process each category until all are done or operation is stopped.
		while (categoriesToOperate.size() > 0) {
			XBeeCategory category;
			// Get the next category to operate on.
			synchronized (categoriesToOperate) {
				// The FX thread reorders this list in toggleCategoryItem while the operation runs,
				// so the head is taken under the same lock. A category the user expands
				// mid-operation becomes the next one processed.
				category = categoriesToOperate.poll();
			}
			
			String result = null;
			if (read) {
				// Read settings from the category.
				result = XBeeConfiguration.readSettings(((XBeeModule)xbeeModule).getXBeeDevice(), category.getSettings(), progressListener, true, categoriesToOperate.size() == 0 || stopAfterOperation);
			} else {
				// Write settings to the category.
				result = XBeeConfiguration.writeSettings(((XBeeModule)xbeeModule).getXBeeDevice(), getWritableSettings(category), progressListener, true, true, categoriesToOperate.size() == 0 || stopAfterOperation);
			}
			
			// Stop the loading of the current category.
			Platform.runLater(() -> {
				setCategoryLoading(category, false);
				setSettingsLoading(category.getSettings(), false);
			});
			
			if (result != null) {
				// Process any error messages returned from the operation.
				if (!result.contains("Error reading the following AT parameters:\n\n") &&
						!result.contains("Error writing the following AT parameters:\n\n")) {
					// Exit immediately if the error is unrelated to specific AT parameters.
					categoriesToOperate.clear();
					return result;
				}
				
				// Accumulate error messages for AT parameter issues.
				if (error == null)
					error = result;
				else
					error += result;
			}
			
			// Handle operation cancellation.
			if (operationStopped) {
				// If the stop was already handled in the previous iteration, stop now.
				if (stopAfterOperation) {
					categoriesToOperate.clear();
					break;
				}
				// Process one more category before stopping.
				stopAfterOperation = true;
			}
		}
		
		// Format final error message.
		if (error != null &&
				(error.contains("Error reading the following AT parameters:\n\n") ||
				error.contains("Error writing the following AT parameters:\n\n"))) {
					// Add or re-position the error message header.
					String mainMessage = ""; //$NON-NLS-1$
					if (error.contains("Error reading the following AT parameters:\n\n")) //$NON-NLS-1$
						mainMessage = "Error reading the following AT parameters:\n\n"; //$NON-NLS-1$
					else
						mainMessage = "Error writing the following AT parameters:\n\n"; //$NON-NLS-1$
					// Each category's result carries its own header, so the concatenation repeats
					// it. All headers are stripped and a single one is put in front. Example: "H"
					// + "A\n" + "H" + "B\n" becomes "H" + "A\nB\n". If both read and write headers
					// occur, the read header is used.
					error = mainMessage + error.replace("Error reading the following AT parameters:\n\n", "").replace("Error writing the following AT parameters:\n\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		
		return error;
	}

	/**
	 * Callback method executed when a read or write task completes.
	 * 
	 * @param task The completed task.
	 * @param read Whether the operation was a read ({@code true}) or write ({@code false}).
	 * @param succeeded Whether the operation succeeded ({@code true}) or failed ({@code false}).
	 */
	private void onTaskComplete(Task<String> task, boolean read, boolean succeeded) {
		onTaskComplete(task, read, succeeded, null);
	}

	/**
	 * Executed when a read or write task completes.
	 * 
	 * @param task The completed Task
	 * @param read Whether the operation was a read ({@code true}) or write ({@code false})
	 * @param succeeded Whether the task completed successfully
	 * @param writeSettings List of settings that were written (or attempted to write)
	 */
	private void onTaskComplete(Task<String> task, boolean read, boolean succeeded, ArrayList<AbstractXBeeSetting> writeSettings) {
		currentTask = null;
		if (succeeded) {
			// Values are refreshed whether or not the task returned an error message.
			refreshValues(read);
			if (task.getValue() != null) {
				// Error received from the operation executed by the task.
				renderErrorContent(
						XStudioAddon.getBundle().getString(read ? "error.title.read_settings" : "error.title.write_settings"),
						task.getValue());
			} else {
				// Check authentication status if we wrote settings that might enable Bluetooth
				if (!read) {
					// If we are enabling Bluetooth authentication we have to refresh the authentication status. 
					for (AbstractXBeeSetting writeSetting : writeSettings)
						if (BluetoothUtils.isEnablingBluetooth(writeSetting)) {
							// A single authentication check is made, however many written settings
							// enable Bluetooth.
							BluetoothUtils.checkAuthentication(xbeeModule, tabController);
							break;
						}
				}
			}
		} else {
			renderErrorContent(
					XStudioAddon.getBundle().getString(read ? "error.title.read_settings" : "error.title.write_settings"),
					task.getValue() != null ? task.getValue() : task.getException().getMessage());
		}
		
		// Restore UI state.
		setButtonsDisabled(false, read);
		setAllLoading(false);
		// Restore focus to the appropriate button.
		if (read)
			refreshSettingsButton.requestFocus();
		else
			writeSettingsButton.requestFocus();
		// Unlock the serial port.
		setPortBusy(getSerialPortFromDevice(device), false);
	}

	/**
	 * Starts a new background task.
	 * 
	 * @param task The task to execute
	 */
	private void startTask(Task<?> task) {
		this.currentTask = task;
		Thread thread = new Thread(task);
		// The thread is a daemon, so a running task does not keep the JVM alive on exit.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Prompts the user to confirm if they want to force write all settings.
	 * 
	 * @return {@code true} if the user chooses to force write, {@code false} otherwise
	 */
	private boolean shouldForceWrite() {
		TabPopup tabPopup = new TabPopup(TabPopupType.INFORMATION, tabController);
		tabPopup.setTitle(XStudioAddon.getBundle().getString("custom.no_settings_changed.title"));
		tabPopup.setDescription(XStudioAddon.getBundle().getString("custom.no_settings_changed.description"));
		tabPopup.setImage(tabPopup.getPopupType().getImagePath());
		// Create buttons for the popup.
		List<Button> buttons = new ArrayList<>();
		// Create cancel button.
		Button button = new Button(XStudioAddon.getBundle().getString("general.ok"));
		button.setMinWidth(65);
		button.setCursor(Cursor.HAND);
		button.setUserData(TabPopupButtonType.CANCEL);
		button.setOnAction((event) -> {
			if (tabPopup == null) return;
			tabPopup.close();
			// The result is set after closing, and showAndWait returns it.
			tabPopup.resultProperty().set(TabPopupButtonType.CANCEL);
		});
		buttons.add(button);
		// Create force write button.
		button = new Button(XStudioAddon.getBundle().getString("custom.force_write"));
		button.setMinWidth(65);
		button.setCursor(Cursor.HAND);
		button.setUserData(TabPopupButtonType.OK);
		button.setOnAction((event) -> {
			if (tabPopup == null) return;
			tabPopup.close();
			tabPopup.resultProperty().set(TabPopupButtonType.OK);
		});
		buttons.add(button);
		tabPopup.setCustomButtons(buttons);
		// Return whether the user chose to force write.
		if (tabPopup.showAndWait() == TabPopupButtonType.OK)
			return true;
		else
			return false;
	}

	/**
	 * Expands all categories in the tree view.
	 */
	private void expandCategories() {
		// All categories are direct children of the root, so one level covers every category.
		// Categories without children are left as they are.
		if (treeView.getRoot() == null)
			return;
		// Only expand categories (not settings).
		for (TreeItem<Object> item : treeView.getRoot().getChildren())
			if (!item.getChildren().isEmpty())
				item.setExpanded(true);
		Tooltip.install(expandCollapseToggle, collapseTooltip);
	}

	/**
	 * Collapses all categories in the tree view.
	 */
	private void collapseCategories() {
		if (treeView.getRoot() == null)
			return;
		// Only collapse categories (not settings).
		for (TreeItem<Object> item : treeView.getRoot().getChildren())
			if (!item.getChildren().isEmpty())
				item.setExpanded(false);
		Tooltip.install(expandCollapseToggle, expandTooltip);
	}

	/**
	 * Highlights the setting that matches the search text.
	 * Removes highlight from all settings first.
	 * 
	 * @param string The search string (should be AT command)
	 * 
	 * @return {@code true} if the setting was found and highlighted
	 */
	private boolean highlightSetting(String string) {
		// Remove highlight from all settings.
		unHighlightSettings();
		
		// Validate firmware and search criteria.
		if (firmware == null || firmware.getAtSettings() == null) {
			// Without firmware there is nothing to search, so the field is emptied.
			searchTextField.setText("");
			return false;
		}
		
		// Only search if the text has exactly two characters (an AT command).
		if (string != null && string.length() == 2) {
			// Find the setting with the matching AT command.
			AbstractXBeeSetting setting = firmware.getAtSetting(string);
			if (setting == null)
				return false;
			// Skip the setting if it is hidden by the current filter.
			if (currentFilter != null && !currentFilter.test(setting))
				return false;
			
			// Get the setting controller and highlight it.
			XBeeSettingController controller = getSettingController(setting);
			if (controller == null)
				return false;
			AbstractXBeeSetting settingFound = controller.getSetting();
			if (settingFound == null || settingFound.getATCommand() == null)
				return false;
			
			// Apply highlight style and store reference.
			controller.setStyleHighlighted();
			highlightedSetting = controller;
			
			// Expand the first category containing the setting and scroll to it.
			for (XBeeCategory category : categoryItems.keySet()) {
				for (AbstractXBeeSetting s : category.getSettings()) {
					if (settingFound.getATCommand().equalsIgnoreCase(s.getATCommand())) {
						TreeItem<Object> item = categoryItems.get(category);
						if (!item.isExpanded())
							item.setExpanded(true);
						treeView.scrollTo(treeView.getRow(item));
						return true;
					}
				}
			}
			// The highlight is already applied, so this reports a match even when no listed
			// category holds the setting.
			return true;
		}
		return false;
	}

	/**
	 * Removes highlight from all settings.
	 */
	public void unHighlightSettings() {
		// Remove highlight style from all settings that are currently highlighted.
		for (Node node : settingNodes.values()) {
			XBeeSettingController controller = (XBeeSettingController)node.getUserData();
			if (controller.isHighlighted()) {
				controller.removeStyleHighlighted();
				controller.validateSetting();
			}
		}
		highlightedSetting = null;
	}

	/**
	 * Displays the content loader UI.
	 */
	private void displayContentLoader() {
		// Load the loading UI from FXML.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_LOAD_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node loadingContainer = loader.load();
			infoBox.getChildren().add(loadingContainer);
			infoBox.toFront();
			showLoadingContainer(true);
			this.loadController = loader.getController();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a list of settings that have been changed by the user.
	 * Compares current values with device values for each setting.
	 * 
	 * @return An {@code ArrayList} of {@code XBeeSetting} objects that have been modified
	 */
	public ArrayList<AbstractXBeeSetting> getChangedSettings() {
		ArrayList<AbstractXBeeSetting> changedSettings = new ArrayList<>();
		if (firmware == null || firmware.getAtSettings() == null)
			return changedSettings;
		// Loop through all settings of the firmware, including those never displayed.
		for (AbstractXBeeSetting setting : firmware.getAtSettings()) {
			if (setting == null || setting instanceof XBeeSettingNoControl || setting instanceof XBeeSettingButton) continue;
			// Set the current values from the controls of the displayed settings.
			Node node = settingNodes.get(setting);
			// This copies each control's value into its setting before comparing, so calling this
			// method updates the model.
			if (node != null)
				((XBeeSettingController)node.getUserData()).setCurrentValueFromControl();
			
			// Compare current value with device value.
			String currentValue = setting.getCurrentValue();
			String deviceValue = setting.getXBeeValue();
			String defaultValue = setting.getDefaultValue();
			// For number settings, normalize hexadecimal values for fair comparison.
			if (setting instanceof XBeeSettingNumber && (currentValue != null && currentValue.length() > 0 && deviceValue != null && deviceValue.length() > 0 && defaultValue != null && defaultValue.length() > 0)) {
				currentValue = ParsingUtils.getBigInt(currentValue).toString();
				deviceValue = ParsingUtils.getBigInt(deviceValue).toString();
				defaultValue = ParsingUtils.getBigInt(defaultValue).toString();
			}
			// Add setting to changes list if it differs from device value.
			if (!currentValue.equals(deviceValue))
				changedSettings.add(setting);
		}
		return changedSettings;
	}

	/**
	 * Returns a list of all writable settings.
	 * 
	 * @return An {@code ArrayList} containing all settings that can be written to the device
	 */
	private ArrayList<AbstractXBeeSetting> getWritableSettings() {
		ArrayList<AbstractXBeeSetting> writableSettings = new ArrayList<>();
		// Settings are taken from every category in categoryItems, including hidden categories
		// that still hold settings.
		for (XBeeCategory category : categoryItems.keySet()) {
			writableSettings.addAll(getWritableSettings(category));
		}
		return writableSettings;
	}

	/**
	 * Returns a list of all writable settings within a specific category.
	 * Excludes informational settings (no control) and function buttons.
	 * 
	 * @param category The category to get writable settings from
	 * 
	 * @return An {@code ArrayList} containing writable settings from the specified category
	 */
	private ArrayList<AbstractXBeeSetting> getWritableSettings(XBeeCategory category) {
		ArrayList<AbstractXBeeSetting> writableSettings = new ArrayList<>();
		for (AbstractXBeeSetting setting : category.getSettings()) {
			// Skip null settings, informational settings, and function buttons.
			if (setting == null || setting instanceof XBeeSettingNoControl || setting instanceof XBeeSettingButton) continue;
			writableSettings.add(setting);
		}
		return writableSettings;
	}

	/**
	 * Refreshes device information from the connected module.
	 * For cloud devices, refreshes from cloud API.
	 * For XBee devices, synchronizes with the XBee manager.
	 * 
	 * @param xbeeModule The XBee module to refresh information for.
	 * @param progressDialog Optional progress dialog to update.
	 */
	public void synchronizeDeviceInformation(AbstractXBeeModule xbeeModule, ProgressPopup progressDialog) {
		// Handle differently for cloud devices vs. XBee devices.
		if (xbeeModule instanceof CloudXBeeModule) {
			// For cloud devices, refresh from cloud API and update device in explorer.
			CloudDevice cloudDevice = ((CloudXBeeModule)xbeeModule).getCloudDevice();
			cloudDevice.refreshDevice();
			Platform.runLater(() -> XStudioAddon.updateDevice(cloudDevice));
		} else if (xbeeModule instanceof XBeeModule) {
			// For XBee devices, synchronize with the XBee manager.
			XStudioAddon.getXBeesManager().synchronizeModuleInformation(xbeeModule, tabController, progressDialog);
		}
	}

	/**
	 * Returns the controller for the given setting.
	 * 
	 * @param setting The setting to get the controller for
	 * 
	 * @return The controller for the specified setting, null if not found
	 */
	public XBeeSettingController getSettingController(final AbstractXBeeSetting setting) {
		Node settingNode = getSettingNode(setting);
		if (settingNode != null)
			return (XBeeSettingController)settingNode.getUserData();
		return null;
	}
	
	/**
	 * Loads the XBee firmware information from the module.
	 * This runs in a separate thread to avoid blocking the UI.
	 */
	private void loadXBeeFirmware() {
		XBeeFirmwaresManager firmwareManager = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager();
		new Thread(() -> {
			// This assignment is made from a background thread. doLoadComplexContent and
			// readSettingsFirstTime poll the field until it is set.
			firmware = firmwareManager.getXBeeFirmware(xbeeModule);
		}).start();
	}

	/**
	 * Called when this tab is selected in the UI.
	 * Refreshes device information if needed and updates the settings view.
	 */
	@Override
	public void navigationTabSelected() {
		// Load complex content for first-time access or refresh if needed.
		if (!settingsReadForFirstTime) {
			// Load content for the first time.
			loadComplexContent();
		} else if (xbeeModule.shouldRefreshDeviceInfo()) {
			// Refresh the device from the explorer if needed.
			AbstractXBeeModule refreshedModule = null;
			if (xbeeModule instanceof LocalXBeeModule)
				refreshedModule = XStudioAddon.getDevice(((XBeeModule)xbeeModule).getXBeeDevice());
			else if (xbeeModule instanceof RemoteXBeeModule)
				refreshedModule = XStudioAddon.getDevice(((XBeeModule)xbeeModule).getXBeeDevice(), ((RemoteXBeeModule)xbeeModule).getLocalDevice());
			else if (xbeeModule instanceof CloudXBeeModule)
				refreshedModule = XStudioAddon.getDevice(((CloudXBeeModule)xbeeModule).getCloudDevice());
			if (refreshedModule != null)
				xbeeModule = refreshedModule;
			
			// Post an event to refresh the tab with the updated device.
			HashMap<String, Object> tabEventData = new HashMap<>();
			tabEventData.put("DEVICE", xbeeModule);
			eventBroker.post("REFRESH_TAB", tabEventData);
		}
		// Reset the flag to avoid unnecessary refreshes.
		xbeeModule.setShouldRefreshDeviceInfo(false);
		
		// Update the device in the explorer.
		if (xbeeModule instanceof LocalXBeeModule) {
			LocalXBeeModule module = XStudioAddon.getDevice(((XBeeModule)xbeeModule).getXBeeDevice());
			if (module != null)
				xbeeModule = module;
			XStudioAddon.updateDevice(xbeeModule);
		} else if (xbeeModule instanceof RemoteXBeeModule) {
			RemoteXBeeModule module = XStudioAddon.getDevice(((XBeeModule)xbeeModule).getXBeeDevice(), ((RemoteXBeeModule)xbeeModule).getLocalDevice());
			if (module != null)
				xbeeModule = module;
			XStudioAddon.updateDevice(xbeeModule);
		} else if (xbeeModule instanceof CloudXBeeModule) {
			CloudXBeeModule module = XStudioAddon.getDevice(((CloudXBeeModule)xbeeModule).getCloudDevice());
			if (module != null)xbeeModule = module;
			XStudioAddon.updateDevice(xbeeModule);
		}
	}

	/**
	 * Handles events posted to the event broker.
	 * 
	 * @param osgiEvent The OSGi event containing event data
	 */
	@Override
	public void handleEvent(org.osgi.service.event.Event osgiEvent) {
		switch (osgiEvent.getTopic()) {
			case "RETRY_LOADING_SETTINGS" -> loadComplexContent();
			case "REFRESH_TAB" -> {
				DigiDevice device = (DigiDevice)osgiEvent.getProperty("DEVICE");
				// Verify that the event is intended for this device.
				if (device.equals(this.device)) {
					// Reload the firmware and the content.
					loadXBeeFirmware();
					loadComplexContent(true);
				}
			}
			case "KEY_SEARCH" -> searchTextField.requestFocus();
			default -> super.handleEvent(osgiEvent);
		}
	}

	/**
	 * Verifies that the device is compatible with this controller.
	 * 
	 * @param device The device to verify
	 * 
	 * @return {@code true} if the device is an instance of {@code AbstractXBeeModule}, {@code false} otherwise
	 */
	@Override
	protected boolean verifyDevice(DigiDevice device) {
		return device instanceof AbstractXBeeModule;
	}

	/**
	 * Executes any additional actions required after initialization.
	 * No additional actions required in this implementation.
	 */
	@Override
	protected void executePostInitActions() {
		// No additional actions needed after initialization.
	}

	/**
	 * Called when the device is updated.
	 * No additional actions required in this implementation.
	 */
	@Override
	protected void deviceUpdated() {
		// No additional actions needed.
	}

	/**
	 * Checks if the tab can be closed.
	 * 
	 * @return {@code true} if no task is running, {@code false} otherwise
	 */
	@Override
	public boolean canClose() {
		// Any background task blocks a silent close. This includes content loading and the wait
		// for discovery.
		if (currentTask == null)
			return true;
		return false;
	}

	/**
	 * Shows a confirmation dialog before closing an active task.
	 * Cancels the current task if the user confirms.
	 * 
	 * @return {@code true} if the tab should close, {@code false} otherwise
	 */
	@Override
	public boolean showCloseMessage() {
		boolean result = false;
		// Ask the user to confirm closing the tab.
		if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("close_tab.title"), XStudioAddon.getBundle().getString("close_tab.description.settings"), tabController).equals(TabPopupButtonType.YES)) {
			// Cancel the current task if user confirms.
			result = true;
			// The task is cancelled only when the user confirms with YES.
			if (currentTask != null)
				currentTask.cancel();
		}
		return result;
	}

	/**
	 * Indicates whether this controller can share its device connection with other controllers.
	 * 
	 * @return {@code true} to allow other controllers to use the same device connection
	 */
	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}

	/**
	 * Indicates whether this controller can close the device connection.
	 * 
	 * @return {@code false}, this controller does not close the device connection
	 */
	@Override
	public boolean canCloseDeviceConnection() {
		return false;
	}

	/**
	 * Stops background processes related to the specified device.
	 * Not implemented for the settings controller.
	 * 
	 * @param deviceID The device ID to stop processes for
	 * 
	 * @return {@code false} as this method is not implemented
	 */
	@Override
	public boolean stopDeviceProcess(String deviceID) {
		return false;
	}

	/**
	 * Returns the application capability associated with this tab controller.
	 * 
	 * @return The application capability for XBee settings
	 */
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.SETTINGS;
	}

	/**
	 * Configures the controller to be used in a profile context.
	 * Clones the firmware to avoid modifying the original firmware object.
	 * 
	 * @param firmware The XBee firmware to use
	 * @param settings The list of settings from the profile
	 * @param async Whether to load content asynchronously
	 */
	public void setForProfile(XBeeFirmware firmware, List<AbstractXBeeSetting> settings, boolean async) {
		try {
			// The mode flag must be set before configureDisplayedButtons so that the read and
			// write buttons are hidden.
			this.isForProfile = true;
			// The clone keeps profile edits from reaching the caller's firmware. With null
			// firmware, the existing firmware is kept and nothing is loaded.
			if (firmware != null)
				// Clone the firmware to avoid modifying the original.
				this.firmware = firmware.cloneFirmware();
			this.profileSettings = settings;
			// Update tooltip to show only selected settings.
			Tooltip.install(filterSettingsToggle, showSelectedSettingsTooltip);
			// Configure button visibility and load content.
			configureDisplayedButtons();
			if (firmware != null)
				loadComplexContent(true, async);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Configures the controller to be used in the explorer context.
	 * Clones the firmware to avoid modifying the original firmware object.
	 * 
	 * @param firmware The XBee firmware to use, or null to clear the current firmware
	 * @param async Whether to load content asynchronously
	 */
	public void setForExplorer(XBeeFirmware firmware, boolean async) {
		try {
			this.isForExplorer = true;
			if (firmware != null) {
				this.firmware = firmware.cloneFirmware();
			} else {
				this.firmware = null;
				if (loadController != null)
					loadController.showLoading(false);
			}
			// Show the loading container to display a message in the case the firmware is not available.
			showLoadingContainer(firmware == null);
			// Configure button visibility and load content.
			configureDisplayedButtons();
			if (firmware != null)
				loadComplexContent(true, async);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the controller's UI components.
	 * Clears category and setting collections and removes the root tree item.
	 */
	public void resetControl() {
		// Expansion state is saved before the maps are cleared so the next build can restore it.
		prevCategoryItems.clear();
		prevCategoryItems.putAll(categoryItems);
		categoryItems.clear();
		categoryNodes.clear();
		settingNodes.clear();
		// The maps are cleared at once on the calling thread, while the tree root is cleared later
		// on the FX thread.
		Platform.runLater(() -> treeView.setRoot(null));
	}

	/**
	 * Returns whether this controller is being used in the explorer context.
	 * 
	 * @return {@code true} if used in explorer context, {@code false} otherwise
	 */
	public boolean isForExplorer() {
		return isForExplorer;
	}

	/**
	 * Applies and selects settings from a profile.
	 * 
	 * @param profileSettings The list of settings to apply
	 */
	private void applyAndSelectSettings(List<AbstractXBeeSetting> profileSettings) {
		for (AbstractXBeeSetting setting : profileSettings) {
			XBeeSettingController controller = getSettingController(setting);
			if (controller != null) {
				applyAndSelectSetting(controller, setting);
			}
		}
	}

	/**
	 * Sets the profile settings listener.
	 * 
	 * @param listener The listener to notify when settings are loaded
	 */
	public void setLoadSettingsListener(ILoadSettingsListener listener) {
		loadSettingsListener = listener;
	}

	/**
	 * Applies a profile setting value and marks it as selected.
	 * 
	 * @param controller The setting controller to apply the value to
	 * @param profileSetting The setting containing the value to apply
	 */
	private void applyAndSelectSetting(XBeeSettingController controller, AbstractXBeeSetting profileSetting) {
		String currentValue = profileSetting.getCurrentValue();
		controller.getSetting().setCurrentValue(currentValue);
		controller.setSelected(true);
		checkAndSelectButtonSetting(profileSetting.getATCommand());
	}

	/**
	 * Checks if a setting belongs to a special function (Bluetooth authentication, secure session
	 * authentication or file system key configuration) and selects the corresponding button in that case.
	 * 
	 * @param atCommand The AT command to check
	 */
	private void checkAndSelectButtonSetting(String atCommand) {
		if (atCommand == null)
			return;
		
		// This maps the group's AT commands back to their button. It must stay in step with the
		// groups listed in addSelectedSetting, so that loading a profile re-checks the same
		// button.
		if (atCommand.equalsIgnoreCase("$S") || atCommand.equalsIgnoreCase("$V") || atCommand.equalsIgnoreCase("$W") || atCommand.equalsIgnoreCase("$X") || atCommand.equalsIgnoreCase("$Y")) {
			selectSpecialFunctionSetting(SpecialFunction.FUNCTION_BLUETOOTH_AUTHENTICATION);
		} else if (atCommand.equalsIgnoreCase("*S") || atCommand.equalsIgnoreCase("*V") || atCommand.equalsIgnoreCase("*W") || atCommand.equalsIgnoreCase("*X") || atCommand.equalsIgnoreCase("*Y")) {
			selectSpecialFunctionSetting(SpecialFunction.FUNCTION_SECURE_SESSION_AUTHENTICATION);
		} else if (atCommand.equalsIgnoreCase("FK")) {
			selectSpecialFunctionSetting(SpecialFunction.FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG);
		}
	}
	
	/**
	 * Selects the special setting in the given special function settings group.
	 * 
	 * @param specialFunction The special function associated to the special setting to select
	 */
	private void selectSpecialFunctionSetting(SpecialFunction specialFunction) {
		// Only the first button with the matching function number is checked.
		for (AbstractXBeeSetting firmwareSetting : firmware.getAtSettings()) {
			if (firmwareSetting instanceof XBeeSettingButton && 
					((XBeeSettingButton)firmwareSetting).getFunctionNumber() == specialFunction.getID()) {
						XBeeSettingController settingController = getSettingController(firmwareSetting);
						settingController.setSelected(true);
						break;
			} 
		}
	}

	/**
	 * Returns a list of settings that are marked as selected.
	 * 
	 * @return An {@code ArrayList} of selected {@code XBeeSetting} objects
	 */
	public ArrayList<AbstractXBeeSetting> getSelectedSettings() {
		ArrayList<AbstractXBeeSetting> selectedSettings = new ArrayList<>();
		// Check each setting to see if it's selected.
		for (Node node : settingNodes.values()) {
			XBeeSettingController controller = (XBeeSettingController)node.getUserData();
			if (controller != null && controller.isSelected()) {
				addSelectedSetting(controller, selectedSettings);
			}
		}
		return selectedSettings;
	}

	/**
	 * Add the given setting to the selected settings list and if it is a button of special functions,
	 * adds the corresponding parameters of the special function.
	 * 
	 * @param controller {@link XBeeSettingController} associated to the setting
	 * @param selectedSettings Current list of selected settings
	 */
	private void addSelectedSetting(XBeeSettingController controller, ArrayList<AbstractXBeeSetting> selectedSettings) {
		AbstractXBeeSetting selectedSetting = controller.getSetting();
		// If the selected setting is a button associated to a special function it is necessary to add the involved settings.
		if (selectedSetting instanceof XBeeSettingButton) {
			XBeeSettingButton settingButton = (XBeeSettingButton)selectedSetting;
			if (settingButton.getFunctionNumber() == SpecialFunction.FUNCTION_BLUETOOTH_AUTHENTICATION.getID()) {
				// A function button stands for its group of AT settings. The group members are
				// added, and the button itself is not. Each member is added only if absent, so two
				// group buttons never duplicate members.
				if (!selectedSettings.contains(firmware.getAtSetting("$S")))
					selectedSettings.add(firmware.getAtSetting("$S"));
				if (!selectedSettings.contains(firmware.getAtSetting("$V")))
					selectedSettings.add(firmware.getAtSetting("$V"));
				if (!selectedSettings.contains(firmware.getAtSetting("$W")))
					selectedSettings.add(firmware.getAtSetting("$W"));
				if (!selectedSettings.contains(firmware.getAtSetting("$X")))
					selectedSettings.add(firmware.getAtSetting("$X"));
				if (!selectedSettings.contains(firmware.getAtSetting("$Y")))
					selectedSettings.add(firmware.getAtSetting("$Y"));
			} else if (settingButton.getFunctionNumber() == SpecialFunction.FUNCTION_SECURE_SESSION_AUTHENTICATION.getID()) {
				if (!selectedSettings.contains(firmware.getAtSetting("*S")))
					selectedSettings.add(firmware.getAtSetting("*S"));
				if (!selectedSettings.contains(firmware.getAtSetting("*V")))
					selectedSettings.add(firmware.getAtSetting("*V"));
				if (!selectedSettings.contains(firmware.getAtSetting("*W")))
					selectedSettings.add(firmware.getAtSetting("*W"));
				if (!selectedSettings.contains(firmware.getAtSetting("*X")))
					selectedSettings.add(firmware.getAtSetting("*X"));
				if (!selectedSettings.contains(firmware.getAtSetting("*Y")))
					selectedSettings.add(firmware.getAtSetting("*Y"));
			} else if (settingButton.getFunctionNumber() == SpecialFunction.FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG.getID()) {
				if (!selectedSettings.contains(firmware.getAtSetting("FK")))
					selectedSettings.add(firmware.getAtSetting("FK"));
			}
		}
		else
			selectedSettings.add(selectedSetting);
	}

	/**
	 * Sets the validation listener for settings.
	 * 
	 * @param listener The validation listener to set
	 */
	public void setValidationListener(IValidationListener listener) {
		this.listener = listener;
	}

	/**
	 * Enables or disables the buttons in the controller.
	 * 
	 * @param buttonsDisabled Whether buttons should be disabled
	 * @param readOperation Whether this is for a read operation (affects status message)
	 */
	public void setButtonsDisabled(boolean buttonsDisabled, boolean readOperation) {
		setButtonsDisabled(buttonsDisabled, readOperation, null);
	}

	/**
	 * Enables or disables the buttons in the controller with a custom status message.
	 * 
	 * @param buttonsDisabled Whether buttons should be disabled
	 * @param readOperation Whether this is for a read operation (affects status message)
	 * @param customMessage Optional custom message to display during operations
	 */
	public void setButtonsDisabled(boolean buttonsDisabled, boolean readOperation, String customMessage) {
		this.areButtonsLocked = buttonsDisabled;
		// Set disabled state for all main buttons.
		refreshSettingsButton.setDisable(buttonsDisabled);
		writeSettingsButton.setDisable(buttonsDisabled);
		resetSettingsButton.setDisable(buttonsDisabled);
		filterSettingsToggle.setDisable(buttonsDisabled);
		// Set disabled state for individual setting controls.
		for (Node settingNode : settingNodes.values())
			((XBeeSettingController)settingNode.getUserData()).setButtonsDisabled(buttonsDisabled);
			
		if (buttonsDisabled) {
			// Show operation status box.
			drmStatusBox.setVisible(false);
			operationStatusLabel.setText(
					readOperation ? 
							customMessage != null ? MessageFormat.format(XStudioAddon.getBundle().getString("task.settings.read"), customMessage) : XStudioAddon.getBundle().getString("task.settings.read_all") :
							customMessage != null ? MessageFormat.format(XStudioAddon.getBundle().getString("task.settings.write"), customMessage) : XStudioAddon.getBundle().getString("task.settings.write_all"));
			// The stop flag is reset on every lock, so a stop from an earlier operation cannot end
			// this one.
			operationStopped = false;
			stopOperationButton.setDisable(false);
			operationStatusBox.setVisible(true);
		} else {
			operationStatusBox.setVisible(false);
			drmStatusBox.setVisible(xbeeModule instanceof CloudXBeeModule);
		}
	}

	/**
	 * Sets loading state for all categories and settings.
	 * 
	 * @param loading Whether to show loading state
	 */
	private void setAllLoading(boolean loading) {
		// Set loading state for all categories.
		for (Node categoryNode : categoryNodes.values()) {
			XBeeCategoryController controller = (XBeeCategoryController)categoryNode.getUserData();
			controller.setLoading(loading);
		}
		// Set loading state for all settings.
		for (Node settingNode : settingNodes.values()) {
			XBeeSettingController controller = (XBeeSettingController)settingNode.getUserData();
			controller.setLoading(loading);
		}
	}

	/**
	 * Sets loading state for a specific category.
	 * 
	 * @param category The category to set loading state for
	 * @param loading Whether to show loading state
	 */
	private void setCategoryLoading(XBeeCategory category, boolean loading) {
		Node categoryNode = categoryNodes.get(category);
		if (categoryNode != null) {
			XBeeCategoryController controller = (XBeeCategoryController)categoryNode.getUserData();
			controller.setLoading(loading);
		}
	}

	/**
	 * Sets loading state for a list of settings.
	 * 
	 * @param settings The settings to set loading state for
	 * @param loading Whether to show loading state
	 */
	private void setSettingsLoading(ArrayList<AbstractXBeeSetting> settings, boolean loading) {
		for (AbstractXBeeSetting setting : settings) {
			Node settingNode = settingNodes.get(setting);
			if (settingNode != null) {
				XBeeSettingController controller = (XBeeSettingController)settingNode.getUserData();
				// The value is refreshed from the model before the loading state changes.
				controller.updateValue();
				controller.setLoading(loading);
			}
		}
	}

	/**
	 * Configures which buttons should be displayed based on context (normal device, profile, or explorer).
	 * Hides read/write buttons in profile or explorer mode, and disables reset, search and expand controls if no firmware is available.
	 */
	private void configureDisplayedButtons() {
		// Hide read/write buttons in profile or explorer mode.
		if (refreshSettingsButton != null) {
			refreshSettingsButton.setVisible(!isForProfile && !isForExplorer);
			refreshSettingsButton.setManaged(!isForProfile && !isForExplorer);
		}
		if (writeSettingsButton != null) {
			writeSettingsButton.setVisible(!isForProfile && !isForExplorer);
			writeSettingsButton.setManaged(!isForProfile && !isForExplorer);
		}
		
		// Disable reset button if no firmware is available.
		if (resetSettingsButton != null)
			resetSettingsButton.setDisable(firmware == null);

		// Disable search text field if no firmware is available.
		if (searchTextField != null)
			searchTextField.setDisable(firmware == null);

		// Disable expand/collapse toggle if no firmware is available.
		if (expandCollapseToggle != null)
			expandCollapseToggle.setDisable(firmware == null);
	}
}
