package com.pelviza.xstudio.app.view.quicksetup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.models.metaprofile.QSPostAction;
import com.pelviza.xstudio.app.models.metaprofile.QSRole;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractPageController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;

public class QuickSetupController extends AbstractPageController {

	// Constants.

	private static final String FXML_DEVICE_SELECTION = "/com/pelviza/xstudio/app/view/quicksetup/QSDeviceSelection.fxml";
	private static final String FXML_CONFIGURATIONS = "/com/pelviza/xstudio/app/view/quicksetup/QSConfigurations.fxml";
	private static final String FXML_SUMMARY = "/com/pelviza/xstudio/app/view/quicksetup/QSSummary.fxml";
	private static final String FXML_FLASH = "/com/pelviza/xstudio/app/view/quicksetup/QSFlash.fxml";
	private static final String FXML_RESULT = "/com/pelviza/xstudio/app/view/quicksetup/QSResult.fxml";

	private static final int STEPS_RADIUS = 20;

	private static final String STYLE_STEP = "step";
	private static final String STYLE_CURRENT_STEP = "current-step";
	private static final String STYLE_STEP_NUMBER = "step-number";
	private static final String STYLE_STEP_TITLE = "step-title";
	private static final String STYLE_LINE = "line";
	private static final String STYLE_LAST_LINE = "last-line";
	private static final String STYLE_START_BUTTON = "qs-start-button";
	private static final String STYLE_RETRY_BUTTON = "qs-retry-button";
	private static final String STYLE_CLOSE_BUTTON = "qs-close-button";
	private static final String STYLE_EVALUATE_BUTTON = "qs-evaluate-button";
	private static final String STYLE_ADD_BUTTON = "qs-add-button";
	private static final String STYLE_EVALUATE_PROGRESS = "qs-evaluate-progress";

	// Variables.

	@FXML private BorderPane borderPane;
	@FXML private HBox stepsBox;
	@FXML private StackPane contentPane;
	@FXML private Label infoLabel;
	@FXML private Button backButton;
	@FXML private Button nextButton;

	private QSMetaProfile metaProfile;
	private IEventBroker eventBroker;
	private GridPane stepsGrid;
	private List<Circle> stepCircles;
	private int currentStep = 1;
	private boolean loadStepReached = false;
	private boolean loadStepFinished = false;

	/**
	 * Initializes the controller after the FXML has been loaded.
	 */
	@FXML
	private void initialize() {
		eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// The wizard starts on step 1, so there is nothing to go back to.
		backButton.setDisable(true);
	}

	/**
	 * Handles the action event on back button press.
	 */
	@FXML
	private void handleBackButtonPressed() {
		// The button's role is taken from its style class rather than its text. The last child of
		// the content pane is the step on show.
		if (backButton.getStyleClass().contains(STYLE_RETRY_BUTTON)) {
			QSAbstractStepController resultStepController = (QSAbstractStepController) ((List<Object>) contentPane.getChildren()
					.get(contentPane.getChildren().size() - 1).getUserData()).get(1);
			resultStepController.retry();
		} else if (backButton.getStyleClass().contains(STYLE_ADD_BUTTON)) {
			addMoreDevices();
		} else
			previousStep();
	}

	/**
	 * Handles the action event on next button press.
	 */
	@FXML
	private void handleNextButtonPressed() {
		// The start style is not checked here, so Start acts like Next.
		if (nextButton.getStyleClass().contains(STYLE_CLOSE_BUTTON))
			eventBroker.post("REMOVE_TAB", tabController.getParentTab());
		else if (nextButton.getStyleClass().contains(STYLE_EVALUATE_BUTTON))
			runPostActions();
		else {
			QSAbstractStepController deviceSelectionController = (QSAbstractStepController) ((List<Object>) contentPane.getChildren()
					.get(contentPane.getChildren().size() - 1).getUserData()).get(1);
			// The step on show can block navigation, for example until its input is complete.
			if (deviceSelectionController.canGoNext())
				nextStep();
		}
	}

