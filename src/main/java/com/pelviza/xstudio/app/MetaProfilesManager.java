package com.pelviza.xstudio.app;

import com.pelviza.xctung.firmware.listeners.ResourcesParseListener;
import com.pelviza.xctung.firmware.utils.ZipUtils;
import com.pelviza.xstudio.app.models.metaprofile.MetaProfileTable;
import com.pelviza.xstudio.app.models.metaprofile.MetaProfileTableElement;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Class that provides methods to search/read/load the meta-profiles.
 *
 */
public class MetaProfilesManager {

	// Constants.
	private final static String SHA1_EXTENSION = "sha1";

	private final static String XML_EXTENSION = "xml";

	public static final String METAPROFILESS_URL_PROPERTY = "com.pelviza.xstudio.metaprofilesUrl";

	private final static String METAPROFILES_URL = "https://files.example/support/xstudio/metaprofiles";
	private final static String METAPROFILES_TABLE = "metaprofiles.xml";

	// Variables.
	private final String metaprofilesUrl;

	// Variable for xml metaprofiles.
	private ObservableList<QSMetaProfile> metaProfiles = FXCollections.observableArrayList();


	/**
	 * Class constructor, initializes the manager.
	 */
	public MetaProfilesManager() {
		// Check if the metaprofiles URL has been set by command line argument.
		String metaprofilesUrlProperty = System.getProperty(METAPROFILESS_URL_PROPERTY);
		// An unset or empty property falls back to the default repository URL.
		metaprofilesUrl = (metaprofilesUrlProperty != null && !metaprofilesUrlProperty.isEmpty()) ? 
				metaprofilesUrlProperty : METAPROFILES_URL;
	}

	/**
	 * Reads the quick setup metaprofiles from the given location, search the
	 * files, parse them and add them to the manager list.
	 *
	 * <p>This method runs in the caller thread.</p>
	 *
	 * @param metaprofilesLocation Location where the metaprofiles are stored.
	 */
	public void readMetaProfiles(final String metaprofilesLocation) {
		readMetaProfiles(metaprofilesLocation, null);
	}

	/**
	 * Reads the quick setup metaprofiles from the given location, search the
	 * files, parse them and add them to the manager list.
	 *
	 * <p>This method runs in the caller thread.</p>
	 *
	 * @param metaprofilesLocation Location where the metaprofiles are stored.
	 * @param callback Metaprofiles parsing notification listener.
	 */
	public void readMetaProfiles(final String metaprofilesLocation, final ResourcesParseListener callback) {

		File location = new File(metaprofilesLocation);
		// A missing location leaves the list unchanged.
		if (!location.exists())
			return;

		// Look for directories in the Metaprofiless location.
		File[] directories = location.listFiles();
		if (directories == null)
			return;

		for (File resourceDirectory : directories) {
			if (!resourceDirectory.isDirectory())
				continue;	// Not a dir, continue to next.

			// Get the metaprofile file.
			File resourceFile = new File(resourceDirectory, String.format("%s.%s",
					resourceDirectory.getName(), XML_EXTENSION));
			// Only folders holding "<folder>/<folder>.xml" are loaded; others are skipped.
			if (!resourceFile.isFile())
				continue;	// Nonexisting resource file, continue to next.

			// Parse the metaprofile.
			final QSMetaProfile resource = QSMetaProfile.loadProfile(resourceFile.getAbsolutePath());
			// Add the metaprofile to the manager.
			final int index = metaProfiles.indexOf(resource);
			// The observed list is only changed on the JavaFX thread. The index is taken
			// beforehand, so an entry equal to the new profile is replaced rather than duplicated.
			Platform.runLater(() -> {
				if (index == -1) 
					metaProfiles.add(resource);
				else
					metaProfiles.set(index, resource);
			});
		}
	}

	/**
	 * Retrieves the quick setup metaprofile list from the remote resources repository and
	 * syncs it with the local metaprofiles.
	 *
	 * @param metaprofilesLocation Location where the metaprofiles are stored.
	 */
	public void syncMetaProfiles(final String metaprofilesLocation) {
		syncMetaProfiles(Arrays.asList(metaprofilesUrl), metaprofilesLocation);
	}

