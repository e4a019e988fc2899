/*
 * Shows console traffic in a WebView and handles copy, paste and packet selection there. At load,
 * an inline script sets up a JS connector, and the page gets a Java connector, so each side can
 * call the other. New entries are built as HTML strings and appended by a script. Removing entries
 * deletes the DOM nodes, saves the page's HTML to a temporary file, reloads it and restores the
 * scroll position. The calling thread waits on two locks until each of those JavaFX-thread steps
 * has finished.
 */
package com.pelviza.xstudio.app.view.device.console;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.console.ConsoleDataEntry;
import com.pelviza.xstudio.app.utils.DateUtils;
import com.pelviza.xstudio.app.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * Class in charge of managing everything that occurs within the Console's
 * data WebView.
 * 
 * <p>Responsible for generating dynamic HTML content and execute JS scripts.</p>
 */
public class ConsoleWebViewController {

	/**
	 * Classpath location of the console stylesheet; configureConsoleStyle rewrites its image
	 * placeholders and then installs it as the user stylesheet.
	 */
	private static final String CSS_CONSOLE = "/css/console.css";
	/**
	 * Initial page. removeElements deletes each element whose id it is given; an id with no
	 * element yet is queued, and the queue is retried at the start of the next removeElements
	 * call. selectPacket is reached from each packet table's onclick, moves the highlight class
	 * from the previous selection to the new one, and calls javaConnector.showPacketDetails. The
	 * cursor span toggles hide-cursor every 500 ms while blinking, and the blinking flag makes
	 * repeated start or stop calls do nothing.
	 */
	private static final String HTML_INITIAL = "<head>"+
			"    <script>" + 
			"        var selectedPacket;" + 
			"        var blinkInterval;" + 
			"        var blinking = false;" + 
			"        var queuedEntriesToRemove = [];" + 
			"        var jsConnector = {" + 
			"            removeElements: function (idsToRemove) {" + 
			"                clearQueuedEntries();" + 
			"                for (var i = 0; i < idsToRemove.length; i++) {" + 
			"                    var element = document.getElementById(idsToRemove[i]);" + 
			"                    if (element != null) {" + 
			"                        element.remove();" + 
			"                    } else {" + 
			"                        queuedEntriesToRemove.push(idsToRemove[i]);" + 
			"                    }" + 
			"                }" + 
			"            }," + 
			"            clearConsole: function () {" + 
			"                document.getElementById('content').innerHTML = '';" + 
			"            }," + 
			"            clearSelectedPacket: function () {" + 
			"                var packetElement = document.getElementById(selectedPacket);" + 
			"                if (packetElement != null)" + 
			"                    packetElement.classList.remove('packet-selected-sent', 'packet-selected-received');" + 
			"            }," + 
			"            getSelectedPacket: function () {" + 
			"                return selectedPacket;" + 
			"            }," + 
			"            startBlinkingCursor: function () {" + 
			"                if (blinking)" + 
			"                    return;" + 
			"                if (document.getElementById('cursor').classList.contains('hide-cursor')) {" + 
			"                    document.getElementById('cursor').classList.remove('hide-cursor');" + 
			"                }" + 
			"                blinkInterval = setInterval(function() {" + 
			"                    document.getElementById('cursor').classList.toggle('hide-cursor');" + 
			"                }, 500);" + 
			"                blinking = true;" + 
			"            }," + 
			"            stopBlinkingCursor: function () {" + 
			"                if (!blinking)" + 
			"                    return;" + 
			"                if (blinkInterval != null)" + 
			"                    clearInterval(blinkInterval);" + 
			"                if (!document.getElementById('cursor').classList.contains('hide-cursor')) {" + 
			"                    document.getElementById('cursor').classList.add('hide-cursor');" + 
			"                }" + 
			"                blinking = false;" + 
			"            }" + 
			"        };" + 
			"        function getJsConnector() {" + 
			"            return jsConnector;" + 
			"        };" + 
			"        function selectPacket(entryID) {" + 
			"            var packetElement = document.getElementById(entryID);" + 
			"            var prevPacketElement = document.getElementById(selectedPacket);" + 
			"            selectedPacket = entryID;" + 
			"            if (prevPacketElement != null) {" + 
			"                if (prevPacketElement.classList.contains('packet-selected-sent'))" + 
			"                    prevPacketElement.classList.remove('packet-selected-sent');" + 
			"                else if (prevPacketElement.classList.contains('packet-selected-received'))" + 
			"                    prevPacketElement.classList.remove('packet-selected-received');" + 
			"            }" + 
			"            if (packetElement != null) {" + 
			"                javaConnector.showPacketDetails(entryID);" + 
			"                if (packetElement.classList.contains('packet-sent'))" + 
			"                    packetElement.classList.add('packet-selected-sent');" + 
			"                else" + 
			"                    packetElement.classList.add('packet-selected-received');" + 
			"            }" + 
			"        };" + 
			"        function clearQueuedEntries() {" + 
			"            if (queuedEntriesToRemove.length == 0)" + 
			"                return;" + 
			"            var existingElements = [];" + 
			"            for (var i = 0; i < queuedEntriesToRemove.length; i++) {" + 
			"                if (document.getElementById(queuedEntriesToRemove[i]) != null)" + 
			"                    existingElements.push(queuedEntriesToRemove[i]);" + 
			"            }" + 
			"            if (existingElements.length == 0)" + 
			"                return;" + 
			"            for (var i = 0; i < existingElements.length; i++) {" + 
			"                var element = document.getElementById(existingElements[i]);" + 
			"                if (element != null) {" + 
			"                    element.remove();" + 
			"                }" + 
			"                var index = queuedEntriesToRemove.indexOf(existingElements[i]);" + 
			"                if (index > -1)" + 
			"                    queuedEntriesToRemove.splice(index, 1);" + 
			"            }" + 
			"        };" + 
			"    </script>" + 
			"</head>" + 
			"<body><span id='content'></span><span id='cursor' class='data-sent hide-cursor'>_</span></body>";
	/**
	 * Entity replacements used by escapeHTMLText; both carriage returns and line feeds become this
	 * line break.
	 */
	private static final String HTML_NEW_LINE = "<br/>";
	private static final String HTML_AMP = "&amp;";
	private static final String HTML_QUOTE = "&quot;";
	private static final String HTML_LT = "&lt;";
	private static final String HTML_GT = "&gt;";
	private static final String HTML_APOSTROPHE = "&#39;";
	private static final String HTML_UNKNOWN = "&#92228;";
	
