/*
 * Maps named UI images to relative resource paths and loads them as JavaFX images on demand,
 * keeping one loaded Image per distinct path string. Each path constant joins the root folder
 * constant, one subfolder constant and a file name, so every string here is a constant expression
 * fixed at compile time. Callers pass one of these strings, or any other path, to getImage.
 * getImage checks a static map shared by the whole application, creates and stores the Image on
 * the first request, and returns the stored instance after that. No call order is required, and
 * nothing is ever removed from the map.
 */
package com.pelviza.xstudio.app.utils;

import com.pelviza.logger.AppLogger;

import java.util.HashMap;

import javafx.scene.image.Image;

/**
 * Container for different Xstudio image file paths.
 * 
 */
public class ImagesBundle {


	/**
	 * Root prefix for every path below. It has no scheme, so the JavaFX Image constructor treats
	 * each joined string as a classpath resource rather than a network URL. It ends in a slash
	 * because the subfolder constants are appended directly with no separator.
	 */
	public static final String RESOURCES_FOLDER = "resources/graphics/";


	// Icon sizes folders.
	public static final String ETOOL16 = "etool16/";
	/**
	 * Like ETOOL16, each subfolder constant ends in a slash so that RESOURCES_FOLDER + folder +
	 * file name forms a complete path. A new folder constant without the trailing slash would glue
	 * the folder and file names together, giving for example
	 * "resources/graphics/etool24clear.png", which getImage would then fail to find.
	 */
	public static final String ETOOL24 = "etool24/";
	public static final String ETOOL32 = "etool32/";
	public static final String ETOOL36 = "etool36/";
	public static final String ETOOL48 = "etool48/";
	public static final String ETOOL128 = "etool128/";
	/**
	 * IMAGES is not a size folder. The NAV_NODE_* paths further down add their own "navigation/"
	 * segment under it, and that is a different folder from the one named by the NAVIGATION
	 * constant.
	 */
	public static final String IMAGES = "images/";
	public static final String OBJ16 = "obj16/";
	public static final String OBJ24 = "obj24/";
	public static final String OBJ32 = "obj32/";
	public static final String OBJ48 = "obj48/";
	public static final String OBJ128 = "obj128/";
	/**
	 * In this class, ICON is used only by XSTUDIO_ICON.
	 */
	public static final String ICON = "icon/";
	public static final String MAP = "map/";
	public static final String CAPABILITIES = "capabilities/";
	public static final String NAVIGATION = "navigation/";
	/**
	 * CAPABILITIES and ACTIONS are not size folders. The quick setup category and capability icons
	 * live under capabilities/, and the ACTION_*_48 paths live under actions/, so the numeric
	 * suffix on those names does not come from their folder.
	 */
	public static final String ACTIONS = "actions/";
	
