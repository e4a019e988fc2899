package com.pelviza.xstudio.app.view.device.dashboard;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Device information controller class.
 * <p>It is in charge of filling all dashboard information components of a particular device.</p>
 *
 */
public class DeviceInfoController {
	
	// CONSTANTS.
	private static final String STYLE_BOLD = "bold";
	private static final String STYLE_BUTTON_TRANSPARENT = "transparent-button";
	
	// VARIABLES.
	@FXML
	private GridPane containerGridPane;
	
	/**
	 * Info rows (columns 0-1) and status rows (columns 3-4) are counted separately, so both lists
	 * start at row 0 side by side.
	 */
	private int infoRows = 0;
	private int statusRows = 0;
	
	private DigiDevice device;

	/**
	 * Class constructor.
	 * 
	 * @param device Device which is being configured.
	 */
	public DeviceInfoController(DigiDevice device) {
		super();
		this.device = device;
	}
	
	/**
	 * Initializes the controller class. This method is automatically called
	 * after the FXML file has been loaded.
	 */
	@FXML
	public void initialize() {
		// Computed once and reused for the modem version row and the cloud status entry.
		boolean isCellular = false;
		if (device instanceof AbstractXBeeModule)
			if (((AbstractXBeeModule)device).protocolProperty().get() == XBeeProtocol.CELLULAR) {
				isCellular = true;
			}
		
		String addressName = XStudioAddon.getBundle().getString("dashboard.info.address");
		if (device instanceof AbstractXBeeModule) {
			// Cellular modules are identified by IMEI, so the same address property is shown under
			// that label.
			addressName = XStudioAddon.getBundle().getString(((AbstractXBeeModule)device).protocolProperty().get() == XBeeProtocol.CELLULAR ? "dashboard.info.imei" : "dashboard.info.address");
		}
		addInfoElement(addressName, device.addressProperty());
		// Checked only at initialization; a name set later does not add the row.
		if (device.nameProperty().get() != null) {
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.name"), device.nameProperty());
		}
		if (device instanceof AbstractXBeeModule)
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.protocol"), ((AbstractXBeeModule)device).protocolProperty());
		addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.hw"), device.hwProperty());
		addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.fw"), device.fwProperty());
		// isCellular guarantees the cast; the modem version spans all remaining columns.
		if (isCellular)
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.modem_version"), ((AbstractXBeeModule)device).modemVersionProperty(), true);
		
		// Add the bluetooth status.
		if (device.getCapabilities().contains(AppCapability.QA_BLUETOOTH))
			addStatusElement("resources/graphics/obj16/ble.png", ((AbstractXBeeModule)device).bleEnabledProperty());

		// Check if it is cellular and show the cloud status.
		if (isCellular) {
			addCloudStatusElement();
		}
	}
	
	/**
	 * Adds an information element with the given text and observable String property.
	 * 
	 * @param text The information element text.
	 * @param info Observable String property.
	 */
	private void addInfoElement(String text, StringProperty info) {
		addInfoElement(text, info, false);
	}
	
