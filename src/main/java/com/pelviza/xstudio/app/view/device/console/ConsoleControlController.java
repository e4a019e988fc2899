/*
 * Runs a serial console for a local XBee module in a JavaFX tab. Connecting goes through the
 * shared connections manager and registers this controller for raw and packet traffic in both
 * directions; each event becomes a numbered console entry. Entries go into an insertion-ordered
 * map guarded by a lock and onto a queue, which a background thread drains in batches into a
 * web-view console, trimming the oldest entries once a preference limit is passed. Typed keys,
 * pasted text and a table of user-defined data packets are sent to the module, one at a time or as
 * a periodic sequence. Sessions and packet lists are saved to and loaded from files, and two split
 * panes animate a packets viewer and a send-data pane in and out.
 */
package com.pelviza.xstudio.app.view.device.console;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeConnectionsManager;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.listeners.XBeePacketSendListener;
import com.pelviza.xbee.listeners.XBeeRawReceiveListener;
import com.pelviza.xbee.listeners.XBeeRawSendListener;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ATCommandPacket;
import com.pelviza.xbee.packet.common.InvalidPacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.console.ConsoleDataEntry;
import com.pelviza.xstudio.app.models.console.ConsoleDataPacket;
import com.pelviza.xstudio.app.models.console.ConsoleSession;
import com.pelviza.xstudio.app.models.console.ConsoleSessionManager;
import com.pelviza.xstudio.app.models.console.IConsoleAddPacketListener;
import com.pelviza.xstudio.app.models.console.LineEnding;
import com.pelviza.xstudio.app.models.console.PeriodicDataWriter;
import com.pelviza.xstudio.app.models.console.SendIntervalConfiguration;
import com.pelviza.xstudio.app.models.console.xml.ConsoleData;
import com.pelviza.xstudio.app.models.console.xml.ConsolePacket;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.ConsolesPreferencesManager;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.AutoScrollableNodeThread;
import com.pelviza.xstudio.app.utils.DateUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import javax.xml.bind.JAXB;

/**
 * Application Console controller class.
 *
 */
