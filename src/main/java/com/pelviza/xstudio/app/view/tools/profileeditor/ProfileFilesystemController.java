/*
 * Backs the file-system section of the profile editor. It loads an XBeeProfile into check boxes,
 * path fields and a file tree, lets the user pick a local image folder or a remote .fsota file,
 * and exposes the choices through getters that return null when the matching option is off.
 * Bindings in initialize keep dependent controls disabled until their option is selected, and
 * field changes are registered with the inherited change listener. The secureFiles list is handed
 * to the tree cell factory built in setTabController, which must run before a folder is browsed or
 * a profile is loaded, because both fill the tree through that factory. Both browse actions check
 * the size of the chosen content and ask before accepting anything over 2048 KB.
 */
package com.pelviza.xstudio.app.view.tools.profileeditor;

import com.pelviza.efx.uicomponents.models.HyperlinkText;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.XBeeFirmwaresManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.FileTreeCellFactory;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;

public class ProfileFilesystemController extends AbstractProfileController {
    
    /**
     * Extension pattern for the chooser filter, so the remote image dialog lists only files ending
     * in .fsota.
     */
    private static final String FILTER_FS_OTA = "*.fsota"; //$NON-NLS-1$
    
    private static final int MAX_SIZE_KB = 2048; // KB
    /**
     * 2048 × 1024 = 2,097,152 bytes; a file or folder total strictly greater than this counts as
     * too big.
     */
    private static final long MAX_SIZE_BYTES = MAX_SIZE_KB * 1024; // Bytes
    
    @FXML
    private CheckBox formatFsCheck;
    
    @FXML
    private CheckBox flashFsCheck;
    
    @FXML
    private VBox localFilesystemBox;
    
    @FXML
    private TextField localFilesystemText;
    
    @FXML
    private Button browseLocalFilesystem;
    
    @FXML
    private TreeView<File> filesytemContentsTree;
    
    @FXML
    private VBox remoteFilesystemBox;
        
    @FXML
    private CheckBox attachRemoteFilesystemCheck;
    
    @FXML
    private ImageView remoteFilesystemImage;
    
    @FXML
    private TextField remoteFilesystemText;
    
    @FXML
    private Button browseRemoteFilesystemButton;
    
    /**
     * Files in the local image that are marked as secure, held as File objects under the selected
     * folder; getFileSystemSecureFiles turns them into folder-relative strings.
     */
    private List<File> secureFiles = new ArrayList<>();
    
    /**
     * Null until setTabController runs, and the fillTree calls in the local browse handler and in
     * internalLoad depend on it.
     */
    private FileTreeCellFactory cellFactory;
    
    /**
     * Passed to the cell factory and run by the Flash listener; the isLoading guard keeps profile
     * loading from triggering validation for each field it sets.
     */
    private Runnable validator = () -> {
        // Notify the listener that the fields are modified (only when not loading the profile data).
        if (listener != null && !isLoading)
            listener.validate();
    };
    
