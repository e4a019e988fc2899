/*
 * Builds a six-row tooltip grid that describes one link in both directions: an address header,
 * then quality and status rows, first source to destination and then destination to source. The
 * constructor places fixed caption labels next to empty value labels and then calls updateValues
 * to fill them. updateValues can be called again with a connection and colors to refresh every
 * text and both header colors without rebuilding the grid.
 */
package com.pelviza.xstudio.app.view.network;

import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class ConnectionTooltipControl extends GridPane {

	// CONSTANTS.

	private static final String ADDRESSES_FORMAT = "%s > %s:";
	private static final String STYLE_HEADER = "header";
	private static final String STYLE_VALUE = "value";
	/**
	 * Inline style template that takes the color string as given, so "red" becomes "-fx-text-fill:
	 * red".
	 */
	private static final String STYLE_TEXT_COLOR = "-fx-text-fill: %s";

	// VARIABLES.

	private Label srcDestAddressesLabel;
	/**
	 * The "1" caption labels belong to the source-to-destination block and the "2" ones to the
	 * reverse block; only the srcDest and destSrc labels change after construction.
	 */
	private Label quality1Label;
	private Label srcDestQualityLabel;
	private Label status1Label;
	private Label srcDestStatusLabel;

	private Label destSrcAddressesLabel;
	private Label quality2Label;
	private Label destSrcQualityLabel;
	private Label status2Label;
	private Label destSrcStatusLabel;

	// CONSTRUCTORS.

	public ConnectionTooltipControl(Connection connection, String srcColor, String destColor) {
		super();

		getStylesheets().add("css/default.css");
		getStyleClass().add("connection-tooltip");

		// Row 0.
		srcDestAddressesLabel = new Label();
		srcDestAddressesLabel.getStyleClass().add(STYLE_HEADER);
		// A column span of Integer.MAX_VALUE stretches the header over every remaining column, so
		// it sits above both the caption and value columns.
		add(srcDestAddressesLabel, 0, 0, Integer.MAX_VALUE, 1);

		// Row 1.
		quality1Label = new Label(XStudioAddon.getBundle().getString("network.connection_tooltip.quality"));
		add(quality1Label, 0, 1);
		srcDestQualityLabel = new Label();
		srcDestQualityLabel.getStyleClass().add(STYLE_VALUE);
		add(srcDestQualityLabel, 1, 1);

		// Row 2.
		status1Label = new Label(XStudioAddon.getBundle().getString("network.connection_tooltip.status"));
		add(status1Label, 0, 2);
		srcDestStatusLabel = new Label();
		srcDestStatusLabel.getStyleClass().add(STYLE_VALUE);
		add(srcDestStatusLabel, 1, 2);

		// Row 3.
		destSrcAddressesLabel = new Label();
		destSrcAddressesLabel.getStyleClass().add(STYLE_HEADER);
		add(destSrcAddressesLabel, 0, 3, Integer.MAX_VALUE, 1);
		// The 10-pixel top margin sets the reverse-direction block apart from the first block.
		GridPane.setMargin(destSrcAddressesLabel, new Insets(10, 0, 0, 0));

		// Row 4.
		quality2Label = new Label(XStudioAddon.getBundle().getString("network.connection_tooltip.quality"));
		add(quality2Label, 0, 4);
		destSrcQualityLabel = new Label();
		destSrcQualityLabel.getStyleClass().add(STYLE_VALUE);
		add(destSrcQualityLabel, 1, 4);

		// Row 5.
		status2Label = new Label(XStudioAddon.getBundle().getString("network.connection_tooltip.status"));
		add(status2Label, 0, 5);
		destSrcStatusLabel = new Label();
		destSrcStatusLabel.getStyleClass().add(STYLE_VALUE);
		add(destSrcStatusLabel, 1, 5);

		// Fill in values.
		updateValues(connection, srcColor, destColor);
	}

	// PUBLIC METHODS.

	public void updateValues(Connection connection, String srcColor, String destColor) {
		// Retrieve the quality units for the protocol.
		String range = "";
		// Only the units are taken from these ranges. ZNET and ZIGBEE share the Zigbee units, and
		// every other protocol falls back to the DigiMesh units.
		switch (connection.getProtocol()) {
		case ZNET:
		case ZIGBEE:
			range += NetworkPreferenceConstants.ZIGBEE_VERY_STRONG_RANGE.getUnits();
			break;
		default:
			range += NetworkPreferenceConstants.DIGIMESH_VERY_STRONG_RANGE.getUnits();
			break;
		}

		/* Row 0. */
		srcDestAddressesLabel.setText(String.format(ADDRESSES_FORMAT, connection.getSourceAddress(), connection.getDestinationAddress()));
		// The forward header is tinted with srcColor, and the reverse header in row 3 uses
		// destColor.
		srcDestAddressesLabel.setStyle(String.format(STYLE_TEXT_COLOR, srcColor));

		/* Row 1. */
		srcDestQualityLabel.setText(connection.getLQISourceDestination()
				+ (connection.getLQISourceDestinationValue() != -9999 ? (" " + range) : ""));

		/* Row 2. */
		srcDestStatusLabel.setText(connection.getStatusSourceDestination().getName());

		/* Row 3. */
		destSrcAddressesLabel.setText(String.format(ADDRESSES_FORMAT, connection.getDestinationAddress(), connection.getSourceAddress()));
		destSrcAddressesLabel.setStyle(String.format(STYLE_TEXT_COLOR, destColor));

		/* Row 4. */
		destSrcQualityLabel.setText(connection.getLQIDestinationSource()
				+ (connection.getLQIDestinationSourceValue() != -9999 ? (" " + range) : ""));

		/* Row 5. */
		destSrcStatusLabel.setText(connection.getStatusDestinationSource().getName());
	}

}
