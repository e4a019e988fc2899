/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * A node of a scanned network: a snapshot of its device's identity, whether it answered the last scan, and its links.
 * Equal when address, network address, identifier, role and protocol match.
 */
package com.pelviza.xctung.network.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;

public class Node {

	private final XBeeDevice xbeeDevice;
	private final Network network;
	private final String address;
	private final String address16;
	private final String nodeId;
	private final XBeeDeviceType deviceRole;
	private final XBeeProtocol protocol;
	private final boolean localNode;
	private XBeeDevice parentDevice;
	private boolean reachable = true;

	public Node(XBeeDevice xbeeDevice, Network network) {
		this.xbeeDevice = xbeeDevice;
		this.network = network;
		this.address = xbeeDevice.getAddressString();
		this.address16 = xbeeDevice.get16bitAddress() == null ? null : xbeeDevice.get16bitAddress().toString();
		this.nodeId = xbeeDevice.getNodeIdentifier();
		this.deviceRole = xbeeDevice.getDeviceType() == null ? XBeeDeviceType.UNKNOWN : xbeeDevice.getDeviceType();
		this.protocol = xbeeDevice.getXBeeProtocol();
		this.localNode = !xbeeDevice.isRemote();
	}

	public XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}

	public Network getNetwork() {
		return network;
	}

	/**
	 * @return The 64-bit address as hex text.
	 */
	public String getAddress() {
		return address;
	}

	public String get16bitAddress() {
		return address16;
	}

	public String getNodeId() {
		return nodeId;
	}

	public XBeeDeviceType getDeviceRole() {
		return deviceRole;
	}

	public XBeeProtocol getProtocol() {
		return protocol;
	}

	public boolean isLocalNode() {
		return localNode;
	}

	/**
	 * @return The device this node reaches the network through (end devices), or {@code null}.
	 */
	public XBeeDevice getParentDevice() {
		return parentDevice;
	}

	public boolean isReachable() {
		return reachable;
	}

	void setReachable(boolean reachable) {
		this.reachable = reachable;
	}

	/**
	 * @return The links of the network that start or end at this node.
	 */
	public List<Connection> getConnectionsList() {
		List<Connection> connections = new ArrayList<>();
		if (network == null)
			return connections;
		for (Connection connection : network.getConnectionsList())
			if (address.equalsIgnoreCase(connection.getSourceAddress())
					|| address.equalsIgnoreCase(connection.getDestinationAddress()))
				connections.add(connection);
		return connections;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Node))
			return false;
		Node other = (Node) obj;
		return address.equalsIgnoreCase(other.address) && Objects.equals(address16, other.address16)
				&& Objects.equals(nodeId, other.nodeId) && deviceRole == other.deviceRole && protocol == other.protocol;
	}

	@Override
	public int hashCode() {
		return address.toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s (%s, %s, %s%s)", address, nodeId, address16, deviceRole.getName(),
				reachable ? "" : ", unreachable");
	}
}
