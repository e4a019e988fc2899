/*
 * Shows a remote element's size as human-readable text, leaving directories blank.
 */
package com.pelviza.xstudio.app.view.device.filesystem;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xstudio.app.utils.FileSystemUtils;

import javafx.scene.control.TableCell;

class ElementSizeCell extends TableCell<FileSystemElement, FileSystemElement> {
	
	final FileSystemManagerController controller;

	ElementSizeCell(FileSystemManagerController controller) {
		this.controller = controller;
	}
	
	@Override
	protected void updateItem(FileSystemElement item, boolean empty) {
		super.updateItem(item, empty);

		// Reused cells must drop old text when they become empty.
		if (item == null || empty) {
			setText(null);
		} else {
			// A directory gets null text, so no size shows even if the element reports one.
			setText(item.isDirectory() ? null : FileSystemUtils.getHumanReadableByteCount(item.getSize()));
		}
	}
}
