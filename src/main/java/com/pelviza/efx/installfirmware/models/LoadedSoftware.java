package com.pelviza.efx.installfirmware.models;

import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.util.ArrayList;
import java.util.List;

/**
 *<p>
 * The software installed by a firmware install process: the firmware definitions and the
 * bootloader files.
 *</p>
 */
public class LoadedSoftware {

	private final ArrayList<XBeeFirmware> loadedFirmware = new ArrayList<>();
	private final List<String> loadedBootloaders = new ArrayList<>();

	/**
	 * @return The installed firmware definitions.
	 */
	public ArrayList<XBeeFirmware> getLoadedFirmware() {
		return loadedFirmware;
	}

	/**
	 * @return The names of the installed bootloader files.
	 */
	public List<String> getLoadedBootloaders() {
		return loadedBootloaders;
	}
}
