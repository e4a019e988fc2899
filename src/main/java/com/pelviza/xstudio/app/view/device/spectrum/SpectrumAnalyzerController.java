/*
 * Runs a spectrum analysis on a local XBee module and shows each channel's signal level as a bar
 * chart, a table and a detail panel for the selected channel. The start toggle reserves the serial
 * port, clears earlier results and starts a SpectrumAnalysisSession using the settings chosen in
 * the configuration popup; stopping it, or the session finishing, releases the port again. The
 * session reports each reading through channelRSSIRead, which buffers readings and applies them to
 * the shared ChannelSeries from a timer thread; changes then reach the table, the bars and the
 * detail labels through Platform.runLater. Export writes the per-channel maximum, minimum and
 * average to a CSV file on a background service.
 */
package com.pelviza.xstudio.app.view.device.spectrum;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.DateUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.device.spectrum.models.Channel;
import com.pelviza.xstudio.app.view.device.spectrum.models.ChannelSeries;
import com.pelviza.xstudio.app.view.device.spectrum.models.IChannelSelectionListener;
import com.pelviza.xstudio.app.view.device.spectrum.models.IChannelsListListener;
import com.pelviza.xstudio.app.view.device.spectrum.models.ISpectrumAnalysisListener;
import com.pelviza.xstudio.app.view.device.spectrum.models.SpectrumAnalysisSession;
import com.pelviza.xstudio.app.view.device.spectrum.models.SpectrumAnalyzerChart;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

