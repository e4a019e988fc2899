package com.pelviza.xstudio.app.view.device.console;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.InvalidPacket;
import com.pelviza.xbee.packet.dual.MetaFrameRxPacket;
import com.pelviza.xbee.packet.dual.MetaFrameTxPacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Controller class that represents the panel containing information of a XBee Packet.
 */
public class XBeePacketsViewerController {

	// Constants.
	private static final String STYLE_FIELD_TITLE = "field-title";
	private static final String STYLE_FIELD_VALUE = "field-value";

	/**
	 * Parameter names that get HEX and ASCII tabs instead of a single text area. They are matched
	 * ignoring case.
	 */
	private static final String SETTING_RF_DATA = "RF data"; // $NON-NLS-1$
	private static final String SETTING_PAYLOAD_DATA = "Payload data";

	private static final String TAB_ASCII = "ASCII";
	private static final String TAB_HEX = "HEX";

	private static final String END_LINE = "\n"; // $NON-NLS-1$

	/**
	 * Preferred height, in pixels, of each HEX/ASCII text area.
	 */
	private static final int RF_DATA_FIELD_HEIGHT = 100;

	// Variables.
	private CustomTextArea valueTextArea;

	@FXML
	private GridPane packetsViewerPane;
	@FXML
	private Label packetTitleLabel;
	@FXML
	private Label packetModeLabel;
	// Container that will contain all the XBee packet fields.
	@FXML
	private VBox packetFieldsBox;
	@FXML
	private Button copyPacketInfoButton;

	private XBeePacket xbeePacket;
	private String packetSummaryString;

	/**
	 * Controller initialization method.
	 */
	@FXML
	private void initialize() {
		// Starts with placeholder labels and a disabled copy button until a packet is set.
		clearControl();
	}

