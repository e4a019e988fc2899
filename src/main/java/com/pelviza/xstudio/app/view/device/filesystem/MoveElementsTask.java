/*
 * Moves the remote elements selected at construction into the controller's current directory as a
 * JavaFX background task. call connects, moves each element to directory plus "/" plus its name,
 * reports failures through the controller, then disconnects.
 */
package com.pelviza.xstudio.app.view.device.filesystem;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

class MoveElementsTask extends Task<Void> {
	
	final FileSystemManagerController controller;
	// The selection when the task is made, so that the task does not read the table's live list.
	final List<FileSystemElement> elements;
	
	MoveElementsTask(FileSystemManagerController controller) {
		this.controller = controller;
		this.elements = new ArrayList<>(controller.remoteTable.getSelectionModel().getSelectedItems());
	}
	
	@Override
	protected Void call() throws Exception {
		// On a failed connection nothing is moved and disconnect is not called.
		if (!controller.connect())
			return null;
		
		try {
			for (FileSystemElement element : elements) {
				// A failed move opens an error but the loop goes on with the remaining elements.
				if (!controller.fileSystemManager.moveElement(element.getName(), controller.directory + "/" + element.getName()))
					controller.openError(XStudioAddon.getBundle().getString("filesystem.error.move.title"), controller.fileSystemManager.getErrorMessage());
			}
		} finally {
			// In finally so the connection closes even if a move throws.
			controller.disconnect();
		}
		
		return null;
	}
}
