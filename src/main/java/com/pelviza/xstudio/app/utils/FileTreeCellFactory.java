package com.pelviza.xstudio.app.utils;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

/**
 * Cell factory for a tree of File items. When a secure file list is given, file cells get a
 * context menu that marks or unmarks the file as secure, and the shown icon follows that list.
 */
public class FileTreeCellFactory implements Callback<TreeView<File>, TreeCell<File>> {

	private static final String TEXT_MARK		= XStudioAddon.getBundle().getString("profileeditor.filesystem.mark_secure_file");
	private static final String TEXT_UNMARK		= XStudioAddon.getBundle().getString("profileeditor.filesystem.unmark_secure_file");

	private TreeView<File> treeView;

	private List<File> secureFiles;
	private Runnable validator;

	/**
	 * One context menu per file, shared by every cell that shows that file. It is emptied whenever
	 * the tree is refilled.
	 */
	private HashMap<File, ContextMenu> contextMenus = new HashMap<>();

	private IPopupController popupController;

	// ------------------------------------------------------------------------------------------------------------------------
	// --- Constructors
	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Creates the file tree representation of the given directory.
	 * 
	 * @param treeView Instance of <code>TreeView</code> to set the file tree of the given root directory.
	 */
	public FileTreeCellFactory(TreeView<File> treeView) {
		this.treeView = treeView;
	}

	/**
	 * Creates the file tree representation of the given directory.
	 * 
	 * @param treeView Instance of <code>TreeView</code> to set the file tree of the given root directory.
	 * @param secureFiles List of secure files. Using it means the files where declared in the XBP profile 
	 * 					  as secure files, thus offering the ability to hide or show them.
	 * @param validator Instance of <code>Runnable</code> to reexecute profile validator in case secure 
	 * 					files list changes.
	 * @param popupController Instance of <code>IPopupController</code> to add the pop-ups.
	 */
	public FileTreeCellFactory(TreeView<File> treeView, List<File> secureFiles, Runnable validator, IPopupController popupController) {
		this.treeView = treeView;
		this.secureFiles = secureFiles;
		this.validator = validator;
		this.popupController = popupController;
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// --- Overriden callback method
	// ------------------------------------------------------------------------------------------------------------------------

	@Override
	public TreeCell<File> call(TreeView<File> p) {
		// The image views are created per cell because a JavaFX node can sit in only one place in
		// the scene graph. A shared view would jump from cell to cell.
		ImageView ivFolder = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/folder.png"));
		ImageView ivFile = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/file.png"));
		ImageView ivLock = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/lock_dark.png"));
		TreeCell<File> cell = new TreeCell<File>() {
			@Override
			protected void updateItem(File item, boolean empty) {
				super.updateItem(item, empty);
				setOnContextMenuRequested(null);
				// Cells are reused for other items while scrolling, so the empty branch must clear
				// both text and graphic.
				if (!empty && item != null) {
					setText(item.getName());
					if (item.isDirectory())
						setGraphic(ivFolder);
					else if (secureFiles != null && secureFiles.contains(item))
						setGraphic(ivLock);
					else
						setGraphic(ivFile);
					// Associate contextual menu to file nodes.
					if (secureFiles != null && item.isFile()) {
						// The handler captures the item of this update and is replaced on each
						// later update with a file item.
						setOnContextMenuRequested(event -> {
							// Hide all opened context menus.
							for (ContextMenu menu : contextMenus.values()) {
								if (menu.isShowing())
									menu.hide();
							}
							// The holder lets the menu item's action reach the menu, which is only
							// created after the action is defined.
							AtomicReference<ContextMenu> contextMenu = new AtomicReference<>();
							contextMenu.set(contextMenus.get(item));
							if (contextMenu.get() == null) {
								// The label comes from the list state when the menu is first
								// built. After that, the action keeps it in sync.
								MenuItem menuItem = new MenuItem(secureFiles.contains(item) ? TEXT_UNMARK : TEXT_MARK);
								menuItem.setOnAction(actionEvent -> {
									// This toggles membership in the caller's secure file list
									// itself. The validator then runs after either change.
									if (secureFiles.contains(item)) {
										secureFiles.remove(item);
										treeView.refresh();
										menuItem.setText(TEXT_MARK);
									} else {
										// Hide menu.
										contextMenu.get().hide();
										// Show information pop-up message.
										if (GeneralPreferencesManager.getShowSecureFilesInfo()) {
											// Only an explicit true turns the information pop-up
											// off for later marks. Null or false leaves it on.
											Boolean showAgain = TabPopup.openDoNotShowAgain(XStudioAddon.getBundle().getString("filesystem.info.secure_files.title"),
													XStudioAddon.getBundle().getString("filesystem.info.secure_files.description"),
													false,
													TabPopupType.INFORMATION,
													popupController);
											if (showAgain != null && showAgain)
												GeneralPreferencesManager.setShowSecureFilesInfo(false);
										}
										// The file is added only after the information pop-up has
										// closed.
										secureFiles.add(item);
										treeView.refresh();
										menuItem.setText(TEXT_UNMARK);
									}
									if (validator != null)
										validator.run();
								});
								contextMenu.set(new ContextMenu(menuItem));
								contextMenus.put(item, contextMenu.get());
							}
							// Show menu at the current screen position.
							contextMenu.get().show(this, event.getScreenX() + 2, event.getScreenY() + 2);
						});
					}
				} else {
					setText(null);
					setGraphic(null);
				}
			}
		};
		return cell;
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// --- Tree methods
	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Fills the file tree from the given root directory.
	 * 
	 * @param projectDirectory Root directory in which we want to set the file tree.
	 */
	public void fillTree(final File projectDirectory) {
		TreeItem<File> root = new TreeItem<> (projectDirectory);

		// Directories are added before plain files at every level. listFiles returns null for a
		// non-directory or on an I/O error, so the null checks skip those.
		File[] directories = projectDirectory.listFiles(file -> file.isDirectory());
		if (directories != null) {
			for (File file : directories)
				createTree(file, root);
		}
		File[] files = projectDirectory.listFiles(file -> file.isFile());
		if (files != null) {
			for (File file : files)
				createTree(file, root);
		}
		
		treeView.setRoot(root);
		
		// Clear context menus.
		contextMenus.clear();
	}

	/**
	 * Creates the file tree from the given file. Because this method is recursive, the file can be either 
	 * a directory or a simple file.
	 * 
	 * @param file Directory or file to build the file tree.
	 * @param root Root to which the new file tree will be added as a child.
	 */
	private void createTree(File file, TreeItem<File> root) {
		// Recursion walks the whole subtree eagerly with the same directories-first order.
		if (file.isDirectory()) {
			TreeItem<File> directoryTree = new TreeItem<> (file);
			root.getChildren().add(directoryTree);
			File[] directories = file.listFiles(f -> f.isDirectory());
			if (directories != null) {
				for (File f : directories)
					createTree(f, directoryTree);
			}
			File[] files = file.listFiles(f -> f.isFile());
			if (files != null) {
				for (File f : files)
					createTree(f, directoryTree);
			}
		} else {
			root.getChildren().add(new TreeItem<>(file));
		}
	}
}