	// Home screen images.
	public static final String GRAPH_16 = RESOURCES_FOLDER + OBJ16 +"view_graphic.png";
	/**
	 * Worked example: GRAPH_16 on the previous line resolves to
	 * "resources/graphics/obj16/view_graphic.png". The _16 suffix on these names matches the OBJ16
	 * folder they use.
	 */
	public static final String TABLE_16 = RESOURCES_FOLDER + OBJ16 +"view_table.png";
	public static final String MAP_16 = RESOURCES_FOLDER + OBJ16 +"view_map.png";
	public static final String CLOUD_16 = RESOURCES_FOLDER + OBJ16 +"cloud.png";
	public static final String COMPUTER_16 = RESOURCES_FOLDER + OBJ16 +"computer.png";
	/**
	 * APP_UPDATE and IMAGE_APP_BG come from images/ and XSTUDIO_ICON from icon/, unlike the obj16
	 * icons around them.
	 */
	public static final String APP_UPDATE = RESOURCES_FOLDER + IMAGES +"app_update.png";
	public static final String XSTUDIO_ICON = RESOURCES_FOLDER + ICON +"application.png";
	public static final String IMAGE_APP_BG = RESOURCES_FOLDER + IMAGES +"studio_background.png";
	/**
	 * SIGNAL_STRENGTH_0 to _4 are five obj16 files with an underscore before the digit. The
	 * IMAGE_STRENGTH_* set further down uses another folder, drops that underscore and runs from 0
	 * to 5, so a level can't be moved between the two sets by changing only the constant name.
	 */
	public static final String SIGNAL_STRENGTH_0 = RESOURCES_FOLDER + OBJ16 +"signal_strength_0.png";
	public static final String SIGNAL_STRENGTH_1 = RESOURCES_FOLDER + OBJ16 +"signal_strength_1.png";
	public static final String SIGNAL_STRENGTH_2 = RESOURCES_FOLDER + OBJ16 +"signal_strength_2.png";
	public static final String SIGNAL_STRENGTH_3 = RESOURCES_FOLDER + OBJ16 +"signal_strength_3.png";
	public static final String SIGNAL_STRENGTH_4 = RESOURCES_FOLDER + OBJ16 +"signal_strength_4.png";
	/**
	 * SETTING_INFO resolves to the same string as INFO_16, and SETTING_ERROR to the same string as
	 * STATUS_ERROR. getImage therefore hands out one shared Image for each pair.
	 */
	public static final String SETTING_INFO = RESOURCES_FOLDER + OBJ16 +"info.png";
	public static final String SETTING_ERROR = RESOURCES_FOLDER + OBJ16 +"status_error.png";
	
	
	// PreferenceWindow
	public static final String WIZARD_QUICK_SETUP = RESOURCES_FOLDER + ETOOL128 +"quick_setup_dark.png";
	/**
	 * The wizard images all sit in etool128 and use the "_dark" file variants. Several constants
	 * share one file: WIZARD_NETWORK, WIZARD_QA_NETWORK and CONN_NETWORK all resolve to
	 * "resources/graphics/etool128/network_dark.png".
	 */
	public static final String WIZARD_CONFIGURATOIN = RESOURCES_FOLDER + ETOOL128 +"configuration_dark.png";
	public static final String WIZARD_QUICK_ACTIONS = RESOURCES_FOLDER + ETOOL128 +"quick_actions_dark.png";
	public static final String WIZARD_SETTINGS = RESOURCES_FOLDER + ETOOL128 +"settings_dark.png";
	public static final String WIZARD_FW_UPDATE = RESOURCES_FOLDER + ETOOL128 +"flash_dark.png";
	public static final String WIZARD_PROFILES = RESOURCES_FOLDER + ETOOL128 +"profiles_dark.png";
	public static final String WIZARD_NETWORK = RESOURCES_FOLDER + ETOOL128 +"network_dark.png";
	public static final String WIZARD_DIAGNOSTICS = RESOURCES_FOLDER + ETOOL128 +"diagnostics_dark.png";
	public static final String WIZARD_RANGE_TEST = RESOURCES_FOLDER + ETOOL128 +"range_test_dark.png";
	public static final String WIZARD_SPECTRUM_ANALYZER = RESOURCES_FOLDER + ETOOL128 +"spectrum_dark.png";
	public static final String WIZARD_THROUGHPUT_TEST = RESOURCES_FOLDER + ETOOL128 +"throughput_dark.png";
	public static final String WIZARD_DEVELOPMENT = RESOURCES_FOLDER + ETOOL128 +"development_dark.png";
	public static final String WIZARD_REMOTE_MANAGER = RESOURCES_FOLDER + ETOOL128 +"remote_manager_dark.png";
	/**
	 * Same path as WIZARD_FW_UPDATE. Because the cache key is the full path string, whichever of
	 * the two names is requested first loads the file, and both then return that one Image object.
	 */
	public static final String WIZARD_MASS_PROGRAMMING = RESOURCES_FOLDER + ETOOL128 +"flash_dark.png";
	public static final String WIZARD_UTILITIES = RESOURCES_FOLDER + ETOOL128 +"utilities_dark.png";
	public static final String WIZARD_CONSOLE = RESOURCES_FOLDER + ETOOL128 +"console_dark.png";
	public static final String WIZARD_FILESYSTEM = RESOURCES_FOLDER + ETOOL128 +"filesystem_dark.png";
	/**
	 * Same path as WIZARD_QA_DEVICE_SNAPSHOT, so both share one cache entry.
	 */
	public static final String WIZARD_NETWOR_VISUALIZE = RESOURCES_FOLDER + ETOOL128 +"snapshot_dark.png";
	public static final String WIZARD_QA_DEVICE_NAME = RESOURCES_FOLDER + ETOOL128 +"device_name_dark.png";
	public static final String WIZARD_QA_POWER_MANAGEMENT = RESOURCES_FOLDER + ETOOL128 +"power_dark.png";
	public static final String WIZARD_QA_FACTORY_DEFAULT = RESOURCES_FOLDER + ETOOL128 +"factory_dark.png";
	public static final String WIZARD_QA_ROLE = RESOURCES_FOLDER + ETOOL128 +"role_dark.png";
	public static final String WIZARD_QA_SECURITY = RESOURCES_FOLDER + ETOOL128 +"security_dark.png";
	public static final String WIZARD_QA_SECURE_SESSION = RESOURCES_FOLDER + ETOOL128 +"secure_session_dark.png";
	/**
	 * WIZARD_QA_MODE reuses the development image, WIZARD_QA_REMOTE_MANAGER the remote manager
	 * image and WIZARD_QA_DIAGNOSTICS_CONFIG the diagnostics image. Renaming the file behind only
	 * one name of such a pair gives it its own path and its own cache entry.
	 */
	public static final String WIZARD_QA_MODE = RESOURCES_FOLDER + ETOOL128 +"development_dark.png";
	public static final String WIZARD_QA_PORT_CONFIGURATION = RESOURCES_FOLDER + ETOOL128 +"serial_interface_dark.png";
	public static final String WIZARD_QA_BLE = RESOURCES_FOLDER + ETOOL128 +"bluetooth_dark.png";
	public static final String WIZARD_QA_RESET = RESOURCES_FOLDER + ETOOL128 +"reset_dark.png";
	public static final String WIZARD_QA_AIRPLANE_MODE = RESOURCES_FOLDER + ETOOL128 +"airplane_dark.png";
	public static final String WIZARD_QA_CLEAN_SHUTDOWN = RESOURCES_FOLDER + ETOOL128 +"clean_shutdown_dark.png";
	public static final String WIZARD_QA_DEVICE_SNAPSHOT = RESOURCES_FOLDER + ETOOL128 +"snapshot_dark.png";
	public static final String WIZARD_QA_REMOTE_MANAGER = RESOURCES_FOLDER + ETOOL128 +"remote_manager_dark.png";
	public static final String WIZARD_QA_REMOTE_MANAGER_CONNECTION = RESOURCES_FOLDER + ETOOL128 +"remote_manager_connection_dark.png";
	public static final String WIZARD_QA_DIAGNOSTICS_CONFIG = RESOURCES_FOLDER + ETOOL128 +"diagnostics_dark.png";
	public static final String WIZARD_QA_USB_DIRECT = RESOURCES_FOLDER + ETOOL128 +"usb_dark.png";
	public static final String WIZARD_QA_NETWORK = RESOURCES_FOLDER + ETOOL128 +"network_dark.png";
	public static final String WIZARD_PYTHON = RESOURCES_FOLDER + ETOOL128 +"python_dark.png";
	public static final String WIZARD_MICROPYTHON_TERMINAL = RESOURCES_FOLDER + ETOOL128 +"micropython_terminal_dark.png";
	public static final String WIZARD_PYCHARM = RESOURCES_FOLDER + ETOOL128 +"pycharm_dark.png";
	public static final String WIZARD_ACCOUNTS = RESOURCES_FOLDER + ETOOL128 +"credentials_dark.png";
	public static final String WIZARD_HELP = RESOURCES_FOLDER + ETOOL128 +"help_dark.png";
	
