package com.pelviza.xstudio.app.view.device.filesystem;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.io.File;

import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Graphic of a file system resource (a local file or a device file system element) in a table
 * cell: its folder or file icon. An empty cell ({@code null} resource) shows nothing.
 *
 * @param <T> {@code File} or {@code FileSystemElement}.
 */
public class FileSystemResourceView<T> extends HBox {

	/**
	 * @param resource The device file system element.
	 * @param width The width of the cell.
	 */
	public FileSystemResourceView(T resource, double width) {
		this(resource, width, false);
	}

	/**
	 * @param resource The resource.
	 * @param width The width of the cell.
	 * @param local {@code true} for a local file, {@code false} for a device element.
	 */
	public FileSystemResourceView(T resource, double width, boolean local) {
		setMaxWidth(width);
		if (resource == null)
			return;
		boolean directory = local ? ((File) resource).isDirectory() : ((FileSystemElement) resource).isDirectory();
		getChildren().add(new ImageView(ImagesBundle.getImage(directory
				? "resources/graphics/obj16/folder.png" : "resources/graphics/obj16/file.png")));
	}
}