    @FXML
    private void initialize() {
        formatFsCheck.selectedProperty().addListener(changeListener);
        
        // Flashing a local file system also selects the Format checkbox.
        flashFsCheck.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Only a true value forces Format on; clearing Flash leaves Format as the user set it.
            if (newValue)
                formatFsCheck.setSelected(true);
            // Runs after the Format update, so validation sees both check boxes in their final
            // state.
            validator.run();
        });
        
        // The whole local-image area, including its browse button and tree, is enabled only while
        // Flash is selected.
        localFilesystemBox.disableProperty().bind(flashFsCheck.selectedProperty().not());
        
        Tooltip tt = new Tooltip(XStudioAddon.getBundle().getString("profileeditor.filesystem.attach_image_help")); //$NON-NLS-1$
        Tooltip.install(remoteFilesystemImage, tt);

        localFilesystemText.textProperty().addListener(changeListener);
        
        attachRemoteFilesystemCheck.selectedProperty().addListener(changeListener);
        
        remoteFilesystemText.textProperty().addListener(changeListener);
        // The remote path field and its browse button follow the Attach check box.
        remoteFilesystemText.disableProperty().bind(attachRemoteFilesystemCheck.selectedProperty().not());
        browseRemoteFilesystemButton.disableProperty().bind(attachRemoteFilesystemCheck.selectedProperty().not());
        // Hide it by default.
        setRemoteFilesystemControlVisible(false);
        
        HyperlinkText hyperlink = new HyperlinkText(XStudioAddon.getBundle().getString("profileeditor.filesystem.use_tool")); //$NON-NLS-1$
        hyperlink.setOnLinkClicked(e -> {
        });
        // The link is a child of the remote box, so it is hidden whenever the box is hidden.
        remoteFilesystemBox.getChildren().add(hyperlink);
    }
    
    @FXML
    private void handleBrowseLocalFilesystem() {
        DirectoryChooser fileChooser = new DirectoryChooser();
        fileChooser.setTitle(XStudioAddon.getBundle().getString("profileeditor.filesystem.folder.title")); //$NON-NLS-1$
        // Starts in the last folder any file chooser used, as stored in the general preferences.
        fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));

        File folder = fileChooser.showDialog(localFilesystemText.getScene().getWindow());
        if (folder != null) {
            // The parent of the chosen folder is saved, so the next dialog opens beside it rather
            // than inside it.
            GeneralPreferencesManager.setLastFileChooserPath(folder.getParent());
            
            // Check the file system folder file size.
            if (fileSystemExceedsSizeLimit(folder)) {
                // Declining the question returns before the path, tree or secure list change, so
                // the previous selection stays.
                if (!XStudioAddon.openQuestion(
                        XStudioAddon.getBundle().getString("profileeditor.filesystem.question.size.title"), //$NON-NLS-1$
                        MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.filesystem.question.size.description"), //$NON-NLS-1$
                                MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.filesystem.error.size"), MAX_SIZE_KB)), //$NON-NLS-1$
                        true)) {
                    return;
                }
            }
            
            // Update the path displayed.
            localFilesystemText.setText(folder.getAbsolutePath());
            
            // The tree is refilled for the new folder, and the old secure marks are dropped
            // because they were paths under the previous folder.
            cellFactory.fillTree(folder);
            secureFiles.clear();
        }
    }
    
    @FXML
    private void handleBrowseRemoteFilesystem() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(XStudioAddon.getBundle().getString("profileeditor.filesystem.attach_image.title")); //$NON-NLS-1$
        fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
        FileChooser.ExtensionFilter fsOtaFileFilter = new FileChooser.ExtensionFilter(
                // Filesystem OTA files.
                XStudioAddon.getBundle().getString("profileeditor.filesystem.attach_image.filter"), //$NON-NLS-1$
                FILTER_FS_OTA);
        fileChooser.getExtensionFilters().addAll(fsOtaFileFilter);

        File file = fileChooser.showOpenDialog(browseRemoteFilesystemButton.getScene().getWindow());
        if (file != null) {
            GeneralPreferencesManager.setLastFileChooserPath(file.getParent());
            
            // Check the file system file size.
            if (fileSystemExceedsSizeLimit(file)) {
                // Same size prompt as the local case, but here the limit applies to the length of
                // the single .fsota file.
                if (!XStudioAddon.openQuestion(
                        XStudioAddon.getBundle().getString("profileeditor.filesystem.question.size.title"), //$NON-NLS-1$
                        MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.filesystem.question.size.description"), //$NON-NLS-1$
                                MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.filesystem.error.size"), MAX_SIZE_KB)), //$NON-NLS-1$
                        true)) {
                    return;
                }
            }
            
            // Update the path displayed.
            remoteFilesystemText.setText(file.getAbsolutePath());
        }
    }

    /**
     * Format is set before Flash, and selecting Flash fires the listener that selects Format, so a
     * profile with a file system shows Format checked even when its format flag is false.
     */
    @Override
    protected void internalLoad(XBeeProfile profile) {
        // Display the format check.
        formatFsCheck.setSelected(profile.shouldFormatFileSystem());
        // Display the local file system image.
        flashFsCheck.setSelected(profile.hasFileSystem());
        
        // Display the remote file system options only if supported by the firmware.
        try {
            // getXBeeFirmware can throw ParsingException, in which case the remote controls are
            // hidden; a null firmware leaves their visibility unchanged.
            XBeeFirmware firmware = profile.getXBeeFirmware();
            if (firmware != null)
                updateRemoteFsControlVisibility(firmware);
        } catch (ParsingException e) {
            e.printStackTrace();
            setRemoteFilesystemControlVisible(false);
        }
        
        // Display the local file system image data.
        if (profile.hasFileSystem()) {
            // The stored path is shown as it is; getValidationError later reports it if it is no
            // longer a directory.
            localFilesystemText.setText(profile.getAttachedFileSystemPath());
            cellFactory.fillTree(new File(profile.getAttachedFileSystemPath()));
            
            if (profile.hasFileSystemSecureFiles()) {
                // Stored names are relative to the image folder and each is joined to it: folder
                // /fs and name certs/a.pem give /fs/certs/a.pem.
                profile.getFileSystemSecureFiles().stream().map(file -> 
                    new File(profile.getAttachedFileSystemPath(), file)).forEach(secureFiles::add);
            }
        }
        
        // Display the remote file system image data.
        if (profile.hasRemoteFileSystem()) {
            // Remote fields are set only when the profile has a remote image; otherwise they keep
            // their current values.
            attachRemoteFilesystemCheck.setSelected(true);
            remoteFilesystemText.setText(profile.getAttachedRemoteFileSystemPath());
        }
    }
    
    /**
     * Format is cleared before Flash, and the Flash listener acts only on true, so Format stays
     * off after a reset.
     */
    @Override
    protected void resetControl() {
        formatFsCheck.setSelected(false);
        flashFsCheck.setSelected(false);
        localFilesystemText.setText(null);
        secureFiles.clear();
        // Clearing the root empties the tree directly rather than through the cell factory.
        filesytemContentsTree.setRoot(null);
        attachRemoteFilesystemCheck.setSelected(false);
        remoteFilesystemText.setText(null);
    }

    /**
     * Returns the first problem as a localized message, or null when the section is valid. The
     * order is: a missing local path while flashing, then a local path that is not a directory,
     * then a blank remote path while attaching.
     */
    @Override
    public String getValidationError() {
        if (getFlashFilesystem() && StringUtils.isBlank(getLocalFilesystemPath()))
            // Please select a local filesystem image.
            return XStudioAddon.getBundle().getString("profileeditor.filesystem.error.local"); //$NON-NLS-1$
        // getLocalFilesystemPath is null when Flash is off, so this directory check applies only
        // while flashing.
        if (StringUtils.isNotBlank(getLocalFilesystemPath()) && !new File(getLocalFilesystemPath()).isDirectory())
            // Invalid filesystem (perhaps the image folder does not exist anymore?).
            return XStudioAddon.getBundle().getString("profileeditor.filesystem.error.invalid_path"); //$NON-NLS-1$
        if (attachRemoteFilesystemCheck.isSelected() && StringUtils.isBlank(remoteFilesystemText.getText()))
            // Please select a remote filesystem image.
            return XStudioAddon.getBundle().getString("profileeditor.filesystem.error.remote"); //$NON-NLS-1$
        
        return null;
    }
    
    /**
     * Each call builds a new cell factory from the tree, the secure list, the validator and the
     * given tab controller, replacing any earlier one.
     */
    @Override
    public void setTabController(TabController tabController) {
        super.setTabController(tabController);
        
        // Initialize (or update) the cell factory with the given tab controller.
        cellFactory = new FileTreeCellFactory(filesytemContentsTree, secureFiles, validator, tabController);
        filesytemContentsTree.setCellFactory(cellFactory);
    }
    
    public boolean getFlashFilesystem() {
        return flashFsCheck.isSelected();
    }
    
    public boolean getFormatFilesystem() {
        return formatFsCheck.isSelected();
    }
    
    public String getLocalFilesystemPath() {
        // Null when Flash is off, even if the text field still holds a path.
        return flashFsCheck.isSelected() ? localFilesystemText.getText() : null;
    }
    
    /**
     * Returns null when Flash is off or nothing is marked; otherwise returns each secure file as a
     * forward-slash path relative to the local folder.
     */
    public List<String> getFileSystemSecureFiles() {
        return flashFsCheck.isSelected() && !secureFiles.isEmpty() ? secureFiles.stream()
                .map(file -> {
                    // Both strings use '/', so Windows and Unix separators compare the same way.
                    String path = localFilesystemText.getText().replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
                    // Removing the folder prefix and then the leading slashes turns
                    // C:\fs\certs\a.pem with folder C:\fs into certs/a.pem.
                    String filePath = file.getAbsolutePath().replace("\\", "/").replace(path, ""); //$NON-NLS-1$ //$NON-NLS-2$
                    
                    while (filePath.startsWith("/")) //$NON-NLS-1$
                        filePath = filePath.substring(1);
                    return filePath;
                })
                .collect(Collectors.toList()) : null;
    }
    
    public String getRemoteFilesystemPath() {
        // Null unless Attach is selected and the path is non-blank.
        return attachRemoteFilesystemCheck.isSelected() && StringUtils.isNotBlank(remoteFilesystemText.getText()) ?
            remoteFilesystemText.getText() : null;
    }
    
    /**
     * Sets the enabled state of the local controls directly, and turning them off also clears the
     * path, the secure list and the tree; the Flash check box itself is not changed.
     */
    public void setFlashFilesystem(boolean flash) {
        localFilesystemText.setDisable(!flash);
        browseLocalFilesystem.setDisable(!flash);
        filesytemContentsTree.setDisable(!flash);
        if (!flash) {
            localFilesystemText.setText(null);
            secureFiles.clear();
            filesytemContentsTree.setRoot(null);
        }
    }
    
    /**
     * Setting managed along with visible removes the box from layout, so the hidden controls take
     * no space.
     */
    private void setRemoteFilesystemControlVisible(boolean visible) {
        remoteFilesystemBox.setVisible(visible);
        remoteFilesystemBox.setManaged(visible);
    }
    
    /**
     * A single file is compared directly with the limit. For a folder, the sizes of regular files
     * are summed recursively, stopping as soon as the running total passes the limit; a folder
     * whose listFiles returns null counts as zero.
     */
    private boolean fileSystemExceedsSizeLimit(File file) {
        // Nothing to check when no file is given.
        if (file == null)
            return false;
        
        long size = 0;
        File[] files = null;
        // Check if the file is not a folder.
        if (file.isFile()) {
            if (file.length() > MAX_SIZE_BYTES)
                return true;
            else 
                return false; 
        }
        
        files = file.listFiles();
        if (files == null)
            return false;
        
        // Example: files of 1,500,000 and 700,000 bytes give 2,200,000, which is over 2,097,152 at
        // the second entry, so the loop returns true without reading the rest.
        for (File f : files) {
            if (f.isFile())
                size += f.length(); // file size
            else
                size += getFolderSize(f, size); // folder size
            
            if (size > MAX_SIZE_BYTES)
                return true;
        }
        
        return false;
    }
    
    /**
     * Returns the size of this folder's contents only. The size argument is the total already
     * counted outside it and is used only to stop early once it plus this folder's bytes passes
     * the limit; the caller adds the returned value to its own total.
     */
    private long getFolderSize(File folder, long size) {
        long folderLength = 0;
        File[] files = folder.listFiles();
        if (files == null)
            return folderLength;
        
        for (File f: files) {
            if (f.isFile())
                folderLength += f.length(); // file size
            else
                folderLength += getFolderSize(f, size + folderLength); // folder size
            
            if ((size + folderLength) > MAX_SIZE_BYTES)
                return folderLength;
        }
        
        return folderLength;
    }
    
    /**
     * Shows the remote file-system box only when the firmwares manager reports support with the
     * false flag and not with the true flag; any other combination hides it.
     */
    public void updateRemoteFsControlVisibility(XBeeFirmware firmware) {
        // Display the remote file system options only if supported by the firmware.
        XBeeFirmwaresManager firmwaresManager = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager();
        boolean rfsSupported = firmwaresManager.isRemoteFileSystemUpdateSupported(firmware, false);
        boolean rfsCellularSupported = firmwaresManager.isRemoteFileSystemUpdateSupported(firmware, true);
        setRemoteFilesystemControlVisible(rfsSupported && !rfsCellularSupported);
    }
}
