package com.pelviza.xstudio.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;
import com.pelviza.xstudio.app.view.wizards.SelectDeviceController;
import com.pelviza.xstudio.app.view.wizards.WizardPageController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * </p>
 * Manages the navigation bar of the application.
 * 
 */
public class NavigationBarController implements EventHandler {

	// CONSTANTS.

	private static final String FXML_NAVIGATION_BAR_ENTRY = "/com/pelviza/xstudio/app/view/NavigationBarEntryLayout.fxml"; //$NON-NLS-1$
	private static final String FXML_WIZARD_PAGE = "/com/pelviza/xstudio/app/view/wizards/WizardPage.fxml"; //$NON-NLS-1$

	public static final String FXML_WIZARD_QUICK_SETUP = "/com/pelviza/xstudio/app/view/wizards/quicksetup/QuickSetupWizard.fxml"; //$NON-NLS-1$
	public static final String FXML_WIZARD_CONFIGURATION = "/com/pelviza/xstudio/app/view/wizards/configuration/ConfigurationWizard.fxml"; //$NON-NLS-1$
	public static final String FXML_WIZARD_NETWORK = "/com/pelviza/xstudio/app/view/wizards/network/NetworkWizard.fxml"; //$NON-NLS-1$
	public static final String FXML_WIZARD_DIAGNOSTICS = "/com/pelviza/xstudio/app/view/wizards/diagnostics/DiagnosticsWizard.fxml"; //$NON-NLS-1$
	public static final String FXML_WIZARD_DEVELOPMENT = "/com/pelviza/xstudio/app/view/wizards/development/DevelopmentWizard.fxml"; //$NON-NLS-1$
	public static final String FXML_WIZARD_REMOTEMENT_MANAGER = "/com/pelviza/xstudio/app/view/wizards/remotemanager/RemoteManagementWizard.fxml"; //$NON-NLS-1$
	public static final String FXML_WIZARD_UTILITIES = "/com/pelviza/xstudio/app/view/wizards/utilities/UtilitiesWizard.fxml"; //$NON-NLS-1$
	public static final String FXML_WIZARD_HELP = "/com/pelviza/xstudio/app/view/wizards/help/HelpWizard.fxml"; //$NON-NLS-1$

	private static final int SIZE_COLLAPSED = 60;
	private static final int SIZE_EXPANDED = 200;

	// VARIABLES.

	@FXML
	private Pane containerPane;
	@FXML
	private VBox entriesBox;
	@FXML
	private AnchorPane wizardPane;
	@FXML
	private StackPane wizardContainerPane;

	private BooleanProperty navigationPaneExpandedProperty = new SimpleBooleanProperty(false);
	private BooleanProperty animatingProperty = new SimpleBooleanProperty(false);

	private List<NavigationBarEntryController> entries = new ArrayList<>();

	// Flag to define if once the wizard is collapsed the navigation pane should
	// also be collapsed. This will be true if the wizard pane was expanded and
	// we pressed on 'Back to Home' or 'Workspace' buttons
	private boolean collapseNavigationPane = false;

	// The entry responsible of expanding/collapsing the navigation pane.
	private NavigationBarEntryController collapserEntry;

	private IEventBroker eventBroker;

	// INITIALIZATION.

