/*
 * Backs the firmware section of the profile editor. It embeds a firmware selector loaded from
 * FXML, adds a Flash check box with two radio options, and reports the chosen firmware, flash
 * action and modem settings. The full selector is used when no products are known and the simple
 * one otherwise, and the validation checks differ by which one was loaded. If FXML loading fails,
 * the selector controller stays null, and each method that uses it checks for that first.
 * Validation events from the selector reach this class's validate method, which forwards them to
 * the editor's listener.
 */
package com.pelviza.xstudio.app.view.tools.profileeditor;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController;
import com.pelviza.xstudio.app.view.device.fwupdate.FirmwareSelectorController;
import com.pelviza.xstudio.app.view.device.fwupdate.SimpleFirmwareSelectorController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.IOException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements IValidationListener so that it can act as the embedded selector's listener.
 */
public class ProfileFirmwareController extends AbstractProfileController implements IValidationListener {
    
    @FXML
    private AnchorPane selectorPane;
    
    @FXML
    private CheckBox flashFwCheck;
    
    @FXML
    private RadioButton flashDifferentRadio;
    
    @FXML
    private RadioButton flashAlwaysRadio;
    
    private ToggleGroup toggleGroup;
    
    private AbstractFirmwareSelectorController selectorController;
    
    /**
     * Written only by getModemVersionName.
     */
    private BooleanProperty hasModemVersionProperty = new SimpleBooleanProperty(false);

