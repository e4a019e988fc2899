/*
 * Runs a range test between a local module and a configured remote module, and shows the results
 * in a JavaFX page. Clicking start opens the configuration popup if no remote module is set yet,
 * then builds a RangeTestSession from the stored parameters and registers this controller as its
 * listener. Each session callback hands its work to Platform.runLater, which updates the counter
 * properties, RSSI bars and chart. The counter properties feed the labels, and the percentage
 * property also drives the two pie slices. Export writes session metadata and the chart's data to
 * a CSV file in a background Service.
 */
package com.pelviza.xstudio.app.view.device.rangetest;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.DateUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.device.rangetest.models.IRangeTestListener;
import com.pelviza.xstudio.app.view.device.rangetest.models.RangeTestChart;
import com.pelviza.xstudio.app.view.device.rangetest.models.RangeTestSession;
import com.pelviza.xstudio.app.view.device.rangetest.models.RangeTestType;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

/**
 * Executes the range test functionality with the configured parameters.
 * <p>Communicates with the model and updates the GUI.</p>
 * <p>Uses JavaFX to build the GUI.</p>
 *
 */
public class RangeTestController extends AbstractNavigationPageController implements IRangeTestListener {

	// Constants.
	private static final String FXML_CONFIGURATION = "/com/pelviza/xstudio/app/view/device/rangetest/ConfigureRangeTest.fxml";   // Configure range test FXML.

	/**
	 * Sentinel used by resetControls to show the unknown-signal image; updateBars treats it, like
	 * 0, as no reading.
	 */
	private static final int DEFAULT_DBM = -110; // unknown signal level
	/**
	 * Readings are clamped to MIN_DBM..MAX_DBM, a span of 75 dBm, before they are mapped to a
	 * 0-100 strength.
	 */
	private static final int MIN_DBM = -104;   // maps to 0%
	private static final int MAX_DBM = -29;    // maps to 100%

	// Variables.
	@FXML private ToggleButton startButton;
	@FXML private Button configureButton;
	@FXML private Button exportButton;

	@FXML private GridPane remoteDeviceGridPane;
	@FXML private Label remoteDeviceLabel;
	@FXML private GridPane parentGridPane;
	@FXML private Label localRssiLabel;
	@FXML private ImageView localRssiImageView;
	@FXML private GridPane remoteRssiGrid;
	@FXML private Label remoteRssiLabel;
	@FXML private ImageView remoteRssiImageView;
	@FXML private Label sentPacketsLabel;
	@FXML private Label txErrorsLabel;
	@FXML private Label receivedPacketsLabel;
	@FXML private Label lostPacketsLabel;
	@FXML private PieChart pieChart;
	@FXML private Label percentageLabel;

	public static final String NEW_LINE = "\n";
	public static final String EXTENSION_CSV = "*.csv";

	/**
	 * Defaults that stay in use until the configuration popup saves new values; time and
	 * numberOfPackets reach the session only when isTime or isPackets is set.
	 */
	private RangeTestType rangeTestType = ConfigureRangeTestController.DEFAULT_TYPE;
	private int txInterval = 1000;
	private int rxTimeout = 1000;
	private int time = 60;
	private int numberOfPackets = 100;
	private boolean isTime = true, isPackets = false, isLoop = false, isSkipRssi = false;
	/**
	 * Null until a configuration is saved. Both handleStartStopRangeTest and onAppearing open the
	 * popup first while it is null.
	 */
	private RemoteXBeeModule remoteModule;
	/**
	 * Counters bound to the labels in initialize, and reset to 0 in resetControls at each start.
	 */
	private SimpleLongProperty sentPacketsProperty, txErrorsProperty;
	private SimpleLongProperty receivedPacketsProperty, lostPacketsProperty;
	private SimpleDoubleProperty percentageProperty;
	private RangeTestChart chart;
	private PieChart.Data successSlice, failureSlice;
	private RangeTestSession rangeTestSession;
	private byte[] payload;

