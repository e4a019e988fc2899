/*
 * Renders a table cell with a file system element's reported size as human-readable text, using
 * the same static formatter from the controller.
 */
package com.pelviza.xstudio.app.view.device.filesystem;

import com.pelviza.xctung.xbee.models.FileSystemElement;

import javafx.scene.control.TableCell;

class FileSystemElementSizeCell extends TableCell<FileSystemElement, FileSystemElement> {

	final FileSystemManagerController controller;
	
	FileSystemElementSizeCell(FileSystemManagerController controller) {
		super();
		this.controller = controller;
	}

	@Override
	protected void updateItem(FileSystemElement item, boolean empty) {
		super.updateItem(item, empty);
		
		if (item == null || empty) {
			setText(null);
			return;
		}
		
		// Directories get null text, so their size column stays blank.
		setText(item.isDirectory() ? null : FileSystemManagerController.getHumanReadableByteCount(item.getSize()));
	}
}
