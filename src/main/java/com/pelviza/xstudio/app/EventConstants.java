package com.pelviza.xstudio.app;

/**
 * This class contains all the event constants used across the application.
 * <p>
 * Use these events to interact with the user interface components when 
 * some actions have to be performed.
 * <p>
 * To send an event just use the event broker service:
 * <p>
 * <pre>{@code
 * eventBroker.send(EventConstants.TOPIC_NAME, parameterVariable);
 * }</pre>
 * 
 */
public class EventConstants {
	
	/**
	 * Property that holds the XBee slot location.
	 */
	public static final String TOPIC_PROPERTY_XBEE_SLOT = "XBEE_SLOT";
	
	/**
	 * Property that holds the MicroPython board location.
	 */
	public static final String TOPIC_PROPERTY_MP_BOARD = "MP_BOARD";
	
	/**
	 * Property that holds the XBee memory map.
	 */
	public static final String TOPIC_PROPERTY_XBEE = "XBEE";
	
	/**
	 * Property that holds the gateway file.
	 */
	public static final String TOPIC_PROPERTY_GATEWAY = "GATEWAY";
	
	/**
	 * Invoked when an XBee is inserted.
	 */
	public static final String TOPIC_XBEE_INSERTED = "XBEE_INSERTED";
	
	/**
	 * Invoked when an XBee is removed.
	 */
	public static final String TOPIC_XBEE_REMOVED = "XBEE_REMOVED";
	
	/**
	 * Invoked when the device on a tab should be updated.
	 */
	public static final String TOPIC_TAB_DEVICE_UPDATED = "TAB_DEVICE_UPDATED";
	
	/**
	 * Invoked when a local device is connected.
	 */
	public static final String TOPIC_LOCAL_DEVICE_ADDED = "LOCAL_DEVICE_ADDED";
	
	/**
	 * Invoked when a local device disconnects.
	 */
	public static final String TOPIC_LOCAL_DEVICE_REMOVED = "LOCAL_DEVICE_REMOVED";
	
	/**
	 * Invoked when all local devices need to be cleared.
	 */
	public static final String TOPIC_LOCALS_CLEAR = "LOCALS_CLEAR";
	
	/**
	 * Invoked when a cloud device is connected.
	 */
	public static final String TOPIC_CLOUD_DEVICE_ADDED = "CLOUD_DEVICE_ADDED";
	
	/**
	 * Invoked when a cloud device disconnects.
	 */
	public static final String TOPIC_CLOUD_DEVICE_REMOVED = "CLOUD_DEVICE_REMOVED";
	
	/**
	 * Invoked when all cloud devices need to be cleared.
	 */
	public static final String TOPIC_CLOUDS_CLEAR = "CLOUDS_CLEAR";
	
	/**
	 * Invoked when hardware refresh needs to be started.
	 */
	public static final String TOPIC_START_REFRESH_HARDWARE = "START_REFRESH_HARDWARE";
	
	/**
	 * Invoked when hardware refresh needs to be stopped.
	 */
	public static final String TOPIC_STOP_REFRESH_HARDWARE = "STOP_REFRESH_HARDWARE";
	
	/**
	 * Invoked when a local discovery should be executed within a tab.
	 */
	public static final String TOPIC_DISCOVER_LOCAL_DEVICES = "DISCOVER_LOCAL_DEVICES";
	
	/**
	 * Invoked when a cloud discovery should be executed within a tab.
	 */
	public static final String TOPIC_DISCOVER_CLOUD_DEVICES = "DISCOVER_CLOUD_DEVICES";
	
	/**
	 * Invoked when MicroPython boards discovery should be executed within a layout.
	 */
	public static final String TOPIC_DISCOVER_LOCAL_DEVICES_LAYOUT = "DISCOVER_LOCAL_DEVICES_LAYOUT";
	
	/**
	 * Invoked when cloud devices discovery should be executed within a layout.
	 */
	public static final String TOPIC_DISCOVER_CLOUD_DEVICES_LAYOUT = "DISCOVER_CLOUD_DEVICES_LAYOUT";
	
