package com.pelviza.xstudio.app.models.network.xml;

import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.core.model.Connection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An XML-bound link of a simulated network, from the device that lists it (the source) to the
 * destination address. Link qualities are kept as text and statuses as route status ids; the
 * way back (destination to source) is optional.
 */
@XmlRootElement(name = "connection")
@XmlAccessorType(XmlAccessType.FIELD)
public class MockedConnection {

	/**
	 * Link quality meaning "unknown".
	 */
	private static final int UNKNOWN_LQI = -9999;

	@XmlTransient
	private String sourceAddress;

	@XmlElement(name = "destination")
	private String destinationAddress;

	@XmlElement(name = "lqi")
	private String lqiSrcDest;

	@XmlElement(name = "status")
	private int statusSrcDest;

	@XmlElement(name = "lqi_dest_src")
	private String lqiDestSrc;

	@XmlElement(name = "status_dest_src")
	private Integer statusDestSrc;

	@XmlTransient
	private XBeeProtocol xbeeProtocol;

	/**
	 * Constructor used by JAXB.
	 */
	public MockedConnection() {
	}

	/**
	 * @param sourceAddress The 64-bit address of the source device.
	 * @param destinationAddress The 64-bit address of the destination device.
	 * @param lqi The link quality from source to destination.
	 * @param status The route status id from source to destination.
	 */
	public MockedConnection(String sourceAddress, String destinationAddress, String lqi, int status) {
		this.sourceAddress = sourceAddress;
		this.destinationAddress = destinationAddress;
		this.lqiSrcDest = lqi;
		this.statusSrcDest = status;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public void setXbeeProtocol(XBeeProtocol xbeeProtocol) {
		this.xbeeProtocol = xbeeProtocol;
	}

	/**
	 * Sets the link quality from destination to source.
	 */
	public void setLqiDestSrc(String lqiDestSrc) {
		this.lqiDestSrc = lqiDestSrc;
	}

	/**
	 * Sets the route status id from destination to source.
	 */
	public void setStatusDestSrc(int statusDestSrc) {
		this.statusDestSrc = statusDestSrc;
	}

	/**
	 * Builds the network connection this link describes.
	 *
	 * @return The connection.
	 */
	public Connection getConnection() {
		Connection connection = new Connection(sourceAddress, destinationAddress,
				toLqi(lqiSrcDest), toLqi(lqiDestSrc),
				toStatus(statusSrcDest), statusDestSrc == null ? RouteStatus.UNKNOWN : toStatus(statusDestSrc));
		if (xbeeProtocol != null)
			connection.setProtocol(xbeeProtocol);
		return connection;
	}

	private static int toLqi(String lqi) {
		if (lqi == null || lqi.trim().isEmpty())
			return UNKNOWN_LQI;
		return Integer.parseInt(lqi.trim());
	}

	private static RouteStatus toStatus(int id) {
		for (RouteStatus status : RouteStatus.values())
			if (status.getID() == id)
				return status;
		return RouteStatus.UNKNOWN;
	}
}