	// Checkboxes
	public static final String REMOVE_ACCOUNT = RESOURCES_FOLDER + ETOOL24 +"clear.png";
	
	// Tabs
	public static final String TAB_CLOSE = RESOURCES_FOLDER + OBJ16 +"close.png";
	/**
	 * TAB_CLOSE through TAB_CLIPBOARD are obj16 tab control icons, separate from the per-tab
	 * images that follow.
	 */
	public static final String TAB_DETACH = RESOURCES_FOLDER + OBJ16 +"detach.png";
	public static final String TAB_ATTACH = RESOURCES_FOLDER + OBJ16 +"attach.png";
	public static final String TAB_CLIPBOARD = RESOURCES_FOLDER + OBJ16 +"clipboard.png";

	/**
	 * The tab images come in pairs. Each is an obj24 "tab_" file plus a matching obj16 "dlg_" file
	 * under a name ending in _DLG. For example, TAB_DEVICE is
	 * "resources/graphics/obj24/tab_device.png" and TAB_DEVICE_DLG is
	 * "resources/graphics/obj16/dlg_device.png".
	 */
	public static final String TAB_DEVICE = RESOURCES_FOLDER + OBJ24 +"tab_device.png";
	public static final String TAB_CLOUD_DEVICE = RESOURCES_FOLDER + OBJ24 +"tab_cloud_device.png";
	public static final String TAB_NETWORK_DEVICE = RESOURCES_FOLDER + OBJ24 +"tab_network_device.png";
	public static final String TAB_DEVICE_DLG = RESOURCES_FOLDER + OBJ16 +"dlg_device.png";
	public static final String TAB_CLOUD_DEVICE_DLG = RESOURCES_FOLDER + OBJ16 +"dlg_cloud_device.png";
	public static final String TAB_NETWORK_DEVICE_DLG = RESOURCES_FOLDER + OBJ16 +"dlg_network_device.png";
	public static final String TAB_TOOL = RESOURCES_FOLDER + OBJ24 +"tab_tool.png";
	public static final String TAB_TOOL_DLG = RESOURCES_FOLDER + OBJ16 +"dlg_tool.png";
	public static final String TAB_NETWORK = RESOURCES_FOLDER + OBJ24 +"tab_network.png";
	public static final String TAB_NETWORK_DLG = RESOURCES_FOLDER + OBJ16 +"dlg_network.png";
	public static final String TAB_QUICK_SETUP = RESOURCES_FOLDER + OBJ24 +"tab_quick_setup.png";
	public static final String TAB_QUICK_SETUP_DLG = RESOURCES_FOLDER + OBJ16 +"dlg_quick_setup.png";
	public static final String TAB_WELCOME = RESOURCES_FOLDER + OBJ24 +"tab_welcome.png";
	public static final String TAB_WELCOME_DLG = RESOURCES_FOLDER + OBJ16 +"dlg_welcome.png";
	
