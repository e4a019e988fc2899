package com.pelviza.xstudio.app.view.device.fwupdate;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * This class is the controller used to select a firmware by product
 * family, function set and version.
 */
public class FirmwareSelectorController extends AbstractFirmwareSelectorController {

	// Variables.
	@FXML private VBox familyBox;
	@FXML private ListView<String> familyListView;
	@FXML private VBox functionBox;
	@FXML private ListView<String> functionListView;
	@FXML private VBox versionBox;
	@FXML private ListView<String> versionListView;

	/**
	 * Firmwares compatible with the device, or all templates when there is no device. Source for
	 * all three lists.
	 */
	private ArrayList<XBeeFirmware> compatibleFws;
	
	/**
	 * Method called by FXMLLoader.
	 */
	@FXML
	public void initialize() {
		// Bind the valid property with the selected items properties of the available
		// controls.
		validProperty.bind(familyListView.getSelectionModel().selectedItemProperty().isNotNull()
				.and(functionListView.getSelectionModel().selectedItemProperty().isNotNull())
				.and(versionListView.getSelectionModel().selectedItemProperty().isNotNull()));

		// Add selection listener to the product family list view.
		familyListView.getSelectionModel().selectedItemProperty().addListener((ov, t, t1) -> {
			// Validation runs before the null check so the listener also sees a cleared selection.
			if (listener != null)
				listener.validate();
			if (t1 == null)
				return;
			// Choosing a family refills the function sets and empties the versions, because both
			// depend on it.
			ArrayList<String> functions = fwsManager.getFunctionSets(compatibleFws, t1);
			functionListView.setItems(FXCollections.observableArrayList(functions));
			functionListView.getSelectionModel().clearSelection();
			// Clear the firmware version list view.
			versionListView.setItems(null);
			versionListView.getSelectionModel().clearSelection();
		});

		// Add selection listener to the function set list view.
		functionListView.getSelectionModel().selectedItemProperty().addListener((ov, t, t1) -> {
			if (listener != null)
				listener.validate();
			if (t1 == null)
				return;
			// The version list depends on both the family and the function set, so it is rebuilt
			// here.
			fillFirmwareVersionList();
		});
		
		// Configure the version list cells to highlight the current and regulatory firmwares.
		versionListView.setCellFactory(callback -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                // Cells are reused, so empty cells must clear any graphic left from a previous
                // item.
                super.updateItem(item, empty);
                if (!empty) {
                	HBox hBox = new HBox();
                    hBox.setAlignment(Pos.CENTER_LEFT);
                    hBox.setSpacing(10);
                    Label textLabel = new Label(item); 
                    hBox.getChildren().add(textLabel);
                    // The tag is not added twice when the item text already contains it.
                    if (isRegulatory(item) && !item.contains(TEXT_REGULATORY)) {
                    	Label regulatoryLabel = new Label(TEXT_REGULATORY);
                    	regulatoryLabel.getStyleClass().add("regulatory-label");
                    	hBox.getChildren().add(regulatoryLabel);
                    }
                    if (item.contains(TEXT_CURRENT) || item.contains(TEXT_NEWEST_CURRENT)) {
                    	textLabel.getStyleClass().add("current-label");
                    }
                    setGraphic(hBox);
                } else {
                	setText(null);
                	setGraphic(null);
                }
            }
		});
		
		// Add selection listener to the firmware version list view.
		versionListView.getSelectionModel().selectedItemProperty().addListener((ov, t, t1) -> {
			validateControl();
			if (listener != null)
				listener.validate();
		});
		
		configureCommonUI();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#initializeUI()
	 */
	@Override
	protected void initializeUI() {
		// Get valid firmwares for the module connected.
		compatibleFws = digiDevice != null ? fwsManager.getCompatibleFirmwares(digiDevice) : fwsManager.getXBeeFirmwareTemplates();
		
		// The device's current firmware seeds the preselection in the lists below.
		XBeeFirmware fw = digiDevice != null ? fwsManager.getXBeeFirmwareTemplate(digiDevice) : null;
		if (fw != null) {
			currentProductFamily = fw.getProductName();
			currentFunctionSet = fw.getFunction();
			currentFirmwareVersion = fw.getFirmwareVersion();
		}

		// Fill the product family list view.
		ArrayList<String> productFamilies = fwsManager.getProductFamilies(compatibleFws);
		familyListView.setItems(FXCollections.observableArrayList(productFamilies));

		if (currentProductFamily != null) {
			selectCurrentProductFamily();
			// The family column is hidden only when a single family exists.
			if (productFamilies.size() == 1) {
				// Do not show the product family column. There is only one product
				// family available.
				familyBox.setVisible(false);
				familyBox.setManaged(false);
				selectLabel.setText(XStudioAddon.getBundle().getString("fwselector.title.function_version"));
			}
		}

		if (currentFunctionSet != null) {
			selectCurrentFunctionSet();
			// The function column is hidden only when the family column is hidden too, so the
			// title matches the columns shown.
			if (productFamilies.size() == 1 && functionListView.getItems().size() == 1) {
				// Do not show the function set column. There is only one function set available.
				functionBox.setVisible(false);
				functionBox.setManaged(false);
				selectLabel.setText(XStudioAddon.getBundle().getString("fwselector.title.version"));
			}
		}

		if (currentFirmwareVersion != null) {
			// Select the newest firmware version available.
			selectNewestFirmwareVersion();
		}
		
		// Hide the modem update control for connected modules that are not cellular.
		if (digiDevice != null && 
		   (!(digiDevice instanceof AbstractXBeeModule) || ((AbstractXBeeModule) digiDevice).protocolProperty().get() != XBeeProtocol.CELLULAR)) {
			modemUpdateGridPane.setVisible(false);
			modemUpdateGridPane.setManaged(false);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#resetControl()
	 */
	@Override
	public void resetControl() {
		super.resetControl();
		familyListView.getSelectionModel().clearSelection();
		functionListView.getSelectionModel().clearSelection();
		versionListView.getSelectionModel().clearSelection();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#getSelectedProductFamily()
	 */
	@Override
	public String getSelectedProductFamily() {
		return familyListView.getSelectionModel().getSelectedItem();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#getSelectedFunctionSet()
	 */
	@Override
	public String getSelectedFunctionSet() {
		return functionListView.getSelectionModel().getSelectedItem();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#getSelectedFirmwareVersion()
	 */
	@Override
	public String getSelectedFirmwareVersion() {
		String version = versionListView.getSelectionModel().getSelectedItem();
		if (version != null)
			version = version.replace(TEXT_NEWEST, "").replace(TEXT_CURRENT, "").replace(TEXT_NEWEST_CURRENT, "").trim();
		return version;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#getXBeeFirmware()
	 */
	@Override
	protected XBeeFirmware getXBeeFirmware() {
		XBeeFirmware firmware = null;
		String selectedProdFamily = getSelectedProductFamily();
		String selectedFunctionSet = getSelectedFunctionSet();
		String selectedFwVersion = getSelectedFirmwareVersion();
		String hwVersion = getModuleHardwareVersion();
		// Any missing selection yields null.
		if (selectedProdFamily != null && selectedFunctionSet != null && selectedFwVersion != null)
			firmware = fwsManager.getXBeeFirmware(selectedProdFamily, selectedFunctionSet, selectedFwVersion, hwVersion);
		return firmware;
	}
	
	/**
	 * Selects the newest firmware.
	 */
	@Override
	public void selectNewestFirmware() {
		// The order matters: each selection's listener refills the next list before it is
		// selected.
		selectCurrentProductFamily();
		selectCurrentFunctionSet();
		selectNewestFirmwareVersion();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#configureSelectionControls(com.pelviza.xctung.firmware.models.XBeeFirmware, boolean)
	 */
	@Override
	protected void configureSelectionControls(XBeeFirmware requestedFw, boolean newestFirmware) {
		hideExtraControls(newestFirmware);
		if (requestedFw != null) {
			currentProductFamily = requestedFw.getProductName();
			// Each select fires a listener that repopulates the next list, so the family is
			// selected before the function set is assigned, and the function set before the
			// version.
			selectCurrentProductFamily();
			currentFunctionSet = requestedFw.getFunction();
			selectCurrentFunctionSet();
			currentFirmwareVersion = requestedFw.getFirmwareVersion();
			selectCurrentFirmwareVersion();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#fillFirmwareVersionList()
	 */
	@Override
	protected void fillFirmwareVersionList() {
		if (getSelectedFunctionSet() == null)
			return;
		
		// Fill the firmware version list view.
		List<String> versions = new ArrayList<String>();
		
		// Cloud modules take their versions from addCloudFirmware, and the regulatory preference
		// filter does not apply to them.
		if (digiDevice instanceof CloudXBeeModule)
			addCloudFirmware(versions);
		else {
			boolean includeRegulatory = GeneralPreferencesManager.getUseRegulatoryFirmwarePreference();
			versions.addAll(fwsManager.getFirmwareList(compatibleFws, familyListView.getSelectionModel().getSelectedItem(),
					getSelectedFunctionSet()).stream()
					.filter(fw -> !fw.isRegulatory() || includeRegulatory) // Only use regulatory firmwares if preference is enabled.
					.map(fw -> fw.getFirmwareVersion())
					.collect(Collectors.toList()));
		}
		
		// Sort elements.
		Collections.sort(versions, (f1, f2) -> {
			int r = f1.compareTo(f2);
			if (r < 0)
				return 1;
			else if (r > 0)
				return -1;
			else
				return 0;
		});
		
		// Get current firmware version.
		String currentFw = getCurrentFirmwareVersion();
		// An empty list has no newest version to tag.
		String newestFw = versions.isEmpty() ? null : versions.get(0);
		// When the newest version is also the current one, a single combined label is used.
		if (newestFw != null && newestFw.equals(currentFw))
			versions.set(0, newestFw + TEXT_NEWEST_CURRENT);
		else if (newestFw != null) {
			versions.set(0, newestFw + TEXT_NEWEST);
			// Add (current) text to the appropriate position.
			for (int i = 1; i < versions.size(); i++) {
				String version = versions.get(i);
				// Only the first match is tagged.
				if (version.equals(currentFw)) {
					versions.set(i, version + TEXT_CURRENT);
					break;
				}
			}
		}

		// The selection is cleared before the items are replaced, so no stale index stays
		// selected.
		versionListView.getSelectionModel().clearSelection();
		versionListView.setItems(FXCollections.observableArrayList(versions));
	}

	/**
	 * Returns the hardware version of the module connected.
	 * 
	 * @return The hardware version of the module connected.
	 */
	private String getModuleHardwareVersion() {
		return digiDevice == null ? null : digiDevice.hwProperty().get();
	}

	/**
	 * Selects the current product family.
	 */
	private void selectCurrentProductFamily() {
		familyListView.getSelectionModel().select(currentProductFamily);
	}

	/**
	 * Selects the current function set.
	 */
	private void selectCurrentFunctionSet() {
		functionListView.getSelectionModel().select(currentFunctionSet);
	}

	/**
	 * Selects the current firmware version.
	 */
	private void selectCurrentFirmwareVersion() {
		// Labels are stripped and the comparison ignores case, so the requested version matches
		// its decorated entry.
		for (int i = 0; i < versionListView.getItems().size(); i++) {
			if (versionListView.getItems().get(i)
					.replace(TEXT_NEWEST, "")
					.replace(TEXT_CURRENT, "")
					.replace(TEXT_NEWEST_CURRENT, "")
					.trim()
					.equalsIgnoreCase(currentFirmwareVersion)) {
				versionListView.getSelectionModel().select(i);
				versionListView.scrollTo(i);
				break;
			}
		}
	}
	
	/**
	 * Selects the newest firmware version.
	 */
	private void selectNewestFirmwareVersion() {
		// Index 0 is the newest because fillFirmwareVersionList sorts in descending order.
		versionListView.getSelectionModel().select(0);
		versionListView.scrollTo(0);
	}
}
