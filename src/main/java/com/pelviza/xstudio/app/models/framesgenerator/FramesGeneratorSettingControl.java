package com.pelviza.xstudio.app.models.framesgenerator;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.IPUtils;
import com.pelviza.xstudio.app.utils.TextUtils;
import com.pelviza.xstudio.app.view.tools.framesgenerator.FramesGeneratorController;
import com.pelviza.xstudio.app.view.tools.framesgenerator.FramesGeneratorSettingController;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * This class represents the setting panel of a parameter in the frames generator tool. It is
 * responsible for drawing and validating the setting controls depending on the parameter type.
 * <p>
 * Parameters with embedded frame parameter type have an {@code EmbeddedFrameSettingControl} which
 * is the drawn control of the embedded frame.
 * </p>
 * 
 * @see EmbeddedFrameSettingControl
 * @see FramesGeneratorController
 * @see FramesGeneratorSettingController
 */
public class FramesGeneratorSettingControl {

	// Constants
	private static final String FXML_FRAME_SETTING = "/com/pelviza/xstudio/app/view/tools/framesgenerator/FramesGeneratorSettingLayout.fxml";	//$NON-NLS-1$
	private static final String TEXT_ASCII = "ASCII";	//$NON-NLS-1$
	private static final String TEXT_HEX = "HEX";		//$NON-NLS-1$

