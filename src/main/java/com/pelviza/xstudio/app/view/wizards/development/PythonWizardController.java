/*
 * Drives the Python wizard page: a button click picks an FXML sub-page, loads it with the add-on
 * bundle and posts its controller as the next wizard page. For the MicroPython terminal sub-page
 * it first installs a CapabilitiesConditionalExecutor that accepts only devices with the
 * MICROPYTHON_TERMINAL capability and opens that device tab. The PyCharm sub-page is posted
 * without a selection rule.
 */
package com.pelviza.xstudio.app.view.wizards.development;

import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.CapabilitiesConditionalExecutor;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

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

public class PythonWizardController extends AbstractWizardPage {
    private static final String FXML_PAGE_MICROPYTHON_TERMINAL = "/com/pelviza/xstudio/app/view/wizards/development/MicroPythonTerminalWizard.fxml";
    private static final String FXML_PAGE_PYCHARM_PLUGIN = "/com/pelviza/xstudio/app/view/wizards/development/PyCharmWizard.fxml";

    @FXML
    private Button microPythonTerminalButton;
    @FXML
    private Button pycharmButton;

    @FXML
    protected void handleActionClicked(ActionEvent event) {
        // Buttons are matched by identity against the event source; an unmatched source returns
        // before anything is loaded.
        Button source = (Button) event.getSource();

        String xmlResource = null;
        if (source == microPythonTerminalButton) xmlResource = FXML_PAGE_MICROPYTHON_TERMINAL;
        else if (source == pycharmButton) xmlResource = FXML_PAGE_PYCHARM_PLUGIN;
        if (xmlResource == null) return;

        FXMLLoader loader = new FXMLLoader(getClass().getResource(xmlResource));
        // Attaching the add-on bundle before load lets resource keys in the FXML resolve to
        // localized text.
        loader.setResources(XStudioAddon.getBundle());
        try {
            loader.load();
            if (source == microPythonTerminalButton) {
                MicroPythonTerminalWizardController controller = loader.getController();
                List<AppCapability> allowedCapabilities = new ArrayList<>(Collections.singletonList(
                        AppCapability.MICROPYTHON_TERMINAL
                ));
                // The filter rejects null devices and any device lacking every listed capability.
                controller.setSelectionType(new CapabilitiesConditionalExecutor<>(
                        allowedCapabilities,
                        d -> d != null && allowedCapabilities.stream().anyMatch(d::isAppCapable),
                        d -> {
                            // Picks the first listed capability the device supports; with this
                            // single-entry list that is MICROPYTHON_TERMINAL, and the null check
                            // skips opening a tab when none matches.
                            AppCapability capabilityToOpen = allowedCapabilities.stream()
                                    .filter(d::isAppCapable).findFirst().orElse(null);
                            if (capabilityToOpen != null)
                                WorkspaceManager.openDeviceTab(d, capabilityToOpen, false);
                        })
                );
            }
            // Runs for both sub-pages; the PyCharm page's controller is posted exactly as loaded,
            // with no selection rule.
            eventBroker.post("WIZARD_LOAD_PAGE", loader.getController());
        } catch (IOException e) {
            // A load failure prints the trace and skips posting the page.
            e.printStackTrace();
        }
    }

    @Override
    public Image getImage() {
        return ImagesBundle.getImage("resources/graphics/etool128/python_dark.png");
    }

    @Override
    public String getTitle() {
        return XStudioAddon.getBundle().getString("wizard.development.python.title");
    }

    @Override
    public String getDescription() {
        return XStudioAddon.getBundle().getString("wizard.development.python.description");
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
