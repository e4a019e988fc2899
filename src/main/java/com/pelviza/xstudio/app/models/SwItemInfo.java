/*
 * Builds a display row for one firmware item: a product label looked up from the name, the
 * function and the first listed version, plus all versions joined into one text, both held as
 * JavaFX string properties.
 */
package com.pelviza.xstudio.app.models;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SwItemInfo {

	private StringProperty productName = null;
	private StringProperty versions = null;

	public SwItemInfo(String name, String function, List<String> versions) {
		// The name "XBee3" takes the function itself as its label; any other name needs a function
		// and at least one version, and versions must not be null because the join loop below
		// reads it in every case.
		if (name != null && !name.equals("XBee3") && function != null && !versions.isEmpty()) {
			XBeeFirmware xbeeFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(name, function, versions.get(0));
			XBeeProductFirmware firmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getProductFirmware(xbeeFirmware);
			// With no matching product firmware, the label falls back to the firmware's own
			// product name and function.
			if (firmware == null)
				productName = new SimpleStringProperty(xbeeFirmware.getProductName() + " - " + xbeeFirmware.getFunction());
			else
				productName = new SimpleStringProperty(firmware.getFunctionSet().getFamily().getProduct().getName());
		} else if (name != null && name.equals("XBee3"))
			productName = new SimpleStringProperty(function);
		else
			productName = new SimpleStringProperty("");

		// For ["1.0", "2.0"] the loop builds "1.0, 2.0, " and the trim leaves "1.0, 2.0"; an empty
		// list stays "".
		String versionsText = "";
		for (String v: versions)
			versionsText += v + ", ";
		// Remove the trailing separator.
		if (!versionsText.isEmpty())
			versionsText = versionsText.substring(0, versionsText.length() - 2);

		this.versions = new SimpleStringProperty(versionsText);
	}

	public StringProperty getProductName() {
		return productName;
	}

	public StringProperty getVersions() {
		return versions;
	}
}