public class ConsoleControlController extends AbstractNavigationPageController
		implements XBeePacketReceiveListener, XBeePacketSendListener, XBeeRawReceiveListener, XBeeRawSendListener {

	// Constants.
	private static final String PROCESS_ID_CONSOLE = "CONSOLE";

	/**
	 * FXML resources loaded at runtime by the configure methods and the dialogs; each one is
	 * resolved relative to this class, with the app resource bundle attached to the loader.
	 */
	private static final String FXML_CONSOLE_WEBVIEW = "/com/pelviza/xstudio/app/view/device/console/ConsoleWebViewLayout.fxml";
	public static final String FXML_PACKETS_VIEWER = "/com/pelviza/xstudio/app/view/device/console/XBeePacketsViewer.fxml";
	private static final String FXML_CONSOLE_LINES_LAYOUT = "/com/pelviza/xstudio/app/view/device/console/ConsoleLinesLayout.fxml";
	private static final String FXML_CONSOLE_INFO_LAYOUT = "/com/pelviza/xstudio/app/view/device/console/ConsoleInfoLayout.fxml";
	private static final String FXML_ADD_PACKET = "/com/pelviza/xstudio/app/view/device/console/AddPacketLayout.fxml";
	private static final String FXML_SEND_INTERVAL = "/com/pelviza/xstudio/app/view/device/console/SendIntervalLayout.fxml";

	public static final String STYLE_HIDE_SPLITTER = "hide-splitter";

	/**
	 * Number of oldest entries dropped in one pass when the entries map grows past the preference
	 * limit; with a limit of 5000, reaching 5001 entries removes the first 1000 and leaves 4001.
	 */
	private static final int MAX_ENTRIES_TO_REMOVE = 1000;
	/**
	 * Upper bound on the entries handed to the web view in one call, so a long backlog is rendered
	 * in chunks; 60 queued entries go out as batches of 25, 25 and 10.
	 */
	private static final int MAX_ELEMENTS_TO_SHOW_AT_ONCE = 25;

	/**
	 * These minimum sizes are applied only after a show animation ends, so the divider can slide
	 * to its target first; hiding the packets viewer resets its minimum width to 0 straight away.
	 */
	private static final int MIN_WIDTH_PACKETS_VIEWER = 200;
	private static final int MIN_HEIGHT_SEND_DATA_PANE = 200;
	private static final int MIN_HEIGHT_SEND_DATA_PANE_COLLAPSED = 27;

	/**
	 * Filler text that the fill-data test action queues 500 times as sent raw data.
	 */
	private static final String TEXT_LOREM_IPSUM = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Pellentesque quis eros at leo varius facilisis. Sed semper justo quis elit porta vulputate. Mauris tempus erat bibendum laoreet ultricies. Vivamus tincidunt porta nisl, imperdiet convallis purus pellentesque a. Phasellus sed elementum urna, sit amet lacinia massa. Nulla id sem et ligula consectetur iaculis vitae nec lorem.\n\nEtiam id nisl ante. In elementum augue at leo venenatis sollicitudin. Nullam volutpat tincidunt dolor, non iaculis arcu egestas et. Vestibulum a urna nec purus gravida mollis. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. Aenean luctus tempor nisl. Mauris tortor velit, consectetur quis ultricies eu, semper sit amet ligula. Sed fermentum mattis augue. Cras finibus lectus eget enim luctus, vitae finibus arcu consequat. Pellentesque sed facilisis urna, et viverra sem.\n\n";

	// Column width factors.
	private static final int COLUMN_WIDTH_SELECTION = 5;
	/**
	 * Together with the selection factor of 5, these factors add up to 100, each one a percentage
	 * of the table width used as a column's maximum width; a 600-pixel table caps the HEX column
	 * at 210 pixels.
	 */
	private static final int COLUMN_WIDTH_NAME = 10;
	private static final int COLUMN_WIDTH_TYPE = 15;
	private static final int COLUMN_WIDTH_HEX = 35;
	private static final int COLUMN_WIDTH_ASCII = 35;

	/**
	 * Clipboard format under which a dragged row carries its Integer index from drag detection to
	 * the drop handler.
	 */
	private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");

	// CSS style classes.
	private static final String STYLE_DATA_PACKET_CELL = "data-packet-cell";
	/**
	 * Row style classes swapped during drag and drop: the up or down variant marks the row
	 * currently hovered as drop target, and the plain class is put back when the drag leaves that
	 * row.
	 */
	private static final String STYLE_DATA_PACKET_CELL_UP = "data-packet-cell-up";
	private static final String STYLE_DATA_PACKET_CELL_DOWN = "data-packet-cell-down";

	private static final String EXTENSION_XML = "*.xml";

	/**
	 * File name suggested when saving the packet list; the %s is filled with the current date and
	 * time from DateUtils.
	 */
	private static final String DEFAULT_NAME_PACKET_LIST = "packets_list_%s.xml";

	/**
	 * Ctrl+V is caught in handleKeyPressed so clipboard text is sent to the module as raw bytes
	 * instead of being typed key by key.
	 */
	private static final KeyCombination KEY_COMBO_CTL_V = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);

	// Variables.
	@FXML
	private GridPane consolePane;

	@FXML
	private SplitPane consoleLogSplitPane;
	@FXML
	private SplitPane consoleSplitPane;
	@FXML
	private GridPane packetsViewerPane;
	@FXML
	private AnchorPane consoleWebContainerPane;
	@FXML
	private ScrollPane packetsViewerContainerPane;
	@FXML
	private Pane consoleWebDisablePane;
	@FXML
	private StackPane consoleWebLoadingPane;

	@FXML
	private GridPane consoleToolbarPane;
	@FXML
	private ToggleButton connectButton;
	@FXML
	private GridPane consoleLogToolbarPane;
	@FXML
	private Button loadSessionButton;
	@FXML
	private Button saveSessionButton;
	@FXML
	private Button clearConsoleButton;
	@FXML
	private ToggleButton lockScrollButton;
	@FXML
	private GridPane packetsViewerToolbarPane;
	@FXML
	private ToggleButton togglePacketsViewerButton;

	@FXML
	private GridPane sendDataPane;
	@FXML
	private Tooltip toggleSendDataTooltip;
	@FXML
	private ImageView sendDataImageView;
	@FXML
	private HBox sendDataToolbarBox;
	@FXML
	private TableView<ConsoleDataPacket> dataPacketsTableView;
	@FXML
	private TableColumn<ConsoleDataPacket, Boolean> packetSelectionColumn;
	@FXML
	private TableColumn<ConsoleDataPacket, String> packetNameColumn;
	@FXML
	private TableColumn<ConsoleDataPacket, String> packetTypeColumn;
	@FXML
	private TableColumn<ConsoleDataPacket, String> packetHEXColumn;
	@FXML
	private TableColumn<ConsoleDataPacket, String> packetASCIIColumn;

	@FXML
	private Button addPacketButton;
	@FXML
	private Button removePacketButton;
	@FXML
	private Button editPacketButton;
	@FXML
	private Button loadPacketsButton;
	@FXML
	private Button savePacketsButton;
	@FXML
	private Button clearPacketsButton;
	@FXML
	private Button configureIntervalButton;
	@FXML
	private Button sendDataPacketButton;
	@FXML
	private Button sendSequenceButton;

	@FXML
	private HBox sendDataTestBox;
	@FXML
	private Button sendPacketButton;
	@FXML
	private Button fillPacketsButton;
	@FXML
	private Button fillDataButton;

	/**
	 * Module behind the selected device. It is assigned in executePostInitActions and used by
	 * every send and listener registration, so it stays null until that has run.
	 */
	private XBeeDevice xbeeDevice;

	/**
	 * All console entries keyed by ID in insertion order, which lets removeDataEntries drop the
	 * oldest by walking from the front. Listener callbacks, the display thread, workers and the UI
	 * all use it; writes from addDataEntry, removeDataEntries and clearConsole hold
	 * manageEntriesLock.
	 */
	private LinkedHashMap<Long, ConsoleDataEntry> consoleDataEntries = new LinkedHashMap<>();
	/**
	 * Entries waiting to be shown in the web view; the display thread and loadSession pop from its
	 * head in batches, so entries appear in the order they were added.
	 */
	private LinkedBlockingDeque<ConsoleDataEntry> entriesToDisplayQueue = new LinkedBlockingDeque<>();

	/**
	 * Background loop created on each connect; it runs while connectedProperty is true and ends by
	 * itself after a disconnect.
	 */
	private Thread displayDataThread;

	/**
	 * Controllers of the sub-views loaded by the configure methods on the FX thread after
	 * initialize; a controller stays null if its FXML fails to load, which is why some callers
	 * check for null.
	 */
	private ConsoleWebViewController consoleWebViewController;
	private XBeePacketsViewerController xbeePacketsViewerController;
	private ConsoleLinesController consoleLinesController;
	private ConsoleInfoController consoleInfoController;

	/**
	 * Node hosting the console output; focusConsole requests focus on it, so it must be loaded
	 * before any focus call runs.
	 */
	private WebView consoleWebView;

	/**
	 * Last issued entry ID; starting at -1 makes the first ID handed out by getNextID equal to 0.
	 */
	private long dataEntryID = -1;

	/**
	 * Guards consoleDataEntries and keeps an entry's put and its enqueue together in addDataEntry,
	 * so both structures see entries in the same order.
	 */
	private Object manageEntriesLock = new Object();

	/**
	 * The extractor makes the list report a change whenever a packet's selected property flips;
	 * that is what lets checkedDataPackets and the size binding on the send-sequence button update
	 * when a checkbox is ticked.
	 */
	private ObservableList<ConsoleDataPacket> consoleDataPackets = FXCollections.observableArrayList(
			packet -> new Observable[] {packet.selectedProperty()});

	/**
	 * Live view of the ticked packets; handleSendSequence copies it into a plain list when a
	 * sequence starts.
	 */
	private FilteredList<ConsoleDataPacket> checkedDataPackets = new FilteredList<>(consoleDataPackets,
			packet -> packet.isSelected());

	/**
	 * Thread scrolling the packet table while a drag hovers near its top or bottom edge; null when
	 * no scrolling is active, and a new one is only created while it is null.
	 */
	private AutoScrollableNodeThread autoScrollThread = null;

	/**
	 * Index of the row a drag started from; the row handlers compare it with their own index so a
	 * row does not accept a drop of itself. It is -1 before any drag.
	 */
	private int sourceIndex = -1;
	/**
	 * Counter passed to the add-packet dialog and advanced after an add when the dialog asks for
	 * it.
	 */
	private int sendDataPacketsIndex = 0;

	/**
	 * True while a periodic sequence runs; bound into the disabled state of most send-pane
	 * controls and watched to relabel the sequence button between send and stop.
	 */
	private BooleanProperty sendingProperty = new SimpleBooleanProperty(false);
	/**
	 * Mirrors the connection state; isConnected reads it, the display thread loops on it, and
	 * session loading and the context menu send item bind to it.
	 */
	private BooleanProperty connectedProperty = new SimpleBooleanProperty(false);

	/**
	 * Repeat period, repeat count and loop flag for sequences; replaced by the interval dialog and
	 * by loaded packet lists, and written out when a packet list is saved.
	 */
	private SendIntervalConfiguration sendIntervalConfiguration = SendIntervalConfiguration.getDefault();

	private PeriodicDataWriter periodicDataWriter;

	/**
	 * CSS pseudo-class switched on a table row while its packet is being sent.
	 */
	private PseudoClass packetSending = PseudoClass.getPseudoClass("sending");

	/**
	 * Tracks whether the send-data pane is open; handleToggleSendDataPane flips it and uses it to
	 * pick the direction.
	 */
	private boolean isSendDataExpanded;

	/**
	 * Makes the bounds listener hide the packets viewer and send-data pane only on the first
	 * bounds change of the console split pane.
	 */
	private boolean initialized = false;
	/**
	 * True after a session file has been loaded into the console; connecting then asks before
	 * clearing it, and clearConsole resets it.
	 */
	private boolean sessionLoaded = false;

	/**
	 * Right-click menu shared by all packet rows, built once in initialize and shown by
	 * DataPacketRow.
	 */
	private ContextMenu contextMenu;

	/**
	 * Read once in the constructor; on Linux an ENTER press without Ctrl is also handled in
	 * handleKeyPressed.
	 */
	private boolean isLinux = false;

	/**
	 * Encoding for typed characters and line endings. ISO-8859-1 maps each char up to 0xFF to a
	 * single byte; the platform default is used when that charset is not supported.
	 */
	private Charset charset = null;

	/**
	 * Constructor.
	 */
	public ConsoleControlController() {
		isLinux = XStudioAddon.isLinux();
		try {
			charset = Charset.forName("ISO-8859-1");
		} catch (UnsupportedCharsetException e) {
			charset = Charset.defaultCharset();
		}
	}

	/**
	 * Initializes the controller class. This method is automatically called after
	 * the FXML file has been loaded.
	 */
	@FXML
	private void initialize() {
		// The sub-views are loaded and the table is set up in a later FX pulse through runLater,
		// so the code below in initialize must not use the sub-controllers or consoleWebView yet.
		Platform.runLater(() -> {
			configureConsoleWebView();
			configurePacketsViewer();
			configureConsoleLinesControl();
			configureConsoleInfoControl();
			configureSendDataTable();
		});
		// The console starts disconnected: the loading overlay is hidden and the disable pane
		// covers the console output.
		setLoadingConsoleVisible(false);
		enableConsoleControls(false);
		isSendDataExpanded = false;

		// Buttons.
		addPacketButton.disableProperty().bind(sendingProperty);
		// Remove and edit need a selected row. The selectionModelProperty().isNotNull() part keeps
		// the binding meaningful when the table has no selection model; in that case only
		// sendingProperty disables them.
		removePacketButton.disableProperty().bind(sendingProperty
				.or(dataPacketsTableView.selectionModelProperty().isNotNull()
						.and(dataPacketsTableView.getSelectionModel().selectedItemProperty().isNull())));
		editPacketButton.disableProperty().bind(sendingProperty
				.or(dataPacketsTableView.selectionModelProperty().isNotNull()
						.and(dataPacketsTableView.getSelectionModel().selectedItemProperty().isNull())));
		loadPacketsButton.disableProperty().bind(sendingProperty);
		// Save and clear are disabled while a sequence runs or when the packet list is empty.
		savePacketsButton.disableProperty().bind(sendingProperty
				.or(dataPacketsTableView.selectionModelProperty().isNotNull()
						.and(Bindings.size(consoleDataPackets).isEqualTo(0))));
		clearPacketsButton.disableProperty().bind(sendingProperty
				.or(dataPacketsTableView.selectionModelProperty().isNotNull()
						.and(Bindings.size(consoleDataPackets).isEqualTo(0))));

		// While a sequence runs the whole table is disabled, so rows cannot be edited, reordered
		// or re-ticked in the middle of a run.
		dataPacketsTableView.editableProperty().bind(sendingProperty.not());
		dataPacketsTableView.disableProperty().bind(sendingProperty);

		configureIntervalButton.disableProperty().bind(sendingProperty);
		// Sending a single packet needs a connection, no running sequence and a selected row.
		sendDataPacketButton.disableProperty().bind(connectButton.selectedProperty().not().or(sendingProperty)
				.or(dataPacketsTableView.selectionModelProperty().isNotNull()
						.and(dataPacketsTableView.getSelectionModel().selectedItemProperty().isNull())));
		// The sequence button is not bound to sendingProperty, because while sending it acts as
		// the stop button; it needs a connection and at least one ticked packet.
		sendSequenceButton.disableProperty().bind(connectButton.selectedProperty().not()
				.or(Bindings.size(checkedDataPackets).isEqualTo(0)));

		// runLater keeps the label change on the FX thread, whichever thread calls setSending.
		sendingProperty.addListener((observable, oldValue, newValue) -> {
			if (newValue.booleanValue()) {
				Platform.runLater(() -> {
					sendSequenceButton
							.setText(XStudioAddon.getBundle().getString("console" + ".send.stop_sequence"));
				});
			} else {
				Platform.runLater(() -> {
					sendSequenceButton
							.setText(XStudioAddon.getBundle().getString("console" + ".send.send_sequence"));
				});
			}
		});

		// Hiding the side panes waits for the first bounds change of the split pane instead of
		// running directly in initialize; the initialized flag limits this to once, and later
		// bounds changes do nothing.
		consoleSplitPane.boundsInParentProperty().addListener((observable, oldBounds, newBounds) -> {
			if (!initialized) {
				// Initially hide packets viewer and send data pane.
				setPacketsViewerPaneVisible(false, false);
				setSendDataPaneVisible(false, false);
				initialized = true;
			}
		});

		// A session can only be loaded while the console is disconnected.
		loadSessionButton.disableProperty().bind(connectedProperty);

		// Context menu.
		contextMenu = new ContextMenu();
		// Only the send item has a disabled binding; each item hides the menu and then runs the
		// same handler as the matching toolbar button.
		MenuItem sendItem = new MenuItem(XStudioAddon.getBundle().getString("general" + ".send"));
		sendItem.disableProperty().bind(connectedProperty.not());
		sendItem.setOnAction(event -> {
			contextMenu.hide();
			handleSendSelectedDataPacket();
		});
		MenuItem editItem = new MenuItem(XStudioAddon.getBundle().getString("general" + ".edit"));
		editItem.setOnAction(event -> {
			contextMenu.hide();
			handleEditDataPacket();
		});
		MenuItem deleteItem = new MenuItem(XStudioAddon.getBundle().getString("general" + ".remove"));
		deleteItem.setOnAction(event -> {
			contextMenu.hide();
			handleRemoveDataPacket();
		});
		contextMenu.getItems().addAll(sendItem, new SeparatorMenuItem(), editItem, deleteItem);
	}

	/**
	 * Test action: sends an AT command packet for parameter NI with frame ID 1 and no parameter
	 * value, then focuses the console. Send errors are logged and shown in an error popup.
	 */
	@FXML
	private void handleSendPacketButtonPressed() {
		ATCommandPacket packet = new ATCommandPacket(1, "NI", null);
		try {
			xbeeDevice.sendXBeePacketAsync(packet);
			focusConsole();
		} catch (InvalidModeException | XBeeException e) {
			e.printStackTrace();
			AppLogger.logError(e.getMessage());
			TabPopup.openError(XStudioAddon.getBundle().getString("console.error.send.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("console.error.send.description"),
							e.getMessage()),
					tabController);
		}
	}

	/**
	 * Test action: on a new thread, records 10000 copies of the same AT command packet as sent
	 * entries through addDataEntry, reading the module mode for each, then focuses the console on
	 * the FX thread.
	 */
	@FXML
	private void handleFillPacketsButtonPressed() {
		ATCommandPacket dummyPacket = new ATCommandPacket(1, "NI", null);
		new Thread() {

			@Override
			public void run() {
				for (int i = 0; i < 10000; i++) {
					addDataEntry(new ConsoleDataEntry(getNextID(), dummyPacket, null,
							false, ((LocalXBeeModule) device).getXBeeDevice().getMode()));
				}
				Platform.runLater(() -> focusConsole());
			}
		}.start();
	}

	/**
	 * Test action: queues 500 sent raw entries of the filler text straight onto the display queue,
	 * skipping consoleDataEntries, so they are shown but are not stored, saved or counted against
	 * the entries limit.
	 */
	@FXML
	private void handleFillDataButtonPressed() {
		new Thread() {

			@Override
			public void run() {
				for (int i = 0; i < 500; i++) {
					entriesToDisplayQueue.add(new ConsoleDataEntry(getNextID(), null, TEXT_LOREM_IPSUM.getBytes(),
							false, ((LocalXBeeModule) device).getXBeeDevice().getMode()));
				}
				Platform.runLater(() -> focusConsole());
			}
		}.start();
	}

	@FXML
	public void handleKeyTyped(KeyEvent event) {
		// Keys are ignored while disconnected, so nothing is sent or shown.
		if (!isConnected()) {
			return;
		}
		try {
			// Only the first char of the typed text is used; Integer.valueOf widens the char to
			// its numeric value, so typing 'A' gives 0x41.
			int value = Integer.valueOf(event.getCharacter().charAt(0));
			// Ignore control characters except CR and LF.
			if ((value < 0x20 || value == 0x7F) && value != LineEnding.CR.getValue().charAt(0)
					&& value != LineEnding.LF.getValue().charAt(0)) {
				return;
			}

			// CR without Ctrl sends the line ending chosen in preferences; CR with Ctrl and LF
			// take the other branch and send the character itself as one byte.
			if (value == LineEnding.CR.getValue().charAt(0) && !event.isControlDown()) {
				handleENTERKeyEvent();
			} else {
				// The char is encoded with the console charset, so with ISO-8859-1 a typed 'é'
				// goes out as the single byte 0xE9.
				xbeeDevice.sendRawDataAsync(charset.encode(CharBuffer.wrap(new char[] { event.getCharacter().charAt(0) })).array());
			}
		} catch (InvalidModeException | XBeeException e) {
			e.printStackTrace();
			AppLogger.logError(e.getMessage());
			TabPopup.openError(XStudioAddon.getBundle().getString("console.error.send.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("console.error.send.description"),
							e.getMessage()),
					tabController);
		}

	}

	@FXML
	public void handleKeyPressed(KeyEvent event) {
		// Ctrl+V sends the clipboard string as raw bytes through sendRawData; getBytes encodes it
		// with the platform default charset. On Linux an ENTER press without Ctrl sends the line
		// ending from here.
		if (KEY_COMBO_CTL_V.match(event)) {
			final Clipboard clipboard = Clipboard.getSystemClipboard();
			if (clipboard.hasString()) {
				sendRawData(clipboard.getString().getBytes());
			}
		} else if (isLinux && KeyCode.ENTER.equals(event.getCode()) && !event.isControlDown()) {
			try {
				handleENTERKeyEvent();
			} catch (InvalidModeException | XBeeException e) {
				e.printStackTrace();
				AppLogger.logError(e.getMessage());
				TabPopup.openError(XStudioAddon.getBundle().getString("console.error.send.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("console.error.send.description"),
								e.getMessage()),
						tabController);
			}
		}
	}

	/**
	 * Toggles the device connection.
	 */
	@FXML
	private void toggleConnection() {
		// Both branches keep the toggle, its tooltip, the listeners, line monitoring, the port
		// busy flag and connectedProperty in step; the process ID ties this connection to the
		// console in the shared manager.
		XBeeConnectionsManager xbeeConnectionsManager = XBeeAddon.getXBeeConnectionsManager();
		if (isConnected()) {
			// Disconnect the device.
			xbeeConnectionsManager.disconnectDevice(xbeeDevice, PROCESS_ID_CONSOLE);
			// All four listener registrations are undone so no further entries arrive after the
			// disconnect.
			xbeeDevice.removeRawSendListener(this);
			xbeeDevice.removeRawReceiveListener(this);
			xbeeDevice.removePacketSendListener(this);
			xbeeDevice.removePacketReceiveListener(this);
			connectButton.setSelected(false);
			connectButton.getTooltip()
					.setText(XStudioAddon.getBundle().getString("console" + ".toolbar.connect.tooltip"));
			enableConsoleControls(false);
			if (consoleLinesController != null) {
				consoleLinesController.stopMonitoringLines();
			}
			setPortBusy(getSerialPortFromDevice(device), false);
			// Clearing connectedProperty ends the display thread's loop and re-enables session
			// loading.
			connectedProperty.set(false);
		} else {
			// Connect the device.
			if (!canStartProcess(device)) {
				// The toggle has already flipped when clicked, so it is reset when the process may
				// not start.
				connectButton.setSelected(false);
				return;
			}
			// A loaded session is on screen, so connecting first asks to discard it; any answer
			// other than YES resets the toggle and stays disconnected, while YES clears the
			// console without a second question.
			if (sessionLoaded) {
				TabPopupButtonType result = TabPopup.openQuestion(
						XStudioAddon.getBundle().getString("console.session.load.connect.title"),
						XStudioAddon.getBundle().getString("console.session.load.connect.description"),
						tabController);
				if (result != TabPopupButtonType.YES) {
					connectButton.setSelected(false);
					return;
				}
				sessionLoaded = false;
				clearConsole(true);
			}
			// Saving is re-enabled here because loading a session disables the save button.
			saveSessionButton.setDisable(false);
			// If connecting fails, only the toggle is reset and an error is shown; no listeners
			// have been added yet at that point.
			try {
				xbeeConnectionsManager.connectDevice(xbeeDevice, PROCESS_ID_CONSOLE);
			} catch (XBeeException e) {
				connectButton.setSelected(false);
				AppLogger.logError(e.getMessage(), e);
				TabPopup.openError(XStudioAddon.getBundle().getString("console.error.connect.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("console.error.connect.description"),
								e.getMessage()),
						tabController);
				return;
			}
			// Listeners are added only after the connection has succeeded.
			xbeeDevice.addRawSendListener(this);
			xbeeDevice.addRawReceiveListener(this);
			xbeeDevice.addPacketSendListener(this);
			xbeeDevice.addPacketReceiveListener(this);
			connectButton.setSelected(true);
			connectButton.getTooltip()
					.setText(XStudioAddon.getBundle().getString("console" + ".toolbar.disconnect.tooltip"));
			if (consoleLinesController != null) {
				consoleLinesController.startMonitoringLines();
			}
			// connectedProperty must be true before startDisplayingData, because the display
			// thread's loop checks it and would exit at once otherwise.
			connectedProperty.set(true);
			startDisplayingData();
			enableConsoleControls(true);
			setPortBusy(getSerialPortFromDevice(device), true);
			focusConsole();
		}
	}

	/**
	 * Toggles the console lock scrolling state.
	 */
	@FXML
	public void toggleLockScrollLock() {
		// Only the tooltip changes here; the display thread reads the button's selected state
		// directly to decide whether to scroll to the bottom.
		if (lockScrollButton.isSelected()) {
			lockScrollButton.getTooltip()
					.setText(XStudioAddon.getBundle().getString("console.log.toolbar.unlock" + ".tooltip"));
		} else {
			lockScrollButton.getTooltip()
					.setText(XStudioAddon.getBundle().getString("console.log.toolbar.lock" + ".tooltip"));
		}
	}

	/**
	 * Fires the toggle, which selects it and runs its action handler, only when it is not selected
	 * yet; a second call while connected does nothing.
	 */
	public void connect() {
		if (!connectButton.isSelected()) {
			connectButton.fire();
		}
	}

	public boolean isConnected() {
		return connectedProperty.get();
	}

	@Override
	public void dataReceived(byte[] data) {
		// Raw callbacks record the bytes as an entry without a packet; the boolean marks the
		// direction, true here and false in dataSent, and the module's current mode is stored with
		// the entry.
		addDataEntry(new ConsoleDataEntry(getNextID(), null, data, true,
				((LocalXBeeModule) device).getXBeeDevice().getMode()));
	}

	@Override
	public void dataSent(byte[] data) {
		addDataEntry(new ConsoleDataEntry(getNextID(), null, data, false,
				((LocalXBeeModule) device).getXBeeDevice().getMode()));
	}

	@Override
	public void packetReceived(XBeePacket packet) {
		// Invalid packets are added as raw data.
		ConsoleDataEntry packetEntry = null;
		// InvalidPacket is tested before XBeeAPIPacket, so that order decides which branch an
		// invalid packet takes; packets of any other type produce no entry.
		if (packet instanceof InvalidPacket) {
			packetEntry = new ConsoleDataEntry(getNextID(), null, packet.getPacketData(),
					true, ((LocalXBeeModule) device).getXBeeDevice().getMode());
		} else if (packet instanceof XBeeAPIPacket) {
			packetEntry = new ConsoleDataEntry(getNextID(), (XBeeAPIPacket) packet, null, true,
					((LocalXBeeModule) device).getXBeeDevice().getMode());
		} else
			return;
		addDataEntry(packetEntry);
	}

	@Override
	public void packetSent(XBeePacket packet) {
		// Invalid packets are added as raw data.
		ConsoleDataEntry packetEntry = null;
		// Same split as packetReceived, with the direction flag set to false for outgoing packets.
		if (packet instanceof InvalidPacket) {
			packetEntry = new ConsoleDataEntry(getNextID(), null, packet.getPacketData(),
					false, ((LocalXBeeModule) device).getXBeeDevice().getMode());
		} else if (packet instanceof XBeeAPIPacket) {
			packetEntry = new ConsoleDataEntry(getNextID(), (XBeeAPIPacket) packet, null, false,
					((LocalXBeeModule) device).getXBeeDevice().getMode());
		} else
			return;
		addDataEntry(packetEntry);
	}

	/**
	 * Adds a data entry to the console entries and queues it to be displayed in
	 * the console web view.
	 * 
	 * @param dataEntry The data entry to add.
	 */
	public void addDataEntry(final ConsoleDataEntry dataEntry) {
		// Called from listener and test threads; because the put happens before the enqueue inside
		// the lock, an entry is in the map by the time the display thread can pop it.
		synchronized (manageEntriesLock) {
			consoleDataEntries.put(dataEntry.getID(), dataEntry);
			entriesToDisplayQueue.add(dataEntry);
		}
	}

	/**
	 * Shows the packet details in the XBee packets viewer.
	 * 
	 * @param entryId ID of the entry to show the details.
	 */
	public void showPacketDetails(Long entryId) {
		// The ID is looked up in the entries map, so an entry already trimmed shows nothing, and a
		// raw entry has no packet and leaves the viewer as it is. The viewer pane is opened in
		// every case.
		if (xbeePacketsViewerController != null && consoleDataEntries.get(entryId) != null) {
			XBeePacket packet = consoleDataEntries.get(entryId).getXBeePacket();
			if (packet != null) {
				xbeePacketsViewerController.setXBeePacket(packet, xbeeDevice.getMode());
			}
		}
		// Display packet viewer if hidden.
		if (!togglePacketsViewerButton.isSelected()) {
			setPacketsViewerPaneVisible(true, true);
		}
	}

	/**
	 * Focus the console WebView.
	 */
	@FXML
	public void focusConsole() {
		consoleWebView.requestFocus();
	}

	/**
	 * Sets the send data process running.
	 * 
	 * <p>
	 * It will disable the send data pane controls since the process is running.
	 * </p>
	 * 
	 * @param running {@code true} if sending process is running, {@code false} if
	 *                not.
	 */
	public void setSending(boolean running) {
		sendingProperty.set(running);
	}

	/**
	 * Returns the next available data entry ID.
	 * 
	 * @return The next available data entry ID.
	 * 
	 * @see #dataEntryID
	 */
	private synchronized long getNextID() {
		// IDs rise by one per call and wrap to 0 after Long.MAX_VALUE; synchronization makes calls
		// from different threads receive different IDs.
		if (dataEntryID == Long.MAX_VALUE)
			dataEntryID = 0;
		else
			dataEntryID++;
		return dataEntryID;
	}

	/**
	 * Configures the Console Web View.
	 * 
	 * <p>
	 * The console is displayed anchored in all four directions.
	 * </p>
	 */
	private void configureConsoleWebView() {
		// Loads the web view, links its controller back to this one, and anchors it at 0 on all
		// four sides so it fills the container; a load failure is only logged, leaving
		// consoleWebView null.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONSOLE_WEBVIEW));
		loader.setResources(XStudioAddon.getBundle());
		try {
			consoleWebView = (WebView) loader.load();
			consoleWebViewController = (ConsoleWebViewController) loader.getController();
			consoleWebViewController.setConsoleControlController(this);
			consoleWebContainerPane.getChildren().add(consoleWebView);
			AnchorPane.setBottomAnchor(consoleWebView, 0.0d);
			AnchorPane.setTopAnchor(consoleWebView, 0.0d);
			AnchorPane.setLeftAnchor(consoleWebView, 0.0d);
			AnchorPane.setRightAnchor(consoleWebView, 0.0d);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	/**
	 * Configures the XBee Packets viewer view.
	 */
	private void configurePacketsViewer() {
		// A load failure leaves xbeePacketsViewerController null, which showPacketDetails checks
		// for.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_PACKETS_VIEWER));
		loader.setResources(XStudioAddon.getBundle());
		try {
			GridPane content = (GridPane) loader.load();
			xbeePacketsViewerController = (XBeePacketsViewerController) loader.getController();
			packetsViewerContainerPane.setContent(content);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	/**
	 * Configures the Console Lines control view.
	 */
	private void configureConsoleLinesControl() {
		// The lines control goes into column 1, row 0 of the console toolbar grid.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONSOLE_LINES_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());
		try {
			GridPane content = (GridPane) loader.load();
			consoleLinesController = (ConsoleLinesController) loader.getController();
			consoleToolbarPane.add(content, 1, 0);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	/**
	 * Configures the Console Info control view.
	 */
	private void configureConsoleInfoControl() {
		// The info control goes into column 2 of the same toolbar row, next to the lines control.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONSOLE_INFO_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Node content = (Node) loader.load();
			consoleInfoController = (ConsoleInfoController) loader.getController();
			consoleToolbarPane.add(content, 2, 0);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	/**
	 * Configures the send data table view.
	 */
	private void configureSendDataTable() {
		// Set column maximum widths according to the table view width.
		packetSelectionColumn.maxWidthProperty().bind(dataPacketsTableView.widthProperty().multiply(COLUMN_WIDTH_SELECTION / 100.0));
		packetNameColumn.maxWidthProperty().bind(dataPacketsTableView.widthProperty().multiply(COLUMN_WIDTH_NAME / 100.0));
		packetTypeColumn.maxWidthProperty().bind(dataPacketsTableView.widthProperty().multiply(COLUMN_WIDTH_TYPE / 100.0));
		packetHEXColumn.maxWidthProperty().bind(dataPacketsTableView.widthProperty().multiply(COLUMN_WIDTH_HEX / 100.0));
		packetASCIIColumn.maxWidthProperty().bind(dataPacketsTableView.widthProperty().multiply(COLUMN_WIDTH_ASCII / 100.0));

		// Cells are bound to the packet's own properties, so changes to those properties show in
		// the row without refreshing the table.
		packetNameColumn.setCellValueFactory(features -> {
			return features.getValue().nameProperty();
		});
		packetTypeColumn.setCellValueFactory(features -> {
			return features.getValue().typeProperty();
		});
		packetHEXColumn.setCellValueFactory(features -> {
			return features.getValue().hexProperty();
		});
		packetASCIIColumn.setCellValueFactory(features -> {
			return features.getValue().asciiProperty();
		});
		configureSelectionColumnDisplay();

		dataPacketsTableView
				.setPlaceholder(new Label(XStudioAddon.getBundle().getString("console.send.table.empty")));
		// Single selection matches the row drag handler, which only starts a drag when exactly one
		// item is selected.
		dataPacketsTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// Rows supply drag-and-drop reordering, the context menu and the sending style.
		dataPacketsTableView.setRowFactory(view -> new DataPacketRow());
		dataPacketsTableView.setItems(consoleDataPackets);

		// Leaving the table stops any running auto-scroll so the thread does not keep scrolling
		// after the drag has left.
		dataPacketsTableView.addEventFilter(DragEvent.DRAG_EXITED, event -> {
			if (autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});
		dataPacketsTableView.addEventFilter(DragEvent.DRAG_OVER, event -> {
			// A 50-pixel band at each edge starts scrolling: in a 400-pixel table starting at 0, y
			// below 50 scrolls up, y above 350 scrolls down, and anywhere in between stops it. A
			// thread is created only when none runs, so moving within a band does not start more.
			double handle = 50;
			double y = event.getY();
			Bounds bounds = dataPacketsTableView.getLayoutBounds();
			double minY = bounds.getMinY() + handle;
			double maxY = bounds.getMaxY() - handle;
			if (y < minY) {
				if (autoScrollThread == null) {
					autoScrollThread = new AutoScrollableNodeThread(dataPacketsTableView);
					autoScrollThread.scrollUp();
					autoScrollThread.start();
				}
			} else if (y > maxY) {
				if (autoScrollThread == null) {
					autoScrollThread = new AutoScrollableNodeThread(dataPacketsTableView);
					autoScrollThread.scrollDown();
					autoScrollThread.start();
				}
			} else {
				if (autoScrollThread != null) {
					autoScrollThread.stopScrolling();
					autoScrollThread = null;
				}
			}
		});
	}

	/**
	 * Configures the selection column of the data packet list.
	 * 
	 * <p>
	 * Assigns a Boolean property to each cell of the column and adds a listener to
	 * its value change in order to update the selected property of the data packet.
	 * </p>
	 */
	private void configureSelectionColumnDisplay() {
		// Rows get a checkbox cell whose value is the packet's own selected property, so ticking
		// writes straight to the packet and the list extractor then refreshes checkedDataPackets.
		packetSelectionColumn.setCellFactory(column -> {
			return (TableCell<ConsoleDataPacket, Boolean>) new CheckBoxTableCell<ConsoleDataPacket, Boolean>();
		});
		packetSelectionColumn.setCellValueFactory(features -> {
			ConsoleDataPacket packet = features.getValue();
			BooleanProperty packetExProp = packet.selectedProperty();
			packetExProp.addListener((observable, oldValue, newValue) -> {
				packet.setSelected(newValue);
			});

			return (ObservableValue<Boolean>) packetExProp;
		});
	}

	/**
	 * Starts displaying the console data.
	 */
	private void startDisplayingData() {
		// Loop off the FX thread: while entries wait and the web view is not loading, it trims and
		// shows one batch; otherwise it scrolls to the bottom once unless scroll lock is on, then
		// sleeps 50 ms.
		displayDataThread = new Thread(() -> {
			// scrolled makes the scroll to the bottom happen once per idle period rather than
			// every 50 ms; each new batch resets it.
			boolean scrolled = false;
			while (isConnected()) {
				if (!entriesToDisplayQueue.isEmpty() && !consoleWebViewController.isLoading()) {
					scrolled = false;
					// Check if the entries limit has been reached.
					if (consoleDataEntries.size() > ConsolesPreferencesManager.getEntriesLimit()) {
						// One pass removes at most 1000 entries, and it runs again on later
						// batches while the map stays over the limit.
						removeDataEntries(MAX_ENTRIES_TO_REMOVE);
					}

					// Up to 25 entries are popped per batch, in arrival order.
					List<ConsoleDataEntry> dataEntries = new ArrayList<>();
					while (!entriesToDisplayQueue.isEmpty() && dataEntries.size() < MAX_ELEMENTS_TO_SHOW_AT_ONCE) {
						dataEntries.add(entriesToDisplayQueue.pop());
					}
					consoleWebViewController.showConsoleDataEntries(dataEntries);
				} else {
					if (!lockScrollButton.isSelected() && !scrolled) {
						consoleWebViewController.scrollToBottom();
						scrolled = true;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// Do nothing.
					}
				}
			}
			// After the disconnect ends the loop, one last scroll to the bottom runs unless scroll
			// lock is on.
			if (!lockScrollButton.isSelected()) {
				consoleWebViewController.scrollToBottom();
			}
		});
		displayDataThread.start();
	}

	/**
	 * Runs on the load worker thread: it stores every session entry by ID, queues them all and
	 * drains the queue here in batches of 25 with a 10 ms pause between batches. Loading is only
	 * offered while disconnected, so this drain stands in for the display thread's.
	 */
	private void loadSession(ConsoleSession session) {
		for (ConsoleDataEntry dataEntry : session.getDataEntryList()) {
			consoleDataEntries.put(dataEntry.getID(), dataEntry);
		}
		entriesToDisplayQueue.addAll(session.getDataEntryList());
		while (!entriesToDisplayQueue.isEmpty()) {
			List<ConsoleDataEntry> dataEntries = new ArrayList<>();
			while (!entriesToDisplayQueue.isEmpty() && dataEntries.size() < MAX_ELEMENTS_TO_SHOW_AT_ONCE) {
				dataEntries.add(entriesToDisplayQueue.pop());
			}
			consoleWebViewController.showConsoleDataEntries(dataEntries);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Do nothing.
			}
		}
		// The final scroll follows the same scroll-lock rule as the live display.
		if (!lockScrollButton.isSelected()) {
			consoleWebViewController.scrollToBottom();
		}
	}

	/**
	 * Clear all Data Console entries.
	 */
	@FXML
	private void clearConsole() {
		// Toolbar action: clearing asks for confirmation first unless the console is already
		// empty.
		clearConsole(false);
	}

	private void clearConsole(boolean force) {
		// With force the confirmation is skipped; the connect path after a session load and the
		// session load worker use that. The method may run on the FX thread or a worker, so each
		// UI step checks which thread it is on.
		if (!force) {
			// An empty console is still cleared in the web view, and the user is told there was
			// nothing to clear; no question is asked.
			if (consoleDataEntries.isEmpty()) {
				consoleWebViewController.clearConsole();
				Platform.runLater(() -> {
					TabPopup.openInformation(XStudioAddon.getBundle().getString("console" + ".log.clear.question.title"),
							XStudioAddon.getBundle().getString("console" + ".log.clear.info.description"),
							tabController);
				});
				return;
			}

			// Set to true if the user cancels clearing the console.
			AtomicBoolean result = new AtomicBoolean();
			// Off the FX thread the question is posted with runLater and the caller blocks on a
			// zero-permit semaphore until the answer is stored; an interrupt ends the wait early
			// with result still false, so the clear goes ahead.
			if (!Platform.isFxApplicationThread()) {
				Semaphore semaphore = new Semaphore(0);
				Platform.runLater(() -> {
					// Ask for confirmation.
					result.set(TabPopup.openQuestion(
							XStudioAddon.getBundle().getString("console" + ".log.clear.question.title"),
							XStudioAddon.getBundle().getString("console" + ".log.clear.question.description"),
							tabController) != TabPopupButtonType.YES);
					semaphore.release();
				});
				try {
					semaphore.acquire();
				} catch (InterruptedException e) {
					// Do nothing.
				}
			} else {
				// Ask for confirmation.
				result.set(TabPopup.openQuestion(
						XStudioAddon.getBundle().getString("console" + ".log.clear.question.title"),
						XStudioAddon.getBundle().getString("console" + ".log.clear.question.description"),
						tabController) != TabPopupButtonType.YES);
			}
			// result holds true when the answer was anything other than YES.
			if (result.get()) {
				return;
			}
		}
		// Only the stored entries are cleared under the lock; entriesToDisplayQueue is left as it
		// is.
		synchronized (manageEntriesLock) {
			consoleDataEntries.clear();
		}
		consoleWebViewController.clearConsole();
		// An open packets viewer is closed with animation, always on the FX thread.
		if (togglePacketsViewerButton.isSelected()) {
			if (!Platform.isFxApplicationThread()) {
				Platform.runLater(() -> setPacketsViewerPaneVisible(false, true));
			} else {
				setPacketsViewerPaneVisible(false, true);
			}
		}
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> {
				focusConsole();
			});
		} else {
			focusConsole();
		}
		// Clearing also ends the loaded-session state, so connecting no longer asks before
		// clearing.
		sessionLoaded = false;
	}

	// BUTTONS
	/**
	 * Action performed when the close packets viewer button fires an action event.
	 */
	@FXML
	private void handleTogglePacketsViewer() {
		// The toggle's state has already changed when this runs. Unselected means the user closed
		// the viewer, so it is hidden; a press that selected it is reverted, so this button never
		// opens the viewer, which showPacketDetails does.
		if (!togglePacketsViewerButton.isSelected()) {
			setPacketsViewerPaneVisible(false, true);
		} else {
			togglePacketsViewerButton.setSelected(false);
		}
		focusConsole();
	}

	/**
	 * Action performed when the send data pane toggle button fires an action event.
	 */
	@FXML
	private void handleToggleSendDataPane() {
		// isSendDataExpanded, not a button state, picks the direction; the tooltip then offers the
		// opposite action.
		if (!isSendDataExpanded) {
			isSendDataExpanded = true;
			setSendDataPaneVisible(true, true);
			toggleSendDataTooltip
					.setText(XStudioAddon.getBundle().getString("console" + ".send.toolbar.hide" + ".tooltip"));
		} else {
			isSendDataExpanded = false;
			setSendDataPaneVisible(false, true);
			toggleSendDataTooltip
					.setText(XStudioAddon.getBundle().getString("console" + ".send.toolbar.show" + ".tooltip"));
		}
		focusConsole();
	}

	/**
	 * Action performed when the add data packet button fires an action event.
	 */
	@FXML
	private void handleAddDataPacket() {
		showAddDataPacketDialog(null);
	}

	/**
	 * Removes the selected data packet in the data packet table view.
	 */
	@FXML
	private void handleRemoveDataPacket() {
		// Removing the item also drops it from checkedDataPackets, which can disable the sequence
		// button.
		if (dataPacketsTableView.getSelectionModel().getSelectedItem() != null) {
			consoleDataPackets.remove(dataPacketsTableView.getSelectionModel().getSelectedItem());
		}
	}

	/**
	 * Edits the selected data packet in the data packet table view.
	 */
	@FXML
	private void handleEditDataPacket() {
		if (dataPacketsTableView.getSelectionModel().getSelectedItem() != null) {
			showAddDataPacketDialog(dataPacketsTableView.getSelectionModel().getSelectedItem());
		}
	}

	/**
	 * Handles the load data packets action event.
	 */
	@FXML
	private void handleLoadDataPackets() {
		// Choose the packets list file to load.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("console" + ".send.toolbar.load.select"));
		// The chooser starts in the last folder used by any file chooser, and the folder of the
		// chosen file is stored for next time.
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				XStudioAddon.getBundle().getString("console" + ".send.toolbar.load.filter"), EXTENSION_XML));

		final File sourceFile = fileChooser.showOpenDialog(consolePane.getScene().getWindow());
		if (sourceFile == null) {
			// File selection cancelled.
			return;
		}

		GeneralPreferencesManager.setLastFileChooserPath(sourceFile.getParent());

		try {
			// Load the packets from XML.
			ConsoleData consoleData = JAXB.unmarshal(sourceFile, ConsoleData.class);
			// A file with no packets is rejected before anything changes, so the current list and
			// interval settings stay.
			if (consoleData.getPackets().isEmpty()) {
				TabPopup.openError(XStudioAddon.getBundle().getString("console" + ".send.error" + ".load_packets" + ".title"),
						XStudioAddon.getBundle().getString("console" + ".send.error" + ".load_packets" + ".description"),
						tabController);
				return;
			}
			// The interval settings from the file replace the current ones, then the list is
			// rebuilt from the hex payloads, keeping each packet's ticked flag. If an exception is
			// thrown midway through the loop, the list holds only the packets added so far, since
			// it was already cleared.
			sendIntervalConfiguration = new SendIntervalConfiguration(consoleData.getRepeatPeriod(), consoleData.getRepeatTimes(), consoleData.isLoop());
			consoleDataPackets.clear();
			for (ConsolePacket packet : consoleData.getPackets()) {
				ConsoleDataPacket dataPacket = new ConsoleDataPacket(packet.getName(),
						HexUtils.hexStringToByteArray(packet.getPayload()));
				dataPacket.setSelected(packet.isSelected());
				consoleDataPackets.add(dataPacket);
			}
			// Avoid having an item selected.
			dataPacketsTableView.getSelectionModel().clearSelection();

		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e);
			TabPopup.openError(XStudioAddon.getBundle().getString("console" + ".send.error" + ".load_packets" + ".title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("console"
							+ ".send.error" + ".load_packets"
							+ ".description_ex" + ""),
							e.getMessage()),
					tabController);
		}
	}

	/**
	 * Handles the save data packets action event.
	 */
	@FXML
	private void handleSaveDataPackets() {
		// Choose the packets list file to save.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("console" + ".send.toolbar.save.select"));
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		// The suggested name fills the pattern with the current date and time.
		fileChooser.setInitialFileName(String.format(DEFAULT_NAME_PACKET_LIST, DateUtils.getDateAndTimeNow(true)));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				XStudioAddon.getBundle().getString("console" + ".send.toolbar.load.filter"), EXTENSION_XML));
		final File destinationFile = fileChooser.showSaveDialog(consolePane.getScene().getWindow());
		if (destinationFile == null) {
			// File selection cancelled.
			return;
		}
		GeneralPreferencesManager.setLastFileChooserPath(destinationFile.getParent());
		// Save the packets to file.
		ConsoleData consoleData = new ConsoleData(sendIntervalConfiguration.isRepeatEndlessly(), sendIntervalConfiguration.getRepeatTimes(), sendIntervalConfiguration.getSendInterval(),
				consoleDataPackets.stream().map(packet -> new ConsolePacket(packet.getName(),
						packet.getXBeeAPIFrame() != null, packet.isSelected(),
						HexUtils.byteArrayToHexString(packet.getData()))).collect(Collectors.toList()));
		// The data built above stores, per packet, its name, a flag for whether it has an API
		// frame, its ticked state and its data as hex, next to the current interval settings;
		// marshalling failures are logged and shown in a popup.
		try {
			JAXB.marshal(consoleData, destinationFile);
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e);
			TabPopup.openError(XStudioAddon.getBundle().getString("console" + ".send.error" + ".save_packets" + ".title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("console"
							+ ".send.error" + ".save_packets"
							+ ".description" + ""),
							e.getMessage()),
					tabController);
		}
	}

	/**
	 * Handles the clear data packet list action event.
	 */
	@FXML
	private void handleClearDataPackets() {
		consoleDataPackets.clear();
	}

	/**
	 * Sends the selected data packet through the XBee device.
	 */
	@FXML
	private void handleSendSelectedDataPacket() {
		ConsoleDataPacket dataPacket = dataPacketsTableView.getSelectionModel().getSelectedItem();
		if (dataPacket == null)
			return;

		// Marks the packet as sending, which its row shows through the sending pseudo-class.
		dataPacket.setSending(true);
		try {
			// Outside the API modes everything goes out as raw bytes, an API frame as its
			// generated byte array; in API or API-escaped mode a frame is sent as a packet. Plain
			// data is sent raw in every mode, and a packet with neither frame nor data sends
			// nothing.
			if (xbeeDevice.getMode() != XBeeMode.API && xbeeDevice.getMode() != XBeeMode.API_ESCAPE) {
				if (dataPacket.getXBeeAPIFrame() != null) {
					xbeeDevice.sendRawDataAsync(dataPacket.getXBeeAPIFrame().generateByteArray());
				} else if (dataPacket.getData() != null) {
					xbeeDevice.sendRawDataAsync(dataPacket.getData());
				}
			} else if (dataPacket.getXBeeAPIFrame() != null) {
				xbeeDevice.sendXBeePacketAsync(dataPacket.getXBeeAPIFrame());
			} else if (dataPacket.getData() != null) {
				xbeeDevice.sendRawDataAsync(dataPacket.getData());
			}
		} catch (InvalidModeException | XBeeException e) {
			e.printStackTrace();
			AppLogger.logError(e.getMessage());
			TabPopup.openError(XStudioAddon.getBundle().getString("console.error.send.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("console.error.send.description"),
							e.getMessage()),
					tabController);
		}
		Platform.runLater(() -> {
			focusConsole();
		});
	}

	/**
	 * Sends the checked data packet sequence through the XBee device, or stops the
	 * running sequence.
	 */
	@FXML
	private void handleSendSequence() {
		// A press while sending stops the writer. Otherwise a new writer gets a snapshot of the
		// ticked packets, the interval settings and this controller, so later ticks do not change
		// the running sequence.
		if (sendingProperty.get() && periodicDataWriter != null) {
			periodicDataWriter.stopWriting();
			setSending(false);
			return;
		}
		periodicDataWriter = new PeriodicDataWriter(xbeeDevice, checkedDataPackets.stream().collect(Collectors.toList()),
				sendIntervalConfiguration, this);
		// sendingProperty is set before the writer starts, so the send-pane controls are already
		// locked when it begins.
		setSending(true);
		periodicDataWriter.start();
	}

	/**
	 * Handles the configure send interval action event.
	 */
	@FXML
	private void handleConfigureSendInterval() {
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_SEND_INTERVAL));
		loader.setResources(XStudioAddon.getBundle());
		try {
			TabPopup popup = new TabPopup(TabPopupType.CUSTOM, tabController);
			Node content = (Node) loader.load();
			SendIntervalController sendIntervalController = (SendIntervalController) loader.getController();
			Button okButton = new Button(XStudioAddon.getBundle().getString("general" + ".save"));
			// Save stays disabled while the dialog input is invalid; only Save replaces
			// sendIntervalConfiguration, and Cancel keeps the old settings.
			okButton.disableProperty().bind(sendIntervalController.validProperty().not());
			okButton.setOnMouseClicked(event -> {
				popup.close();
				popup.resultProperty().set(TabPopupButtonType.OK);
				sendIntervalConfiguration = sendIntervalController.getIntervalConfiguration();
			});
			Button cancelButton = new Button(TabPopupButtonType.CANCEL.getText());
			cancelButton.setOnMouseClicked(event -> {
				popup.close();
				popup.resultProperty().set(TabPopupButtonType.CANCEL);
			});
			popup.setTitle(XStudioAddon.getBundle().getString("console" + ".sequence"));
			popup.setCustomButtons(new ArrayList<>(Arrays.asList(okButton, cancelButton)));
			popup.setPopupNode(content);

			// The dialog is filled with the current settings before the popup is shown.
			sendIntervalController.setIntervalConfiguration(sendIntervalConfiguration);
			popup.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the save session action event.
	 */
	@FXML
	private void handleSaveSession() {
		// An empty console is not saved; an information popup says so instead.
		if (consoleDataEntries.isEmpty()) {
			TabPopup.openInformation(XStudioAddon.getBundle().getString("console" + ".session.save.empty.title"),
					XStudioAddon.getBundle().getString("console" + ".session.save.empty.description"),
					tabController);
			return;
		}
		// Choose the log file
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("console" + ".log.toolbar.save.select"));
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		// The suggested name is the localized prefix, an underscore, the current date and time,
		// and the .log extension.
		fileChooser.setInitialFileName(String.format("%s_%s%s", XStudioAddon.getBundle().getString("console.session.file_prefix"), DateUtils.getDateAndTimeNow(true), ".log"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				XStudioAddon.getBundle().getString("console" + ".log.toolbar.load.filter"), "*.log"));

		final File destinationFile = fileChooser.showSaveDialog(consolePane.getScene().getWindow());
		if (destinationFile == null) {
			// File selection cancelled.
			return;
		}
		GeneralPreferencesManager.setLastFileChooserPath(destinationFile.getParent());

		// Saving runs on a daemon worker while a progress popup is shown; the success and failure
		// handlers run on the FX thread and close it.
		ProgressPopup progressPopup = new ProgressPopup(tabController, true);
		progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("console" + ".session.save" + ".task" + ""), -1);
		progressPopup.show();
		Task<Void> saveSessionWorker;
		saveSessionWorker = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				// Save all console data entries to log file.
				ConsoleSession consoleSession = new ConsoleSession();
				consoleSession.setTimestamp(new Date().getTime());
				consoleSession.setXBeeDevice(xbeeDevice);
				// The entries are copied under the lock, so entries arriving while connected do
				// not change the list being written.
				synchronized (manageEntriesLock) {
					consoleSession.setDataEntryList(new ArrayList<>(consoleDataEntries.values()));
				}
				consoleSession.setXBeeMode(xbeeDevice.getMode());
				ConsoleSessionManager.saveSession(consoleSession, destinationFile.getAbsolutePath());
				return null;
			}
		};
		saveSessionWorker.setOnSucceeded(event -> {
			// Close the progress dialog.
			progressPopup.close();
		});
		saveSessionWorker.setOnFailed(event -> {
			// Close the progress dialog.
			progressPopup.close();
			// Show error popup.
			TabPopup.openError(XStudioAddon.getBundle().getString("console" + ".session.save.error.title"),
					saveSessionWorker.getException().getMessage(), tabController);
		});
		startTask(saveSessionWorker);
	}

	/**
	 * Asks before replacing a non-empty console, then loads on a daemon worker. On success the
	 * console is marked as a loaded session and saving is disabled, so a later connect asks before
	 * clearing it.
	 */
	@FXML
	private void handleLoadSession() {
		if (!consoleDataEntries.isEmpty()) {
			TabPopupButtonType result = TabPopup.openQuestion(
					XStudioAddon.getBundle().getString("console.session.load.not_empty.title"),
					XStudioAddon.getBundle().getString("console.session.load.not_empty.description"),
					tabController);
			if (result != TabPopupButtonType.YES) {
				return;
			}
		}
		// Choose the session file to load.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("console" + ".log.toolbar.load.select"));
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				XStudioAddon.getBundle().getString("console" + ".log.toolbar.load.filter"), "*.log"));

		final File sourceFile = fileChooser.showOpenDialog(consolePane.getScene().getWindow());
		if (sourceFile == null) {
			// File selection cancelled.
			return;
		}
		GeneralPreferencesManager.setLastFileChooserPath(sourceFile.getParent());

		ProgressPopup progressPopup = new ProgressPopup(tabController, true);
		progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("console" + ".session.load" + ".task"), -1);
		progressPopup.show();
		Task<Void> loadSessionWorker;
		loadSessionWorker = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				// force skips the clear question, which was already asked above; clearConsole
				// posts its UI steps with runLater because this is a worker thread.
				clearConsole(true);

				ConsoleSession session = ConsoleSessionManager.loadSession(sourceFile.getAbsolutePath());
				loadSession(session);

				return null;
			}
		};
		loadSessionWorker.setOnSucceeded(event -> {
			// Close the progress dialog.
			progressPopup.close();
			sessionLoaded = true;
			saveSessionButton.setDisable(true);
		});
		loadSessionWorker.setOnFailed(event -> {
			// Close the progress dialog.
			progressPopup.close();
			// Show error popup.
			TabPopup.openError(XStudioAddon.getBundle().getString("console" + ".session.load.error.title"),
					loadSessionWorker.getException().getMessage(), tabController);
		});
		startTask(loadSessionWorker);
	}

	/**
	 * Only the console-log controls and the test buttons are toggled; the disable pane over the
	 * web view is shown while they are disabled.
	 */
	private void enableConsoleControls(boolean enabled) {
		lockScrollButton.setDisable(!enabled);
		sendPacketButton.setDisable(!enabled);
		fillPacketsButton.setDisable(!enabled);
		fillDataButton.setDisable(!enabled);
		consoleWebDisablePane.setVisible(!enabled);
	}

	/**
	 * Removes older console data entries.
	 * 
	 * @param maxEntriesToRemove Max amount of entries to remove.
	 */
	private void removeDataEntries(int maxEntriesToRemove) {
		// Walks the map from its oldest entry, removing up to the given count, so 1200 entries
		// with a count of 1000 leave the newest 200. IDs are collected under the lock and the web
		// view is told afterwards, outside it.
		List<Long> entriesIDsList = new ArrayList<>();
		synchronized (manageEntriesLock) {
			Iterator<Map.Entry<Long, ConsoleDataEntry>> it = consoleDataEntries.entrySet().iterator();
			while (entriesIDsList.size() < maxEntriesToRemove && it.hasNext()) {
				entriesIDsList.add(it.next().getKey());
				it.remove();
			}
		}
		consoleWebViewController.removeDataEntries(entriesIDsList);
	}

	private void setPacketsViewerPaneVisible(boolean visible, boolean animation) {
		// Hiding drops the minimum width at once so the divider can reach 1.0; showing sets the
		// 200-pixel minimum only once the divider is in place.
		if (!visible) {
			packetsViewerPane.setMinWidth(0);
		} else {
			SplitPane.setResizableWithParent(packetsViewerPane, true);
		}
		togglePacketsViewerButton.setSelected(visible);
		// Set the panes splitter visible.
		if (visible) {
			// Dividers are found by style class and filtered by parent, because lookupAll also
			// returns dividers of nested split panes; a hidden divider is unmanaged and ignores
			// the mouse, so it cannot be dragged.
			Platform.runLater(() -> {
				// Show
				consoleLogSplitPane.lookupAll(".split-pane-divider").stream().forEach(div -> {
					if (div.getParent().equals(consoleLogSplitPane)) {
						div.setMouseTransparent(false);
						div.setManaged(true);
					}
				});
			});
		} else {
			Platform.runLater(() -> {
				// Hide
				consoleLogSplitPane.lookupAll(".split-pane-divider").stream().forEach(div -> {
					if (div.getParent().equals(consoleLogSplitPane)) {
						div.setMouseTransparent(true);
						div.setManaged(false);
					}
				});
			});
		}
		// Resize splitter depending on packets viewer visibility.
		final double pos = visible ? 0.7 : 1.0;
		// 0.7 leaves 30% of the width after the divider and 1.0 leaves none. With animation the
		// divider slides there over 200 ms and the pane settings follow when it ends; hiding also
		// clears the console's selected packet at that point.
		if (animation) {
			// Create the animation to show/hide the packets viewer pane.
			final KeyValue kv = new KeyValue(consoleLogSplitPane.getDividers().get(0).positionProperty(), pos);
			final Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), kv));
			timeline.play();
			timeline.setOnFinished(event -> {
				if (visible) {
					packetsViewerPane.setMinWidth(MIN_WIDTH_PACKETS_VIEWER);
				} else {
					SplitPane.setResizableWithParent(packetsViewerPane, false);
					consoleWebViewController.clearSelectedPacket();
				}
			});
		} else {
			// Without animation, as in the first hide, the divider jumps straight to its place and
			// the console's selected packet is left as it is.
			consoleLogSplitPane.getDividers().get(0).setPosition(pos);
			if (visible) {
				packetsViewerPane.setMinWidth(MIN_WIDTH_PACKETS_VIEWER);
			} else {
				SplitPane.setResizableWithParent(packetsViewerPane, false);
			}
		}
	}

	private void setSendDataPaneVisible(boolean visible, boolean animation) {
		// Same pattern as the packets viewer for the vertical split: 0.6 leaves 40% of the height
		// after the divider and 1.0 leaves none, and the arrow icon points down when open and up
		// when collapsed.
		if (visible) {
			// Show toolbar.
			setSendDataToolbarVisible(true);
			SplitPane.setResizableWithParent(sendDataPane, true);
			sendDataImageView.setImage(
					ImagesBundle.getImage("resources/graphics/etool16/down.png"));
			Platform.runLater(() -> {
				// Show
				consoleSplitPane.lookupAll(".split-pane-divider").stream().forEach(div -> {
					if (div.getParent().equals(consoleSplitPane)) {
						div.setMouseTransparent(false);
						div.setManaged(true);
					}
				});
			});
		} else {
			// Hide toolbar.
			setSendDataToolbarVisible(false);
			// The collapsed minimum of 27 pixels is set at once, while the open minimum of 200
			// waits for the animation to end.
			sendDataPane.setMinHeight(27);
			sendDataImageView.setImage(
					ImagesBundle.getImage("resources/graphics/etool16/up.png"));
			Platform.runLater(() -> {
				// Hide
				consoleSplitPane.lookupAll(".split-pane-divider").stream().forEach(div -> {
					if (div.getParent().equals(consoleSplitPane)) {
						div.setMouseTransparent(true);
						div.setManaged(false);
					}
				});
			});
		}

		// Resize splitter depending on send data pane visibility.
		double pos = visible ? 0.6 : 1.0;
		if (animation) {
			// Create the animation to show/hide the send data pane.
			final KeyValue kv = new KeyValue(consoleSplitPane.getDividers().get(0).positionProperty(), pos);
			final Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), kv));
			timeline.play();
			timeline.setOnFinished(event -> {
				if (visible) {
					sendDataPane.setMinHeight(MIN_HEIGHT_SEND_DATA_PANE);
				} else {
					SplitPane.setResizableWithParent(sendDataPane, false);
				}
			});
		} else {
			consoleSplitPane.getDividers().get(0).setPosition(pos);
			if (visible) {
				sendDataPane.setMinHeight(MIN_HEIGHT_SEND_DATA_PANE);
			} else {
				SplitPane.setResizableWithParent(sendDataPane, false);
			}
		}
	}

	private void setSendDataToolbarVisible(boolean visible) {
		// Fades the toolbar over 200 ms; visibility and the disabled state change only when the
		// fade ends, so a hiding toolbar stays visible during its fade-out.
		final KeyValue kv = visible ? new KeyValue(sendDataToolbarBox.opacityProperty(), 1)
				: new KeyValue(sendDataToolbarBox.opacityProperty(), 0);
		final Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), kv));
		timeline.play();
		timeline.setOnFinished(event -> {
			sendDataToolbarBox.setVisible(visible);
			sendDataToolbarBox.setDisable(!visible);
		});
	}

	private String[] getDataPacketNames() {
		String[] names = new String[consoleDataPackets.size()];
		for (int i = 0; i < consoleDataPackets.size(); i++) {
			names[i] = consoleDataPackets.get(i).getName();
		}
		return names;
	}

	private void showAddDataPacketDialog(ConsoleDataPacket sourcePacket) {
		// With a null source the dialog adds a new packet and selects it; otherwise it edits the
		// given packet in place by copying the name and data from the dialog's result, so the row
		// object and its position stay the same.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_ADD_PACKET));
		loader.setResources(XStudioAddon.getBundle());
		try {
			TabPopup popup = new TabPopup(TabPopupType.CUSTOM, tabController);
			Node content = (Node) loader.load();
			AddPacketController controller = (AddPacketController) loader.getController();
			Button okButton = new Button(XStudioAddon.getBundle()
					.getString(sourcePacket != null ? "general" + ".save" : "console.send.add" + ".add_packet"));
			okButton.setOnMouseClicked(event -> {
				popup.close();
				popup.resultProperty().set(TabPopupButtonType.OK);
				if (sourcePacket == null) {
					consoleDataPackets.add(controller.getDataPacket());
					dataPacketsTableView.getSelectionModel().select(controller.getDataPacket());
					if (controller.shouldIncrementNameIndex()) {
						sendDataPacketsIndex++;
					}
				} else {
					ConsoleDataPacket newPacket = controller.getDataPacket();
					sourcePacket.setName(newPacket.getName());
					sourcePacket.setData(newPacket.getData());
				}
			});
			Button cancelButton = new Button(TabPopupButtonType.CANCEL.getText());
			cancelButton.setOnMouseClicked(event -> {
				popup.close();
				popup.resultProperty().set(TabPopupButtonType.CANCEL);
			});
			popup.setTitle(XStudioAddon.getBundle()
					.getString(sourcePacket != null ? "console.send.add.edit_packet" : "console" + ".send.add"));
			popup.setCustomButtons(new ArrayList<>(Arrays.asList(okButton, cancelButton)));
			popup.setPopupNode(content);

			// The dialog reports through this listener: enableAddControls toggles both buttons,
			// and dataPacketValidated disables Save and shows the message for a non-null error,
			// while null marks valid input.
			controller.setAddDataPacketListener(new IConsoleAddPacketListener() {

				@Override
				public void enableAddControls(boolean enabled) {
					okButton.setDisable(!enabled);
					cancelButton.setDisable(!enabled);
				}

				@Override
				public void dataPacketValidated(String error) {
					okButton.setDisable(error != null);
					controller.setError(error);
				}
			});
			// Initialized with the device, the existing names, the packet being edited and the
			// name counter, then the error label is cleared before the popup opens.
			controller.initializeDialog(xbeeDevice, getDataPacketNames(), sourcePacket, sendDataPacketsIndex);
			controller.setError(null);

			popup.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Daemon threads do not keep the JVM alive if the application exits while a save or load is
	 * still running.
	 */
	private void startTask(Task<?> task) {
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	public void setLoadingConsoleVisible(boolean visible) {
		consoleWebLoadingPane.setVisible(visible);
	}

	/**
	 * Table row that moves its packet by drag and drop, opens the shared context menu on right
	 * click, and mirrors its packet's sending flag as a pseudo-class.
	 */
	private class DataPacketRow extends TableRow<ConsoleDataPacket> {

		public DataPacketRow() {
			DataPacketRow row = this;
			setOnDragDetected(event -> {
				// A drag starts only on a filled row, with at least two packets and exactly one
				// selected; the row's index goes on the dragboard and into sourceIndex.
				if (getItem() != null && getTableView().getItems().size() >= 2
						&& getTableView().getSelectionModel().getSelectedItems().size() == 1) {
					Integer index = row.getIndex();
					Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
					db.setDragView(row.snapshot(null, null));
					ClipboardContent cc = new ClipboardContent();
					cc.put(SERIALIZED_MIME_TYPE, index);
					db.setContent(cc);
					sourceIndex = getIndex();
					event.consume();
				}
			});
			setOnDragOver(event -> {
				// Moves are accepted over any row except the one the drag started from.
				if (sourceIndex != row.getIndex() && event.getDragboard().hasContent(SERIALIZED_MIME_TYPE)) {
					event.acceptTransferModes(TransferMode.MOVE);
				}
				event.consume();
			});
			setOnDragEntered(event -> {
				if (sourceIndex != row.getIndex() && event.getDragboard().hasContent(SERIALIZED_MIME_TYPE)) {
					// The marker shows where the packet will land: the up style when the selected
					// row lies below this row, otherwise the down style, so dragging row 4 over
					// row 1 marks row 1 up.
					int selectedIndex = getTableView().getSelectionModel().getSelectedIndex();
					int rowIndex = getTableView().getItems().indexOf(getItem());
					getStyleClass().removeAll(STYLE_DATA_PACKET_CELL, STYLE_DATA_PACKET_CELL_UP,
							STYLE_DATA_PACKET_CELL_DOWN);
					getStyleClass().add(selectedIndex > rowIndex
							? STYLE_DATA_PACKET_CELL_UP
							: STYLE_DATA_PACKET_CELL_DOWN);
				}
			});
			setOnDragExited(event -> {
				if (sourceIndex != row.getIndex() && event.getDragboard().hasContent(SERIALIZED_MIME_TYPE)) {
					getStyleClass().removeAll(STYLE_DATA_PACKET_CELL, STYLE_DATA_PACKET_CELL_UP,
							STYLE_DATA_PACKET_CELL_DOWN);
					getStyleClass().add(STYLE_DATA_PACKET_CELL);
				}
			});
			setOnDragDropped(event -> {
				Dragboard db = event.getDragboard();
				if (db.hasContent(SERIALIZED_MIME_TYPE)) {
					// The packet is removed from its old index first, then inserted at the drop
					// row's index in the shortened list, or at the end on an empty row. In five
					// items a to e, moving b onto row 3 gives a, c, d, b, e.
					int index = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
					ConsoleDataPacket movingExPacket = dataPacketsTableView.getItems().remove(index);
					int dropIndex;
					if (row.isEmpty()) {
						dropIndex = dataPacketsTableView.getItems().size();
					} else {
						dropIndex = row.getIndex();
					}
					dataPacketsTableView.getItems().add(dropIndex, movingExPacket);
					event.setDropCompleted(true);
					dataPacketsTableView.getSelectionModel().select(dropIndex);
					event.consume();
				}
			});
			setOnMouseClicked(event -> {
				// A right click on a filled row opens the context menu 2 pixels off the pointer;
				// any other click closes it.
				if (event.getButton() == MouseButton.SECONDARY && !row.isEmpty()) {
					contextMenu.show(row, event.getScreenX() + 2, event.getScreenY() + 2);
				} else {
					contextMenu.hide();
				}
			});
			// CSS styling.
			ChangeListener<? super Boolean> listener = (observable, oldValue, newValue) -> {
				row.pseudoClassStateChanged(packetSending, newValue);
			};
			// One listener object moves from the old packet to the new one whenever the row is
			// reused, so a row reacts only to the packet it shows and an empty row drops the
			// style.
			itemProperty().addListener((observable, oldTableRow, newTableRow) -> {
				if (oldTableRow != null) {
					oldTableRow.sendingProperty().removeListener(listener);
				}
				if (newTableRow != null) {
					newTableRow.sendingProperty().addListener(listener);
					row.pseudoClassStateChanged(packetSending, newTableRow.isSending());
				} else {
					row.pseudoClassStateChanged(packetSending, false);
				}
			});
		}
	}

	@Override
	protected boolean verifyDevice(DigiDevice device) {
		// Only local modules are accepted; the casts of device to LocalXBeeModule elsewhere in
		// this class depend on that.
		return device instanceof LocalXBeeModule;
	}

	/**
	 * Executes the post initialization actions over this controller.
	 * 
	 * <p>
	 * Sets the XBee device of the selected module and passes its serial port and
	 * device to the console lines and info controls.
	 * </p>
	 */
	@Override
	protected void executePostInitActions() {
		// Also runs from deviceUpdated, replacing xbeeDevice; the cast requires the module's
		// interface to be an AbstractXBeeSerialPort.
		xbeeDevice = ((LocalXBeeModule) device).getXBeeDevice();
		consoleLinesController.setSerialPort(
				(AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface());
		consoleInfoController.setDevice(device);
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public boolean showCloseMessage() {
		return true;
	}

	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	@Override
	public boolean stopDeviceProcess(String callerID) {
		// A stop request from another process disconnects through the normal toggle path, and the
		// method returns true in every case.
		if (isConnected())
			toggleConnection();
		return true;
	}

	@Override
	public AppCapability getAppCapability() {
		return AppCapability.CONSOLE;
	}

	public void sendRawData(byte[] data) {
		try {
			// Used for pasted text; errors are logged and shown, and focus returns to the console
			// either way.
			xbeeDevice.sendRawDataAsync(data);
		} catch (InvalidModeException | XBeeException e) {
			AppLogger.logError(e.getMessage());
			TabPopup.openError(XStudioAddon.getBundle().getString("console.error.send.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("console.error.send.description"),
							e.getMessage()),
					tabController);
		}
		Platform.runLater(() -> {
			focusConsole();
		});
	}

	@Override
	protected void deviceUpdated() {
		executePostInitActions();
	}

	private void handleENTERKeyEvent() throws XBeeException, InvalidModeException {
		ByteBuffer buffer;
		// Encodes the line ending chosen in preferences with the console charset; any value other
		// than CR, CRLF or LF falls back to CR.
		switch (ConsolesPreferencesManager.getLineEnding()) {
		case CR:
			buffer = charset.encode(LineEnding.CR.getValue());
			break;
		case CRLF:
			buffer = charset.encode(LineEnding.CRLF.getValue());
			break;
		case LF:
			buffer = charset.encode(LineEnding.LF.getValue());
			break;
		default:
			buffer = charset.encode(LineEnding.CR.getValue());
			break;
		}
		xbeeDevice.sendRawDataAsync(buffer.array());
	}

}