	/**
	 * Initializes the controller class. This is automatically called after the
	 * FXML file has been loaded.
	 */
	@FXML
	public void initialize() {

		// Register the event handler for the navigation bar (wizards and dashboard
		// related).
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.subscribe("WIZARD_BACK", this); //$NON-NLS-1$
		eventBroker.subscribe("WIZARD_LOAD_PAGE", this); //$NON-NLS-1$
		eventBroker.subscribe("WIZARD_ROOT", this); //$NON-NLS-1$

		// By default the box width is the collapsed one.
		entriesBox.maxWidthProperty().set(SIZE_COLLAPSED);

		// Add a spacer element between the wizards buttons and the collapser.
		addEntry(null, null, NavigationBarEntryController.TYPE_SPACER, null);
		// Add a collapser element at the bottom.
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/expand.png"), XStudioAddon.getBundle().getString("general.collapse"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_COLLAPSER, null);
		// Add the needed default elements.
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/home.png"), XStudioAddon.getBundle().getString("general.home"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_HOME, null);
		// The spacer and collapser are added first. Home then goes to index 0, and each wizard is
		// inserted two places before the end. After home the box holds [home, spacer, collapser];
		// the first wizard goes to index 1 and the next to index 2. Wizards thus keep this call
		// order between home and the spacer.
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/quick_setup.png"), XStudioAddon.getBundle().getString("dashboard.quick_setup"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_WIZARD, FXML_WIZARD_QUICK_SETUP);
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/configuration.png"), XStudioAddon.getBundle().getString("dashboard.configuration"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_WIZARD, FXML_WIZARD_CONFIGURATION);
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/network.png"), XStudioAddon.getBundle().getString("dashboard.network"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_WIZARD, FXML_WIZARD_NETWORK);
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/diagnostics.png"), XStudioAddon.getBundle().getString("dashboard.diagnostics"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_WIZARD, FXML_WIZARD_DIAGNOSTICS);
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/development.png"), XStudioAddon.getBundle().getString("dashboard.development"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_WIZARD, FXML_WIZARD_DEVELOPMENT);
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/cloud.png"), XStudioAddon.getBundle().getString("dashboard.remote_management"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_WIZARD, FXML_WIZARD_REMOTEMENT_MANAGER);
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/utilities.png"), XStudioAddon.getBundle().getString("dashboard.utilities"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_WIZARD, FXML_WIZARD_UTILITIES);
		addEntry(ImagesBundle.getImage("resources/graphics/navigation/help.png"), XStudioAddon.getBundle().getString("dashboard.help"), //$NON-NLS-1$ //$NON-NLS-2$
				NavigationBarEntryController.TYPE_WIZARD, FXML_WIZARD_HELP);

		bindWizardPaneTranslationProperty();
	}

	/**
	 * Sets the parent node that contains the navigation bar and the wizard pane.
	 * 
	 * @param parentNode The navigation bar and the wizard pane parent node.
	 */
	public void setParentNode(Pane parentNode) {
		// The pane takes the width the bar leaves over, so it narrows as the bar expands.
		wizardPane.prefWidthProperty().bind(parentNode.widthProperty().subtract(entriesBox.widthProperty()));
		wizardPane.maxWidthProperty().bind(parentNode.widthProperty().subtract(entriesBox.widthProperty()));
		wizardPane.prefHeightProperty().bind(parentNode.heightProperty());

		// The expand timeline animates minWidth, which Region layout lets win over the max width
		// of 60 set in initialize. This is the value that actually sizes the bar.
		entriesBox.minWidthProperty().set(SIZE_COLLAPSED);
		entriesBox.prefHeightProperty().bind(parentNode.heightProperty());
	}

	// METHODS

