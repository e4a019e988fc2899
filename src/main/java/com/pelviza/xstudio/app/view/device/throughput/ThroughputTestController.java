package com.pelviza.xstudio.app.view.device.throughput;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.DateUtils;
import com.pelviza.xstudio.app.utils.TimeUtils;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.device.throughput.models.IThroughputListener;
import com.pelviza.xstudio.app.view.device.throughput.models.ThroughputChart;
import com.pelviza.xstudio.app.view.device.throughput.models.ThroughputRecord;
import com.pelviza.xstudio.app.view.device.throughput.models.ThroughputSession;
import com.pelviza.xstudio.app.view.device.throughput.models.ThroughputType;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

/**
 * Class to control the throughput configuration operations from the user interface.
 */
public class ThroughputTestController extends AbstractNavigationPageController implements IThroughputListener {
	
	private static final String FXML_CONFIGURATION = "/com/pelviza/xstudio/app/view/device/throughput/ConfigureThroughputTest.fxml";
	
	@FXML
	private ToggleButton startButton;
	@FXML
	private Button configureButton;
	@FXML
	private Button exportButton;
	
	@FXML
	private GridPane remoteDeviceGridPane;
	
	@FXML
	private Label remoteDeviceTitleLabel;
	@FXML
	private Label remoteDeviceLabel;
	
	@FXML
	private GridPane parentGridPane;
	
	@FXML
	private Label transferRatioLabel;
	@FXML
	private Label avgTransferRatioLabel;
	@FXML
	private Label txPacketsLabel;
	@FXML
	private Label txBytesLabel;
	@FXML
	private Label elapsedTimeLabel;
	
	private ThroughputType throughputTestType = ConfigureThroughputTestController.DEFAULT_TYPE;
	
	private int txTimeout = 5000;
	private int time = 60;
	private int numberOfPackets = 100;
	private Integer randomPayloadSize;
	private boolean isTime = true;
	private boolean isPackets = false;
	private boolean isLoop = false;
	
	private ConfigureThroughputPayloadController.PayloadType payloadType;
	
	private XBeeModule remoteModule;
	
	private SimpleDoubleProperty transferRatioProperty;
	private SimpleDoubleProperty avgTransferRatioProperty;
	private SimpleLongProperty txPacketsProperty;
	private SimpleLongProperty txBytesProperty;
	private SimpleLongProperty elapsedTimeProperty;
	
	private SimpleBooleanProperty isLocalInAtProperty;
	
	private LinkedBlockingQueue<ThroughputRecord> recordsQueue = new LinkedBlockingQueue<ThroughputRecord>(250);
	
	private byte[] payload;
	
	private Timer timer;
	
	private ThroughputSession throughputSession;
	
	private ThroughputChart chart;
	
	private TabPopup configPopup;
	
	/**
	 * Class constructor. Instantiates a new {@code ThroughputTestController} 
	 * for the given parameters.
	 * 
	 * @param device The device related to this controller.
	 * @param tabController The tab controller where this controller will be placed.
	 */
	public ThroughputTestController(DigiDevice device, TabController tabController) {
		// Save the tab controller.
		setTabController(tabController);
		
		// Set the device.
		setDevice(device);

		// Create properties.
		isLocalInAtProperty = new SimpleBooleanProperty();
		// True while the local module is not in API mode, recomputed on every mode change. The
		// cast relies on verifyDevice accepting only LocalXBeeModule.
		isLocalInAtProperty.bind(Bindings.createBooleanBinding(() -> !((LocalXBeeModule)device).operatingModeProperty().get().isApi(), ((LocalXBeeModule)device).operatingModeProperty()));
		// Any operating-mode change discards the remote selection and payload choice. The next
		// start then reopens the configuration popup, because remoteModule is null.
		isLocalInAtProperty.addListener((observable, oldValue, newValue) -> {
			remoteDeviceGridPane.setVisible(false);
			exportButton.setDisable(true);
			remoteModule = null;
			payloadType = null;
			randomPayloadSize = null;
		});

		transferRatioProperty = new SimpleDoubleProperty(0.0d);
		avgTransferRatioProperty = new SimpleDoubleProperty(0.0d);
		txPacketsProperty = new SimpleLongProperty(0);
		txBytesProperty = new SimpleLongProperty(0);
		elapsedTimeProperty = new SimpleLongProperty(0);
	}
	
