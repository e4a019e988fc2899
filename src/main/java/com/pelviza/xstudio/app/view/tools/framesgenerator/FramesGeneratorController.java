package com.pelviza.xstudio.app.view.tools.framesgenerator;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.SecuredRemoteATCommandPacket;
import com.pelviza.xbee.packet.devicecloud.DeviceRequestPacket;
import com.pelviza.xbee.packet.devicecloud.SendDataRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruRxRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruRxResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruTxRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruTxResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPTxRequestPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.APIFramesManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.framesgenerator.FramesGeneratorAPIFrame;
import com.pelviza.xstudio.app.models.framesgenerator.FramesGeneratorAPIParameter;
import com.pelviza.xstudio.app.models.framesgenerator.FramesGeneratorSettingControl;
import com.pelviza.xstudio.app.models.framesgenerator.IFramesGeneratorListener;
import com.pelviza.xstudio.app.utils.TextUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * This class represents the controller that manages the events of the frames generator control. 
 * 
 * @see XBeeMode
 * @see XBeePacket
 * @see FramesGeneratorAPIFrame
 * @see FramesGeneratorAPIParameter
 * @see FramesGeneratorSettingControl
 */
public class FramesGeneratorController {

	// Constants.
	public static final String PROTOCOL_ALL = "All";
	/**
	 * Must match the protocol entry in the combo exactly. configureControlsForXBee and
	 * getParameters select it for Zigbee devices on XBee 3 hardware.
	 */
	private static final String PROTOCOL_ZB3 = "Zigbee 3.0";

	// Hex special values.
	private static final String PARAMETER_VALUE_HEADER = "7E";

	// Parameter names.
	private static final String PARAM_ADDR = "Addresses";
	private static final String PARAM_CONTENT_TYPE = "Content type";
	private static final String PARAM_NUM_ADDR = "Number of addresses";
	private static final String PARAM_OPTIONS = "Options";
	private static final String PARAM_PASS = "Password";
	private static final String PARAM_PASS_LENGTH = "Password length";
	private static final String PARAM_PATH = "Path";
	private static final String PARAM_RF_DATA = "RF data";
	private static final String PARAM_TARGET_STRING = "Target string";
	private static final String PARAM_TOKEN = "Token";
	private static final String PARAM_URI = "URI";

	// Variables.
	@FXML
	private GridPane framesGeneratorPane;
	@FXML
	private ComboBox<String> protocolCombo;
	@FXML
	private ComboBox<XBeeMode> modeCombo;
	@FXML
	private ComboBox<FramesGeneratorAPIFrame> frameTypeCombo;
	@FXML
	private VBox parametersBox;
	@FXML
	private TextArea generatedFrameText;


	// Frame parameters.
	private FramesGeneratorAPIParameter headerParameter;
	private FramesGeneratorAPIParameter lengthParameter;
	private FramesGeneratorAPIParameter frameTypeParameter;
	private FramesGeneratorAPIParameter checksumParameter;

	// Parameter settings.
	private FramesGeneratorSettingControl headerParameterSetting;
	private FramesGeneratorSettingControl lengthParameterSetting;
	private FramesGeneratorSettingControl frameTypeParameterSetting;
	private FramesGeneratorSettingControl checksumParameterSetting;

	// Local variables.
	private XBeeDevice xbeeDevice;
	/**
	 * Holds only the frame-specific parameters, in wire order. Header, length, frame type and
	 * checksum are kept apart because their values are computed, not entered.
	 */
	private ArrayList<FramesGeneratorSettingControl> apiFrameSettings= new ArrayList<FramesGeneratorSettingControl>();

	private APIFramesManager apiFramesManager;

	private XBeePacket xbeePacket;

	private String currentProtocol;
	private FramesGeneratorAPIFrame currentFrameType;
	private XBeeMode currentMode;

	/**
	 * Empty until a frame is generated, and reset to empty whenever generation fails, so callers
	 * never receive a stale frame.
	 */
	private byte[] packetByteArray = new byte[0];

	// Listeners.
	private ArrayList<IFramesGeneratorListener> framesGeneratorListeners = new ArrayList<IFramesGeneratorListener>();

	@FXML
	private Label totalBytesLabel;
	private boolean disableModeCombo;
	private ObservableList<FramesGeneratorAPIFrame> apiFramesList;


	@FXML
	private void initialize(){
		protocolCombo.valueProperty().addListener((ov,oldVal,newVal) -> handleProtocolChanged());
		modeCombo.valueProperty().addListener((ov,oldVal,newVal) -> handleModeChanged() );
		frameTypeCombo.valueProperty().addListener((ov,oldVal,newVal) -> handleFrameTypeChanged());
		apiFramesList = FXCollections.observableArrayList();
		frameTypeCombo.setItems(apiFramesList);
	}