	// Quick setup category icons
	public static final String CATEGORY_GENERAL = RESOURCES_FOLDER + CAPABILITIES +"general.png";
	/**
	 * CATEGORY_* and CAPABILITY_* share the capabilities/ folder. As a result, CATEGORY_NETWORK
	 * and CAPABILITY_NWK_VIEWER resolve to the same "network.png" path and the same cached Image.
	 */
	public static final String CATEGORY_CONFIGURATION = RESOURCES_FOLDER + CAPABILITIES +"configuration.png";
	public static final String CATEGORY_DIAGNOSTICS = RESOURCES_FOLDER + CAPABILITIES +"diagnostics.png";
	public static final String CATEGORY_DEVELOPMENT = RESOURCES_FOLDER + CAPABILITIES +"development.png";
	public static final String CATEGORY_NETWORK = RESOURCES_FOLDER + CAPABILITIES +"network.png";
	public static final String CATEGORY_CLOUD = RESOURCES_FOLDER + CAPABILITIES +"cloud.png";
	
	// Quick setup capability icons	
	public static final String CAPABILITY_QUICK_ACTIONS = RESOURCES_FOLDER + CAPABILITIES +"quick_actions.png";
	public static final String CAPABILITY_SETTINGS = RESOURCES_FOLDER + CAPABILITIES +"settings.png";
	public static final String CAPABILITY_FW_UPDATE = RESOURCES_FOLDER + CAPABILITIES +"fw_update.png";
	public static final String CAPABILITY_PROFILE = RESOURCES_FOLDER + CAPABILITIES +"profile.png";
	public static final String CAPABILITY_BLUETOOTH = RESOURCES_FOLDER + CAPABILITIES +"bluetooth.png";
	public static final String CAPABILITY_NWK_VIEWER = RESOURCES_FOLDER + CAPABILITIES +"network.png";
	/**
	 * Same path as CAPABILITY_FW_UPDATE, because both use fw_update.png in capabilities/.
	 */
	public static final String CAPABILITY_NWK_UPDATE = RESOURCES_FOLDER + CAPABILITIES +"fw_update.png";
	public static final String CAPABILITY_MYCROPYTHON = RESOURCES_FOLDER + CAPABILITIES +"micropython.png";
	public static final String CAPABILITY_CONSOLE = RESOURCES_FOLDER + CAPABILITIES +"console.png";
	public static final String CAPABILITY_FILE_SYSTEM = RESOURCES_FOLDER + CAPABILITIES +"filesystem.png";
	public static final String CAPABILITY_DRM = RESOURCES_FOLDER + CAPABILITIES +"drm.png";
	public static final String CAPABILITY_RANGE_TEST = RESOURCES_FOLDER + CAPABILITIES +"range_test.png";
	public static final String CAPABILITY_SPECTRUM = RESOURCES_FOLDER + CAPABILITIES +"spectrum.png";
	public static final String CAPABILITY_THROUGHPUT = RESOURCES_FOLDER + CAPABILITIES +"throughput.png";