	/**
	 * Initializes the controller class. This method is automatically called after the
	 * fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		// Create the chart.
		chart = new ThroughputChart();
		parentGridPane.add(chart, 0, 0);
		// The chart spans every column of the grid.
		GridPane.setColumnSpan(chart, Integer.MAX_VALUE);
		
		// Add change listener to width and height properties to redraw the chart when they change.
		parentGridPane.widthProperty().addListener((observable, oldValue, newValue) -> {
			// The chart is redrawn and laid out again whenever the grid is resized.
			chart.redrawChart();
			parentGridPane.layout();
		});
		parentGridPane.heightProperty().addListener((observable, oldValue, newValue) -> {
			chart.redrawChart();
			parentGridPane.layout();
		});
		
		// Bind properties.
		transferRatioLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			return MessageFormat.format(XStudioAddon.getBundle().getString("throughput.n_kbps"), transferRatioProperty.get());
		}, transferRatioProperty));
		avgTransferRatioLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			return MessageFormat.format(XStudioAddon.getBundle().getString("throughput.n_kbps"), avgTransferRatioProperty.get());
		}, avgTransferRatioProperty));
		txPacketsLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			return String.valueOf(txPacketsProperty.get());
		}, txPacketsProperty));
		txBytesLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			return String.valueOf(txBytesProperty.get());
		}, txBytesProperty));
		elapsedTimeLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			return TimeUtils.formatTime(elapsedTimeProperty.get(), true);
		}, elapsedTimeProperty));
	}
	
	/**
	 * Called when the start button is pressed.
	 */
	@FXML
	private void handleStartStopThroughput() {
		// Get serial port from device.
		String serialPort = getSerialPortFromDevice(device);
		
		// JavaFX has already flipped the toggle before this handler runs. It is cleared here and
		// set again only after configuration and the port check succeed, so a cancelled popup or a
		// busy device leaves it unselected.
		if (startButton.isSelected()) {
			startButton.setSelected(false);
			// Configure the session before starting.
			if (remoteModule == null) {
				// Configuration is requested only when no remote has been chosen yet. starting
				// labels the confirm button Start.
				if (!openConfigurationPopup(true))
					return;
			}
			
			// Validate if the device is already in use.
			if (!canStartProcess(device))
				return;
			
			startButton.setSelected(true);
			// The port stays marked busy until the stop branch releases it.
			setPortBusy(serialPort, true);
			
			// Clear the chart and all throughput data.
			resetControls();
			
			// Disable configure button and enable export.
			configureButton.setDisable(true);
			// Export reads throughputSession and remoteModule, so it is enabled only once a
			// session has been created.
			exportButton.setDisable(false);
			
			// Create the throughput test session.
			throughputSession = new ThroughputSession(throughputTestType,
					(LocalXBeeModule)device,
					remoteModule,
					getTabController(),
					txTimeout,
					isTime ? time : -1, // -1 if the session is not limited by time.
					isPackets ? numberOfPackets : -1, // -1 if the session is not limited by number of packets.
					isLoop,
					payloadType == ConfigureThroughputPayloadController.PayloadType.MAXIMUM,
					payloadType == ConfigureThroughputPayloadController.PayloadType.RANDOM ? randomPayloadSize.intValue() : -1, // The payload size can only be used if the type is random.
					payloadType == ConfigureThroughputPayloadController.PayloadType.CUSTOM ? payload : null); // The payload can only be used if the type is custom.
			// Registered before start so the started, packet and record callbacks are not missed.
			throughputSession.addThroughputListener(this);
			
			// Start session.
			throughputSession.start();
			
		} else {
			// Stop session.
			throughputSession.stopSession();
			// Unregistered so callbacks arriving after the stop no longer update this page.
			throughputSession.removeThroughputListener(this);
			configureButton.setDisable(false);
			setPortBusy(serialPort, false);
		}
		
		// Reflects the final state, so an aborted start keeps the start tooltip.
		startButton.getTooltip().setText(XStudioAddon.getBundle().getString(startButton.isSelected() ? "throughput.tooltip.stop" : "throughput.tooltip.start"));
	}
	
	/**
	 * Called when the configure button is pressed.
	 */
	@FXML
	private void handleConfigureThroughput() {
		openConfigurationPopup(false);
	}
	
