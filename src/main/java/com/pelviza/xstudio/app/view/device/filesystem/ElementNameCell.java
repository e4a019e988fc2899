/*
 * Shows a remote file system element in a table column as its name beside an icon chosen by its
 * kind.
 */
package com.pelviza.xstudio.app.view.device.filesystem;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;

class ElementNameCell extends TableCell<FileSystemElement, FileSystemElement> {
	
	final FileSystemManagerController controller;
	
	ElementNameCell(FileSystemManagerController controller) {
		this.controller = controller;
	}
	
	@Override
	protected void updateItem(FileSystemElement item, boolean empty) {
		super.updateItem(item, empty);
		
		// Cells are reused as the table scrolls, so an empty row must clear both text and icon, or
		// it would keep the previous element's.
		if (item == null || empty) {
			setText(null);
			setGraphic(null);
		} else {
			setText(item.getName());
			// A directory always gets the folder icon, even if secure; only secure non-directories
			// get the lock, and all others the file icon.
			setGraphic(new ImageView(ImagesBundle.getImage(item.isDirectory() ? "resources/graphics/obj16/folder.png" : item.isSecure() ? "resources/graphics/obj16/lock_dark.png" : "resources/graphics/obj16/file.png")));
		}
	}
}