	// Devices
	public static final String DEVICE_XBEE_32 = RESOURCES_FOLDER + OBJ32 +"device_xbee.png";
	/**
	 * The device images come from obj32, matching their _32 suffix. NETWORK_16, REFRESH_16 and
	 * ADD_DEVICE_16 below come from obj16 instead.
	 */
	public static final String DEVICE_XBEE_REMOTE_32 = RESOURCES_FOLDER + OBJ32 + "device_xbee_remote.png";
	public static final String DEVICE_XBEE_CONNECTED_32 = RESOURCES_FOLDER + OBJ32 +"device_xbee_connected.png";
	public static final String DEVICE_XBEE_DISCONNECTED_32 = RESOURCES_FOLDER + OBJ32 +"device_xbee_disconnected.png";
	public static final String DEVICE_GATEWAY_32 = RESOURCES_FOLDER + OBJ32 +"device_gateway.png";
	public static final String DEVICE_PROGRAMMER_32 = RESOURCES_FOLDER + OBJ32 +"device_programmer.png";
	public static final String UNKNOWN_DEVICE_32 = RESOURCES_FOLDER + OBJ32 +"unknown_device.png";
	/**
	 * NETWORK_16, NETWORK_32, CATEGORY_NETWORK and NAV_BAR_NETWORK all end in "network.png" but
	 * differ by folder. Each is therefore a separate file and a separate cache entry.
	 */
	public static final String NETWORK_16 = RESOURCES_FOLDER + OBJ16 +"network.png";
	public static final String REFRESH_16 = RESOURCES_FOLDER + OBJ16 +"refresh.png";
	public static final String ADD_DEVICE_16 = RESOURCES_FOLDER + OBJ16 +"add_device.png";
	
	
	// Device Actions
	public static final String ACTION_SETTINGS_48 = RESOURCES_FOLDER + ACTIONS +"settings.png";
	/**
	 * All ACTION_*_48 constants resolve under "resources/graphics/actions/".
	 */
	public static final String ACTION_FIRMWARE_48 = RESOURCES_FOLDER + ACTIONS +"firmware.png";
	public static final String ACTION_CONSOLE_48 = RESOURCES_FOLDER + ACTIONS +"console.png";
	public static final String ACTION_FILESYSTEM_48 = RESOURCES_FOLDER + ACTIONS +"filesystem.png";
	public static final String ACTION_LAYOUT_COMPUTER_48 = RESOURCES_FOLDER + ACTIONS +"layout_computer.png";
	public static final String ACTION_LAYOUT_CLOUD_48 = RESOURCES_FOLDER + ACTIONS +"layout_cloud.png";

	// Serial port
	public static final String SERIAL_PORT = RESOURCES_FOLDER + OBJ16 +"serial_port.png";
	public static final String SERIAL_PORT_WHITE = RESOURCES_FOLDER + OBJ16 +"serial_port_white.png";
	
	// Status bar
	public static final String ROLE_COORDINATOR = RESOURCES_FOLDER + OBJ16 +"coordinator.png";
	/**
	 * One obj16 icon per device role plus ROLE_UNKNOWN. The MAP_MARKER_* set below mirrors these
	 * roles and adds MAP_MARKER_UNREACHABLE.
	 */
	public static final String ROLE_ROUTER = RESOURCES_FOLDER + OBJ16 +"router.png";
	public static final String ROLE_END_DEVICE = RESOURCES_FOLDER + OBJ16 +"end_device.png";
	public static final String ROLE_UNKNOWN = RESOURCES_FOLDER + OBJ16 +"unknown.png";
	
	// Status
	public static final String STATUS_WAIT = RESOURCES_FOLDER + OBJ16 +"status_wait.png";
	public static final String STATUS_PROGRESS = RESOURCES_FOLDER + OBJ16 +"status_in_progress.png";
	public static final String STATUS_SUCCESS = RESOURCES_FOLDER + OBJ16 +"status_ok.png";
	/**
	 * Identical string to SETTING_ERROR.
	 */
	public static final String STATUS_ERROR = RESOURCES_FOLDER + OBJ16 +"status_error.png";
	public static final String STATUS_WARNING = RESOURCES_FOLDER + OBJ16 +"status_warning.png";
	
	// Map
	public static final String MAP_MARKER = RESOURCES_FOLDER + MAP +"marker.png";
	/**
	 * Every map marker lives in map/. MAP_MARKER_DEVICE_BROWSER further down also uses this
	 * folder.
	 */
	public static final String MAP_MARKER_COORDINATOR = RESOURCES_FOLDER + MAP +"marker_coordinator.png";
	public static final String MAP_MARKER_ROUTER = RESOURCES_FOLDER + MAP +"marker_router.png";
	public static final String MAP_MARKER_END_DEVICE = RESOURCES_FOLDER + MAP +"marker_end_device.png";
	public static final String MAP_MARKER_UNKNOWN = RESOURCES_FOLDER + MAP +"marker_unknown.png";
	public static final String MAP_MARKER_UNREACHABLE = RESOURCES_FOLDER + MAP +"marker_unreachable.png";
	
	// Network
	public static final String NETWORK_32 = RESOURCES_FOLDER + OBJ32 +"network.png";
	public static final String NETWORK_ENCRYPTED_32 = RESOURCES_FOLDER + OBJ32 +"network_encrypted.png";
	
	// Devices
	public static final String MAP_MARKER_DEVICE_BROWSER = RESOURCES_FOLDER + MAP +"marker_device_browser.png";
	