	/**
	 * Kept in a field so onAppearing can tell whether the popup is currently shown.
	 */
	private TabPopup configPopup;

	/**
	 * Constructor.
	 * 
	 * @param device     {@code DigiDevice} which will execute the range test.
	 * @param controller {@code TabController} parent tab controller.
	 */
	public RangeTestController(DigiDevice device, TabController controller) {
		setTabController(controller);
		setDevice(device);

		sentPacketsProperty = new SimpleLongProperty(0);
		txErrorsProperty = new SimpleLongProperty(0);
		receivedPacketsProperty = new SimpleLongProperty(0);
		lostPacketsProperty = new SimpleLongProperty(0);
		percentageProperty = new SimpleDoubleProperty(0);

		// String.getBytes() without a charset encodes with the platform default charset.
		payload = XStudioAddon.getBundle().getString("rangetest.payload.default").getBytes();
	}

	@FXML
	private void initialize() {
		chart = new RangeTestChart();
		// The chart occupies row 0 and spans every column of the grid.
		parentGridPane.add(chart, 0, 0);
		GridPane.setColumnSpan(chart, Integer.MAX_VALUE);

		// Check grid resizing.
		parentGridPane.widthProperty().addListener((observable, oldvalue, newvalue) -> {
			chart.redrawChart();
			parentGridPane.layout();
		});
		parentGridPane.heightProperty().addListener((observable, oldvalue, newvalue) -> {
			chart.redrawChart();
			parentGridPane.layout();
		});

		sentPacketsLabel.textProperty().bind(
				Bindings.createStringBinding(
					() -> String.valueOf(sentPacketsProperty.get()),
					sentPacketsProperty));
		txErrorsLabel.textProperty().bind(
				Bindings.createStringBinding(
					() -> String.valueOf(txErrorsProperty.get()),
					txErrorsProperty));
		receivedPacketsLabel.textProperty().bind(
				Bindings.createStringBinding(
					() -> String.valueOf(receivedPacketsProperty.get()),
					receivedPacketsProperty));
		lostPacketsLabel.textProperty().bind(
				Bindings.createStringBinding(
					() -> String.valueOf(lostPacketsProperty.get()),
					lostPacketsProperty));
		// Shows the raw double with a percent sign, e.g. 87.5 becomes "87.5%".
		percentageLabel.textProperty().bind(
				Bindings.createStringBinding(
					() -> String.format("%s%%", percentageProperty.get()),
					percentageProperty));
		// Registered before the slices exist. It runs only on later changes, e.g. 87.5 gives 87.5
		// to the success slice and 12.5 to the failure slice.
		percentageProperty.addListener((observable, oldValue, newValue) -> {
			successSlice.setPieValue(newValue.doubleValue());
			failureSlice.setPieValue(100 - newValue.doubleValue());
		});

		// Starts as a full success pie. The style classes are added after the slices are put in
		// the chart, once each slice has its node.
		successSlice = new PieChart.Data("", 100);
		failureSlice = new PieChart.Data("", 0);
		pieChart.getData().addAll(successSlice, failureSlice);
		pieChart.setLegendVisible(false);
		pieChart.setLabelsVisible(false);
		successSlice.getNode().getStyleClass().add("success-slice");
		failureSlice.getNode().getStyleClass().add("failure-slice");
	}