	/**
	 * Sets the given {@code XBeePacket} to display its attributes.
	 * 
	 * @param xbeePacket
	 *            The XBee packet to display its attributes. Nothing is done if it is {@code null}.
	 * @param operationMode
	 *            Operation mode in which the XBee packet was received.
	 * 
	 * @throws NullPointerException
	 *             if {@code operationMode == null}.
	 */
	public void setXBeePacket(XBeePacket xbeePacket, XBeeMode operationMode) {
		// Check if we have to refresh the UI.
		if (xbeePacket == null)
			return;

		// Reached only for a non-null packet; a null packet leaves the previous display in place.
		clearControl();

		this.xbeePacket = xbeePacket;

		// Reset the summary string.
		StringBuilder packetSummaryBuilder = new StringBuilder();

		// Clear every control.
		packetFieldsBox.getChildren().clear();

		String packetTitle = null;

		// Set the packet title.
		if (xbeePacket instanceof XBeeAPIPacket) {
			XBeeAPIPacket apiPacket = (XBeeAPIPacket)xbeePacket;

			if (apiPacket.getAPIID() == XBeeAPIType.META_FRAME_TX) {
				MetaFrameTxPacket metaTx = (MetaFrameTxPacket)xbeePacket;
				// The network index is shown one-based: index 0 appears as "N1".
				packetTitle = String.format("%s - N%s -%s", apiPacket.getAPIID().getName(),
						metaTx.getNetworkIndex() + 1, metaTx.getEmbeddedFrame().getAPIID().getName());
			} else if (apiPacket.getAPIID() == XBeeAPIType.META_FRAME_RX) {
				MetaFrameRxPacket metaRx = (MetaFrameRxPacket)xbeePacket;
				packetTitle = String.format("%s - N%s -%s", apiPacket.getAPIID().getName(),
						metaRx.getNetworkIndex() + 1, metaRx.getEmbeddedFrame().getAPIID().getName());
			} else if (apiPacket.getAPIID() != null) {
				packetTitle = apiPacket.getAPIID().getName();
			} else {
				packetTitle = XStudioAddon.getBundle().getString("console.unknown_packet");
			}
		} else if (xbeePacket instanceof InvalidPacket) {
			packetTitle = XStudioAddon.getBundle().getString("console.invalid_packet");
		} else {
			packetTitle = XStudioAddon.getBundle().getString("console.unknown_packet"); //$NON-NLS-1$
		}

		packetTitleLabel.setText(packetTitle);
		packetSummaryBuilder.append(packetTitle);

		packetModeLabel.setText(operationMode.getName());
		packetSummaryBuilder.append(String.format("(%s)", operationMode.getName()))
		.append(END_LINE).append(END_LINE);

		// Raw packet content depending on the operation mode.
		String packetSummary = "";
		// Modes other than API and API_ESCAPE leave the raw content empty.
		if (operationMode == XBeeMode.API)
			packetSummary = xbeePacket.toString();
		else if (operationMode == XBeeMode.API_ESCAPE)
			packetSummary = HexUtils.byteArrayToHexString(xbeePacket.generateByteArrayEscaped());

		addPacketSummaryControl(HexUtils.prettyHexString(packetSummary));
		packetSummaryBuilder.append(HexUtils.prettyHexString(packetSummary));
		packetSummaryBuilder.append(END_LINE).append(END_LINE);

		// Add one control for each field of the XBee packet.
		LinkedHashMap<String, String> parameters = xbeePacket.getParameters();

		// LinkedHashMap iterates in insertion order, so fields appear in the order the packet
		// lists them.
		for (String pName : parameters.keySet()) {
			String value = parameters.get(pName);

			if (pName.equalsIgnoreCase(SETTING_RF_DATA) || pName.equalsIgnoreCase(SETTING_PAYLOAD_DATA)) {
				// Add controller.
				addRFDataControl(pName, value);

				// Append to the summary.
				packetSummaryBuilder.append(String.format("%s (%s): %s", pName, TAB_HEX, value));
				packetSummaryBuilder.append(END_LINE);

				// The summary gets two lines for this field, HEX first and then ASCII, matching
				// the tab order.
				String ASCIIvalue = value != null ? hexStringToASCIIString(value) : "";
				packetSummaryBuilder.append(String.format("%s (%s): %s", pName, TAB_ASCII, ASCIIvalue));
				packetSummaryBuilder.append(END_LINE);
			} else {
				// Add the packet attribute to the container.
				addTextControl(pName, value);

				packetSummaryBuilder.append(String.format("%s: %s", pName, value)); //$NON-NLS-1$
				packetSummaryBuilder.append(END_LINE);
			}
		}

		packetSummaryString = packetSummaryBuilder.toString();
		// Copying is enabled only once a complete summary has been built.
		copyPacketInfoButton.setDisable(false);
	}

	/**
	 * Returns the {@code XBeePacket} displayed in the panel.
	 * 
	 * @return The packet displayed in the panel. {@code null} if there is no XBee Packet.
	 */
	public XBeePacket getXBeePacket() {
		return xbeePacket;
	}

	/**
	 * Returns the packet information in simple format, a string. If no display in the panel, the
	 * value of the string will be {@code null}.
	 * 
	 * @return The packet information in a simple string.
	 */
	public String getPacketSummaryString() {
		return packetSummaryString;
	}

	/**
	 * Clears all the UI controls.
	 */
	public void clearControl() {
		packetTitleLabel.setText(XStudioAddon.getBundle().getString("general.empty")); //$NON-NLS-1$
		packetModeLabel.setText(XStudioAddon.getBundle().getString("general.empty")); //$NON-NLS-1$

		// The summary area is kept and blanked rather than removed, because it is added to the
		// grid only once.
		if (valueTextArea != null)
			valueTextArea.setText(XStudioAddon.getBundle().getString("general.empty"));

		packetFieldsBox.getChildren().clear();
		copyPacketInfoButton.setDisable(true);

		// Reset the summary string
		packetSummaryString = null;
	}