	/**
	 * The standard parameters must exist before drawSettings runs. On this first call drawSettings
	 * returns at once, because no frame type is selected yet; the panel is drawn when
	 * configureControls selects a protocol.
	 */
	public void initializeControl(XBeePacket xbeePacket, XBeeDevice xbeeDevice, boolean disableModeCombo) {
		this.xbeeDevice = xbeeDevice;
		this.xbeePacket = xbeePacket;
		this.disableModeCombo = disableModeCombo;

		// Initialize API frames manager.
		apiFramesManager = XStudioAddon.getResourcesManager().getAPIFramesManager();

		// Initialize standard parameters.
		// Frame parameter: header.
		headerParameter = new FramesGeneratorAPIParameter(
				XStudioAddon.getBundle().getString("framesgenerator.parameter.header"),
				0,
				XStudioAddon.getBundle().getString("framesgenerator.parameter.desc.header")
				);
		// The header is one fixed byte, 7E, and is not editable. Length, frame type and checksum
		// are also disabled because generateFrame fills them in.
		headerParameter.setBytesMax(1);
		headerParameter.setBytesMin(1);
		headerParameter.setDefaultValue(PARAMETER_VALUE_HEADER);
		headerParameter.setEnabled(false);
		// Frame parameter: length.
		lengthParameter = new FramesGeneratorAPIParameter(
				XStudioAddon.getBundle().getString("framesgenerator.parameter.length"),
				0,
				XStudioAddon.getBundle().getString("framesgenerator.parameter.desc.length")
				);
		lengthParameter.setBytesMax(2);
		lengthParameter.setBytesMin(2);
		lengthParameter.setEnabled(false);
		// Frame parameter: frame type.
		frameTypeParameter = new FramesGeneratorAPIParameter(
				XStudioAddon.getBundle().getString("framesgenerator.parameter.type"),
				0,
				XStudioAddon.getBundle().getString("framesgenerator.parameter.desc.type")
				);
		frameTypeParameter.setBytesMax(1);
		frameTypeParameter.setBytesMin(1);
		frameTypeParameter.setEnabled(false);
		// Frame parameter: checksum.
		checksumParameter = new FramesGeneratorAPIParameter(
				XStudioAddon.getBundle().getString("framesgenerator.parameter.checksum"),
				0,
				XStudioAddon.getBundle().getString("framesgenerator.parameter.desc.checksum")
				);
		checksumParameter.setBytesMax(1);
		checksumParameter.setBytesMin(1);
		checksumParameter.setEnabled(false);



		// The order matters. configureControls selects the protocol, and through the combo
		// listeners that loads the frame list and redraws the settings.
		drawSettings();
		configureControls();
	}

	private void drawSettings() {

		// Without a selected frame type there is nothing to draw, and the previous panel is left
		// as it is.
		if (currentFrameType == null)
			return;

		parametersBox.getChildren().clear();
		apiFrameSettings.clear();

		// Header parameter.
		AppLogger.logDebug("Add frame parameter: header.", getClass());
		headerParameterSetting = new FramesGeneratorSettingControl(headerParameter, this);
		parametersBox.getChildren().add(headerParameterSetting.getNode());

		// Length parameter.
		AppLogger.logDebug("Add frame parameter: length.", getClass());
		// The length is filled in by generateFrame rather than typed. Validating it here tells
		// generateFrame whether the computed length fits in the field.
		lengthParameterSetting = new FramesGeneratorSettingControl(lengthParameter, this) {

			boolean validParameter = true;
			private byte[] parameterByteArray;
			private String validationErrorMessage;

			@Override
			public boolean validateParameter() {

				validParameter = true;
				validationErrorMessage = null;

				// The value is expected as hex byte pairs separated by single spaces. For an empty
				// field, parameterByteArray keeps its previous contents and the status is not
				// refreshed.
				String text = getText().trim();

				// No need to check length if the field is empty.
				if (text.length() == 0)
					return true;

				String[] tokens = text.split(" ");
				parameterByteArray = new byte[tokens.length];
				for (int i = 0; i < tokens.length; i++)
					parameterByteArray[i] = (byte)(Integer.parseInt(tokens[i],16) & 0xff);

				// maxValue is the value of bytesMax bytes of 0xFF, for example FF FF for the
				// two-byte length field.
				byte[] maxArray = new byte[FramesGeneratorController.this.lengthParameter.getBytesMax()];
				for (int i = 0; i < maxArray.length; i++)
					maxArray[i] = (byte) 0xff;
				int maxValue = ParsingUtils.byteArrayToInt(maxArray);

				if (ParsingUtils.byteArrayToInt(parameterByteArray) > maxValue) {

					validationErrorMessage = MessageFormat.format(
							XStudioAddon.getBundle().getString("framesgenerator.setting.error.invalid_length"),
							maxValue,
							ParsingUtils.byteArrayToHexString(maxArray));

					validParameter = false;
				}

				// Update the status of the parameter.
				updateSettingControlStatus(validParameter);

				return validParameter;
			}

			@Override
			protected String getValidationErrorMessage() {
				return validationErrorMessage;
			}

			@Override
			public boolean isValidParameter() {
				return validParameter;
			}

			@Override
			public byte[] getParameterByteArray() {
				return parameterByteArray;
			}
		};
		parametersBox.getChildren().add(lengthParameterSetting.getNode());

		// Frame type parameter.
		AppLogger.logDebug("Add frame parameter: frame type.", getClass());
		frameTypeParameterSetting = new FramesGeneratorSettingControl(frameTypeParameter, this);
		// The frame type is shown as one hex byte taken from the selected frame definition.
		frameTypeParameterSetting.updateValue(HexUtils.integerToHexString(currentFrameType.getFrameType(), 1));
		parametersBox.getChildren().add(frameTypeParameterSetting.getNode());

		// API parameters.
		for (FramesGeneratorAPIParameter parameter : getParameters()) {
			AppLogger.logDebug(String.format("Add frame parameter: %s.", parameter.getName()), getClass());
			FramesGeneratorSettingControl newSetting = new FramesGeneratorSettingControl(parameter, this);
			apiFrameSettings.add(newSetting);
			parametersBox.getChildren().add(newSetting.getNode());
			// Parameters of control type 4 also show an embedded frame node.
			if (newSetting.getParameter().getControlType() == 4)
				parametersBox.getChildren().add(newSetting.getEmbeddedFrameNode());
		}

		// Checksum parameter.
		checksumParameterSetting = new FramesGeneratorSettingControl(checksumParameter, this);
		parametersBox.getChildren().add(checksumParameterSetting.getNode());


		// Validate all the parameters.
		for (FramesGeneratorSettingControl apiFrameSetting : apiFrameSettings) {
			apiFrameSetting.validateParameter();
		}
		generateFrame();
	}


