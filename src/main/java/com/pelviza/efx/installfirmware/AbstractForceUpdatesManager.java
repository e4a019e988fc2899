package com.pelviza.efx.installfirmware;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

import com.pelviza.efx.update.AbstractUpdateManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *<p>
 * Applies the forced updates table of the update server: firmware definitions the application
 * must add or remove. The steps are reported through the callbacks, which run on the thread of
 * the service.
 *</p>
 *<p>
 * The server is the folder URL named by the system property {@value #URL_PROPERTY}; its table,
 * {@value #TABLE}, is kept in the firmware folder of the application
 * ({@link AbstractInstallFirmwareManager#FIRMWARE_FOLDER}). An entry applies to the application
 * versions up to its {@code up_to_product_version} (all when absent):
 * {@code <add definition="xb3/fw.xml"><file>xb3/fw.gbl</file></add>} installs a definition and its
 * files (paths relative to the server folder and to the firmware folder) and adds its template,
 * {@code <remove hardware="0x42" version="3013"/>} removes the templates of that hardware and
 * firmware version.
 *</p>
 */
public abstract class AbstractForceUpdatesManager {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	public static final String ERROR_TITLE = "Forced updates";
	public static final String ERROR_SERVER_UNREACHABLE = "The update server can't be reached.";
	public static final String URL_PROPERTY = "com.pelviza.efx.installfirmware.forceUpdatesUrl";
	public static final String TABLE = "force_updates_table_xbee_studio.xml";
	public static final String ADDED = "Firmware added by the forced updates: %s.";
	public static final String NO_SERVER = "No forced updates server is set (system property " + URL_PROPERTY + ").";

	private static final Logger LOGGER = Logger.getLogger(AbstractForceUpdatesManager.class.getName());
	private static boolean noServerReported;

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	private Service<Void> service;
	private Stage stage;

	/**
	 * Starts the forced updates check. The service starts once the caller returns to the JavaFX
	 * application thread.
	 * 
	 * @param background {@code true} to run in the background, {@code false} otherwise.
	 */
	public void start(boolean background) {
		stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
				.findFirst().orElse(null);
		service = AbstractUpdateManager.startService(() -> {
			processStarted();
			String server = AbstractUpdateManager.getServer(URL_PROPERTY);
			if (server == null) {
				if (!noServerReported)
					LOGGER.info(NO_SERVER);
				noServerReported = true;
				processFinished();
				return;
			}
			try {
				applyTable(server);
			} catch (Exception e) {
				LOGGER.warning(ERROR_SERVER_UNREACHABLE + " " + e);
				updateError(ERROR_TITLE, ERROR_SERVER_UNREACHABLE);
			}
		});
	}

	private void applyTable(String server) throws Exception {
		updateTitle(ERROR_TITLE);
		File firmwareFolder = new File(AbstractInstallFirmwareManager.FIRMWARE_FOLDER).getAbsoluteFile();
		File table = new File(firmwareFolder, TABLE);
		AbstractUpdateManager.download(new URL(server + "/" + TABLE), table, percent -> {});
		NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(table)
				.getDocumentElement().getChildNodes();
		List<String> added = new ArrayList<>();
		for (int i = 0; i < entries.getLength(); i++) {
			updateProgress(i * 100 / entries.getLength());
			if (entries.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element entry = (Element) entries.item(i);
			String upTo = entry.getAttribute("up_to_product_version");
			if (!upTo.isEmpty() && compareVersions(getProductVersion(), upTo) == 1)
				continue;
			if (entry.getTagName().equals("remove")) {
				for (XBeeFirmware firmware : new ArrayList<>(getXBeeFirmwareTemplates()))
					if (firmware.getHardwareVersion().equalsIgnoreCase(entry.getAttribute("hardware"))
							&& firmware.getFirmwareVersion().equalsIgnoreCase(entry.getAttribute("version")))
						removeXBeeFirmwareTemplate(firmware);
			} else if (entry.getTagName().equals("add") && !isFirmwareInstalled(entry.getAttribute("definition"))) {
				String definition = entry.getAttribute("definition");
				updateMessage(definition);
				NodeList files = entry.getElementsByTagName("file");
				// The definition comes last, so it is installed only with its files.
				for (int j = 0; j <= files.getLength(); j++) {
					String file = j < files.getLength() ? files.item(j).getTextContent().trim() : definition;
					AbstractUpdateManager.download(new URL(server + "/" + file), new File(firmwareFolder, file), percent -> {});
				}
				for (XBeeFirmware firmware : XMLFirmwareParser.parseFile(new File(firmwareFolder, definition), false))
					addXBeeFirmwareTemplate(firmware);
				added.add(new File(definition).getName());
			}
		}
		updateProgress(100);
		if (!added.isEmpty())
			showInfo(ERROR_TITLE, String.format(ADDED, String.join(", ", added)));
		processFinished();
	}

	/**
	 * @return The service running the check.
	 */
	public Service<Void> getService() {
		return service;
	}

	/**
	 * @return The stage the dialogs belong to.
	 */
	public Stage getStage() {
		return stage;
	}

	public abstract void processStarted();

	public abstract void updateProgress(int progress);

	public abstract void updateTitle(String title);

	public abstract void updateMessage(String message);

	public abstract void processFinished();

	public abstract void updateError(String title, String message);

	public abstract void showInfo(String title, String message);

	public abstract int compareVersions(String productVersion, String firmwareVersion);

	public abstract String getProductVersion();

	public abstract void addXBeeFirmwareTemplate(XBeeFirmware firmware);

	public abstract void removeXBeeFirmwareTemplate(XBeeFirmware firmware);

	public abstract boolean isFirmwareInstalled(String productId);

	public abstract ArrayList<XBeeFirmware> getXBeeFirmwareTemplates();
}