	/**
	 * Configures and adds an entry for an element in the navigation bar.
	 *
	 * @param icon            The icon of the element to add.
	 * @param label           The text of the label of the element to add.
	 * @param entryType       Whether the entry is home, wizard, spacer or collapser.
	 *                        See constants
	 *                        {@link NavigationBarEntryController#TYPE_COLLAPSER},
	 *                        {@link NavigationBarEntryController#TYPE_HOME},
	 *                        {@link NavigationBarEntryController#TYPE_WIZARD} and
	 *                        {@link NavigationBarEntryController#TYPE_SPACER}.
	 * @param wizardResource: The FXML associated wizard resource.
	 */
	public void addEntry(Image icon, String label, int entryType, String wizardResource) {
		// Create the FXML loader using the entry layout resource file.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_NAVIGATION_BAR_ENTRY));
		loader.setResources(XStudioAddon.getBundle());
		Node entry;
		try {
			// Load the resource file.
			entry = (Node) loader.load();
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			return;
		}
		NavigationBarEntryController controller = loader.getController();
		controller.setIcon(icon);
		controller.setLabel(label);
		controller.setType(entryType);
		controller.setWizard(wizardResource);

		controller.getNode().maxWidthProperty().bind(entriesBox.widthProperty());
		controller.getNode().prefWidthProperty().bind(entriesBox.widthProperty());
		controller.getNode().minWidthProperty().bind(entriesBox.widthProperty());

		// Every entry is disabled while either animation runs, so a click cannot start a second
		// animation. For calls that arrive through events, setWizardPaneExpanded returns early on
		// the same flag.
		controller.getNode().disableProperty().bind(animatingProperty);

		if (entryType == NavigationBarEntryController.TYPE_SPACER) {
			// The spacer has a default cursor (pressing the mouse over it will not do
			// anything).
			entry.setCursor(Cursor.DEFAULT);
		} else if (entryType == NavigationBarEntryController.TYPE_COLLAPSER) {
			collapserEntry = controller;
		}

		// Add mouse click event listener to unselect other entries and set this one as
		// selected.
		entry.setOnMouseClicked(event -> {
			// Do not do anything if we are using a different button than the primary.
			if (event.getButton() != MouseButton.PRIMARY)
				return;

			// Do not do anything if the entry is a spacer.
			if (controller.getType() == NavigationBarEntryController.TYPE_SPACER)
				return;

			// The collapser is never marked selected, so it always lands in this branch. Clicking
			// the wizard entry that is already selected falls through to the else branch and
			// closes the wizard instead of reloading it.
			if (!controller.isSelected() && controller.getType() != NavigationBarEntryController.TYPE_HOME) {
				// If is not a home or is not the selected one, open the setup wizard
				if (controller.getType() == NavigationBarEntryController.TYPE_COLLAPSER) {
					setNavigationBarExpanded(!navigationPaneExpandedProperty.get());
				} else {
					// De-select the rest of the items
					deSelectEntries();

					controller.setSelected(true);
					loadWizard(controller.getWizard());
					if (!XStudioAddon.wizardExpandedProperty().get())
						setWizardPaneExpanded(true);
				}
			} else {
				// If it is home or the selected one, hide the setup wizard
				deSelectEntries();

				if (XStudioAddon.wizardExpandedProperty().get()) {
					// This is set before the collapse starts so that the wizard's finish handler
					// also collapses the bar. The flag is cleared there.
					collapseNavigationPane = true;
					XStudioAddon.addDeviceViewToWorkspace();
					setWizardPaneExpanded(false);
				} else if (navigationPaneExpandedProperty.get()) {
					setNavigationBarExpanded(false);
				}
				if (controller.getType() == NavigationBarEntryController.TYPE_HOME)
					// Set that the workspace is now shown.
					eventBroker.send("TOGGLE_WORKSPACE", null); //$NON-NLS-1$
			}
		});

		AppLogger.logInfo("Navigation element added to the navigation bar: " + controller.toString(), getClass()); //$NON-NLS-1$

		// Add the created element before the last two positions. Those are reserved
		// for the spacer and the collapser elements.
		if (entryType == NavigationBarEntryController.TYPE_HOME)
			entriesBox.getChildren().add(0, entry);
		else if (entryType == NavigationBarEntryController.TYPE_WIZARD && entriesBox.getChildren().size() > 1)
			entriesBox.getChildren().add(entriesBox.getChildren().size() - 2, entry);
		else
			entriesBox.getChildren().add(entry);

		// This list is in insertion order, not display order. WIZARD_LOAD_PAGE walks it and takes
		// the first entry whose wizard path matches.
		entries.add(controller);

		// Default state is collapsed (don't show labels).
		controller.hideLabel();
	}

	/**
	 * Expands the navigation bar.
	 */
	public void expandNavigationBar() {
		setNavigationBarExpanded(true);
	}

	/**
	 * Collapses the navigation bar.
	 */
	public void collapseNavigationBar() {
		setNavigationBarExpanded(false);
	}

	/**
	 * Closes the active wizard returning the app to the Home screen (or to the
	 * Workspace if it is being shown).
	 */
	@FXML
	public void closeWizard() {
		if (!XStudioAddon.wizardExpandedProperty().get())
			return;

		collapseNavigationPane = true;
		if (!XStudioAddon.getWorkspaceController().getTabsExpanded())
			XStudioAddon.addDeviceViewToWorkspace();
		setWizardPaneExpanded(false);
	}