	private void configureControls(){
		// Configure the mode combo box.
		ObservableList<XBeeMode> modes = FXCollections.observableArrayList();
		modes.add(XBeeMode.API);
		modes.add(XBeeMode.API_ESCAPE);
		modeCombo.setItems(modes);
		modeCombo.getSelectionModel().select(XBeeMode.API);
		currentMode = modeCombo.getSelectionModel().getSelectedItem();
		modeCombo.setDisable(disableModeCombo);

		// Configure the protocol combo box.
		ArrayList<String> protocolsList = apiFramesManager.getProtocols();
		// With no protocols, the packet and device configuration is skipped as well.
		if (protocolsList == null || protocolsList.size() == 0) {
			return;
		}

		// The list is sorted alphabetically, then "All" is moved to the front so that index 0
		// selects it when it exists.
		Collections.sort(protocolsList);
		if (protocolsList.contains(PROTOCOL_ALL)) {
			protocolsList.remove(PROTOCOL_ALL);
			protocolsList.add(0, PROTOCOL_ALL);
		}
		protocolCombo.setItems(FXCollections.observableArrayList(protocolsList));
		protocolCombo.getSelectionModel().select(0);

		// Configure the controls according provided packet data.
		if (xbeePacket != null)
			configureControlsForPacket();
		else if (xbeeDevice != null)
			configureControlsForXBee();
	}

	private void handleProtocolChanged() {
		// Reselecting the same protocol would otherwise wipe the frame list and the settings.
		if (currentProtocol != null && currentProtocol.equals(protocolCombo.getSelectionModel().getSelectedItem()))
			return;

		currentProtocol = protocolCombo.getSelectionModel().getSelectedItem();

		// Update the frames combo box with frames under the selected protocol.
		apiFramesList.clear();
		// Cleared so that the guard in handleFrameTypeChanged does not skip a redraw when the new
		// list's first frame equals the previous one.
		currentFrameType = null;
		ArrayList<FramesGeneratorAPIFrame> protocolFrames = apiFramesManager.getProtocolFrames(currentProtocol, xbeeDevice);
		if (protocolFrames != null && protocolFrames.size() > 0) {
			// Update the list of available frames.
			apiFramesList.addAll(protocolFrames);
			// This selection fires handleFrameTypeChanged, which draws the settings for the first
			// frame.
			frameTypeCombo.getSelectionModel().select(0);
		}

		// Verify if there is a change in the max RF data length for some specific frames.
		checkSpecialRFLength();
	}

	private void handleModeChanged() {
		XBeeMode selectedMode = modeCombo.getSelectionModel().getSelectedItem();
		// Replacing the combo items clears the selection for a moment; that is no mode change.
		if (selectedMode == null || currentMode == selectedMode)
			return;
		currentMode = selectedMode;

		// Regenerate the frame with the new mode.
		generateFrame();
	}

	private void handleFrameTypeChanged() {
		// Unchanged selections are ignored so that the entered parameter values are not discarded.
		if (currentFrameType != null && currentFrameType.equals(frameTypeCombo.getSelectionModel().getSelectedItem()))
			return;
		currentFrameType = frameTypeCombo.getSelectionModel().getSelectedItem();

		// Update generated frame controls.
		apiFrameSettings.clear();
		parametersBox.getChildren().clear();

		// Check that there are frames available.
		if (apiFramesList == null || apiFramesList.size() == 0) {
			return;
		}

		drawSettings();

		// Verify if there is a change in the max RF data length for some specific frames.
		checkSpecialRFLength();
	}

