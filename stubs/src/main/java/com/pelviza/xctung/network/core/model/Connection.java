/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * A link between two nodes (by 64-bit address) with its quality each way (-9999 unknown) and route statuses.
 * Equal when it joins the same source and destination.
 */
package com.pelviza.xctung.network.core.model;

import java.util.Objects;

import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xbee.models.XBeeProtocol;

public class Connection {

	public static final int LQI_UNKNOWN = -9999;

	private final String sourceAddress;
	private final String destinationAddress;
	private int lqiSourceDestination;
	private int lqiDestinationSource;
	private RouteStatus statusSourceDestination;
	private RouteStatus statusDestinationSource;
	private Node source;
	private Node destination;
	private XBeeProtocol protocol;

	public Connection(String sourceAddress, String destinationAddress, int lqiSourceDestination,
			int lqiDestinationSource, RouteStatus statusSourceDestination, RouteStatus statusDestinationSource) {
		this.sourceAddress = sourceAddress;
		this.destinationAddress = destinationAddress;
		this.lqiSourceDestination = lqiSourceDestination;
		this.lqiDestinationSource = lqiDestinationSource;
		this.statusSourceDestination = statusSourceDestination == null ? RouteStatus.UNKNOWN : statusSourceDestination;
		this.statusDestinationSource = statusDestinationSource == null ? RouteStatus.UNKNOWN : statusDestinationSource;
	}

	Connection(Node source, Node destination, int lqiSourceDestination, int lqiDestinationSource,
			RouteStatus statusSourceDestination, RouteStatus statusDestinationSource) {
		this(source.getAddress(), destination.getAddress(), lqiSourceDestination, lqiDestinationSource,
				statusSourceDestination, statusDestinationSource);
		this.source = source;
		this.destination = destination;
		this.protocol = source.getProtocol();
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * @return The source node, or {@code null} for a connection the program made.
	 */
	public Node getSource() {
		return source;
	}

	/**
	 * @return The destination node, or {@code null} for a connection the program made.
	 */
	public Node getDestination() {
		return destination;
	}

	public int getLQISourceDestinationValue() {
		return lqiSourceDestination;
	}

	public String getLQISourceDestination() {
		return String.valueOf(lqiSourceDestination);
	}

	public void setLQISourceDestination(int lqi) {
		lqiSourceDestination = lqi;
	}

	public int getLQIDestinationSourceValue() {
		return lqiDestinationSource;
	}

	public String getLQIDestinationSource() {
		return String.valueOf(lqiDestinationSource);
	}

	public void setLQIDestinationSource(int lqi) {
		lqiDestinationSource = lqi;
	}

	public RouteStatus getStatusSourceDestination() {
		return statusSourceDestination;
	}

	public void setStatusSourceDestination(RouteStatus status) {
		statusSourceDestination = status;
	}

	public RouteStatus getStatusDestinationSource() {
		return statusDestinationSource;
	}

	public void setStatusDestinationSource(RouteStatus status) {
		statusDestinationSource = status;
	}

	public XBeeProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(XBeeProtocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Connection))
			return false;
		Connection other = (Connection) obj;
		return sameAddress(sourceAddress, other.sourceAddress) && sameAddress(destinationAddress, other.destinationAddress);
	}

	private static boolean sameAddress(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceAddress == null ? null : sourceAddress.toUpperCase(),
				destinationAddress == null ? null : destinationAddress.toUpperCase());
	}

	@Override
	public String toString() {
		return String.format("%s -> %s (%d/%d)", sourceAddress, destinationAddress, lqiSourceDestination,
				lqiDestinationSource);
	}
}