	// Message dialog icons.
	public static final String MESSAGE_DIALOG_INFO = RESOURCES_FOLDER + OBJ48 +"message_dialog_info.png";
	/**
	 * The message dialog icons are the obj48 paths in this class, apart from CLOUD_48.
	 */
	public static final String MESSAGE_DIALOG_ERROR = RESOURCES_FOLDER + OBJ48 +"message_dialog_error.png";
	public static final String MESSAGE_DIALOG_WARNING = RESOURCES_FOLDER + OBJ48 +"message_dialog_warning.png";
	public static final String MESSAGE_DIALOG_QUESTION = RESOURCES_FOLDER + OBJ48 +"message_dialog_question.png";
	
	// Connect
	public static final String TOOL_CONNECT = RESOURCES_FOLDER + ETOOL24 +"connect.png";
	/**
	 * Connect and disconnect each have a separate "_hover" file in etool24, so each
	 * state-and-hover combination is its own path and cache entry.
	 */
	public static final String TOOL_CONNECT_HOVER = RESOURCES_FOLDER + ETOOL24 +"connect_hover.png";
	public static final String TOOL_DISCONNECT = RESOURCES_FOLDER + ETOOL24 +"disconnect.png";
	public static final String TOOL_DISCONNECT_HOVER = RESOURCES_FOLDER + ETOOL24 +"disconnect_hover.png";
	
	// Console
	public static final String CONSOLE_UP = RESOURCES_FOLDER + ETOOL16 +"up.png";
	public static final String CONSOLE_DOWN = RESOURCES_FOLDER + ETOOL16 +"down.png";
	/**
	 * PACKET_API, PACKET_RECEIVED and PACKET_SENT are obj24 files. They are distinct from
	 * PACKET_RECEIVED_16 and PACKET_SENT_16 further down, which use other file names in obj16.
	 */
	public static final String PACKET_API = RESOURCES_FOLDER + OBJ24 +"file_api.png";
	public static final String PACKET_RECEIVED = RESOURCES_FOLDER + OBJ24 + "left_arrow.png";
	public static final String PACKET_SENT = RESOURCES_FOLDER + OBJ24 +"right_arrow.png";
	public static final String REMOVE_16 = RESOURCES_FOLDER + OBJ16 +"remove.png";
	
	// Dialogs
	public static final String RESET_ACTION_AUTO = RESOURCES_FOLDER + IMAGES + "action_reset.png";
	/**
	 * The reset dialog images are taken from images/ rather than a size folder.
	 */
	public static final String RESET_ACTION_MANUAL = RESOURCES_FOLDER + IMAGES + "action_required.png";
	public static final String RESET_AUTO = RESOURCES_FOLDER + IMAGES + "reset_auto.png";
	public static final String RESET_MANUAL = RESOURCES_FOLDER + IMAGES + "reset_manual.png";
	public static final String PACKET_RECEIVED_16 = RESOURCES_FOLDER + OBJ16 + "packet_received.png";
	public static final String PACKET_SENT_16 = RESOURCES_FOLDER + OBJ16 + "packet_sent.png";	
	
	// XBee installer images
	public static final String XBEE_PROGRESS = RESOURCES_FOLDER + IMAGES + "xbee_progress.png";
	/**
	 * Progress image with success and error variants, all in images/.
	 */
	public static final String XBEE_PROGRESS_SUCCESS = RESOURCES_FOLDER + IMAGES + "xbee_progress_success.png";
	public static final String XBEE_PROGRESS_ERROR = RESOURCES_FOLDER + IMAGES + "xbee_progress_error.png";
	
	// Cloud Connector
	public static final String CLOUD_48 = RESOURCES_FOLDER + OBJ48 + "cloud.png";
	
	/**
	 * Same string as SETTING_INFO. INFO_WHITE_16 is a separate "_white" file, not a recoloring of
	 * it.
	 */
	public static final String INFO_16 = RESOURCES_FOLDER + OBJ16 + "info.png";
	public static final String INFO_WHITE_16 = RESOURCES_FOLDER + OBJ16 + "info_white.png";
	public static final String ERROR_16 = RESOURCES_FOLDER + OBJ16 + "error.png";
	
	// Special function configuration icons
	public static final String SPECIAL_FUNCTION_BLE = RESOURCES_FOLDER + IMAGES + "xbee_bluetooth.png";
	/**
	 * The special function images come from images/, not from the capabilities/ folder.
	 */
	public static final String SPECIAL_FUNCTION_SS = RESOURCES_FOLDER + IMAGES + "secure_session.png";
	public static final String SPECIAL_FUNCTION_SECURITY = RESOURCES_FOLDER + IMAGES + "security_config.png";
	
	// Settings view
	public static final String SETTINGS_DRM_DISCONNECTED = RESOURCES_FOLDER + ETOOL24 + "cloud_disconnected.png";
	/**
	 * The DRM settings icons are two etool24 files, one per connection state.
	 */
	public static final String SETTINGS_DRM_CONNECTED = RESOURCES_FOLDER + ETOOL24 + "cloud_connected.png";
			
