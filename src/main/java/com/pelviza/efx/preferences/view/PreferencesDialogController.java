package com.pelviza.efx.preferences.view;

import com.pelviza.efx.preferences.models.PreferencePage;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * This class defines the controller of the preferences dialog view.
 */
public class PreferencesDialogController implements Initializable {

	//------------------------------------------------------------------------------
	//---------------------------- Constants ---------------------------------------
	//------------------------------------------------------------------------------
	/* Minimum width of the dialog. */
	public static int MIN_WIDTH = 500;
	/* Minimum height of the dialog. */
	public static int MIN_HEIGHT = 450;
	/* Preferred width of the dialog. */
	public static int PREF_WIDTH = 650;
	/* Preferred height of the dialog. */
	public static int PREF_HEIGHT = 600;
	
	public static final String DEFAULT_STYLESHEET = "css/default.css";

	//------------------------------------------------------------------------------
	//---------------------------- Attributes --------------------------------------
	//------------------------------------------------------------------------------
	//FXML controls
	@FXML
	private TreeView<String> pagesTreeView;

	@FXML
	private ScrollPane scrollContentsPane;

	@FXML
	private AnchorPane headerPane;

	@FXML
	private Button okButton;

	@FXML
	private Button cancelButton;

	@FXML
	private Button applyButton;

	@FXML
	private Button defaultsButton;
	
	@FXML
	private Label titleLabel;
	
	@FXML
	private Label errorLabel;
	
	@FXML
	private HBox errorBox;

	// Resource bundle containing the dialog strings.
	private ResourceBundle resources;
	// Contains the reference to all the different preference page controllers.
	private HashMap<String, AbstractPreferencesPageController> pageControllers;
	// Contains references to the elements of the different preference pages.
	private HashMap<String, AnchorPane> pageControls;
	// Reference to the current selected preference page.  
	private AbstractPreferencesPageController currentPage;
	// Root node of the tree view.
	private TreeItem<String> rootNode;
	// Flag to indicate if a page is being selected in the tree view.
	private boolean selectingPage;

	//------------------------------------------------------------------------------
	//---------------------------- Logic -------------------------------------------
	//------------------------------------------------------------------------------
	/**
	 * Creates a new instance of {@code PreferencesDialogController}.
	 */
	public PreferencesDialogController(){
		this.pageControllers = new HashMap<>();
		this.pageControls = new HashMap<>();
		this.currentPage = null;
		this.selectingPage = false;
	}	

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resources = resources;
		// Disabled until a page is selected. setCurrentPage then enables Defaults and binds OK and
		// Apply.
		this.defaultsButton.setDisable(true);
		this.okButton.setDisable(true);
		this.applyButton.setDisable(true);

		// The root is hidden, so pages appear as a flat list of its children.
		this.rootNode = new TreeItem<>("");
		this.pagesTreeView.setRoot(rootNode);
		this.pagesTreeView.setShowRoot(false);
		
