package com.pelviza.xstudio.app.models.network.xml;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.models.DeviceRole;
import com.pelviza.xstudio.app.models.IDeviceRole;
import com.pelviza.xstudio.app.models.WiSunDeviceRole;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An XML-bound device with its connections. Besides the mapped values, it carries an XBee protocol
 * that decides how the role string is read.
 */
@XmlRootElement(name = "device")
@XmlAccessorType(XmlAccessType.FIELD)
public class MockedDevice {

	/**
	 * Also copied into every connection as its source address, but only at unmarshal time. Calling
	 * setAddress later leaves existing connections unchanged.
	 */
	@XmlAttribute(name = "address")
	private String address;

	@XmlElement(name = "role")
	private String role;

	@XmlElement(name = "nwk_address")
	private String networkAddress;

	@XmlElement(name = "node_id")
	private String nodeId;

	@XmlElement(name = "fw_version")
	private String fwVersion;

	@XmlElement(name = "hw_version")
	private String hwVersion;

	@XmlElementWrapper(name = "connections")
	@XmlElement(name = "connection")
	private List<MockedConnection> connections = new ArrayList<>();

	private XBeeProtocol xbeeProtocol;

	/**
	 * Returns the device address.
	 *
	 * @return The device address.
	 * @see #setAddress(String)
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Sets the device address.
	 *
	 * @param address The device address.
	 * @see #getAddress()
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns the device role.
	 *
	 * @return The device role.
	 * @see #setRole(String)
	 */
	public IDeviceRole getRole() {
		// xbeeProtocol must be set before calling this, because a switch on a null enum throws
		// NullPointerException. Wi-SUN roles use their own lookup, and all other protocols share
		// DeviceRole.
		switch (xbeeProtocol) {
		case WISUN:
			return WiSunDeviceRole.get(role);
		default:
			return DeviceRole.get(role);
		}
	}

	/**
	 * Sets the device role.
	 *
	 * @param role The device role.
	 * @see #getRole()
	 */
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Returns the device network address.
	 *
	 * @return The device network address.
	 * @see #setNetworkAddress(String)
	 */
	public String getNetworkAddress() {
		return networkAddress;
	}

	/**
	 * Sets the device network address.
	 *
	 * @param networkAddress The device network address.
	 * @see #getNetworkAddress()
	 */
	public void setNetworkAddress(String networkAddress) {
		this.networkAddress = networkAddress;
	}

	/**
	 * Returns the device node identifier.
	 *
	 * @return The device node identifier.
	 * @see #setNodeId(String)
	 */
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * Sets the device node identifier.
	 *
	 * @param nodeId The device node identifier.
	 * @see #getNodeId()
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Returns the device firmware version.
	 *
	 * @return The device firmware version.
	 * @see #setFwVersion(String)
	 */
	public String getFwVersion() {
		return fwVersion;
	}

	/**
	 * Sets the device firmware version.
	 *
	 * @param fwVersion The device firmware version.
	 * @see #getFwVersion()
	 */
	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	/**
	 * Returns the device hardware version.
	 *
	 * @return The device hardware version.
	 * @see #setHwVersion(String)
	 */
	public String getHwVersion() {
		return hwVersion;
	}

	/**
	 * Sets the device hardware version.
	 *
	 * @param hwVersion The device hardware version.
	 * @see #getHwVersion()
	 */
	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}

	/**
	 * Returns the device connections.
	 *
	 * @return The device connections.
	 * @see #setConnections(List)
	 */
	public List<MockedConnection> getConnections() {
		return connections;
	}

	/**
	 * Sets the device connections.
	 *
	 * @param connections The device connections.
	 * @see #getConnections()
	 */
	public void setConnections(List<MockedConnection> connections) {
		// The list is stored as given, so the caller and this device share the same list.
		this.connections = connections;
	}

	/**
	 * Returns the XBee protocol of the device.
	 *
	 * @return The XBee protocol of the device.
	 * @see #setXbeeProtocol(XBeeProtocol)
	 */
	public XBeeProtocol getXbeeProtocol() {
		return xbeeProtocol;
	}

	/**
	 * Sets the XBee protocol of the device.
	 *
	 * @param xbeeProtocol The XBee protocol of the device.
	 * @see #getXbeeProtocol()
	 */
	public void setXbeeProtocol(XBeeProtocol xbeeProtocol) {
		this.xbeeProtocol = xbeeProtocol;
	}

	/**
	 * JAXB callback run after the fields are filled, so the connections list and the address are
	 * already set here.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		for (MockedConnection connection : connections) {
			connection.setSourceAddress(address);
		}
	}

	/**
	 * Uses the same fields as equals, with 31 as the multiplier and 0 for null fields. The
	 * connections list is included, so changing it changes the hash. Don't mutate a device while
	 * it is held in a hash-based set or map.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + ((connections == null) ? 0 : connections.hashCode());
		result = prime * result + ((fwVersion == null) ? 0 : fwVersion.hashCode());
		result = prime * result + ((hwVersion == null) ? 0 : hwVersion.hashCode());
		result = prime * result + ((networkAddress == null) ? 0 : networkAddress.hashCode());
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
		result = prime * result + ((role == null) ? 0 : role.hashCode());
		result = prime * result + ((xbeeProtocol == null) ? 0 : xbeeProtocol.hashCode());
		return result;
	}

	/**
	 * The getClass() comparison means a subclass instance never equals a MockedDevice.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MockedDevice other = (MockedDevice) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (connections == null) {
			if (other.connections != null)
				return false;
		} else if (!connections.equals(other.connections))
			return false;
		if (fwVersion == null) {
			if (other.fwVersion != null)
				return false;
		} else if (!fwVersion.equals(other.fwVersion))
			return false;
		if (hwVersion == null) {
			if (other.hwVersion != null)
				return false;
		} else if (!hwVersion.equals(other.hwVersion))
			return false;
		if (networkAddress == null) {
			if (other.networkAddress != null)
				return false;
		} else if (!networkAddress.equals(other.networkAddress))
			return false;
		if (nodeId == null) {
			if (other.nodeId != null)
				return false;
		} else if (!nodeId.equals(other.nodeId))
			return false;
		if (role == null) {
			if (other.role != null)
				return false;
		} else if (!role.equals(other.role))
			return false;
		// Enum constants are singletons, so an identity comparison is enough.
		if (xbeeProtocol != other.xbeeProtocol)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MockedDevice [address=" + address + ", role=" + role + ", networkAddress=" + networkAddress
				+ ", nodeId=" + nodeId + ", fwVersion=" + fwVersion + ", hwVersion=" + hwVersion + ", connections="
				+ connections + ", xbeeProtocol=" + xbeeProtocol + "]";
	}

}