public class SpectrumAnalyzerController extends AbstractNavigationPageController
		implements ISpectrumAnalysisListener, IChannelSelectionListener, IChannelsListListener {

	private static final String FXML_CONFIGURATION = "/com/pelviza/xstudio/app/view/device/spectrum/ConfigureSpectrumAnalysis.fxml";

	/**
	 * Fractions of the table width given to each column; they add up to 1.0, so the three columns
	 * fill the table exactly.
	 */
	private static final double COLUMN_WIDTH_ENABLE = 0.2;
	private static final double COLUMN_WIDTH_CHANNEL = 0.4;
	private static final double COLUMN_WIDTH_VALUE = 0.4;

	/**
	 * A channel whose current value equals this is treated as not yet read, and the strength icon
	 * shows the unknown image.
	 */
	private static final float DEFAULT_DBM = 0.0f;

	/**
	 * Range of dBm values used to scale the strength icon; readings outside it are clamped to
	 * these bounds in updateBars.
	 */
	private static final int MIN_DBM = -104;
	private static final int MAX_DBM = -29;

	/**
	 * Delay in milliseconds before buffered readings are applied to the channels, unless a full
	 * sweep is already buffered.
	 */
	private static final int CHART_UPDATE_TIME = 200;

	/**
	 * Style class added to every bar except the selected channel's, so the selected bar stands
	 * out.
	 */
	private static final String STYLE_NON_SELECTED_BAR = "non-selected-bar";

	// Buttons.
	@FXML
	private ToggleButton startButton;

	@FXML
	private Button configureButton;

	@FXML
	private Button exportButton;

	@FXML
	private Label errorLabel;

	// Panels.
	@FXML
	private GridPane parentGridPane;

	@FXML
	private HBox parentChartBox;

	// Channels list.
	@FXML
	private TableView<Channel> channelsTableView;

	@FXML
	private TableColumn<Channel, Boolean> enableTableColumn;

	@FXML
	private TableColumn<Channel, String> channelTableColumn;

	@FXML
	private TableColumn<Channel, String> valueTableColumn;

	// Panel info.
	@FXML
	private Label channelLabel;

	@FXML
	private ImageView strengthImageView;

	@FXML
	private Label currentLabel;

	@FXML
	private Label maximumLabel;

	@FXML
	private Label minimumLabel;

	@FXML
	private Label averageLabel;

	@FXML
	private Label samplesReadLabel;

	// Variables.
	private int samplingInterval = 1000;
	/**
	 * Session limits; isTime and isSamples decide whether time or numberOfSamples is passed to the
	 * session, and the one not chosen is passed as -1.
	 */
	private int time = 60;
	private int numberOfSamples = 100;

	private boolean isTime = true;
	private boolean isSamples = false;
	private boolean isLoop = false;

	/**
	 * Set by a bar's click handler so the chart-level click handler does not clear the selection
	 * that the bar click just made.
	 */
	private boolean clickedOnBar;

	/**
	 * Count of samples read in the current session; it is bound to samplesReadLabel and only
	 * changed on the FX thread.
	 */
	private SimpleLongProperty samplesReadProperty;

	private Channel selectedChannel;
	private ChannelSeries channels;

	private Timer chartUpdateTimer = null;
	private TimerTask chartUpdateTask;

	private SpectrumAnalysisSession spectrumAnalysisSession;

	/**
	 * Readings waiting to be applied by the timer task; every access to it is synchronized on the
	 * list itself.
	 */
	private ArrayList<ChannelInfo> channelsInfo = new ArrayList<>();

	/**
	 * Constructor.
	 * 
	 * @param device
	 * @param controller
	 */
	public SpectrumAnalyzerController(DigiDevice device, TabController controller) {
		setTabController(controller);
		setDevice(device);

		samplesReadProperty = new SimpleLongProperty(0);

		// Passes 104, the size of MIN_DBM, to the series; the controller registers itself so that
		// changes to the channel list and values update the table.
		channels = new ChannelSeries(-MIN_DBM);
		channels.setChannelsListListener(this);
	}

	@FXML
	private void initialize() {
		SpectrumAnalyzerChart chart = new SpectrumAnalyzerChart(channels);
		// Clicking empty chart space clears the table selection, which also clears the detail
		// panel and the bar highlighting through channelSelected; a click whose target node
		// carries the "series0" style class, or a click flagged by a bar handler, keeps the
		// selection.
		chart.setOnMouseClicked((event) -> {
			// Deselect selected channel.
			if ((!(event.getTarget() instanceof Node)
					|| !((Node) event.getTarget()).getStyleClass().contains("series0")) && !clickedOnBar)
				channelsTableView.getSelectionModel().select(null);
			// Reset on every chart click so that the flag applies to a single click only.
			clickedOnBar = false;
		});
		parentChartBox.getChildren().add(0, chart);
		HBox.setHgrow(chart, Priority.ALWAYS);
		// The chart is redrawn whenever the grid changes width or height so that the bars follow
		// the new size.
		parentGridPane.widthProperty().addListener((observable, oldValue, newValue) -> {
			chart.redrawChart();
			parentGridPane.layout();
		});
		parentGridPane.heightProperty().addListener((observable, oldValue, newValue) -> {
			chart.redrawChart();
			parentGridPane.layout();
		});

		// Table.
		channelsTableView.setPlaceholder(new Label());

		channelsTableView.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> channelSelected(newValue));

		// Empty rows get a plain white background; rows that hold a channel fall back to the
		// default style.
		channelsTableView.setRowFactory(view -> new TableRow<Channel>() {
			@Override
			protected void updateItem(Channel selectedChannel, boolean empty) {
				super.updateItem(selectedChannel, empty);
				if (selectedChannel == null || empty) {
					setStyle("-fx-background-color: white;");
				} else {
					setStyle("");
				}
			}
		});

		enableTableColumn.prefWidthProperty().bind(channelsTableView.widthProperty().multiply(COLUMN_WIDTH_ENABLE));
		channelTableColumn.prefWidthProperty().bind(channelsTableView.widthProperty().multiply(COLUMN_WIDTH_CHANNEL));
		valueTableColumn.prefWidthProperty().bind(channelsTableView.widthProperty().multiply(COLUMN_WIDTH_VALUE));
		// The check box edits the channel's visible property directly, so unchecking a row changes
		// that channel's visibility without any extra handler.
		enableTableColumn.setCellFactory((column) -> new CheckBoxTableCell<>());
		enableTableColumn
				.setCellValueFactory((features) -> ((Channel) features.getValue()).visibleProperty());
		channelTableColumn.setCellValueFactory((features) -> new SimpleStringProperty(((Channel) features.getValue()).getName()));
		// Value cells are built from a snapshot of the value, not a binding, so
		// channelsValueChanged must call refresh for new readings to appear.
		valueTableColumn.setCellValueFactory((features) -> new SimpleStringProperty(String.valueOf(((Channel) features.getValue()).getValue())));

		// Labels.
		samplesReadLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			return String.valueOf(samplesReadProperty.get());
		}, samplesReadProperty));
	}

	/**
	 * Handler for start/stop button.
	 */
	@FXML
	private void handleStartStopSpectrumAnalysis() {
		// Read before either branch because both starting and stopping need the port to mark it
		// busy or free.
		String portName = getSerialPortFromDevice(device);
		// Check if the action is to start.
		if (startButton.isSelected()) {
			// Unselect the start button until the conditions are verified.
			startButton.setSelected(false);

			// Check that the necessary conditions to start are satisfied.
			if (!canStartProcess(portName))
				return;

			// The toggle is re-selected only after canStartProcess passes; if the checks fail it
			// stays off and nothing is started.
			startButton.setSelected(true);
			// Mark port as busy so it cannot be used in other targets.
			setPortBusy(portName, true);

			// Reset controls.
			resetControls();

			//Enable/Disable the necessary buttons.
			configureButton.setDisable(true);
			// Export is enabled once a session starts and stays enabled after it stops, so the
			// last results can be saved.
			exportButton.setDisable(false);

			// Start the spectrum analysis session with the selected parameters.
			spectrumAnalysisSession = new SpectrumAnalysisSession((LocalXBeeModule) device, tabController,
					channels,samplingInterval, isLoop, isTime ? time : -1, isSamples ? numberOfSamples : -1);
			// The listener is added before start so that no early reading or error callback is
			// missed.
			spectrumAnalysisSession.addSpectrumAnalysisListener(this);
			spectrumAnalysisSession.start();
		} else {
			// Stop the spectrum analysis session.
			spectrumAnalysisSession.stopSession();
			// After removal, late callbacks from the stopped session no longer reach this
			// controller.
			spectrumAnalysisSession.removeSpectrumAnalysisListener(this);

			// Enable necessary buttons.
			configureButton.setDisable(false);

			// Remove port from busy list.
			if (portName != null)
				setPortBusy(portName, false);
		}
		// The tooltip reflects the toggle's final state; for example, when the start checks fail
		// the toggle stays off and the tooltip still offers start.
		startButton.getTooltip().setText(XStudioAddon.getBundle()
				.getString(startButton.isSelected() ? "spectrum.tooltip.stop" : "spectrum.tooltip.start"));
	}

	@FXML
	private void handleConfigureSpectrumAnalysis() {
		// Initialize panel loader.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONFIGURATION));
		loader.setResources(XStudioAddon.getBundle());

		try {
			// Initialize popup.
			TabPopup popup = new TabPopup(TabPopupType.CUSTOM, tabController);

			Node node = loader.load();
			// The popup controller is filled with the current settings before it is shown; its
			// values are copied back only when Save is clicked.
			ConfigureSpectrumAnalysisController controller = loader.getController();

			Button button = new Button(XStudioAddon.getBundle().getString("general.save"));
			button.setOnMouseClicked((event) -> {
				// Save copies every setting from the popup, including both mode flags, so the next
				// session uses them as a set.
				samplingInterval = controller.getSamplingInterval();
				time = controller.getTime();
				numberOfSamples = controller.getNumberSamples();
				isTime = controller.isByTime();
				isSamples = controller.isBySamples();
				isLoop = controller.isLoop();

				popup.close();
				popup.resultProperty().set(TabPopupButtonType.OK);
			});
			Button button2 = new Button(TabPopupButtonType.CANCEL.getText());
			// Cancel closes the popup without touching the stored settings.
			button2.setOnMouseClicked((event) -> {
				popup.close();
				popup.resultProperty().set(TabPopupButtonType.CANCEL);
			});

			controller.setSamplingInterval(samplingInterval);
			controller.setTime(time);
			controller.setNumberOfSamples(numberOfSamples);
			controller.setByTime(isTime);
			controller.setBySamples(isSamples);
			controller.setLoop(isLoop);

			popup.setTitle(XStudioAddon.getBundle().getString("spectrum.configuration.title"));
			popup.setCustomButtons(new ArrayList<Button>(Arrays.asList(button, button2)));
			popup.setPopupNode(node);
			popup.showAndWait();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handler for export button.
	 */
	@FXML
	private void handleExportSpectrumAnalysis() {
		// Choose the filename/path.
		FileChooser chooser = new FileChooser();
		chooser.setTitle(XStudioAddon.getBundle().getString("spectrum.export.select_file"));
		// The dialog opens in the last directory used and suggests a file name built from the
		// current date and time.
		chooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		chooser.setInitialFileName(MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.export.filename"),
				DateUtils.getDateAndTimeNow(true)));
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("spectrum.export.filter"), "*.csv"));

		// Show dialog.
		File selectedFile = chooser.showSaveDialog(XStudioAddon.getMainStage().getOwner());
		// A cancelled dialog returns null and nothing is exported or stored.
		if (selectedFile == null)
			return;
		// The chosen folder is saved so the next export dialog opens there.
		GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());

		// Create the task for the spectrum analysis export.
		Service<Void> service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// The whole CSV is built in memory: a metadata block with the device
						// address, serial port, operating mode and sampling interval, a blank
						// line, then one row per channel with its maximum, minimum and average.
						StringBuffer buffer = new StringBuffer();
						buffer.append(XStudioAddon.getBundle().getString("spectrum.export.metadata_header"))
								.append("\n")
								.append(MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.export.metadata_entry"),
										device.addressProperty().get(),
										((LocalXBeeModule) device).serialPortProperty().get().toString(),
										((LocalXBeeModule) device).operatingModeProperty().get().getName(),
										String.valueOf(samplingInterval)))
								.append("\n")
								.append("\n")
								.append(XStudioAddon.getBundle().getString("spectrum.export.data_header"))
								.append("\n");
						for (Channel channel : channels.getChannels()) {
							buffer.append(MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.export.data_entry"),
									channel.getName(), 
									String.valueOf(channel.getMaxValue()), 
									String.valueOf(channel.getMinValue()),
									String.valueOf(channel.getAvgValue())))
							.append("\n");
						}

						BufferedWriter writer = null;
						try {
							// The writer is closed in finally so the file handle is released even
							// if writing throws; the exception still fails the task and reaches
							// setOnFailed.
							writer = new BufferedWriter(new FileWriter(selectedFile));
							writer.write(buffer.toString());
						} finally {
							// Close the writer if open.
							if (writer != null)
								writer.close();
						}
						return null;
					}
				};
			}
		};
		// On failure the exception is logged and its message is shown in an error popup opened
		// asynchronously.
		service.setOnFailed((event) -> {
			AppLogger.logError(service.getException().getMessage(), service.getException());
			TabPopup.openErrorAsync(XStudioAddon.getBundle().getString("spectrum.error.export_session.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.error.export_session.description"), service.getException().getMessage()),
					tabController);
		});
		// Progress dialog associated to the export task.
		XStudioAddon.createProgressDialog(service, XStudioAddon.getMainStage(),
				XStudioAddon.getBundle().getString("spectrum.export.task.title"),
				XStudioAddon.getBundle().getString("spectrum.export.task.description"));
		// Finally start the service.
		service.start();
	}

	@Override
	protected boolean verifyDevice(DigiDevice device) {
		// Only local XBee modules whose protocol is not cellular can use this page.
		if ((device instanceof LocalXBeeModule)
				&& ((LocalXBeeModule) device).protocolProperty().get() != XBeeProtocol.CELLULAR)
			return true;
		return false;
	}

	@Override
	protected void executePostInitActions() {
	}

	@Override
	public boolean canClose() {
		// The tab may not close while a session is active; showCloseMessage is then used to ask
		// the user.
		if (spectrumAnalysisSession != null && spectrumAnalysisSession.isActive())
			return false;
		return true;
	}

	@Override
	public boolean showCloseMessage() {
		TabPopupButtonType result = TabPopup.openQuestion(XStudioAddon.getBundle().getString("close_tab.title"),
				XStudioAddon.getBundle().getString("close_tab.description.spectrum.question"), tabController);
		if (result == TabPopupButtonType.YES) {
			// Answering yes stops the running session before the tab is allowed to close.
			spectrumAnalysisSession.stopSession();
			return true;
		}
		return false;
	}

	@Override
	public boolean canShareDeviceConnection() {
		// The analysis needs the device connection to itself, so it is never shared with other
		// pages.
		return false;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	@Override
	public boolean stopDeviceProcess(String portName) {
		// Stops any running session when asked to release the port and always reports success.
		if (spectrumAnalysisSession != null && spectrumAnalysisSession.isActive())
			spectrumAnalysisSession.stopSession();
		return true;
	}

	@Override
	public AppCapability getAppCapability() {
		return AppCapability.SPECTRUM;
	}

	@Override
	protected void deviceUpdated() {
	}

	@Override
	public void sampleRead() {
		// Callbacks may arrive off the FX thread, so the counter is changed through runLater to
		// keep the bound label on the FX thread.
		Platform.runLater(() -> samplesReadProperty.set(samplesReadProperty.get() + 1));
	}

	@Override
	public void spectrumAnalysisError(String message) {
		Platform.runLater(() -> TabPopup.openError(XStudioAddon.getBundle().getString("spectrum.error.title"), message, tabController));
	}

	@Override
	public void spectrumAnalysisFinished() {
		// Fire button.
		if (startButton.isSelected())
			Platform.runLater(() -> {
				// Firing the still-selected toggle runs the stop branch of
				// handleStartStopSpectrumAnalysis, which re-enables configuration and frees the
				// port just as a manual stop does.
				startButton.fire();
			});
	}

	@Override
	public void channelRSSIRead(int channelIndex, int channelValue) {
		// The reading is buffered under the same lock the timer task uses to apply and clear the
		// buffer.
		synchronized (channelsInfo) {
			channelsInfo.add(new ChannelInfo(channelIndex, channelValue));
		}
		if (chartUpdateTimer != null) {
			// Each new reading cancels the pending timer and creates a new one, so updates are
			// grouped: readings that arrive closer together than CHART_UPDATE_TIME are applied in
			// one pass.
			chartUpdateTimer.cancel();
			chartUpdateTimer.purge();
		}
		if (chartUpdateTask != null)
			chartUpdateTask.cancel();

		chartUpdateTimer = new Timer();
		chartUpdateTask = declareChartUpdaterTask();
		// Once the buffer holds at least one reading per channel the flush runs after 1 ms; for
		// example, with 16 channels the 16th buffered reading triggers an almost immediate update,
		// while earlier ones wait 200 ms unless another reading arrives.
		if (channelsInfo.size() >= channels.getNumChannels())
			chartUpdateTimer.schedule(chartUpdateTask, 1);
		else
			chartUpdateTimer.schedule(chartUpdateTask, CHART_UPDATE_TIME);
	}

	@Override
	public void channelsIndexChanged() {
		// The table is rebuilt from the series so its rows follow the series order.
		channelsTableView.getItems().clear();
		for (Channel channel : channels.getChannels())
			channelsTableView.getItems().add(channel);
	}

	@Override
	public void channelsValueChanged() {
		Platform.runLater(() -> {
			// Refresh is needed because the value cells hold snapshots; bar styles are reapplied
			// as well because bar nodes may have changed.
			channelsTableView.refresh();
			// Change bars colors
			changeSelectedChannelStyle();
		});
	}

	@Override
	public void channelSelected(Channel selectedChannel) {
		// Stored at once, not inside runLater, so the timer task and the bar styling see the new
		// selection.
		this.selectedChannel = selectedChannel;
		Platform.runLater(() -> {
			// The first two characters of the channel name are dropped before it is put into the
			// "channel n" text; a null channel clears every label.
			channelLabel.setText(selectedChannel == null ? ""
					: MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.channel_n"),
							selectedChannel.getName().substring(2)));
			currentLabel.setText(selectedChannel == null ? ""
					: MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.value_dbm"),
							selectedChannel.getValue()));
			maximumLabel.setText(selectedChannel == null ? ""
					: MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.value_dbm"),
							selectedChannel.getMaxValue()));
			minimumLabel.setText(selectedChannel == null ? ""
					: MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.value_dbm"),
							selectedChannel.getMinValue()));
			averageLabel.setText(selectedChannel == null ? ""
					: MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.value_dbm"),
							selectedChannel.getAvgValue()));
			updateBars(selectedChannel);

			// Change bars colors
			changeSelectedChannelStyle();
		});
	}

	/**
	 * Walks every bar of the current series, attaches a click handler to each bar that has none,
	 * and dims every bar except the selected one; with no selection no bar is dimmed.
	 */
	private void changeSelectedChannelStyle() {
		for (XYChart.Data<String, Number> data : channels.getCurrentSeries().getData()) {
			Channel channel = channels.getChannel(data.getXValue());
			Node node = data.getNode();

			// Add mouse click listener.
			if (node.getOnMouseClicked() == null) {
				// A bar click marks clickedOnBar and consumes the event, then selects the matching
				// table row, which in turn triggers channelSelected.
				node.setOnMouseClicked((event) -> {
					clickedOnBar = true;
					event.consume();
					channelsTableView.getSelectionModel().select(channel);
				});
			}

			// Removing a style class that is not present does nothing, and the contains check
			// stops the class from being added twice.
			if (selectedChannel == null || selectedChannel.equals(channel)) {
				node.getStyleClass().remove(STYLE_NON_SELECTED_BAR);
			} else {
				if (!node.getStyleClass().contains(STYLE_NON_SELECTED_BAR))
					node.getStyleClass().add(STYLE_NON_SELECTED_BAR);
			}
		}
	}

	// Timer task
	private TimerTask declareChartUpdaterTask() {
		// Runs on the Timer thread: applies every buffered reading to its channel and empties the
		// buffer while holding the lock, so no reading is applied twice or lost between the apply
		// and the clear.
		return new TimerTask() {
			@Override
			public void run() {
				synchronized (channelsInfo) {
					for (ChannelInfo channelInfo : channelsInfo) {
						Channel channel = channels.getChannel(channelInfo.getChannelIndex());
						// Readings for an index the series does not know are skipped.
						if (channel == null)
							continue;

						channel.setValue(channelInfo.getChannelValue());

						// Only the selected channel triggers channelSelected, which refreshes the
						// detail labels and strength icon for it.
						if (channel.equals(selectedChannel))
							channelSelected(channel);
					}
					channelsInfo.clear();
				}
			}
		};
	}

	/**
	 * Called before a new session so values, statistics and the sample count from the previous run
	 * do not carry over.
	 */
	private void resetControls() {
		channels.clearChannels();
		channelsTableView.getItems().clear();
		samplesReadProperty.set(0);
	}

	private void updateBars(Channel selectedChannel) {
		// A missing channel, or a value equal to DEFAULT_DBM, shows the unknown-strength image.
		if (selectedChannel == null || selectedChannel.getValue() == DEFAULT_DBM) {
			strengthImageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength_unknown.png"));
		} else {
			int value = selectedChannel.getValue();
			if (value < MIN_DBM)
				value = MIN_DBM;
			if (value > MAX_DBM)
				value = MAX_DBM;

			// The value is mapped to 0–100 across the 75 dB range with integer division; for
			// example, -60 gives 100 * 44 / 75 = 58, which falls in the 48–70 band and shows
			// signal_strength3, while -29 gives 100 and -104 gives 0.
			int percentage = 100 * (value + 104) / (MAX_DBM - MIN_DBM);
			if (percentage >= 0 && percentage <= 8) {
				strengthImageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength0.png"));
			} else if (percentage > 8 && percentage <= 26) {
				strengthImageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength1.png"));
			} else if (percentage > 26 && percentage <= 48) {
				strengthImageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength2.png"));
			} else if (percentage > 48 && percentage <= 70) {
				strengthImageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength3.png"));
			} else if (percentage > 70 && percentage <= 85) {
				strengthImageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength4.png"));
			} else {
				strengthImageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength5.png"));
			}
		}
	}

	// Auxiliary class.
	class ChannelInfo {

		/**
		 * Holds one channel reading while it waits in channelsInfo for the timer task.
		 */
		private int channelIndex;
		private int channelValue;

		/**
		 * Constructor.
		 * 
		 * @param channelIndex
		 * @param channelValue
		 */
		public ChannelInfo(int channelIndex, int channelValue) {
			this.channelIndex = channelIndex;
			this.channelValue = channelValue;
		}

		/**
		 * @return the channelIndex
		 */
		public int getChannelIndex() {
			return channelIndex;
		}

		/**
		 * @return the channelValue
		 */
		public int getChannelValue() {
			return channelValue;
		}
	}

}
