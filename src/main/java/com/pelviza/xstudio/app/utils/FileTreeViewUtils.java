package com.pelviza.xstudio.app.utils;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.view.tab.TabController;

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

public class FileTreeViewUtils {

	/**
	 * Fills the given tree view with a tree folder structure and its 
	 * sub-folders (and sub-sub-folders) and files.
	 * 
	 * @param folder {@code File} object with the folder to load.
	 * @param treeView {@code TreeView} to fill.
	 * 
	 * @see File
	 * @see TreeView
	 */
	public static void fillTree(File folder, TreeView<File> treeView) {
		// Create root node.
		TreeItem<File> root = new TreeItem<>(folder);
		
		// First, add all folders in the tree.
		File[] folders = folder.listFiles(File::isDirectory);
		// listFiles returns null if the folder is not a directory or can't be read, leaving the
		// root without children. Folders are added before files so they are listed first.
		if (folders != null) {
			for (File file : folders)
				createTree(file, root);
		}
		
		// Second, add all files in the tree.
		File[] files = folder.listFiles(File::isFile);
		if (files != null) {
			for (File file : files)
				createTree(file, root);
		}
		
		// Add root node to the tree view.
		treeView.setRoot(root);
	}
	
	/**
	 * Creates the tree view nodes from the given file nodes.
	 * 
	 * @param folder {@code File} whose (sub)nodes will be created in the tree view.
	 * @param currentNode {@code TreeItem<File>} containing all related information.
	 * 
	 * @see File
	 * @see TreeItem
	 */
	private static void createTree(File folder, TreeItem<File> currentNode) {
		// Each directory adds its own node, then its subfolders, then its files. Anything that
		// isn't a directory becomes a leaf.
		if (folder.isDirectory()) {
			// Create the subfolder node.
			TreeItem<File> subfolder = new TreeItem<>(folder);
			currentNode.getChildren().add(subfolder);
			
			// First, add all folders in the tree.
			File[] folders = folder.listFiles(File::isDirectory);
			if (folders != null) {
				for (File newFolder : folders)
					createTree(newFolder, subfolder);
			}
			
			File[] files = folder.listFiles(File::isFile);
			if (files != null) {
				for (File newFile : files)
					createTree(newFile, subfolder);
				return;
			}
		} else {
			// 'folder' is indeed a filename, not a folder.
			currentNode.getChildren().add(new TreeItem<>(folder));
		}
	}

	/*******************************************************************************
	 * A class that represents a custom cell factory for the file tree view that
	 * shows folder, file and secure file icons and allows marking files as
	 * secure through a context menu.
	 ******************************************************************************/
	public static class FileTreeCellFactory implements Callback<TreeView<File>, TreeCell<File>> {

		// Variables.
		List<File> secureFiles;
		/**
		 * Both stay null with the no-argument constructor. A null secureFiles disables the lock
		 * icon and the context menu.
		 */
		TabController tabController;
		Runnable validator;
		
		// Local static variables.
		static final String TEXT_MARK = XStudioAddon.getBundle().getString("profileeditor.filesystem.mark_secure_file");
		/**
		 * Resolved once, when the class is loaded.
		 */
		static final String TEXT_UNMARK = XStudioAddon.getBundle().getString("profileeditor.filesystem.unmark_secure_file");
		
		// Local variables.
		HashMap<File, ContextMenu> contextMenus = new HashMap<>();
		
		/**
		 * Class constructor. Instantiates a new {@code FileTreeCellFactory} with the
		 * given parameters.
		 * 
		 * @param secureFiles List of files marked as secure.
		 * @param validator Action to run after a file is marked or unmarked.
		 * @param tabController Tab controller used to show popups.
		 */
		public FileTreeCellFactory(List<File> secureFiles, Runnable validator, TabController tabController) {
			this.secureFiles = secureFiles;
			this.validator = validator;
			this.tabController = tabController;
		}
		
		/**
		 * Class constructor. Instantiates a new {@code FileTreeCellFactory} without
		 * secure files support.
		 */
		public FileTreeCellFactory() {}
		
		/*
		 * (non-Javadoc)
		 * @see javafx.util.Callback#call(java.lang.Object)
		 */
		@Override
		public TreeCell<File> call(TreeView<File> p) {
			// Load images.
			ImageView ivFolder = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/folder.png"));
			// Each cell gets its own ImageView instances because a JavaFX node can have only one
			// parent; sharing one across cells would move the icon from cell to cell.
			ImageView ivFile = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/file.png"));
			ImageView ivLock = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/lock_dark.png"));

			// Create the cell.
			return new TreeCell<File>() {
				@Override
				protected void updateItem(File value, boolean empty) {
					super.updateItem(value, empty);
					setOnContextMenuRequested(null);
					// Cells are reused as the tree scrolls, so an empty cell must clear both text
					// and icon or it shows stale content.
					if (empty || value == null) {
						setText(null);
						setGraphic(null);
					} else {
						setText(value.getName());
						
						// Image.
						if (value.isDirectory())
							setGraphic(ivFolder);
						else {
							if (secureFiles != null && secureFiles.contains(value))
								setGraphic(ivLock);
							else
								setGraphic(ivFile);
						}
						
						// Context menu to mark as secure file.
						if (secureFiles != null && value.isFile()) {
							setOnContextMenuRequested((event) -> {
								// Hide other context menus.
								for (ContextMenu cm : contextMenus.values()) {
									if (cm.isShowing())
										cm.hide();
								}
								
								// The holder lets the item's action read the menu that is only
								// created below. Menus are cached per file in contextMenus, so the
								// item's text keeps tracking the file's state across requests.
								AtomicReference<ContextMenu> contextMenu = new AtomicReference<>(contextMenus.get(value));
								if (contextMenu.get() == null) {
									MenuItem item = new MenuItem(secureFiles.contains(value) ? TEXT_UNMARK : TEXT_MARK);
									item.setOnAction((e) -> {
										if (secureFiles.contains(value)) {
											secureFiles.remove(value);
											p.refresh();
											item.setText(TEXT_MARK);
										} else {
											// The menu is hidden before the information popup
											// opens.
											contextMenu.get().hide();
											if (GeneralPreferencesManager.getShowSecureFilesInfo()) {
												Boolean doNotShowAgain = TabPopup.openDoNotShowAgain(
														XStudioAddon.getBundle().getString("filesystem.info.secure_files.title"),
														XStudioAddon.getBundle().getString("filesystem.info.secure_files.description"),
														false,
														TabPopupType.INFORMATION,
														tabController
														);
												// The popup result is a Boolean and may be null; the
												// null check avoids an unboxing
												// NullPointerException.
												if (doNotShowAgain != null && doNotShowAgain)
													GeneralPreferencesManager.setShowSecureFilesInfo(false);
											}
											secureFiles.add(value);
											p.refresh();
											item.setText(TEXT_UNMARK);
										}
										// Runs after both marking and unmarking, when a validator
										// was given.
										if (validator != null)
											validator.run();	
									});
									contextMenu.set(new ContextMenu(item));
									contextMenus.put(value, contextMenu.get());
								}
								// The menu appears 2 pixels right of and below the pointer.
								contextMenu.get().show(this, event.getScreenX() + 2, event.getScreenY() + 2);
							});
						}
					}
				}
			};
		}
	}
}
