package com.pelviza.xstudio.app.view.quicksetup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.ProgrammingStatus;
import com.pelviza.xstudio.app.models.QSProgrammingTask;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.models.metaprofile.QSRole;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Controller class for the quick setup flash step.
 * 
 * <p>This controller displays the list of devices that need to be flashed and shows the result 
 * of that process per device.</p>
 */
public class QSFlashController extends QSAbstractStepController {
	
	// Constants.
	private static final int COLUMN_WIDTH_ADDRESS = 14;
	private static final int COLUMN_WIDTH_NAME = 12;
	private static final int COLUMN_WIDTH_ROLE = 12;
	private static final int COLUMN_WIDTH_ELAPSED = 8;
	private static final int COLUMN_WIDTH_STATUS = 12;
	private static final int COLUMN_WIDTH_PROGRESS = 18;
	private static final int COLUMN_WIDTH_DETAILS = 24;
	
	/**
	 * This is the pause before advancing when every row succeeded. It runs on the waiter thread,
	 * so the UI stays responsive.
	 */
	private static final int TIME_BEFORE_COMPLETE_MS = 5000;
	
	/**
	 * These style classes are toggled on the progress bar according to the suffix of the progress
	 * value.
	 */
	private static final String STYLE_PROGRESS_BAR_ERROR = "qs-progress-bar-error";
	private static final String STYLE_PROGRESS_BAR_ACTION = "qs-progress-bar-action";
	
	// FXML variables.
	@FXML private Label titleLabel;
	@FXML private TableView<QSProgrammingTask> tableView;
	@FXML private TableColumn<QSProgrammingTask, String> addressColumn;
	@FXML private TableColumn<QSProgrammingTask, String> nameColumn;
	@FXML private TableColumn<QSProgrammingTask, String> roleColumn;
	@FXML private TableColumn<QSProgrammingTask, String> elapsedColumn;
	@FXML private TableColumn<QSProgrammingTask, ProgrammingStatus> statusColumn;
	@FXML private TableColumn<QSProgrammingTask, String> progressColumn;
	@FXML private TableColumn<QSProgrammingTask, String> detailsColumn;
	