	/**
	 * Sets the navigation bar expanded or collapsed transforming the width of the
	 * component.
	 * 
	 * @param expanded Whether to expand the navigation bar or not.
	 */
	private void setNavigationBarExpanded(boolean expanded) {

		// Cleared only in the timeline's finish handler. navigationPaneExpandedProperty is also
		// updated only there, so a toggle request reads the old state until the animation ends.
		animatingProperty.set(true);

		// This matches the 200 ms label fade in NavigationBarEntryController, so labels and width
		// change together.
		int milliseconds = 200;
		Duration animationDuration = Duration.millis(milliseconds);

		// Setup the timeline that will automatically open or close the
		// navigation bar.
		Timeline timeline = new Timeline(
				new KeyFrame(animationDuration, new KeyValue(entriesBox.minWidthProperty(),
						expanded ? SIZE_EXPANDED : SIZE_COLLAPSED, Interpolator.EASE_BOTH)));

		timeline.setOnFinished(event -> {

			navigationPaneExpandedProperty.set(expanded);
			if (collapserEntry != null)
				collapserEntry.setIcon(ImagesBundle.getImage(expanded ? "resources/graphics/navigation/collapse.png" //$NON-NLS-1$
						: "resources/graphics/navigation/expand.png")); //$NON-NLS-1$
			animatingProperty.set(false);
		});

		// Perform the timeline animation.
		timeline.play();

		// Show or hide the labels for all the navigation entries.
		for (NavigationBarEntryController entry : entries) {
			if (expanded)
				entry.showLabel();
			else
				entry.hideLabel();
		}
	}

	/**
	 * Unselects all the entries defined in the navigation bar.
	 */
	private void deSelectEntries() {
		for (NavigationBarEntryController entry : entries)
			entry.setSelected(false);
	}

	/**
	 * Sets the wizard pane expanded or collapsed on top of the navigation bar. A
	 * translate transition is used to show or hide the pane.
	 * 
	 * @param expanded Whether to expand the wizard pane or not.
	 */
	private void setWizardPaneExpanded(boolean expanded) {

		if (animatingProperty.get())
			return;

		// Do not perform the transition if there is no real change in the expanded
		// state.
		if ((XStudioAddon.wizardExpandedProperty().get() && expanded)
				|| (!XStudioAddon.wizardExpandedProperty().get() && !expanded)) {
			return;
		}

		animatingProperty.set(true);

		if (!expanded)
			deSelectEntries();

		Duration animationDuration = Duration.millis(350);
		// Setup the translate transition.
		TranslateTransition translateTransition = new TranslateTransition(animationDuration, wizardPane);
		// Expanded, the pane sits just right of the bar. Collapsed, it is shifted left by its own
		// width, so its right edge lines up with the bar's right edge and it is hidden behind the
		// bar. With a 60 wide bar and a 900 wide pane, the collapsed target is 60 - 900 = -840.
		translateTransition.toXProperty().bind(expanded ? entriesBox.widthProperty()
				: wizardPane.widthProperty().multiply(-1).add(entriesBox.widthProperty()));

		// Setup the fade transition.
		FadeTransition fadeTransition = new FadeTransition(animationDuration, wizardPane);
		fadeTransition.setToValue(expanded ? 1 : 0);

		// Unbind the translation property of the wizard pane before animating.
		unbindWizardPaneTranslationProperty();

		// Configure the parallel transition that will perform the above transitions in
		// parallel.
		ParallelTransition parallelTransaction = new ParallelTransition();
		parallelTransaction.getChildren().add(translateTransition);
		parallelTransaction.getChildren().add(fadeTransition);

		// Rebinding and flipping the expanded state happen in one handler, so the binding resolves
		// to the position the transition just reached. The expanded state only changes here, which
		// is why the no-change check above compares against the state from before the animation.
		parallelTransaction.setOnFinished(event -> {
			// Bind again the translation property.
			bindWizardPaneTranslationProperty();
			XStudioAddon.wizardExpandedProperty().set(expanded);

			// When the bar collapse is chained here, animatingProperty stays true and is cleared
			// by the bar's own timeline. Entries therefore stay disabled across both animations.
			if (collapseNavigationPane) {
				// collapseNavigationPane is true when the wizard has been closed, so the
				// navigation bar is collapsed as well once the wizard animation is done.
				setNavigationBarExpanded(false);
				collapseNavigationPane = false;
			} else {
				animatingProperty.set(false);
			}
		});
		// Perform the transitions in parallel.
		parallelTransaction.play();
	}

	/**
	 * Binds the translation property of the wizard pane depending on whether it's
	 * expanded or collapsed.
	 */
	private void bindWizardPaneTranslationProperty() {
		// These are the same two positions the transition targets. Keeping them as a binding lets
		// the pane follow the bar while the bar's width animates and when the parent resizes. It
		// must be unbound before a transition drives translateX, because JavaFX will not set a
		// bound property.
		wizardPane.translateXProperty()
				.bind(Bindings.when(XStudioAddon.wizardExpandedProperty()).then(entriesBox.widthProperty())
						.otherwise(wizardPane.widthProperty().multiply(-1).add(entriesBox.widthProperty())));
	}

