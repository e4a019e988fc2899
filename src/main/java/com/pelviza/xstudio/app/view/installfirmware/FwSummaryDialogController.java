/*
 * Fills a two-column table of product names and firmware versions from a loaded-software summary.
 * initialize sizes the columns, sets their cell values and attaches the items list to the table,
 * so later rows added by processLoadedSoftware show up in it directly. Each firmware product gets
 * one row holding all its versions, and each bootloader file adds its own row under the XBee3
 * product.
 */
package com.pelviza.xstudio.app.view.installfirmware;

import com.pelviza.efx.installfirmware.models.LoadedSoftware;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.SwItemInfo;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Controller for the update firmware summary dialog.
 *
 */
public class FwSummaryDialogController {

	// Constants.
	public static final String MODEM_BOOTLOADER = "XBee3";

	/**
	 * Filled with FUNCTION_RF or FUNCTION_CELL, giving "RF Bootloader" or "Cellular Bootloader".
	 */
	private static final String FUNCTION_BOOTLOADER = "%s Bootloader";
	private static final String FUNCTION_RF = "RF";
	private static final String FUNCTION_CELL = "Cellular";

	/**
	 * The %s takes the file extension, so with ".gbl" it becomes "\.gbl", a literal dot; the group
	 * captures three dotted numbers of one or two digits, e.g. "boot_1.2.10.gbl" gives "1.2.10".
	 */
	private static final String PATTERN_BOOTLOADER_VERSION = "^.*([0-9]{1,2}\\.[0-9]{1,2}\\.[0-9]{1,2}).*\\%s$";
	private static final String PATTERN_BOOTLOADER_CELL = "^.*(-cell_).*$";

	/**
	 * Percentages of the table width, bound in initialize; together they add up to 100.
	 */
	private static final int COLUMN_WIDTH_PRODUCT = 60;
	private static final int COLUMN_WIDTH_VERSIONS = 40;

	// Variables.
	@FXML
	private TableView<SwItemInfo> installedFwTableView;

	@FXML
	private TableColumn<SwItemInfo, String> productColumn;

	@FXML
	private TableColumn<SwItemInfo, String> versionsColumn;

	/**
	 * Given to the table by setItems, so each row added here is shown at once.
	 */
	private ObservableList<SwItemInfo> items = FXCollections.observableArrayList();

	/**
	 * Initializes the controller class. This method is called automatically 
	 * after the FXML file has been loaded.
	 */
	@FXML
	public void initialize() {
		// Set column ratios.
		productColumn.prefWidthProperty().bind(installedFwTableView.widthProperty().multiply((double) COLUMN_WIDTH_PRODUCT / 100));
		versionsColumn.prefWidthProperty().bind(installedFwTableView.widthProperty().multiply((double) COLUMN_WIDTH_VERSIONS / 100));
		// Configure table columns.
		productColumn.setCellValueFactory(features -> {
			return features.getValue().getProductName();
		});
		versionsColumn.setCellValueFactory(features -> {
			return features.getValue().getVersions();
		});

		installedFwTableView.setItems(items);
	}

	/**
	 * Process the given loaded software information object.
	 * 
	 * @param loadedSoftware The loaded software information object.
	 */
	public void processLoadedSoftware(LoadedSoftware loadedSoftware) {
		if (loadedSoftware == null)
			return;

		// Collect all the loaded firmware information.
		for (XBeeFirmware firmware : loadedSoftware.getLoadedFirmware()) {
			// A firmware adds no row when an existing row already has the product name the
			// firmware manager resolves for it; the row that is added takes its versions from the
			// whole loaded firmware list.
			boolean exist = false;
			for (SwItemInfo swItemInfo : items)  {
				XBeeProductFirmware productFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getProductFirmware(firmware);
				if (swItemInfo.getProductName().get().equals(productFirmware.getFunctionSet().getFamily().getProduct().getName())) {
						exist = true;
					break;
				}
			}
			if (!exist)
				items.add(new SwItemInfo(firmware.getProductName(), firmware.getFunction(),
						XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getFirmwareVersions(
							loadedSoftware.getLoadedFirmware(), firmware.getProductName(), firmware.getFunction())));
		}

		// Collect the modem bootloader information.
		for (String loadedBootloader : loadedSoftware.getLoadedBootloaders()) {
			String function = String.format(FUNCTION_BOOTLOADER, FUNCTION_RF);
			// Keeps the whole filename when the version pattern does not match.
			String version = loadedBootloader;

			Pattern pattern = Pattern.compile(String.format(PATTERN_BOOTLOADER_VERSION, ".gbl"));
			Matcher matcher = pattern.matcher(loadedBootloader);
			// Trim the filename to get the version.
			if (matcher.matches())
				version = matcher.group(1);

			// Any filename containing "-cell_" switches the label to Cellular; otherwise it stays
			// RF.
			pattern = Pattern.compile(PATTERN_BOOTLOADER_CELL);
			matcher = pattern.matcher(loadedBootloader);
			if (matcher.matches())
				function = String.format(FUNCTION_BOOTLOADER, FUNCTION_CELL);

			// Bootloader rows are never merged, so each file adds one row with a single version.
			items.add(new SwItemInfo(MODEM_BOOTLOADER, function,
					new ArrayList<String>(Arrays.asList(version))));
		}
	}
}
