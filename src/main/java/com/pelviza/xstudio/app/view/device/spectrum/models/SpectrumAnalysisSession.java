package com.pelviza.xstudio.app.view.device.spectrum.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.XBeeConfigurationPopup;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

/**
 * Runs one spectrum analysis of a local module on its own thread. It configures the module, reads
 * an RSSI sample every interval until stopped or a limit is reached, then restores the module
 * settings and notifies the listeners.
 */
public class SpectrumAnalysisSession extends Thread {

	private static final String PROCESS_ID_SPECTRUM = "SPECTRUM_ANALYSIS";

	private static final String CHANNEL_PREFIX = "CH";

	private static final String SC_SETTING = "SC";
	private static final String CM_SETTING = "CM";
	private static final String ED_SETTING = "ED";
	private static final String RM_SETTING = "RM";
	private static final String AF_SETTING = "AF";
	private static final String MF_SETTING = "MF";
	private static final String SD_SETTING = "SD";

	private static final String VALUE_SC_S1 = "FFFF";
	/**
	 * 1FFE has twelve bits set, bits 1 to 12, the same number as the channels built for the
	 * hardware that receives it.
	 */
	private static final String VALUE_SC_S1_PRO = "1FFE";
	private static final String VALUE_SC_ZIGBEE = "7FFF";
	private static final String VALUE_CM_S8 = "3FFFFFFF";
	private static final String VALUE_CM_XB8X = "3EFFFDFF";
	private static final String VALUE_SD_MIN = "0";

	private static final String ERROR_ANALYSIS_NOT_SUPPORTED = XStudioAddon.getBundle().getString("spectrum.error.not_supported");

	/* Variables. */
	private int interval = 0;
	/**
	 * -1 disables the duration limit; any other value is in seconds. It is checked only when loop
	 * is false.
	 */
	private int duration = -1;
	/**
	 * -1 disables the sample-count limit. It is checked only when loop is false.
	 */
	private int numberOfSamples = -1;
	private int sampleCount = 0;

	private int minimumFrequencies = 0;
	private int availableFrequencies = 0;
	private int partialAnalysisRounds = 0;
	private int frequencyIndex = 0;
	/**
	 * Bit n set means frequency n is available. It is read from AF during pre-configuration and
	 * stays null until then.
	 */
	private BigInteger availableFrequenciesMask;
	/**
	 * Holds the timeout from before the THREAD increase; 0 means the timeout was not changed.
	 */
	private int oldThreadTimeout = 0;

	private boolean loop;
	/**
	 * Written by stopSession from another thread and polled by the read loop.
	 */
	private volatile boolean running = false;

	private long startTime;

	// Variables.
	private LocalXBeeModule localModule;
	private XBeeDevice localDevice;
	private TabController tabController;

	// XBee settings.
	private AbstractXBeeSetting scSetting;
	private AbstractXBeeSetting afSetting;
	private AbstractXBeeSetting mfSetting;
	private AbstractXBeeSetting cmSetting;
	private AbstractXBeeSetting sdSetting;

	private String oldSCXBeeValue;
	private String oldCMXBeeValue;
	private String oldSDXBeeValue;

	/* Spectrum variables. */
	private String configurationError = null;

	private ChannelSeries channels;
	private ArrayList<ISpectrumAnalysisListener> listeners = new ArrayList<ISpectrumAnalysisListener>();

	private XBeeConfigurationPopup xbeeConfigurationPopup;

	/* Control variables. */
	private volatile boolean finishing = false;

