package com.pelviza.xstudio.app.models.network.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the XML descriptor of a simulated network: the list of its devices.
 */
@XmlRootElement(name = "network")
@XmlAccessorType(XmlAccessType.FIELD)
public class MockedNetwork {

	@XmlElement(name = "device")
	private List<MockedDevice> devices = new ArrayList<>();

	/**
	 * Returns the devices of the network.
	 *
	 * @return The devices of the network.
	 */
	public List<MockedDevice> getDevices() {
		return devices;
	}
}
