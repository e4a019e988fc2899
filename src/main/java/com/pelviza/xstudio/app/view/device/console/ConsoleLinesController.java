package com.pelviza.xstudio.app.view.device.console;

import com.pelviza.xbee.AbstractXBeeSerialPort;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * This class is the controller for the console lines view.
 */
public class ConsoleLinesController {

	// Constants.
	private static final String STYLE_READ_ONLY_LINE_ON = "read-only-line-on";

	/**
	 * Poll interval of the line monitor in milliseconds.
	 */
	private static final int REFRESH_TIME = 100;

	// Variables.
	@FXML	private GridPane rootPane;

	@FXML	private Pane ctsLinePane;
	@FXML	private Pane cdLinePane;
	@FXML	private Pane dsrLinePane;

	@FXML	private RadioButton dtrLineButton;
	@FXML	private RadioButton rtsLineButton;
	@FXML	private RadioButton brkLineButton;

	@FXML	private Label ctsLineLabel;
	@FXML	private Label cdLineLabel;
	@FXML	private Label dsrLineLabel;
	@FXML	private Label dtrLineLabel;
	@FXML	private Label rtsLineLabel;
	@FXML	private Label brkLineLabel;

	private AbstractXBeeSerialPort serialPort;

	private boolean oldCTSEnabled;
	private boolean oldCDEnabled;
	private boolean oldDSREnabled;
	private boolean oldDTREnabled;
	private boolean oldRTSEnabled;
	private boolean oldBRKEnabled;

	private boolean ctsEnabled;
	private boolean cdEnabled;
	private boolean dsrEnabled;
	private boolean dtrEnabled;
	private boolean rtsEnabled;
	private boolean brkEnabled;

	private volatile boolean monitorLines;

	private RefreshLinesThread refreshLinesThread;

	/**
	 * Initializes the controller class, similar to a constructor. This method is automatically called after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		// Centers the label in its pane: with a pane 60 wide and a label 20 wide, layoutX is (60 -
		// 20) / 2 = 20.
		ctsLineLabel.layoutXProperty().bind(ctsLinePane.widthProperty().subtract(ctsLineLabel.widthProperty()).divide(2));
		ctsLineLabel.layoutYProperty().bind(ctsLinePane.heightProperty().subtract(ctsLineLabel.heightProperty()).divide(2));

		cdLineLabel.layoutXProperty().bind(cdLinePane.widthProperty().subtract(cdLineLabel.widthProperty()).divide(2));
		cdLineLabel.layoutYProperty().bind(cdLinePane.heightProperty().subtract(cdLineLabel.heightProperty()).divide(2));

		dsrLineLabel.layoutXProperty().bind(dsrLinePane.widthProperty().subtract(dsrLineLabel.widthProperty()).divide(2));
		dsrLineLabel.layoutYProperty().bind(dsrLinePane.heightProperty().subtract(dsrLineLabel.heightProperty()).divide(2));

		// Controls stay disabled until startMonitoringLines succeeds.
		setConsoleLinesControlsEnabled(false);
	}

	/**
	 * Sets the serial port associated to this console lines view.
	 * 
	 * @param serialPort The serial port associated to this console lines view.
	 */
	public void setSerialPort(AbstractXBeeSerialPort serialPort) {
		this.serialPort = serialPort;
	}

	/**
	 * Toggles the state of the clicked button according to its source:
	 * <ul>
	 * <li>If it is the <b>dtrLineButton</b> toggles the serial port DTR line state.</li>
	 * <li>If it is the <b>rtsLineButton</b> toggles the serial port RTS line state.</li>
	 * <li>If it is the <b>brkLineButton</b> toggles the serial port BREAK line state.</li>
	 * </ul>
	 * 
	 * @param event The action event that was triggered.
	 */
	@FXML
	private void toggleLine(ActionEvent event) {
		// Clicks do nothing without a connected port.
		if (serialPort == null || !serialPort.isConnected())
			return;
		// The event source is matched by identity against the injected buttons. BREAK is driven
		// through setBreakLong.
		if (event.getSource() == dtrLineButton)
			serialPort.setDTR(!serialPort.isDTR());
		else if (event.getSource() == rtsLineButton)
			serialPort.setRTS(!serialPort.isRTS());
		else if (event.getSource() == brkLineButton)
			serialPort.setBreakLong(!serialPort.isBreak());
	}

	/**
	 * Starts monitoring the signaling lines of the serial port.
	 */
	public void startMonitoringLines() {
		// Without a connected port, monitoring never starts and the controls stay disabled.
		if (serialPort == null || !serialPort.isConnected())
			return;
		// Resetting before the poller starts makes its first pass compare against false, so every
		// line that is on gets shown.
		resetLinesStatus();
		setConsoleLinesControlsEnabled(true);
		monitorLines = true;
		refreshLinesThread = new RefreshLinesThread();
		refreshLinesThread.start();
	}

