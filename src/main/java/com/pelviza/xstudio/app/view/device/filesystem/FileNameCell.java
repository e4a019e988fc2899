/*
 * Shows a local File in a table column as its name beside a folder or file icon.
 */
package com.pelviza.xstudio.app.view.device.filesystem;

import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.io.File;

import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;

class FileNameCell extends TableCell<File, File> {
	
	final FileSystemManagerController controller;
	
	FileNameCell(FileSystemManagerController controller) {
		this.controller = controller;
	}
	
	@Override
	protected void updateItem(File item, boolean empty) {
		super.updateItem(item, empty);
		
		if (item == null || empty) {
			setText(null);
			setGraphic(null);
		} else {
			String name = item.getName();
			// getName returns an empty string for a root such as "/", so the whole path is shown
			// instead of a blank cell.
			setText(name.isEmpty() ? item.toString() : item.getName());
			// isDirectory checks the disk on each update; a path that no longer exists gets the
			// file icon.
			setGraphic(new ImageView(ImagesBundle.getImage(item.isDirectory() ? "resources/graphics/obj16/folder.png" : "resources/graphics/obj16/file.png")));
		}
	}
}