	/**
	 * Class constructor. Instantiates a new {@code SpectrumAnalysisSession} with the
	 * provided parameters.
	 * 
	 * @param localModule Local XBee module to perform spectrum analysis.
	 * @param tabController Tab controller.
	 * @param channels Spectrum analysis channels.
	 * @param interval Spectrum analysis interval.
	 * @param loop Spectrum analysis loop mode.
	 * @param duration Spectrum analysis duration value.
	 * @param numberOfSamples Spectrum analysis number of samples value.
	 * 
	 */
	public SpectrumAnalysisSession(LocalXBeeModule localModule, TabController tabController, ChannelSeries channels, int interval,
			boolean loop, int duration, int numberOfSamples) {
		this.localModule = localModule;
		// The device is taken from the module once. setLocalDevice replaces it, but the firmware
		// description is still looked up through localModule.
		this.localDevice = localModule.getXBeeDevice();
		this.tabController = tabController;
		this.channels = channels;
		this.interval = interval;
		this.loop = loop;
		this.duration = duration;
		this.numberOfSamples = numberOfSamples;

		this.xbeeConfigurationPopup = new XBeeConfigurationPopup(tabController);
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Initialize variables.
		running = true;
		finishing = false;
		sampleCount = 0;
		configurationError = null;
		minimumFrequencies = 0;
		availableFrequencies = 0;
		partialAnalysisRounds = 0;
		frequencyIndex = 0;

		// Device pre-configuration must come first. It reads AF and MF, and preConfigureChannels
		// builds its channels from availableFrequenciesMask and fails without it.
		try {
			// Pre-configure device.
			preConfigureDevice();
			// A return here still goes through finally. Settings are restored, disconnectDevice is
			// called without a prior connectDevice, and listeners receive the error and then
			// spectrumAnalysisFinished.
			if (configurationError != null) {
				running = false;
				notifyError(configurationError);
				return;
			}

			// Pre-configure channels.
			preConfigureChannels();
			if (configurationError != null) {
				running = false;
				notifyError(configurationError);
				return;
			}

			// Open device.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(localDevice, PROCESS_ID_SPECTRUM);

			// Initialize timer.
			startTime = System.currentTimeMillis();

			// Perform read operation.
			while (running) {

				// Ensure running.
				if (!running)
					break;

				// Calculate next read time.
				long nextTime = System.currentTimeMillis() + interval;

				// Send spectrum read sample.
				readSample();
				// Counts the sample even when readSample returned early on a null answer.
				sampleCount++;

				// If not in loop mode, check max number of samples and duration.
				if (!loop) {
					// Check max number of samples.
					if (numberOfSamples != -1 && sampleCount >= numberOfSamples) {
						running = false;
						// continue re-tests running, so the loop ends without waiting for the
						// interval.
						continue;
					}

					// Check duration.
					if (duration != -1 && System.currentTimeMillis() >= startTime + (duration * 1000)) {
						running = false;
						continue;
					}
				}

				// Wait for interval milliseconds.
				while (running && System.currentTimeMillis() < nextTime) {
					// Sleeps in 50 ms steps so that stopSession ends the wait within about 50 ms.
					// nextTime is taken before the read, so a read longer than interval is
					// followed by the next one at once.
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {}
				}
			}

		} catch (Exception e) {
			running = false;
			AppLogger.logError(e.getMessage(), e);
			notifyError(e.getMessage());
		} finally {
			// Reset variables.
			finishing = false;

			// Post-configure device.
			postConfigureDevice();

			// Close device.
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice, PROCESS_ID_SPECTRUM, false);

			// Notify finished.
			notifyFinish();
		}
	}

	/**
	 * Executes the spectrum analysis sample read operation. Reads the proper setting to obtain spectrum analysis data and notifies all listeners of a sample read.
	 * 
	 * @throws Exception if there is any error reading the RSSIs.
	 */
	private void readSample() throws Exception {
		try {
			String answer = null;

			// If the device is in AT mode (or is a Digi XTend device) enter in AT command mode.
			if (!localDevice.getMode().isApi() || localDevice.getXBeeProtocol() == XBeeProtocol.XTEND
					|| (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM
					&& localDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue())) {
				// Command mode is entered only when the module is not already in it. The
				// one-second pause before entering is therefore not repeated on every sample while
				// the module stays in command mode.
				if (!localDevice.isInATCommandMode()) {
					Thread.sleep(1000);
					localDevice.enterATCommandMode();
				}
			}

			// Check devices that require a partial analysis.
			if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3
					|| (((HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SX_PRO
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR))
					&& localDevice.getXBeeProtocol() == XBeeProtocol.SX)) {

				// Check the minimum number of frequencies.
				if (minimumFrequencies == 0) {
					// minimumFrequencies stays 0 when the MF setting was missing or not read, and
					// the division below needs it to be nonzero.
					throw new Exception(ERROR_ANALYSIS_NOT_SUPPORTED);
				}

				// Calculate number of rounds to read all frequencies.
				partialAnalysisRounds = channels.getNumChannels() / minimumFrequencies;
				if (channels.getNumChannels() % minimumFrequencies != 0) {
					partialAnalysisRounds++;
				}

				// Reset current channel index.
				frequencyIndex = 0;
				for (int i = 0; i < partialAnalysisRounds; i++) {
					// Calculate and set proper channel mask.
					byte[] channelMaskBytes = calculateChannelMask(i).toByteArray();
					String channelMaskString = HexUtils.byteArrayToHexString(channelMaskBytes);
					XBeeConfiguration.setParameter(localDevice, CM_SETTING, channelMaskString, false, null);

					// Send AC command in AT mode.
					if (!localDevice.getMode().isApi()) {
						// In AT mode AC is sent so that the mask set above applies before ED is
						// read.
						XBeeConfiguration.sendATCommand(localDevice, new ATCommand("AC"), false, null);
					}

					// Get the energy detect value for the previously configured frequency mask.
					answer = XBeeConfiguration.readParameter(localDevice, ED_SETTING, false, null);
					if (answer != null) {
						parsePartialAnalysisAnswer(i, answer);
					}
				}
			} else {
				// Depending on the protocol.
				switch (localDevice.getXBeeProtocol()) {
				case XTEND:
					// XTend modules report through RM; all other modules report through ED.
					answer = XBeeConfiguration.readParameter(localDevice, RM_SETTING, false, null);
					break;
				default:
					answer = XBeeConfiguration.readParameter(localDevice, ED_SETTING, false, null);
					break;
				}

				// Check that answer is not null.
				if (answer == null) {
					// A null answer produces no RSSI values and no sampleRead event.
					return;
				}

				// Parse RSSI values.
				parseAnalysisAnswer(answer);
			}

			// Notify that a sample has been read.
			notifySampleRead();

		} catch (Exception e) {
			// Log the error and rethrow it with a descriptive message.

			AppLogger.logError(e.getMessage(), e);
			// Every failure, including the unsupported-analysis one above, reaches run() wrapped
			// in the send-packet message, and run() then stops the session.
			throw new Exception(MessageFormat.format(XStudioAddon.getBundle().getString("spectrum.error.send_packet"), e.getMessage()));
		}
	}

	/**
	 * Parses the provided answer and calculates all the RSSI values for the spectrum analysis.
	 * 
	 * @param answer Spectrum analysis answer.
	 */
	private void parseAnalysisAnswer(String answer) {
		String[] RSSIArray = null;

		// Expected answer format in AT mode: "49,4C,48,47,46,43,46,46,48,4D,4D,50,4D,4A,50,4E".
		switch (localDevice.getXBeeProtocol()) {
		case DIGI_MESH:
		case DIGI_POINT:
		case SX:
		case ZIGBEE:
		case THREAD:
			switch (localDevice.getMode()) {
			case AT:
				RSSIArray = answer.trim().split(",");
				break;
			default:
				// API mode answers are one hex string without separators, two characters per
				// value. For example, "494C48" gives "49", "4C", "48".
				RSSIArray = splitString(answer.trim(), 2);
				break;
			}
			break;
		case RAW_802_15_4:
			switch (localDevice.getMode()) {
			case AT:
				if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_MICRO_SMT
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_TH
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_RESERVED
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_96K
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE_RR_TH) {
					RSSIArray = answer.trim().split(",");
				} else {
					// These AT answers are separated by spaces rather than commas.
					RSSIArray = answer.trim().split(" ");
				}
				break;
			default:
				RSSIArray = splitString(answer.trim(), 2);
				break;
			}
			break;
		case XTEND:
			RSSIArray = answer.trim().split(" ");
			break;
		case XTEND_DM:
			if ((localDevice.getMode().isApi() && localDevice.getHardwareVersion().getValue() != HardwareVersionEnum.XT09_XXX.getValue())) {
				RSSIArray = splitString(answer.trim(), 2);
			} else {
				RSSIArray = answer.trim().split(",");
			}
			break;
		default:
			break;
		}

		// Notify of each successful rssi reading.
		for (int i = 0; i < RSSIArray.length; i++) {
			// Empty entries are skipped but keep their position, so entry i always belongs to
			// channel i.
			if (RSSIArray[i].trim().length() != 0) {
				// THREAD devices report signed byte values, the rest of protocols report the magnitude of a negative value.
				if(localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {
					// THREAD values are two's-complement bytes: "C4" is 196, which gives -60.
					notifyChannelRSSIRead(i, Integer.valueOf(RSSIArray[i], 16).intValue() - 256);
				} else {
					// Other protocols report the magnitude: "49" is 73, which gives -73.
					notifyChannelRSSIRead(i, -1 * Integer.valueOf(RSSIArray[i], 16));
				}
			}
		}
	}

	/**
	 * Parses the provided answer and calculates all the RSSI values for every partial spectrum analysis performed 
	 * when not all frequencies are available.
	 * 
	 * @param round Current round of the partial analysis process.
	 * @param answer Spectrum analysis answer.
	 */
	private void parsePartialAnalysisAnswer(int round, String answer) {
		String[] RSSIArray = null;

		// Expected answer format in AT mode: "49,4C,48,47,46,43,46,46,48,4D,4D,50,4D,4A,50,4E".
		switch (localDevice.getMode()) {
		case AT:
			RSSIArray = answer.trim().split(",");
			break;
		default:
			RSSIArray = splitString(answer.trim(), 2);
			break;
		}

		// Calculate starting index range to discard frequencies.
		int indexToDiscard = 0;
		if (round + 1 == partialAnalysisRounds) {
			// Only the last round can overlap with earlier ones. Its mask wraps back to the lowest
			// available bits so that it still holds minimumFrequencies channels. The answer is
			// taken to list channels in ascending bit order, so its first entries repeat channels
			// already reported. Example: with 50 available channels and minimumFrequencies 15
			// there are 4 rounds, and the last one discards 4 * 15 - 50 = 10 entries.
			indexToDiscard = ((round + 1) * minimumFrequencies) - availableFrequencies;
		}

		// Calculate ending index range.
		int max = minimumFrequencies;
		// A short answer is read only as far as it goes, and entries beyond minimumFrequencies are
		// ignored.
		if (RSSIArray.length < minimumFrequencies) {
			max = RSSIArray.length;
		}

		// Notify of each successful rssi reading.
		for (int i = 0; i < max; i++) {
			if (i >= indexToDiscard && RSSIArray[i].trim().length() != 0) {
				// Maps an answer position to a channel list index. With the numbers above, round 0
				// reports entries 0..14 as channels 0..14. The last round (round 3) reports only
				// entries 10..14, as channels 3 * 15 + 10 - 10 = 45 up to 49.
				notifyChannelRSSIRead((round * minimumFrequencies) + i - indexToDiscard, -1 * Integer.valueOf(RSSIArray[i], 16));
			}
		}
	}

	/**
	 * Calculates the proper channel mask for the next partial spectrum analysis of the device based on available frequencies list.
	 * 
	 * @param round Current round of the partial analysis process.
	 * 
	 * @return The required channel mask for the partial analysis in order to get all frequencies RSSIs.
	 */
	private BigInteger calculateChannelMask(int round) {
		// Starts as zero; each selected frequency adds its bit.
		BigInteger channelMask = new BigInteger(new byte[16]);
		// frequencyIndex is shared by all rounds of one sample, so each round continues where the
		// previous one stopped. readSample resets it to 0 before the first round.
		int counter = 0;
		BigInteger sample = new BigInteger(new byte[] {0x01});

		if (round + 1 == partialAnalysisRounds) {
			while (counter < minimumFrequencies) {
				// Calculate the mask for the current channel.
				BigInteger maskFreq = sample.shiftLeft(frequencyIndex);
				// Past the highest available bit, the index restarts at bit 0 so the last round
				// still fills minimumFrequencies channels. This loop ends only because the mask
				// has at least one set bit, which holds when the channels were built from this
				// same mask.
				if (maskFreq.bitLength() > availableFrequenciesMask.bitLength()) {
					frequencyIndex = 0;
					maskFreq = sample.shiftLeft(frequencyIndex);
				}

				// Test if current frequency is available.
				if (availableFrequenciesMask.testBit(frequencyIndex)) {
					channelMask = channelMask.or(maskFreq);
					counter++;
				}

				frequencyIndex++;
			}
		}
		else {
			// Earlier rounds need no wrap. partialAnalysisRounds is the ceiling of available /
			// minimumFrequencies, so at least minimumFrequencies available bits remain above
			// frequencyIndex for every round but the last.
			while (counter < minimumFrequencies) {
				// Calculate the mask for the current channel.
				BigInteger maskFreq = sample.shiftLeft(frequencyIndex);

				// Test if current frequency is available.
				if (availableFrequenciesMask.testBit(frequencyIndex)) {
					channelMask = channelMask.or(maskFreq);
					counter++;
				}

				frequencyIndex++;
			}
		}

		return channelMask;
	}

	/**
	 * Performs the required pre-configuration of channels and updates the other parameters based on the module.
	 */
	private void preConfigureChannels() {
		// Depending on the protocol.
		switch (localDevice.getXBeeProtocol()) {
		case ZIGBEE:
			for (int i = 0; i < 16; i++) {
				channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
			}
			break;
		case DIGI_MESH:
			if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_MICRO_SMT
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_TH
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_RESERVED
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_96K
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE_RR_TH) {
				// 802.15.4 channels are 16.
				for (int i = 0; i < 16; i++) {
					channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
				}
			} else if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP09_DXIX_XXX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.S2C_P5_2021_REFRESH){
				// 802.15.4 channels are 12 for sub devices.
				for (int i = 0; i < 12; i++) {
					channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
				}
			} else if(HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3) {
				if (availableFrequenciesMask == null) {
					// The break leaves the switch with no channels added. The zero-channel check
					// below then reports the same error.
					configurationError = ERROR_ANALYSIS_NOT_SUPPORTED;
					break;
				}

				// Depending on the AF setting value, create channels.
				int frequencies = 64;
				// Bits above 63 of the AF mask are ignored here.
				for (int i = 0; i < frequencies; i++) {
					// Only frequencies whose AF bit is set become channels, labelled by bit
					// number, so labels can skip numbers. For example, mask 1011 binary gives CH0,
					// CH1, CH3.
					if (availableFrequenciesMask.testBit(i)) {
						channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
					}
				}
			} else if(HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3) {
				for (int i = 0; i < 30; i++) {
					channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
				}
			}
			break;
		case DIGI_POINT:
			if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP09_DXIX_XXX) {
				// Channels are 12 for sub devices.
				for (int i = 0; i < 12; i++) {
					channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
				}
			} else if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP08_DXXX_XXX) {
				// Single channel.
				channels.addChannel(new Channel(CHANNEL_PREFIX + "0", 0, localDevice.getXBeeProtocol()));
			} else if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3) {
				if (availableFrequenciesMask == null) {
					configurationError = ERROR_ANALYSIS_NOT_SUPPORTED;
					break;
				}

				// Depending on the AF setting value, create channels.
				int frequencies = 64;
				for (int i = 0; i < frequencies; i++) {
					if (availableFrequenciesMask.testBit(i)) {
						channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
					}
				}
			} else if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3) {
				for (int i = 0; i < 30; i++) {
					channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
				}
			}
			break;
		case THREAD:
			for (int i = 0; i < 16; i++) {
				channels.addChannel(new Channel(CHANNEL_PREFIX + i, i,  localDevice.getXBeeProtocol()));
			}
			break;
		case XTEND_DM:
			for (int i = 0; i < 50; i++) {
				channels.addChannel(new Channel(CHANNEL_PREFIX + i, i,  localDevice.getXBeeProtocol()));
			}
			break;
		case XTEND:
			for (int i = 0; i < 50; i++) {
				channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
			}
			break;
		case RAW_802_15_4:
			// XBee3 hardware gets 16 channels here only with a firmware version above 2001 hex. A
			// null firmware version skips that test. A firmware string that is not hex throws
			// NumberFormatException, which ends the session through run().
			if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX
			    	 || HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP
					|| (localDevice.getFirmwareVersion() != null && Integer.parseInt(localDevice.getFirmwareVersion(), 16) > 0x2001
					&&	(HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_MICRO_SMT
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_TH
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_RESERVED
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_96K
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE_RR_TH))) {

				// 802.15.4 channels are 16.
				for (int i = 0; i < 16; i++) {
					channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
				}
			} else if(HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.S2C_P5_2021_REFRESH
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT){
				// 802.15.4 channels are 12 for sub devices.
				for (int i = 0; i < 12; i++) {
					// Labels here run CH1 to CH12 while the channel numbers stay 0 to 11.
					channels.addChannel(new Channel(CHANNEL_PREFIX + (i + 1), i, localDevice.getXBeeProtocol()));
				}
			}
			break;
		case SX:
			if(HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR_868) {
				// Create a fixed number of channels.
				int frequencies = 30;
				for (int i = 0; i < frequencies; i++) {
					channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
				} 
			} else {
				if (availableFrequenciesMask == null) {
					configurationError = ERROR_ANALYSIS_NOT_SUPPORTED;
					break;
				}

				// Depending on the AF setting value, create channels.
				int frequencies = 128;
				// Bits above 127 of the AF mask are ignored here.
				for (int i = 0; i < frequencies; i++) {
					if (availableFrequenciesMask.testBit(i)) {
						channels.addChannel(new Channel(CHANNEL_PREFIX + i, i, localDevice.getXBeeProtocol()));
					}
				}
			}
			break;
		default:
			break;
		}

		// Reassign channel indexes.
		channels.reassignChannelIndex();

		// Store the number of channels to discard frequencies in some scenarios.
		availableFrequencies = channels.getNumChannels();

		// This also covers protocols and hardware that match no branch above, since they add no
		// channels.
		if (availableFrequencies == 0) {
			configurationError = ERROR_ANALYSIS_NOT_SUPPORTED;
		}
	}

	/**
	 * Performs the required pre-configuration of the {@code XBeeDevice}.
	 */
	private void preConfigureDevice() {
		// Create XBee settings array.
		ArrayList<AbstractXBeeSetting> xbeeSettings = new ArrayList<AbstractXBeeSetting>();

		// Get firmware settings file for the current XBee device.
		final XBeeFirmware xbeeFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(localModule);
		if (xbeeFirmware == null) {
			// A module without a firmware description is reported as unsupported; nothing is read
			// or written.
			configurationError = ERROR_ANALYSIS_NOT_SUPPORTED;
			return;
		}

		// Depending on hardware version, select the settings to configure.
		if ((HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.S2C_P5_2021_REFRESH
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT)
					&& localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4
					|| localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE
					|| localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {

			// By operator precedence the hardware list above applies only to RAW_802_15_4. Every
			// ZIGBEE and THREAD module takes this branch whatever its hardware.
			scSetting = xbeeFirmware.getAtSetting(SC_SETTING);
			if (scSetting != null) {
				xbeeSettings.add(scSetting);
			}

			// THREAD devices also need the SD setting.
			if(localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {
				sdSetting = xbeeFirmware.getAtSetting(SD_SETTING);
				if (sdSetting != null) {
					xbeeSettings.add(sdSetting);
				}
			}
		} else if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3
				|| (((HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SX
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SX_PRO
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR_868))
				&& localDevice.getXBeeProtocol() == XBeeProtocol.SX)) {
			// Settings are only collected here; they are read and written in
			// executePreConfigureTask.
			cmSetting = xbeeFirmware.getAtSetting(CM_SETTING);
			if (cmSetting != null) {
				xbeeSettings.add(cmSetting);
			}
			afSetting = xbeeFirmware.getAtSetting(AF_SETTING);
			if (afSetting != null) {
				xbeeSettings.add(afSetting);
			}
			mfSetting = xbeeFirmware.getAtSetting(MF_SETTING);
			if (mfSetting != null) {
				xbeeSettings.add(mfSetting);
			}
		}

		// Avoid execution of configuration tasks when not required.
		if (xbeeSettings.size() == 0) {
			// With no settings the task is skipped, leaving availableFrequenciesMask null and
			// minimumFrequencies 0.
			return;
		}

		executePreConfigureTask(xbeeSettings);
	}

	/**
	 * Performs the required post-configuration of the {@code XBeeDevice}.
	 */
	private void postConfigureDevice() {
		// Create XBee settings array.
		ArrayList<AbstractXBeeSetting> xbeeSettings = new ArrayList<AbstractXBeeSetting>();

		// Depending on hardware version, select the settings to restore.
		if ((HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.S2C_P5_2021_REFRESH
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP
					|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT)
					&& localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 
					|| localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE
					|| localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {

			// Restore SC setting.
			if (scSetting != null) {
				scSetting.setCurrentValue(oldSCXBeeValue);
				xbeeSettings.add(scSetting);
			}

			// Restore SD setting.
			if (sdSetting != null) {
				sdSetting.setCurrentValue(oldSDXBeeValue);
				xbeeSettings.add(sdSetting);
			}
		} else if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3
				|| (((HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SX
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SX_PRO
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR
				|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR_868))
				&& localDevice.getXBeeProtocol() == XBeeProtocol.SX)) 

			// Restore CM setting value.
			if (cmSetting != null) {
				// This if is the whole body of the else-if above, which has no braces. The size
				// check below applies to both branches.
				cmSetting.setCurrentValue(oldCMXBeeValue);
				// CM is written back even on modules where pre-configuration only read it, and the
				// value written is the one that was read.
				xbeeSettings.add(cmSetting);
			}

		// Avoid execution of configuration tasks when not required.
		if (xbeeSettings.size() == 0) {
			return;
		}

		executePostConfigureTask(xbeeSettings);
	}

	/**
	 * Returns whether the spectrum analysis session is running or not.
	 * 
	 * @return {@code true} if the spectrum analysis session is running, {@code false} otherwise.
	 */
	public boolean isActive() {
		return running;
	}

	/**
	 * Sets a new loop mode in the spectrum analysis session.
	 * 
	 * @param loop New loop mode.
	 */
	public void setLoop(boolean loop) {
		// Read after each sample, so turning loop off makes the count and duration limits apply
		// from the next sample.
		this.loop = loop;
	}

	/**
	 * Returns the loop mode of the spectrum analysis session.
	 * 
	 * @return Spectrum analysis session loop mode.
	 */
	public boolean getLoop() {
		return loop;
	}

	/**
	 * Sets a new interval in the spectrum analysis session.
	 * 
	 * @param interval New interval.
	 */
	public void setInterval(int interval) {
		// Read at the start of every cycle, so a change applies from the next sample.
		this.interval = interval;
	}

	/**
	 * Returns the interval of the spectrum analysis session.
	 * 
	 * @return Spectrum analysis session interval.
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Sets a new number of packets in the spectrum analysis session.
	 * 
	 * @param numberOfPackets New number of packets.
	 */
	public void setNumberOfPackets(int numberOfPackets) {
		// Sets numberOfSamples; -1 disables the limit.
		this.numberOfSamples = numberOfPackets;
	}

	/**
	 * Returns the number of samples to perform in the spectrum analysis session.
	 * 
	 * @return Number of samples.
	 */
	public int getNumberOfSamples() {
		return numberOfSamples;
	}

	/**
	 * Sets another local XBee device in the spectrum analysis session.
	 * 
	 * @param localDevice The new local XBee device.
	 */
	public void setLocalDevice(XBeeDevice localDevice) {
		this.localDevice = localDevice;
	}

	/**
	 * Returns the local XBee device for the spectrum analysis session.
	 * 
	 * @return Local XBee device for the spectrum analysis session.
	 */
	public XBeeDevice getLocalDevice() {
		return localDevice;
	}

	/**
	 * Stops the spectrum analysis session.
	 */
	public void stopSession() {
		// Only the first call while the session runs shows the dialog; later calls do nothing.
		if (running) {
			running = false;
			// Set before the dialog starts waiting on it; run() clears it once the read loop has
			// exited.
			finishing = true;
			showFinishingDialog();
		}
	}

	/**
	 * Adds a {@code ISpectrumAnalysisListener} to the list of spectrum analysis listeners.
	 * 
	 * @param listener The new spectrum analysis listener.
	 */
	public void addSpectrumAnalysisListener(ISpectrumAnalysisListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a {@code ISpectrumAnalysisListener} from the list of spectrum analysis listeners.
	 * 
	 * @param listener The spectrum analysis listener.
	 */
	public void removeSpectrumAnalysisListener(ISpectrumAnalysisListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies the event of a new sample read.
	 */
	private void notifySampleRead() {
		// Listeners are called on the session thread, one after another, in registration order.
		for(ISpectrumAnalysisListener listener:listeners) {
			listener.sampleRead();
		}
	}

	/**
	 * Notifies the event of finished spectrum analysis.
	 */
	private void notifyFinish() {
		for(ISpectrumAnalysisListener listener:listeners) {
			listener.spectrumAnalysisFinished();
		}
	}

	/**
	 * Notifies the event of error during spectrum analysis.
	 */
	private void notifyError(String errorMessage) {
		for(ISpectrumAnalysisListener listener:listeners) {
			listener.spectrumAnalysisError(errorMessage);
		}
	}

	/**
	 * Notifies the event of a new RSSI read.
	 */
	private void notifyChannelRSSIRead(int channel, final int rssi) {
		for(ISpectrumAnalysisListener listener:listeners) {
			listener.channelRSSIRead(channel, rssi);
		}
	}

	/**
	 * Executes the task to pre-configure the module.
	 * 
	 * @param settings - The settings to read
	 */
	private void executePreConfigureTask(final ArrayList<AbstractXBeeSetting> settings) {
		// Get semaphore to wait until the task finishes.
		final Semaphore semaphore = new Semaphore(0);

		// Create task.
		Task<Void> task = new Task<Void>() {
			@Override protected Void call() throws Exception {

				xbeeConfigurationPopup.getOperationProgressListener().beginTask(XStudioAddon.getBundle().getString("spectrum.task.pre"), settings.size() + 2);

				// Read all module settings.
				if (settings != null && settings.size() > 0) {
					XBeeConfiguration.readSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener(), true);
				}

				// ZIGBEE and THREAD are matched by protocol before any hardware check, so their
				// hardware versions never reach the branches below.
				if(localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
					// SC setting needs to be set to 7FFF
					if (scSetting != null) {
						// The device value is kept before the new one is set, so
						// postConfigureDevice can write it back.
						oldSCXBeeValue = scSetting.getXBeeValue(); 
						scSetting.setCurrentValue(VALUE_SC_ZIGBEE);
					}
				} else if(localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {
					int channelCount = 0;
					// SC setting needs to be set to FFFF
					if (scSetting != null) {
						oldSCXBeeValue = scSetting.getXBeeValue(); 
						scSetting.setCurrentValue(VALUE_SC_S1);
						int scValue = 0xFFFF;
						try {
							// scSetting was just set to FFFF, so this normally yields 0xFFFF and
							// 16 enabled channels. 0xFFFF is also the fallback when parsing fails.
							scValue = Integer.parseInt(scSetting.getCurrentValue(), 16);
						} catch (NumberFormatException e) {}

						// Count enabled channels
						for(int i = 0; i < 0x10; i++) {
							if(ByteUtils.isBitEnabled(scValue,  i)) {
								channelCount++;
							}
						}
					}

					// SD needs to be set to 0, and the timeout needs to be increased
					if (sdSetting != null) {
						oldSDXBeeValue = sdSetting.getXBeeValue(); 
						sdSetting.setCurrentValue(VALUE_SD_MIN);
						int sdValue = 1;
						try {
							// sdSetting was just set to 0, so the fallback of 1 is used only when
							// parsing fails.
							sdValue = Integer.parseInt(sdSetting.getCurrentValue(), 16);
						} catch (NumberFormatException e) {}

						// Example with 16 channels and SD 0: 16 * (1 + 1) * 15.36 = 491.52,
						// truncated to 491, plus 1500 gives 1991. Without scSetting, channelCount
						// is 0 and the timeout becomes 1500.
						int newtimeout = (int) (channelCount * (1 + Math.pow(2, sdValue)) * 15.36) + 1500;
						oldThreadTimeout = localDevice.getDefaultTimeout();
						localDevice.setDefaultTimeout(newtimeout);
					}
				} else if(HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C) {
					// SC setting needs to be set to FFFF
					if (scSetting != null) {
						oldSCXBeeValue = scSetting.getXBeeValue(); 
						scSetting.setCurrentValue(VALUE_SC_S1);
					}
				} else if(HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.S2C_P5_2021_REFRESH
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT) {
					// SC setting needs to be set to 1FFE
					if (scSetting != null) {
						oldSCXBeeValue = scSetting.getXBeeValue(); 
						scSetting.setCurrentValue(VALUE_SC_S1_PRO);
					}
				} else if(HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SX
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SX_PRO
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR
						|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR_868) {

					// Store the available frequencies mask from the AF setting.
					if (afSetting != null) {
						// AF and MF are only read. They are removed from the list so that they are
						// not written back.
						availableFrequenciesMask = new BigInteger(afSetting.getXBeeValue(), 16);
						settings.remove(afSetting);
					}

					// Read MF setting.
					if (mfSetting != null) {
						minimumFrequencies = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(mfSetting.getXBeeValue()));
						settings.remove(mfSetting);
					}

					if (cmSetting != null) {
						oldCMXBeeValue = cmSetting.getXBeeValue(); 
						if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3) {
							cmSetting.setCurrentValue(VALUE_CM_S8);
						} else if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X
								|| HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR_868) {
							cmSetting.setCurrentValue(VALUE_CM_XB8X);
						} else {
							// On the remaining modules CM is only read here; readSample sets it
							// once per partial round instead.
							settings.remove(cmSetting);
						}
					}
				}

				// Avoid execution of configuration tasks when not required.
				if (settings.size() == 0) {
					// Nothing is written when every setting in the list was read-only.
					return null;
				}

				// Restarts the progress with the final number of settings to write.
				xbeeConfigurationPopup.getOperationProgressListener().beginTask(XStudioAddon.getBundle().getString("spectrum.task.pre"), settings.size() + 4);
				// Write the modified XBee settings to the device.
				XBeeConfiguration.writeSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener(), false);

				return null;
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {                	
				// Success and failure both release the session thread. A failure is not reported
				// back, so run() goes on with whatever values were captured.
				semaphore.release();
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				semaphore.release();
			}
		});

		xbeeConfigurationPopup.executeTask(task, XStudioAddon.getBundle().getString("spectrum.task.pre"), (settings.size() * 2) + 6, false, true);

		// Wait for the task to finish.
		try {
			// Blocks the session thread until the task ends; an interrupt ends the wait early.
			semaphore.acquire();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Executes the task to post-configure the module.
	 * 
	 * @param settings - The settings to write
	 */
	private void executePostConfigureTask(final ArrayList<AbstractXBeeSetting> settings) {
		// Get semaphore to wait until the task finishes.
		final Semaphore semaphore = new Semaphore(0);

		// Create task.
		Task<Void> task = new Task<Void>() {
			@Override protected Void call() throws Exception {
				// Avoid execution of configuration tasks when not required.
				if (settings.size() == 0){
					return null;
				}

				xbeeConfigurationPopup.getOperationProgressListener().beginTask(XStudioAddon.getBundle().getString("spectrum.task.post"), settings.size() + 4);

				if(localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {
					// 0 means the timeout was never raised, so there is nothing to restore.
					if(oldThreadTimeout > 0) {
						localDevice.setDefaultTimeout(oldThreadTimeout);
					}
				}

				// Restore the previous values of the XBee settings.
				XBeeConfiguration.writeSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener(), false);
				return null;
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {                	
				semaphore.release();
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				semaphore.release();
			}
		});

		xbeeConfigurationPopup.executeTask(task, XStudioAddon.getBundle().getString("spectrum.task.post"), settings.size() + 4, false, true);

		// Wait for the task to finish.
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Shows the popup indicating the user that is finishing the current spectrum analysis session.
	 */
	private void showFinishingDialog() {
		// Launch finishing process.
		final ProgressPopup popup = new ProgressPopup(tabController, true);
		popup.setStatusText(XStudioAddon.getBundle().getString("spectrum.task.finishing_title"));

		// Create task.
		Task<Void> task = new Task<Void>() {
			// call() runs on its own thread and waits until run() clears finishing, or until the
			// session thread has ended. run() clears it at the start of its finally block, before
			// the module settings are restored.
			@Override protected Void call() throws Exception {
				popup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("spectrum.task.finishing_description"), -1);

				// Wait until the session is finished.
				while(finishing && SpectrumAnalysisSession.this.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				return null;
			}
		};

		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {        
				// Closes the popup shown below once the task has succeeded.
				popup.resultProperty().set(TabPopupButtonType.OK);
				popup.close();
			}
		});

		// Launch task.
		new Thread(task).start();

		// Show popup.
		popup.showAndWait();
	}

	/**
	 * Splits the input string into an array of strings of the specified length
	 * in {@code size}.
	 * 
	 * @param str input string
	 * @param size sub-string length
	 * @return array with the consecutive parts of the input string, each one with the size as maximum length 
	 */
	public String[] splitString(String str, int size) {
		ArrayList<String> array = new ArrayList<String>();
		int index = 0;
		while (index < str.length()) {
			// The last piece is shorter when the length is not a multiple of size. An empty string
			// gives an empty array.
			array.add(str.substring(index, index + size > str.length() ? str.length() : index + size));
			index = index + size;
		}
		return array.toArray(new String[array.size()]);
	}

}
