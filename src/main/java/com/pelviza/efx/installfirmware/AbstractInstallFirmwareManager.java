package com.pelviza.efx.installfirmware;

import com.pelviza.efx.installfirmware.models.LoadedSoftware;
import com.pelviza.efx.update.AbstractUpdateManager;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *<p>
 * Looks for new firmware on the firmware server, downloads it and installs it in the
 * application. The steps are reported through the callbacks, which run on the thread of the
 * install service.
 *</p>
 *<p>
 * The firmware server is the folder URL named by the system property {@value #URL_PROPERTY}. Its
 * package list, {@value #PACKAGES_LIST}, names each package by its firmware definition and the
 * files it needs, as paths relative to the server folder and to the firmware folder of the
 * application ({@value #FIRMWARE_FOLDER} in the working directory):
 * {@code <firmware_packages><package definition="xb3/fw.xml" regulatory="false"><file>xb3/fw.gbl</file></package></firmware_packages>}.
 * Packages whose definition is not installed yet are offered; regulatory packages only with the
 * regulatory firmware preference.
 *</p>
 */
public abstract class AbstractInstallFirmwareManager {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	public static final String ERROR_TITLE = "Firmware install";
	public static final String ERROR_SERVER_UNREACHABLE = "The firmware server can't be reached.";
	public static final String URL_PROPERTY = "com.pelviza.efx.installfirmware.url";
	public static final String PACKAGES_LIST = "firmware_packages.xml";
	public static final String FIRMWARE_FOLDER = "radio_firmwares";
	public static final String QUESTION_TITLE = "New firmware";
	public static final String QUESTION = "New firmware is available on the firmware server: %s. Download and install it?";
	public static final String NO_SERVER = "No firmware server is set (system property " + URL_PROPERTY + ").";

	private static final Logger LOGGER = Logger.getLogger(AbstractInstallFirmwareManager.class.getName());
	private static boolean noServerReported;

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	private Service<Void> service;

	/**
	 * Starts the firmware install check. The service starts once the caller returns to the
	 * JavaFX application thread.
	 * 
	 * @param background {@code true} to run in the background, {@code false} otherwise.
	 */
	public void start(boolean background) {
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
			checkRemoteServerStarted();
			try {
				install(server);
			} catch (Exception e) {
				LOGGER.warning(ERROR_SERVER_UNREACHABLE + " " + e);
				updateError(ERROR_TITLE, ERROR_SERVER_UNREACHABLE);
			}
		});
	}

	private void install(String server) throws Exception {
		File firmwareFolder = new File(FIRMWARE_FOLDER).getAbsoluteFile();
		List<List<String>> packages = new ArrayList<>();
		List<String> definitions = new ArrayList<>();
		try (InputStream in = new URL(server + "/" + PACKAGES_LIST).openStream()) {
			NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getElementsByTagName("package");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String definition = element.getAttribute("definition");
				if (new File(firmwareFolder, definition).exists() || (Boolean.parseBoolean(element.getAttribute("regulatory"))
						&& !getUseRegulatoryFirmwarePreference()))
					continue;
				List<String> files = new ArrayList<>();
				NodeList fileElements = element.getElementsByTagName("file");
				for (int j = 0; j < fileElements.getLength(); j++)
					files.add(fileElements.item(j).getTextContent().trim());
				// The definition comes last, so it is installed only with its files.
				files.add(definition);
				packages.add(files);
				definitions.add(new File(definition).getName());
			}
		}
		if (packages.isEmpty() || !showQuestion(QUESTION_TITLE, String.format(QUESTION, String.join(", ", definitions)))) {
			processFinished();
			return;
		}
		downloadFirmware();
		updateMessage(String.join(", ", definitions));
		File download = Files.createTempDirectory("firmware").toFile();
		List<String> files = new ArrayList<>();
		packages.forEach(files::addAll);
		for (int i = 0; i < files.size(); i++) {
			int done = i;
			AbstractUpdateManager.download(new URL(server + "/" + files.get(i)), new File(download, files.get(i)),
					percent -> updateProgress((done * 100 + percent) / files.size()));
		}
		installStarted();
		for (String file : files) {
			File target = new File(firmwareFolder, file);
			target.getParentFile().mkdirs();
			Files.move(new File(download, file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		FileUtils.deleteQuietly(download);
		ArrayList<XBeeFirmware> loaded = loadXBeeFirmware(firmwareFolder.getPath(), false);
		// A load error is reported, and the task finished, by the callback.
		if (loaded == null)
			return;
		LoadedSoftware loadedSoftware = new LoadedSoftware();
		for (XBeeFirmware firmware : loaded) {
			addXBeeFirmwareTemplate(firmware);
			loadedSoftware.getLoadedFirmware().add(firmware);
		}
		setLoadedSoftware(loadedSoftware);
		processFinished();
	}

	/**
	 * @return The service running the install.
	 */
	public Service<Void> getService() {
		return service;
	}

	/**
	 * @return The stage the install dialogs belong to.
	 */
	public Stage getStage() {
		return getOwnerStage();
	}

	public abstract void processStarted();

	public abstract void updateProgress(int progress);

	public abstract void updateTitle(String title);

	public abstract void updateMessage(String message);

	public abstract void processFinished();

	public abstract void updateError(String title, String message);

	public abstract void checkRemoteServerStarted();

	public abstract void installStarted();

	public abstract void downloadFirmware();

	public abstract ArrayList<XBeeFirmware> loadXBeeFirmware(String firmwareLocation, boolean locationIsRemote);

	public abstract void showInfo(String title, String message);

	public abstract boolean showQuestion(String title, String message);

	public abstract void setLoadedSoftware(LoadedSoftware loadedSoftware);

	public abstract void addXBeeFirmwareTemplate(XBeeFirmware firmware);

	public abstract boolean getUseRegulatoryFirmwarePreference();

	public abstract Stage getOwnerStage();
}
