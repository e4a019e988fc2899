package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.models.product.XBeeProduct;

import java.net.InetAddress;
import java.util.List;

/**
 * A gateway that communicates with XBee devices over MQTT.
 */
public class MQTTGateway extends Gateway {

	// Constants.
	private static final int MQTT_PORT = 31812;
	
	/**
	 * Class constructor.
	 * 
	 * @param name Friendly name of the gateway.
	 * @param product Product associated to this device.
	 * @param mac XBee MAC address of this gateway.
	 * @param ipAddresses List of IP addresses of this gateway.
	 * @param version Version of the gateway.
	 */
	public MQTTGateway(String name, XBeeProduct product, String mac, List<InetAddress> ipAddresses, int version) {
		// Arguments are passed to Gateway unchanged.
		super(name, product, mac, ipAddresses, version);
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param name Friendly name of the gateway.
	 * @param product Product associated to this device.
	 * @param mac XBee MAC address of this gateway.
	 * @param ipAddresses List of IP addresses of this gateway.
	 * @param version Version of the gateway.
	 * @param serialNumber Serial number of the gateway.
	 * @param azureId Azure ID of the gateway.
	 */
	public MQTTGateway(String name, XBeeProduct product, String mac, List<InetAddress> ipAddresses, int version,
			String serialNumber, String azureId) {
		super(name, product, mac, ipAddresses, version, serialNumber, azureId);
	}

	/**
	 * Constructor that sets the data of the given gateway.
	 * 
	 * @param newGateway The gateway to set.
	 */
	public MQTTGateway(Gateway newGateway) {
		// Builds this gateway from the data of another gateway.
		super(newGateway);
	}

	/**
	 * Returns the MQTT port of the gateway.
	 * 
	 * @return The MQTT port.
	 */
	public int getMQTTPort() {
		// Always the same fixed port, whatever the gateway's addresses or version.
		return MQTT_PORT;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.Gateway#getXBeeConnType()
	 */
	@Override
	public GatewayXBeeCommType getXBeeConnType() {
		// Tells callers to reach the XBee devices behind this gateway over MQTT.
		return GatewayXBeeCommType.MQTT;
	}
}