	/**
	 * Sets the given meta profile and initializes the controller.
	 *
	 * @param metaProfile The meta profile to set.
	 *
	 * @see QSAbstractStepController#setMetaProfile(QSMetaProfile)
	 */
	public void setMetaProfile(QSMetaProfile metaProfile) {
		this.metaProfile = metaProfile;
		// The steps bar depends on whether the profile has configurations, so it must be built
		// after the profile is stored.
		initializeSteps();
		loadDeviceSelection(false);
	}

	/**
	 * Returns whether the meta profile has been set for this controller.
	 *
	 * @return {@code true} if meta profile has been already set, {@code false} otherwise.
	 */
	public boolean hasMetaProfile() {
		return metaProfile != null ? true : false;
	}

	/**
	 * Initializes all steps.
	 */
	private void initializeSteps() {
		stepsGrid = new GridPane();
		RowConstraints stepRowConstraints = new RowConstraints();
		RowConstraints titleRowConstraints = new RowConstraints();
		stepsGrid.getRowConstraints().addAll(stepRowConstraints, titleRowConstraints);
		stepsBox.getChildren().add(stepsGrid);

		int stepNumber = 1;
		stepCircles = new ArrayList<>();
		// Create step 'Selection'.
		createCircle(stepNumber, XStudioAddon.getBundle().getString("qs.step_selection"), true);
		createLine(false);
		stepNumber++;
		// Create step 'Configurations' (optionally).
		if (metaProfile.hasConfigurations()) {
			createCircle(stepNumber, XStudioAddon.getBundle().getString("qs.step_configuration"), false);
			createLine(false);
			stepNumber++;
		}
		// Create step 'Summary'.
		createCircle(stepNumber, XStudioAddon.getBundle().getString("qs.step_summary"), false);
		// Only the line leading into the final Setup step gets the last-line style. The bar has 4
		// circles with configurations and 3 without.
		createLine(true);
		stepNumber++;
		// Create step 'Setup'.
		createCircle(stepNumber, XStudioAddon.getBundle().getString("qs.step_setup"), false);
	}

	/**
	 * Creates a circle with the given step number and title.
	 *
	 * @param stepNumber Step number.
	 * @param stepTitle The title of the step.
	 * @param current {@code true} if it is the current step, {@code false} otherwise.
	 */
	private void createCircle(int stepNumber, String stepTitle, boolean current) {
		// Create Circle & number.
		Circle stepCircle = new Circle(STEPS_RADIUS);
		stepCircle.getStyleClass().add(STYLE_STEP);
		if (current)
			stepCircle.getStyleClass().add(STYLE_CURRENT_STEP);
		stepCircles.add(stepCircle);
		Label stepNumberLabel = new Label(String.valueOf(stepNumber));
		stepNumberLabel.getStyleClass().add(STYLE_STEP_NUMBER);
		StackPane stackPane = new StackPane(stepCircle, stepNumberLabel);
		// Create Label.
		Label stepLabel = new Label(stepTitle);
		stepLabel.getStyleClass().add(STYLE_STEP_TITLE);
		// Column constraints.
		ColumnConstraints leftConstraint = new ColumnConstraints(25);
		ColumnConstraints centerConstraint = new ColumnConstraints();
		ColumnConstraints rightConstraint = new ColumnConstraints(25);
		stepsGrid.getColumnConstraints().addAll(leftConstraint, centerConstraint, rightConstraint);
		// The circle sits in the middle of its three new columns. For the first circle the grid
		// then has columns 0 to 2, so the circle goes in column 1 and its title spans columns 0 to
		// 2.
		int columnIndex = stepsGrid.getColumnConstraints().size() - 2;
		stepsGrid.add(stackPane, columnIndex, 0);
		stepsGrid.add(stepLabel, columnIndex - 1, 1, 3, 1);
		GridPane.setHalignment(stepLabel, HPos.CENTER);
	}