	// Templates.
	private static final String HTML_TABLE = "<table id=\"%s\" class=\"%s\" onclick=\"selectPacket(%s)\">"+
			"    <tr>"+
			"        <td class=\"packet-header-%s\"/>"+
			"        <td class=\"packet-decorator-%s\"/>"+
			"        <td class=\"packet-title\">%s</td>"+
			"        <td class=\"packet-data\">%s</td>"+
			"        <td class=\"packet-time\">%s</td>"+
			"    </tr>"+
			"</table>";
	/**
	 * Raw-data entry: the entry ID becomes the element id, so the JS removeElements can find it
	 * later.
	 */
	private static final String HTML_SPAN = "<span id=\"%s\" class=\"packet-data %s\">%s</span>";
	
	// Classes.
	private static final String CLASS_PACKET = "packet-table packet-%s data-%s";
	/**
	 * Class for raw-data entries, e.g. "data-sent"; packets use CLASS_PACKET, e.g. "packet-table
	 * packet-received data-received".
	 */
	private static final String CLASS_DATA = "data-%s";
	
	// IDs.
	private static final String ID_SENT = "sent";
	private static final String ID_RECEIVED = "received";
	
	// Tags.
	private static final String TAG_IMAGE_PACKET_SENT = "%%IMG_PACKET_SENT%%";
	/**
	 * Placeholders inside console.css, replaced with filesystem paths of the arrow images.
	 */
	private static final String TAG_IMAGE_PACKET_RECEIVED = "%%IMG_PACKET_RECEIVED%%";
	
	// JS scripts.
	private static final String JS_APPEND_TEMPLATE = "var template = document.createElement('template');"+
			"template.innerHTML = '%s';"+
			"document.getElementById('content').appendChild(template.content);";
	
	// Others.
	private static final String TEMP_FILE_PREFIX = "xbs-console-log-";
	/**
	 * Suffix that makes the WebView load the saved content as an HTML page.
	 */
	private static final String TEMP_FILE_SUFFIX = ".html";
	
	/**
	 * Injected by FXML before initialize runs, which reads its engine there.
	 */
	@FXML
	private WebView consoleDataWebView;
	
