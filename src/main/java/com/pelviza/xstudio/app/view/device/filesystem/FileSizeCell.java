/*
 * Renders a table cell with a local file's length as human-readable text, using the controller's
 * static byte-count formatter.
 */
package com.pelviza.xstudio.app.view.device.filesystem;

import java.io.File;

import javafx.scene.control.TableCell;

class FileSizeCell extends TableCell<File, File> {

	final FileSystemManagerController controller;
	
	FileSizeCell(FileSystemManagerController controller) {
		super();
		this.controller = controller;
	}

	@Override
	protected void updateItem(File item, boolean empty) {
		super.updateItem(item, empty);
		
		// Cells are reused across rows, so clearing the text here keeps a stale size from showing
		// on an empty row.
		if (item == null || empty) {
			setText(null);
			return;
		}
		
		setText(item.isDirectory() ? null : FileSystemManagerController.getHumanReadableByteCount(item.length()));
	}
}