	/**
	 * Creates a new line for the steps process.
	 *
	 * @param last {@code true} if it is the last step of the process, {@code false} otherwise.
	 */
	private void createLine(boolean last) {
		Line line = new Line();
		line.setEndX(50);
		line.getStyleClass().add(last ? STYLE_LAST_LINE : STYLE_LINE);
		ColumnConstraints colConstraint = new ColumnConstraints();
		stepsGrid.getColumnConstraints().add(colConstraint);
		// The line starts in the previous circle's right 25-wide column and spans three columns.
		// After the first circle it covers columns 2, 3 and 4, and column 4 becomes the left
		// 25-wide column of the next circle. The end X of 50 matches the two 25-wide padding
		// columns it crosses.
		stepsGrid.add(line, stepsGrid.getColumnConstraints().size() - 2, 0, 3, 1);
	}

	/**
	 * Enables the next button.
	 */
	void enableNextButton() {
		nextButton.setDisable(false);
	}

	/**
	 * Disables the next button.
	 */
	void disableNextButton() {
		nextButton.setDisable(true);
	}

	/**
	 * Shows the next button.
	 */
	void showNextButton() {
		nextButton.setText(XStudioAddon.getBundle().getString("general.next"));
		// Removing the special styles returns the button to plain Next behaviour in the handler.
		// The show methods below add a style without removing others, so this must be called
		// first.
		nextButton.getStyleClass().removeAll(STYLE_START_BUTTON, STYLE_CLOSE_BUTTON, STYLE_EVALUATE_BUTTON);
		nextButton.setVisible(true);
	}

	/**
	 * Shows the back button.
	 */
	void showBackButton() {
		backButton.setText(XStudioAddon.getBundle().getString("general.back"));
		// Removing these styles makes Back navigate again instead of retrying or adding devices.
		backButton.getStyleClass().removeAll(STYLE_RETRY_BUTTON, STYLE_ADD_BUTTON);
		backButton.setVisible(true);
	}

	/**
	 * Shows the start button.
	 */
	void showStartButton() {
		nextButton.setText(XStudioAddon.getBundle().getString("general.start"));
		nextButton.getStyleClass().add(STYLE_START_BUTTON);
		nextButton.setVisible(true);
	}

	/**
	 * Shows the close button.
	 */
	void showCloseButton() {
		nextButton.setText(XStudioAddon.getBundle().getString("general.close"));
		nextButton.getStyleClass().add(STYLE_CLOSE_BUTTON);
		nextButton.setVisible(true);
	}

	/**
	 * Shows the retry button.
	 */
	void showRetryButton() {
		backButton.setText(XStudioAddon.getBundle().getString("general.retry"));
		backButton.getStyleClass().add(STYLE_RETRY_BUTTON);
		backButton.setVisible(true);
		// A failed flash counts as finished, so the tab can then be closed.
		loadStepFinished = true;
	}

	/**
	 * Shows the evaluate button.
	 */
	void showEvaluateButton() {
		nextButton.setText(XStudioAddon.getBundle().getString("qs.result.evaluate_setup"));
		nextButton.getStyleClass().add(STYLE_EVALUATE_BUTTON);
		nextButton.setVisible(true);
	}

	/**
	 * Shows the add more devices button.
	 */
	void showAddButton() {
		backButton.setText(XStudioAddon.getBundle().getString("qs.result.add_devices"));
		backButton.getStyleClass().add(STYLE_ADD_BUTTON);
		backButton.setVisible(true);
	}

	/**
	 * Hides both buttons.
	 */
	void hideButtons() {
		backButton.setVisible(false);
		nextButton.setVisible(false);
	}