	/**
	 * Method triggered when clicking on copy packet display values to clip board.
	 */
	@FXML
	private void copyPacketSummaryToClipBoard() {
		// Nothing is copied when no packet is displayed.
		if (packetSummaryString == null || packetSummaryString.length() == 0)
			return;

		TextUtils.copyToClipboard(packetSummaryString);
	}

	/**
	 * Shows the given text in the packet summary text area, creating it the first time.
	 * 
	 * @param text
	 * 			The text to be displayed on the control.
	 */
	private void addPacketSummaryControl(String text) {
		// Created once and placed in row 1. A column span of Integer.MAX_VALUE is
		// GridPane.REMAINING, so it spans every column. Later packets only replace its text.
		if (valueTextArea == null) {
			valueTextArea = createCustomTextArea(text);
			packetsViewerPane.add(valueTextArea, 0, 1, Integer.MAX_VALUE, 1);
		} else {
			valueTextArea.setText(text);
		}
	}

	/**
	 * Creates a custom multi-lined, read-only text area that adapts its height to its text.
	 * 
	 * @param text
	 *          The text to be displayed on the control.
	 * 
	 * @return The customized TextArea.
	 * 
	 * @see CustomTextArea
	 */
	private CustomTextArea createCustomTextArea(String text) {
		CustomTextArea textArea = new CustomTextArea();
		textArea.setEditable(false);
		// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height follows the
		// text-driven preferred height and the area does not shrink below its text.
		textArea.setMinHeight(Double.NEGATIVE_INFINITY);
		textArea.setMaxHeight(Double.MAX_VALUE);
		textArea.setWrapText(true);
		textArea.getStyleClass().add(STYLE_FIELD_VALUE);
		// Clears the selection on focus loss, so only the focused area shows a highlight.
		textArea.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
			if (!isFocused) textArea.deselect();
		});
		textArea.setText(text);
		return textArea;
	}

	/**
	 * Creates a text area specifically tailored to display XBee RF data, both in HEX and ASCII.
	 * 
	 * @param pName
	 *            The RF data parameter to display.
	 * @param value
	 *           The corresponding value of the parameter.
	 */
	private void addRFDataControl(String pName, String value) {
		// Create the tabs
		TabPane tabPane = new TabPane();
		tabPane.setMinHeight(Double.NEGATIVE_INFINITY);

		Tab tabHEX = createTextTab(TAB_HEX, value);
		tabPane.getTabs().add(tabHEX);

		// A null value gives an empty ASCII tab.
		Tab tabASCII = createTextTab(TAB_ASCII, value != null ? hexStringToASCIIString(value) : "");
		tabPane.getTabs().add(tabASCII);

		packetFieldsBox.getChildren().add(getParameterTitlePane(pName));
		packetFieldsBox.getChildren().add(tabPane);
	}

	/**
	 * Creates an unidimensional text area specifically tailored to display a hex or ISO-8859-1 string.
	 * 
	 * @param title
	 *            The tab title.
	 * @param text
	 *           The corresponding text.
	 * 
	 * @return The tab containing a scrollable text area showing the provided String.
	 */
	private Tab createTextTab(String title, String text) {
		Tab tab = new Tab(title);
		tab.setClosable(false);

		TextArea textArea = new TextArea();
		textArea.setPrefHeight(RF_DATA_FIELD_HEIGHT);
		textArea.setEditable(false);
		textArea.setWrapText(true);
		textArea.setMinHeight(Double.NEGATIVE_INFINITY);
		textArea.getStyleClass().add(STYLE_FIELD_VALUE);
		textArea.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) textArea.deselect();
		});
		textArea.setText(text);

		tab.setContent(textArea);

		return tab;
	}

	/**
	 * Creates a unidimensional, scrollable text area specifically tailored to hold the remaining XBee 
	 * parameters (Except RF Data and Payload).
	 * 
	 * @param pName
	 *            The parameter to display.
	 * @param value
	 *          The corresponding value of the parameter.
	 */
	private void addTextControl(String pName, String value) {
		// This local shadows the summary-area field; each parameter gets its own area and the
		// field is left untouched.
		CustomTextArea valueTextArea = createCustomTextArea(value);

		packetFieldsBox.getChildren().add(getParameterTitlePane(pName));
		packetFieldsBox.getChildren().add(valueTextArea);
	}

	private Pane getParameterTitlePane(String parameter) {
		Pane titlePane = new Pane();
		titlePane.getStyleClass().add(STYLE_FIELD_TITLE);

		Label nameLabel = new Label();
		nameLabel.setPadding(new Insets(2.0, 5.0, 2.0, 5.0));
		nameLabel.setWrapText(true);
		nameLabel.setText(parameter);
		titlePane.getChildren().add(nameLabel);
		titlePane.setMinHeight(Double.NEGATIVE_INFINITY);
		titlePane.setMaxHeight(Double.MAX_VALUE);

		return titlePane;
	}

	/**
	 * Converts an hexString format to a ISO-8859-1 String format.
	 * 
	 * @param hexString
	 *            The hex encoded byte sequence represented as an String
	 * 
	 * @return The string as an ASCII representation. The empty string if all the characters are zeros or an empty string was passed
	 *         as an argument.
	 */
	private String hexStringToASCIIString(String hexString) {
		String asciiString = "";

		// Each space-separated token is decoded as bytes. Empty tokens from repeated spaces and
		// tokens whose first byte is zero are skipped. For example, "48 00 69" becomes "Hi", and
		// an all-zero value yields the empty string. ISO-8859-1 maps every byte to exactly one
		// character.
		String[] asciiValues = hexString.split(" ");

		// Convert the String hex value to ISO-8859-1 String
		for (String s : asciiValues) {
			// Concat
			if (s.length() != 0 && s != " " && HexUtils.hexStringToByteArray(s)[0] != 0x00)
				try {
					// This encoding assumes the character is not an UTF code.
					asciiString += new String(HexUtils.hexStringToByteArray(s), "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					// Unsupported encoding exception, use platform default charset instead.
					asciiString += new String(HexUtils.hexStringToByteArray(s), Charset.defaultCharset());
				}

		}

		return asciiString;
	}

	/**
	 * This class allows to create a multi-lined text area that adapts its preferred height to the 
	 * height of its text.
	 */
	private class CustomTextArea extends TextArea {
		private boolean initialized;
		private boolean layoutQueued;

		/**
		 * The inner ".text" node exists only after the area is in a scene and its skin is built.
		 * The lookup is therefore deferred with runLater. The initialized flag makes this setup
		 * run once, even if the area moves to another scene. If the lookup finds nothing, the
		 * height stays unbound.
		 */
		CustomTextArea() {
			sceneProperty().addListener((observable, oldScene, newScene) -> {
				// Layout scene to be able to lookup inner nodes.
				if (newScene == null || initialized) return;

				initialized = true;
				Platform.runLater(() -> {
					Node textNode = lookup(".text");
					if (textNode == null) return;

					// Bind text area preferred height with the one of the inner text node.
					prefHeightProperty().bind(Bindings.createDoubleBinding(() -> getFont().getSize() + textNode.getBoundsInLocal().getHeight() - 5,
							textNode.boundsInLocalProperty(), fontProperty()));

					// Listen for text node changes to request a new layout.
					textNode.boundsInLocalProperty().addListener((observable1, oldBounds, newBounds) -> {
						// Several bounds changes before the next pulse are collapsed into a single
						// requestLayout call.
						if (layoutQueued) return;

						layoutQueued = true;
						Platform.runLater(() -> {
							layoutQueued = false;
							requestLayout();
						});
					});
				});
			});
		}
	}
}
