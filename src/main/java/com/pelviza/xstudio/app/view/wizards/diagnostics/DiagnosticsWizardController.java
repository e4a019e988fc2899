/*
 * Drives the diagnostics wizard page. The recovery button opens a tool tab directly, and the trace
 * logger button returns the wizard to its root and asks for the trace logger to be expanded. The
 * range test, spectrum and throughput buttons each load an FXML sub-page whose controller is a
 * SelectDeviceController. For those three, the button chooses one capability, and a shared block
 * builds a CapabilitiesConditionalExecutor that accepts devices with that capability and opens the
 * matching device tab, before the controller is posted as the next wizard page.
 */
package com.pelviza.xstudio.app.view.wizards.diagnostics;

import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.CapabilitiesConditionalExecutor;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;
import com.pelviza.xstudio.app.view.wizards.SelectDeviceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

public class DiagnosticsWizardController extends AbstractWizardPage {
    private static final String FXML_PAGE_RANGE_TEST = "/com/pelviza/xstudio/app/view/wizards/diagnostics/RangeTestWizard.fxml";
    private static final String FXML_PAGE_SPECTRUM = "/com/pelviza/xstudio/app/view/wizards/diagnostics/SpectrumAnalyzerWizard.fxml";
    private static final String FXML_PAGE_THROUGHPUT = "/com/pelviza/xstudio/app/view/wizards/diagnostics/ThroughputTestWizard.fxml";

    /**
     * Buttons are told apart by identity against the event source.
     */
    @FXML
    private Button recoveryButton;
    @FXML
    private Button traceLoggerButton;
    @FXML
    private Button rangeTestButton;
    @FXML
    private Button spectrumButton;
    @FXML
    private Button throughputButton;

    @FXML
    protected void handleActionClicked(ActionEvent event) {
        Button source = (Button) event.getSource();

        String xmlResource = null;
        if (source == recoveryButton) {
            WorkspaceManager.openToolTab(null, AppCapability.RECOVERY);
            return;
        }
        if (source == traceLoggerButton) {
            // The root event goes out before the expand request is posted; both carry no payload,
            // and no FXML is loaded.
            eventBroker.send("WIZARD_ROOT", null);
            eventBroker.post("EXPAND_TRACE_LOGGER", null);
            return;
        }
        if (source == rangeTestButton) xmlResource = FXML_PAGE_RANGE_TEST;
        else if (source == spectrumButton) xmlResource = FXML_PAGE_SPECTRUM;
        else if (source == throughputButton) xmlResource = FXML_PAGE_THROUGHPUT;
        // Any other source leaves xmlResource null, so nothing is loaded.
        if (xmlResource == null) return;

        FXMLLoader loader = new FXMLLoader(getClass().getResource(xmlResource));
        loader.setResources(XStudioAddon.getBundle());
        try {
            loader.load();
            // Both stay null unless one of the three test buttons matched; each branch assigns the
            // loaded controller to a SelectDeviceController, so each of those FXML files must
            // declare a controller of that type.
            List<AppCapability> allowedCapabilities = null;
            SelectDeviceController selectDeviceController = null;
            if (source == rangeTestButton) {
                selectDeviceController = loader.getController();
                allowedCapabilities = new ArrayList<>(Collections.singletonList(
                        AppCapability.RANGE_TEST
                ));
            } else if (source == spectrumButton) {
                selectDeviceController = loader.getController();
                allowedCapabilities = new ArrayList<>(Collections.singletonList(
                        AppCapability.SPECTRUM
                ));
            } else if (source == throughputButton) {
                selectDeviceController = loader.getController();
                allowedCapabilities = new ArrayList<>(Collections.singletonList(
                        AppCapability.THROUGHPUT
                ));
            }

            if (allowedCapabilities != null && selectDeviceController != null) {
                // A fresh copy is needed because allowedCapabilities is assigned more than once
                // and so cannot be captured by the lambdas, which require effectively final
                // variables.
                List<AppCapability> finalAllowedCapabilities = new ArrayList<>(allowedCapabilities);
                selectDeviceController.setSelectionType(new CapabilitiesConditionalExecutor<>(
                        finalAllowedCapabilities,
                        d -> d != null && finalAllowedCapabilities.stream().anyMatch(d::isAppCapable),
                        d -> {
                            // Example: for the spectrum button the list is [SPECTRUM], so a device
                            // capable of SPECTRUM opens the SPECTRUM tab; the null check skips
                            // opening a tab when no capability matches.
                            AppCapability capabilityToOpen = finalAllowedCapabilities.stream()
                                    .filter(d::isAppCapable).findFirst().orElse(null);
                            if (capabilityToOpen != null)
                                WorkspaceManager.openDeviceTab(d, capabilityToOpen, false);
                        })
                );
            }
            // Posted after the selection rule has been set, so the next page receives a configured
            // controller.
            eventBroker.post("WIZARD_LOAD_PAGE", loader.getController());
        } catch (IOException e) {
            // On a load failure the trace is printed and no page is posted.
            e.printStackTrace();
        }
    }

    @Override
    public Image getImage() {
        return ImagesBundle.getImage("resources/graphics/etool128/diagnostics_dark.png");
    }

    @Override
    public String getTitle() {
        return XStudioAddon.getBundle().getString("wizard.diagnostics.title");
    }

    @Override
    public String getDescription() {
        return XStudioAddon.getBundle().getString("wizard.diagnostics.description");
    }

    @Override
    public String getInstructions() {
        // This page has no instruction text.
        return null;
    }

    @Override
    public Node getContent() {
        // root is inherited from AbstractWizardPage.
        return root;
    }
}