	/**
	 * Navigates to previous step and updates the UI to mark the current step.
	 */
	private void previousStep() {
		// The step to load is chosen from the number before it is decremented. Back is disabled
		// when returning to step 1.
		backButton.setDisable(currentStep == 2);
		if (currentStep == 2)
			loadDeviceSelection(true);
		else if (currentStep == 3)
			loadConfigurations(true);
		else if (currentStep == 4)
			loadSummary(true);
		currentStep--;
		stepCircles.get(currentStep).getStyleClass().remove(STYLE_CURRENT_STEP);
		stepCircles.get(currentStep - 1).getStyleClass().add(STYLE_CURRENT_STEP);
	}

	/**
	 * Navigates to next step and updates the UI to mark the current step.
	 */
	void nextStep() {
		backButton.setDisable(currentStep == 0);
		// currentStep is 1-based, and its circle is at index currentStep - 1. The guard skips the
		// highlight when leaving the last circle for the result, which has no circle.
		if (currentStep < stepCircles.size()) {
			stepCircles.get(currentStep - 1).getStyleClass().remove(STYLE_CURRENT_STEP);
			stepCircles.get(currentStep).getStyleClass().add(STYLE_CURRENT_STEP);
		}
		// Without a configurations step, every later step number is one lower. For example,
		// Summary is step 3 with configurations and step 2 without.
		boolean configurations = metaProfile.hasConfigurations();
		if (currentStep == 1 && configurations)
			loadConfigurations(true);
		else if ((currentStep == 2 && configurations) || (currentStep == 1 && !configurations))
			loadSummary(true);
		else if ((currentStep == 3 && configurations) || (currentStep == 2 && !configurations))
			loadFlash(true);
		else if ((currentStep == 4 && configurations) || (currentStep == 3 && !configurations)) {
			// The steps bar stays hidden on the result until setResult shows it again with the
			// result graphic.
			stepsBox.setVisible(false);
			loadResult(true);
		}
		currentStep++;
	}

	/**
	 * Loads the step of device selection.
	 *
	 * @param animate If {@code true} new content will appear with the fade animation.
	 */
	private void loadDeviceSelection(boolean animate) {
		loadStep(FXML_DEVICE_SELECTION, animate);
	}

	/**
	 * Loads the step of configurations.
	 *
	 * @param animate If {@code true} new content will appear with the fade animation.
	 */
	private void loadConfigurations(boolean animate) {
		loadStep(FXML_CONFIGURATIONS, animate);
	}

	/**
	 * Loads the step of summary.
	 *
	 * @param animate If {@code true} new content will appear with the fade animation.
	 */
	private void loadSummary(boolean animate) {
		loadStep(FXML_SUMMARY, animate);
	}

	/**
	 * Loads the step of flash.
	 *
	 * @param animate If {@code true} new content will appear with the fade animation.
	 */
	private void loadFlash(boolean animate) {
		// From here on, closing the tab is refused until the flash finishes.
		loadStepReached = true;
		loadStep(FXML_FLASH, animate);
	}

	/**
	 * Loads the step of result.
	 *
	 * @param animate If {@code true} new content will appear with the fade animation.
	 */
	private void loadResult(boolean animate) {
		// Reaching the result marks the flash as finished for the close checks.
		loadStepFinished = true;
		loadStep(FXML_RESULT, animate);
	}

