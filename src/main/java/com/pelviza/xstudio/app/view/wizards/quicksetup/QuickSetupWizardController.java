package com.pelviza.xstudio.app.view.wizards.quicksetup;

import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.WebViewUtils;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import java.io.File;
import java.net.MalformedURLException;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.util.Duration;

/**
 * Wizard page that lists quick-setup profiles and starts the chosen one. Profiles are sorted by id
 * and drawn as an icon, title and short description; selecting one loads its full HTML description
 * into a web view beside the list. The split pane starts with its divider hidden and inert; the
 * first selection switches its style and animates the divider to the middle, and later selections
 * just reload the content. Start is enabled only while a profile is selected and opens a
 * quick-setup tab for it.
 */
public class QuickSetupWizardController extends AbstractWizardPage {

	// Constants.
	public static final String CSS_QUICK_SETUP = "/css/quick_setup.css"; //$NON-NLS-1$

	/**
	 * Style classes swapped on the split pane; the first selection moves it from the hide class to
	 * the show class.
	 */
	private static final String STYLE_HIDE_SPLITTER = "hide-splitter"; //$NON-NLS-1$
	private static final String STYLE_SHOW_SPLITTER = "show-splitter"; //$NON-NLS-1$

	// Variables.
	@FXML
	private SplitPane splitPane;

	@FXML
	private ListView<QSMetaProfile> configurationsList;
	@FXML
	private WebView webView;
	@FXML
	private Button startButton;

	//Flag to indicate if we are forcing the split pane to open
	private boolean isDescriptionPaneShowing = false;

	@Override
	@FXML
	public void initialize() {
		super.initialize();

		configurationsList.setCellFactory(param -> new CustomListCell());
		// Null selections are ignored, so the web view keeps the last description.
		configurationsList.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal != null) {
				loadHtmlContent(newVal.getFullDescription());
			}
		});
		configurationsList.setItems(XStudioAddon.getResourcesManager().getMetaProfilesManager().getMetaProfiles());
		// setItems keeps the manager's list itself, so this sort by id reorders that list in
		// place.
		configurationsList.getItems().sort((o1, o2) -> {
			return o1.getId().compareTo(o2.getId());
		});
		WebViewUtils.configureWebViewStyle(webView,CSS_QUICK_SETUP);
		webView.setContextMenuEnabled(false);


		// Disable the start button while no configuration is selected.
		startButton.disableProperty().bind(configurationsList.getSelectionModel().selectedItemProperty().isNull());

		//Disable changing the size of the split pane since we use it only to contain the description of 
		//the wizard 
		splitPane.getStyleClass().add(STYLE_HIDE_SPLITTER);		
		// Divider nodes come from the skin, so the lookup is deferred with runLater; making them
		// mouse-transparent and unmanaged stops the user from dragging them.
		Platform.runLater(()->{
			splitPane.lookupAll(".split-pane-divider").stream().forEach((n) -> { //$NON-NLS-1$
				n.setMouseTransparent(true);
				n.setManaged(false);
			});	
		});
	}

	@FXML
	private void handleStartButtonPressed() {
		// Start is bound to a non-null selection, so an item is selected here; the full profile is
		// loaded from its path before the tab opens.
		WorkspaceManager.openQuickSetupTab(QSMetaProfile.loadProfile(configurationsList.getSelectionModel().getSelectedItem().getProfilePath()));
	}

	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/quick_setup_dark.png"); //$NON-NLS-1$
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.quick_setup.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.quick_setup.description");
	}

	@Override
	public String getInstructions() {
		return XStudioAddon.getBundle().getString("wizard.quick_setup.instructions");
	}

	@Override
	public Node getContent() {
		return root;
	}

	/**
	 * Loads the given HTML content into the WebView.
	 *
	 * @param htmlContent HTML content to load
	 */
	private void loadHtmlContent(String htmlContent) {
		// Once the pane is showing, content loads straight away with no animation.
		if (isDescriptionPaneShowing)
			webView.getEngine().loadContent(htmlContent);
		else {
			splitPane.getStyleClass().remove(STYLE_HIDE_SPLITTER);
			splitPane.getStyleClass().add(STYLE_SHOW_SPLITTER);		

			// Divider 0 is animated to position 0.5, the middle, over 200 ms.
			KeyValue keyValue = new KeyValue(splitPane.getDividers().get(0).positionProperty(), 0.5);
			// Create a Timeline animation
			Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), keyValue));

			// When the animation finishes, update the web view content.
			timeline.setOnFinished(event -> {
				// The current selection is read at the end, so a change made during the 200 ms
				// shows the latest description; the passed HTML is the fallback if the selection
				// became null.
				QSMetaProfile selected = configurationsList.getSelectionModel().getSelectedItem();
				webView.getEngine().loadContent(selected != null ? selected.getFullDescription() : htmlContent);
			});

			timeline.play();
			// Set as the animation starts, so selections during it take the direct path, and the
			// finish handler still loads the current one.
			isDescriptionPaneShowing = true;
		}
	}


	/**
	 * The {@link ListCell} implementation used to customize the cells of the configurations list.
	 */
	private	class CustomListCell extends ListCell<QSMetaProfile> {
		/*
		 *(non-Javadoc)
		 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
		 */
		@Override
		protected void updateItem(QSMetaProfile item, boolean empty) {
			super.updateItem(item,empty);
			// Cells are reused, so an empty cell must clear its graphic or it would keep showing
			// an earlier profile.
			if (!empty && item != null) {
				ImageView imageView = null;
				try {
					// The icon path is a file path turned into a file URL; a malformed URL prints
					// its stack trace.
					imageView = new ImageView(new Image((new File(item.getIconPath())).toURI().toURL().toExternalForm()));
					// Scaled to 48 px wide, keeping the aspect ratio.
					imageView.setFitWidth(48);
					imageView.setPreserveRatio(true);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				Label titleLabel = new Label(item.getTitle());
				titleLabel.getStyleClass().add("qs-list-title");
				Label description = new Label(item.getShortDescription());
				description.setWrapText(true);
				VBox vBox = new VBox(titleLabel,description);
				vBox.setAlignment(Pos.CENTER_LEFT);
				// Zero minimum widths and a preferred width of 1 let the row shrink with the list,
				// so the wrapped description reflows instead of widening the cell.
				vBox.setMinWidth(0);
				HBox hBox = new HBox(imageView,vBox);
				hBox.getStyleClass().add("qs-list-box");
				hBox.setMinWidth(0);
				HBox.setHgrow(vBox, Priority.ALWAYS);
				StackPane stackPane = new StackPane(hBox);
				stackPane.setMinWidth(0);
				stackPane.setPrefWidth(1);
				setGraphic(stackPane);
			}
			else {
				setGraphic(null);
			}
		}
	}
}
