package com.pelviza.xstudio.app.view.map;

import com.pelviza.xstudio.app.models.DigiDevice;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Graphic of a device in the device list of the map: its icon, name and address, kept bound to
 * the device.
 */
public class ListItemController {

	private final HBox graphic;

	public ListItemController(DigiDevice device) {
		ImageView icon = new ImageView();
		icon.imageProperty().bind(device.iconProperty());
		Label name = new Label();
		name.textProperty().bind(device.nameProperty());
		Label address = new Label();
		address.textProperty().bind(device.addressProperty());
		graphic = new HBox(5, icon, new VBox(name, address));
		graphic.setPadding(new Insets(2));
	}

	/**
	 * @return The graphic of the list item.
	 */
	public Node getGraphic() {
		return graphic;
	}
}