	/**
	 * Stops monitoring the signaling lines of the serial port.
	 */
	public void stopMonitoringLines() {
		// The flag is cleared and the poller is waited for, which takes up to REFRESH_TIME ms,
		// so none of its updates arrive after the reset below.
		monitorLines = false;
		if (refreshLinesThread != null) {
			try {
				refreshLinesThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			refreshLinesThread = null;
		}
		setConsoleLinesControlsEnabled(false);
		resetLinesStatus();
	}

	/**
	 * Hides this console lines panel control.
	 */
	public void hideControl() {
		rootPane.setVisible(false);
	}

	/**
	 * Resets the status on all signaling lines of the serial port.
	 */
	private void resetLinesStatus() {
		// Reset old values.
		oldCTSEnabled = false;
		oldCDEnabled = false;
		oldDSREnabled = false;
		oldDTREnabled = false;
		oldRTSEnabled = false;
		oldBRKEnabled = false;
		// Reset UI values.
		Platform.runLater(() -> {
			ctsLinePane.getStyleClass().remove(STYLE_READ_ONLY_LINE_ON);
			cdLinePane.getStyleClass().remove(STYLE_READ_ONLY_LINE_ON);
			dsrLinePane.getStyleClass().remove(STYLE_READ_ONLY_LINE_ON);
			dtrLineButton.setSelected(false);
			rtsLineButton.setSelected(false);
			brkLineButton.setSelected(false);
		});
	}

	/**
	 * Enables/disables all console lines controls.
	 * 
	 * @param enabled {@code true} to enable console lines controls, {@code false} to disable them.
	 */
	private void setConsoleLinesControlsEnabled(boolean enabled) {
		ctsLinePane.setDisable(!enabled);
		cdLinePane.setDisable(!enabled);
		dsrLinePane.setDisable(!enabled);
		dtrLineButton.setDisable(!enabled);
		rtsLineButton.setDisable(!enabled);
		brkLineButton.setDisable(!enabled);
		dtrLineLabel.setDisable(!enabled);
		rtsLineLabel.setDisable(!enabled);
		brkLineLabel.setDisable(!enabled);
	}

	/**
	 * Refresh the status of the serial port lines.
	 */
	private class RefreshLinesThread extends Thread {

		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// With no port the thread ends at once.
			if (serialPort == null)
				return;
			while (monitorLines && serialPort.isConnected()) {
				ctsEnabled = serialPort.isCTS();
				cdEnabled = serialPort.isCD();
				dsrEnabled = serialPort.isDSR();
				dtrEnabled = serialPort.isDTR();
				rtsEnabled = serialPort.isRTS();
				brkEnabled = serialPort.isBreak();

				// Only a change is queued to the FX thread. Old values start false after a reset,
				// so the first poll posts only the lines that are already on.
				if (ctsEnabled != oldCTSEnabled)
					Platform.runLater(() -> {
						// The contains check keeps the style class from being added twice, since
						// one remove call takes out only one copy. The lambda reads the field when
						// it runs, so it shows the latest polled value.
						if (ctsEnabled && !ctsLinePane.getStyleClass().contains(STYLE_READ_ONLY_LINE_ON))
							ctsLinePane.getStyleClass().add(STYLE_READ_ONLY_LINE_ON);
						else if (!ctsEnabled)
							ctsLinePane.getStyleClass().remove(STYLE_READ_ONLY_LINE_ON);
					});
				oldCTSEnabled = ctsEnabled;
				
				if (cdEnabled != oldCDEnabled)
					Platform.runLater(() -> {
						if (cdEnabled && !cdLinePane.getStyleClass().contains(STYLE_READ_ONLY_LINE_ON))
							cdLinePane.getStyleClass().add(STYLE_READ_ONLY_LINE_ON);
						else if (!cdEnabled)
							cdLinePane.getStyleClass().remove(STYLE_READ_ONLY_LINE_ON);
					});
				oldCDEnabled = cdEnabled;

				if (dsrEnabled != oldDSREnabled)
					Platform.runLater(() -> {
						if (dsrEnabled && !dsrLinePane.getStyleClass().contains(STYLE_READ_ONLY_LINE_ON))
							dsrLinePane.getStyleClass().add(STYLE_READ_ONLY_LINE_ON);
						else if (!dsrEnabled)
							dsrLinePane.getStyleClass().remove(STYLE_READ_ONLY_LINE_ON);
					});
				oldDSREnabled = dsrEnabled;
				
				// Button selection follows the polled DTR state, so a click shows its result on
				// the next poll.
				if (dtrEnabled != oldDTREnabled)
					Platform.runLater(() -> dtrLineButton.setSelected(dtrEnabled));
				oldDTREnabled = dtrEnabled;

				if (rtsEnabled != oldRTSEnabled)
					Platform.runLater(() -> rtsLineButton.setSelected(rtsEnabled));
				oldRTSEnabled = rtsEnabled;

				if (brkEnabled != oldBRKEnabled)
					Platform.runLater(() -> brkLineButton.setSelected(brkEnabled));
				oldBRKEnabled = brkEnabled;

				try {
					// An interrupt is swallowed and polling goes on. Only clearing monitorLines or
					// a disconnected port ends the loop.
					Thread.sleep(REFRESH_TIME);
				} catch (InterruptedException e) {}
			}
		}
	}
}