	/**
	 * Called when the user executes the export throughput test session action.
	 */
	@FXML
	private void handleExportThroughputTestSession() {
		// Create the file chooser dialog to select the destination file.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XStudioAddon.getBundle().getString("throughput.export.select_file"));
		// The dialog opens in the last directory used by any file chooser.
		fileChooser.setInitialDirectory(new File(GeneralPreferencesManager.getLastFileChooserPath()));
		fileChooser.setInitialFileName(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.export.filename"), DateUtils.getDateAndTimeNow(true)));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString("throughput.export.filter"), 
				new String[] {"*.csv"}));
		
		// Show the select destination file dialog.
		File selectedFile = fileChooser.showSaveDialog(XStudioAddon.getMainStage().getOwner());
		if (selectedFile == null)
			return;
		
		// Store the last file chooser path used.
		GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
		
		// Create and configure the export session service.
		Service<Void> service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {

					@Override
					protected Void call() throws Exception {
						// The file holds a metadata header, one metadata entry, a blank line, then
						// the chart's session data.
						StringBuffer sb = new StringBuffer();
						sb.append(XStudioAddon.getBundle().getString("throughput.export.metadata_header")).append("\n");
						sb.append(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.export.metadata_entry"),
								device.addressProperty().get(),
								((LocalXBeeModule)device).serialPortProperty().get().toString(),
								((LocalXBeeModule)device).operatingModeProperty().get().getName(),
								remoteModule.addressProperty().get(),
								throughputTestType.getName(),
								HexUtils.byteArrayToHexString(throughputSession.getPacketPayload()),
								String.valueOf(txTimeout))).append("\n").append("\n");
						sb.append(chart.getSessionData());
						
						// The writer is closed even if the write fails. The exception still
						// propagates, failing the service and triggering setOnFailed.
						BufferedWriter writer = null;
						try {
							writer = new BufferedWriter(new FileWriter(selectedFile));
							writer.write(sb.toString());
						} finally {
							if (writer != null)
								writer.close();
						}
						
						return null;
					}
				};
			}
		};
		
		// Define service on failed action.
		service.setOnFailed(event -> {
			// Logged with its stack trace and shown to the user in an error popup.
			AppLogger.logError(service.getException().getMessage(), service.getException());
			TabPopup.openErrorAsync(XStudioAddon.getBundle().getString("throughput.error.export_session.title"), 
					MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.export_session.description"), service.getException().getMessage()), getPopupController());
		});
		
		// Create the progress pop-up window.
		XStudioAddon.createProgressDialog(service, 
				XStudioAddon.getMainStage(), 
				XStudioAddon.getBundle().getString("throughput.export.task.title"), 
				XStudioAddon.getBundle().getString("throughput.export.task.description"));
		
		// Initialize and run the export task.
		service.start();
	}
	
	@Override
	public void onAppearing() {
		super.onAppearing();
		// Check if the session is already running.
		if (throughputSession != null && throughputSession.isActive() || 
				configPopup != null && configPopup.isShown())
			return;
		
		// Create and show the configuration pop-up.
		if (remoteModule == null) {
			// Firing the toggle selects it and runs handleStartStopThroughput, which opens the
			// configuration popup because no remote is set. runLater defers this until the page
			// has finished appearing.
			Platform.runLater(() -> startButton.fire());
			return;
		}
	}
	
	@Override
	protected boolean verifyDevice(DigiDevice device) {
		// Only local modules that are not cellular can run a throughput test.
		if (device instanceof LocalXBeeModule && ((LocalXBeeModule)device).protocolProperty().get() != XBeeProtocol.CELLULAR)
			return true;
		return false;
	}
	
	@Override
	protected void deviceUpdated() {}
	
	@Override
	protected void executePostInitActions() {}
	
	@Override
	public boolean canClose() {
		// Returning false while a session runs makes the tab ask through showCloseMessage before
		// closing.
		if (throughputSession != null && throughputSession.isActive())
			return false;
		return true;
	}
	
	@Override
	public boolean showCloseMessage() {
		TabPopupButtonType buttonType = TabPopup.openQuestion(XStudioAddon.getBundle().getString("close_tab.title"),
				XStudioAddon.getBundle().getString("close_tab.description.throughput.question"), getPopupController());
		if (buttonType == TabPopupButtonType.YES) {
			// Reached only after canClose returned false, so a session exists here.
			throughputSession.stopSession();
			return true;
		}
		return false;
	}
	
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.THROUGHPUT;
	}
	
	@Override
	public boolean canShareDeviceConnection() {
		// The session needs exclusive use of the device connection.
		return false;
	}
	
	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}
	
	@Override
	public boolean stopDeviceProcess(String message) {
		// Stops any running session and always reports that the process was stopped.
		if (throughputSession != null && throughputSession.isActive())
			throughputSession.stopSession();
		return true;
	}
	
	@Override
	public void throughputError(String message) {
		// Listener callbacks may arrive off the FX thread, so UI work is posted with runLater.
		Platform.runLater(() -> {
			// Open error pop-up.
			TabPopup.openError(XStudioAddon.getBundle().getString("throughput.error.title"), message, getPopupController());
		});
	}
	
	@Override
	public void throughputFinished() {
		// The session ended on its own, by reaching its time or packet limit. Firing the
		// still-selected toggle runs the stop branch, which releases the port and re-enables
		// configure. If the user already stopped it, nothing happens.
		if (startButton.isSelected())
			Platform.runLater(() -> startButton.fire());	
	}
	
	@Override
	public void throughputStarted() {
		// Start reading records from the queue.
		new RefreshChartThread().start();
		
		// Start elapsed time timer.
		startElapsedTime();		
	}
	
	@Override
	public void packetSent() {
		Platform.runLater(() -> {
			// Runs on the FX thread, so these increments do not race. For example, 100 packets
			// with a payload length of 64 add up to 6400 bytes.
			txPacketsProperty.set(txPacketsProperty.get() + 1);
			txBytesProperty.set(txBytesProperty.get() + throughputSession.getPayloadLength());
		});
	}
	
	@Override
	public void newRecordGenerated(ThroughputRecord record) {
		// add, unlike offer, throws IllegalStateException once the 250-slot queue is full. The
		// refresh thread drains it every 250 ms to keep room.
		recordsQueue.add(record);
	}
	
	/**
	 * Opens the throughput test configuration pop-up.
	 * 
	 * @param starting {@code true} if the test must start after the configuration is done,
	 *                 {@code false} otherwise.
	 * 
	 * @return {@code true} if the configuration was done, {@code false} otherwise.
	 */
	private boolean openConfigurationPopup(boolean starting) {
		// A mutable holder is needed because the save handler lambda cannot assign a local
		// variable.
		AtomicBoolean confirmed = new AtomicBoolean(false);
		FXMLLoader uiLoader = new FXMLLoader(getClass().getResource(FXML_CONFIGURATION));
		uiLoader.setResources(XStudioAddon.getBundle());
		Node configurationPopupNode = null;
		try {
			ConfigureThroughputTestController controller = new ConfigureThroughputTestController(this, device);
			uiLoader.setController(controller);
			configurationPopupNode = uiLoader.load();
			// Create the start/save button.
			Button saveButton = new Button(XStudioAddon.getBundle().getString(starting ? "general.start" : "general.save"));
			saveButton.setOnMouseClicked(mouseEvent -> {
				// Settings are copied back only on save. Cancel keeps the previous configuration.
				remoteModule = controller.getRemoteModule();
				throughputTestType = controller.getType();
				payloadType = controller.getPayloadType();
				randomPayloadSize = controller.getRandomPayloadSize();
				payload = controller.getPayload();
				txTimeout = controller.getTxTimeout();
				time = controller.getTime();
				numberOfPackets = controller.getNumberPackets();
				isTime = controller.isByTime();
				isPackets = controller.isByPackets();
				isLoop = controller.isLoop();
				
				// Check if the local module is in transparent mode.
				boolean inAT = !((LocalXBeeModule)device).operatingModeProperty().get().isApi();
				remoteDeviceTitleLabel.setText(XStudioAddon.getBundle().getString(!inAT ? "throughput.configuration.remote_device"
						: "throughput.configuration.secondary_local_device"));
				
				// Shown as "address - name" only when the name is non-empty, otherwise just the
				// address.
				String remoteLabelText = remoteModule.addressProperty().get();
				if (remoteModule.nameProperty().get() != null && !remoteModule.nameProperty().get().isEmpty())
					remoteLabelText = String.format("%s - %s", remoteLabelText, remoteModule.nameProperty().get());
				
				remoteDeviceLabel.setText(remoteLabelText);
				remoteDeviceGridPane.setVisible(true);
				confirmed.set(true);
				// The popup is closed first and its result set afterwards.
				configPopup.close();
				configPopup.resultProperty().set(TabPopupButtonType.OK);
			});
			// Create cancel button.
			Button cancelButton = new Button(TabPopupButtonType.CANCEL.getText());
			cancelButton.setOnMouseClicked(mouseEvent -> {
				configPopup.close();
				configPopup.resultProperty().set(TabPopupButtonType.CANCEL);
			});
			controller.setSaveButton(saveButton);
			
			// Set remote device data before showing the popup.
			if (remoteModule != null)
				controller.setRemoteModule(remoteModule);
			controller.setType(throughputTestType);
			controller.setPayloadType(payloadType);
			controller.setRandomPayloadSize(randomPayloadSize);
			controller.setPayload(payload);
			controller.setTxTimeout(txTimeout);
			controller.setTime(time);
			controller.setNumberOfPackets(numberOfPackets);
			controller.setByTime(isTime);
			controller.setByPackets(isPackets);
			controller.setLoop(isLoop);
			
			// Create, configure and open the configuration pop-up.
			configPopup = new TabPopup(TabPopupType.CUSTOM, getPopupController());
			configPopup.setTitle(XStudioAddon.getBundle().getString("throughput.configuration.title"));
			configPopup.setCustomButtons(new ArrayList<Button>(Arrays.asList(saveButton, cancelButton)));
			configPopup.setPopupNode(configurationPopupNode);
			// Blocks until the popup closes, so confirmed reflects whether save was pressed.
			configPopup.showAndWait();
			controller.popupClosed();
		} catch (IOException e) {
			// A failed FXML load leaves confirmed false, so the caller does not start.
			e.printStackTrace();
		}
		
		return confirmed.get();
	}
	
	/**
	 * Resets all controls and clears the chart.
	 */
	private void resetControls() {
		// Clear data from chart (and remove remaining records from queue).
		transferRatioProperty.set(0.0d);
		avgTransferRatioProperty.set(0.0d);
		txPacketsProperty.set(0);
		txBytesProperty.set(0);
		elapsedTimeProperty.set(0);
		// Records left from a previous session must not appear in the new chart.
		recordsQueue.clear();
		chart.clearData();
	}
	
	/**
	 * Updates the chart record values. To avoid long redraws, a new value will be
	 * added every 250 ms. To do it, the average of all records available in the queue 
	 * will be calculated and then added.
	 */
	private void updateChartValues() {
		Platform.runLater(() -> {
			// All records queued since the last tick collapse into one chart point. For example,
			// instant values 10.0, 12.5 and 11.0 give 33.5 / 3 = 11.1666..., which rounds to
			// 11.17.
			double avg = 0.0d;
			double avgAvg = 0.0d;
			int counter = 0;
			ThroughputRecord newRecord = recordsQueue.poll();
			while (newRecord != null) {
				counter++;
				avg += newRecord.getInstantValue();
				avgAvg += newRecord.getAvgValue();
				newRecord = recordsQueue.poll();
			}
			
			// An empty queue adds no point, so the labels keep their last values.
			if (counter > 0) {
				double finalAvg = Math.round(avg / counter * 100d) / 100d;
				double finalAvgAvg = Math.round(avgAvg / counter * 100d) / 100d;
				chart.addData(finalAvg, finalAvgAvg);
				
				transferRatioProperty.set(finalAvg);
				avgTransferRatioProperty.set(finalAvgAvg);
			}
		});
	}
	
	/**
	 * Starts the timer that is responsible of updating the elapsed time label.
	 */
	private void startElapsedTime() {
		// Elapsed time is whole seconds through integer division. For example, 61500 ms shows as
		// 61.
		Long startTime = System.currentTimeMillis();
		// A daemon timer does not keep the JVM alive after the window closes.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(() -> elapsedTimeProperty.set((System.currentTimeMillis() - startTime) / 1000));				
			}
		}, 0, 1000);
	}
	
	/**
	 * Stops the elapsed time timer.
	 */
	private void stopElapsedTime() {
		// timer is null until the first session has started.
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Class to update the chart while a throughput session is running.
	 */
	private class RefreshChartThread extends Thread {
		
		@Override
		public void run() {
			// Polls every 250 ms for as long as the session stays active.
			while (throughputSession.isActive()) {
				updateChartValues();
				
				// Interruption is ignored. Only the session becoming inactive ends the loop.
				try { Thread.sleep(250); } catch (InterruptedException e) { }
			}
			
			// One more drain after the session goes inactive, so records queued during the final
			// interval still reach the chart.
			stopElapsedTime();
			updateChartValues();
		}
	}

}
