/*
 * Edits the pre-sending and post-sending script settings of a profile, each made of a command, a
 * digits-only timeout and an optional folder shown as a file tree. initialize wires every control
 * to the inherited changeListener and disables the script pane while the checkbox is clear.
 * internalLoad copies profile values into the controls and resetControl empties them. Every getter
 * returns null unless the checkbox is selected, so validation passes when custom scripts are off.
 * Both browse handlers share browseFolder, which stores the chosen folder's parent in general
 * preferences.
 */
package com.pelviza.xstudio.app.view.tools.profileeditor;

import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.FileTreeCellFactory;

import java.io.File;
import java.text.MessageFormat;
import java.util.function.UnaryOperator;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;

import org.apache.commons.lang3.StringUtils;

public class ProfileScriptsController extends AbstractProfileController {

	// Constants.
	private static final int TIMEOUT_MIN = 1;
	/**
	 * Inclusive bounds checked in validateScript: 1 and 36000 pass, 0 and 36001 fail.
	 */
	private static final int TIMEOUT_MAX = 36000;

	// Variables.
	@FXML
	private CheckBox useCustomScriptsCheck;
	
	@FXML
	private GridPane scriptsPane;
	
	//
	// Pre-Sending Configuration
	//
	@FXML
	private TextField preCommandText;

	@FXML
	private TextField preTimeoutText;

	@FXML
	private TextField preFolderText;

	@FXML
	private Button preBrowseButton;

	@FXML
	private Button preClearButton;

	@FXML
	private TreeView<File> preTree;
	
	
	//
	// Post-Sending Configuration
	//
	@FXML
	private TextField postCommandText;

	@FXML
	private TextField postTimeoutText;

	@FXML
	private TextField postFolderText;

	@FXML
	private Button postBrowseButton;

	@FXML
	private Button postClearButton;

	@FXML
	private TreeView<File> postTree;

	private FileTreeCellFactory preCellFactory;
	
	private FileTreeCellFactory postCellFactory;
	
	//**********************************************************************
	// GUI Methods and Listeners
	//**********************************************************************
	@FXML
	private void initialize() {
		// Initialize controls.
		useCustomScriptsCheck.selectedProperty().addListener(changeListener);
		// While the checkbox is clear the whole script grid is disabled, so pre and post fields
		// can only be edited with custom scripts on.
		scriptsPane.disableProperty().bind(useCustomScriptsCheck.selectedProperty().not());
		
		// Every text change is reported to the parent's changeListener, so typing, loading and
		// clearing all go through it.
		preCommandText.textProperty().addListener(changeListener);
		preTimeoutText.textProperty().addListener(changeListener);
		preFolderText.textProperty().addListener(changeListener);
		
		postCommandText.textProperty().addListener(changeListener);
		postTimeoutText.textProperty().addListener(changeListener);
		postFolderText.textProperty().addListener(changeListener);
		
		// Force the timeout textfields to be numeric.
		UnaryOperator<TextFormatter.Change> filter = c -> {
			// Only the inserted text of each change is tested, so "12a" is rejected while
			// deletions (empty text) pass; length is not limited, which is why validateScript
			// still catches overflow.
			if (c.getText().matches("[0-9]*"))
				return c;
			return null;
		};
		// A TextFormatter can serve only one control, so each timeout field gets its own instance
		// while sharing the filter.
		TextFormatter<String> preFormatter = new TextFormatter<>(filter);
		preTimeoutText.setTextFormatter(preFormatter);
		TextFormatter<String> postFormatter = new TextFormatter<>(filter);
		postTimeoutText.setTextFormatter(postFormatter);
		
		// The null that the clear handlers set counts as empty, so each clear button disables
		// itself after use.
		preClearButton.disableProperty().bind(preFolderText.textProperty().isEmpty());
		postClearButton.disableProperty().bind(postFolderText.textProperty().isEmpty());
		
		// Set the tree cell factories.
		preCellFactory = new FileTreeCellFactory(preTree);
		postCellFactory = new FileTreeCellFactory(postTree);
		preTree.setCellFactory(preCellFactory);
		postTree.setCellFactory(postCellFactory);
	}
	
	@FXML
	private void handleBrowsePre() {
		// Open a folder chooser.
		File selectedFolder = browseFolder();
		// A cancelled dialog returns null and leaves the current folder and tree as they were.
		if (selectedFolder != null) {
			preFolderText.setText(selectedFolder.getAbsolutePath());
			preCellFactory.fillTree(selectedFolder);
		}
	}
	
	@FXML
	private void handleClearPre() {
		// Text and tree root are cleared together so the shown path and the tree never disagree.
		preFolderText.setText(null);
		preTree.setRoot(null);
	}
	
