package com.pelviza.efx.update;

import com.pelviza.efx.uicomponents.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.IntConsumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.ui.services.restart.RestartService;

/**
 *<p>
 * Checks for a new version of the application on the update server and, when there is one and
 * the user accepts, installs it and asks to restart. The steps are reported through the
 * callbacks, which run on the thread of the update service.
 *</p>
 *<p>
 * The update server is the folder URL named by the system property {@value #URL_PROPERTY}. It
 * holds {@code version.txt} (the newest version), {@code license.txt} (its licence),
 * {@code files.txt} (the paths of its files, one a line, {@code #} starts a comment) and the files
 * under {@code files/}. The files are put into the install folder at the same paths.
 *</p>
 */
public abstract class AbstractUpdateManager {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	public static final String ERROR_TITLE = "Update";
	public static final String ERROR_SERVER_UNREACHABLE = "The update server can't be reached.";
	public static final String ERROR_NO_SERVER = "No update server is set.";
	public static final String URL_PROPERTY = "com.pelviza.efx.update.url";
	public static final String UPDATE_TITLE = "Update to version %s";
	public static final String RESTART_TITLE = "Restart";
	public static final String RESTART_QUESTION = "The update is installed. Restart now to run the new version?";

	private static final String VERSION_BUNDLE = "bundles/version";
	private static final Logger LOGGER = Logger.getLogger(AbstractUpdateManager.class.getName());

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	private Service<Void> service;
	private Stage stage;
	/** The context of the application, set by {@link UpdateActivator}; it gives the restart service. */
	IEclipseContext context;

	/**
	 * Starts the update check. The service starts once the caller returns to the JavaFX
	 * application thread.
	 * 
	 * @param silentMode {@code true} to run in the background, {@code false} otherwise.
	 */
	public void start(boolean silentMode) {
		stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
				.findFirst().orElse(null);
		service = startService(() -> {
			checkUpdatesStarted();
			String server = getServer(URL_PROPERTY);
			if (server == null) {
				updateError(ERROR_TITLE, ERROR_NO_SERVER);
				return;
			}
			try {
				update(server);
			} catch (IOException | NumberFormatException e) {
				LOGGER.warning(ERROR_SERVER_UNREACHABLE + " " + e);
				updateError(ERROR_TITLE, ERROR_SERVER_UNREACHABLE);
			}
		});
	}

	private void update(String server) throws IOException {
		String newVersion = readText(new URL(server + "/version.txt")).trim();
		boolean available = VersionUtils.compareVersions(newVersion,
				ResourceBundle.getBundle(VERSION_BUNDLE).getString("version")) == 1;
		updatesAvailable(available, newVersion);
		if (!available) {
			updateFinished();
			return;
		}
		// A refusal finishes the task in the callback.
		if (!shouldUpdate(String.format(UPDATE_TITLE, newVersion), readText(new URL(server + "/license.txt"))))
			return;
		updateStarted();
		List<String> files = readLines(new URL(server + "/files.txt"));
		File download = Files.createTempDirectory("update").toFile();
		for (int i = 0; i < files.size(); i++) {
			int done = i;
			download(new URL(server + "/files/" + files.get(i)), new File(download, files.get(i)),
					percent -> updateProgress((done * 100 + percent) / files.size()));
		}
		File installFolder = new File(org.eclipse.core.runtime.Platform.getInstallLocation().getURL().getPath());
		for (String file : files) {
			File target = new File(installFolder, file);
			target.getParentFile().mkdirs();
			Files.move(new File(download, file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		FileUtils.deleteQuietly(download);
		// A refusal finishes the task in the callback.
		if (!shouldRestart(RESTART_TITLE, RESTART_QUESTION))
			return;
		updateFinished();
		RestartService restartService = context == null ? null : context.get(RestartService.class);
		if (restartService != null)
			Platform.runLater(() -> restartService.restart(true));
	}

	/**
	 * Returns the server URL named by the given system property, without a trailing slash, or
	 * {@code null} when it is not set.
	 */
	public static String getServer(String property) {
		String server = System.getProperty(property);
		if (server == null || server.isBlank())
			return null;
		return server.trim().replaceAll("/+$", "");
	}

	/**
	 * Reads the text at the given URL.
	 */
	public static String readText(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the lines of the text at the given URL, leaving out blank lines and {@code #} comments.
	 */
	public static List<String> readLines(URL url) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : readText(url).split("\\R"))
			if (!line.isBlank() && !line.trim().startsWith("#"))
				lines.add(line.trim());
		return lines;
	}

	/**
	 * Downloads the file at the given URL into the given file, creating its folder, and reports
	 * the percentage done when the size is known.
	 */
	public static void download(URL url, File file, IntConsumer progress) throws IOException {
		file.getParentFile().mkdirs();
		URLConnection connection = url.openConnection();
		long length = connection.getContentLengthLong();
		try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				if (length > 0)
					progress.accept((int) (total * 100 / length));
			}
		}
		progress.accept(100);
	}

	/**
	 * Makes a service whose task runs {@code work}, and starts it once the caller returns to the JavaFX application
	 * thread. Shared by the update, firmware install and forced updates managers.
	 */
	public static Service<Void> startService(Runnable work) {
		Service<Void> service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() {
						work.run();
						return null;
					}
				};
			}
		};
		Platform.runLater(service::start);
		return service;
	}

	/**
	 * @return The service running the update.
	 */
	public Service<Void> getService() {
		return service;
	}

	/**
	 * @return The stage the update dialogs belong to.
	 */
	public Stage getStage() {
		return stage;
	}

	public abstract void checkUpdatesStarted();

	public abstract void updatesAvailable(boolean updatesAvailable, String newVersion);

	public abstract boolean shouldUpdate(String title, String license);

	public abstract void updateStarted();

	public abstract void updateProgress(int percent);

	public abstract boolean shouldRestart(String title, String restartQuestion);

	public abstract void updateFinished();

	public abstract void updateError(String title, String message);
}