	/**
	 * Invoked when device type selector mode needs to be changed.
	 */
	public static final String TOPIC_TOGGLE_DEVICE_SELECTOR_MODE = "TOGGLE_DEVICE_SELECTOR_MODE";
	
	/**
	 * Invoked when enabled devices changed.
	 */
	public static final String TOPIC_DEVICE_ENABLED = "DEVICE_ENABLED";
	
	/**
	 * Invoked when local/cloud devices view must be toggled.
	 */
	public static final String TOPIC_TOGGLE_LOCAL_CLOUD_VIEW = "TOGGLE_LOCAL_CLOUD_VIEW";
	
	/**
	 * Invoked when all local and cloud devices needs to be cleared.
	 */
	public static final String TOPIC_CLEAR_DEVICES = "CLEAR_DEVICES";
	
	/**
	 * Invoked when the cloud devices needs to be discovered and displayed on a map.
	 */
	public static final String TOPIC_DISCOVER_CLOUD_DEVICES_MAP = "DISCOVER_CLOUD_DEVICES_MAP";
	
	/**
	 * Invoked when the device browser map has been initialized.
	 */
	public static final String TOPIC_DEVICE_BROWSER_MAP_INITIALIZED = "DEVICE_BROWSER_MAP_INITIALIZED";
	
	/**
	 * Invoked when the user changed automatic discovery.
	 */
	public static final String TOPIC_AUTO_DISCOVERY_CHANGED = "AUTO_DISCOVERY_CHANGED";
	
	/**
	 * Invoked when local discovery must stop.
	 */
	public static final String TOPIC_STOP_LOCAL_DISCOVERY = "STOP_LOCAL_DISCOVERY";
	
	/**
	 * Invoked when a discovery has started.
	 */
	public static final String TOPIC_START_DISCOVERY = "START_DISCOVERY";
	
	/**
	 * Invoked when a discovery needs to stop.
	 */
	public static final String TOPIC_STOP_DISCOVERY = "STOP_DISCOVERY";
	
	/**
	 * Invoked when a discovery has finished.
	 */
	public static final String TOPIC_DISCOVERY_FINISHED = "DISCOVERY_FINISHED";
	
	/**
	 * Invoked when the discovery counter is updated.
	 * <p>The parameter is a {@code boolean} that states whether the new scan is going to start 
	 * or is finishing. It is also handy for updating the scan count value as starts from 0.</p>
	 */
	public static final String TOPIC_SCAN_COUNTER_UPDATED = "SCAN_COUNTER_UPDATED";
	
	/**
	 * Invoked when the network properties have changed.
	 */
	public static final String TOPIC_NETWORK_INFO_UPDATED = "NETWORK_INFO_UPDATED";
	
	/**
	 * Invoked when a network device has been added.
	 */
	public static final String TOPIC_NETWORK_DEVICE_ADDED = "NETWORK_DEVICE_ADDED";
	
	/**
	 * Invoked when a network device has been removed.
	 */
	public static final String TOPIC_NETWORK_DEVICE_REMOVED = "NETWORK_DEVICE_REMOVED";
	
	/**
	 * Invoked when the network has changed.
	 */
	public static final String TOPIC_NETWORK_CHANGED = "NETWORK_CHANGED";
	
	/**
	 * Invoked when the network has been cleared.
	 */
	public static final String TOPIC_NETWORK_CLEARED = "NETWORK_CLEARED";
	
	/**
	 * Invoked when the network graph needs to be refreshed.
	 */
	public static final String TOPIC_REFRESH_GRAPH = "REFRESH_GRAPH";
	
	/**
	 * Invoked when a new update is available and a notification should be shown.
	 */
	public static final String TOPIC_APP_UPDATE_SHOW = "APP_UPDATE_SHOW";
	
	/**
	 * Invoked when an already shown update notification should be hidden.
	 */
	public static final String TOPIC_APP_UPDATE_HIDE = "APP_UPDATE_HIDE";
	
	/**
	 * Invoked to show the downloading progress on Header UI components.
	 */
	public static final String TOPIC_APP_UPDATE_PROGRESS = "APP_UPDATE_PROGRESS";
	
	/**
	 * Invoked to show a notification at the bottom right of the application.
	 */
	public static final String TOPIC_SHOW_NOTIFICATION = "SHOW_NOTIFICATION";
	