	/**
	 * Retrieves the quick setup metaprofile list from the provided repositories and
	 * syncs it with the local metaprofiles.
	 *
	 * @param repositories The list of the repositories from which the metaprofiles will be retrieved.
	 * @param metaprofilesLocation Location where the metaprofiles are stored.
	 */
	public void syncMetaProfiles(final List<String> repositories, final String metaprofilesLocation) {
		// Create the dir if it does not exist.
		final File location = new File(metaprofilesLocation);
		// If the folder cannot be created, listFiles returns null and the sync returns without
		// reading.
		if (!location.exists())
			location.mkdirs();

		// This snapshot is taken once. A profile fetched for an earlier repository is not found
		// when a later repository lists the same id, so it is downloaded again and replaced.
		File[] directories = location.listFiles((File pathName) -> pathName.isDirectory());
		if (directories == null)
			return;

		for (final String repository : repositories) {
			// Sync the metaprofiles for this repository.
			try {
				// Create a metaprofile table parser.
				MetaProfileTable table = MetaProfileTable.parse(new URL(String.format("%s/%s", repository, METAPROFILES_TABLE)));
				for (MetaProfileTableElement metaprofile : table.getMetaProfiles()) {
					// Look for a folder with the metaprofile id in the metaprofiles location.
					File resourceDir = findDir(FilenameUtils.removeExtension(metaprofile.getId()), directories);
					try {
						if (resourceDir == null) {
							// The metaprofile is not found, fetch it.
							downloadMetaProfile(repository, metaprofile, location);
						} else {
							// The metaprofile exists, verify the checksum.
							File[] files = resourceDir.listFiles((File file) -> (file.isFile() && FilenameUtils.isExtension(file.getName(), SHA1_EXTENSION)));
							if (files != null) {
								// Only exactly one marker matching the table checksum, ignoring
								// case, counts as up to date. Zero or several markers force a new
								// download. If the listing fails (null), nothing is fetched.
								if (files.length != 1 ||
										!FilenameUtils.removeExtension(files[0].getName())
										.equalsIgnoreCase(metaprofile.getSha1()))
									// The metaprofile checksums are different, fetch it.
									downloadMetaProfile(repository, metaprofile, location);
							}
						}
					} catch (IOException e) {
						// A failure for one profile is printed, and the rest of the table still
						// syncs.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// A failure reading one repository's table skips only that repository. The local
				// read below still runs.
				e.printStackTrace();
			}
		}

		// Now read the metaprofiles to add new ones if any.
		readMetaProfiles(metaprofilesLocation);
	}

	/**
	 * Returns the list of metaprofiles.
	 * 
	 * @return Meta profile list.
	 */
	public ObservableList<QSMetaProfile> getMetaProfiles() {
		return metaProfiles;
	}

	/**
	 * Returns the directory with the provided name.
	 * 
	 * @param name The name of the directory to find.
	 * @param dirList The list of the directories where to find the given one.
	 * 
	 * @return The found directory, {@code null} if not found.
	 */
	private File findDir(final String name, final File[] dirList) {
		for (File dir : dirList) {
			// Names compare ignoring case, and the first match wins.
			if (dir.isDirectory() && dir.getName().equalsIgnoreCase(name))
				return dir;
		}
		return null;
	}

	/**
	 * Downloads the given metaprofile and stores it in the provided location.
	 * 
	 * @param repository The metaprofile repository URL.
	 * @param metaprofile The metaprofile to fetch. 
	 * @param location The location where to store the metaprofile.
	 * 
	 * @throws IOException if fetch process fails.
	 */
	private void downloadMetaProfile(final String repository, final MetaProfileTableElement metaprofile, final File location) throws IOException {
		File destDir = new File(location, FilenameUtils.removeExtension(metaprofile.getId()));
		File zipFile = new File(location, metaprofile.getId());
		// Folder and archive names come from the table's id, so ids that resolve outside the
		// metaprofiles location are refused before anything is deleted or written.
		if (!isInsideDir(location, destDir) || !isInsideDir(location, zipFile))
			throw new IOException(String.format("Invalid metaprofile id: %s", metaprofile.getId()));
		File sha1File = new File(destDir, String.format("%s.%s", metaprofile.getSha1(), SHA1_EXTENSION));
		// The checksum becomes a file name and must also resolve inside the profile folder.
		if (!isInsideDir(destDir, sha1File))
			throw new IOException(String.format("Invalid metaprofile checksum: %s", metaprofile.getSha1()));
		// The old copy is removed before the download, so a failed download leaves no copy of this
		// profile.
		if (destDir.exists()) {
			// Delete the existing folder.
			FileUtils.forceDelete(destDir);
		}
		// Download the zipped metaprofile to the destination folder.
		try {
			// The empty "<sha1>.sha1" marker is only created once unzip succeeds. The sync
			// compares its name against the table to decide whether to download again.
			FileUtils.copyURLToFile(new URL(String.format("%s/%s", repository, metaprofile.getId())), zipFile);
			// Now extract the metaprofile.
			ZipUtils.unZip(zipFile, location);
			// Generate the sha1 file.
			sha1File.createNewFile();
		} finally {
			// Delete the zip file.
			FileUtils.forceDelete(zipFile);
		}
	}

	/**
	 * Returns whether the given file is located inside the given directory.
	 * 
	 * @param baseDir The base directory.
	 * @param file The file to check.
	 * 
	 * @return {@code true} if the file is inside the directory, {@code false} otherwise.
	 * 
	 * @throws IOException if the canonical paths cannot be resolved.
	 */
	private static boolean isInsideDir(final File baseDir, final File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps a sibling sharing the prefix from matching. For example,
		// "/data/mp2/x" does not start with "/data/mp/". baseDir itself is rejected too.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

}
