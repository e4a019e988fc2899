/*
 * Controls one dashboard tile for a single quick action on a device. On FXML load, initialize
 * builds the action's popup, loads its settings and fills the tile's image, name and description.
 * Hovering reveals a close icon that hides the action on the dashboard. Clicking the tile syncs
 * settings and opens the popup only if the configuration refreshes. Callers set the separators and
 * the expanded state afterwards.
 */
package com.pelviza.xstudio.app.view.device.dashboard;

import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.QuickAction;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.QuickActionPopup;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ActionTileController {

	public static final int POSITION_TOP = 0;
	public static final int POSITION_RIGHT = 1;
	public static final int POSITION_BOTTOM = 2;
	public static final int POSITION_LEFT = 3;

	@FXML
	private VBox actionTile;

	@FXML
	private ImageView actionImage;

	@FXML
	private ImageView closeImageView;

	@FXML
	private Label actionName;

	@FXML
	private Label actionInfo;

	@FXML
	private Region topRegion;

	@FXML
	private Region leftRegion;

	@FXML
	private Region bottomRegion;

	@FXML
	private Region rightRegion;

	@FXML
	private HBox descriptionBox;

	private DigiDevice device;

	private QuickAction qa;

	private IPopupController popupController;

	private QuickActionPopup popup;

	private AbstractQuickActionController quickActionController;

	private DeviceDashboardController deviceDashboard;
	
	public ActionTileController(DigiDevice device, QuickAction qa, IPopupController popupController) {
		this.device = device;
		this.qa = qa;
		this.popupController = popupController;
	}

	@FXML
	public void initialize() {
		prepareQuickActionPopup();
		// The close icon is shown and clickable only while the pointer is over the tile.
		closeImageView.disableProperty().bind(actionTile.hoverProperty().not());
		closeImageView.visibleProperty().bind(actionTile.hoverProperty());
		closeImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (deviceDashboard != null)
					deviceDashboard.setQuickActionVisible(qa, false);
				// Consuming the click stops it bubbling to the tile's own handler, so closing
				// never also opens the popup.
				event.consume();
			}
		});
		actionImage.setImage(ImagesBundle.getImage(qa.getImagePath()));
		actionName.setText(qa.getName());
		// The name gets the tile width minus the image and a 20 px margin, e.g. a 200 px tile with
		// a 48 px image gives 132 px.
		actionName.prefWidthProperty().bind(
				actionTile.widthProperty().subtract(actionImage.fitWidthProperty()).subtract(20));
		actionInfo.prefWidthProperty().bind(actionTile.widthProperty().subtract(40));
		actionInfo.textProperty().set(qa.getDescription());
		actionTile.setOnMouseClicked(event -> {
			quickActionController.synchronizeSettings();
			// The popup stays closed when refreshConfiguration returns false.
			if (quickActionController.refreshConfiguration())
				popup.show();
		});
	}

	/**
	 * showSeparator only switches regions on, so call this first to clear the ones from an earlier
	 * layout.
	 */
	public void hideSeparators() {
		topRegion.setVisible(false);
		leftRegion.setVisible(false);
		bottomRegion.setVisible(false);
		rightRegion.setVisible(false);
	}

	/**
	 * Values other than the four POSITION_ constants fall to default and change nothing.
	 */
	public void showSeparator(int position) {
		switch (position) {
		case POSITION_TOP:
			topRegion.setVisible(true);
			break;
		case POSITION_RIGHT:
			rightRegion.setVisible(true);
			break;
		case POSITION_BOTTOM:
			bottomRegion.setVisible(true);
			break;
		case POSITION_LEFT:
			leftRegion.setVisible(true);
			break;
		default:
			break;
		}
	}

	public void setDeviceDashBoard(DeviceDashboardController deviceDashboard) {
		this.deviceDashboard = deviceDashboard;
	}

	public QuickAction getQuickAction() {
		return qa;
	}

	public AbstractQuickActionController getQuickActionController() {
		return quickActionController;
	}

	public void setExpanded(boolean expanded) {
		descriptionBox.setVisible(expanded);
		// Unmanaged, the hidden box takes no layout space, so the tile shrinks instead of leaving
		// a gap.
		descriptionBox.setManaged(expanded);
	}

	private void prepareQuickActionPopup() {
		popup = new QuickActionPopup(this.qa, device, popupController);
		// The popup keeps the dashboard reference set when initialize runs. A later
		// setDeviceDashBoard call updates only this tile's field.
		popup.setDashboardController(deviceDashboard);
		quickActionController = popup.getQuickActionController();
		quickActionController.loadSettings();
	}

}