	/**
	 * Invoked to hide an already shown notification of any kind.
	 */
	public static final String TOPIC_HIDE_NOTIFICATION = "HIDE_NOTIFICATION";
	
	/**
	 * Invoked to clear tabs and close the application.
	 */
	public static final String TOPIC_CLOSE_APP = "CLOSE_APP";
	
	/**
	 * Invoked when the application is about to close.
	 */
	public static final String TOPIC_CLOSE_APP_REQUESTED = "CLOSE_APP_REQUESTED";
	
	/**
	 * Invoked when the welcome/console workspace must be toggled.
	 */
	public static final String TOPIC_TOGGLE_WORKSPACE = "TOGGLE_WORKSPACE";
	
	/**
	 * Invoked when a controller has been loaded.
	 */
	public static final String TOPIC_CONTROLLER_LOADED = "CONTROLLER_LOADED";
	
	/**
	 * Invoked when help must be configured.
	 */
	public static final String TOPIC_CONFIG_HELP = "CONFIG_HELP";
	
	/**
	 * Invoked when help must be cleared.
	 */
	public static final String TOPIC_CLEAR_HELP = "CLEAR_HELP";
	
	/**
	 * Invoked when help must start to be shown.
	 */
	public static final String TOPIC_START_HELP = "START_HELP";
	
	/**
	 * Invoked when background error must be shown.
	 */
	public static final String TOPIC_SHOW_BACKGROUND_ERROR = "SHOW_BACKGROUND_ERROR";
	
	/**
	 * Invoked when a key search should be executed.
	 */
	public static final String TOPIC_KEY_SEARCH = "KEY_SEARCH";
	
	/**
	 * Invoked when the back button on the wizard's webview should be pressed.
	 */
	public static final String TOPIC_WIZARD_BACK = "WIZARD_BACK";
	
	/**
	 * Invoked when a URL has been loaded on the wizard's webview.
	 */
	public static final String TOPIC_WIZARD_LOADED = "WIZARD_LOADED";
	
	/**
	 * Invoked when a URL for the wizard's webview should be loaded.
	 */
	public static final String TOPIC_WIZARD_LOAD_PAGE= "WIZARD_LOAD_PAGE";
	
	/**
	 * Invoked when a new root URL for the wizard's webview should be loaded.
	 */
	public static final String TOPIC_WIZARD_LOAD_ROOT = "WIZARD_ROOT";
	
	/**
	 * Invoked when a new tab has to be added.
	 */
	public static final String TOPIC_ADD_TAB = "ADD_TAB";
	
	/**
	 * Invoked when a tab has to be removed.
	 */
	public static final String TOPIC_REMOVE_TAB = "REMOVE_TAB";
	
	/**
	 * Invoked when default tabs need to be attached.
	 */
	public static final String TOPIC_ATTACH_TAB = "ATTACH_TAB";
	
	/**
	 * Invoked when default tabs need to be detached.
	 */
	public static final String TOPIC_DETACH_TAB = "DETACH_TAB";
	
	/**
	 * Invoked when a tab needs to be refreshed.
	 */
	public static final String TOPIC_REFRESH_TAB = "REFRESH_TAB";
	
	/**
	 * Invoked when discover buttons need to be toggled.
	 */
	public static final String TOPIC_TOGGLE_DISCOVER_BUTTONS = "TOGGLE_DISCOVER_BUTTONS";
	
	/**
	 * Invoked when trace logger has to be cleared.
	 */
	public static final String TOPIC_CLEAR_TRACE_LOGGER = "CLEAR_TRACE_LOGGER";
	
	/**
	 * Invoked when trace logger has to be expanded.
	 */
	public static final String TOPIC_EXPAND_TRACE_LOGGER = "EXPAND_TRACE_LOGGER";
	
	/**
	 * Invoked when the action of a quick start card must be executed.
	 */
	public static final String TOPIC_QS_ACTION_REQUIRED = "QS_ACTION_REQUIRED";
	
	/**
	 * Invoked when a retry to load settings should be done.
	 */
	public static final String TOPIC_RETRY_LOADING_SETTINGS = "RETRY_LOADING_SETTINGS";
	