	// Variables.
	private IEventBroker eventBroker;
	
	
	/**
	 * Initializes the controller components.
	 */
	@FXML
	private void initialize() {
		// Get shared objects.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		
		// Configure columns display.
		addressColumn.maxWidthProperty().bind(tableView.widthProperty().multiply(COLUMN_WIDTH_ADDRESS / 100.0));
		nameColumn.maxWidthProperty().bind(tableView.widthProperty().multiply(COLUMN_WIDTH_NAME / 100.0));
		roleColumn.maxWidthProperty().bind(tableView.widthProperty().multiply(COLUMN_WIDTH_ROLE / 100.0));
		elapsedColumn.maxWidthProperty().bind(tableView.widthProperty().multiply(COLUMN_WIDTH_ELAPSED / 100.0));
		statusColumn.maxWidthProperty().bind(tableView.widthProperty().multiply(COLUMN_WIDTH_STATUS / 100.0));
		progressColumn.maxWidthProperty().bind(tableView.widthProperty().multiply(COLUMN_WIDTH_PROGRESS / 100.0));
		detailsColumn.maxWidthProperty().bind(tableView.widthProperty().multiply(COLUMN_WIDTH_DETAILS / 100.0));
		
		// Assign cell values to each column.
		addressColumn.setCellValueFactory(feature -> feature.getValue().addressProperty());
		nameColumn.setCellValueFactory(feature -> feature.getValue().deviceIdProperty());
		roleColumn.setCellValueFactory(feature -> feature.getValue().roleProperty());
		elapsedColumn.setCellValueFactory(feature -> feature.getValue().elapsedProperty());
		statusColumn.setCellValueFactory(feature -> feature.getValue().statusProperty());
		progressColumn.setCellValueFactory(feature -> feature.getValue().progressProperty());
		detailsColumn.setCellValueFactory(feature -> feature.getValue().detailsProperty());
		
		// Hide unnecessary columns.
		nameColumn.setVisible(false);
		
		// Configure the status, progress and details columns.
		configureStatusColumnDisplay();
		configureProgressColumnDisplay();
		configureDetailsColumnDisplay();
		
		// Remove the selection model so there is no row selection.
		tableView.setSelectionModel(null);
		
		// Initialize table view.
		tableView.setItems(FXCollections.observableArrayList());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#setMetaProfile(com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile)
	 */
	@Override
	protected void setMetaProfile(QSMetaProfile profile) {
		super.setMetaProfile(profile);
		
		// Update label text.
		titleLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("qs.flash.title"), 
				profile.getTitle()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#onAppearing()
	 */
	@Override
	protected void onAppearing() {
		super.onAppearing();
		
		// Hide the buttons.
		if (parentController != null) {
			parentController.hideButtons();
		}
		
		// Get the devices to flash, create the programming tasks and start the process.
		tableView.getItems().clear();
		// One task is created per device per role, so a device listed under two roles gets two
		// rows.
		for (QSRole role : metaProfile.getRoles()) {
			for (DigiDevice dev : role.getCurrentDevices()) 
				tableView.getItems().add(new QSProgrammingTask(dev, role, parentController.getTabController()));
		}
		startProgramming(tableView.getItems());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#canGoNext()
	 */
	@Override
	protected boolean canGoNext() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#initHelp()
	 */
	@Override
	protected void initHelp() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#retry()
	 */
	@Override
	protected void retry() {
		// Enable navigation buttons and hide all the action buttons.
		parentController.showNextButton();
		parentController.showBackButton();
		parentController.hideButtons();
		
		// Determine the list of devices with errors.
		List<QSProgrammingTask> devices = new ArrayList<>();
		for (QSProgrammingTask task : tableView.getItems()) {
			// Only ERROR rows are retried. checkResult still examines every row, so any other
			// non-SUCCESS status keeps the step from completing.
			if (task.statusProperty().get() == ProgrammingStatus.ERROR)
				devices.add(task);
		}
		
		// Start the flashing process again with the devices that had an error.
		startProgramming(devices);
	}
	
	/**
	 * Starts the programming of all the given programming tasks.
	 * 
	 * @param programmingTasks The list of tasks to start processing.
	 */
	private void startProgramming(List<QSProgrammingTask> programmingTasks) {
		// Update port availability and collect the tasks that can start.
		List<QSProgrammingTask> startedTasks = new ArrayList<>();
		for (QSProgrammingTask task : programmingTasks) {
			// The port is looked up before the start check but marked busy only for tasks that
			// actually start.
			String port = parentController.getSerialPortFromDevice(task.getDigiDevice());
			if (!parentController.canStartProcess(task.getDigiDevice())) continue;
			
			parentController.setPortBusy(port, true);
			startedTasks.add(task);
		}
		
		// Create the barrier with the number of started tasks + this thread waiting for the tasks to finish.
		final CyclicBarrier waitBarrier = new CyclicBarrier(startedTasks.size() + 1);
		for (QSProgrammingTask task : startedTasks) {
			task.startProgramming(waitBarrier);
		}
		
		// Open a new thread to wait for the result of all the tasks.
		new Thread(() -> {
			// On interruption or a broken barrier, checkResult never runs and the retry and close
			// buttons are not shown.
			try {
				// Wait for all the programming tasks to finish.
				waitBarrier.await();
				// Check flashing result.
				checkResult();
			} catch (InterruptedException | BrokenBarrierException e) { }
		}).start();
	}
	
	/**
	 * Configures the status column to display correctly the icon and text.
	 */
	private void configureStatusColumnDisplay() {
		statusColumn.setCellFactory(column -> {
			// Create and configure the image to display for the cell.
			ImageView imageView = new ImageView();
			imageView.setPreserveRatio(true);
			// Icons are scaled to 16 px wide with their aspect ratio kept.
			imageView.setFitWidth(16);
			
			// Generate the status cell.
			TableCell<QSProgrammingTask, ProgrammingStatus> cell = new TableCell<QSProgrammingTask, ProgrammingStatus>(){
				@Override
				protected void updateItem(ProgrammingStatus item, boolean empty) {
					super.updateItem(item, empty);
					setAlignment(Pos.CENTER);
					if (!empty && item != null) {
						// Show text and icon.
						setText(item.getDescription());
						imageView.setImage(ImagesBundle.getImage((item.getImagePath())));
						setGraphic(imageView);
					} else {
						// Remove text and icon.
						setText(null);
						// Cells are reused, so an empty cell must drop the previous row's text and
						// icon.
						setGraphic(null);
					}
				}
			};
			return cell;
		});
	}
	
	/**
	 * Configures the progress column to display correctly the progress bar.
	 */
	private void configureProgressColumnDisplay() {
		progressColumn.setCellFactory(column -> {
			// Create the progress bar.
			ProgressBar progressBar = new ProgressBar();
			progressBar.prefWidthProperty().bind(progressColumn.widthProperty().subtract(5));
			
			// Generate the progress cell.
			TableCell<QSProgrammingTask, String> cell = new TableCell<QSProgrammingTask, String>(){
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setAlignment(Pos.CENTER);
					if (!empty && item != null) {
						// Get the value and the status of the progress.
						String number = item.split("#")[0];
						if (!number.isEmpty())
							progressBar.setProgress(Double.parseDouble(number));
						
						// Adjust progress bar colors when having an error or performing an action.
						if (item.endsWith("#PROGRESS") && (progressBar.getStyleClass().contains(STYLE_PROGRESS_BAR_ERROR)
								|| progressBar.getStyleClass().contains(STYLE_PROGRESS_BAR_ACTION))) {
							// Only a #PROGRESS value removes the error and action colors.
							progressBar.getStyleClass().removeAll(STYLE_PROGRESS_BAR_ERROR, STYLE_PROGRESS_BAR_ACTION);
						} else if (item.endsWith("#ERROR")) {
							// Replace the indeterminate state with an empty progress.
							if (progressBar.getProgress() == ProgressBar.INDETERMINATE_PROGRESS) {
								// The indeterminate animation is replaced by an empty bar so the
								// error color shows on a static bar.
								progressBar.setProgress(0);
							}
							if (!progressBar.getStyleClass().contains(STYLE_PROGRESS_BAR_ERROR)) {
								progressBar.getStyleClass().add(STYLE_PROGRESS_BAR_ERROR);
							}
						} else if (item.endsWith("#ACTION")) {
							// Replace the indeterminate state with an empty progress.
							if (progressBar.getProgress() == ProgressBar.INDETERMINATE_PROGRESS) {
								progressBar.setProgress(0);
							}
							if (!progressBar.getStyleClass().contains(STYLE_PROGRESS_BAR_ACTION)) {
								progressBar.getStyleClass().add(STYLE_PROGRESS_BAR_ACTION);
							}
						}
						
						// Place the progress bar in the cell.
						setGraphic(progressBar);
					} else {
						// Remove the progress bar.
						setGraphic(null);
					}
				}
			};
			return cell;
		});
	}
	
	/**
	 * Configures the details column to display correctly the text and the action buttons.
	 */
	private void configureDetailsColumnDisplay() {
		detailsColumn.setCellFactory(column -> {
			// Create labels, buttons and layout.
			Label label = new Label();
			Label labelAction = new Label();
			// The controls are created once per cell and reused for every row the cell displays.
			Button buttonAction = new Button(XStudioAddon.getBundle().getString("general.continue"));
			HBox hboxAction = new HBox(labelAction, buttonAction);
			hboxAction.setSpacing(5.0);
	        hboxAction.setAlignment(Pos.CENTER);
	        hboxAction.setMaxWidth(Double.MAX_VALUE);
	        
			// Generate the details cell.
			TableCell<QSProgrammingTask, String> cell = new TableCell<QSProgrammingTask, String>(){
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null && !empty) {
						// Check if there is an action required.
						if (item.startsWith("ACTION_REQUIRED@@@")) {
							// Set text and action.
							labelAction.setText(item.substring("ACTION_REQUIRED@@@".length()));
							// The handler is reassigned on every update and reads the row's task
							// at click time, so it follows cell reuse.
							buttonAction.setOnAction(e -> {
								eventBroker.post("QS_ACTION_REQUIRED", getTableRow().getItem());
							});
							// Place action layout in the cell.
							setGraphic(hboxAction);
						} else {
							// Set details text.
							label.setText(item);
							// A tooltip with the full text is installed on each update so
							// truncated details can still be read.
							Tooltip tooltip = new Tooltip(item);
							Tooltip.install(label, tooltip);
							// Place label in the cell.
							setGraphic(label);
						}
					} else {
						// Remove the label or the action layout.
						setGraphic(null);
					}
				}
			};
			return cell;
		});
	}
	
	/**
	 * Checks the result of all programming tasks.
	 */
	private void checkResult() {
		// Any status other than SUCCESS on any row blocks completion, including rows that were not
		// part of the latest retry.
		boolean complete = true;
		for (QSProgrammingTask task : tableView.getItems()) {
			// Get flashing result.
			if (task.statusProperty().get() != ProgrammingStatus.SUCCESS) complete = false;
			// Update port availability.
			String port = parentController.getSerialPortFromDevice(task.getDigiDevice());
			// Ports are released for every row, including devices whose process never started.
			parentController.setPortBusy(port, false);
		}
		
		if (complete) {
			// Everything is correct, wait and continue to the next step.
			try {
				// An interrupted pause ends early, but the wizard still advances.
				Thread.sleep(TIME_BEFORE_COMPLETE_MS);
			} catch (InterruptedException e) { }
			// UI changes go through runLater because this method runs on the waiter thread.
			Platform.runLater(() -> {
				parentController.nextStep();
			});
		} else {
			// Not completed, show the retry and close buttons.
			Platform.runLater(() -> {
				parentController.showRetryButton();
				parentController.showCloseButton();
			});
		}
	}
}