	/**
	 * Loads the step given as parameter.
	 *
	 * @param fxmlLocation The FXML location.
	 * @param animate If {@code true} new content will appear with the fade animation.
	 */
	private void loadStep(String fxmlLocation, boolean animate) {
		if (!contentPane.getChildren().isEmpty()) {
			// Every step node carries user data of the form [FXML location, step controller], and
			// the last child of the content pane is the step on show. Steps are reused, so the
			// outgoing step must get onDisappearing before another one is brought to the front.
			QSAbstractStepController deviceSelectionController = (QSAbstractStepController) ((List<Object>) contentPane.getChildren()
					.get(contentPane.getChildren().size() - 1).getUserData()).get(1);
			deviceSelectionController.onDisappearing();
		}

		AtomicReference<Node> content = new AtomicReference<>();
		// Get the already created step.
		for (Node child: contentPane.getChildren()) {
			// A step is matched by its FXML location, so each FXML file is loaded at most once per
			// content pane. Going back and forth reuses the same node and controller.
			if (child.getUserData() != null && fxmlLocation.equals(((List<Object>) child.getUserData()).get(0))) {
				content.set(child);
				break;
			}
		}

		if (content.get() != null) {
			// Step has been already created. Just do the fade in animation and call the onAppearing() method.
			content.get().setOpacity(0);
			// Moving the node to the front also makes it the last child, which the button handlers
			// read as the current step.
			content.get().toFront();

			QSAbstractStepController stepController = (QSAbstractStepController) ((List<Object>) content.get().getUserData()).get(1);
			stepController.onAppearing();

			// A reused step always fades in, whatever the animate flag says.
			FadeTransition ft = new FadeTransition(Duration.millis(200), content.get());
			ft.setToValue(1.0);
			ft.play();
		} else {
			// Step is not created, create it, set its parent, meta profile and do the fade in animation.
			try {
				// Load the step and set this controller as its parent.
				FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlLocation));
				loader.setResources(XStudioAddon.getBundle());
				content.set(loader.load());
				if (animate)
					content.get().setOpacity(0);
				QSAbstractStepController stepController = loader.getController();
				content.get().setUserData(Arrays.asList(fxmlLocation, stepController));
				// The parent and the meta profile must be set before onAppearing, which may call
				// back into this controller.
				stepController.setParent(this);
				stepController.setMetaProfile(metaProfile);
				stepController.onAppearing();
				// Add step to the main panel.
				contentPane.getChildren().add(content.get());

				if (animate) {
					FadeTransition ft = new FadeTransition(Duration.millis(200), content.get());
					ft.setToValue(1.0);
					ft.play();
				}
			} catch (IOException e) {
				// On a load failure nothing is added, but the previous step has already received
				// onDisappearing.
				AppLogger.logError(e.getMessage(), e, getClass());
			}
		}
	}

	/**
	 * Executes meta profile's post actions.
	 */
	private void runPostActions() {
		Node buttonContent = nextButton.getGraphic();
		nextButton.setDisable(true);
		nextButton.setText(null);
		// A progress value of -1 makes the indicator indeterminate.
		ProgressIndicator indicator = new ProgressIndicator(-1.0);
		indicator.getStyleClass().add(STYLE_EVALUATE_PROGRESS);
		indicator.setPrefSize(24, 24);
		nextButton.setGraphic(indicator);
		backButton.setDisable(true);

		// The post actions run off the FX thread so the UI keeps responding. For each post action,
		// every compatible current device of every role is handled in turn.
		new Thread(() -> {
			for (QSPostAction postAction: metaProfile.getPostActions()) {
				for (QSRole role: metaProfile.getRoles()) {
					for (DigiDevice device: role.getCurrentDevices()) {
						if (!postAction.isDeviceCompatible(device))
							continue;
						switch (postAction.getType()) {
						case RESET:
							try {
								device.reset();
							} catch (Exception e) {
								// A failed reset is printed, and the remaining devices are still
								// processed.
								e.printStackTrace();
							}
							break;
						case OPEN_CONSOLE:
							WorkspaceManager.openDeviceTab(device, AppCapability.CONSOLE, true);
							break;
						default:
							break;
						}
					}
				}
			}
			// The button changes go back to the FX thread. The original graphic saved above is
			// restored in place of the progress indicator.
			Platform.runLater(() -> {
				nextButton.setGraphic(buttonContent);
				showEvaluateButton();
				nextButton.setDisable(false);
				backButton.setDisable(false);
			});
		}).start();
	}

	/**
	 * Restart the wizard adding more devices to configure.
	 */
	private void addMoreDevices() {
		// Increment the indexes.
		metaProfile.incrementIndexes();
		// Reset the current devices.
		metaProfile.resetCurrentDevices();
		// These calls strip the retry, add and evaluate styles, so the buttons go back to plain
		// navigation.
		showBackButton();
		showNextButton();
		// The steps bar is cleared and rebuilt because setResult may have replaced it with the
		// result graphic. The cached step nodes stay in the content pane and are reused.
		currentStep = 1;
		// Remove all steps.
		stepsBox.getChildren().clear();
		// Initialize the steps.
		initializeSteps();
		// Load the device selection transition.
		loadDeviceSelection(true);
		// The flags are cleared again, so a closed tab now prompts the user first.
		loadStepReached = false;
		loadStepFinished = false;
		// Disable back button.
		backButton.setDisable(true);
	}

	/**
	 * Shows a message on the label on bottom.
	 *
	 * @param message The message to be displayed.
	 * @param type Type of information message.
	 */
	void showStatusMessage(String message, TabPopupType type) {
		infoLabel.setVisible(true);
		infoLabel.setText(message);

		// A null type keeps any graphic set by an earlier call.
		if (type != null) {
			ImageView graphic = new ImageView(ImagesBundle.getImage(type.getImagePath()));
			graphic.setPreserveRatio(true);
			graphic.setFitWidth(24);
			infoLabel.setGraphic(graphic);
		}
	}

	/**
	 * Shows the status message. This method should only be used if calling the
	 * {@code showStatusMessage(String, TabPopupType)} method.
	 *
	 * @see QuickSetupController#showStatusMessage(String, TabPopupType)
	 */
	void showStatusMessage() {
		infoLabel.setVisible(true);
	}

	/**
	 * Hides the status message at bottom.
	 */
	void hideStatusMessage() {
		infoLabel.setVisible(false);
	}

	/**
	 * Sets the given node as the result graphics.
	 *
	 * @param node The node to set.
	 */
	void setResult(Node node) {
		stepsBox.getChildren().clear();
		stepsBox.getChildren().add(node);
		stepsBox.setVisible(true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#canClose()
	 */
	@Override
	public boolean canClose() {
		// The tab closes without asking only after the flash step was reached and then finished,
		// either with a result or with a retry offer.
		if (loadStepReached && loadStepFinished) {
			resetMetaProfile();
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#showCloseMessage()
	 */
	@Override
	public boolean showCloseMessage() {

		// While flashing is under way the tab cannot be closed, and only an information popup is
		// shown.
		if (loadStepReached && !loadStepFinished) {
			TabPopup.openInformation(XStudioAddon.getBundle().getString("close_tab.title"),
					XStudioAddon.getBundle().getString("close_tab.description.quick_setup.info"), tabController);
			return false;
		}

		TabPopupButtonType result = TabPopup.openQuestion(XStudioAddon.getBundle().getString("close_tab.title"),
				XStudioAddon.getBundle().getString("close_tab.description.quick_setup.question"), tabController);
		if (result.equals(TabPopupButtonType.YES)) {
			resetMetaProfile();
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#canShareDeviceConnection()
	 */
	@Override
	public boolean canShareDeviceConnection() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#canCloseDeviceConnection()
	 */
	@Override
	public boolean canCloseDeviceConnection() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#stopDeviceProcess(java.lang.String)
	 */
	@Override
	public boolean stopDeviceProcess(String mac) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.AbstractPageController#getAppCapability()
	 */
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.QUICK_SETUP;
	}

	/**
	 * The profile is only reset when a tab controller and a profile are both present.
	 */
	private void resetMetaProfile() {
		// Reset the configuration of the meta profile.
		if (tabController != null && metaProfile != null)
			metaProfile.resetMetaProfile();
	}
}