	/**
	 * Invoked when a cloud account is added.
	 */
	public static final String TOPIC_CLOUD_ACCOUNT_ADDED = "CLOUD_ACCOUNT_ADDED";
	
	/**
	 * Invoked when a cloud account is removed.
	 */
	public static final String TOPIC_CLOUD_ACCOUNT_REMOVED = "CLOUD_ACCOUNT_REMOVED";
	
	/**
	 * Invoked when a module QA config changes.
	 */
	public static final String TOPIC_QA_CONFIG_CHANGED = "QA_CONFIG_CHANGED";
	
	/**
	 * Invoked when the map settings changed.
	 */
	public static final String TOPIC_MAP_SETTINGS_CHANGED = "MAP_LABELS_CHANGED";
	
	/**
	 * Invoked when the dynamic layer of the map globe has been loaded.
	 */
	public static final String TOPIC_DYNAMIC_MAP_LOADED = "DYNAMIC_MAP_LOADED";
	
	/**
	 * Invoked when a default regulatory firmware must be used to flash devices.
	 */
	public static final String TOPIC_USE_REGULATORY_FIRMWARE = "USE_REGULATORY_FIRMWARE";
	
	/**
	 * The file - To be used along with an event.
	 */
	public static final String TOPIC_PROPERTY_FILE = "FILE";
	
	/**
	 * The message - To be used along with an event.
	 */
	public static final String TOPIC_PROPERTY_MSG = "MSG";
	
	/**
	 * The notification data - To be used along with an event.
	 */
	public static final String TOPIC_PROPERTY_NOTIFICATION_DATA = "NOTIFICATION_DATA";
	
	/**
	 * The device as a property.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_DEVICE = "DEVICE";
	
	/**
	 * The network device as a property.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_NETWORK_DEVICE = "NETWORK_DEVICE";
	
	/**
	 * The tab type property.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_TAB_TYPE = "TAB_TYPE";
	
	/**
	 * The navigation page property.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_NAV_PAGE = "NAV_PAGE";
	
	/**
	 * The network scan counter.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_SCAN_COUNTER = "SCAN_COUNTER";
	
	/**
	 * Clear devices property.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_CLEAR_DEVICES = "CLEAR_DEVICES";
	
	/**
	 * Meta profile property.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_META_PROFILE = "META_PROFILE";
	
	/**
	 * Is the device still open?
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_OPEN_CONNECTION = "OPEN_CONNECTION";
	
	/**
	 * Enabled device property.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_DEVICE_ENABLED = "DEVICE_ENABLED";
	
	/**
	 * Property holding the XBee profile.
	 * <p>To be used along with an event.</p>
	 */
	public static final String TOPIC_PROPERTY_XBEE_PROFILE = "XBEE_PROFILE";
	
	/**
	 * Property holding the discover buttons of a browser.
	 */
	public static final String TOPIC_PROPERTY_TOGGLE_DISCOVER_BUTTONS = "DISCOVER_BUTTONS";
	
	/**
	 * Property holding a tab object.
	 */
	public static final String TOPIC_PROPERTY_TAB = "TAB";
	
	/**
	 * Property holding a node object.
	 */
	public static final String TOPIC_PROPERTY_NODE = "NODE";
	
	/**
	 * Property holding the source container of the node.
	 */
	public static final String TOPIC_PROPERTY_SRC_CONTAINER = "SRC_CONTAINER";
	
	/**
	 * Property holding the destination container of the node.
	 */
	public static final String TOPIC_PROPERTY_DST_CONTAINER = "DST_CONTAINER";
	
	/**
	 * Property holding a new wizard's webview root URL.
	 */
	public static final String TOPIC_PROPERTY_WIZARD_URL = "WIZARD_URL";
	
	/**
	 * Property holding a new wizard's webview page URL.
	 */
	public static final String TOPIC_PROPERTY_PAGE_URL = "PAGE_URL";
	
	/**
	 * Property holding the app capability for discovering devices.
	 */
	public static final String TOPIC_PROPERTY_APP_CAPABILITY = "APP_CAPABILITY";
}
