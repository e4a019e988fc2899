package com.pelviza.xstudio.app.models.metaprofile;

import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.DigiDeviceType;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.LocalXBeeModule;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An XML-bound quick setup device entry. Its type and optional hexadecimal hardware version limit
 * which devices a role accepts.
 */
@XmlRootElement(name = "device")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSDevice {

	@XmlAttribute(name = "type")
	private String type;	// Device type identifier

	@XmlAttribute(name = "hw")
	private String hw;		// Hardware version as a hexadecimal string

	/**
	 * QSDevice empty constructor.
	 */
	QSDevice() {
		// Nothing to do.
	}

	/**
	 * Returns whether this device is an XBee module.
	 *
	 * @return {@code true} if this device is an XBee module, {@code false} otherwise.
	 */
	public boolean isXBeeModule() {
		// Type strings go through DigiDeviceType, so an unknown or missing type matches neither
		// XBee nor Gateway.
		if (DigiDeviceType.get(type) == DigiDeviceType.XBEE)
			return true;
		return false;
	}

	/**
	 * Returns whether this device is a Gateway.
	 *
	 * @return {@code true} if this device is a Gateway, {@code false} otherwise.
	 */
	public boolean isGateway() {
		if (DigiDeviceType.get(type) == DigiDeviceType.GATEWAY)
			return true;
		return false;
	}

	/**
	 * Returns the XBee hardware.
	 *
	 * @return The XBee hardware, {@code null} if it is unknown or is not an XBee module.
	 */
	public HardwareVersion getHw() {
		try {
			// A missing or non-hex "hw" attribute makes parseInt throw, and the method returns
			// null. For example, "1A" parses to 26 before the lookup.
			return HardwareVersion.get(Integer.parseInt(hw, 16));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Checks whether the given {@code DigiDevice} is compatible with this quick setup device.
	 *
	 * @param device The {@code DigiDevice} to check compatibility.
	 *
	 * @return {@code true} if the given {@code DigiDevice} is compatible with this quick setup device,
	 * 		   {@code false} otherwise.
	 */
	public boolean isDeviceCompatible(DigiDevice device) {
		// XBee module:
		if (device instanceof LocalXBeeModule) {
			if (isXBeeModule()) {
				// A null hardware version accepts any XBee module. Otherwise the numeric hardware
				// values must be equal.
				if (getHw() == null || getHw().getValue() == ((LocalXBeeModule)device).getXBeeDevice().getHardwareVersion().getValue())
					return true;
			}
		}
		// A gateway of a matching type counts only once its initialized property is true.
		if (device instanceof Gateway) {
			// Gateway:
			if (isGateway())
				return device.initializedProperty().get();
		}
		return false;
	}

}