	private void checkSpecialRFLength() {

		// Leaves selectedFrame null when the current frame type is not in the list; in that case
		// no limit is changed.
		FramesGeneratorAPIFrame selectedFrame = null;
		for (FramesGeneratorAPIFrame returnedFrame : apiFramesList) {
			if (returnedFrame.equals(currentFrameType)) {
				selectedFrame = returnedFrame;
				break;
			}
		}

		if (selectedFrame == null)
			return;

		// -1 means this frame type keeps the RF data limit from its definition.
		int bytesMax= -1;

		// Protocols are compared by their description, case-insensitively, against the combo text.
		// For example, TX_16 or TX_64 gets 256 bytes in general, 2048 on XTend and 1600 on XLR.
		if (selectedFrame.getFrameType() == XBeeAPIType.TX_16.getValue() || selectedFrame.getFrameType() == XBeeAPIType.TX_64.getValue()) {

			// Default max bytes is 256, adjusted for some protocols.
			bytesMax = 256;
			// Check XTend protocols.
			if (currentProtocol.equalsIgnoreCase(XBeeProtocol.XTEND.getDescription()) || currentProtocol.equalsIgnoreCase(XBeeProtocol.XTEND_DM.getDescription()))
				bytesMax = 2048;
			// Check XLR protocols.
			else if (currentProtocol.equalsIgnoreCase(XBeeProtocol.XLR.getDescription()) || currentProtocol.equalsIgnoreCase(XBeeProtocol.XLR_MODULE.getDescription()))
				bytesMax = 1600;

		} else if (selectedFrame.getFrameType() == XBeeAPIType.TX_IPV4.getValue() || selectedFrame.getFrameType() == XBeeAPIType.RX_IPV4.getValue()) {

			// Default max bytes is 1400, adjusted for cellular.
			bytesMax = 1400;
			// Check cellular protocol.
			if (currentProtocol.equalsIgnoreCase(XBeeProtocol.CELLULAR.getDescription()))
				bytesMax = 1500;

		} else if (selectedFrame.getFrameType() == XBeeAPIType.USER_DATA_RELAY.getValue() || selectedFrame.getFrameType() == XBeeAPIType.USER_DATA_RELAY_OUTPUT.getValue()) {

			// Default max bytes is 255, adjusted for some protocols.
			bytesMax = 255;
			// Check DigiMesh protocol.
			if (currentProtocol.equalsIgnoreCase(XBeeProtocol.DIGI_MESH.getDescription()))
				bytesMax = 184;
			// Check cellular protocol.
			else if (currentProtocol.equalsIgnoreCase(XBeeProtocol.CELLULAR.getDescription()))
				bytesMax = 1500;
		}

		// Do not continue if the selected frame does not need to update the max bytes limit.
		if (bytesMax < 0)
			return;

		for (FramesGeneratorSettingControl apiFrameSetting : apiFrameSettings) {
			// Only the parameter named exactly "RF data" gets the new limit.
			if (!apiFrameSetting.getParameter().getName().equals(PARAM_RF_DATA))
				continue;

			apiFrameSetting.updateMaxBytes(bytesMax);
		}
	}

