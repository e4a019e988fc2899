package com.pelviza.xstudio.app.view.device.fwupdate;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * Implementation of {@code AbstractFirmwareSelectorController}.
 * <p>Displays all the XBee products and the versions available for the currently selected product.</p>
 */
public class SimpleFirmwareSelectorController extends AbstractFirmwareSelectorController {
	
	// Variables.
	@FXML
	private ListView<XBeeProduct> xbeeProductListView;
	@FXML
	private ListView<String> xbeeFirmwareListView;
	
	@FXML
	private TextField filterTextField;

	private ObservableList<XBeeProduct> allProducts = FXCollections.observableArrayList();
	/**
	 * The match-all predicate shows every product until a filter is typed.
	 */
	private FilteredList<XBeeProduct> filteredProducts = new FilteredList<>(allProducts, firm -> true);

	/**
	 * State of the product and version cells of the firmware the device runs.
	 */
	final PseudoClass currentFw = PseudoClass.getPseudoClass("current-fw");
	/**
	 * The firmware the device runs when the selector is filled, {@code null} if unknown.
	 */
	XBeeFirmware initialFirmware;
	
	/**
	 * Initializes the controller.
	 */
	@FXML
	public void initialize(){
		// The selection counts as valid only while both a product and a version are selected.
		validProperty.bind(xbeeProductListView.getSelectionModel().selectedItemProperty().isNotNull()
				.and(xbeeFirmwareListView.getSelectionModel().selectedItemProperty().isNotNull()));
		
		filterTextField.textProperty().addListener((obs, oldText, newText) -> {
            // Null text counts as no filter. Matching is a case-insensitive substring test, so "
            // s2c " matches a name containing "S2C".
            String filter = newText == null ? "" : newText.trim().toLowerCase();

            if (filter.isEmpty()) {
            	filteredProducts.setPredicate(product -> true);
            } else {
            	filteredProducts.setPredicate(product -> {
                    // A missing name or part number becomes "", which never matches a non-empty
                    // filter.
                    String name = product.getName() != null ? product.getName().toLowerCase() : "";
                    String part = product.getPartNumber() != null ? product.getPartNumber().toLowerCase() : "";
                    return name.contains(filter) || part.contains(filter);
                });
            }
        });
		
		xbeeProductListView.getSelectionModel().selectedItemProperty().addListener((o, old, product) -> {
			// Validation runs before the null check, so the listener also sees a cleared product
			// selection.
			if (listener != null) listener.validate();
			if (product == null) return;
			
			// Rebuilding the version list also clears the version selection.
			fillFirmwareVersionList();
		});
		
		xbeeProductListView.setCellFactory(lv -> new ProductCell(this));

		xbeeFirmwareListView.setCellFactory(lv -> new VersionCell(this));
		
		xbeeFirmwareListView.getSelectionModel().selectedItemProperty().addListener((o, old, version) -> {
			validateControl();
			if (listener != null) listener.validate();
		});
		
		configureCommonUI();
	}
	
	public XBeeProduct getSelectedProduct() {
		return xbeeProductListView.getSelectionModel().getSelectedItem();
	}
	
	public XBeeProductFirmware getSelectedProductFirmware() {
		return getProductFirmwareFromVersion(xbeeFirmwareListView.getSelectionModel().getSelectedItem());
	}
	
