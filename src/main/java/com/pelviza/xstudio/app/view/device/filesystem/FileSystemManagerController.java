package com.pelviza.xstudio.app.view.device.filesystem;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;
import com.pelviza.xctung.xbee.operations.AbstractFileSystemManager;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAPI;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.sun.javafx.tk.Toolkit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;

import jermit.protocol.SerialFileTransferSession;

public class FileSystemManagerController extends AbstractNavigationPageController {

	// Variables.
	private static final double WIDTH_NAME = 0.8;
	private static final double WIDTH_SIZE = 0.2;

	private static final String SHA256_ALGORITHM = "SHA-256";

	private static final String STYLE_DRAG_OVER = "filesystem-row-drag-over";

	@FXML
	private javafx.scene.control.Button formatFilesystemButton;
	@FXML
	private javafx.scene.control.Label operationStatusLabel;

	@FXML
	private javafx.scene.control.TextField localPathField;
	@FXML
	private javafx.scene.control.TextField remotePathField;

	@FXML
	private javafx.scene.control.TableView<File> localTable;
	@FXML
	private javafx.scene.control.TableColumn<File, File> localNameColumn;
	@FXML
	private javafx.scene.control.TableColumn<File, File> localSizeColumn;
	@FXML
	javafx.scene.control.TableView<FileSystemElement> remoteTable;
	@FXML
	private javafx.scene.control.TableColumn<FileSystemElement, FileSystemElement> remoteNameColumn;
	@FXML
	private javafx.scene.control.TableColumn<FileSystemElement, FileSystemElement> remoteSizeColumn;

	@FXML
	private Label usageLabel;

	AbstractFileSystemManager fileSystemManager;
	/**
	 * A null value means the table shows the file system roots instead of a directory.
	 */
	private File localPath = new File("");
	/**
	 * This stays null until the first successful remote listing. The upload and drag-over checks
	 * use it as a sign that the device has been listed.
	 */
	private String remotePath = null;
	/**
	 * This field is shared by the remote listing task and the drop handler. It holds the remote
	 * path being listed, or the name of the row's directory that a drop targets.
	 */
	String directory = null;

	private SimpleBooleanProperty operationInProgressProperty = new SimpleBooleanProperty(false);

	private boolean applyToSession = false;
	/**
	 * This holds the answer to the latest overwrite question and persists across files and
	 * operations. It starts as true.
	 */
	private boolean overwriteFiles = true;

	private ProgressPopup progressPopup;
	/**
	 * These values are parsed from the device info text and only overwritten, never removed.
	 */
	private HashMap<String, Long> fsInfo = new HashMap<>();

	/**
	 * This object has two roles: it is the key for the nested event loop in navigateTo, and the
	 * monitor that task threads wait on while an overwrite question is open.
	 */
	private final Object waitLock = new Object();

	private ContextMenu contextMenu;

	/**
	 * An event filter to handle the Enter press in the local and remote file system
	 * path fields to navigate to that directory.
	 */
	private EventHandler<javafx.scene.input.KeyEvent> textEventFilter = event -> {
		// Do not process events while an operation is in progress.
		if (operationInProgressProperty.get())
			return;

		TextField source = (TextField) event.getSource();
		boolean local = source == localPathField;

		if (event.getCode() == KeyCode.ENTER) {
			// If navigation fails, the field is reset to the path still shown in the table.
			if ((local && !navigateTo(localPathField.getText(), true)) || (!local && !navigateTo(remotePathField.getText(), false))) {
				source.setText(local ? localPath == null ? "" : localPath.getAbsolutePath() : remotePath == null ? "" : remotePath);
			}
		}
	};