    @FXML
    private void initialize() {
        // Without known products, use the full firmware selector.
        boolean noProducts = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts().size() == 0;
        
        // An empty product list selects the full selector, which asks for family, function set and
        // version; otherwise the product-based simple selector is used.
        String resource = noProducts ? "/com/pelviza/xstudio/app/view/device/fwupdate/FirmwareSelector.fxml" :
            "/com/pelviza/xstudio/app/view/device/fwupdate/SimpleFirmwareSelector.fxml";
        
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(resource));
            // The selector's FXML text is resolved from the add-on bundle.
            fxmlLoader.setResources(XStudioAddon.getBundle());
        Node selector = null;
        try {
            selector = fxmlLoader.load();
            // Assigned only after load succeeds, so an IOException leaves selectorController null
            // and the null checks elsewhere apply.
            selectorController = fxmlLoader.getController();
                // Starts the selector with no device and no firmware; internalLoad later passes in
                // the profile firmware.
                selectorController.setDevice(null);
                selectorController.setForProfile(null);
            
            selectorPane.getChildren().add(selector);
            // Anchoring all four sides at 0 stretches the selector to fill the pane.
            AnchorPane.setTopAnchor(selector, 0.0);
            AnchorPane.setRightAnchor(selector, 0.0);
            AnchorPane.setBottomAnchor(selector, 0.0);
            AnchorPane.setLeftAnchor(selector, 0.0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        toggleGroup = new ToggleGroup();
        flashDifferentRadio.setToggleGroup(toggleGroup);
        flashAlwaysRadio.setToggleGroup(toggleGroup);
        
        // The radios are usable only while Flash is selected, and they keep their selection while
        // disabled.
        flashDifferentRadio.disableProperty().bind(flashFwCheck.selectedProperty().not());
        flashAlwaysRadio.disableProperty().bind(flashFwCheck.selectedProperty().not());
        
        flashFwCheck.selectedProperty().addListener(changeListener);
        toggleGroup.selectedToggleProperty().addListener(changeListener);
    };
    
    /**
     * The selector is given this object rather than the outer listener, so its changes go through
     * validate. If this runs while the selector is null, the selector gets no listener.
     */
    @Override
    public void setValidationListener(IValidationListener listener) {
        super.setValidationListener(listener);
        
        if (selectorController != null)
            selectorController.setValidationListener(this);
    }
    

    /**
     * A parsing failure of the profile firmware is printed and loading continues. A modem firmware
     * in the profile forces the modem update, and a stored modem version name is selected with its
     * combo enabled.
     */
    @Override
    protected void internalLoad(XBeeProfile profile) {
        if (selectorController != null) {
            try {
                selectorController.setForProfile(profile.getXBeeFirmware());
            } catch (ParsingException e) {
                e.printStackTrace();
            }
            
            if (profile.hasCellularModemFirmware()) {
                selectorController.setForceModemUpdate(true);

                if (profile.getModemVersionName() != null) {
                    selectorController.setModemVersionName(profile.getModemVersionName());
                    selectorController.enableModemVersionCombo(true);
                }
            }
        }
        
        // DONT_FLASH clears the check box and leaves the radios as they were; FLASH_ALWAYS and
        // FLASH_DIFFERENT check it and select the matching radio.
        FlashFirmwareAction flashFwAction = profile.getFlashRadioFirmwareAction();
        flashFwCheck.setSelected(flashFwAction != FlashFirmwareAction.DONT_FLASH);
        
        if (flashFwAction == FlashFirmwareAction.FLASH_ALWAYS)
            flashAlwaysRadio.setSelected(true);
        else if (flashFwAction == FlashFirmwareAction.FLASH_DIFFERENT)
            flashDifferentRadio.setSelected(true);
    }

    @Override
    protected void resetControl() {
        if (selectorController != null) {
            selectorController.resetControl();
        }
        // Defaults are Flash checked with the "different" option selected.
        flashFwCheck.setSelected(true);
        flashDifferentRadio.setSelected(true);
    }

    /**
     * Returns the first missing selection as a localized message, then rejects a firmware that the
     * firmwares manager reports as not compatible for this tab controller. A null return means the
     * section is valid, and a null selector skips every check.
     */
    @Override
    public String getValidationError() {
        if (selectorController == null)
            return null;
        
        // The full selector needs family, then function set, then version; the simple one needs a
        // product, then a product firmware.
        if (selectorController instanceof FirmwareSelectorController) {
            if (StringUtils.isBlank(selectorController.getSelectedProductFamily()))
                // Please select a product family.
                return XStudioAddon.getBundle().getString("profileeditor.firmware.error.select_family");
            if (StringUtils.isBlank(selectorController.getSelectedFunctionSet()))
                // Please select a function set.
                return XStudioAddon.getBundle().getString("profileeditor.firmware.error.select_function");
            if (StringUtils.isBlank(selectorController.getSelectedFirmwareVersion()))
                // Please select a product version.
                return XStudioAddon.getBundle().getString("profileeditor.firmware.error.select_version");
        } else if (selectorController instanceof SimpleFirmwareSelectorController) {
            if (((SimpleFirmwareSelectorController) selectorController).getSelectedProduct() == null)
                // Please select a product.
                return XStudioAddon.getBundle().getString("profileeditor.firmware.error.select_product");
            if (((SimpleFirmwareSelectorController) selectorController).getSelectedProductFirmware() == null)
                // Please select a product version.
                return XStudioAddon.getBundle().getString("profileeditor.firmware.error.select_version");
        }
        
        // Check if the selected firmware is compatible with XBee Studio.
        if (getSelectedFirmware() != null && !XStudioAddon.getResourcesManager().getXBeeFirmwaresManager()
                .checkXbeeStudioCompatible(getSelectedFirmware(), tabController))
            return XStudioAddon.getBundle().getString("fwumanager.fw_not_compatible.title"); //$NON-NLS-1$
        
        return null;
    }
    
    /**
     * Called by the selector; forwards to the listener given in setValidationListener.
     */
    @Override
    public void validate() {
        listener.validate();
    }

    @Override
    public void setTabController(TabController tabController) {
        super.setTabController(tabController);
        
        // Skipped when FXML loading failed.
        if (selectorController != null)
            selectorController.setTabcontroller(tabController);
    }

    public XBeeFirmware getSelectedFirmware() {
        if (selectorController != null)
            return selectorController.getSelectedFirmware();
        
        return null;
    }

    /**
     * Flash checked with Always selected gives FLASH_ALWAYS, and checked with any other radio
     * state gives FLASH_DIFFERENT; unchecked gives DONT_FLASH whatever the radios show.
     */
    public FlashFirmwareAction getFlashFirmwareAction() {
        if (flashFwCheck.isSelected())
            return flashAlwaysRadio.isSelected() ? FlashFirmwareAction.FLASH_ALWAYS : FlashFirmwareAction.FLASH_DIFFERENT;
        
        return FlashFirmwareAction.DONT_FLASH;
    }
    
    public boolean getAttachModemFirmware() {
        // False when no selector was loaded.
        return selectorController != null ? selectorController.getForceModemUpdate() : false;
    }
    
    public void setAttachModemFirmware(boolean attach) {
        if (selectorController != null)
            selectorController.setForceModemUpdate(attach);
    }
    
    public String getModemVersionName() {
        // Delegates to the selector's modem version when a selector exists.
        if (selectorController != null)
            return selectorController.getModemVersionName();
        
        XBeeFirmware firmware = getSelectedFirmware();
        if (firmware != null) {
            String modemVersionName = firmware.getModemVersion();
            hasModemVersionProperty.set(modemVersionName != null);
            return modemVersionName;
        }
        return null;
    }
}