	@FXML
	private void handleBrowsePost() {
		// Open a folder chooser.
		File selectedFolder = browseFolder();
		if (selectedFolder != null) {
			postFolderText.setText(selectedFolder.getAbsolutePath());
			postCellFactory.fillTree(selectedFolder);
		}
	}
	
	@FXML
	private void handleClearPost() {
		postFolderText.setText(null);
		postTree.setRoot(null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.tools.profileeditor.AbstractProfileController#internalLoad(com.pelviza.xctung.firmware.models.XBeeProfile)
	 */
	@Override
	protected void internalLoad(XBeeProfile profile) {
		// The checkbox turns on if either command exists; folder paths load independently, so a
		// folder without a command still fills its tree. Fields for absent parts are left
		// untouched here.
		useCustomScriptsCheck.setSelected(profile.hasPreScriptCommand() || profile.hasPostScriptCommand());
		if (profile.hasPreScriptCommand()) {
			preCommandText.setText(profile.getPreScriptCommand());
			preTimeoutText.setText(profile.getPreScriptTimeout());
		}
		if (profile.hasPreScript()) {
			preFolderText.setText(profile.getAttachedPreScriptPath());
			preCellFactory.fillTree(new File(profile.getAttachedPreScriptPath()));
		}
		if (profile.hasPostScriptCommand()) {
			postCommandText.setText(profile.getPostScriptCommand());
			postTimeoutText.setText(profile.getPostScriptTimeout());
		}
		if (profile.hasPostScript()) {
			postFolderText.setText(profile.getAttachedPostScriptPath());
			postCellFactory.fillTree(new File(profile.getAttachedPostScriptPath()));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.tools.profileeditor.AbstractProfileController#resetControl()
	 */
	@Override
	protected void resetControl() {
		// Reuses the clear handlers so folder text and tree roots are reset the same way as the
		// clear buttons do.
		useCustomScriptsCheck.setSelected(false);
		preCommandText.setText(null);
		preTimeoutText.setText(null);
		handleClearPre();
		postCommandText.setText(null);
		postTimeoutText.setText(null);
		handleClearPost();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.tools.profileeditor.AbstractProfileController#getValidationError()
	 */
	@Override
	public String getValidationError() {
		// Cross-field checks run in order, first match wins: all six blank gives specify_script; a
		// pre path or timeout without a pre command gives specify_pre; then the same for post.
		// Example: pre timeout "30" with no pre command returns specify_pre even if post is
		// complete.
		if (getUseCustomScripts()) {
			String preScriptCommand = getPreScriptCommand();
			String postScriptCommand = getPostScriptCommand();
			String preScriptPath = getPreScriptPath();
			String postScriptPath = getPostScriptPath();
			String preScriptTimeout = getPreScriptTimeout();
			String postScriptTimeout = getPostScriptTimeout();
			
			boolean noPreCommand = StringUtils.isBlank(preScriptCommand);
			boolean noPrePath = StringUtils.isBlank(preScriptPath);
			boolean noPreTimeout = StringUtils.isBlank(preScriptTimeout);
			
			boolean noPostCommand = StringUtils.isBlank(postScriptCommand);
			boolean noPostPath = StringUtils.isBlank(postScriptPath);
			boolean noPostTimeout = StringUtils.isBlank(postScriptTimeout);
			
			if (noPreCommand && noPrePath && noPreTimeout && noPostCommand && noPostPath && noPostTimeout)
				return XStudioAddon.getBundle().getString("profileeditor.scripts.error.specify_script");
			
			if (noPreCommand && (!noPrePath || !noPreTimeout)) 
				return XStudioAddon.getBundle().getString("profileeditor.scripts.error.specify_pre");
			
			if (noPostCommand && (!noPostPath || !noPostTimeout)) 
				return XStudioAddon.getBundle().getString("profileeditor.scripts.error.specify_post");
		}
		
		// Pre is checked before post and the first error is returned; with the checkbox clear all
		// getters give null, so validateScript returns null at once.
		String returnString = validateScript(getPreScriptCommand(), getPreScriptTimeout(), getPreScriptPath(), false);
		if (returnString != null)
			return returnString;
		returnString = validateScript(getPostScriptCommand(), getPostScriptTimeout(), getPostScriptPath(), true);
		if (returnString != null)
			return returnString;
		
		return null;
	}

	/**
	 * Returns whether or not to use custom scripts.
	 * 
	 * @return {@code true} if custom scripts are enabled, {@code false} otherwise.
	 */
	public boolean getUseCustomScripts() {
		return useCustomScriptsCheck.isSelected();
	}

	/**
	 * Returns the command string.
	 * 
	 * @return The command string.
	 */
	public String getPreScriptCommand() {
		// Values typed earlier are hidden, not erased, when the checkbox is cleared; they return
		// if it is selected again.
		return useCustomScriptsCheck.isSelected() ? preCommandText.getText() : null;
	}

	/**
	 * Returns the pre-sending script timeout.
	 * 
	 * @return Pre-sending script timeout.
	 */
	public String getPreScriptTimeout() {
		return useCustomScriptsCheck.isSelected() ? preTimeoutText.getText() : null;
	}

	/**
	 * Returns the folder path where the pre-send script is located.
	 * 
	 * @return Pre-sending script folder path.
	 */
	public String getPreScriptPath() {
		return useCustomScriptsCheck.isSelected() ? preFolderText.getText() : null;
	}

	/**
	 * Returns the command string.
	 * 
	 * @return The command string.
	 */
	public String getPostScriptCommand() {
		return useCustomScriptsCheck.isSelected() ? postCommandText.getText() : null;
	}

	/**
	 * Returns the post-sending script timeout.
	 * 
	 * @return Post-sending script timeout.
	 */
	public String getPostScriptTimeout() {
		return useCustomScriptsCheck.isSelected() ? postTimeoutText.getText() : null;
	}

	/**
	 * Returns the folder path where the post-send script is located.
	 * 
	 * @return Post-sending script folder path.
	 */
	public String getPostScriptPath() {
		return useCustomScriptsCheck.isSelected() ? postFolderText.getText() : null;
	}

	/**
	 * Validates the provided script installer fields.
	 * 
	 * @param scriptCommand The comand to validate
	 * @param scriptTimeout The timeout to validate.
	 * @param scriptPath The script path to validate.
	 * @param isPost Whether the command is for post installer.
	 * 
	 * @return String informing the cause of the error if it is invalid, null otherwise.
	 */
	private String validateScript(String scriptCommand, String scriptTimeout, String scriptPath, boolean isPost) {
		String errorString = null;
		// Localized pre or post word passed as the first message argument so one message text
		// serves both sides.
		String commandName = XStudioAddon.getBundle().getString(isPost ? "profileeditor.scripts.post_lowercase" : "profileeditor.scripts.pre_lowercase");
		// A timeout alone is not rejected here; that case is already reported by the specify_pre
		// or specify_post checks.
		if (StringUtils.isBlank(scriptCommand) && StringUtils.isBlank(scriptPath))
			return null;
		if (StringUtils.isNotBlank(scriptPath) && !new File(scriptPath).isDirectory())
			errorString = MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.scripts.error.invalid_path"), commandName);
		// Later assignments overwrite errorString, so with an invalid path and a missing timeout
		// the timeout message is returned.
		if (StringUtils.isNotBlank(scriptCommand)) {
			if (StringUtils.isBlank(scriptTimeout))
				errorString = MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.scripts.error.specify_timeout"), commandName);
			else {
				int timeout = -1;
				try {
					timeout = Integer.parseInt(scriptTimeout);
					// Example: "0" yields invalid_timeout_range with arguments name, 1, 36000;
					// "36000" passes.
					if (timeout < TIMEOUT_MIN || timeout > TIMEOUT_MAX)
						errorString = MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.scripts.error.invalid_timeout_range"), commandName, TIMEOUT_MIN, TIMEOUT_MAX);
				} catch(NumberFormatException e) {
					// With digits only allowed, this mainly catches values beyond int range, such
					// as "99999999999".
					errorString = MessageFormat.format(XStudioAddon.getBundle().getString("profileeditor.scripts.error.invalid_timeout_format"), commandName);
				}
			}
		}
		return errorString;
	}
	
	/**
	 * Lets the user select the folder containing the script.
	 * 
	 * @return Selected folder.
	 */
	private File browseFolder() {
		DirectoryChooser fileChooser = new DirectoryChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("profileeditor.scripts.folder.title"));
		String lastPath = GeneralPreferencesManager.getLastFileChooserPath();
		// A stored path that no longer exists as a directory is ignored and the dialog opens at
		// its default location.
		if (lastPath != null && new File(lastPath).isDirectory())
			fileChooser.setInitialDirectory(new File(lastPath));
		// Both pre and post dialogs are owned by preBrowseButton's window, so the view must be
		// shown in a scene before browsing.
		File selectedFile = fileChooser.showDialog(preBrowseButton.getScene().getWindow());
		if (selectedFile != null)
			GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
		return selectedFile;
	}
}