	// Navigation Bar
	public static final String NAV_BAR_HOME = RESOURCES_FOLDER + NAVIGATION + "home.png";
	/**
	 * NAV_BAR_* sit in navigation/ directly below RESOURCES_FOLDER. For example, NAV_BAR_HOME
	 * resolves to "resources/graphics/navigation/home.png".
	 */
	public static final String NAV_BAR_QUICK_SETUP = RESOURCES_FOLDER + NAVIGATION + "quick_setup.png";
	public static final String NAV_BAR_CONFIGURATION = RESOURCES_FOLDER + NAVIGATION + "configuration.png";
	public static final String NAV_BAR_NETWORK = RESOURCES_FOLDER + NAVIGATION + "network.png";
	public static final String NAV_BAR_DIAGNOSTICS = RESOURCES_FOLDER + NAVIGATION + "diagnostics.png";
	public static final String NAV_BAR_DEVELOPMENT = RESOURCES_FOLDER + NAVIGATION + "development.png";
	public static final String NAV_BAR_CLOUD = RESOURCES_FOLDER + NAVIGATION + "cloud.png";
	public static final String NAV_BAR_UTILITIES = RESOURCES_FOLDER + NAVIGATION + "utilities.png";
	public static final String NAV_BAR_HELP = RESOURCES_FOLDER + NAVIGATION + "help.png";
	public static final String NAV_BAR_EXPAND = RESOURCES_FOLDER + NAVIGATION + "expand.png";
	public static final String NAV_BAR_COLLAPSE = RESOURCES_FOLDER + NAVIGATION + "collapse.png";	
	
	// Xbee default images
	public static final String XBEE_CELL = RESOURCES_FOLDER + OBJ128 + "xbee_cell.png";
	/**
	 * obj128 product images, with XBEE_UNKNOWN as a separate file for the unknown case.
	 */
	public static final String XBEE_ZB = RESOURCES_FOLDER + OBJ128 + "xbee_zb.png";
	public static final String XBEE_DM = RESOURCES_FOLDER + OBJ128 + "xbee_dm.png";
	public static final String XBEE_802 = RESOURCES_FOLDER + OBJ128 + "xbee_802.png";
	public static final String XBEE_BLU = RESOURCES_FOLDER + OBJ128 + "xbee_blu.png";
	public static final String XBEE_UNKNOWN = RESOURCES_FOLDER + OBJ128 + "xbee_unknown.png";
	
	// Connection interfaces
	public static final String CONN_SERIAL = RESOURCES_FOLDER + OBJ128 + "usb.png";
	/**
	 * Unlike the other CONN_* paths, which use obj128, this one uses etool128 and is the same
	 * string as WIZARD_NETWORK.
	 */
	public static final String CONN_NETWORK = RESOURCES_FOLDER + ETOOL128 + "network_dark.png";
	public static final String CONN_CLOUD_ONLINE = RESOURCES_FOLDER + OBJ128 + "cloud_online.png";
	public static final String CONN_CLOUD_OFFLINE = RESOURCES_FOLDER + OBJ128 + "cloud_offline.png";
	
	// Status bar icons
	public static final String STATUS_BLE = RESOURCES_FOLDER + OBJ16 + "ble.png";
	public static final String STATUS_MP = RESOURCES_FOLDER + OBJ16 + "mp.png";
	/**
	 * Same path as CLOUD_16.
	 */
	public static final String STATUS_CLOUD = RESOURCES_FOLDER + OBJ16 + "cloud.png";
	
	
	// Firmware update info images
	public static final String UPDATE_AVAILABLE = RESOURCES_FOLDER + OBJ16 + "info_blue.png";
	/**
	 * UPDATE_AVAILABLE and UP_TO_DATE are obj16 files whose names differ from their constants:
	 * "info_blue.png" and "check.png".
	 */
	public static final String UP_TO_DATE = RESOURCES_FOLDER + OBJ16 + "check.png";
	
	// Actions
	public static final String ACTIONS_EXPAND = RESOURCES_FOLDER + ETOOL24 + "expand.png";
	/**
	 * These etool24 expand and collapse files are different files from NAV_BAR_EXPAND and
	 * NAV_BAR_COLLAPSE in navigation/.
	 */
	public static final String ACTIONS_COLLAPSE = RESOURCES_FOLDER + ETOOL24 + "collapse.png";
	