	public void generateFrame(){

		// Check that there are API frames available.
		if (checksumParameterSetting == null)
			return;

		// Verify if the rest of parameters are valid.
		boolean validEntiredFrame = true;
		for (FramesGeneratorSettingControl apiFrameSetting : apiFrameSettings) {
			// The check stops at the first invalid setting. Because isDependentParameterValid also
			// updates control status, settings after it do not have their dependent status
			// refreshed.
			if (!apiFrameSetting.isValidParameter() || !isDependentParameterValid(apiFrameSetting)) {
				validEntiredFrame = false;
				break;
			}
		}

		// An invalid frame clears every computed field and the output, and tells listeners the
		// fields are not valid.
		if (!validEntiredFrame) {
			lengthParameterSetting.updateValue("");
			checksumParameterSetting.updateValue("");
			generatedFrameText.setText("");
			packetByteArray = new byte[0];

			for (IFramesGeneratorListener listener : framesGeneratorListeners)
				listener.fieldsValidated(false);
			return;
		}

		// Create a byte array with all the API frame.
		int frameLength = 1; // Starts with one because need the frame type parameter included.
		// frameLength counts the frame type byte plus all parameter bytes. For example, type + 2 +
		// 8 bytes gives 11, shown as 00 0B, with a total of 15 bytes once header, length and
		// checksum are added.
		for (FramesGeneratorSettingControl apiFrameSetting : apiFrameSettings) {
			if (apiFrameSetting.getParameterByteArray() == null)
				continue;
			frameLength += apiFrameSetting.getParameterByteArray().length;
		}

		// Update the label containing total frame bytes.
		totalBytesLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("framesgenerator.parameter.byte_count"),(frameLength + 4)));
		// Re-layout the controls or an issue with the parameters panel's height position may arise.
		totalBytesLabel.getParent().layout();
		// Update length control bytes.
		lengthParameterSetting.updateValue(HexUtils.integerToHexString(frameLength, 2));
		// Verify if the length parameter is valid. Otherwise the packet would be invalid afterwards.
		if (!lengthParameterSetting.isValidParameter()) {
			checksumParameterSetting.updateValue("");
			generatedFrameText.setText("");
			packetByteArray = new byte[0];

			for (IFramesGeneratorListener listener : framesGeneratorListeners)
				listener.fieldsValidated(false);
			return;
		}
		// Only the frame type and the parameters go in this array. Length and checksum are read
		// back from the generated packet.
		byte[] frameBytes = new byte[frameLength];

		// Update frame type.
		frameBytes[0] = (byte)(currentFrameType.getFrameType() & 0xFF);

		// Parameters are copied in list order, so the order of apiFrameSettings is the order on
		// the wire.
		int position = 1;
		for (FramesGeneratorSettingControl apiFrameSetting : apiFrameSettings) {

			System.arraycopy(apiFrameSetting.getParameterByteArray(), 0,
					frameBytes, position, apiFrameSetting.getParameterByteArray().length);

			position += apiFrameSetting.getParameterByteArray().length;
		}

		// Generate the frame with the API frames generator.
		XBeePacket packet = null;
		try {
			// Always built from unescaped bytes; escaping is applied afterwards from currentMode,
			// so switching mode does not change the frame content.
			packet = XBeePacket.generateAPIPacket(frameBytes, XBeeMode.API);
		} catch (XBeeException e) {
			lengthParameterSetting.updateValue("");
			checksumParameterSetting.updateValue("");
			generatedFrameText.setText("");
			packetByteArray = new byte[0];

			for (IFramesGeneratorListener listener : framesGeneratorListeners)
				listener.fieldsValidated(false);
			return;
		}

		if (packet != null) {
			// The mode combo only offers these two modes.
			switch (currentMode) {
			case API:
				packetByteArray = packet.generateByteArray();
				break;
			case API_ESCAPE:
				packetByteArray = packet.generateByteArrayEscaped();
				break;
			default:
				break;
			}
		}

		// Update generated packet length and checksum fields.
		checksumParameterSetting.updateValue(HexUtils.integerToHexString(packet.getChecksum(),1));
		// Overwrites the length set from frameLength with the one from the generated packet.
		lengthParameterSetting.updateValue(HexUtils.integerToHexString(packet.getPacketLength(),2));

		generatedFrameText.setText(HexUtils.byteArrayToHexString(packetByteArray));
		// Add some default line break if needed.
		generatedFrameText.setText(TextUtils.normalizeText(generatedFrameText.getText()));

		for (IFramesGeneratorListener listener : framesGeneratorListeners)
			listener.fieldsValidated(true);
	}

	private boolean isDependentParameterValid(FramesGeneratorSettingControl apiFrameSetting) {

		// Verify the address fields according the number of addresses parameter.
		if (currentFrameType.getFrameType() == XBeeAPIType.CREATE_SOURCE_ROUTE.getValue() || currentFrameType.getFrameType() == XBeeAPIType.ROUTE_RECORD_INDICATOR.getValue()) {
			if (apiFrameSetting.getParameter().getName().equals(PARAM_ADDR)) {
				int numberOfAddressParameter = 0;
				for (FramesGeneratorSettingControl presetAPIFrameSetting : apiFrameSettings) {
					if (presetAPIFrameSetting.getParameter().getName().equals(PARAM_NUM_ADDR)) {
						numberOfAddressParameter = ByteUtils.byteArrayToInt(presetAPIFrameSetting.getParameterByteArray());
						break;
					}
				}

				// Each address takes two bytes.
				if (numberOfAddressParameter * 2 != apiFrameSetting.getParameterByteArray().length) {
					apiFrameSetting.updateSettingControlStatus(false);
					apiFrameSetting.setValidationErrorMessage(MessageFormat.format(
							XStudioAddon.getBundle().getString("framesgenerator.setting.error.invalid_number_addresses"),
							numberOfAddressParameter));
					return false;
				}

				// Clears any earlier error once the counts agree.
				apiFrameSetting.updateSettingControlStatus(true);
				apiFrameSetting.setValidationErrorMessage(null);
				return true;
			}
		}

		// Verify the length of the password and its bytes.
		if (currentFrameType.getFrameType() == XBeeAPIType.SECURED_REMOTE_AT_COMMAND_REQUEST.getValue()) {
			if (apiFrameSetting.getParameter().getName().equals(PARAM_PASS)) {
				int length = 0;
				for (FramesGeneratorSettingControl presetAPIFrameSetting : apiFrameSettings) {
					if (presetAPIFrameSetting.getParameter().getName().equals(PARAM_PASS_LENGTH)) {
						length= ByteUtils.byteArrayToInt(presetAPIFrameSetting.getParameterByteArray());
						break;
					}
				}

				// Check length equality.
				if (length != apiFrameSetting.getParameterByteArray().length) {
					apiFrameSetting.updateSettingControlStatus(false);
					apiFrameSetting.setValidationErrorMessage(MessageFormat.format(
							XStudioAddon.getBundle().getString("framesgenerator.setting.error.invalid_password_length"),
							length));
					return false;
				}

				apiFrameSetting.updateSettingControlStatus(true);
				apiFrameSetting.setValidationErrorMessage(null);
				return true;
			}
		}

		// Parameters without a dependency always pass.
		return true;
	}

	/**
	 * Returns an empty array when the last generation failed.
	 */
	public byte[] getPacketByteArray() {
		return packetByteArray;
	}

	public String getPacketString() {
		return HexUtils.prettyHexString(HexUtils.byteArrayToHexString(packetByteArray));
	}

	/**
	 * Returns the operating mode configured in the frames generator.
	 * 
	 * @return The configured operating mode.
	 */
	public XBeeMode getMode() {
		return currentMode;
	}

	/**
	 * Fills the controls from xbeePacket. The mode comes from the device when there is one,
	 * otherwise it is API.
	 */
	private void configureControlsForPacket() {

		currentMode = XBeeMode.API; // default case
		if (xbeeDevice != null) {
			currentMode = xbeeDevice.getMode();
			modeCombo.setDisable(true);
		}

		modeCombo.getSelectionModel().select(currentMode);

		byte[] packetData = xbeePacket.getPacketData();
		// Frame type prefix used to find the frame in the combo items.
		String frameType = "0x" + ParsingUtils.byteArrayToHexString(new byte[] {(byte)(packetData[0] & 0xFF)});

		boolean packetFrameTypeFound = false;

		// Iterate all the combo items to get the protocol to which belongs the packet.
		for(String protocol: protocolCombo.getItems()) {
			if(packetFrameTypeFound)
				break;
			// Select the protocol and check the items in the frame type combo.
			protocolCombo.getSelectionModel().select(protocol);
			// Check if the frame type is in the list.
			for(FramesGeneratorAPIFrame frame: frameTypeCombo.getItems()) {
				if(frame.toString().startsWith(frameType)){
					packetFrameTypeFound = true; // Set value to true to find if the frame type was found, otherwise, frame type will be set to default.
					// This selection triggers drawSettings, so apiFrameSettings is filled before
					// the values are copied below.
					frameTypeCombo.getSelectionModel().select(frame);
					break;
				}
			}
		}

		// Check if the frame type was found.
		if(!packetFrameTypeFound) {
			// Frame type is not found in the list.
			protocolCombo.getSelectionModel().select(0); // Select the default protocol.
			if (xbeeDevice != null) {
				configureControlsForXBee();
			}
			return;
		}

		// Index 0 is the frame type, so parameter data starts at 1.
		int currentIndex = 1;
		for(FramesGeneratorSettingControl apiFrameSetting : apiFrameSettings){
			int length = 0;
			// Control type 1 has a fixed byte count; the other types use bytesMax as an upper
			// bound.
			if(apiFrameSetting.getParameter().getControlType() == 1)
				length = apiFrameSetting.getParameter().getBytesLength();
			else
				length = apiFrameSetting.getParameter().getBytesMax();


			int endIndex = currentIndex+length;
			// Validate end index not be greater than packet data length.
			if(endIndex > packetData.length) {
				endIndex = packetData.length;
				length = endIndex-currentIndex;
			}

			// Check change of index for string type parameters.
			if (apiFrameSetting.getParameter().getControlType() == 3
					|| apiFrameSetting.getParameter().getControlType() == 5) {

				// Check for end of string.
				int finalIdx = endIndex;
				for (int i = currentIndex; i < endIndex; i++) {
					if (packetData[i] != 0x00)
						continue;
					finalIdx = i;
					break;
					}

				// Null char found.
				if (finalIdx < endIndex) {
					endIndex = finalIdx;
					// Include the null char for parameters of control type 3.
					if (apiFrameSetting.getParameter().getControlType() == 3)
						endIndex += 1;
					// Recalculate the length of the parameter.
					length = endIndex - currentIndex;
				}
			}

			// Some parameters do not have a fixed number of bytes.
			// Retrieve these specific number of bytes from the corresponding packet and use this length instead of the one previously calculated.
			int realLength = -1;
			// For these frames the byte count comes from the decoded packet and replaces the span
			// computed above. The casts hold because the frame type was found from the packet's
			// own first byte.
			if (currentFrameType.getFrameType() == XBeeAPIType.SEND_DATA_REQUEST.getValue()) {

				SendDataRequestPacket packet = (SendDataRequestPacket)xbeePacket;
				if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_PATH))
					realLength = packet.getPath().length();
				else if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_CONTENT_TYPE))
					realLength = packet.getContentType().length();

			} else if (currentFrameType.getFrameType() == XBeeAPIType.DEVICE_REQUEST.getValue()) {
				DeviceRequestPacket packet = (DeviceRequestPacket)xbeePacket;
				if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_TARGET_STRING))
					realLength = packet.getRequestTarget().length();

			} else if (currentFrameType.getFrameType() == XBeeAPIType.COAP_TX_REQUEST.getValue()) {
				CoAPTxRequestPacket packet = (CoAPTxRequestPacket)xbeePacket;
				if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_URI))
					realLength = packet.getURI().length();

			} else if (currentFrameType.getFrameType() == XBeeAPIType.COAP_PASSTHRU_TX_REQUEST.getValue()) {
				CoAPPassthruTxRequestPacket packet = (CoAPPassthruTxRequestPacket)xbeePacket;
				if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_URI))
					realLength = packet.getURI().length();
				else if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_OPTIONS)) {
					// The options length is the sum of the serialized TLV sizes.
					realLength = 0;
					for (TLV tlv : packet.getOptions())
						realLength += tlv.toByteArray().length;
				}

			} else if (currentFrameType.getFrameType() == XBeeAPIType.COAP_PASSTHRU_TX_RESPONSE.getValue()) {
				CoAPPassthruTxResponsePacket packet = (CoAPPassthruTxResponsePacket)xbeePacket;
				if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_TOKEN))
					realLength = packet.getToken().length;
				else if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_OPTIONS)) {
					realLength = 0;
					for (TLV tlv : packet.getOptions())
						realLength += tlv.toByteArray().length;
				}

			} else if (currentFrameType.getFrameType() == XBeeAPIType.COAP_PASSTHRU_RX_REQUEST.getValue()) {
				CoAPPassthruRxRequestPacket packet = (CoAPPassthruRxRequestPacket)xbeePacket;
				if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_TOKEN))
					realLength = packet.getToken().length;
				else if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_URI))
					realLength = packet.getURI().length();
				else if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_OPTIONS)) {
					realLength = 0;
					for (TLV tlv : packet.getOptions())
						realLength += tlv.toByteArray().length;
				}

			} else if (currentFrameType.getFrameType() == XBeeAPIType.COAP_PASSTHRU_RX_RESPONSE.getValue()) {
				CoAPPassthruRxResponsePacket packet = (CoAPPassthruRxResponsePacket)xbeePacket;
				if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_OPTIONS)) {
					realLength = 0;
					for (TLV tlv : packet.getOptions())
						realLength += tlv.toByteArray().length;
				}

			} else if (currentFrameType.getFrameType() == XBeeAPIType.SECURED_REMOTE_AT_COMMAND_REQUEST.getValue()) {

				SecuredRemoteATCommandPacket packet = (SecuredRemoteATCommandPacket)xbeePacket;
				if(apiFrameSetting.getParameter().getName().equalsIgnoreCase(PARAM_PASS))
					realLength = packet.getPassword().length();
			}
			if(realLength != -1) {
				endIndex = currentIndex+realLength;
				length = endIndex-currentIndex;
			}

			// Shows the bytes from currentIndex to currentIndex + length as hex.
			apiFrameSetting.updateValue(ParsingUtils.byteArrayToHexString(packetData, currentIndex, length));
			// Some parameters have less than one byte: increase the size to one even if only some bit of the byte belong to the parameter.
			if (apiFrameSetting.getParameter().getControlType() == 5)
				currentIndex += apiFrameSetting.getParameter().getBytesMax();
			else
				currentIndex = endIndex;
		}
	}

	private void configureControlsForXBee() {

		if (xbeeDevice == null || protocolCombo.getItems().size() == 0)
			return;

		// When no hardware version is known, the device is not treated as XBee 3.
		boolean xbee3Device = xbeeDevice.getHardwareVersion() == null ? false
				: XBeeAddon.isXBee3Device(xbeeDevice.getHardwareVersion().getValue());
		boolean isZigbee3 = (xbeeDevice.getXBeeProtocol().equals(XBeeProtocol.ZIGBEE)
				&& xbee3Device) ? true
						: false;

		// The mode is taken from the device and locked so the frame matches it.
		currentMode = xbeeDevice.getMode();

		modeCombo.getSelectionModel().select(currentMode);
		modeCombo.setDisable(true);

		String protocol = isZigbee3 ? PROTOCOL_ZB3 : xbeeDevice.getXBeeProtocol().getDescription();
		protocolCombo.getSelectionModel().select(protocol);
	}

	public void addFramesGeneratorListener(IFramesGeneratorListener listener) {
		// Avoid concurrent synchronizations.
		synchronized (framesGeneratorListeners) {
			// A listener is added at most once.
			if (!framesGeneratorListeners.contains(listener))
				framesGeneratorListeners.add(listener);
		}
	}

	public void removeFramesGeneratorListener(IFramesGeneratorListener listener) {
		// Avoid concurrent synchronizations.
		synchronized (framesGeneratorListeners) {
			if (framesGeneratorListeners.contains(listener))
				framesGeneratorListeners.remove(listener);
		}
	}

	public String getSelectedProtocol() {
		return protocolCombo.getSelectionModel().getSelectedItem();
	}

	public ReadOnlyDoubleProperty controlHeightProperty(){
		return framesGeneratorPane.heightProperty();
	}

	/**
	 * Builds the parameter list for the current frame type, dropping parameters whose protocol or
	 * hardware filters do not apply. For each name, only one filtered variant is kept.
	 */
	private ArrayList<FramesGeneratorAPIParameter> getParameters() {
		ArrayList<FramesGeneratorAPIParameter> parameters = new ArrayList<>(currentFrameType.getParameters());
		ArrayList<FramesGeneratorAPIParameter> repeatedParameters = new ArrayList<>();

		// Remove all parameters not applicable according the device information/protocol.
		for (Iterator<FramesGeneratorAPIParameter> iterator = parameters.iterator(); iterator.hasNext();) {
			FramesGeneratorAPIParameter parameter = iterator.next();

			ArrayList<HardwareVersionEnum> paramHardwareVersions = parameter.getApplicableHwVersions();
			ArrayList<String> paramProtocols = parameter.getApplicableProtocols();

			// If no filter is set, then we include this parameter always.
			if (paramHardwareVersions == null && paramProtocols == null)
				continue;

			// Without an XBee device, keep only parameters with no hardware filter that apply to the selected protocol.
			if (xbeeDevice == null) {
				if (paramHardwareVersions == null && (paramProtocols == null || paramProtocols.contains(protocolCombo.getSelectionModel().getSelectedItem())))
					processNewParamApplyTo(repeatedParameters,parameter);
				else
					iterator.remove();
				continue;
			}

			boolean xbee3Device = xbeeDevice.getHardwareVersion() == null ? false : XBeeAddon.isXBee3Device(xbeeDevice.getHardwareVersion().getValue());
			boolean isZigbee3 = (xbeeDevice.getXBeeProtocol().equals(XBeeProtocol.ZIGBEE) && xbee3Device) ? true : false;

			// If the selected protocol is the device's one, the parameter applies when either filter matches.
			String protocol = isZigbee3 ? PROTOCOL_ZB3 : xbeeDevice.getXBeeProtocol().getDescription();
			// When the selected protocol is the device's own, the parameter is kept if either
			// filter matches. For any other protocol, every filter that is set must match.
			if (((String)protocolCombo.getSelectionModel().getSelectedItem()).equalsIgnoreCase(protocol)) {
				if ((paramHardwareVersions != null && xbeeDevice.getHardwareVersion() != null && paramHardwareVersions.contains(HardwareVersionEnum.get(xbeeDevice.getHardwareVersion().getValue())))
						|| (paramProtocols != null && paramProtocols.contains(protocolCombo.getSelectionModel().getSelectedItem())))
					processNewParamApplyTo(repeatedParameters,parameter);
				else 
					iterator.remove();
				continue;
			}

			if ((paramHardwareVersions != null && (xbeeDevice.getHardwareVersion() == null || !paramHardwareVersions.contains(HardwareVersionEnum.get(xbeeDevice.getHardwareVersion().getValue()))))
					|| (paramProtocols != null && !paramProtocols.contains(protocolCombo.getSelectionModel().getSelectedItem()))) {
				iterator.remove();
				continue;
			}

			processNewParamApplyTo(repeatedParameters,parameter);
		}

		// Remove repeated parameters.
		for (FramesGeneratorAPIParameter repeatedParam : repeatedParameters) {
			Iterator<FramesGeneratorAPIParameter> iterator = parameters.iterator();
			while (iterator.hasNext()) {
				FramesGeneratorAPIParameter param = iterator.next();
				if (param.getName().equals(repeatedParam.getName()) && !param.equals(repeatedParam))
					iterator.remove();
			}
		}

		return parameters;
	}

	/**
	 * Keeps at most one filtered parameter per name in repeatedParameters, so that duplicates can
	 * be removed afterwards.
	 */
	private void processNewParamApplyTo(ArrayList<FramesGeneratorAPIParameter> repeatedParameters, FramesGeneratorAPIParameter parameter) {
		boolean addParam = true;
		for(Iterator<FramesGeneratorAPIParameter> repeatedIt = repeatedParameters.iterator(); repeatedIt.hasNext(); ) {
			FramesGeneratorAPIParameter repeatedParam = repeatedIt.next();
			// The new parameter replaces the previous one if the previous one has no hardware
			// filter, or has no protocol filter while the new one has a hardware filter, or has a
			// protocol filter while the new one has both filters.
			if (repeatedParam.getName().equals(parameter.getName())) {
				boolean hasRepeatedProt = repeatedParam.getApplicableProtocols() != null;
				boolean hasRepeatedPHw = repeatedParam.getApplicableHwVersions() != null;
				boolean hasParamProt = parameter.getApplicableProtocols() != null;
				boolean hasParamHw = parameter.getApplicableHwVersions() != null;

				// Replace the previous one if it has no hardware filter, or if the new one is at least as specific.
				// Otherwise keep the previous one and do not add the new parameter.
				if (!hasRepeatedPHw || (!hasRepeatedProt && hasParamHw) || (hasRepeatedProt && hasParamHw && hasParamProt))
					repeatedIt.remove();
				else
					addParam = false;
			}
		}
		if (addParam)
			repeatedParameters.add(parameter);
	}
}