	@FXML
	private void handleStartStopRangeTest() {
		// Looked up before branching, because both the start path (mark busy) and the stop path
		// (release) need it.
		String portName = getSerialPortFromDevice(device);
		if (startButton.isSelected()) {
			// The click has already selected the toggle. It is deselected provisionally so that a
			// cancelled popup or a refused port leaves it unselected, and it is selected again
			// only once the test really starts.
			startButton.setSelected(false);

			// Start process.
			if (remoteModule == null && !openConfigurationPopup(true))
				return;
			// Stops here if the device's port cannot be used. In that case the toggle stays
			// deselected and the port is not marked busy.
			if (!canStartProcess(portName))
				return;

			startButton.setSelected(true);
			// Marks the port busy; the stop branch releases it.
			setPortBusy(portName, true);

			// Clear chart.
			resetControls();

			configureButton.setDisable(true);
			// The configuration stays locked while a session runs, and export becomes available
			// once a session exists.
			exportButton.setDisable(false);

			// A value of -1 is passed for whichever limit, time or packet count, was not selected.
			rangeTestSession = new RangeTestSession(
					rangeTestType,
					(LocalXBeeModule) device,
					remoteModule,
					tabController,
					txInterval,
					isLoop,
					isTime ? time : -1,
					isPackets ? numberOfPackets : -1,
					payload,
					rxTimeout,
					isSkipRssi);
			rangeTestSession.addRangeTestListener(this);
			rangeTestSession.start();
		} else {
			// Reached when the user deselects the toggle, or when rangeTestFinished fires it. The
			// listener is removed so that late callbacks from the stopped session no longer touch
			// the counters.
			rangeTestSession.stopSession();
			rangeTestSession.removeRangeTestListener(this);
			configureButton.setDisable(false);
			// The port is released only when a port name was found.
			if (portName != null)
				setPortBusy(portName, false);
		}

		// Update tooltip.
		startButton.getTooltip().setText(XStudioAddon.getBundle().getString(startButton.isSelected() ? "rangetest.tooltip.stop" : "rangetest.tooltip.start"));
	}

	/**
	 * Event handler for the configuration button (cog).
	 */
	@FXML
	private void handleConfigureRangeTest() {
		openConfigurationPopup(false);
	}