	/**
	 * Event filter to handle key presses events on the local and remote tables.
	 * <ul>
	 * <li>Delete key: Deletes selected local or remote resources.</li>
	 * <li>Enter key: Enters to the selected directory on the table.</li>
	 * <li>Backspace key: Goes back to the parent directory on the table.</li>
	 * <li>F2 key: Renames selected local or remote resource.</li>
	 * </ul>
	 */
	private EventHandler<javafx.scene.input.KeyEvent> tableEventFilter = event -> {
		// Do not process events while an operation is in progress.
		if (operationInProgressProperty.get())
			return;

		TableView source = (TableView) event.getSource();
		boolean local = source == localTable;
		String navigationPath;
		Object selectedItem;
		int selectedItems = source.getSelectionModel().getSelectedItems().size();
		ObservableList<?> list = source.getSelectionModel().getSelectedItems();

		switch (event.getCode()) {
		case DELETE:
			// Local deletion is not offered on the roots list. A selection that includes ".." is
			// never deleted.
			if ((!local || localPath != null) && !isParentSelected(source) && selectedItems > 0) {
				openDeleteDialog(list, local);
			}
			break;
		case ENTER:
			if (selectedItems != 1)
				return;
			selectedItem = list.get(0);
			if (local) {
				File file = (File) selectedItem;
				if (file == null)
					navigateTo(null, true);
				else if (file.isDirectory())
					navigateTo(file.getName().equals("..") ? localPath.getParent() : file.getAbsolutePath(), true);
			} else {
				FileSystemElement element = (FileSystemElement) selectedItem;
				if (element.getName().equals("..") || element.isDirectory())
					navigateTo(element.getPath(), false);
			}
			break;
		case BACK_SPACE:
			// Backspace does nothing on the roots list, which has no parent level.
			if (local && localPath == null)
				return;
			navigationPath = null;
			// At a root there is no parent, so navigationPath stays null and the roots are listed.
			if (local && localPath.getParentFile() != null)
				navigationPath = localPath.getParentFile().getAbsolutePath();
			else if (!local)
				navigationPath = AbstractFileSystemManager.getParentPath(remotePath);
			navigateTo(navigationPath, local);
			break;
		case F5:
			refresh(local);
			break;
		case F2:
			// Remote rename requires MV support, and no selected element may be secure.
			if ((local && localPath == null) || (!local && (!fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.MV) || !areNormalFiles(list))))
				return;
			boolean isParentSelected = selectedItems == 1
					&& ((selectedItems == 1 && list.get(0) instanceof File && ((File) list.get(0)).getName().equals(".."))
							|| (selectedItems == 1 && list.get(0) instanceof FileSystemElement
									&& ((FileSystemElement) list.get(0)).getName().equals("..")));
			if (selectedItems == 1 && !isParentSelected)
				openRenameDialog(list.get(0), local);
			break;
		default:
			break;
		}
	};

	@FXML
	private void initialize() {
		// The format button stays disabled while any operation is running. executePostInitActions
		// breaks this binding when FORMAT is unsupported.
		formatFilesystemButton.disableProperty().bind(operationInProgressProperty);

		// Add text field event filter to navigate through local and remote path
		// fields.
		localPathField.addEventFilter(KeyEvent.KEY_PRESSED, textEventFilter);
		remotePathField.addEventFilter(KeyEvent.KEY_PRESSED, textEventFilter);

		// Add row factory to the local path table.
		localTable.setRowFactory(tv -> {
			TableRow<File> row = new TableRow<File>();
			row.setOnMouseClicked(event -> {
				if (row.isEmpty())
					localTable.getSelectionModel().clearSelection();
				// A single context menu is shared by both tables. Any open one is hidden before a
				// new click is handled.
				if (contextMenu != null && contextMenu.isShowing())
					contextMenu.hide();
				if (event.getClickCount() == 1 && event.getButton() == MouseButton.SECONDARY) {
					// The menu is rebuilt on each right-click, so its disabled states reflect the
					// selection and operation state at that moment.
					contextMenu = createContextMenu(true);
					contextMenu.show(row, event.getScreenX() + 5, event.getScreenY() + 5);
				} else if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY && !row.isEmpty()) {
					File file = row.getItem();
					if (file == null) {
						navigateTo(null, true);
					} else if (file.isDirectory()) {
						// ".." goes to the parent path. At a root the parent is null, which lists
						// the roots.
						String navigationPath = file.getName().equals("..") ? localPath.getParent() : file.getAbsolutePath();
						navigateTo(navigationPath, true);
					}
				}
			});
			setDragDropEvents(row, true);
			return row;
		});
		localTable.addEventFilter(KeyEvent.KEY_PRESSED, tableEventFilter);
		localTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// Add row factory to the remote path table.
		remoteTable.setRowFactory(tv -> {
			TableRow<FileSystemElement> row = new TableRow<FileSystemElement>();
			row.setOnMouseClicked(event -> {
				if (row.isEmpty())
					remoteTable.getSelectionModel().clearSelection();
				if (contextMenu != null && contextMenu.isShowing())
					contextMenu.hide();
				if (event.getClickCount() == 1 && event.getButton() == MouseButton.SECONDARY) {
					contextMenu = createContextMenu(false);
					contextMenu.show(row, event.getScreenX() + 5, event.getScreenY() + 5);
				} else if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY && !row.isEmpty() && !operationInProgressProperty.get()) {
					FileSystemElement element = row.getItem();
					if (element.getName().equals("..") || element.isDirectory()) {
						String navigationPath = element.getName().equals("..") ? AbstractFileSystemManager.getParentPath(remotePath) : element.getPath();
						navigateTo(navigationPath, false);
					}
				}
			});
			setDragDropEvents(row, false);
			return row;
		});
		remoteTable.addEventFilter(KeyEvent.KEY_PRESSED, tableEventFilter);
		remoteTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		remoteTable.setPlaceholder(new Label(XStudioAddon.getBundle().getString("filesystem.remote_placeholder")));

		// Set local table columns properties' behavior.
		localNameColumn.prefWidthProperty().bind(localTable.widthProperty().multiply(WIDTH_NAME));
		localNameColumn.setCellValueFactory(f -> new ReadOnlyObjectWrapper<File>(f.getValue()));
		localNameColumn.setCellFactory(column -> new TableCell<File, File>() {
			@Override
			protected void updateItem(File item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? "" : item.getName());
				setAlignment(Pos.CENTER_LEFT);
				setGraphic(new FileSystemResourceView<File>(item, getTableColumn().getWidth(), true));
			}
		});
		// Directories come before files, and names compare without regard to case. Any comparison
		// with a ".." directory returns -1.
		localNameColumn.setComparator((o1, o2) -> {
			if ((o1.isDirectory() && ("..").equals(o1.getName())) || (o2.isDirectory() && ("..").equals(o2.getName())))
				return -1;
			if (o1.isDirectory() && !o2.isDirectory())
				return -1;
			else if (!o1.isDirectory() && o2.isDirectory())
				return 1;
			return (o1.getName()).compareToIgnoreCase(o2.getName());
		});
		localNameColumn.setSortType(TableColumn.SortType.ASCENDING);

		localSizeColumn.prefWidthProperty().bind(localTable.widthProperty().multiply(WIDTH_SIZE));
		localSizeColumn.setCellValueFactory(f -> new ReadOnlyObjectWrapper<File>(f.getValue()));
		localSizeColumn.setCellFactory(column -> new TableCell<File, File>() {
			@Override
			protected void updateItem(File item, boolean empty) {
				super.updateItem(item, empty);
				// The file length cannot be retrieved for paths ending with ":" (like
				// "C:"), so we set "-" in the size column in that case.
				setText(empty ? "" : item.isDirectory() || item.getAbsolutePath().endsWith(":") ? "-" : getHumanReadableByteCount(item.length()));
			}
		});
		// Directories are ordered among themselves by name; files are ordered by byte length.
		localSizeColumn.setComparator((o1, o2) -> {
			if ((o1.isDirectory() && ("..").equals(o1.getName())) || (o2.isDirectory() && ("..").equals(o2.getName())))
				return -1;
			if (o1.isDirectory() && !o2.isDirectory())
				return -1;
			else if (!o1.isDirectory() && o2.isDirectory())
				return 1;
			else if (o1.isDirectory() && o2.isDirectory())
				return (o1.getName()).compareToIgnoreCase(o2.getName());

			return new Long(o1.length()).compareTo(new Long(o2.length()));
		});

		// Set remote table columns properties' behavior.
		remoteNameColumn.prefWidthProperty().bind(remoteTable.widthProperty().multiply(WIDTH_NAME));
		remoteNameColumn.setCellValueFactory(f -> new ReadOnlyObjectWrapper<FileSystemElement>(f.getValue()));
		remoteNameColumn.setCellFactory(column -> new TableCell<FileSystemElement, FileSystemElement>() {
			@Override
			protected void updateItem(FileSystemElement item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? "" : item.getName());
				setAlignment(Pos.CENTER_LEFT);
				setGraphic(new FileSystemResourceView<FileSystemElement>(item, getTableColumn().getWidth()));
			}
		});
		remoteNameColumn.setComparator((o1, o2) -> {
			if ((o1.isDirectory() && ("..").equals(o1.getName())) || (o2.isDirectory() && ("..").equals(o2.getName())))
				return -1;
			if (o1.isDirectory() && !o2.isDirectory())
				return -1;
			else if (!o1.isDirectory() && o2.isDirectory())
				return 1;
			return (o1.getName()).compareToIgnoreCase(o2.getName());
		});
		remoteNameColumn.setSortType(TableColumn.SortType.ASCENDING);

		remoteSizeColumn.prefWidthProperty().bind(remoteTable.widthProperty().multiply(WIDTH_SIZE));
		remoteSizeColumn.setCellValueFactory(f -> new ReadOnlyObjectWrapper<FileSystemElement>(f.getValue()));
		remoteSizeColumn.setCellFactory(column -> new TableCell<FileSystemElement, FileSystemElement>() {
			@Override
			protected void updateItem(FileSystemElement item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? "" : item.isDirectory() ? "-" : getHumanReadableByteCount(item.getSize()));
			}
		});
		remoteSizeColumn.setComparator((o1, o2) -> {
			if ((o1.isDirectory() && ("..").equals(o1.getName())) || (o2.isDirectory() && ("..").equals(o2.getName())))
				return -1;
			if (o1.isDirectory() && !o2.isDirectory())
				return -1;
			else if (!o1.isDirectory() && o2.isDirectory())
				return 1;
			else if (o1.isDirectory() && o2.isDirectory())
				return (o1.getName()).compareToIgnoreCase(o2.getName());

			return new Long(o1.getSize()).compareTo(new Long(o2.getSize()));
		});

		String path = GeneralPreferencesManager.getLastFilesystemPath();
		// A saved path that no longer exists falls back to the roots list.
		if (path == null || !new File(path).exists())
			path = null;
		navigateTo(path, true);
	}

	@FXML
	private void handleFormatFilesystem() {
		formatFilesystem(false);
	}

	@Override
	protected boolean verifyDevice(DigiDevice device) {
		return device instanceof AbstractXBeeModule;
	}

	@Override
	protected void executePostInitActions() {
		fileSystemManager = ((AbstractXBeeModule) device).getFileSystemManager();

		// Disable the format button if the file system manager cannot format.
		if (!fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.FORMAT)) {
			// The button's disable property is bound to operationInProgressProperty. It must be
			// unbound before setDisable, because JavaFX rejects setting a bound property.
			formatFilesystemButton.disableProperty().unbind();
			formatFilesystemButton.setDisable(true);
		}
	}

	@Override
	public boolean canClose() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#showCloseMessage()
	 */
	@Override
	public boolean showCloseMessage() {
		// An empty string is stored while the roots list is shown. Any open connection is then
		// closed.
		GeneralPreferencesManager.setLastFilesystemPath(localPath == null ? "" : localPath.getAbsolutePath());
		disconnect();
		return true;
	}

	/**
	 * Method executed when the page becomes active.
	 */
	@Override
	public void onAppearing() {
		super.onAppearing();
		// No refresh is started while an operation is running; the operation's own handlers
		// refresh when it ends.
		if (operationInProgressProperty.get())
			return;

		// The remote refresh blocks in a nested event loop until the listing ends, so both
		// refreshes are deferred to a later turn of the FX thread.
		Platform.runLater(() -> {
			refresh(true);
			refresh(false);
		});
	}

	/**
	 * Returns whether or not this page can share the device connection. This is only
	 * possible for XBee devices working in API mode that use the API file system
	 * manager.
	 *
	 * @return {@code true} if this page can share the device connection, {@code
	 *         false} otherwise.
	 *
	 * @see #stopDeviceProcess(String)
	 */
	@Override
	public boolean canShareDeviceConnection() {
		if (!(device instanceof AbstractXBeeModule))
			return false;
		AbstractXBeeModule xbee = (AbstractXBeeModule) device;
		// Sharing is allowed only for API-mode modules that use the API file system manager.
		if (xbee.operatingModeProperty().get().isApi() && xbee.getFileSystemManager() instanceof FileSystemManagerAPI) {
			// XBee API file system.
			return true;
		}
		return false;
	}

	/**
	 * Returns whether or not this page is capable of closing device connection. Returning
	 * {@code true} will allow the user to close device connection associated to this
	 * page and the parent device. Returning {@code false} will not allow user to close
	 * device connection from this page.
	 *
	 * @return {@code true} if device connection associated with this page and the parent
	 *         device can be closed, {@code false} otherwise.
	 */
	@Override
	public boolean canCloseDeviceConnection() {
		return false;
	}

	/**
	 * Stops the device process that matches the given name if this page is being executed
	 * and running on the associated device.
	 *
	 * @param process
	 *            The name of the process to stop.
	 *
	 * @return Boolean indicating whether the process has been stopped or not.
	 */
	@Override
	public boolean stopDeviceProcess(String process) {
		return false;
	}

	@Override
	public AppCapability getAppCapability() {
		return AppCapability.FILESYSTEM;
	}

	/**
	 * Returns the given bytes in a human readable format, for example: 1024 bytes ->
	 * 1.0 KB.
	 *
	 * @param bytes
	 *            The bytes to convert.
	 *
	 * @return The human readable byte count representation.
	 */
	public static String getHumanReadableByteCount(long bytes) {
		int unit = 1024;
		// Values below 1024, including negative ones, are printed as plain bytes with no decimal.
		if (bytes < unit)
			return bytes + " B";
		// The unit index is the integer part of log base 1024. Example: 1536 bytes gives log ratio
		// 1.06, so exp is 1, the prefix is 'K', and the text is "1.5 KB". Long.MAX_VALUE gives exp
		// 6 ('E'), the last letter available, so charAt stays in range.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = String.valueOf(("KMGTPE").charAt(exp - 1));
		// The decimal separator follows the default locale of String.format.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Indicates whether the device connection is open or not.
	 *
	 * @return {@code true} if the device connection is open, {@code false}
	 *         otherwise.
	 */
	private boolean isOpen() {
		if (fileSystemManager == null || !fileSystemManager.isOpen())
			return false;
		return true;
	}

	/**
	 * Opens device connection if necessary and starts file system manager.
	 *
	 * @return {@code true} if connection was successful, {@code false} otherwise.
	 */
	final boolean connect() {
		// No local connection is opened for Cloud devices.
		if (device instanceof CloudXBeeModule)
			return true;

		if (!canStartProcess(device))
			return false;

		// Check if XBee connection was opened.
		if (isOpen()) {
			openError(XStudioAddon.getBundle().getString("filesystem.error.connect.title"), XStudioAddon.getBundle().getString("filesystem.error.already_connected.description"));
			return false;
		}

		if (!fileSystemManager.open()) {
			openError(XStudioAddon.getBundle().getString("filesystem.error.connect.title"), MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.error.connect.description"), fileSystemManager.getErrorMessage()));
			return false;
		}

		// The serial port is marked busy while this page holds the connection. disconnect() clears
		// the mark after closing.
		setPortBusy(getSerialPortFromDevice(device), true);
		return true;
	}

	/**
	 * Stops the file system manager and closes device connection if necessary.
	 */
	final void disconnect() {
		// No local connection is opened for Cloud devices.
		if (device instanceof CloudXBeeModule)
			return;

		// Calling this with no open connection does nothing, so the finally blocks in the tasks
		// can call it unconditionally.
		if (!isOpen())
			return;

		fileSystemManager.close();

		setPortBusy(getSerialPortFromDevice(device), false);
	}

	/**
	 * Shows the information message in the status bar.
	 *
	 * @param message
	 *            The message to display in the status bar.
	 */
	private void showStatus(String message) {
		operationStatusLabel.setText(message);
		operationStatusLabel.setVisible(true);
	}

	/**
	 * Hides the message in the status bar.
	 */
	private void hideStatus() {
		operationStatusLabel.setVisible(false);
	}

	/**
	 * Navigates to an absolute local or remote file system path.
	 *
	 * @param path
	 *            The path to where to navigate.
	 * @param local
	 *            {@code true} to navigate within the current computer file system,
	 *            {@code false} to navigate within the remote device file system.
	 * @return {@code true} if the path access was successful, {@code false} if an error
	 *         occurred accessing the given path.
	 */
	private boolean navigateTo(String path, boolean local) {

		// Check the path is correct.
		if (local) {
			// A null or empty path lists the file system roots.
			File file = null;
			// A null or empty path lists the file system roots. Any other path must be an existing
			// directory.
			if (path != null && !path.isEmpty())
				file = new File(path);
			if (file != null && !file.isDirectory()) {
				openError(XStudioAddon.getBundle().getString("filesystem.error.invalid_path.title"), MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.error.invalid_path.description"), path));
				return false;
			}
			String oldPath = localPathField.getText();
			localPathField.setText(file == null ? "" : file.getAbsolutePath());
			localPathField.positionCaret(localPathField.getText().length());
			// listFiles returns null when the directory cannot be read. The field text is then
			// restored and an error shown.
			File[] childs = file == null ? File.listRoots() : file.listFiles();
			if (childs == null) {
				localPathField.setText(oldPath);
				localPathField.positionCaret(localPathField.getText().length());
				openError(XStudioAddon.getBundle().getString("filesystem.error.invalid_path.title"), MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.error.invalid_path.description"), path));
				return false;
			}
			localPath = file;
			addFilesToTable(childs);
			localTable.scrollTo(0);
			return true;
		}

		showStatus(XStudioAddon.getBundle().getString("filesystem.task.list"));
		operationInProgressProperty.set(true);
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				// The path is stored in the shared field before connecting. When no path is given,
				// the device's working directory replaces it below, and the FX thread later copies
				// this value into remotePath.
				directory = path;
				// Open connection if necessary.
				if (!connect())
					return null;
				boolean success;
				try {
					if (path == null)
						directory = fileSystemManager.getWorkingDirectory();
					if (directory == null)
						return false;
					String dir = fileSystemManager.changeDirectory(directory);
					if (dir == null)
						return false;
					List<FileSystemElement> elements = fileSystemManager.listDirectory();
					if (elements == null)
						return false;
					updateUsageInfo();
					// Table and field updates are posted to the FX thread because this code runs
					// on the task thread. remotePath changes only after a full successful listing.
					Platform.runLater(() -> {
						FileSystemManagerController.this.remotePath = directory;
						remotePathField.setText(remotePath);
						addElementsToTable(elements);
					});
					success = true;
				} finally {
					disconnect();
				}
				return success;
			}
		};
		EventHandler<WorkerStateEvent> event = (EventHandler<WorkerStateEvent>) e -> {
			hideStatus();
			operationInProgressProperty.set(false);
			boolean result = false;
			// A null value means connect() refused or failed (it has already shown its own error)
			// or the task threw. Only an explicit false from the listing steps reaches the error
			// handling below.
			if (task.getValue() != null) {
				result = task.getValue();
				if (!result) {
					String errorDescription = fileSystemManager.getErrorMessage();
					// Offer to format the file system when the device reports that a format
					// is required.
					if (errorDescription.contains("format required")
							&& TabPopup.openQuestion(XStudioAddon.getBundle().getString("filesystem.question.format_required.title"),
									XStudioAddon.getBundle().getString("filesystem.question.format_required.description"),
									tabController) == TabPopupButtonType.YES)
						formatFilesystem(true);
					else
						openError(XStudioAddon.getBundle().getString("filesystem.error.access_fs.title"), errorDescription);
				}
			}
			// This runs on both success and failure, so the nested loop in navigateTo is always
			// released. On failure, or when connect() returned null, result stays false.
			Toolkit.getToolkit().exitNestedEventLoop(waitLock, result);
		};
		task.setOnSucceeded(event);
		task.setOnFailed(event);
		runTask(task);
		// Blocks the caller until the listing task ends, without freezing the UI, by running a
		// nested FX event loop keyed on waitLock. The worker-state handler must always call
		// exitNestedEventLoop with the same key, or this call never returns. The remote branch
		// therefore gives callers a synchronous boolean, just like the local branch.
		return (boolean) Toolkit.getToolkit().enterNestedEventLoop(waitLock);
	}

	/**
	 * Refreshes the current local or remote directory (based on the {@code local}
	 * parameter).
	 *
	 * @param local
	 *            {@code true} to refresh the local directory, {@code false} to refresh
	 *            the remote directory.
	 */
	private void refresh(boolean local) {
		navigateTo(local ? localPath == null ? null : localPath.getAbsolutePath() : remotePath, local);
	}

	/**
	 * Uploads files existing in the given list of local files into the specified remote
	 * directory of the file system.
	 *
	 * @param files
	 *            The list of local files to upload.
	 * @param directory
	 *            The name of the remote directory where to upload the files.
	 * @param secure
	 *            {@code true} to upload the files securely, {@code false} otherwise.
	 */
	private void startUpload(List<File> files, String directory, boolean secure) {
		showStatus(XStudioAddon.getBundle().getString("filesystem.task.upload"));
		operationInProgressProperty.set(true);

		progressPopup = new ProgressPopup(tabController, true);
		progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("filesystem.task.upload"), -1);
		progressPopup.show();

		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Open connection if necessary.
				if (!connect())
					return null;
				try {
					progressPopup.getProgressListener().subTask(XStudioAddon.getBundle().getString("filesystem.task.pre_upload"));
					long totalLength = getLength(files);
					// fsInfo is filled while a remote directory is listed. Upload is reachable
					// only once remotePath is set, and remotePath is set only after a successful
					// listing. An exception thrown here ends the task in setOnFailed, which shows
					// its message.
					if (totalLength > fsInfo.get("free"))
						throw new Exception(XStudioAddon.getBundle().getString("filesystem.error.insufficient_space.description"));
					// The progress total changes from indeterminate (-1) to the summed length once
					// the size check has passed.
					progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("filesystem.task.upload"), (int) totalLength);

					for (File file : files) {
						if (progressPopup.getProgressListener().isCanceled())
							break;
						// One failed file stops the rest of the batch. uploadFile has already
						// shown the error unless the user canceled.
						if (!uploadFile(file, directory, secure, progressPopup.getProgressListener()))
							break;
					}
				} finally {
					disconnect();
				}
				return null;
			}
		};
		task.setOnSucceeded(e -> {
			progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("filesystem.task.upload"), -1);
			progressPopup.getProgressListener().subTask(XStudioAddon.getBundle().getString("filesystem.task.list"));
			refresh(false);
			hideStatus();
			progressPopup.close();
			operationInProgressProperty.set(false);
		});
		task.setOnFailed(e -> {
			hideStatus();
			progressPopup.close();
			operationInProgressProperty.set(false);
			TabPopup.openError(XStudioAddon.getBundle().getString("filesystem.error.upload.title"), e.getSource().getException().getMessage(), tabController); // $NON-NLS-1$)
		});
		runTask(task);
	}

	/**
	 * Uploads the given local file into the specified remote directory of the file
	 * system. The transfer progress is reported to the given progress listener and any
	 * transfer error is shown in an error pop-up.
	 *
	 * @param file
	 *            The local file to upload to the filesystem.
	 * @param directory
	 *            The name of the directory where to upload the file.
	 * @param secure
	 *            {@code true} to upload the file securely, {@code false} otherwise.
	 * @param pListener
	 *            The progress listener to notify when the file transfer progress
	 *            changes.
	 * @return {@code true} if the file was successfully uploaded, {@code false}
	 *         otherwise.
	 */
	private boolean uploadFile(File file, String directory, boolean secure, IOperationProgressListener pListener) {
		boolean result = false;

		String uploadFilePath = file.getName();
		// With no target directory, the bare name is relative to the device's current directory.
		if (directory != null)
			uploadFilePath = directory + "/" + uploadFilePath; //$NON-NLS-1$

		if (file.isDirectory()) {
			String fsDir = directory == null ? file.getName() : directory + "/" + file.getName(); //$NON-NLS-1$
			fileSystemManager.makeDirectory(fsDir);
			File[] children = file.listFiles();
			if (children == null)
				return false;
			for (File f : children) {
				if (pListener.isCanceled())
					return false;
				// The contents of a directory are always uploaded with secure set to false,
				// whatever the caller asked for.
				result = uploadFile(f, fsDir, false, pListener);
				if (!result)
					return false;
			}
			return true;
		}

		pListener.subTask(MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.task.upload_file"), file.getAbsolutePath(), getHumanReadableByteCount(file.length()))); //$NON-NLS-1$

		// Check if there is a file with the same name inside the target file system
		// directory.
		FileSystemElement sameFSElement = null;
		List<FileSystemElement> elements = fileSystemManager.listDirectory(directory);
		findEqualFiles: if (elements != null) {
			for (FileSystemElement element : elements) {
				if (!element.isDirectory() && element.getName().equals(file.getName())) {
					sameFSElement = element;
					break findEqualFiles;
				}
			}
		}

		// Show confirmation window to the user to confirm overwriting the file.
		if (sameFSElement != null && !applyToSession) {
			String message = MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.question.overwrite.description"), //$NON-NLS-1$
					XStudioAddon.getBundle().getString("filesystem.uploading"), file.getAbsolutePath(), getHumanReadableByteCount(file.length()), sameFSElement.getPath(), //$NON-NLS-1$
					getHumanReadableByteCount(sameFSElement.getSize()));

			// The question popup must be opened on the FX thread. Its answer is stored in
			// overwriteFiles, and the waiting task thread is then woken through waitLock.
			Platform.runLater(() -> {
				TabPopupButtonType selection = TabPopup.openQuestion(XStudioAddon.getBundle().getString("filesystem.question.overwrite.title"), message, tabController); //$NON-NLS-1$
				overwriteFiles = selection == TabPopupButtonType.YES;
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			});
			// Wait for the user to select an option in the overwrite dialog.
			synchronized (waitLock) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) {
					// Do nothing.
				}
			}
		}

		// A declined overwrite counts as success, so the caller's loop goes on with the next file
		// instead of stopping.
		if (sameFSElement != null && !overwriteFiles)
			return true;

		// Start file transfer.
		result = fileSystemManager.putFile(file.getAbsolutePath(), uploadFilePath, secure,
				new FileSystemTransferListener(pListener, file.length() > 0 ? file.length() : 1));

		if (!result && !pListener.isCanceled()) {
			String errorDescription = fileSystemManager.getErrorMessage();
			openError(XStudioAddon.getBundle().getString("filesystem.error.upload.title"), errorDescription);
		}
		return result;
	}

	/**
	 * Downloads files existing in the given list of remote elements into the specified
	 * local directory of the computer.
	 *
	 * @param elements
	 *            The list of remote files to download.
	 * @param localPath
	 *            The local path of the computer where to download the files.
	 */
	private void startDownload(List<FileSystemElement> elements, File localPath) {
		showStatus(XStudioAddon.getBundle().getString("filesystem.task.download"));
		operationInProgressProperty.set(true);

		progressPopup = new ProgressPopup(tabController, true);
		progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("filesystem.task.download"), -1);
		progressPopup.show();

		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Open connection if necessary.
				if (!connect())
					return null;
				try {
					// For local XBee modules, compute the total length to report the progress.
					if (device instanceof LocalXBeeModule) {
						progressPopup.getProgressListener().subTask(XStudioAddon.getBundle().getString("filesystem.task.pre_download"));
						long totalLength = getLength(elements);
						// A byte total is computed only for local modules. For other devices the
						// progress stays indeterminate, with the -1 set before the popup was
						// shown.
						progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("filesystem.task.download"), (int) totalLength);
					}

					for (FileSystemElement element : elements) {
						if (progressPopup.getProgressListener().isCanceled())
							break;
						if (!downloadFile(element, localPath, progressPopup.getProgressListener()))
							break;
					}
				} finally {
					disconnect();
				}
				return null;
			}
		};
		EventHandler<WorkerStateEvent> event = (EventHandler<WorkerStateEvent>) e -> {
			// Back to indeterminate while the local side is relisted, because the byte total no
			// longer applies.
			progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("filesystem.task.download"), -1);
			progressPopup.getProgressListener().subTask(XStudioAddon.getBundle().getString("filesystem.task.list"));
			refresh(true);
			hideStatus();
			progressPopup.close();
			operationInProgressProperty.set(false);
		};
		task.setOnSucceeded(event);
		task.setOnFailed(event);
		runTask(task);
	}

	/**
	 * Downloads the given file or directory into the specified directory of the local
	 * computer. The transfer progress is reported to the given progress listener and
	 * any transfer error is shown in an error pop-up.
	 *
	 * @param fsElement
	 *            The filesystem element to download to the local computer.
	 * @param localDir
	 *            The local directory where to download the element.
	 * @param pListener
	 *            The progress listener to notify when the file transfer progress changes.
	 * @return {@code true} if the element was successfully downloaded, {@code false}
	 *         otherwise.
	 */
	private boolean downloadFile(FileSystemElement fsElement, File localDir, IOperationProgressListener pListener) {
		boolean result = false;
		if (fsElement.isDirectory()) {
			File directory = new File(localDir, fsElement.getName());
			directory.mkdir();
			// The device directory is entered so that the listing and the by-name getFile calls
			// below resolve inside it. The ".." at the end returns to the parent for the caller's
			// next element.
			fileSystemManager.changeDirectory(fsElement.getPath());
			List<FileSystemElement> elements = fileSystemManager.listDirectory();
			if (elements != null) {
				for (FileSystemElement element : elements) {
					// "." and ".." are skipped so the recursion does not walk back into the same
					// directory or its parent.
					if (element.getName().equals(".") || element.getName().equals(".."))
						continue;
					if (pListener.isCanceled())
						return false;
					result = downloadFile(element, directory, pListener);
					if (!result)
						return false;
				}
			}
			fileSystemManager.changeDirectory("..");
			return true;
		}

		// Check if there's a file inside the computer directory with the same name.
		File sameLocalFile = null;
		File[] files = localDir.listFiles();
		findEqualFiles: if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().equals(fsElement.getName())) {
					sameLocalFile = file;
					break findEqualFiles;
				}
			}
		}

		// Show confirmation window to the user to confirm overwriting the file.
		if (sameLocalFile != null && !applyToSession) {
			String message = MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.question.overwrite.description"), //$NON-NLS-1$
					XStudioAddon.getBundle().getString("filesystem.downloading"), fsElement.getPath(), //$NON-NLS-1$
					getHumanReadableByteCount(fsElement.getSize()), sameLocalFile.getAbsolutePath(), getHumanReadableByteCount(sameLocalFile.length()));

			// As in uploadFile, the question is asked on the FX thread while this task thread
			// waits on waitLock for the answer.
			Platform.runLater(() -> {
				TabPopupButtonType selection = TabPopup.openQuestion(XStudioAddon.getBundle().getString("filesystem.question.overwrite.title"), message, tabController); //$NON-NLS-1$
				overwriteFiles = selection == TabPopupButtonType.YES;
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			});
			// Wait for the user to select an option in the overwrite dialog.
			synchronized (waitLock) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) {
					// Do nothing.
				}
			}
		}

		// A declined overwrite returns true, so the download of the remaining elements continues.
		if (sameLocalFile != null && !overwriteFiles)
			return true;

		// A zero-size remote file is recreated locally with no transfer. An existing file of that
		// name is deleted first, so the result is empty.
		if (fsElement.getSize() == 0) {
			try {
				// Just create the file, since there is nothing inside it.
				File f = new File(localDir, fsElement.getName());
				if (f.exists())
					f.delete();
				f.createNewFile();
			} catch (IOException e) { // The error is shown and the download stops.
				openError(XStudioAddon.getBundle().getString("filesystem.error.download.title"), e.getMessage());
				return false;
			}
			return true;
		}

		pListener.subTask(MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.task.download_file"), //  //$NON-NLS-1$
				fsElement.getPath(), getHumanReadableByteCount(fsElement.getSize())));

		// Start the file transfer.
		result = fileSystemManager.getFile(fsElement.getName(), localDir.getAbsolutePath(), new FileSystemTransferListener(pListener, fsElement.getSize()));

		if (!result && !pListener.isCanceled()) {
			String errorDescription = fileSystemManager.getErrorMessage();
			openError(XStudioAddon.getBundle().getString("filesystem.error.download.title"), errorDescription);
		}
		return result;
	}

	/**
	 * Deletes the given files or directories from the local file system or the remote
	 * device file system.
	 *
	 * @param elements
	 *            List of files to delete.
	 */
	private void startDelete(ArrayList<?> elements) {
		showStatus(XStudioAddon.getBundle().getString("filesystem.task.delete"));
		operationInProgressProperty.set(true);

		// The kind of delete is taken from the first element. openDeleteDialog never passes an
		// empty list, and it never mixes kinds.
		boolean local = elements.get(0) instanceof File;

		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Open connection if necessary.
				if (!local && !connect())
					return null;
				try {
					for (Object element : elements) {
						if (element instanceof File)
							deleteLocalFile((File) element);
						else if (element instanceof FileSystemElement)
							deleteRemoteFile((FileSystemElement) element);
					}
				} finally {
					if (!local)
						disconnect();
				}
				return null;
			}
		};
		EventHandler<WorkerStateEvent> event = (EventHandler<WorkerStateEvent>) e -> {
			refresh(local);
			hideStatus();
			operationInProgressProperty.set(false);
		};
		task.setOnSucceeded(event);
		task.setOnFailed(event);
		runTask(task);
	}

	/**
	 * Deletes the given {@code file} from the local file system.
	 *
	 * @param file
	 *            Local file to delete.
	 */
	private void deleteLocalFile(File file) {
		if (file.isDirectory()) {
			File[] childs = file.listFiles();
			if (childs == null) {
				openError(XStudioAddon.getBundle().getString("filesystem.error.delete.title"), MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.error.delete.description"), file.getAbsolutePath()));
				return;
			}
			// Children are removed first, because File.delete fails on a directory that is not
			// empty.
			for (File f : childs)
				deleteLocalFile(f);
		}
		// A failure is reported for this path, and the caller's loop continues with the remaining
		// files.
		if (!file.delete())
			openError(XStudioAddon.getBundle().getString("filesystem.error.delete.title"), MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.error.delete.description"), file.getAbsolutePath()));
	}

	/**
	 * Deletes the given {@code element} from the remote device file system.
	 *
	 * @param element
	 *            Remote file element to delete.
	 */
	private void deleteRemoteFile(FileSystemElement element) {
		if (element.isDirectory()) {
			// Same pattern as downloadFile: the contents are removed inside the directory first,
			// then the directory itself is removed by name from its parent after the ".." step.
			fileSystemManager.changeDirectory(element.getPath());
			List<FileSystemElement> elements = fileSystemManager.listDirectory();
			if (elements != null) {
				for (FileSystemElement e : elements) {
					if (!e.getName().equals(".") && !e.getName().equals(".."))
						deleteRemoteFile(e);
				}
			}
			fileSystemManager.changeDirectory("..");
		}
		// A failed removal shows an error but does not stop the caller's loop over the other
		// elements.
		if (!fileSystemManager.removeElement(element.getName()))
			openError(XStudioAddon.getBundle().getString("filesystem.error.delete.title"), fileSystemManager.getErrorMessage());
	}

	/**
	 * Gets the hash code of the given remote filesystem element.
	 *
	 * @param element
	 *            Element to calculate the hash.
	 *
	 * @see #getFileHash(File)
	 */
	private void getHash(FileSystemElement element) {
		showStatus(XStudioAddon.getBundle().getString("filesystem.task.get_hash"));
		operationInProgressProperty.set(true);

		Task<String[]> task = new Task<String[]>() {
			@Override
			protected String[] call() throws Exception {
				// Open connection if necessary.
				if (!connect())
					return null;

				String[] hash;
				try {
					// The hash is wrapped in an array so that a null hash (device error, reported
					// below) can be told apart from a null task value (connect failed, already
					// reported).
					hash = new String[] { fileSystemManager.getHash(element.getName()) };
				} finally {
					disconnect();
				}
				return hash;
			}
		};
		EventHandler<WorkerStateEvent> event = (EventHandler<WorkerStateEvent>) e -> {
			hideStatus();
			operationInProgressProperty.set(false);
			if (task.getValue() == null)
				return;

			String hash = task.getValue()[0];

			if (hash != null) {
				TabPopup popup = new TabPopup(TabPopupType.INFORMATION, tabController);
				popup.setTitle(XStudioAddon.getBundle().getString("filesystem.info.get_hash.title"));
				popup.setDescription(MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.info.get_hash.description"), element.getName(), hash));
				popup.showHeader(true);
				popup.setImage(TabPopupType.INFORMATION.getImagePath());

				Button copyHashButton = new Button(XStudioAddon.getBundle().getString("filesystem.copy_hash"));
				copyHashButton.setMinWidth(65);
				copyHashButton.setOnMouseClicked(event2 -> copyToClipboard(hash));

				Button closeButton = new Button(TabPopupButtonType.CLOSE.getText());
				closeButton.setMinWidth(65);
				closeButton.setOnMouseClicked(event2 -> {
					popup.close();
					popup.resultProperty().set(TabPopupButtonType.CLOSE);
				});

				popup.setCustomButtons(Arrays.asList(copyHashButton, closeButton));
				popup.showAndWait();
			} else
				openError(XStudioAddon.getBundle().getString("filesystem.error.hash.title"), fileSystemManager.getErrorMessage());
		};
		task.setOnSucceeded(event);
		task.setOnFailed(event);
		runTask(task);
	}

	/**
	 * Compares the given remote filesystem element against the selected local file.
	 *
	 * @param element
	 *            Element to compare.
	 *
	 * @see #getFileHash(File)
	 */
	private void compareHash(FileSystemElement element) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(XStudioAddon.getBundle().getString("filesystem.select_file_hash"));
		chooser.setInitialDirectory(localPath != null ? localPath : new File(GeneralPreferencesManager.getLastFileChooserPath()));
		File file = chooser.showOpenDialog(localTable.getScene().getWindow());
		if (file == null)
			return;

		showStatus(XStudioAddon.getBundle().getString("filesystem.task.compare_hash"));
		operationInProgressProperty.set(true);

		Task<String[]> task = new Task<String[]>() {
			@Override
			protected String[] call() throws Exception {
				// Open connection if necessary.
				if (!connect())
					return null;

				// Slot 0 holds the local hash and slot 1 the remote one. Either may be null on
				// error, while the array itself is null only when connect() fails.
				String[] hash = new String[2];
				try {
					hash[0] = getFileHash(file);
					hash[1] = fileSystemManager.getHash(element.getName());
				} finally {
					disconnect();
				}
				return hash;
			}
		};
		EventHandler<WorkerStateEvent> event = e -> {
			hideStatus();
			operationInProgressProperty.set(false);
			if (task.getValue() == null)
				return;

			String hashLocal = task.getValue()[0];
			String hashRemote = task.getValue()[1];

			if (hashLocal != null && hashRemote != null) {
				if (hashLocal.equals(hashRemote))
					TabPopup.openInformation(XStudioAddon.getBundle().getString("filesystem.info.compare_hash.title"), XStudioAddon.getBundle().getString("filesystem.info.compare_hash_equal"), tabController);
				else {
					TabPopup popup = new TabPopup(TabPopupType.WARNING, tabController);
					popup.setTitle(XStudioAddon.getBundle().getString("filesystem.info.compare_hash.title"));
					popup.setDescription(
							MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.info.compare_hash_not_equal"), //$NON-NLS-1$
									MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.info.compare_hash_details"), hashLocal, hashRemote))); //$NON-NLS-1$
					popup.showHeader(true);
					popup.setImage(TabPopupType.WARNING.getImagePath());

					Button copyHashButton = new Button(XStudioAddon.getBundle().getString("filesystem.copy_local_hash"));
					copyHashButton.setMinWidth(65);
					copyHashButton.setOnMouseClicked(event2 -> copyToClipboard(hashLocal));

					Button copyHashButton2 = new Button(XStudioAddon.getBundle().getString("filesystem.copy_remote_hash"));
					copyHashButton2.setMinWidth(65);
					copyHashButton2.setOnMouseClicked(event2 -> copyToClipboard(hashRemote));

					Button closeButton = new Button(TabPopupButtonType.CLOSE.getText());
					closeButton.setMinWidth(65);
					closeButton.setOnMouseClicked(event2 -> {
						popup.close();
						popup.resultProperty().set(TabPopupButtonType.CLOSE);
					});

					popup.setCustomButtons(Arrays.asList(copyHashButton, copyHashButton2, closeButton));
					popup.showAndWait();
				}
			} else {
				openError(XStudioAddon.getBundle().getString("filesystem.error.hash.title"), fileSystemManager.getErrorMessage());
			}
		};
		task.setOnSucceeded(event);
		task.setOnFailed(event);
		runTask(task);
	}

	/**
	 * Formats the remote device file system.
	 *
	 * @param skipConfirmation
	 *            {@code true} to skip confirmation dialog, {@code false} to show
	 *            confirmation window.
	 */
	private void formatFilesystem(boolean skipConfirmation) {
		if (skipConfirmation
				|| TabPopup.openQuestion(XStudioAddon.getBundle().getString("filesystem.question.format.title"), XStudioAddon.getBundle().getString("filesystem.question.format.description"), tabController) == TabPopupButtonType.YES) {
			showStatus(XStudioAddon.getBundle().getString("filesystem.task.format"));
			operationInProgressProperty.set(true);

			progressPopup = new ProgressPopup(tabController, true);
			progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("filesystem.task.format"), -1);
			progressPopup.show();

			Task<Boolean> task = new Task<Boolean>() {
				@Override
				protected Boolean call() throws Exception {
					// Open connection if necessary.
					if (!connect())
						return null;

					boolean result;
					try {
						result = fileSystemManager.formatFS();
					} finally {
						disconnect();
					}
					return result;
				}
			};
			EventHandler<WorkerStateEvent> event = (EventHandler<WorkerStateEvent>) e -> {
				hideStatus();
				operationInProgressProperty.set(false);
				// A null value means connect() failed and has already shown its own error, so only
				// the popup is closed.
				if (task.getValue() == null) {
					progressPopup.close();
					return;
				}

				boolean result = task.getValue();

				if (result) {
					// After a format the remote side is relisted from the device's working
					// directory.
					navigateTo(null, false);
					progressPopup.close();
					TabPopup.openInformation(XStudioAddon.getBundle().getString("filesystem.info.format.title"), XStudioAddon.getBundle().getString("filesystem.info.format.description"),
							tabController);
				} else {
					progressPopup.close();
					openError(XStudioAddon.getBundle().getString("filesystem.error.format.title"), fileSystemManager.getErrorMessage());
				}

			};
			task.setOnSucceeded(event);
			task.setOnFailed(event);
			runTask(task);
		}
	}

	/**
	 * Clears the given files and adds them to the local table.
	 *
	 * @param childs
	 *            The files and directories to add to the local table.
	 */
	private void addFilesToTable(File[] childs) {
		localTable.getItems().clear();
		localTable.getItems().addAll(childs);
		localTable.getSortOrder().add(localNameColumn);

		// Add parent directory to the table.
		if (localPath != null)
			localTable.getItems().add(0, new File(localPath.getParentFile(), ".."));
	}

	/**
	 * Clears the existing items of the remote table and adds the given elements.
	 *
	 * @param elements
	 *            The list of remote filesystem elements to add to the remote table.
	 */
	private void addElementsToTable(List<FileSystemElement> elements) {
		// Filter '.' directory.
		elements.removeIf(e -> e.getName().equals("."));
		remoteTable.getItems().clear();
		remoteTable.getItems().addAll(elements);
		// This runs on the FX thread. The "." entry was removed above, but ".." is kept for
		// navigation.
		remoteTable.getSortOrder().add(remoteNameColumn);
	}

	/**
	 * Starts a task in a background thread.
	 *
	 * @param task
	 *            The task to run.
	 */
	private void runTask(Runnable task) {
		// Daemon threads do not keep the application alive if it exits mid-transfer.
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Parses the file system information and updates the label with the formatted
	 * information about free and total space.
	 */
	private void updateUsageInfo() {
		parseFileSystemInfo();
		// No label update happens until at least one key has been parsed.
		if (fsInfo == null || fsInfo.isEmpty())
			return;

		Platform.runLater(() -> usageLabel
				.setText(String.format(MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.fs_usage"), getHumanReadableByteCount(fsInfo.get("free")), //$NON-NLS-1$
						getHumanReadableByteCount(fsInfo.get("total"))))));
	}

	/**
	 * Extracts the filesystem information and stores it in the {@link #fsInfo} map.
	 * Each line of the information holds a number followed by one of the keys
	 * "free", "total", "bad" or "used".
	 */
	private void parseFileSystemInfo() {
		String fsInfoString = fileSystemManager.getInfo();

		if (fsInfoString == null)
			return;

		// The info text is split into lines on carriage returns. Each line is expected as a number
		// followed by a keyword. Example: " 65536 free" stores 65536 under "free". A line holding
		// several keywords is matched only by the first test that hits.
		String[] elements = fsInfoString.split("\r");
		for (String element : elements) {
			try {
				if (element.contains("free")) {
					fsInfo.put("free", Long.parseLong(element.split("free")[0].trim()));
				} else if (element.contains("total")) {
					fsInfo.put("total", Long.parseLong(element.split("total")[0].trim()));
				} else if (element.contains("bad")) {
					fsInfo.put("bad", Long.parseLong(element.split("bad")[0].trim()));
				} else if (element.contains("used")) {
					fsInfo.put("used", Long.parseLong(element.split("used")[0].trim()));
				}
			} catch (Exception e) {
				// Ignore malformed tokens
				continue;
			}
		}
	}

	/**
	 * Returns whether the ".." parent directory is selected in the given {@code table}.
	 *
	 * @param table
	 *            The table to evaluate the selected items.
	 *
	 * @return {@code true} if any of the selected items in the table is the ".." parent
	 *         directory, {@code false} otherwise.
	 */
	private boolean isParentSelected(TableView<?> table) {
		for (Object item : table.getSelectionModel().getSelectedItems()) {
			if (item instanceof File && ((File) item).getName().equals(".."))
				return true;
			else if (item instanceof FileSystemElement && ((FileSystemElement) item).getName().equals(".."))
				return true;
		}
		return false;
	}

	/**
	 * Returns the length of the elements of the list. The elements can be of type {@link
	 * File} or {@link FileSystemElement}.
	 *
	 * @param files
	 *            The list of files or elements to calculate its length.
	 * @return The total length.
	 */
	private long getLength(List<?> files) {
		long length = 0;
		for (int i = 0; i < files.size(); i++) {
			length += getFileLength(files.get(i));
		}
		return length;
	}

	/**
	 * Returns the length of the file. The object {@code o} can be of type {@link File} or
	 * {@link FileSystemElement}.
	 *
	 * @param o
	 *            The file or element to calculate its length.
	 * @return The length of the file in bytes.
	 */
	private long getFileLength(Object o) {
		long length = 0;
		if (o instanceof File) {
			File file = (File) o;
			if (file.isDirectory()) {
				File[] childs = file.listFiles();
				if (childs != null) {
					for (File f : childs)
						length += getFileLength(f);
				} else
					return length;
			} else
				length += file.length() > 0 ? file.length() : 1;
		} else if (o instanceof FileSystemElement) {
			FileSystemElement element = (FileSystemElement) o;
			if (element.isDirectory()) {
				// The device directory is entered to sum its contents and left with "..", so the
				// working directory is the same after the call. Callers depend on this for later
				// by-name operations.
				fileSystemManager.changeDirectory(element.getPath());
				List<FileSystemElement> elements = fileSystemManager.listDirectory();
				if (elements != null) {
					for (FileSystemElement e : elements) {
						if (!e.getName().equals(".") && !e.getName().equals(".."))
							length += getFileLength(e);
					}
				}
				fileSystemManager.changeDirectory("..");
			} else
				length += element.getSize() > 0 ? element.getSize() : 1;
		}
		return length;
	}

	/**
	 * Copies the given {@code text} to the system clipboard.
	 *
	 * @param text
	 *            The text to copy to system clipboard.
	 */
	private void copyToClipboard(String text) {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(text);
		clipboard.setContent(content);
	}

	/**
	 * The delete dialog pops-up when the user wants to delete on or more resources from
	 * the local file system or the remote device file system. It shows different
	 * confirmation messages for files and/or directories and actions with one or more
	 * resources.
	 * <p>
	 * If the user confirms the deletion action, the file system elements will be deleted
	 * from the local or remote file system on success.
	 *
	 * @param files
	 *            The list of files to delete, of type {@link File} for local table and
	 *            {@link FileSystemElement} for remote table.
	 * @param local
	 *            {@code true} to delete files from the local file system table, {@code
	 *            false} to delete files from the remote device file system table.
	 */
	private void openDeleteDialog(ObservableList<?> files, boolean local) {

		String header = "";
		String content = "";
		if (files.size() == 1) {
			boolean isDirectory;
			if (local)
				isDirectory = ((File) files.get(0)).isDirectory();
			else
				isDirectory = ((FileSystemElement) files.get(0)).isDirectory();

			if (isDirectory) {
				header = XStudioAddon.getBundle().getString("filesystem.question.del_folder.title");
				content = XStudioAddon.getBundle().getString("filesystem.question.del_folder.description");
			} else {
				header = XStudioAddon.getBundle().getString("filesystem.question.del_file.title");
				content = XStudioAddon.getBundle().getString("filesystem.question.del_file.description");
			}
		} else if (files.size() > 1) {
			header = XStudioAddon.getBundle().getString("filesystem.question.del_items.title");
			content = MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.question.del_items.description"), files.size());
		} else {
			// An empty selection shows no dialog and deletes nothing.
			return;
		}

		TabPopupButtonType selection = TabPopup.openQuestion(header, content, tabController);
		if (selection == TabPopupButtonType.YES) {
			ArrayList<File> localFiles = new ArrayList<>();
			ArrayList<FileSystemElement> remoteFiles = new ArrayList<>();

			for (Object object : files) {
				if (local) {
					File file = (File) object;
					localFiles.add(file);
				} else {
					FileSystemElement element = (FileSystemElement) object;
					remoteFiles.add(element);
				}
			}
			startDelete(local ? localFiles : remoteFiles);
		}
	}

	/**
	 * The new directory dialog pops-up when the user wants to create a new directory on
	 * the local file system or the remote device file system.
	 *
	 * @param local
	 *            {@code true} to create a local directory, {@code false} to create a
	 *            remote directory.
	 */
	private void openNewDirDialog(boolean local) {
		String dirName = TabPopup.openInput(XStudioAddon.getBundle().getString("filesystem.info.new_dir.title"), XStudioAddon.getBundle().getString("filesystem.info.new_dir.description"),
				TabPopupType.INFORMATION, tabController);
		if (dirName == null)
			return;

		if (!local) {
			// Make sure the directory name is correct, meaning the remote directory name
			// is not longer than 64 characters and only contains alphanumeric, '.', '-'
			// and '_' characters.
			if (!Pattern.matches("[a-zA-Z\\d\\.\\-\\_]{1,64}", dirName)) { //$NON-NLS-1$
				openError(XStudioAddon.getBundle().getString("filesystem.error.invalid_name.title"), XStudioAddon.getBundle().getString("filesystem.error.invalid_name.description"));
				return;
			}
		}

		operationInProgressProperty.set(true);
		showStatus(XStudioAddon.getBundle().getString("filesystem.task.create_dir"));
		AtomicBoolean dirAlreadyExists = new AtomicBoolean(false);

		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				// Local creation needs no connection. The menu entry is disabled when localPath is
				// null.
				if (local)
					return new File(localPath, dirName).mkdir();
				// The duplicate check uses the last listing in the remote table and ignores letter
				// case. It runs before any connection is opened.
				if (directoryExists(dirName)) {
					dirAlreadyExists.set(true);
					return false;
				}
				// Open connection if necessary.
				if (!connect())
					return null;
				boolean result;
				try {
					result = fileSystemManager.makeDirectory(dirName);
				} finally {
					disconnect();
				}
				return result;
			}
		};

		EventHandler<WorkerStateEvent> event = (EventHandler<WorkerStateEvent>) e -> {
			hideStatus();
			operationInProgressProperty.set(false);
			// A null value means connect() failed and has already reported its error.
			if (task.getValue() == null)
				return;
			boolean result = task.getValue();
			if (result) {
				refresh(local);
			} else {
				String errorDescription = local ? MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.error.create_dir.description"), dirName) : fileSystemManager.getErrorMessage();
				if (dirAlreadyExists.get())
					errorDescription = MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.error.create_dir_already_exists.description"), dirName);
				openError(XStudioAddon.getBundle().getString("filesystem.error.create_dir.title"), errorDescription);
			}
		};
		task.setOnSucceeded(event);
		task.setOnFailed(event);
		runTask(task);
	}

	/**
	 * The rename dialog pops-up when the user wants to rename a resource from the local
	 * file system or the remote device file system.
	 *
	 * @param file
	 *            The file or directory to rename, of type {@link File} or {@link
	 *            FileSystemElement}.
	 * @param local
	 *            {@code true} to rename a file from the local file system, {@code false}
	 *            to rename a file from the remote device file system.
	 */
	private void openRenameDialog(Object file, boolean local) {
		String resourceName = local ? ((File) file).getName() : ((FileSystemElement) file).getName();
		boolean isDirectory = local ? ((File) file).isDirectory() : ((FileSystemElement) file).isDirectory();
		String input = TabPopup.openInput(
				MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.info.rename.title"),
						isDirectory ? XStudioAddon.getBundle().getString("filesystem.directory") : XStudioAddon.getBundle().getString("filesystem.file")),
				XStudioAddon.getBundle().getString("filesystem.info.rename.description"), resourceName, TabPopupType.INFORMATION, tabController);
		// Canceling, or entering the same name, does nothing.
		if (input == null || input.equals(resourceName))
			return;

		if (!local) {
			// Make sure the resource name is correct, meaning the remote resource name is
			// not longer than 64 characters and only contains alphanumeric, '.', '-' and
			// '_' characters.
			if (!Pattern.matches("[a-zA-Z\\d\\.\\-\\_]{1,64}", input)) { //$NON-NLS-1$
				openError(XStudioAddon.getBundle().getString("filesystem.error.invalid_name.title"), XStudioAddon.getBundle().getString("filesystem.error.invalid_name.description"));
				return;
			}
		}

		operationInProgressProperty.set(true);
		showStatus(XStudioAddon.getBundle().getString("filesystem.task.rename"));

		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				if (local) {
					File f = (File) file;
					return f.renameTo(new File(f.getParentFile(), input));
				}
				// Open connection if necessary.
				if (!connect())
					return null;

				boolean result;
				try {
					FileSystemElement element = (FileSystemElement) file;
					// The new path is the element's parent path plus the new name.
					result = fileSystemManager.moveElement(element.getName(), AbstractFileSystemManager.getParentPath(element.getPath()) + "/" + input); //$NON-NLS-1$
				} finally {
					disconnect();
				}
				return result;
			}
		};

		EventHandler<WorkerStateEvent> event = (EventHandler<WorkerStateEvent>) e -> {
			hideStatus();
			operationInProgressProperty.set(false);
			if (task.getValue() == null)
				return;

			boolean result = task.getValue();

			if (result) {
				refresh(local);
			} else {
				String errorDescription = local ? MessageFormat.format(XStudioAddon.getBundle().getString("filesystem.error.rename.description"), input) : fileSystemManager.getErrorMessage();
				openError(XStudioAddon.getBundle().getString("filesystem.error.rename.title"), errorDescription);
			}
		};
		task.setOnSucceeded(event);
		task.setOnFailed(event);
		runTask(task);
	}

	/**
	 * Creates a context menu depending on if the context menu is for the local file
	 * system or the remote device file system.
	 *
	 * @param local
	 *            {@code true} to create a context menu for local files, {@code false} to
	 *            create a context menu for remote files.
	 * @return The context menu.
	 */
	private ContextMenu createContextMenu(boolean local) {

		ObservableList<?> list = local ? localTable.getSelectionModel().getSelectedItems() : remoteTable.getSelectionModel().getSelectedItems();

		ContextMenu menu = new ContextMenu();

		if (local) {
			MenuItem uploadItem = new MenuItem(XStudioAddon.getBundle().getString("filesystem.upload"));
			uploadItem.setDisable(localPath == null || remotePath == null || operationInProgressProperty.get() || list.isEmpty() || isParentSelected(localTable));
			uploadItem.setOnAction(e -> {
				menu.hide();
				startUpload((List<File>) list, null, false);
			});
			menu.getItems().add(uploadItem);

			// Secure upload is offered only when XPUT is supported, and only when every selected
			// item is a regular file.
			if (fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.XPUT)) {
				MenuItem uploadSecurelyItem = new MenuItem(XStudioAddon.getBundle().getString("filesystem.upload_securely"));
				uploadSecurelyItem.setDisable(localPath == null || remotePath == null || operationInProgressProperty.get() || list.isEmpty() || !areAllLocalFiles((List<File>) list));
				uploadSecurelyItem.setOnAction(e -> {
					menu.hide();
					if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("filesystem.question.secure_file.title"), //$NON-NLS-1$)
							XStudioAddon.getBundle().getString("filesystem.question.secure_file.description"), tabController) //$NON-NLS-1$)
							== TabPopupButtonType.YES)
						startUpload((List<File>) list, null, true);
				});
				menu.getItems().add(uploadSecurelyItem);
			}
		} else {
			MenuItem downloadItem = new MenuItem(XStudioAddon.getBundle().getString("filesystem.download"));
			downloadItem.setDisable(localPath == null || operationInProgressProperty.get() || list.isEmpty() || isParentSelected(remoteTable) || !areNormalFiles(list)
					|| !fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.GET));
			downloadItem.setOnAction(e -> {
				menu.hide();
				startDownload((List<FileSystemElement>) list, localPath);
			});
			menu.getItems().add(downloadItem);

			if (fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.HASH)) {
				menu.getItems().add(new SeparatorMenuItem());

				MenuItem getHashItem = new MenuItem(XStudioAddon.getBundle().getString("filesystem.get_hash"));
				// Hash actions need exactly one selected remote element that is not a directory
				// and not "..".
				getHashItem.setDisable(operationInProgressProperty.get() || list.size() != 1
						|| ((FileSystemElement) list.get(0)).isDirectory() || isParentSelected(remoteTable));
				getHashItem.setOnAction(e -> {
					menu.hide();
					getHash((FileSystemElement) list.get(0));
				});
				menu.getItems().add(getHashItem);

				MenuItem compareHashItem = new MenuItem(XStudioAddon.getBundle().getString("filesystem.compare_hash"));
				compareHashItem.setDisable(getHashItem.isDisable());
				compareHashItem.setOnAction(e -> {
					menu.hide();
					compareHash((FileSystemElement) list.get(0));
				});
				menu.getItems().add(compareHashItem);
			}
		}
		menu.getItems().add(new SeparatorMenuItem());

		MenuItem item = new MenuItem(XStudioAddon.getBundle().getString("filesystem.refresh"));
		item.setDisable(operationInProgressProperty.get());
		item.setAccelerator(KeyCombination.valueOf(KeyCode.F5.getName()));
		item.setOnAction(e -> {
			menu.hide();
			refresh(local);
		});
		menu.getItems().add(item);

		if (local || fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.MD)) {
			item = new MenuItem(XStudioAddon.getBundle().getString("filesystem.create_dir"));
			item.setDisable((local && localPath == null) || operationInProgressProperty.get());
			item.setOnAction(e -> {
				menu.hide();
				openNewDirDialog(local);
			});
			menu.getItems().add(item);
		}

		menu.getItems().add(new SeparatorMenuItem());

		if (local || fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.RM)) {
			item = new MenuItem(XStudioAddon.getBundle().getString("filesystem.delete"));
			item.setDisable((local && localPath == null) || operationInProgressProperty.get() || list.isEmpty() || isParentSelected(local ? localTable : remoteTable));
			item.setAccelerator(KeyCombination.valueOf(KeyCode.DELETE.getName()));
			item.setOnAction(e -> {
				menu.hide();
				openDeleteDialog(list, local);
			});
			menu.getItems().add(item);
		}

		if (local || fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.MV)) {
			item = new MenuItem(XStudioAddon.getBundle().getString("filesystem.rename"));
			// Rename needs exactly one selected item that is not ".". Remote items must also not
			// be secure.
			item.setDisable((local && localPath == null) || operationInProgressProperty.get() || (list.size() != 1) || isParentSelected(local ? localTable : remoteTable) || (!local && !areNormalFiles(list)));
			item.setAccelerator(KeyCombination.valueOf(KeyCode.F2.getName()));
			item.setOnAction(e -> {
				menu.hide();
				openRenameDialog(list.get(0), local);
			});
			menu.getItems().add(item);
		}

		return menu;
	}

	/**
	 * Returns whether all of the given files are local or not.
	 *
	 * @param files
	 *            The files to evaluate whether they are of type local or not.
	 *
	 * @return {@code true} if all files are local, {@code false} otherwise.
	 */
	private boolean areAllLocalFiles(List<File> files) {
		// This returns true only for regular files, so any directory in the selection makes it
		// false.
		return files.stream().allMatch(file -> file.isFile());
	}

	/**
	 * Returns whether all of the given files are remote normal file elements or not.
	 *
	 * @param files
	 *            The files to evaluate whether they are of type remote normal files or
	 *            not.
	 *
	 * @return {@code true} if all files are local or remote normal files, {@code false}
	 *         otherwise.
	 */
	private boolean areNormalFiles(List<?> files) {
		// Local files always pass. Remote elements pass only if they are not secure.
		return files.stream().allMatch(file -> (file instanceof File) || (file instanceof FileSystemElement && !((FileSystemElement) file).isSecure()));
	}

	/**
	 * Returns the hash code of the specified file. The hash algorithm is {@link
	 * #SHA256_ALGORITHM} and the characters of the hash code are in lowercase.
	 *
	 * @param file
	 *            The file to get the hash code.
	 *
	 * @return The hash code of the given file string using the {@link #SHA256_ALGORITHM}
	 *         and in lower case characters.
	 */
	private String getFileHash(File file) {
		MessageDigest messageDigest = null;
		BufferedInputStream in = null;
		byte[] buffer = new byte[8192];
		try {
			messageDigest = MessageDigest.getInstance(SHA256_ALGORITHM);
			in = new BufferedInputStream(new FileInputStream(file));
			int numBytes;
			while ((numBytes = in.read(buffer)) > 0)
				messageDigest.update(buffer, 0, numBytes);
		} catch (Exception e) {
			// Any read or algorithm failure yields null, which compareHash reports as a hash
			// error.
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Do nothing.
				}
			}
		}
		// Hex digits are lowered so that the equals check in compareHash is not sensitive to
		// letter case on the local side.
		return HexUtils.byteArrayToHexString(messageDigest.digest()).toLowerCase();
	}

	/**
	 * Requests or accepts drag-and-drop of local and remote element. The default
	 * supported {@link TransferMode} is {@code COPY}.
	 * <p>
	 * If the drag-and-drop of the file elements is accepted, it displays the drag view
	 * and refreshes the target table.
	 *
	 * @param row
	 *            The table row that where the drag-and-drop will be done.
	 * @param local
	 *            {@code true} to move a file from the local file system, {@code false}
	 *            to move a file from the remote device file system.
	 */
	private void setDragDropEvents(TableRow<?> row, boolean local) {
		row.setOnDragDetected(event -> {
			if (contextMenu != null && contextMenu.isShowing())
				contextMenu.hide();
			List<?> list = local ? localTable.getSelectionModel().getSelectedItems() : remoteTable.getSelectionModel().getSelectedItems();
			// A drag does not start for an empty selection, a secure remote element, or a
			// selection that includes "..".
			if (list.isEmpty() || !areNormalFiles(list) || (local && isParentSelected(localTable)) || (!local && isParentSelected(remoteTable))) {
				event.consume();
				return;
			}
			final ClipboardContent clipboard = new ClipboardContent();
			if (local)
				clipboard.putFiles((List<File>) list);
			else
				clipboard.putFilesByPath(((List<FileSystemElement>) list).stream().map(e -> e.getPath()).collect(Collectors.toList()));
			Dragboard db = row.startDragAndDrop(TransferMode.COPY);
			db.setContent(clipboard);
			event.consume();
		});

		row.setOnDragOver(event -> {
			// No drop is accepted before the first remote listing or while an operation runs.
			if (remotePath == null || operationInProgressProperty.get()) {
				event.consume();
				return;
			}
			Object source = event.getGestureSource() instanceof TableRow ? ((TableRow<?>) event.getGestureSource()).getTableView() : null;
			TableView<?> target = row.getTableView();
			// Drops into the local table are accepted only from the remote table. A
			// remote-to-remote drop needs MV support, must land on a directory row, and that row
			// must not be among the dragged items.
			if (!event.getDragboard().hasFiles()
					|| ((target == localTable) && localPath == null)
					|| ((target == localTable) && source == null)
					|| ((target == localTable) && source == localTable)
					|| ((target == remoteTable) && source == remoteTable && !fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.MV))
					|| ((target == remoteTable) && source == remoteTable && row.getItem() != null && !((FileSystemElement) row.getItem()).isDirectory())
					|| ((target == remoteTable) && source == remoteTable && remoteTable.getSelectionModel().getSelectedItems().contains((FileSystemElement) row.getItem()))) {
				event.consume();
				return;
			}

			event.acceptTransferModes(TransferMode.COPY);
			if (!row.isEmpty() && !row.getStyleClass().contains(STYLE_DRAG_OVER))
				row.getStyleClass().add(STYLE_DRAG_OVER);
			event.consume();
		});

		row.setOnDragExited(event -> {
			row.getStyleClass().remove(STYLE_DRAG_OVER);
		});

		row.setOnDragDropped(event -> {
			boolean success = false;
			Object source = event.getGestureSource() instanceof TableRow<?> ? ((TableRow<?>) event.getGestureSource()).getTableView() : null;
			TableView<?> target = row.getTableView();

			// The drop goes into the directory of the row under the pointer, or into the current
			// directory when the row is empty or holds a file.
			directory = null;
			if (!row.isEmpty()) {
				Object item = row.getItem();
				if (item instanceof File && ((File) item).isDirectory())
					directory = ((File) item).getName();
				else if (item instanceof FileSystemElement && ((FileSystemElement) item).isDirectory())
					directory = ((FileSystemElement) item).getName();
			}

			Dragboard db = event.getDragboard();
			// If the dragboard contains any file.
			if (db.hasFiles()) {
				if (target == localTable) { // Download files.
					File destination = directory == null ? localPath : new File(localPath, directory);
					startDownload(remoteTable.getSelectionModel().getSelectedItems(), destination);
				} else if (source != null && source != localTable) {
					// A move within the remote table happens only onto a named directory.
					// Otherwise nothing is done.
					if (source == target && directory != null) { // Move files.
						operationInProgressProperty.set(true);
						showStatus(XStudioAddon.getBundle().getString("filesystem.task.move"));
						// The selection is copied here, on the JavaFX thread, for the task.
						List<FileSystemElement> selectedFiles = new ArrayList<>(remoteTable.getSelectionModel().getSelectedItems());
						Task<Void> task = new Task<Void>() {
							@Override
							protected Void call() throws Exception {
								// Open connection if necessary.
								if (!connect())
									return null;
								try {
									for (FileSystemElement sourceFile : selectedFiles)
										fileSystemManager.moveElement(sourceFile.getName(), AbstractFileSystemManager.getParentPath(sourceFile.getPath()) + "/" + directory + "/" + sourceFile.getName());
								} finally {
									disconnect();
								}
								return null;
							}
						};
						EventHandler<WorkerStateEvent> event2 = (EventHandler<WorkerStateEvent>) e -> {
							hideStatus();
							operationInProgressProperty.set(false);
							refresh(false);
						};
						task.setOnSucceeded(event2);
						task.setOnFailed(event2);
						runTask(task);
					}
				} else { // Upload files.
					startUpload(db.getFiles(), directory, false);
				}
				success = true;
			}

			event.setDropCompleted(success);
			event.consume();
		});
	}

	/**
	 * Opens the error pop-up if the current page is being shown.
	 *
	 * @param title
	 *            The error title.
	 * @param errorDescription
	 *            The error description.
	 */
	final void openError(String title, String errorDescription) {
		// Errors from a page that is not showing are dropped. Calls from task threads are posted
		// to the FX thread.
		if (!isShowing())
			return;
		if (Platform.isFxApplicationThread())
			TabPopup.openError(title, errorDescription, tabController);
		else
			Platform.runLater(() -> TabPopup.openError(title, errorDescription, tabController));
	}

	/**
	 * Returns whether a directory with the given name has occurred in the remote file
	 * system path.
	 *
	 * @param dirName
	 *            The name of the directory to search.
	 * @return {@code true} if a directory with the given name already exists in the
	 *         remote file system path, {@code false} otherwise.
	 */
	private boolean directoryExists(String dirName) {
		for (FileSystemElement element : remoteTable.getItems()) {
			if (element.isDirectory() && element.getName().equalsIgnoreCase(dirName))
				return true;
		}
		return false;
	}

	@Override
	protected void deviceUpdated() {
		// The manager is fetched again after a device update, so later operations use the current
		// one.
		executePostInitActions();
	}

	/**
	 * Class to handle the progress of the file operations.
	 */
	private class FileSystemTransferListener implements IFileSystemListener {

		// Variables.
		private IOperationProgressListener listener;
		/**
		 * Upload passes at least 1, and download only builds this listener for sizes above 0
		 * (zero-size files return earlier). So a completed transfer always reports some work.
		 */
		private long fileLength;
		private long previousWork = 0;

		/**
		 * Class constructor. Instantiates a
		 * <ins>FileSystemTransferListener</ins> object with
		 * given {@link IOperationProgressListener} and element
		 * length.
		 * 
		 * @param pListener
		 *            The progress listener.
		 * @param eLength
		 *            The total length of the element to be
		 *            transferred.
		 */
		public FileSystemTransferListener(IOperationProgressListener pListener, long eLength) {
			this.listener = pListener;
			this.fileLength = eLength;
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferStarted(boolean)
		 */
		@Override
		public void transferStarted(boolean b) {
			// Do nothing.
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#updateProgress(int)
		 */
		@Override
		public void updateProgress(int percentage) {
			// The listener receives deltas, not totals, because worked() adds to what was already
			// reported. Example: fileLength 2000 at 25% gives work 500 and a delta of 500; at 60%
			// it gives 1200 and a delta of 700.
			long work = (fileLength * percentage) / 100;
			listener.worked((int) (work - previousWork));
			previousWork = work;
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferFinished()
		 */
		@Override
		public void transferFinished() {
			// Do nothing.
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferFailed(java.lang.String)
		 */
		@Override
		public void transferFailed(String message) {
			// Do nothing.
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatStarted()
		 */
		@Override
		public void formatStarted() {
			// Do nothing.
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#updateFormatProgress(int)
		 */
		@Override
		public void updateFormatProgress(int percentage) {
			// Do nothing.
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatFinished()
		 */
		@Override
		public void formatFinished() {
			// Do nothing.
		}

		/*
		 * (non-Javadoc)
		 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatFailed(java.lang.String)
		 */
		@Override
		public void formatFailed(String message) {
			// Do nothing.
		}

		@Override
		public void stateChanged(SerialFileTransferSession.State state) {
			// Do nothing.
		}

		@Override
		public boolean isCanceled() {
			return listener.isCanceled();
		}

		@Override
		public void subTask(String name) {
			listener.subTask(name);
		}
	}

}