	/**
	 * Set through setConsoleControlController; the listeners, menu actions and key handlers all
	 * dereference it.
	 */
	private ConsoleControlController consoleController;
	
	// WebView engine.
	private WebEngine webEngine;
	
	// Java-JavaScript intermediary to allow JS objects to interact with Java.
	private JavaConnector javaConnector = new JavaConnector();
	
	// JavaScript intermediary to allow Java objects to interect with JS.
	private JSObject javascriptConnector;
	
	// Loading status of WebEngine.
	private BooleanProperty loadingProperty = new SimpleBooleanProperty(false);
	
	/**
	 * Signals the caller of removeDataEntries once the JavaFX thread has removed the nodes and
	 * captured the page HTML.
	 */
	private Object removingEntriesLock = new Object();
	private Object loadingContentLock = new Object();
	/**
	 * Guarded by loadingContentLock; cleared before a reload and set by the load-state listener
	 * when the load succeeds or fails.
	 */
	private boolean contentLoaded;
	
	// Temporal file to load data entries on the WebView.
	private File tempFile;
	/**
	 * Passes the page HTML from the JavaFX thread to the thread running removeDataEntries; cleared
	 * once written to the file.
	 */
	private String contentHTML;
	
	/**
	 * Vertical scroll offset saved before a reload and reapplied after it.
	 */
	private int tempScrollValue;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	///// INITIALIZATION SECTION
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@FXML
	private void initialize() {
		// WebView initialization.
		webEngine = consoleDataWebView.getEngine();
		
		// Add focus listener to manage the blinking cursor.
		consoleDataWebView.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			// The cursor only blinks while the device is connected; gaining focus starts it and
			// losing focus stops it.
			if (!consoleController.isConnected()) return;
			if (newValue) startBlinkingcursor();
			else stopBlinkingcursor();
		});
		
		// Listen for WebEngine state changes.
		webEngine.getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldValue, newValue) -> {
			// Runs after every successful load, including the temp-file reload in
			// removeDataEntries, so both connectors are bound again to each new page's window.
			if (Worker.State.SUCCEEDED == newValue) {
				// Connect the Java application to the JavaScript script.
				JSObject windowJS = (JSObject) webEngine.executeScript("window");
				windowJS.setMember("javaConnector", javaConnector);
				
				// Store the javaScriptConnector.
				javascriptConnector = (JSObject) webEngine.executeScript("getJsConnector()");
			}
		});
		
		// Configure console style.
		configureConsoleStyle();
		
		// Notify waiting threads and hide the loading indicator once content loading ends.
		webEngine.getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldValue, newValue) -> {
			// Failure releases waiters too, so removeDataEntries does not block forever when the
			// reload fails; the loading indicator is hidden in both cases.
			if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED) {
				synchronized(loadingContentLock) {
					contentLoaded = true;
					loadingContentLock.notifyAll();
				}
				consoleController.setLoadingConsoleVisible(false);
				loadingProperty.set(false);
			}
		});
		
		// Load initial content.
		webEngine.loadContent(HTML_INITIAL);
		
		// The built-in WebView menu is turned off so the custom copy/paste menu from
		// setConsoleControlController is the only one shown.
		consoleDataWebView.setContextMenuEnabled(false);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	///// FXML CONTROL SECTION
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setConsoleControlController(ConsoleControlController consoleController) {
		// Must be called before the WebView gets focus, finishes loading or is clicked, since
		// those handlers use the controller.
		this.consoleController = consoleController;
		
		// Add context menu options.
		ContextMenu menu = new ContextMenu();
		// Copies the current WebView text selection as a plain string; does nothing when nothing
		// is selected.
		MenuItem copyItem = new MenuItem(XStudioAddon.getBundle().getString("general.copy"));
		copyItem.setOnAction(e -> {
			String selection = getSelection();
			if (!selection.isEmpty()) {
				final Clipboard systemClipboard = Clipboard.getSystemClipboard();
				final ClipboardContent content = new ClipboardContent();
				content.putString(selection);
				systemClipboard.setContent(content);
			}
		});
		MenuItem pasteItem = new MenuItem(XStudioAddon.getBundle().getString("general.paste"));
		pasteItem.setOnAction(e -> {
			Clipboard systemClipboard = Clipboard.getSystemClipboard();
			// Sends the clipboard text to the device as bytes in the platform default charset.
			if (systemClipboard.hasString()) consoleController.sendRawData(systemClipboard.getString().getBytes());
		});
		menu.getItems().addAll(copyItem, pasteItem);
		
		// On a right click, items are enabled from the current state: copy needs a selection,
		// paste needs a connection and clipboard text. The menu opens 2 px off the pointer.
		consoleDataWebView.setOnMousePressed(event -> {
			if (event.getButton() == MouseButton.SECONDARY) {
				copyItem.setDisable(getSelection().isEmpty());
				pasteItem.setDisable(!consoleController.isConnected() || !Clipboard.getSystemClipboard().hasString());
				menu.show(consoleDataWebView, event.getScreenX() + 2, event.getScreenY() + 2);
			} else {
				// Any other button closes an open menu.
				menu.hide();
			}
		});
	}
	
	/**
	 * The loading indicator is shown on the calling thread and hidden by the same JavaFX task that
	 * empties the content span.
	 */
	public void clearConsole() {
		loadingProperty.set(true);
		consoleController.setLoadingConsoleVisible(true);
		Platform.runLater(() -> {
			// Clear the console.
			javascriptConnector.call("clearConsole");
			
			consoleController.setLoadingConsoleVisible(false);
			loadingProperty.set(false);
		});
	}
	
	/**
	 * Clears the selected packet (if any).
	 */
	public void clearSelectedPacket() {
		Platform.runLater(() -> {
			// Call JS function to clear selected packet.
			javascriptConnector.call("clearSelectedPacket");
		});
	}
	
	/**
	 * Removes all data entries in the provided list of IDs from the current displayed HTML.
	 * 
	 * <p>This method internally generates a new HTML content for the WebView, after the removal
	 * of the console data entries.</p>
	 * 
	 * @param entriesIDs List of IDs belonging to console data entries which will be removed.
	 */
	public void removeDataEntries(List<Long> entriesIDs) {
		loadingProperty.set(true);
		consoleController.setLoadingConsoleVisible(true);
		
		// Unboxed into a long array so it can be handed to the JS removeElements function as one
		// argument.
		long[] array = new long[entriesIDs.size()];
		for (int i = 0; i < entriesIDs.size(); i++)
			array[i] = entriesIDs.get(i);
		
		// One-element array acts as a mutable flag the lambda can set, guarded by
		// removingEntriesLock.
		final boolean[] removed = {false};
		// Execute JS function to remove elements from DOM.
		Platform.runLater(() -> {
			// IDs whose elements are not in the DOM yet are queued by the script rather than
			// dropped.
			javascriptConnector.call("removeElements", new Object[] {array});
			
			// Get current content.
			contentHTML = (String) webEngine.executeScript("document.documentElement.outerHTML");
			
			synchronized(removingEntriesLock) {
				removed[0] = true;
				removingEntriesLock.notifyAll();
			}
		});
		
		// Blocks the caller until the JavaFX task above finishes; calling this method on the
		// JavaFX thread would therefore block forever, since the task could never run.
		synchronized(removingEntriesLock) {
			try {
				while (!removed[0])
					removingEntriesLock.wait();
			} catch (InterruptedException e) {
				// Thread interrupted.
			}
		}
		
		// Create a temporal file with the console entries.
		try {
			// The page is written to a file and loaded from it instead of being passed to
			// loadContent.
			tempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
			tempFile.deleteOnExit();
			try (OutputStream out = new FileOutputStream(tempFile)) {
				// Written in the platform default charset.
				out.write(contentHTML.getBytes());
				// Drops the reference to the possibly large page string once it is on disk.
				contentHTML = null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		synchronized(loadingContentLock) {
			// Reset before starting the load so the wait below waits for this load, not an earlier
			// one.
			contentLoaded = false;
		}
		// The scroll offset must be read before load replaces the document.
		Platform.runLater(() -> {
			// Store the scroll bar position.
			tempScrollValue = getVScrollValue();
			
			// Load the new content.
			webEngine.load(tempFile.toURI().toString());
		});
		
		// Wait for content to be loaded before restoring scroll.
		synchronized(loadingContentLock) {
			try {
				// Released by the load listener in initialize once the reloaded page is
				// ready or has failed.
				while (!contentLoaded)
					loadingContentLock.wait();
			} catch (InterruptedException e) {
				// Thread interrupted.
			}
		}
		// Runs only after the load listener has reported the new page as succeeded or failed.
		Platform.runLater(() -> setVScrollValue(tempScrollValue));
		
		// Delete temporal file.
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
			tempFile = null;
		}
	}
	
	/**
	 * Scrolls the Console text area to the bottom.
	 */
	public void scrollToBottom() {
		// Queued on the JavaFX thread, so it runs after any append scripts queued earlier.
		Platform.runLater(() -> webEngine.executeScript("window.scrollTo(0, document.body.scrollHeight);"));
	}
	
	/**
	 * Shows the provided console data entry in the text area.
	 * 
	 * @param entry The console data entry to show.
	 */
	public void showConsoleDataEntry(ConsoleDataEntry entry) {
		// Wraps the single entry so it takes the same append path as a batch.
		showConsoleDataEntries(Collections.singletonList(entry));
	}

	/**
	 * Shows all console data entries in the provided list in the text area. The provided
	 * list of console entries must be ordered, from older (at the beginning of the list)
	 * to newer (at the end of the list).
	 * 
	 * @param entries List of console data entries to show.
	 */
	public void showConsoleDataEntries(final List<ConsoleDataEntry> entries) {
		// Generate HTML content and escape backslashes, quotes and new lines to not mess up with the JS script.
		StringBuilder entryHTML = new StringBuilder();
		// The HTML for all entries is joined so the whole batch is appended with one script call.
		for (ConsoleDataEntry entry : entries)
			entryHTML.append(getDataEntryHTML(entry));
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again. Newlines become \n escapes, keeping the HTML inside the single-quoted
		// literal of JS_APPEND_TEMPLATE.
		String html = entryHTML.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
		// The template element parses the string and its content fragment is appended to the
		// content span, which sits before the cursor span.
		Platform.runLater(() -> webEngine.executeScript(String.format(JS_APPEND_TEMPLATE, html)));
	}
	
	/**
	 * Starts the cursor blinking behavior.
	 */
	public void startBlinkingcursor() {
		// Queued on the JavaFX thread because the JS connector may only be used there.
		Platform.runLater(() -> javascriptConnector.call("startBlinkingCursor"));
	}
	
	/**
	 * Stops the cursor blinking behavior.
	 */
	public void stopBlinkingcursor() {
		Platform.runLater(() -> javascriptConnector.call("stopBlinkingCursor"));
	}
	
	/**
	 * True from the start of clearConsole or removeDataEntries until its content work ends.
	 */
	public boolean isLoading() {
		return loadingProperty.get();
	}

	/**
	 * Observable form of the same flag, for binding.
	 */
	public BooleanProperty loadingProperty() {
		return loadingProperty;
	}
	
	@FXML
	private void handleKeyTyped(KeyEvent event) {
		// Key events are forwarded to the console controller, which decides what to send.
		if (consoleDataWebView != null) consoleController.handleKeyTyped(event);
	}
	
	@FXML
	private void handleKeyPressed(KeyEvent event) {
		if (consoleDataWebView != null) consoleController.handleKeyPressed(event);
	}
	
	@FXML
	private void handleWebViewClicked() {
		// A click on the page moves focus to the console through the controller.
		if (consoleDataWebView != null) consoleController.focusConsole();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	///// OTHER METHODS SECTION
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public class JavaConnector {
		/**
		 * Receives the id of the clicked packet table, which is the entry ID, and parses it back
		 * into a Long for the controller.
		 */
		public void showPacketDetails(String packetID) {
			if (consoleController == null) return;
			consoleController.showPacketDetails(Long.valueOf(packetID));
		}
	}
	
	/**
	 * Example: a received packet entry gives "packet-table packet-received data-received", a sent
	 * raw-data entry gives "data-sent".
	 */
	private String getAttributeClass(ConsoleDataEntry entry) {
		String res = "";
		String type = entry.isReceived() ? ID_RECEIVED : ID_SENT;
		if (entry.isXBeePacketEntry())
			res = String.format(CLASS_PACKET, type, type);
		else res = String.format(CLASS_DATA, type);
		return res;
	}
	
	/**
	 * Rewrites console.css in place, replacing the placeholders with the arrow image paths.
	 * Backslashes become forward slashes so Windows paths are valid in CSS. On later runs the
	 * placeholders are already gone, so the replaces change nothing. Any failure is printed and
	 * the stylesheet is still installed if the file exists.
	 */
	private void configureConsoleStyle() {
		// Replace "TAG" per real directory to graphic resource for the packets images.
		File packetConsoleCSSFile = FileUtils.getResourceAsFile(CSS_CONSOLE);
		File sentImg = FileUtils.getResourceAsFile("/resources/graphics/obj24/right_arrow.png");
		File receivedImg = FileUtils.getResourceAsFile("/resources/graphics/obj24/left_arrow.png");
		try {
			// Read in the platform default charset but written back as UTF-8.
			String cssContent = new String(Files.readAllBytes(packetConsoleCSSFile.toPath()));
			cssContent = cssContent.replace(TAG_IMAGE_PACKET_SENT, sentImg.getPath().replace("\\", "/"));
			cssContent = cssContent.replace(TAG_IMAGE_PACKET_RECEIVED, receivedImg.getPath().replace("\\", "/"));
			Files.write(packetConsoleCSSFile.toPath(), cssContent.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Set the user stylesheet.
		if (packetConsoleCSSFile != null && packetConsoleCSSFile.exists())
			webEngine.setUserStyleSheetLocation(packetConsoleCSSFile.toURI().toString());
	}
	
	/**
	 * For packets, the title is the API ID's name when the packet is an API packet with a known
	 * ID, otherwise the localized unknown-packet label. The data shown is the escaped byte form
	 * when the entry's mode is API_ESCAPE and the plain form otherwise, formatted as pretty hex.
	 * Raw data is decoded in the platform default charset and HTML-escaped.
	 */
	private String getDataEntryHTML(ConsoleDataEntry entry) {
		String res = "";
		String type = entry.isReceived() ? ID_RECEIVED : ID_SENT;
		String direction = "";
		if (entry.isXBeePacketEntry())
			res = String.format(HTML_TABLE,
					entry.getID(),
					getAttributeClass(entry),
					entry.getID(),
					type,
					type,
					entry.getXBeePacket() instanceof XBeeAPIPacket && ((XBeeAPIPacket)entry.getXBeePacket()).getAPIID() != null ? ((XBeeAPIPacket)entry.getXBeePacket()).getAPIID().getName() : XStudioAddon.getBundle().getString("console.unknown_packet"),
					HexUtils.prettyHexString(HexUtils.byteArrayToHexString(entry.getOperatingMode() == XBeeMode.API_ESCAPE ? entry.getXBeePacket().generateByteArrayEscaped() : entry.getXBeePacket().generateByteArray())),
					DateUtils.getDetailedTimeString(new Date(entry.getTimestamp())));
		else res = String.format(HTML_SPAN, entry.getID(), getAttributeClass(entry),
				escapeHTMLText(new String(entry.getRawData())));
		return direction + res;
	}
	
	/**
	 * "&" is replaced first so the ampersands of the entities added later are not escaped again.
	 * Line breaks become <br/>, which is printable and survives the last step. That step uses
	 * Java's \p{Print}, which is US-ASCII only by default, so each control or non-ASCII character
	 * becomes HTML_UNKNOWN.
	 */
	private String escapeHTMLText(String text) {
		return text.replaceAll("&", HTML_AMP)
				.replaceAll("\"", HTML_QUOTE)
				.replaceAll("<", HTML_LT)
				.replaceAll(">", HTML_GT)
				.replaceAll("'", HTML_APOSTROPHE)
				.replaceAll("\r", HTML_NEW_LINE)
				.replaceAll("\n", HTML_NEW_LINE)
				.replaceAll("\\P{Print}", HTML_UNKNOWN); // Non-printable characters.
	}

	/**
	 * The script result arrives as a Java Integer and is unboxed.
	 */
	private int getVScrollValue() {
		return (Integer) webEngine.executeScript("document.body.scrollTop");
	}
	
	/**
	 * Called after the reload to return to the offset saved by getVScrollValue.
	 */
	private void setVScrollValue(int value) {
		webEngine.executeScript("window.scrollTo(0, " + value + ")");
	}
	
	/**
	 * Returns the text selected in the page, or an empty string when nothing is selected, which
	 * the menu uses to disable copy.
	 */
	private String getSelection() {
		return (String) webEngine.executeScript("window.getSelection().toString()");
	}
}
