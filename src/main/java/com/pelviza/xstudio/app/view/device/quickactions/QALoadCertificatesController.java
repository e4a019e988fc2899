package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.operations.AbstractFileSystemManager;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAPI;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.FileSystemUtils;
import com.pelviza.xstudio.app.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

import jermit.protocol.SerialFileTransferSession;

public class QALoadCertificatesController extends AbstractQuickActionController {

	private static final String SETTING_UC = "UC";
	private static final String PEM_EXTENSION = ".pem";
	private static final String FILENAME_IDENTITY = "identity" + PEM_EXTENSION;
	private static final String FILENAME_CA_CERTS = "ca_certs" + PEM_EXTENSION;
	private static final String CERTS_LOCATION = "cert";

	// Variables.
	@FXML private TextField privateKeyTextField;
	@FXML private TextField certificateTextField;
	@FXML private TextField caRootTextField;

	@FXML private Button privateKeyButton;
	@FXML private Button certificateButton;
	@FXML private Button caRootButton;

	private File privateKey;
	private File certificate;
	private File caRoot;

	private AbstractFileSystemManager fileSystemManager;

	private final Object waitLock = new Object();

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#loadSettings()
	 */
	@Override
	public void loadSettings() {
		applyButton.disableProperty().bind(privateKeyTextField.textProperty().isEmpty()
				.or(certificateTextField.textProperty().isEmpty())
				.or(caRootTextField.textProperty().isEmpty()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getReadSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getWriteSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationRead()
	 */
	@Override
	protected void configurationRead() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationSaved()
	 */
	@Override
	protected void configurationSaved() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#onControlPlaced(javafx.scene.layout.Region)
	 */
	@Override
	public void onControlPlaced(Region mainRegion) {	// Do nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#saveConfiguration()
	 */
	@Override
	public void saveConfiguration() {
		// Remember the current sharing state so both completion handlers can put it back. Sharing
		// is allowed during the action only for an API-mode module whose file system manager is
		// the API one.
		boolean sharableConnection = dashboardController.canShareDeviceConnection();
		if (device instanceof AbstractXBeeModule) {
			AbstractXBeeModule xbeeDevice = (AbstractXBeeModule)device;
			dashboardController.setSharableConnection(xbeeDevice.operatingModeProperty().get().isApi()
					&& xbeeDevice.getFileSystemManager() instanceof FileSystemManagerAPI);
		} else {
			dashboardController.setSharableConnection(false);
		}
		// Save configuration.
		AtomicBoolean wasPortBusy = new AtomicBoolean();
		Task task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				actionInProgress = true;
				String serialPort = dashboardController.getSerialPortFromDevice(device);
				wasPortBusy.set(dashboardController.isSerialPortInUse(serialPort));
				if (!wasPortBusy.get()) dashboardController.setPortBusy(serialPort, true);
				// Get the file system manager.
				if (!(device instanceof LocalXBeeModule))
					throw new Exception(XStudioAddon.getBundle().getString("qa.device_snapshot.error.fs_not_supported"));
				fileSystemManager = ((LocalXBeeModule)device).getFileSystemManager();
				if (fileSystemManager == null
						|| ((LocalXBeeModule)device).getXBeeDevice() == null
						|| ((LocalXBeeModule)device).getXBeeDevice().getXBeeProtocol() != XBeeProtocol.WISUN)
					throw new Exception(XStudioAddon.getBundle().getString("qa.device_snapshot.error.fs_not_supported"));
				// Validate certificates.
				if (privateKey == null || certificate == null || caRoot == null)
					throw new Exception(XStudioAddon.getBundle().getString("qa.load_certificates.error.files_missing"));
				// Concat private key to certificate and rename the CA root certificate.
				File identityFile = new File(FILENAME_IDENTITY);
				FileUtils.concatFilesWithNull(privateKey, certificate, identityFile);
				// Copies into the temp directory, so the user's CA file is never renamed. The
				// fields keep the files the user picked, for another apply.
				File caRootFile = getTempRenamedFile(caRoot, FILENAME_CA_CERTS);
				// Upload certificates.
				connect();
				try {
					parentController.getOperationProgressListener().subTask(
							XStudioAddon.getBundle().getString("filesystem.task.pre_upload"));
					// Create file list.
					List<File> files = new ArrayList<>(Arrays.asList(identityFile, caRootFile));
					long totalLength = FileSystemUtils.getLength(files, fileSystemManager);
					// Retrieve the file system information.
					HashMap<String, Long> fsInfoMap = FileSystemUtils.parseFileSystemInfo(fileSystemManager);
					// If file system requires format.
					if (fileSystemManager.getErrorMessage() != null
							&& !fileSystemManager.getErrorMessage().isEmpty()
							&& fileSystemManager.getErrorMessage().contains("format required")
							&& formatFileSystem(parentController.getOperationProgressListener()))
						fsInfoMap = FileSystemUtils.parseFileSystemInfo(fileSystemManager);

					// Check if there is enough space to upload the files.
					if (fsInfoMap.get("free") != null && totalLength > (long)fsInfoMap.get("free")) {
						throw new Exception(XStudioAddon.getBundle().getString("filesystem.error.insufficient_space.description"));
					}
					parentController.getOperationProgressListener().beginTask(
							XStudioAddon.getBundle().getString("filesystem.task.upload"), (int)totalLength);
					// Stops on cancel, or when uploadFile returns false. That only happens after a
					// cancel, because other upload failures throw.
					for (File file : files) {
						if (parentController.getOperationProgressListener().isCanceled()
								|| !uploadFile(file, CERTS_LOCATION, false, parentController.getOperationProgressListener()))
							break;
					}
				} finally {
					// Always close the file system before the UC command, and also when an upload
					// throws.
					disconnect();
				}
				identityFile.delete();
				// A canceled upload sends no load command.
				if (parentController.getOperationProgressListener().isCanceled())
					return null;

				parentController.getOperationProgressListener().beginTask(
						XStudioAddon.getBundle().getString("qa.load_certificates.loading"), -1);
				// UC is sent with no value. A null status or any status other than OK fails the
				// task.
				ATCommandStatus commandStatus = XBeeConfiguration.setParameter(
						((LocalXBeeModule)device).getXBeeDevice(),
						SETTING_UC,
						null,
						parentController.getOperationProgressListener());
				// A null status is also treated as a failure.
				if (commandStatus == null || commandStatus != ATCommandStatus.OK)
					throw new Exception(XStudioAddon.getBundle().getString("qa.load_certificates.error.command"));
				return null;
			}
		};
		task.setOnSucceeded(e -> {
			actionInProgress = false;
			if (!wasPortBusy.get()) dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
			dashboardController.setSharableConnection(sharableConnection);
			parentController.hideLoadingBox();
		});
		task.setOnFailed(e -> {
			actionInProgress = false;
			// The identity file holds the private key: it does not stay behind a failure.
			new File(FILENAME_IDENTITY).delete();
			TabPopup.openError(XStudioAddon.getBundle().getString("qa.load_certificates.error.title"),
				MessageFormat.format(XStudioAddon.getBundle().getString("qa.load_certificates.error.description"),
				task.getException().getMessage()), tabController);
			parentController.hideLoadingBox();
			if (!wasPortBusy.get()) dashboardController.setPortBusy(dashboardController.getSerialPortFromDevice(device), false);
			dashboardController.setSharableConnection(sharableConnection);
		});
		// The handlers are set before this check, but if the process may not start, the task never
		// runs and the sharing state is put back here.
		if (!dashboardController.canStartProcess(device)) {
			dashboardController.setSharableConnection(sharableConnection);
			return;
		}
		parentController.executeTask(task, XStudioAddon.getBundle().getString(
				"qa.load_certificates.loading"), -1);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#synchronizeSettings()
	 */
	@Override
	public void synchronizeSettings() {
		privateKeyTextField.setText("");
		privateKey = null;
		certificateTextField.setText("");
		certificate = null;
		caRootTextField.setText("");
		caRoot = null;
	}

	/**
	 * Handles the private key select button press.
	 */
	@FXML
	private void handleSelectPrivateKey() {
		privateKey = selectFile(XStudioAddon.getBundle().getString(
				"qa.load_certificates.chooser.private_key"), privateKeyButton);
		if (privateKey != null) {
			privateKeyTextField.setText(privateKey.getAbsolutePath());
		}
	}

	/**
	 * Handles the certificate select button press.
	 */
	@FXML
	private void handleSelectCertificate() {
		certificate = selectFile(XStudioAddon.getBundle().getString(
				"qa.load_certificates.chooser.certificate"), certificateButton);
		if (certificate != null) {
			certificateTextField.setText(certificate.getAbsolutePath());
		}
	}

	/**
	 * Handles the CA root select button press.
	 */
	@FXML
	private void handleSelectCARoot() {
		caRoot = selectFile(XStudioAddon.getBundle().getString(
				"qa.load_certificates.chooser.ca_root"), caRootButton);
		if (caRoot != null) {
			caRootTextField.setText(caRoot.getAbsolutePath());
		}
	}

	/**
	 * Prompts a file selection dialog
	 * 
	 * @return {@code File} the selected file. Returns {@code null} if there is no file
	 *                      selected.
	 */
	private File selectFile(String title, Button button) {
		FileChooser firmwareFileChooser = new FileChooser();
		firmwareFileChooser.setTitle(title);
		// Starts in the folder of the last selected file and only lists .pem files. The private
		// key button gets its own filter label.
		firmwareFileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		firmwareFileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(
						XStudioAddon.getBundle().getString(
								button == privateKeyButton ? "qa.load_certificates.chooser.filter_pk"
										: "qa.load_certificates.chooser.filter"),
						"*" + PEM_EXTENSION));

		File selectedFile = firmwareFileChooser.showOpenDialog(button.getScene().getWindow());
		if (selectedFile != null)
			GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
		return selectedFile;
	}

	/**
	 * Returns whether the file system is open.
	 *
	 * @return {@code true} if file system is open, {@code false} otherwise.
	 */
	private boolean isOpen() {
		if (fileSystemManager != null && fileSystemManager.isOpen())
			return true;
		return false;
	}

	/**
	 * Establishes connection with the device.
	 *
	 * @throws Exception if the connection could not be established or if it is already
	 *                   established.
	 */
	private void connect() throws Exception {
		// An already open file system is an error rather than being reused, so the action never
		// works on a session it did not open.
		if (isOpen())
			throw new Exception(XStudioAddon.getBundle().getString("filesystem.error.already_connected.description"));
		if (!fileSystemManager.open())
			throw new Exception(MessageFormat.format(
					XStudioAddon.getBundle().getString("filesystem.error.connect.description"),
					fileSystemManager.getErrorMessage()));
	}

	/**
	 * Finalizes the connection with the device.
	 */
	private void disconnect() {
		if (!isOpen()) return;
		fileSystemManager.close();
	}

	/**
	 * Creates a Temp file with the specified name of the original provided file.
	 *
	 * @param originalFile {@code File}   File to copy.
	 * @param newName      {@code String} The name of the new file.
	 *
	 * @return {@code File} Copied file with the new name.
	 * @throws IOException
	 */
	private File getTempRenamedFile(File originalFile, String newName) throws IOException {
		// Fixed name in the temp directory. REPLACE_EXISTING lets a later run overwrite the copy
		// left by an earlier one.
		File temp = new File(System.getProperty("java.io.tmpdir"), newName);
		java.nio.file.Files.copy(originalFile.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return temp;
	}

	/**
	 * Requests a format operation and initializes it if confirmed.
	 *
	 * @param listener {@code IOperationProgressListener} progress listener to follow up operation.
	 *
	 * @return {@code true} if formatted, {@code false} otherwise.
	 * @throws Exception
	 */
	private boolean formatFileSystem(IOperationProgressListener listener) throws Exception {
		AtomicBoolean format = new AtomicBoolean(false);
		Platform.runLater(() -> {
			format.set(TabPopup.openQuestion(XStudioAddon.getBundle().getString("filesystem.question.format_required.title"),
					XStudioAddon.getBundle().getString("filesystem.question.format_required.description"),
					tabController) == TabPopupButtonType.YES);
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		});
		synchronized (waitLock) {
			try {
				waitLock.wait();
			} catch (InterruptedException e) {}
		}
		if (format.get()) {
			listener.beginTask(XStudioAddon.getBundle().getString("filesystem.task.format"), -1);
			fileSystemManager.formatFS();
			return true;
		}
		return false;
	}

	/**
	 * Uploads the {@link File} object selected.
	 *
	 * @param file        {@code File} Selected file to upload.
	 * @param destDir     {@code String} The directory on the device to upload the file to.
	 * @param timeStamp   {@code boolean} timestamp flag passed to the upload operation.
	 * @param listener    {@code IOperationProgressListener} progress listener to follow up operation.
	 *
	 * @return {@code boolean} {@code true} if the file was uploaded successfully, {@code false} otherwise.
	 *
	 * @throws Exception
	 */
	private boolean uploadFile(File file, String destDir, boolean timeStamp,
			IOperationProgressListener listener) throws Exception {
		String remotePath = file.getName();
		// For example "cert/ca_certs.pem". With a null destDir, the bare file name is used.
		if (destDir != null) remotePath = destDir + "/" + remotePath;
		listener.subTask(MessageFormat.format(
				XStudioAddon.getBundle().getString("filesystem.task.upload_file"),
				file.getAbsolutePath(), FileSystemUtils.getHumanReadableByteCount(file.length())));
		// If there is a file with this name, open confirmation dialog.
		FileSystemElement oldFile = null;
		List<FileSystemElement> elements = fileSystemManager.listDirectory(destDir);
		if (elements != null)
			for (FileSystemElement element : elements) {
				// Only a regular file with the same name counts as existing. A directory of that
				// name does not prompt.
				if (!element.isDirectory() && element.getName().equals(file.getName())) {
					oldFile = element;
					break;
				}
			}
		AtomicBoolean overwrite = new AtomicBoolean(false);
		if (oldFile != null) {
			String title = MessageFormat.format(
					XStudioAddon.getBundle().getString("filesystem.question.overwrite.description"),
					XStudioAddon.getBundle().getString("filesystem.uploading"),
					file.getAbsolutePath(),
					FileSystemUtils.getHumanReadableByteCount(file.length()),
					oldFile.getPath(), FileSystemUtils.getHumanReadableByteCount(oldFile.getSize()));
			Platform.runLater(() -> {
				overwrite.set(TabPopup.openQuestion(XStudioAddon.getBundle().getString("filesystem.question.overwrite.title"),
						title, tabController) == TabPopupButtonType.YES);
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			});
			// The background thread waits here for the overwrite answer given on the FX thread.
			synchronized (waitLock) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) {}
			}
		}
		// Declining the overwrite counts as success, so the loop moves on to the next file without
		// uploading this one.
		if (oldFile != null && !overwrite.get()) return true;

		boolean uploaded = fileSystemManager.putFile(file.getAbsolutePath(), remotePath, timeStamp,
				new FileSystemTransferListener(listener, file.length() > 0 ? file.length() : 1));
		// A failed put after a cancel returns false without an error. Any other failure throws
		// with the manager's message.
		if (!uploaded && !listener.isCanceled()) {
			String error = fileSystemManager.getErrorMessage();
			throw new Exception(MessageFormat.format(
					XStudioAddon.getBundle().getString("filesystem.error.upload.title"), error));
		}
		return uploaded;
	}

	/**
	 * {@code IFileSystemListener} implementation to redirect the progress to the
	 * {@code IOperationProgressListener}.
	 */
	private class FileSystemTransferListener implements IFileSystemListener {
		private IOperationProgressListener listener;
		private long fileLength;

		private long previousWork = 0;

		public FileSystemTransferListener(IOperationProgressListener listener, long fileLength) {
			this.listener = listener;
			this.fileLength = fileLength;
		}

		@Override
		public void transferStarted(boolean upload) {}

		@Override
		public void updateProgress(int percentage) {
			// Converts a percentage into a work delta since the last update. With a length of
			// 2000, 25% gives 500 and then 60% gives 1200, so 700 is reported.
			long newWork = fileLength * percentage / 100;
			listener.worked((int)(newWork - previousWork));
			previousWork = newWork;
		}

		@Override
		public void transferFinished() {}

		@Override
		public void stateChanged(SerialFileTransferSession.State arg0) {}

		@Override
		public void transferFailed(String arg0) {}

		@Override
		public boolean isCanceled() {
			return listener.isCanceled();
		}

		@Override
		public void subTask(String subTask) {
			listener.subTask(subTask);
		}

		@Override
		public void formatStarted() {}

		@Override
		public void formatFinished() {}

		@Override
		public void formatFailed(String arg0) {}

		@Override
		public void updateFormatProgress(int arg0) {}
	}
}
