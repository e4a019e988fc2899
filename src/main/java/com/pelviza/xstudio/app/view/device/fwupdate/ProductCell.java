/*
 * Renders each product row of the owner's product list as a 48x48 thumbnail beside the product
 * name and, when known, its formatted part number. The row takes the owner's currentFw
 * pseudo-class when its product equals the one the products manager resolves from
 * owner.initialFirmware.
 */
package com.pelviza.xstudio.app.view.device.fwupdate;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.io.File;
import java.text.MessageFormat;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

class ProductCell extends ListCell<XBeeProduct> {
	final SimpleFirmwareSelectorController owner;
	
	ProductCell(SimpleFirmwareSelectorController owner) {
		this.owner = owner;
	}
	@Override
	protected void updateItem(XBeeProduct item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty) {
			HBox hBox = new HBox(10);
			hBox.setPadding(new Insets(5));
			hBox.setAlignment(Pos.CENTER_LEFT);

			// Product image.
			Image thumb = null;
			// A non-null icon is used only if its file exists in the products directory; otherwise
			// the bundled default image is shown.
			if (item.getIcon() != null && (new File(XStudioAddon.getXBeeProductsDirPath(), item.getIcon()).exists())) {
				thumb = ImagesBundle.getImage(String.format("%s/%s", "xbee_products", item.getIcon()));
			} else {
				thumb = ImagesBundle.getImage("resources/graphics/images/default_product.png");
			}
			
			ImageView thumbView = new ImageView();
			thumbView.setFitWidth(48);
			thumbView.setFitHeight(48);
			thumbView.setImage(thumb);

			// String labels.
			VBox labelsBox = new VBox(2);
			labelsBox.setAlignment(Pos.CENTER_LEFT);
			// Set to true or false on every update, so a reused cell never keeps the mark of an
			// earlier product; a null initialFirmware never marks.
			pseudoClassStateChanged(owner.currentFw, owner.initialFirmware != null && item.equals(XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProduct(owner.initialFirmware)));
			
			Label name = new Label(item.getName());
			name.getStyleClass().add("product-name-label");
			labelsBox.getChildren().add(name);
			
			if (item.getPartNumber() != null) {
				Label partLabel = new Label(MessageFormat.format(XStudioAddon.getBundle().getString("fwselector.part_number"), item.getPartNumber()));
				partLabel.getStyleClass().add("part-number-label");
				
				labelsBox.getChildren().add(partLabel);
			}

			hBox.getChildren().addAll(thumbView, labelsBox);
			setGraphic(hBox);
		} else {
			// Cells are reused, so an empty row must drop the previous graphic and the mark.
			setText(null);
			setGraphic(null);
			pseudoClassStateChanged(owner.currentFw, false);
		}
	}
}
