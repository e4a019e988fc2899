package com.pelviza.xstudio.app.view.tab;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Controller for creating each tab.
 */
public class TabItemController {

	// Variables.
	private IEventBroker eventBroker;

	// FXML.
	@FXML
	private ImageView modeImage;
	@FXML
	private Label titleLabel;
	@FXML
	private Label subtitleLabel;
	@FXML
	private ImageView warningImage;
	private Tooltip warningTooltip;
	@FXML
	private Button closeButton;

	// References.
	private Tab tab;

	// FXML Methods.

	/**
	 * Performs the initial configuration of the tab required only once.
	 */
	@FXML
	public void initialize() {
		this.eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);

		// The tooltip is not injected from FXML, so it is created here. It must exist before
		// bindWarning is called.
		this.warningTooltip = new Tooltip("");
		// The subtitle takes no space and is hidden while its text is empty.
		this.subtitleLabel.managedProperty().bind(subtitleLabel.textProperty().isNotEmpty());
		this.subtitleLabel.visibleProperty().bind(subtitleLabel.textProperty().isNotEmpty());
		// The warning icon shows only while the tooltip has text, and it gives up its layout space
		// when hidden.
		this.warningImage.managedProperty().bind(warningImage.visibleProperty());
		this.warningImage.visibleProperty().bind(warningTooltip.textProperty().isNotEmpty());
		Tooltip.install(warningImage, warningTooltip);
	}

	@FXML
	private void handleCloseTab() {
		// The tab is selected before removal is requested. IEventBroker.send delivers the event
		// synchronously.
		tab.getTabPane().getSelectionModel().select(tab);
		eventBroker.send("REMOVE_TAB", tab);
	}

	// Public Methods.

	/**
	 * Sets the tab.
	 * 
	 * @param tab Tab to configure.
	 */
	public void setTab(Tab tab) {
		// Must be set before the close button is used, and the tab must already be in a TabPane.
		this.tab = tab;
	}

	/**
	 * Sets the tab mode.
	 * 
	 * @param type Tab type to set.
	 * @param device Device associated to the tab.
	 */
	public void setType(TabType type, DigiDevice device) {
		modeImage.setImage(ImagesBundle.getImage(type.getTabImagePath(device)));
	}

	/**
	 * Sets the tab title.
	 * 
	 * @param title Title to set.
	 */
	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	/**
	 * Sets the tab subtitle.
	 * 
	 * @param subtitle Subtitle to set.
	 */
	public void setSubtitle(String subtitle) {
		subtitleLabel.setText(subtitle);
	}

	/**
	 * Binds the tab title.
	 * 
	 * @param titleProperty Property to bind.
	 */
	public void bindTitle(StringProperty titleProperty) {
		// After binding, setTitle would fail because a bound JavaFX property cannot be set
		// directly.
		titleLabel.textProperty().bind(titleProperty);
	}

	/**
	 * Binds the tab subtitle.
	 * 
	 * @param subtitleProperty Property to bind.
	 */
	public void bindSubtitle(StringProperty subtitleProperty) {
		subtitleLabel.textProperty().bind(subtitleProperty);
	}

	/**
	 * Binds the tab warning message.
	 * 
	 * @param warningProxy Property to bind.
	 */
	public void bindWarning(StringProperty warningProxy) {
		// Requires initialize to have run, since warningTooltip is created there.
		warningTooltip.textProperty().bind(warningProxy);
	}
}