	/**
	 * Adds an information element with the given text and observable String property.
	 * 
	 * @param text The information element text.
	 * @param info Observable String property.
	 * @param wideCell Whether the data to display in this element requires to take 
	 *                 more than one cell in the information grid.
	 */
	private void addInfoElement(String text, StringProperty info, boolean wideCell) {
		// Create the label for the text.
		Label nameField = new Label(text + ":");
		nameField.getStyleClass().add(STYLE_BOLD);

		Label valueField = new Label(info.get());
		valueField.textProperty().bind(info);
		
		HBox valueBox = new HBox();
		valueBox.setSpacing(5);
		valueBox.setAlignment(Pos.CENTER_LEFT);
		valueBox.getChildren().add(valueField);
		
		// Matched by equals against the device's own firmware property, so only the firmware row
		// gets release notes and an update row; fwHasReleaseNotes casts, hence the
		// AbstractXBeeModule check.
		if (device instanceof AbstractXBeeModule && info.equals(device.fwProperty())) {
			Label labelSeparator = new Label("-");
			labelSeparator.setVisible(fwHasReleaseNotes());
			// Re-evaluated whenever the firmware version or its latest flag changes, so the
			// separator appears and disappears with the notes button.
			labelSeparator.visibleProperty().bind(Bindings.createObjectBinding(() -> fwHasReleaseNotes(), device.fwProperty(), device.runsLatestFwProperty()));
			valueBox.getChildren().add(labelSeparator);
			
			// Add the release notes button next to the fw version.
			Button readingNotesButton = new Button(XStudioAddon.getBundle().getString("fwselector.notes"));
			readingNotesButton.getStyleClass().add(STYLE_BUTTON_TRANSPARENT);
			ImageView readingNotesImageView = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/file.png"));
			readingNotesImageView.setFitHeight(14);
			readingNotesImageView.setFitWidth(14);
			readingNotesButton.setGraphic(readingNotesImageView);
			// The firmware is looked up at click time, not when the row is built.
			readingNotesButton.setOnAction(e -> {
				XBeeFirmware fw = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule)device);
				if (Desktop.isDesktopSupported()) {
					// Opening the file runs off the JavaFX thread, so the dashboard is not blocked
					// while the system viewer starts.
					Thread t = new Thread(() -> {
						try {
							Desktop.getDesktop().open(new File(fw.getReleaseNotesFilePath()));
						} catch (IOException ex1) {
							ex1.printStackTrace();
						}
					});
					t.start();
				}
			});
			readingNotesButton.setVisible(fwHasReleaseNotes());
			readingNotesButton.visibleProperty().bind(Bindings.createObjectBinding(() -> fwHasReleaseNotes(), device.fwProperty(), device.runsLatestFwProperty()));
			Tooltip readingNotesTooltip = new Tooltip(XStudioAddon.getBundle().getString("fwselector.release_notes.tooltip"));
			Tooltip.install(readingNotesButton, readingNotesTooltip);
			valueBox.getChildren().add(readingNotesButton);

			// The firmware version needs two rows.
			containerGridPane.add(nameField, 0, infoRows);
			containerGridPane.add(valueBox, 1, infoRows);
			infoRows++;
			
			Button updateLabel = new Button();
			updateLabel.getStyleClass().add(STYLE_BUTTON_TRANSPARENT);
			ImageView updateIconView = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/check.png"));
			updateIconView.imageProperty().bind(Bindings.createObjectBinding(() -> 
					device.runsLatestFwProperty().get() 
					? ImagesBundle.getImage("resources/graphics/obj16/check.png") 
					: ImagesBundle.getImage("resources/graphics/obj16/info_blue.png"), device.fwProperty(), device.runsLatestFwProperty()));
			updateLabel.setGraphic(updateIconView);
			
			updateLabel.textProperty().bind(Bindings.createObjectBinding(() -> 
			device.runsLatestFwProperty().get() 
					? XStudioAddon.getBundle().getString("dashboard.updated.tooltip")
					: XStudioAddon.getBundle().getString("dashboard.update_available.tooltip"), device.fwProperty(), device.runsLatestFwProperty()));
			// Text and icon follow runsLatestFw, but clicking always opens the firmware update
			// tab.
			updateLabel.setOnAction(e -> WorkspaceManager.openDeviceTab(device, AppCapability.FIRMWARE_UPDATE));
			
			// The second row uses only the value column, under the version; the name column stays
			// empty there.
			containerGridPane.add(updateLabel, 1, infoRows);
			