	@Override
	protected void initializeUI() {
		List<XBeeProduct> allXBeeProducts = new ArrayList<>();

		// With a device, only firmwares compatible with it are offered; without one, all templates
		// are offered.
		List<XBeeFirmware> allXBeeFirmwares = digiDevice != null ? fwsManager.getCompatibleFirmwares(digiDevice) : fwsManager.getXBeeFirmwareTemplates();
		for (XBeeFirmware fw: allXBeeFirmwares) {
			XBeeProductFirmware productFw = fwsManager.getProductFirmware(fw);
			// Many firmwares share a product, so each product is added once; firmwares with no
			// product info are skipped.
			if (productFw != null && !allXBeeProducts.contains(productFw.getFunctionSet().getFamily().getProduct())) {
				allXBeeProducts.add(productFw.getFunctionSet().getFamily().getProduct());
			}
		}

		// Sort by product index.
		Collections.sort(allXBeeProducts, (XBeeProduct p1, XBeeProduct p2) -> {
			// Ascending by index. Collections.sort is stable, so equal indices keep the order in
			// which products were found.
			if (p1.getIndex() > p2.getIndex())
				return 1;
			else if (p1.getIndex() < p2.getIndex())
				return -1;
			return 0;
		});

		// Fill in products/versions lists.
		allProducts.setAll(allXBeeProducts);
		// The view shows the filtered wrapper, so filter changes apply without resetting the
		// items.
		xbeeProductListView.setItems(filteredProducts);

		XBeeFirmware currentXBeeFirmware = digiDevice != null ? fwsManager.getXBeeFirmwareTemplate(digiDevice) : null;
		initialFirmware = currentXBeeFirmware;
		if (currentXBeeFirmware != null) {
			XBeeProductFirmware productFw = fwsManager.getProductFirmware(currentXBeeFirmware);
			// The current firmware is preselected only when its product is among the listed ones.
			if (productFw != null && allXBeeProducts.contains(productFw.getFunctionSet().getFamily().getProduct())) {
				currentProductFamily = productFw.getFunctionSet().getFamily().getName();
				currentFunctionSet = productFw.getFunctionSet().getName();
				currentFirmwareVersion = productFw.getVersion();
				
				// Refresh re-runs the cell updates so the current-product highlight follows the
				// new values.
				if (xbeeProductListView != null) xbeeProductListView.refresh();

				// Select the most recent firmware available.
				selectNewestFirmware();
			}
		// If the product is not recognized, check if there is any excluded firmware
		// matching the device firmware, and pre-select it.
		}else if (digiDevice != null && digiDevice.fwExcludedProperty().get() && digiDevice.hasAvailableFwProperty().get()) {
			for (XBeeProduct product: allXBeeProducts) {
				for (XBeeProductFirmware productFirmware: product.getExcludedFirmware()) {
					// Exact match against the device's firmware string; the first match wins and
					// the return stops the search.
					if (productFirmware.getVersion().equals(digiDevice.fwProperty().get())){
						currentProductFamily = productFirmware.getFunctionSet().getFamily().getName();
						currentFunctionSet = productFirmware.getFunctionSet().getName();
						currentFirmwareVersion = productFirmware.getVersion();
						if (xbeeProductListView != null) xbeeProductListView.refresh();
						
						selectProduct(product);
						// Index 0 holds the newest version once the list is sorted.
						selectNewestVersion();
						return;
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#resetControl()
	 */
	@Override
	public void resetControl() {
		super.resetControl();
		
		xbeeProductListView.getSelectionModel().clearSelection();
		xbeeFirmwareListView.getSelectionModel().clearSelection();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#getSelectedProductFamily()
	 */
	@Override
	public String getSelectedProductFamily() {
		XBeeProductFirmware selectedProductFw = getSelectedProductFirmware();
		if (selectedProductFw != null)
			return selectedProductFw.getFunctionSet().getFamily().getName();
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#getSelectedFunctionSet()
	 */
	@Override
	public String getSelectedFunctionSet() {
		XBeeProductFirmware selectedProductFw = getSelectedProductFirmware();
		if (selectedProductFw != null)
			return selectedProductFw.getFunctionSet().getName();
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#getSelectedFirmwareVersion()
	 */
	@Override
	public String getSelectedFirmwareVersion() {
		XBeeProductFirmware selectedProductFw = getSelectedProductFirmware();
		if (selectedProductFw != null)
			return selectedProductFw.getVersion();
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController#getXBeeFirmware()
	 */
	@Override
	public XBeeFirmware getXBeeFirmware() {
		XBeeProductFirmware productFirmware = getSelectedProductFirmware();
		if (productFirmware != null)
			return productFirmware.getXBeeFirmware();
		return null;
	}
	
	@Override
	public void selectNewestFirmware() {
		XBeeFirmware currentXBeeFirmware = digiDevice != null ? fwsManager.getXBeeFirmwareTemplate(digiDevice) : null;
		XBeeProduct product = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProduct(currentXBeeFirmware);
		selectProduct(product);
		
		// Select the newest firmware available.
		selectNewestVersion();
	}
	
	/**
	 * Adapts the UI controls of the firmware update controller according to the 
	 * desired mode configuration.
	 * 
	 * @param fw The pre-selected firmware.
	 * @param isFile {@code true} if the firmware is from file, {@code false} otherwise.
	 */
	@Override
	protected void configureSelectionControls(XBeeFirmware fw, boolean isFile) {
		hideExtraControls(isFile);
		
		if (fw != null) {
			XBeeProductFirmware productFw = fwsManager.getProductFirmware(fw);
			if (productFw != null) {
				currentProductFamily = productFw.getFunctionSet().getFamily().getName();
				currentFunctionSet = productFw.getFunctionSet().getName();
				currentFirmwareVersion = productFw.getVersion();
				
				selectProduct(productFw.getFunctionSet().getFamily().getProduct());
				// Runs after selectProduct because selecting a product rebuilds the version list
				// through its listener.
				selectVersion(currentFirmwareVersion);
			}
		}
		
		if (xbeeProductListView != null) xbeeProductListView.refresh();
	}
	
	@Override
	protected void fillFirmwareVersionList() {
		if (getSelectedProduct() == null)
			return;
		
		List<String> versions = new ArrayList<>();
		
		// Cloud modules get their versions from addCloudFirmware instead of the product's firmware
		// list.
		if (digiDevice instanceof CloudXBeeModule) {
			addCloudFirmware(versions);
		} else {
			// Regulatory firmware is listed only when the preference allows it.
			boolean useRegulatoryFwPref = GeneralPreferencesManager.getUseRegulatoryFirmwarePreference();
			versions.addAll(getSelectedProduct().getAvailableFirmware(digiDevice)
					.stream()
					.filter(fw -> !fw.getXBeeFirmware().isRegulatory() || useRegulatoryFwPref)
					.map(fw -> fw.getVersion())
					.collect(Collectors.toList())
					);
		}

		// Sort list with most recent firmware version first. Put regulatory firmwares at the end of the list.
		Collections.sort(versions, (v1, v2) -> {
			// Regulatory versions sort after all others, whatever their version text.
			if (isRegulatory(v1) && !isRegulatory(v2))
				return 1;
			else if (!isRegulatory(v1) && isRegulatory(v2))
				return -1;

			// Reversed String.compareTo, character by character, so "3012" comes before "3011".
			int result = v1.compareTo(v2);
			if (result < 0)
				return 1;
			else if (result > 0)
				return -1;
			else
				return 0;
		});
		
		// Mark current version and newest version.
		String fw = getCurrentFirmwareVersion();
		// An empty list gets no markers.
		if (!versions.isEmpty()) {
			String newest = versions.get(0);
			// When newest and current differ, each gets its own marker and the current one is
			// searched from index 1; otherwise index 0 gets the combined marker.
			if (!newest.equals(fw)) {
				versions.set(0, newest + TEXT_NEWEST);
				// Find current version in the list.
				for (int i = 1; i < versions.size(); i++) {
					String version = versions.get(i);
					if (version.equals(fw)) {
						versions.set(i, version + TEXT_CURRENT);
						break;
					}
				}
			}else
				versions.set(0, newest + TEXT_NEWEST_CURRENT);
		}
		
		// The selection is cleared first so the old index does not carry over to the new items.
		xbeeFirmwareListView.getSelectionModel().clearSelection();
		xbeeFirmwareListView.setItems(FXCollections.observableArrayList(versions));
	}
	
	/**
	 * Selects the given product in the list.
	 * 
	 * @param product The product to select.
	 */
	private void selectProduct(XBeeProduct product) {
		// Only the filtered items are searched, so a product hidden by the filter is not selected;
		// with no match the selection is left as it was.
		for (int i = 0; i < xbeeProductListView.getItems().size(); i++) {
			XBeeProduct prod = xbeeProductListView.getItems().get(i);
			if (prod.equals(product)) {
				xbeeProductListView.getSelectionModel().select(i);
				xbeeProductListView.scrollTo(i);
				break;
			}
		}
	}
	
	/**
	 * Selects the given version in the list.
	 * 
	 * @param version The version to select.
	 */
	private void selectVersion(String version) {
		for (int i = 0; i < xbeeFirmwareListView.getItems().size(); i++) {
			String fw = xbeeFirmwareListView.getItems().get(i);
			// The display markers are stripped so the plain version can be compared, ignoring
			// case.
			fw = fw.replace(TEXT_NEWEST, "").replace(TEXT_CURRENT, "").replace(TEXT_NEWEST_CURRENT, "").trim();
			if (fw.equalsIgnoreCase(version)) {
				xbeeFirmwareListView.getSelectionModel().select(i);
				xbeeFirmwareListView.scrollTo(i);
				break;
			}
		}
	}
	
	/**
	 * Selects the newest version in the list (it is always in the first position).
	 */
	private void selectNewestVersion() {
		xbeeFirmwareListView.getSelectionModel().select(0);
		xbeeFirmwareListView.scrollTo(0);
	}
	
	/**
	 * Retrieves the XBee product firmware corresponding to the given version.
	 * 
	 * @param verOnlyString The version to search for.
	 * 
	 * @return The XBee product firmware corresponding to the given version, {@code null} if it is 
	 * not found or the version is {@code null}.
	 */
	private XBeeProductFirmware getProductFirmwareFromVersion(String verOnlyString) {
		// Returns null when there is no version, no product or no version items.
		if (verOnlyString == null
				|| xbeeProductListView.getSelectionModel().getSelectedItem() == null
				|| xbeeFirmwareListView.getItems() == null
				|| xbeeFirmwareListView.getItems().isEmpty())
			return null;
		
		String version = verOnlyString.replace(TEXT_NEWEST, "").replace(TEXT_CURRENT, "").replace(TEXT_NEWEST_CURRENT, "").trim();
		for (XBeeProductFirmware fw: xbeeProductListView.getSelectionModel().getSelectedItem().getAvailableFirmware()) {
			if (fw.getVersion().equalsIgnoreCase(version))
				return fw;
		}
		
		return null;
	}

	
}
