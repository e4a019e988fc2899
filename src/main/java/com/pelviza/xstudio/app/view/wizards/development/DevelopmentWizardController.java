/*
 * Drives the development wizard page: each button click either opens a workspace tool tab at once
 * or loads a sub-page from FXML, gives it a device-selection rule and posts its controller as the
 * next wizard page. For the console and file-system sub-pages the rule is a
 * CapabilitiesConditionalExecutor built from three parts: a capability list, a filter that accepts
 * only non-null devices having one of those capabilities, and an action that opens a device tab.
 * Title, description and icon come from the add-on resource bundle and the image bundle.
 */
package com.pelviza.xstudio.app.view.wizards.development;

import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.CapabilitiesConditionalExecutor;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

public class DevelopmentWizardController extends AbstractWizardPage {
    /**
     * Classpath resources, resolved relative to this class, for the sub-pages this page can
     * navigate into.
     */
    private static final String FXML_PAGE_PYTHON = "/com/pelviza/xstudio/app/view/wizards/development/PythonWizard.fxml";
    private static final String FXML_PAGE_CONSOLE = "/com/pelviza/xstudio/app/view/wizards/development/Console.fxml";
    private static final String FXML_PAGE_FILE_SYSTEM = "/com/pelviza/xstudio/app/view/wizards/development/FileSystem.fxml";

    /**
     * Buttons injected from FXML; handleActionClicked tells them apart by comparing each one by
     * identity with the event source.
     */
    @FXML
    private Button pythonButton;
    @FXML
    private Button consoleButton;
    @FXML
    private Button profileButton;
    @FXML
    private Button filesystemButton;
    @FXML
    private Button framesButton;

    @FXML
    protected void handleActionClicked(ActionEvent event) {
        // The cast assumes the handler is wired only to Button controls.
        Button source = (Button) event.getSource();

        String xmlResource = null;
        if (source == pythonButton)  xmlResource = FXML_PAGE_PYTHON;
        else if (source == consoleButton) xmlResource = FXML_PAGE_CONSOLE;
        else if (source == profileButton) {
            // The profile editor and frames generator need no sub-page, so the method returns
            // before any FXML is loaded.
            WorkspaceManager.openToolTab(null, AppCapability.PROFILE_EDITOR);
            return;
        } else if (source == filesystemButton) xmlResource = FXML_PAGE_FILE_SYSTEM;
        else if (source == framesButton) {
            WorkspaceManager.openToolTab(null, AppCapability.FRAMES_GENERATOR);
            return;
        }
        // An event from any button not matched above loads nothing.
        if (xmlResource == null) return;

        FXMLLoader loader = new FXMLLoader(getClass().getResource(xmlResource));
        // The add-on bundle is attached before load so that resource keys in the FXML resolve to
        // localized text.
        loader.setResources(XStudioAddon.getBundle());
        try {
            loader.load();
            if (source == consoleButton) {
                ConsoleController controller = loader.getController();
                // Both capabilities are accepted here; which one opens depends on the device type
                // in the action below.
                List<AppCapability> allowedCapabilities = new ArrayList<>(Arrays.asList(
                        AppCapability.CONSOLE,
                        AppCapability.TERMINAL));

                controller.setSelectionType(
                        new CapabilitiesConditionalExecutor<>(
                                allowedCapabilities,
                                d -> d != null && allowedCapabilities.stream().anyMatch(d::isAppCapable),
                                (d) -> {
                                    // The device type, not the capability, picks the tab: a
                                    // LocalXBeeModule opens CONSOLE and a Gateway opens TERMINAL,
                                    // while a device of any other type passes the filter but opens
                                    // nothing.
                                    AppCapability capabilityToOpen = null;
                                    if (d instanceof LocalXBeeModule)
                                        capabilityToOpen = AppCapability.CONSOLE;
                                    else if (d instanceof Gateway)
                                        capabilityToOpen = AppCapability.TERMINAL;
                                    if (capabilityToOpen != null)
                                        WorkspaceManager.openDeviceTab(d, capabilityToOpen, false);
                                })
                );
            } else if (source == filesystemButton) {
                FileSystemController fileSystemController = loader.getController();
                List<AppCapability> allowedCapabilities = new ArrayList<>(Collections.singletonList(
                        AppCapability.FILESYSTEM
                ));
                fileSystemController.setSelectionType(
                        new CapabilitiesConditionalExecutor<>(
                                allowedCapabilities,
                                d -> d != null && allowedCapabilities.stream().anyMatch(d::isAppCapable),
                                d -> WorkspaceManager.openDeviceTab(d, AppCapability.FILESYSTEM)));
            }
            // Posted for each loaded sub-page after any selection rule has been set, so the
            // receiver gets an already configured controller.
            eventBroker.post("WIZARD_LOAD_PAGE", loader.getController());
        } catch (IOException e) {
            // If loading fails, the trace is printed and no WIZARD_LOAD_PAGE event is posted.
            e.printStackTrace();
        }
    }

    @Override
    public Image getImage() {
        return ImagesBundle.getImage("resources/graphics/etool128/development_dark.png");
    }

    @Override
    public String getTitle() {
        return XStudioAddon.getBundle().getString("wizard.development.title");
    }

    @Override
    public String getDescription() {
        return XStudioAddon.getBundle().getString("wizard.development.description");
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