		this.pagesTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		this.pagesTreeView.getSelectionModel().selectedItemProperty().addListener(
				(observable, oldValue, newValue) -> {
					// Ignores selection changes this listener caused itself.
					if (selectingPage)
						return;
					// Indicate we are trying to set a page.
					selectingPage = true;
					// On failure the old item is reselected later through runLater. selectingPage
					// stays true until then, so the reselection neither reruns setCurrentPage nor
					// asks a second time.
					if (!setCurrentPage(newValue.getValue())) {
						// Unable to set the page, put back the previous selection later so
						// that this listener ignores the reselection.
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								pagesTreeView.getSelectionModel().select(oldValue);
								// We finished trying to set the page.
								selectingPage = false;
							}
						});
					} else
						// Manually set page succeeded.
						selectingPage = false;
				});

		this.errorLabel.prefWidthProperty().bind(this.errorBox.widthProperty());
		// The header grows with the wrapped error text, plus 10 pixels.
		this.headerPane.prefHeightProperty().bind(this.errorLabel.heightProperty().add(10));
	}

	//------------------------------------------------------------------------------
	//---------------------------- Public methods ----------------------------------
	//------------------------------------------------------------------------------
	/**
	 * Sets all the different preference pages which will be displayed in the dialog.
	 * 
	 * @param preferencesList A list of {@link PreferencePage} objects.
	 */
	public void setPreferencePages(ArrayList<PreferencePage> preferencesList){
		setPreferencePages(preferencesList, null);
	}

	/**
	 * Sets all the different preference pages which will be displayed in the dialog.
	 * 
	 * @param preferencesList A list of {@link PreferencePage} objects.
	 * @param initialPage The name of the initial preference page displayed.
	 */
	public void setPreferencePages(ArrayList<PreferencePage> preferencesList, String initialPage){
		FXMLLoader fxmlLoader;
		for (PreferencePage page: preferencesList) {
			try {
				AbstractPreferencesPageController pageController = page.getController();
				if (pageController == null)
					continue;
				fxmlLoader = new FXMLLoader(page.getFxmlLayoutURL());
				// Classes and bundles named by the page resolve through the loader of the page's
				// own controller class.
				fxmlLoader.setClassLoader(pageController.getClass().getClassLoader());
				if (page.getResourcesPath() != null)
					fxmlLoader.setResources(ResourceBundle.getBundle(page.getResourcesPath(), Locale.getDefault(), 
							pageController.getClass().getClassLoader()));
				AnchorPane pageControl = fxmlLoader.load();
				// The controller used is the one the FXML loader created for this layout. The
				// instance from getController above only picks the class loader and skips pages
				// without a controller.
				pageController = fxmlLoader.getController();
				pageController.setPreferencesDialogcontroller(this);
				pageController.loadSettings();
				pageController.setDirty(false);
				// A repeated page name replaces the earlier entry in both maps, yet a second tree
				// node is still added.
				this.pageControllers.put(page.getName(), pageController);
				this.pageControls.put(page.getName(), pageControl);

				TreeItem<String> treeNode = new TreeItem<>(page.getName());
				this.rootNode.getChildren().add(treeNode);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The initial page is matched case-insensitively. A null or unknown name falls back to the
		// first page. Selecting it fires the listener, which calls setCurrentPage.
		if (this.rootNode.getChildren().size() > 0)
			// Select initial page.
			this.pagesTreeView.getSelectionModel().select(initialPage == null ?
					this.rootNode.getChildren().get(0):
						this.rootNode.getChildren().stream().filter(node -> {return
						node.getValue().equalsIgnoreCase(initialPage);}).findAny().orElse(
								this.rootNode.getChildren().get(0)));
	}

	//------------------------------------------------------------------------------
	//---------------------------- Private methods ---------------------------------
	//------------------------------------------------------------------------------
	/*
	 * Tries to set an active preference page. If not successful and previous page 
	 * was dirty and previous changes were not discarded, nothing happens.
	 */
	private boolean setCurrentPage(String pageName) {
		// Leaving a dirty page needs confirmation. If declined, false keeps the old page. If
		// accepted, the old page reloads its stored values.
		if (this.currentPage != null && this.currentPage.dirtyProperty.get()) {
			if(!discardCurrentChanges()) return false;
			this.currentPage.resetUnsavedChanges();
		}
		if (this.pageControls.get(pageName) == null || this.pageControllers.get(pageName) == null) 
			return false;

		// Load the section.
		this.currentPage = this.pageControllers.get(pageName);
		this.scrollContentsPane.setContent(this.pageControls.get(pageName));

		//Bind the properties of the page with the buttons of the dialogs (dirty, etc).
		this.okButton.disableProperty().unbind();
		// OK and Apply follow the current page: enabled only while it is dirty and valid.
		this.okButton.disableProperty().bind(this.currentPage.dirtyProperty.not().or(this.currentPage.pageValidProperty.not()));
		this.applyButton.disableProperty().unbind();
		this.applyButton.disableProperty().bind(this.currentPage.dirtyProperty.not().or(this.currentPage.pageValidProperty.not()));
		this.defaultsButton.setDisable(false);
        // The page_title pattern receives the page name as {0}.
        this.titleLabel.setText(MessageFormat.format(this.resources.getString("preferences.page_title"),pageName));

        this.currentPage.validatePage();
        
		return true;
	}

	/*
	 * Opens a warning dialog to go back to the current page and discard changes or not.
	 */
	private boolean discardCurrentChanges(){
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, this.resources.getString("question.discard_changes_message"), ButtonType.YES, ButtonType.NO);
		alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		alert.initOwner(this.cancelButton.getScene().getWindow());
		alert.setTitle(this.resources.getString("question.discard_changes_title"));
		alert.setHeaderText(null);
		Optional<ButtonType> result = alert.showAndWait();
		// Closing the alert without choosing counts as No, and the changes are kept.
		if (!result.isPresent() || result.get() != ButtonType.YES) { 
			return false;
		}
		return true;
	}

	//------------------------------------------------------------------------------
	//---------------------------- Action methods ----------------------------------
	//------------------------------------------------------------------------------
	@FXML
	public void restoreDefaults() {
		// Only the page's controls change. Nothing is saved until Apply or OK.
		if (this.currentPage != null)
			this.currentPage.restoreDefaults();
	}

	@FXML
	public void applySettings(){
		if (this.currentPage != null) {
			this.currentPage.applySettings();
			// Clearing dirty after applying disables OK and Apply again.
			this.currentPage.setDirty(false);
		}
	}

	@FXML
	public void closeDialog() {
		// Closes when there is no page, the page is clean, or the user agrees to discard.
		if(this.currentPage == null || 
				!this.currentPage.dirtyProperty.get() ||
				(this.currentPage.dirtyProperty.get() && this.discardCurrentChanges())){
			((Stage)this.cancelButton.getScene().getWindow()).close();
		}
	}

	@FXML
	public void saveAndQuit(){
		// applySettings clears dirty first, so closeDialog closes without asking to discard.
		applySettings();
		closeDialog();
	}
	
	//------------------------------------------------------------------------------
	//---------------------------- Internal methods --------------------------------
	//------------------------------------------------------------------------------
	/**
	 * Sets the error of a preferences page.
	 * 
	 * @param error The error to set.
	 */
	public void setError(String error) {
		// null hides the error box and shows the title in its place. A message does the reverse.
		if (error == null) {
			this.errorLabel.setText("");
			this.errorBox.setVisible(false);
			this.titleLabel.setVisible(true);
		} else {
			this.errorLabel.setText(error);
			this.errorBox.setVisible(true);
			this.titleLabel.setVisible(false);
		}
		// Trigger layout.
		this.errorLabel.getParent().layout();
	}
	
}