	/**
	 * Matches a combo item whose text ends in a bracketed value of 2 to 4 hex digits. Group 1 is
	 * the label and group 2 is the digits. For example "Enabled [01]" gives group 2 = "01". The
	 * bracket must be the last thing in the item.
	 */
	private static final String PATTERN_COMBO_BYTE_VALUE = "(.*)\\[([0-9a-fA-F]{2,4})\\]";		//$NON-NLS-1$
	private static final String PATTERN_PHONE_NUMBER = "^\\+?\\d+$";							//$NON-NLS-1$
	private static final String PATTERN_IP_V4 = "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."			//$NON-NLS-1$
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])"												//$NON-NLS-1$
			+ "\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."											//$NON-NLS-1$
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])";												//$NON-NLS-1$
	/**
	 * The top-level alternation accepts either 32 bare hex digits or eight 4-digit groups joined
	 * by ':'. Shortened forms such as "::1" are rejected.
	 */
	private static final String PATTERN_IP_V6 = "([0-9a-fA-F]){32}|([0-9a-fA-F]{4}:){7}"		//$NON-NLS-1$
			+ "([0-9a-fA-F]){4}"; 																//$NON-NLS-1$
	private static final int IP_V4_LENGTH = 4;
	/**
	 * Byte counter text for text parameters, for example "3 / 20 bytes".
	 */
	private static final String NUMBER_OF_BYTES = "%d / %d bytes"; 								//$NON-NLS-1$

	private static final int TEXT_AREA_HEIGHT = 100;

	// Variables
	private TextField bytesText;
	private TextArea hexTextArea;
	private TextArea asciiTextArea;
	private Label settingLabel;
	private ComboBox<String> settingCombo;
	private ComboBox<String> embeddedFrameCombo;

	private EmbeddedFrameSettingControl embeddedFrameControl;

	private FramesGeneratorAPIParameter apiFrameParameter;

	private FramesGeneratorController framesGeneratorControl;

	/**
	 * Re-entry guards for the text listeners. A listener's own setText fires listeners again, and
	 * these flags stop that from looping.
	 */
	private boolean formattingText = false;
	private boolean settingText = false;

	private boolean validParameter = false;
	private byte[] parameterByteArray;
	private String validationErrorMessage;

	private Node settingNode;
	private FramesGeneratorSettingController settingController;

	/**
	 * Class constructor. Instantiates a new {@code FramesGeneratorSettingControl} with the given
	 * parameters.
	 * 
	 * @param apiFrameParameter API frame parameter for which the setting control is built.
	 * @param framesGeneratorControl Frames generator controller for the parameter setting control.
	 */
	public FramesGeneratorSettingControl(FramesGeneratorAPIParameter apiFrameParameter,
			FramesGeneratorController framesGeneratorControl) {
		this.apiFrameParameter = apiFrameParameter;
		this.framesGeneratorControl = framesGeneratorControl;
		// Builds the UI at once, so both fields must be assigned before this call.
		drawSetting();
	}

	/**
	 * Draws the setting for the API parameter according to its type. The drawn contains the name
	 * and the description of the API parameter, and a control for the setting depending on the 
	 * parameter type.
	 */
	public void drawSetting() {
		// Load the layout and its resources.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_FRAME_SETTING));
		loader.setResources(XStudioAddon.getBundle());
		try {
			// If loading fails, nothing is drawn and settingNode and settingController stay null.
			// validateParameter and the other methods that use them assume the load succeeded.
			settingNode = (Node)loader.load();
			settingController = (FramesGeneratorSettingController)loader.getController();
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			return;
		}

		configureTexts();

		// Draw controls.
		drawSettingControls();
	}

	/**
	 * Configures the setting panel texts (name and description).
	 */
	private void configureTexts() {
		settingController.setName(apiFrameParameter.getName());
		settingController.setDescription(apiFrameParameter.getDescription());
	}

	/**
	 * Draws the parameter control for the setting panel depending on the API frame parameter type.
	 */
	private void drawSettingControls() {
		// A disabled parameter always shows its default as a read-only label, whatever its control
		// type. validateParameter treats it as valid.
		if (!apiFrameParameter.isEnabled()) {
			drawLabelParameterControls();
			return;
		}
		// Draw the setting controls.
		switch (apiFrameParameter.getControlType()) {
			// Control types, as used in validateParameter: 0 bytes, 1 combo, 2 text, 3
			// null-terminated text, 4 embedded frame, 5 phone number, 6 IPv4, 7 IPv6. Any other
			// value falls back to the bytes field.
			case 0:
				drawBytesParameterControls();
				break;
			case 1:
				drawComboParameterControls();
				break;
			case 2:
			case 3:
				drawTextParameterControls();
				break;
			case 4:
				drawEmbeddedFrameControls();
				break;
			case 5:
			case 6:
			case 7:
				drawNumberParameterControls();
				break;
			default:
				drawBytesParameterControls();
				break;
		}
	}

	/**
	 * Draws the label parameter control for the setting panel.
	 * 
	 * @see #drawSettingControls()
	 */
	private void drawLabelParameterControls() {
		settingLabel = new Label();
		settingLabel.setMaxWidth(Integer.MAX_VALUE);
		if (apiFrameParameter.getDefaultValue() != null)
			settingLabel.setText(apiFrameParameter.getDefaultValue());
		settingController.setSettingControl(settingLabel);
	}

	/**
	 * Draws the combo parameter control for the setting panel.
	 * 
	 * @see #drawSettingControls()
	 */
	private void drawComboParameterControls() {
		settingCombo = new ComboBox<String>();
		settingCombo.setMaxWidth(Integer.MAX_VALUE);
		settingCombo.setItems(FXCollections.observableArrayList(apiFrameParameter.getItems()));
		// The default is matched exactly, with the first item as fallback. If the default is
		// empty, nothing is selected and validateComboParameter reports "select one option".
		if (apiFrameParameter.getDefaultValue() != null && apiFrameParameter.getDefaultValue().length() > 0) {
			boolean found = false;
			for (String item : settingCombo.getItems()) {
				if (item.equals(apiFrameParameter.getDefaultValue())) {
					settingCombo.getSelectionModel().select(item);
					found = true;
					break;
				}
			}
			if (!found && settingCombo.getItems().size() > 0)
				settingCombo.getSelectionModel().select(0);	
		}
		// Added after the default is selected, so building the control does not regenerate the
		// frame.
		settingCombo.valueProperty().addListener((obs, oldV, newV) -> {
			validateParameter();
			framesGeneratorControl.generateFrame();
		});
		settingController.setSettingControl(settingCombo);
	}

	/**
	 * Draws the bytes (HEX) parameter control for the setting panel.
	 * 
	 * @see #drawSettingControls()
	 */
	private void drawBytesParameterControls() {
		bytesText = new TextField();
		bytesText.setMaxWidth(Integer.MAX_VALUE);
		if (apiFrameParameter.getDefaultValue() != null)
			bytesText.setText(apiFrameParameter.getDefaultValue());
		// Added after the default text is set, so the default is neither formatted nor validated
		// here.
		bytesText.textProperty().addListener((obs, oldV, newV) -> {
			// Check if the text is already being formatted.
			if (formattingText)
				return;

			// formatText rewrites the field, which fires this listener again. The flag drops that
			// echo and any keystrokes made before the deferred run. The deferred run reads the
			// current text, so those keystrokes are still formatted.
			formattingText = true; // Is formatting text true.

			Platform.runLater(() -> {
				TextUtils.formatText(bytesText); // Format text.
				formattingText = false; // Formatting text ended.

				validateParameter();			
				framesGeneratorControl.generateFrame();
			});
		});
		settingController.setSettingControl(bytesText);

	}

	/**
	 * Draws the text parameter control for the setting panel.
	 * 
	 * @see #drawSettingControls()
	 */
	private void drawTextParameterControls() {
		TabPane settingTabPane = new TabPane();
		settingTabPane.setMaxWidth(Integer.MAX_VALUE);
		settingTabPane.setMinHeight(TEXT_AREA_HEIGHT);

		Tab asciiTab = new Tab();
		asciiTab.setText(TEXT_ASCII);
		asciiTab.setClosable(false);

		asciiTextArea = new TextArea();
		asciiTextArea.setWrapText(true);
		// Typing ASCII rewrites the HEX area. settingText stays set across that write so the HEX
		// listener returns early instead of writing back.
		asciiTextArea.textProperty().addListener((obs, oldV, newV) -> {
			// Check if the text is already being set.
			if (settingText)
				return;

			settingText = true; // Is setting text true.

			Platform.runLater(() -> {
				hexTextArea.setText(TextUtils.asciiStringToHexString(asciiTextArea.getText()));			
				settingText = false; // Setting text ended.
				// Each ASCII character counts as one byte here.
				settingController.setBytesText(String.format(NUMBER_OF_BYTES, asciiTextArea.getText().length(), 
						apiFrameParameter.getBytesMax()));

				// Validate parameter.
				validateParameter();
				framesGeneratorControl.generateFrame();
			});
		});
		asciiTab.setContent(asciiTextArea);
		settingTabPane.getTabs().add(asciiTab);

		Tab hexTab = new Tab();
		hexTab.setText(TEXT_HEX);
		hexTab.setClosable(false);

		hexTextArea = new TextArea();
		hexTextArea.setWrapText(true);
		if (apiFrameParameter.getDefaultValue() != null)
			hexTextArea.setText(apiFrameParameter.getDefaultValue());
		// Skips changes it causes itself, whether through formatting or through the ASCII
		// listener.
		hexTextArea.textProperty().addListener((obs, oldV, newV) -> {
			// Check if the text is already being set or formatted.
			if (formattingText || settingText)
				return;

			formattingText = true; // Is formatting text true.

			Platform.runLater(() -> {
				TextUtils.formatText(hexTextArea); // Format the text.
				formattingText = false; // Formatting text ended.
				// Held while the ASCII area is rewritten, so the ASCII listener does not convert
				// the text back into HEX.
				settingText = true; // Setting text start.

				asciiTextArea.setText(TextUtils.hexStringToASCIIString(hexTextArea.getText()));			
				settingText = false; // Setting text ended.
				// Two hex digits per byte once spaces are removed. "48 65 6C" gives 3. An odd
				// trailing digit is dropped by the integer division.
				settingController.setBytesText(String.format(NUMBER_OF_BYTES,
						hexTextArea.getText().replace(" ", "").length()/2, 
						apiFrameParameter.getBytesMax()));

				// Draw current frame.
				validateParameter();			
				framesGeneratorControl.generateFrame();
			});
		});
		hexTab.setContent(hexTextArea);
		settingTabPane.getTabs().add(hexTab);

		settingController.setBytesText(String.format(NUMBER_OF_BYTES,
				hexTextArea.getText().replace(" ", "").length()/2, 
				apiFrameParameter.getBytesMax()));

		// The ASCII listener is already attached, so this write fires it. It later rewrites the
		// HEX area from the ASCII text, validates and regenerates the frame.
		if (hexTextArea.getText() != null && TextUtils.hexStringToASCIIString(hexTextArea.getText()).length() > 0)
			asciiTextArea.setText(TextUtils.hexStringToASCIIString(hexTextArea.getText()));

		settingController.setSettingControl(settingTabPane);
		settingController.setBytesVisible(true);
	}

	/**
	 * Draws the embedded frame parameter control for the setting panel.
	 * 
	 * @see #drawSettingControls()
	 */
	private void drawEmbeddedFrameControls() {
		embeddedFrameCombo = new ComboBox<String>();
		embeddedFrameCombo.setMaxWidth(Integer.MAX_VALUE);
		// Attached before the items are filled, so selecting item 0 below runs
		// handleEmbeddedFrameChanged and creates embeddedFrameControl.
		embeddedFrameCombo.valueProperty().addListener((obs, oldV, newV) -> {
			handleEmbeddedFrameChanged();
		});
		// Set the combo.
		settingController.setSettingControl(embeddedFrameCombo);

		// Search the frames for the protocol and add their names to the combo values.
		ArrayList<FramesGeneratorAPIFrame> framesList = XStudioAddon.getResourcesManager()
				.getAPIFramesManager().getProtocolFrames(framesGeneratorControl.getSelectedProtocol());
		if (framesList != null && framesList.size() > 0) {
			// Combo values are the frames' toString() text. handleEmbeddedFrameChanged matches on
			// the same text, so if two frames share a name the first one wins.
			String[] namesArray = new String[framesList.size()];
			for (int i = 0; i < namesArray.length; i++)
				namesArray[i] = framesList.get(i).toString();

			// Add the frame names to the combo.
			embeddedFrameCombo.setItems(FXCollections.observableArrayList(namesArray));
			// Select the first item.
			if (embeddedFrameCombo.getItems() != null && embeddedFrameCombo.getItems().size() > 0)
				embeddedFrameCombo.getSelectionModel().select(0);
		}
	}

	/**
	 * Draws the number parameter control for the setting panel. This includes phone numbers,
	 * IPV4 addresses and IPV6 addresses.
	 * 
	 * @see #drawSettingControls()
	 */
	private void drawNumberParameterControls() {
		bytesText = new TextField();
		bytesText.setMaxWidth(Integer.MAX_VALUE);
		if (apiFrameParameter.getDefaultValue() != null)
			bytesText.setText(apiFrameParameter.getDefaultValue());
		// No formatting step, so every change validates and regenerates straight away.
		bytesText.textProperty().addListener((obs, oldV, newV) -> {
			validateParameter();
			framesGeneratorControl.generateFrame();

		});
		settingController.setSettingControl(bytesText);

	}

	/**
	 * Handles the embedded frame changed event.
	 */
	private void handleEmbeddedFrameChanged() {
		// Locate the selected embedded frame in the frames manager.
		FramesGeneratorAPIFrame selectedFrame = null;

		for (FramesGeneratorAPIFrame apiFrame : XStudioAddon.getResourcesManager()
				.getAPIFramesManager().getProtocolFrames(framesGeneratorControl.getSelectedProtocol())) {
			// The frame list is fetched again for the current protocol, so a value that is no
			// longer listed leaves the embedded control unchanged.
			if (apiFrame.toString().equals(embeddedFrameCombo.getValue())) {
				selectedFrame = apiFrame;
				break;
			}
		}

		if (selectedFrame == null)
			return;

		// Created once, then reused and updated on later selections.
		if (embeddedFrameControl == null)
			embeddedFrameControl = new EmbeddedFrameSettingControl(selectedFrame, this, framesGeneratorControl);
		else
			embeddedFrameControl.updateEmbeddedFrame(selectedFrame);

		validateParameter();
		framesGeneratorControl.generateFrame();
	}

	/**
	 * Validates the parameter according to its type and updates the setting controller
	 * with the result of the validation and the corresponding format error message.
	 * 
	 * @return {@code true} if the parameter has been successfully validated, {@code false}
	 * 		otherwise.
	 */
	public boolean validateParameter() {
		// parameterByteArray is not cleared. After a failed validation it may hold an earlier
		// value or a partly checked one, so check isValidParameter before using it.
		validParameter = false;
		validationErrorMessage = null;

		if (!apiFrameParameter.isEnabled()) {
			validParameter = true;
			updateSettingControlStatus(validParameter);
			if (apiFrameParameter.getDefaultValue() != null) {
				// The default must be hex bytes separated by single spaces, for example "00 1A"
				// gives {0x00, 0x1A}. Integer.parseInt throws NumberFormatException on any other
				// token.
				String[] hexArray = apiFrameParameter.getDefaultValue().trim().split(" ");
				parameterByteArray = new byte[hexArray.length];
				for (int i = 0; i < hexArray.length; i++)
					parameterByteArray[i] = (byte)(Integer.parseInt(hexArray[i], 16) & 0xFF);
				return true;
			} else
				return true;
		}
		
		// Verify the setting type with the parameter.
		switch (apiFrameParameter.getControlType()) {
			case 0:
				validParameter = validateBytesParameter(bytesText.getText());
				break;
			case 1:
				validParameter = validateComboParameter();
				break;
			case 2:
				validParameter = validateBytesParameter(hexTextArea.getText());
				break;
			case 3:
				validParameter = validateNullTerminatedTextParameter();
				break;
			case 4:
				validParameter = validateEmbeddedFrameParameter();
				break;
			case 5:
				validParameter = validatePhoneNumberParameter();
				break;
			case 6:
				validParameter = validateIPv4Parameter();
				break;
			case 7:
				validParameter = validateIPv6Parameter();
				break;
			default:
				validParameter = validateBytesParameter(bytesText.getText());
				break;
		}
		
		// If the node is part of an embedded frame settings, also validate the embedded frame.
		if (settingNode.getParent() != null && settingNode.getParent().getUserData() != null && 
				settingNode.getParent().getUserData() instanceof EmbeddedFrameSettingControl) 
			((EmbeddedFrameSettingControl)settingNode.getParent()
					.getUserData()).getSettingControl().validateParameter();

		updateSettingControlStatus(validParameter);

		return validParameter;
	}

	/**
	 * Updates the setting controller validation status: beautification and error messages.
	 * 
	 * @param isValidParameter The new status validation boolean.
	 * 
	 * @see FramesGeneratorSettingController#setError(String)
	 */
	public void updateSettingControlStatus(boolean isValidParameter) {
		// The failure text is the validation message followed by the parameter description.
		if (isValidParameter)
			settingController.setError(null);
		else
			settingController.setError("**" + getValidationErrorMessage() + "**\n\n" + 	// Error message.
					apiFrameParameter.getDescription());								// Add original description.
	}

	/**
	 * Validates a byte parameter.
	 * <p>
	 * Checks:
	 * <p>
	 * <ul>
	 * <li>Required option</li>
	 * <li>Minimum number of bytes</li>
	 * <li>Maximum number of bytes</li>
	 * <li>All bytes are complete</li>
	 * <li>Store the parameter byte array</li>
	 * <ul>
	 * </p>
	 * 
	 * @param text The text to be validated
	 * 
	 * @return {@code true} if the byte parameter has been successfully validated, {@code false}
	 * 		otherwise.
	 */
	private boolean validateBytesParameter(String text) {
		if (text.trim().length() == 0) {
			// Empty input is an error only when the parameter is required and needs at least one
			// byte. Otherwise it yields an empty array.
			if (!apiFrameParameter.isOptional() && apiFrameParameter.getBytesMin() != 0) {
				validationErrorMessage = XStudioAddon.getBundle()
						.getString("framesgenerator.setting.error.required_parameter");
				return false;
			} else {
				parameterByteArray = new byte[0];
				return true;
			}
		}

		// Assumes single-space separators. A double space gives an empty token, and
		// Integer.parseInt rejects it.
		String[] byteArray = text.trim().split(" "); 								 //$NON-NLS-1$

		parameterByteArray = new byte[byteArray.length];
		// Parsed before the length checks, so parameterByteArray is updated even when validation
		// fails. A token such as "1FF" keeps only its low byte, 0xFF.
		for (int i = 0; i < byteArray.length ; i++)
			parameterByteArray[i] = (byte)(Integer.parseInt(byteArray[i], 16) & 0xFF);

		// The last HEX byte is incomplete.
		if (byteArray[byteArray.length-1].length() == 1) {
			validationErrorMessage = XStudioAddon.getBundle()
					.getString("framesgenerator.setting.error.incomplete_last_byte");
			return false;
		}
		// Minimum byte length is not reached.
		if (byteArray.length < apiFrameParameter.getBytesMin()) {
			validationErrorMessage = MessageFormat.format(
					XStudioAddon.getBundle().getString("framesgenerator.setting.error.min_bytes"),
					apiFrameParameter.getBytesMin(), byteArray.length);
			return false;
		}
		// Maximum byte length is exceeded.
		if (byteArray.length > apiFrameParameter.getBytesMax()) {
			validationErrorMessage = MessageFormat.format(
					XStudioAddon.getBundle().getString("framesgenerator.setting.error.max_bytes"),
					apiFrameParameter.getBytesMax(), byteArray.length);
			return false;
		}

		return true;
	}

	/**
	 * Validates a combo parameter.
	 * <p>
	 * Checks:
	 * <p>
	 * <ul>
	 * <li>Selected item</li>
	 * <ul>
	 * </p>
	 * 
	 * @return {@code true} if the combo parameter has been successfully validated, 
	 * 		{@code false} otherwise.
	 */
	private boolean validateComboParameter() {
		if (settingCombo.getSelectionModel().getSelectedIndex() == -1) {
			validationErrorMessage = XStudioAddon.getBundle().getString("framesgenerator.setting.error.select_one_option");
			return false;
		}

		Pattern itemPattern = Pattern.compile(PATTERN_COMBO_BYTE_VALUE);
		Matcher itemMatcher = itemPattern.matcher(settingCombo.getValue());
		if (!itemMatcher.matches()) {
			validationErrorMessage = XStudioAddon.getBundle().getString("framesgenerator.setting.error.combo_invalid_value");
			return false;
		}

		// Only the bracketed hex digits are sent, not the label.
		parameterByteArray = HexUtils.hexStringToByteArray(itemMatcher.group(2));

		return true;
	}

	/**
	 * Validates a null terminated text parameter.
	 * <p>
	 * Checks:
	 * <p>
	 * <ul>
	 * <li>Valid common byte parameter (see {@code validateBytesParameter})</li>
	 * <li>Null terminated</li>
	 * <ul>
	 * </p>
	 * 
	 * @return {@code true} if the null terminated text parameter has been successfully validated, 
	 * 		{@code false} otherwise.
	 * 
	 * @see #validateBytesParameter(String)
	 */
	private boolean validateNullTerminatedTextParameter() {
		// The general byte checks come first, so the split below has at least one token.
		boolean basicOK = validateBytesParameter(hexTextArea.getText());
		if (!basicOK)
			return basicOK;

		// Check if it is null terminated.
		String[] byteArray = hexTextArea.getText().trim().split(" "); 						 //$NON-NLS-1$
		if (!byteArray[byteArray.length-1].equals("00")) {									 //$NON-NLS-1$
			validationErrorMessage = XStudioAddon.getBundle().getString("framesgenerator.setting.error.text_not_null_terminated");
			return false;
		}

		return true;
	}

	/**
	 * Validates an embedded frame control parameter.
	 * <p>
	 * Checks:
	 * <p>
	 * <ul>
	 * <li>Valid embedded frame ({@code EmbeddedFrameSettingControl.validateControl()})</li>
	 * <ul>
	 * </p>
	 * 
	 * @return {@code true} if the embedded frame control parameter has been successfully validated, 
	 * 		{@code false} otherwise.
	 * 
	 * @see EmbeddedFrameSettingControl#validateControl()
	 */
	private boolean validateEmbeddedFrameParameter() {
		if (embeddedFrameControl == null)
			return false;

		boolean basicOK = embeddedFrameControl.validateControl();
		// The message is set before the result is known and cleared again on success.
		validationErrorMessage = XStudioAddon.getBundle()
				.getString("framesgenerator.setting.error.embedded_frame_invalid");
		if (!basicOK)
			return basicOK;
		else
			validationErrorMessage = null;

		parameterByteArray = embeddedFrameControl.getParameterByteArray();

		return true;
	}

	/**
	 * Validates a phone number parameter.
	 * <p>
	 * Checks:
	 * <p>
	 * <ul>
	 * <li>Minimum number of digits</li>
	 * <li>Maximum number of digits</li>
	 * <li>Only digits</li>
	 * <ul>
	 * </p>
	 * 
	 * @return {@code true} if the phone number parameter has been successfully validated, 
	 * 		{@code false} otherwise.
	 */
	private boolean validatePhoneNumberParameter() {
		if (bytesText.getText().trim().length() == 0) {
			if (!apiFrameParameter.isOptional() && apiFrameParameter.getBytesMin() != 0) {
				validationErrorMessage = XStudioAddon.getBundle()
						.getString("framesgenerator.setting.error.required_parameter");
				return false;
			} else {
				parameterByteArray = new byte[0];
				return true;
			}
		}

		// Check invalid characters.
		if (!bytesText.getText().matches(PATTERN_PHONE_NUMBER)) {
			validationErrorMessage = XStudioAddon.getBundle()
					.getString("framesgenerator.setting.error.not_phone_number");
			return false;
		}

		// Check number of digits.
		if (bytesText.getText().length() < apiFrameParameter.getBytesMin()
				|| bytesText.getText().length() > apiFrameParameter.getBytesMax()) {
			validationErrorMessage = MessageFormat.format(
					XStudioAddon.getBundle().getString("framesgenerator.setting.error.phone_number_length"),
					apiFrameParameter.getBytesMin(), apiFrameParameter.getBytesMax(), bytesText.getText().length());
			return false;
		} else {
			validationErrorMessage = null;
		}

		// Sent as one byte per character, zero-padded up to the maximum. "123" with a maximum of 5
		// gives '1','2','3',0,0.
		parameterByteArray = Arrays.copyOf(bytesText.getText().getBytes(), 
				(int)(apiFrameParameter.getBytesMax()));

		return true;
	}

	/**
	 * Validates an IPv4 address parameter.
	 * <p>
	 * Checks:
	 * <p>
	 * <ul>
	 * <li>Valid IPv4 pattern</li>
	 * <li>Pads the address with leading zeros up to the minimum number of bytes</li>
	 * <ul>
	 * </p>
	 * 
	 * @return {@code true} if the IPv4 address parameter has been successfully validated, 
	 * 		{@code false} otherwise.
	 */
	private boolean validateIPv4Parameter() {
		if (bytesText.getText().trim().length() == 0) {
			if (!apiFrameParameter.isOptional() && apiFrameParameter.getBytesMin() != 0) {
				validationErrorMessage = XStudioAddon.getBundle()
						.getString("framesgenerator.setting.error.required_parameter");
				return false;
			} else {
				parameterByteArray = new byte[0];
				return true;
			}
		}
		
		if (!bytesText.getText().matches(PATTERN_IP_V4)) {
			validationErrorMessage = XStudioAddon.getBundle().getString("framesgenerator.setting.error.not_ipv4");
			return false;
		}
		
		validationErrorMessage = null;
		
		byte[] ipBytesArray = IPUtils.getIPv4FromString(bytesText.getText());
		
		// Left-pads with zero bytes up to the minimum. With a 4-byte address and a minimum of 16,
		// this gives 12 zero bytes followed by the address.
		if (ipBytesArray.length < (int)(apiFrameParameter.getBytesMin())) {
			parameterByteArray = new byte[(int)(apiFrameParameter.getBytesMin())];
			System.arraycopy(ipBytesArray, 0, parameterByteArray, 
					(int)(apiFrameParameter.getBytesMin() - ipBytesArray.length), ipBytesArray.length);
		}
		else
			parameterByteArray = ipBytesArray;

		return true;
	}

	/**
	 * Validates an IPv6 address parameter.
	 * <p>
	 * Checks:
	 * <p>
	 * <ul>
	 * <li>Valid IPv6 pattern: 8 hexadecimal tuples of 4 digits separated by ':' or a single 
	 * hexadecimal tuple of 32 digits (condensed notation)</li>
	 * <ul>
	 * </p>
	 * 
	 * @return {@code true} if the IPv6 address parameter has been successfully validated, 
	 * 		{@code false} otherwise.
	 */
	private boolean validateIPv6Parameter() {
		if (bytesText.getText().trim().length() == 0) {
			if (!apiFrameParameter.isOptional() && apiFrameParameter.getBytesMin() != 0) {
				validationErrorMessage = XStudioAddon.getBundle()
						.getString("framesgenerator.setting.error.required_parameter");
				return false;
			} else {
				parameterByteArray = new byte[0];
				return true;
			}
		}
		
		if (!bytesText.getText().matches(PATTERN_IP_V6)) {
			validationErrorMessage = XStudioAddon.getBundle().getString("framesgenerator.setting.error.not_ipv6");
			return false;
		}
		
		validationErrorMessage = null;
		parameterByteArray = IPUtils.getIPv6FromString(bytesText.getText());

		return true;
	}

	/**
	 * Returns the API frame parameter of this setting control.
	 * 
	 * @return The API frame parameter.
	 */
	public FramesGeneratorAPIParameter getParameter() {
		return apiFrameParameter;
	}

	/**
	 * Returns the text of the parameter setting panel. It depends on the control type.
	 * 
	 * @return The text of the parameter setting panel.
	 */
	protected String getText() {
		if (!apiFrameParameter.isEnabled())
			return settingLabel.getText().trim();
		
		switch (apiFrameParameter.getControlType()) {
			case 1:
				return settingCombo.getValue().trim();
			case 2:
			case 3:
				return asciiTextArea.getText();
			default:
				return bytesText.getText().trim();
		}
	}

	/**
	 * Returns the byte array of the parameter.
	 * 
	 * @return The byte array of the parameter.
	 */
	public byte[] getParameterByteArray() {
		return parameterByteArray;
	}

	/**
	 * Returns the parameter validation error message.
	 * 
	 * @return The parameter validation error message.
	 */
	protected String getValidationErrorMessage() {
		return validationErrorMessage;
	}

	/**
	 * Sets the new parameter validation error message.
	 * 
	 * @param validationErrorMessage The new parameter validation error message.
	 */
	public void setValidationErrorMessage(String validationErrorMessage) {
		this.validationErrorMessage = validationErrorMessage;
	}

	/**
	 * Returns the current validation status.
	 * 
	 * @return {@code true} if the parameter has been successfully validated, {@code false}
	 * 		otherwise.
	 */
	public boolean isValidParameter() {
		return validParameter;
	}

	/**
	 * Sets the given value to the setting control of the frame
	 * parameter. It depends on the control type.
	 * 
	 * @param value The new value of the setting control.
	 */
	public void updateValue(String value) {
		if (!apiFrameParameter.isEnabled()) {
			settingLabel.setText(TextUtils.normalizeText(value));
			// A disabled parameter only refreshes its label and validation. It does not regenerate
			// the frame.
			validateParameter();
			return;
		}			

		switch(apiFrameParameter.getControlType()) {
			case 0:
				// setText fires the field listener, which validates and regenerates the frame.
				bytesText.setText(value);
				break;
			case 1:
				int selectedIndex = -1;
				for (int i = 0; i < settingCombo.getItems().size(); i++) {
					String item = settingCombo.getItems().get(i);
					Pattern itemPattern = Pattern.compile(PATTERN_COMBO_BYTE_VALUE);
					Matcher itemMatcher = itemPattern.matcher(item);
					// Compares the bracketed digits as text, so "01" matches "[01]" but not "[1]"
					// or "[0001]".
					if (itemMatcher.matches() && itemMatcher.group(2).equals(value)) {
						selectedIndex = i;
						break;
					}
				}
				// Keep the current selection if no item matches the value.
				if (selectedIndex == -1)
					return;
				settingCombo.getSelectionModel().select(selectedIndex);
				break;
			case 4:	
				// If the embedded frame node has not been yet initialized (i.e.: the frame settings
				// node has not been yet added into the parameter setting controller).
				if (embeddedFrameCombo == null)
					break;
				
				// The first payload byte picks the frame whose name starts with "0x" plus that
				// byte in hex. For example 0x10 matches a name starting with "0x10".
				byte[] payload = HexUtils.hexStringToByteArray(value);
				String firstBytes = "0x" + ParsingUtils.byteArrayToHexString(new byte[]{payload[0]});			
				boolean frameFound = false;
				for (String frameName : embeddedFrameCombo.getItems()) {
					if (frameName.startsWith(firstBytes)) {
						frameFound = true;
						embeddedFrameCombo.getSelectionModel().select(frameName);
						break;
					}
				}
				// If no frame is found, select the default item of the combo.
				if (!frameFound) {
					// If item 0 is already selected, select(0) fires no value change, so the
					// handler is called directly to rebuild the embedded frame.
					embeddedFrameCombo.getSelectionModel().select(0);
					handleEmbeddedFrameChanged();
				} else if (embeddedFrameControl != null) {
					// A changed selection has already run handleEmbeddedFrameChanged for the new
					// frame, so the payload is applied to the right frame.
					embeddedFrameControl.updateValue(payload);
				}
				break;
			case 2:
			case 3:
				hexTextArea.setText(value);
				break;
			case 6:
				byte[] ipv4Array = HexUtils.hexStringToByteArray(value);
				// Undoes the zero padding added in validateIPv4Parameter. Of 16 stored bytes, only
				// the last 4 are shown.
				if (ipv4Array.length > IP_V4_LENGTH) {
					byte[] finalIPv4 = new byte[IP_V4_LENGTH];
					System.arraycopy(ipv4Array, ipv4Array.length - IP_V4_LENGTH, finalIPv4, 0, IP_V4_LENGTH);
					bytesText.setText(IPUtils.getIPv4FromArray(finalIPv4));
				} else {
					bytesText.setText(IPUtils.getIPv4FromArray(ipv4Array));
				}
				break;
			case 7:
				bytesText.setText(IPUtils.getIPv6FromArray(HexUtils.hexStringToByteArray(value)));
				break;
			case 5:
				// Phone numbers are stored as character bytes, so the hex value is turned back
				// into text.
				bytesText.setText(new String(HexUtils.hexStringToByteArray(value)));
				break;
			default:
				bytesText.setText(value);
				break;
		}
	}

	/**
	 * Sets the given maximum bytes length to the parameter control, and updates the
	 * controls. If the parameter control does not support the maximum bytes
	 * configuration, the method will do nothing.
	 * 
	 * @param newSize The new number of maximum bytes for the parameter control.
	 */
	public void updateMaxBytes(int newSize) {
		// Check if the control of the parameter supports the maximum bytes configuration.
		if (apiFrameParameter.getControlType() != 2
				&& apiFrameParameter.getControlType() != 3)
			return;
		
		// Update the parameter maximum bytes length.
		apiFrameParameter.setBytesMax(newSize);
		// Counts ASCII characters, one byte each, the same way as the ASCII listener.
		settingController.setBytesText(String.format(NUMBER_OF_BYTES,
				asciiTextArea.getText().length(), 
				apiFrameParameter.getBytesMax()));
		
		// Validate the new parameter, and update the frame payload.
		validateParameter();		
		framesGeneratorControl.generateFrame();
	}
	
	/**
	 * Returns the parameter setting node.
	 * 
	 * @return The parameter setting node.
	 */
	public Node getNode() {
		return settingNode;
	}
	
	/**
	 * Returns the node of the embedded frame parameter control if the parameter has any.
	 * 
	 * @return The node of the embedded frame parameter if the parameter has embedded frame,
	 * 		{@code null} otherwise.
	 */
	public Node getEmbeddedFrameNode() {
		return embeddedFrameControl != null ? embeddedFrameControl.getNode() : null;
	}
}