			infoRows++;
			
		} else {
			containerGridPane.add(nameField, 0, infoRows);
			// Integer.MAX_VALUE is GridPane.REMAINING, so a wide value spans every remaining
			// column of the grid.
			containerGridPane.add(valueBox, 1, infoRows, wideCell ? Integer.MAX_VALUE : 1, 1);
			infoRows++;
		}
	}
	
	/**
	 * Returns whether the firmware of the device has PDF release notes.
	 * 
	 * @return True if the firmware has PDF release notes, false otherwise.
	 */
	private boolean fwHasReleaseNotes() {
		// Looked up on every call, so the visibility bindings follow whichever firmware currently
		// matches the device.
		XBeeFirmware fw = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule)device);
		if (fw == null)
			return false;
		String rnFilePath = fw.getReleaseNotesFilePath();
		// Only PDF notes count, matched case-insensitively on the suffix; notes in any other
		// format keep the button hidden.
		if (rnFilePath != null && rnFilePath.toLowerCase().endsWith("pdf"))
			return true;
		return false;
	}

	/**
	 * Adds an information element with the given text and observable XBeeProtocol property.
	 * 
	 * @param text The information element text.
	 * @param info Observable XBeeProtocol property.
	 */
	private void addInfoElement(String text, ObjectProperty<XBeeProtocol> info) {
		// Create the label for the text.
		Label nameField = new Label(text + ":");
		nameField.getStyleClass().add(STYLE_BOLD);

		// info.get() must be non-null here and in the binding; the binding replaces this text at
		// once and shows "unknown" for a blank description.
		Label valueField = new Label(info.get().getDescription());
		valueField.textProperty().bind(Bindings.createStringBinding(() -> {
			String label = info.get().getDescription();
			if (label == null || label.trim().isEmpty())
				return XStudioAddon.getBundle().getString("general.unknown");
			return label;
		}, info));

		containerGridPane.add(nameField, 0, infoRows);
		containerGridPane.add(valueField, 1, infoRows);
		infoRows++;
	}
	
	/**
	 * Adds a status element with the given image path and observable boolean property
	 * and updates status text accordingly.
	 * 
	 * @param imagePath The image path.
	 * @param info Observable Boolean property to use to set the status text.
	 */
	private void addStatusElement(String imagePath, BooleanProperty info) {
		ImageView statusImageView = new ImageView(ImagesBundle.getImage(imagePath));
		Label statusLabel = new Label(XStudioAddon.getBundle().getString("general.empty"));
		statusLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			String label = "general.empty";
			// The text pair is chosen by image path; any path other than these three shows the
			// empty text.
			if (imagePath.equals("resources/graphics/obj16/ble.png")) 
				label = info.get() ? "general.enabled" : "general.disabled";
			else if (imagePath.equals("resources/graphics/obj16/cloud.png")) 
				label = info.get() ? "general.connected" : "general.disconnected";
			else if (imagePath.equals("resources/graphics/obj16/mp.png")) 
				label = info.get() ? "general.running" : "general.idle";
			return XStudioAddon.getBundle().getString(label);
		}, info));
		addStatusElement(statusImageView, statusLabel);
	}
	
	/**
	 * Adds a status element with the given image view and status label and updates 
	 * status row accordingly.
	 * 
	 * @param imageView The image view to add.
	 * @param statusLabel The status label to add.
	 */
	private void addStatusElement(ImageView imageView, Label statusLabel) {
		containerGridPane.add(imageView, 3, statusRows);
		containerGridPane.add(statusLabel, 4, statusRows);
		statusRows++;
	}
	
	/**
	 * Adds a status element with the cloud image and current cloud status
	 * and observable boolean property from the given XBee device module.
	 */
	private void addCloudStatusElement() {
		// Local modules show the DRM indicator text as is; cloud modules map a boolean to
		// connected or disconnected. Other types add no entry.
		if (device instanceof LocalXBeeModule) {
			ImageView statusImageView = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/cloud.png"));
			Label statusLabel = new Label();
			statusLabel.textProperty().bind(((LocalXBeeModule)device).drmIndicatorProperty());
			addStatusElement(statusImageView, statusLabel);
		} else if (device instanceof CloudXBeeModule) {
			addStatusElement("resources/graphics/obj16/cloud.png", ((CloudXBeeModule)device).connectedProperty());
		}
	}
	
}