	// Network navigation tree
	public static final String NAV_NODE_COMPUTER = RESOURCES_FOLDER + IMAGES + "navigation/pc.png";
	/**
	 * NAV_NODE_* build their folder from IMAGES plus a literal "navigation/". NAV_NODE_COMPUTER,
	 * for instance, resolves to "resources/graphics/images/navigation/pc.png", which is not under
	 * the NAVIGATION folder used by NAV_BAR_*.
	 */
	public static final String NAV_NODE_CLOUD = RESOURCES_FOLDER + IMAGES + "navigation/remote_manager.png";
	public static final String NAV_NODE_DEVICE= RESOURCES_FOLDER + IMAGES + "navigation/xbee.png";
	public static final String NAV_NODE_NETWORK = RESOURCES_FOLDER + IMAGES + "navigation/network.png";
	public static final String NAV_NODE_ROUTER = RESOURCES_FOLDER + IMAGES + "navigation/router.png";
	public static final String NAV_NODE_MULTI_PROGRAMMER = RESOURCES_FOLDER + IMAGES + "navigation/multi_programmer.png";
	public static final String NAV_NODE_UNKNOWN = RESOURCES_FOLDER + IMAGES + "navigation/unknown.png";
	
	// Dialogs
	public static final String ACTION_PUT_JUMPER = RESOURCES_FOLDER + IMAGES + "action_put_jumper.png";
	/**
	 * The jumper action images sit in images/ beside the reset dialog images.
	 */
	public static final String ACTION_REMOVE_JUMPER = RESOURCES_FOLDER + IMAGES + "action_remove_jumper.png";
	
	// Images
	public static final String IMAGE_STRENGTH_UNKNOWN = RESOURCES_FOLDER + IMAGES + "signal_strength_unknown.png";
	/**
	 * Six levels, 0 to 5, plus an unknown image. Each file name joins "signal_strength" and the
	 * digit with no underscore, unlike SIGNAL_STRENGTH_*.
	 */
	public static final String IMAGE_STRENGTH_0 = RESOURCES_FOLDER + IMAGES + "signal_strength0.png";
	public static final String IMAGE_STRENGTH_1 = RESOURCES_FOLDER + IMAGES + "signal_strength1.png";
	public static final String IMAGE_STRENGTH_2 = RESOURCES_FOLDER + IMAGES + "signal_strength2.png";
	public static final String IMAGE_STRENGTH_3 = RESOURCES_FOLDER + IMAGES + "signal_strength3.png";
	public static final String IMAGE_STRENGTH_4 = RESOURCES_FOLDER + IMAGES + "signal_strength4.png";
	public static final String IMAGE_STRENGTH_5 = RESOURCES_FOLDER + IMAGES + "signal_strength5.png";
	
	public static final String FOLDER_16 = RESOURCES_FOLDER + OBJ16 + "folder.png";
	public static final String FILE_16 = RESOURCES_FOLDER + OBJ16 + "file.png";
	/**
	 * LOCK_16 uses the "_dark" file, while FOLDER_16 and FILE_16 use plain names.
	 */
	public static final String LOCK_16 = RESOURCES_FOLDER + OBJ16 + "lock_dark.png";
	
	// Default product
	public static final String DEFAULT_PRODUCT = RESOURCES_FOLDER + IMAGES + "default_product.png";
	
	/**
	 * The cache is keyed by the exact path string, so two different strings naming the same file,
	 * such as one with a doubled slash, load two Images. Entries are added only after a successful
	 * construction and are never removed. The static map therefore grows by one entry per distinct
	 * path and is shared by every caller of getImage.
	 */
	private static HashMap<String, Image> imagesBundle = new HashMap<>();
	
	/**
	 * Returns the image object from the specified path.
	 * 
	 * @param path The path of the image.
	 * 
	 * @return The image object from the specified path.
	 */
	public static Image getImage(String path) {
		// This check comes before the map lookup because the Image constructor throws
		// NullPointerException for a null URL, which the catch below would not handle.
		if (path == null) return null;
		// A null result here means the path has not been stored yet, because failed loads return
		// before put and no null value is ever stored.
		Image image = imagesBundle.get(path);
		if(image == null) {
			// The JavaFX Image constructor throws IllegalArgumentException for an invalid URL or a
			// resource it cannot find.
			try {
				// The one-argument constructor loads the image at once on the calling thread. The
				// first request for a path pays the load cost, and later requests only do a map
				// lookup. Errors that the constructor reports through the image's error state
				// instead of by throwing are not checked here, so such an Image is still stored
				// and returned.
				image = new Image(path);
				// put runs only after construction succeeds, so the map never holds a path whose
				// construction threw.
				imagesBundle.put(path, image);
			} catch(IllegalArgumentException e) {
				// On failure, the message is logged with ImagesBundle as the source and nothing is
				// stored. Every later call with the same bad path therefore tries again and logs
				// again.
				AppLogger.logError(e.getMessage(), e, ImagesBundle.class);
				return null;
			}
		}
		// Returns the stored instance, so all callers asking for the same path string get the same
		// Image object.
		return image;
	}
}