	/**
	 * Event handler for the button which exporting a range test session to a .csv file.
	 */
	@FXML
	private void handleExportRangeTestSession() {
		// Show 'choose file' dialog.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("rangetest.export.select_file"));
		// Opens in the last folder used, and proposes a file name built from the current date and
		// time.
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		fileChooser.setInitialFileName(
				MessageFormat.format(
						XStudioAddon.getBundle().getString("rangetest.export.filename"),
						DateUtils.getDateAndTimeNow(true)));
		fileChooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("rangetest.export.filter"), EXTENSION_CSV));
		File selectedFile = fileChooser.showSaveDialog(XStudioAddon.getMainStage().getOwner());
		// A null result means the dialog was cancelled, so nothing is exported.
		if (selectedFile == null)
			return;

		// Store the last used folder in the preferences.
		GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());

		// Export session view task.
		Service<Void> service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Build the data.
						StringBuffer data = new StringBuffer();
						// The CSV starts with a header line and one metadata row: local address,
						// serial port, operating mode, remote address, test type, payload as hex,
						// RX timeout and TX interval.
						data.append(XStudioAddon.getBundle().getString("rangetest.export.metadata_header")).append(NEW_LINE);
						data.append(MessageFormat.format(
								XStudioAddon.getBundle().getString("rangetest.export.metadata_entry"),
								device.addressProperty().get(),
								((LocalXBeeModule)device).serialPortProperty().get().toString(),
								((LocalXBeeModule)device).operatingModeProperty().get().getName(),
								remoteModule.addressProperty().get(),
								rangeTestType.getName(),
								HexUtils.byteArrayToHexString(payload),
								String.valueOf(rxTimeout),
								String.valueOf(txInterval)));
						// A blank line separates the metadata from the chart's session data.
						data.append(NEW_LINE).append(NEW_LINE);
						data.append(chart.getSessionData());

						// Write chart data to file.
						BufferedWriter writer = null;
						try {
							// FileWriter replaces any existing file. The finally block closes the
							// writer even if writing throws, and the exception then makes the
							// service fail.
							writer = new BufferedWriter(new FileWriter(selectedFile));
							writer.write(data.toString());
						} finally {
							if (writer != null)
								writer.close();
						}

						return null;
					}
				};
			}
		};
		// Set on failed handler.
		service.setOnFailed(event -> {
			// Logs the failure and shows an error popup that includes the exception message.
			AppLogger.logError(service.getException().getMessage(), service.getException());
			TabPopup.openErrorAsync(
					XStudioAddon.getBundle().getString("rangetest.error.export_session.title"),
					MessageFormat.format(
							XStudioAddon.getBundle().getString("rangetest.error.export_session.description"),
							service.getException().getMessage()),
							tabController);
		});
		// Create the progress dialog and start the service.
		XStudioAddon.createProgressDialog(
				service,
				XStudioAddon.getMainStage(),
				XStudioAddon.getBundle().getString("rangetest.export.task.title"),
				XStudioAddon.getBundle().getString("rangetest.export.task.description")
				);
		// Started after the progress dialog has been created for it.
		service.start();
	}

	@Override
	public void onAppearing() {
		super.onAppearing();
		// Does nothing while a session is running or the configuration popup is open, so coming
		// back to the page does not interrupt either one.
		if ((rangeTestSession != null && rangeTestSession.isActive()) || (configPopup != null && configPopup.isShown()))
			return;
		// With no remote module configured, the start button is fired after the current event.
		// This opens the configuration popup as soon as the page appears.
		if (remoteModule == null)
			Platform.runLater(() -> startButton.fire());
	}

	@Override
	protected boolean verifyDevice(DigiDevice device) {
		// Only local modules are accepted, and cellular ones are excluded.
		return device instanceof LocalXBeeModule && ((LocalXBeeModule)device).protocolProperty().get() != XBeeProtocol.CELLULAR;
	}

	@Override
	protected void executePostInitActions() {
		// Nothing to do here.
	}

	@Override
	public boolean canClose() {
		// The page may close freely unless a session is active.
		return rangeTestSession == null || !rangeTestSession.isActive();
	}

	@Override
	public boolean showCloseMessage() {
		// Stops the session only if the user answers YES, and then allows the close.
		if (TabPopup.openQuestion(
				XStudioAddon.getBundle().getString("close_tab.title"),
				XStudioAddon.getBundle().getString("close_tab.description.range_test.question"),
				tabController) == TabPopupButtonType.YES) {
			rangeTestSession.stopSession();
			return true;
		}

		return false;
	}

	@Override
	public boolean canShareDeviceConnection() {
		return false;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	@Override
	public boolean stopDeviceProcess(String deviceId) {
		// Stop the range test.
		if (rangeTestSession != null && rangeTestSession.isActive())
			rangeTestSession.stopSession();
		return true;
	}

	@Override
	public AppCapability getAppCapability() {
		return AppCapability.RANGE_TEST;
	}

	@Override
	protected void deviceUpdated() {
		// Nothing to do here.
	}

	/*
	 * Range test listener methods.
	 */

	@Override
	public void rangeTestError(String error) {
		// Errors are shown in a popup on the JavaFX thread.
		Platform.runLater(() -> TabPopup.openError(
				XStudioAddon.getBundle().getString("rangetest.error.title"),
				error,
				tabController));
	}

	@Override
	public void rangeTestFinished() {
		Platform.runLater(() -> {
			// The button is fired only while it is still selected, so that it runs the stop
			// branch. If the user had already stopped, firing would start a new test instead.
			if (startButton.isSelected()) {
				startButton.fire();
			}
		});
	}

	@Override
	public void packetSent() {
		Platform.runLater(() -> sentPacketsProperty.set(sentPacketsProperty.get() + 1));
	}

	@Override
	public void packetReceived() {
		Platform.runLater(() -> {
			// A reception counts only while sent minus errors minus lost exceeds received. For
			// example, with sent 10, errors 1 and lost 2, at most 7 receptions are counted, and an
			// 8th is ignored.
			if (sentPacketsProperty.get() - txErrorsProperty.get() - lostPacketsProperty.get() > receivedPacketsProperty.get()) {
				receivedPacketsProperty.set(receivedPacketsProperty.get() + 1);
				updatePercentage();
			}
		});
	}

	@Override
	public void localRSSIRead(int rssi) {
		Platform.runLater(() -> updateRssi(rssi, true));
	}

	@Override
	public void remoteRSSIRead(int rssi) {
		Platform.runLater(() -> updateRssi(rssi, false));
	}

	@Override
	public void transmitError() {
		Platform.runLater(() -> {
			// A failed transmission also counts as sent, so received, lost and errors together do
			// not exceed sent.
			txErrorsProperty.set(txErrorsProperty.get() + 1);
			sentPacketsProperty.set(sentPacketsProperty.get() + 1);
			updatePercentage();
		});
	}

	@Override
	public void packetLost() {
		Platform.runLater(() -> {
			lostPacketsProperty.set(lostPacketsProperty.get() + 1);
			updatePercentage();
		});
	}

	/*
	 * Private methods.
	 */

	/**
	 * Opens the configuration popup to set the different range test parameters.
	 * 
	 * @param start Whether the popup should start range test after configure or not.
	 * 
	 * @return {@code true} if configuration saved, {@code false} otherwise.
	 */
	private boolean openConfigurationPopup(boolean start) {
		// A mutable holder that the button lambda can set. It becomes true only when start/save is
		// clicked, so cancelling, another close or a load failure all return false.
		AtomicBoolean started = new AtomicBoolean(false);
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONFIGURATION));
		loader.setResources(XStudioAddon.getBundle());
		try {
			// A new popup is created on each call, replacing the previous reference.
			configPopup = new TabPopup(TabPopupType.CUSTOM, tabController);

			Node popupNode = loader.load();
			ConfigureRangeTestController controller = loader.<ConfigureRangeTestController>getController();
			// This local button shadows the startButton field. Its label reads start or save
			// depending on the caller.
			Button startButton = new Button(XStudioAddon.getBundle().getString(start ? "general.start" : "general.save"));
			startButton.setOnMouseClicked(event -> {
				// Copies every setting from the popup's controller into this controller, and casts
				// the chosen remote to RemoteXBeeModule.
				remoteModule = (RemoteXBeeModule) controller.getRemoteModule();
				rangeTestType = controller.getType();
				payload = controller.getPayload();
				rxTimeout = controller.getRxTimeout();
				txInterval = controller.getTxInterval();
				time = controller.getTime();
				numberOfPackets = controller.getNumberPackets();
				isTime = controller.isByTime();
				isPackets = controller.isByPackets();
				isLoop = controller.isLoop();
				isSkipRssi = controller.isSkipRssi();

				// The label shows the remote's address, followed by " - " and its name when the
				// name is non-empty.
				String target = remoteModule.addressProperty().get();
				if (remoteModule.nameProperty().get() != null && !remoteModule.nameProperty().get().isEmpty())
					target = String.format("%s - %s", target, remoteModule.nameProperty().get());
				remoteDeviceLabel.setText(target);
				remoteDeviceGridPane.setVisible(true);

				// Store started state.
				started.set(true);

				// Closes the popup and records OK as its result.
				configPopup.close();
				configPopup.resultProperty().set(TabPopupButtonType.OK);
			});
			Button cancelButton = new Button(TabPopupButtonType.CANCEL.getText());
			cancelButton.setOnMouseClicked(event -> {
				configPopup.close();
				configPopup.resultProperty().set(TabPopupButtonType.CANCEL);
			});

			// Fills the popup with the current values so it reopens with the last settings. The
			// remote module is passed only once one has been chosen.
			controller.setParentController(this);
			controller.setSaveButton(startButton);
			// Set device.
			controller.setDevice(device);
			// Set other parameters (remote module, mode, payload, delays, etc.).
			if (remoteModule != null)
				controller.setRemoteModule(remoteModule);
			controller.setType(rangeTestType);
			controller.setPayload(payload);
			controller.setRxTimeout(rxTimeout);
			controller.setTxInterval(txInterval);
			controller.setTime(time);
			controller.setNumberOfPackets(numberOfPackets);
			controller.setByTime(isTime);
			controller.setByPackets(isPackets);
			controller.setLoop(isLoop);
			controller.setSkipRssi(isSkipRssi);

			configPopup.setTitle(XStudioAddon.getBundle().getString("rangetest.configuration.title"));
			configPopup.setCustomButtons(new ArrayList<>(Arrays.asList(startButton, cancelButton)));
			configPopup.setPopupNode(popupNode);
			// Blocks until the popup closes, and then notifies the popup's controller.
			configPopup.showAndWait();
			controller.popupClosed();
		} catch (IOException e) {
			// On a load failure the stack trace is printed and no settings change, so the method
			// returns false.
			e.printStackTrace();
		}

		return started.get();
	}

	/**
	 * Updates the signal level for the given RSSI value.
	 * 
	 * @param rssi RSSI value to update.
	 * @param local Whether the update is for local or remote RSSI.
	 */
	private void updateRssi(int rssi, boolean local) {
		// Add RSSI value to chart.
		chart.addRssiData(rssi, local);

		// Update the RSSI labels.
		if (local)
			localRssiLabel.setText(String.valueOf(rssi));
		else
			remoteRssiLabel.setText(String.valueOf(rssi));

		// Update bars.
		updateBars(rssi, local? localRssiImageView : remoteRssiImageView);
	}

	/**
	 * Updates the signal level for the given RSSI value.
	 * 
	 * @param rssi RSSI value to update.
	 * @param imageView {@code ImageView} to update.
	 */
	private void updateBars(int rssi, ImageView imageView) {
		// A value of 0 or DEFAULT_DBM shows the unknown image and skips the mapping.
		if (rssi == 0 || rssi == DEFAULT_DBM) {
			// Unknown signal level (no signal).
			imageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength_unknown.png"));
			return;
		}

		// Strength is 100 * (rssi + 104) / 75 in integer arithmetic. For example, -60 gives 4400 /
		// 75 = 58, -29 gives 100, and -104 gives 0.
		int signalStrength;

		// Check limits, convert to -29 dBm => 100%, -104 dBm => 0%.
		if (rssi < MIN_DBM) {
			// Clamping keeps the strength within 0-100, so the band checks below cover every case.
			rssi = MIN_DBM;
		}
		if (rssi > MAX_DBM) {
			rssi = MAX_DBM;
		}

		// Calculate percentage mapping MIN_DBM - MAX_DBM range to 0-100.
		signalStrength = (100 * (rssi + (MIN_DBM * -1)) / (MAX_DBM - MIN_DBM));

		// Get signal level and update bars.
		if (signalStrength >= 0 && signalStrength <= 8) {
			// The bands are 0-8 for image 0, 9-26 for 1, 27-48 for 2, 49-70 for 3, 71-92 for 4 and
			// above 92 for 5. For example, a strength of 58 selects image 3.
			imageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength0.png"));
		} else if (signalStrength > 8 && signalStrength <= 26) {
			imageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength1.png"));
		} else if (signalStrength > 26 && signalStrength <= 48) {
			imageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength2.png"));
		} else if (signalStrength > 48 && signalStrength <= 70) {
			imageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength3.png"));
		} else if (signalStrength > 70 && signalStrength <= 92) {
			imageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength4.png"));
		} else {
			imageView.setImage(ImagesBundle.getImage("resources/graphics/images/signal_strength5.png"));
		}
	}

	/** 
	 * Reset all controls to their initial values.
	 */
	private void resetControls() {
		// Set default RSSI values.
		localRssiLabel.setText("-");
		// Labels return to "-" and both bars to the unknown image, by passing the DEFAULT_DBM
		// sentinel.
		remoteRssiLabel.setText("-");
		updateBars(DEFAULT_DBM, localRssiImageView);
		updateBars(DEFAULT_DBM, remoteRssiImageView);

		// Clear counters.
		sentPacketsProperty.set(0);
		txErrorsProperty.set(0);
		receivedPacketsProperty.set(0);
		lostPacketsProperty.set(0);
		// Setting 0 fires the pie listener, which sets 0 success and 100 failure whenever the
		// value was previously nonzero.
		percentageProperty.set(0);

		// Clear chart.
		chart.clearData();

		// Update percentage pie chart
		successSlice.setPieValue(100);
		// Overrides the split that the listener just applied, so each new test starts with a full
		// success pie while the label reads 0.
		failureSlice.setPieValue(0);

		// Check that the Remote RSSI grid is disabled for transparent mode or XTend.
		XBeeDevice xbeeDevice = ((LocalXBeeModule)device).getXBeeDevice();
		// Remote RSSI is greyed out, at half opacity, when the device is not in API mode or uses
		// the XTend protocol. This is re-evaluated at every start.
		if (!xbeeDevice.getMode().isApi() || xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND) {
			remoteRssiGrid.setDisable(true);
			remoteRssiImageView.setOpacity(0.5);
		} else {
			remoteRssiGrid.setDisable(false);
			remoteRssiImageView.setOpacity(1.0);
		}
	}

	/**
	 * Updates the percentage label of the received packets.
	 */
	private void updatePercentage() {
		// Check division by zero edge-cases.
		if (sentPacketsProperty.get() == receivedPacketsProperty.get() && sentPacketsProperty.get() == 0)
			return;

		// Returns early when nothing has been sent or received, which avoids dividing by zero.
		double percentage = 0;

		// Check if all the sent packets have been accounted for (received or errored).
		long finishedPackets = receivedPacketsProperty.get() + lostPacketsProperty.get() + txErrorsProperty.get();
		// Packets still in flight are left out of the denominator. For example, with sent 10,
		// received 6, lost 1 and errors 1, 8 are finished and 2 are pending, so the result is 6 /
		// 8 = 75.
		if (finishedPackets == sentPacketsProperty.get()) {
			// All packets have been accounted for.
			percentage = 100 * ((double)receivedPacketsProperty.get() / (double)sentPacketsProperty.get());
		} else if (finishedPackets < sentPacketsProperty.get()) {
			// Some packets have not reached an error or received state.
			// Do not compute them because they might get received in the future.
			long packetsInProgress = sentPacketsProperty.get() - finishedPackets;
			// When every sent packet is still pending, the denominator would be 0, so 100 is
			// reported directly, without rounding.
			if (sentPacketsProperty.get() - packetsInProgress == 0) {
				notifyPercentage(100);
				return;
			}
			percentage = 100 * ((double)receivedPacketsProperty.get() / (double)(sentPacketsProperty.get() - packetsInProgress));
		} else {
			// More packets accounted for than sent packets? 
			percentage = 100 * ((double)receivedPacketsProperty.get() / (double)sentPacketsProperty.get());
		}

		// Round to two decimal digits.
		percentage = Math.round(percentage * 100) / (double)100;

		// Double check limits.
		if (percentage > 100)
			percentage = 100;
		// After rounding to two decimals (2/3 gives 66.666..., then 6666.67, then 6667, then
		// 66.67), the value is clamped to 0-100.
		if (percentage < 0)
			percentage = 0;

		// Sets the percentage property, which updates the label and the pie through the bindings
		// from initialize, and adds a point to the chart.
		notifyPercentage(percentage);
	}

	/**
	 * Notifies the new percentage value.
	 * 
	 * @param percentage Percentage value to notify.
	 */
	private void notifyPercentage(double percentage) {
		// Set percentage property.
		percentageProperty.set(percentage);
		// Add percentage data point to chart.
		chart.addPercentageData(percentage);
	}
}
