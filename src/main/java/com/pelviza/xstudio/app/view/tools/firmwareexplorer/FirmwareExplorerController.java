/*
 * Builds the firmware explorer page. On initialize it loads one of two firmware selector views
 * into selectorPane and an XBee settings view into settingsPane, then feeds each firmware the
 * selector picks to the settings controller and to a compatibility check. When the settings
 * controller reports a successful load while the product pane is expanded, the pane collapses
 * through an animated transition. That transition fades and shrinks the selector, shows the
 * release notes button and rewrites the header label with the chosen product. productPaneExpanded
 * records the current state and changes only when an animation finishes.
 */
package com.pelviza.xstudio.app.view.tools.firmwareexplorer;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController;
import com.pelviza.xstudio.app.view.device.fwupdate.FirmwareSelectorController;
import com.pelviza.xstudio.app.view.device.fwupdate.SimpleFirmwareSelectorController;
import com.pelviza.xstudio.app.view.device.settings.XBeeSettingsController;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Controller for the firmware explorer page, which allows exploring and 
 * downloading different firmware versions.
 */
public class FirmwareExplorerController extends AbstractPageController
		implements XBeeSettingsController.ILoadSettingsListener {

	private static final String FXML_SETTINGS = "/com/pelviza/xstudio/app/view/device/settings/XBeeSettings.fxml";

	/**
	 * Height in pixels given to the loaded selector root; it is also the prefHeight the pane
	 * animates to when expanding, while collapsing animates it to 0.
	 */
	private static final int PRODUCT_SELECTOR_HEIGHT = 410;

	// FXML.
	@FXML
	private AnchorPane selectorPane;
	@FXML
	private AnchorPane settingsPane;
	@FXML
	private ImageView showProductImageView;
	@FXML
	private Label showProductTitleLabel;
	@FXML
	private Button releaseNotesButton;

	private AbstractFirmwareSelectorController selectorController;
	private XBeeSettingsController settingsController;

	/**
	 * Starts true because the selector pane is shown at first; it is flipped only in the
	 * animation's finish handler, so a toggle pressed during an animation still sees the old
	 * state.
	 */
	private boolean productPaneExpanded = true;

	// FXML methods.

	/**
	 * Binds the minimum height of the selector pane to its preferred height, 
	 * loads the firmware selector and the settings page, and configures the 
	 * release notes button.
	 */
	@FXML
	private void initialize() {
		// Tying min height to pref height lets the prefHeight animation really shrink the pane
		// instead of stopping at its content's minimum size.
		selectorPane.minHeightProperty().bind(selectorPane.prefHeightProperty());

		// Load the selector.
		boolean noProducts = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts().size() == 0;
		// The full FirmwareSelector view is chosen when the products list is empty; any products
		// at all select the simpler product-based view.
		String fxml = noProducts ? "FirmwareSelector.fxml" : "SimpleFirmwareSelector.fxml";
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
				"/com/pelviza/xstudio/app/view/device/fwupdate/" + fxml));
		fxmlLoader.setResources(XStudioAddon.getBundle());
		try {
			Node selectorRoot = fxmlLoader.load();
			((Pane)selectorRoot).setPrefHeight(PRODUCT_SELECTOR_HEIGHT);
			selectorController = fxmlLoader.getController();
			selectorController.setDevice(null);
			selectorController.setForExplorer(null);

			selectorPane.getChildren().add(selectorRoot);
			AnchorPane.setTopAnchor(selectorRoot, 0.0);
			AnchorPane.setRightAnchor(selectorRoot, 0.0);
			AnchorPane.setBottomAnchor(selectorRoot, 10.0);
			AnchorPane.setLeftAnchor(selectorRoot, 0.0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Runs on each firmware change. The null check is needed because the settings controller
		// is only created further down in this method.
		selectorController.firmwareProperty().addListener((o, oV, nV) -> {
			if (settingsController != null)
				settingsController.setForExplorer(nV, true);

			XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().checkXbeeStudioCompatible(nV, getTabController());
		});

		// Load the settings page.
		fxmlLoader = new FXMLLoader(getClass().getResource(FXML_SETTINGS));
		fxmlLoader.setResources(XStudioAddon.getBundle());
		try {
			// The controller is built and configured here and passed to the loader, because
			// FXMLLoader must have its controller set before load when the FXML does not name one.
			settingsController = new XBeeSettingsController();
			settingsController.setForExplorer(null, true);
			settingsController.setLoadSettingsListener(this);
			fxmlLoader.setController(settingsController);
			Node settingsRoot = fxmlLoader.load();

			settingsPane.getChildren().add(settingsRoot);
			AnchorPane.setTopAnchor(settingsRoot, 0.0);
			AnchorPane.setRightAnchor(settingsRoot, 0.0);
			AnchorPane.setBottomAnchor(settingsRoot, 0.0);
			AnchorPane.setLeftAnchor(settingsRoot, 0.0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Configure the release notes button.
		releaseNotesButton.disableProperty().bind(Bindings.createBooleanBinding(
				() -> {
					// The button is enabled only when the selection is valid and has PDF release
					// notes; the binding re-evaluates whenever validity or the selected firmware
					// changes.
					if (!selectorController.validProperty().get() || !selectorController.hasReleaseNotesInPdf())
						return true;
					else
						return false; }, 
				selectorController.validProperty(), 
				selectorController.firmwareProperty()));
		releaseNotesButton.setOnAction(event -> {
			selectorController.openReleaseNotes();
		});
	}

	@FXML
	private void handleToggleProductPane() {
		// Passing the negated state makes each call flip the pane: expanded collapses, collapsed
		// expands.
		setSendDataPaneVisible(!productPaneExpanded);
	}

	// Private methods.

	/**
	 * Shows or hides the product selector to see current firmware information.
	 * 
	 * @param visible {@code true} to show the pane, {@code false} to hide it.
	 */
	private void setSendDataPaneVisible(boolean visible) {
		// When showing, the pane is managed before the animation so it takes layout space while
		// growing; when hiding, it loses managed only in the finish handler, so the shrink stays
		// visible.
		if (visible)
			selectorPane.setManaged(true);

		Duration duration = Duration.millis(200);

		// Configure release notes button animation.
		FadeTransition releaseNotesTransition = new FadeTransition(duration, releaseNotesButton);
		// Expanding fades the button out; collapsing fades it to full opacity if release notes are
		// available, otherwise to 0.5.
		releaseNotesTransition.setToValue(visible 
				? 0.0 
						: selectorController.validProperty().get() && selectorController.hasReleaseNotesInPdf() 
						? 1.0 
								: 0.5); 

		// Configure animation to show/hide pane.
		FadeTransition fade = new FadeTransition(duration, selectorPane);
		fade.setToValue(visible ? 1 : 0);
		Timeline timeline = new Timeline(new KeyFrame(
				duration, 
				new KeyValue(selectorPane.prefHeightProperty(), visible ? PRODUCT_SELECTOR_HEIGHT : 0)));
		// The pane fade, the height change and the button fade all run together over the same 200
		// ms.
		ParallelTransition transition = new ParallelTransition();
		transition.getChildren().addAll(fade, timeline, releaseNotesTransition);
		transition.setOnFinished(e -> {
			// The final enabled, managed and visible states are applied only after the animation,
			// so the content stays laid out while it moves.
			selectorPane.setDisable(!visible);
			selectorPane.setManaged(visible);

			releaseNotesButton.setVisible(!visible);
			releaseNotesButton.setManaged(!visible);

			showProductImageView.setImage(ImagesBundle.getImage(visible ? "resources/graphics/etool16/up.png" : "resources/graphics/etool16/down.png"));
			if (visible)
				showProductTitleLabel.setText(XStudioAddon.getBundle().getString("fwexplorer.hide_products"));
			else {
				// With a firmware chosen, the label gets a summary joined by " - ": family,
				// function set and version for the full selector, or product name and version for
				// the simple one.
				if (selectorController.firmwareProperty().get() != null) {
					String productString = "";
					if (selectorController instanceof FirmwareSelectorController)
						productString = String.format("%s - %s - %s", 
								((FirmwareSelectorController)selectorController).getSelectedProductFamily(),
								((FirmwareSelectorController)selectorController).getSelectedFunctionSet(),
								((FirmwareSelectorController)selectorController).getSelectedFirmwareVersion());
					else if (selectorController instanceof SimpleFirmwareSelectorController)
						productString = String.format("%s - %s", 
								((SimpleFirmwareSelectorController)selectorController).getSelectedProduct().getName(),
								((SimpleFirmwareSelectorController)selectorController).getSelectedFirmwareVersion());
					showProductTitleLabel.setText(MessageFormat.format(
							XStudioAddon.getBundle().getString("fwexplorer.selected_fw"),
							productString));
				} else
					showProductTitleLabel.setText(XStudioAddon.getBundle().getString("fwexplorer.select"));
			}

			productPaneExpanded = visible;
		});
		transition.play();
	}

	// Overriden methods.

	@Override
	public boolean canClose() {
		// The page never blocks closing and never asks for confirmation, since showCloseMessage
		// returns false.
		return true;
	}

	@Override
	public boolean showCloseMessage() {
		return false;
	}

	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	@Override
	public boolean stopDeviceProcess(String processId) {
		// Reports success for any process id without stopping anything.
		return true;
	}

	@Override
	public AppCapability getAppCapability() {
		return AppCapability.FIRMWARE_EXPLORER;
	}

	@Override
	public void settingsLoaded(boolean success) {
		// Collapses the selector automatically after the settings load successfully, and only
		// while it is expanded; a failed load leaves the pane open.
		if (success && productPaneExpanded)
			handleToggleProductPane();
	}
}