	/**
	 * Unbinds the translation property of the wizard pane in order to be able to
	 * modify it programmatically.
	 */
	private void unbindWizardPaneTranslationProperty() {
		wizardPane.translateXProperty().unbind();
	}

	/**
	 * Loads a wizard.
	 * 
	 * @param wizardURL The wizard FXML URL.
	 */
	public void loadWizard(String wizardURL) {
		// Home, spacer and collapser entries carry no wizard resource and end here.
		if (wizardURL == null)
			return;

		// Create the resource URL.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(wizardURL));
		loader.setResources(XStudioAddon.getBundle());
		try {
			// Load the FXML file and clear the current content of the wizard.
			loader.load();
			// Cleared only after the new wizard has loaded, so a failed load keeps the current
			// pages.
			wizardContainerPane.getChildren().clear();

			// Show the first wizard page assigned to the wizard which is the one implements
			// the AbstractWizardPage class.
			AbstractWizardPage wizardController = loader.getController();
			// The root page is added without a fade. The WIZARD_LOADED event posted next carries
			// the container's scene bounds as computed at this point.
			loadPage(wizardController, true);

			// Send the event to say that the wizard has been loaded.
			eventBroker.post("WIZARD_LOADED", //$NON-NLS-1$
					wizardContainerPane.localToScene(wizardContainerPane.getBoundsInLocal()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a wizard page depending on the received content.
	 * 
	 * @param wizardPage The wizard page to load. Must implement
	 *                   {@link AbstractWizardPage}.
	 * @param root       Whether the wizard page is the root one.
	 */
	private void loadPage(AbstractWizardPage wizardPage, boolean root) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_WIZARD_PAGE));
		loader.setResources(XStudioAddon.getBundle());
		try {
			Parent page = loader.load();
			// A non-root page starts transparent and is faded to 1 once stacked. The last child of
			// the container is the page shown on top.
			page.setOpacity(1);
			page.setVisible(true);
			if (!root)
				page.setOpacity(0);

			WizardPageController wizardPageCtrl = loader.getController();
			wizardPageCtrl.setImage(wizardPage.getImage());
			wizardPageCtrl.setTitle(wizardPage.getTitle());
			wizardPageCtrl.setDescription(wizardPage.getDescription());
			wizardPageCtrl.setInstructions(wizardPage.getInstructions());
			wizardPageCtrl.setContent(wizardPage.getContent());

			wizardPage.setPopupController(wizardPageCtrl);

			wizardPageCtrl.setRoot(root);

			wizardContainerPane.getChildren().add(page);
			// If this page is not the root one, perform a fade transition to present it.
			if (!root)
				fadeTransition(page, 1, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs a fade transition on the given node.
	 * 
	 * @param node          The node to transition.
	 * @param finalOpacity  The final opacity of the node.
	 * @param finishHandler The finish handler for the on finished action.
	 */
	private void fadeTransition(Node node, double finalOpacity, javafx.event.EventHandler<ActionEvent> finishHandler) {
		FadeTransition fadeTransition = new FadeTransition();
		fadeTransition.setNode(node);
		fadeTransition.setDuration(Duration.millis(200));
		fadeTransition.setToValue(finalOpacity);
		if (finishHandler != null)
			fadeTransition.setOnFinished(finishHandler);
		fadeTransition.play();
	}

	// OVERRIDE.

	/**
	 * Handles the received event.
	 * 
	 * @param event the received event to handle.
	 */
	@Override
	public void handleEvent(Event event) {

		switch (event.getTopic()) {

		case "WIZARD_LOAD_PAGE": //$NON-NLS-1$
			String appID = (String) event.getProperty("WIZARD_URL"); //$NON-NLS-1$
			String page = (String) event.getProperty("PAGE_URL"); //$NON-NLS-1$
			String capabilitiesList = (String) event.getProperty("APP_CAPABILITY"); //$NON-NLS-1$

			// With neither URL set, the event data must already be an AbstractWizardPage instance.
			// It is shown as a new page on top.
			if ((appID == null) && (page == null)) {
				AbstractWizardPage wizardPage = (AbstractWizardPage) event.getProperty(IEventBroker.DATA);
				loadPage(wizardPage, false);
				return;
			}

			// The WIZARD_URL value must equal the resource of an entry, i.e. one of the
			// FXML_WIZARD_* paths; any other value is ignored. When PAGE_URL is also given, that
			// page is stacked on the freshly loaded wizard.
			if (appID != null) {
				NavigationBarEntryController entry = null;

				for (NavigationBarEntryController controller : entries) {
					if (appID.equals(controller.getWizard())) {
						entry = controller;
						break;
					}
				}
				if (entry != null) {
					deSelectEntries();
					entry.setSelected(true);
					loadWizard(entry.getWizard());
					if (!XStudioAddon.wizardExpandedProperty().get())
						setWizardPaneExpanded(true);
				}
			}

			if (page != null) {
				// Create the resource URL.
				FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(page));
				fxmlLoader.setResources(XStudioAddon.getBundle());
				try {
					// Load the FXML file of the page.
					fxmlLoader.load();
					AbstractWizardPage wizardPage = fxmlLoader.getController();

					if (capabilitiesList != null && wizardPage instanceof SelectDeviceController) {
						try {
							// Add the device view to the page.
							((SelectDeviceController) wizardPage).addDeviceView();
							// Devices can be only selected for the capabilities defined (if any).
							List<AppCapability> deviceCapabilities = new ArrayList<AppCapability>();
							// The list holds comma-separated integer ids, e.g. "3,7". Ids with no
							// AppCapability are dropped. A non-integer such as " 7" stops the
							// capability setup, but the page is still shown below.
							for (String capability : capabilitiesList.split(",")) { //$NON-NLS-1$
								AppCapability appCapability = AppCapability.getAppCapability(Integer.parseInt(capability));
								if (appCapability != null)
									deviceCapabilities.add(appCapability);
							}
							// If no known capability remains, the page keeps its default selection
							// type.
							if (!deviceCapabilities.isEmpty()) {
								((SelectDeviceController) wizardPage).setSelectionType(
										new CapabilitiesConditionalExecutor<DigiDevice>(deviceCapabilities,
												(DigiDevice device) -> {
													// A device is selectable if it supports any listed
													// capability. The action opens the tab of the first
													// listed capability it supports, in list order.
													if (device == null)
														return false;
													return deviceCapabilities.stream().anyMatch(c -> device.isAppCapable(c)) ? true
															: false;
												}, (DigiDevice device) -> {
													AppCapability appCap = deviceCapabilities.stream().filter(c -> device.isAppCapable(c))
															.findFirst().orElse(null);
													if (appCap != null)
														WorkspaceManager.openDeviceTab(device, appCap, false);
												}));
							}
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					}

					loadPage(wizardPage, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case "WIZARD_BACK": //$NON-NLS-1$
			// Dismiss the last page on top.
			goBack();
			break;
		case "WIZARD_ROOT": //$NON-NLS-1$
			// Show the root page or the devices panel.
			goRoot();
			break;
		default:
			break;
		}
	}

	/**
	 * Performs the necessary actions to show the previous wizard page (the one
	 * below the current one we are in).
	 */
	private void goBack() {
		int pageSize = wizardContainerPane.getChildren().size();
		// The top page is removed only after its fade out. Removing the last page also closes the
		// wizard.
		if (pageSize > 0) {
			// Perform a 'fade out' transition showing the page below.
			Node topPage = wizardContainerPane.getChildren().get(pageSize - 1);
			fadeTransition(topPage, 0,
					(ActionEvent event) -> wizardContainerPane.getChildren().remove(topPage));
			if (pageSize == 1)
				goRoot();
		}
	}

	/**
	 * Performs the necessary actions to show the root wizard page. If the device
	 * panel is being shown, we will close that panel and show the devices panel
	 * instead.
	 */
	private void goRoot() {
		if (XStudioAddon.wizardExpandedProperty().get() && !animatingProperty.get())
			collapseNavigationPane = true;
		// The bar collapses as well once the wizard closes. The device view is added only while
		// the workspace tabs are not expanded.
		if (!XStudioAddon.getWorkspaceController().getTabsExpanded())
			XStudioAddon.addDeviceViewToWorkspace();
		setWizardPaneExpanded(false);
	}
}
