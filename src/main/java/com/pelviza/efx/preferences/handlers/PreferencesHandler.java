/*
 * Parses the page descriptor from the class path into PreferencePage objects, then loads the
 * dialog layout with the descriptor's bundle and builds an application-modal stage around it. The
 * pages and the requested page name go to the dialog controller just before the stage is shown,
 * and the method blocks until the dialog closes.
 */
package com.pelviza.efx.preferences.handlers;

import com.pelviza.efx.preferences.models.PreferencePage;
import com.pelviza.efx.preferences.view.PreferencesDialogController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Named;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *<p>
 * Handler of the preferences command: opens the preferences dialog with the pages the
 * application declares in {@value #PAGES_DESCRIPTOR}
 * ({@code <preference_pages resources="bundle"><page name="%key" class="controller" fxml="layout"/></preference_pages>}),
 * showing the page named by the command parameter (the first page when none).
 *</p>
 */
public class PreferencesHandler {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	public static final String PARAMETER_SELECTED_PAGE = "com.pelviza.efx.preferences.commandParameters.selectedPageName";
	/**
	 * The leading slash makes getResourceAsStream resolve from the class path root, not from this
	 * class's package.
	 */
	public static final String PAGES_DESCRIPTOR = "/preference_pages.xml";
	public static final String DIALOG_LAYOUT = "/com/pelviza/efx/preferences/view/PreferencesDialog.fxml";

	@Execute
	public void execute(@Optional @Named(PARAMETER_SELECTED_PAGE) String selectedPageName) throws Exception {
		// Declared outside the try block so the bundle name is still available for the dialog
		// layout after the stream is closed.
		String resourcesPath = null;
		ArrayList<PreferencePage> pages = new ArrayList<>();
		try (InputStream input = PreferencesHandler.class.getResourceAsStream(PAGES_DESCRIPTOR)) {
			// A missing descriptor ends the command with this exception, and no dialog is opened.
			if (input == null)
				throw new IOException("Preference pages descriptor not found: " + PAGES_DESCRIPTOR);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
			// Checking hasAttribute first turns an absent attribute into null, which every page
			// and the dialog treat as having no bundle.
			resourcesPath = root.hasAttribute("resources") ? root.getAttribute("resources") : null;
			// getElementsByTagName matches page elements at any depth under the root, in document
			// order.
			NodeList pageElements = root.getElementsByTagName("page");
			for (int i = 0; i < pageElements.getLength(); i++) {
				Element page = (Element) pageElements.item(i);
				pages.add(new PreferencePage(page.getAttribute("name"), page.getAttribute("class"),
						page.getAttribute("fxml"), resourcesPath));
			}
		}

		FXMLLoader loader = new FXMLLoader(PreferencesHandler.class.getResource(DIALOG_LAYOUT));
		if (resourcesPath != null)
			loader.setResources(ResourceBundle.getBundle(resourcesPath, Locale.getDefault()));
		Parent root = loader.load();
		// The controller exists only after load() has run, so this call must follow it.
		PreferencesDialogController controller = loader.getController();

		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		// The focused window becomes the owner; when none is focused, the dialog has no owner.
		Window owner = Window.getWindows().stream().filter(Window::isFocused).findFirst().orElse(null);
		if (owner != null)
			stage.initOwner(owner);
		// Without a bundle, or without this key in it, the stage keeps no title.
		if (loader.getResources() != null && loader.getResources().containsKey("preferences.title"))
			stage.setTitle(loader.getResources().getString("preferences.title"));
		Scene scene = new Scene(root, PreferencesDialogController.PREF_WIDTH, PreferencesDialogController.PREF_HEIGHT);
		scene.getStylesheets().add(PreferencesDialogController.DEFAULT_STYLESHEET);
		stage.setScene(scene);
		stage.setMinWidth(PreferencesDialogController.MIN_WIDTH);
		stage.setMinHeight(PreferencesDialogController.MIN_HEIGHT);
		// selectedPageName is null when the command carries no parameter.
		controller.setPreferencePages(pages, selectedPageName);
		stage.showAndWait();
	}
}
