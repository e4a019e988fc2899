package com.pelviza.xstudio.app.models;

import com.pelviza.xbee.WiSunUbusDevice;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.mqtt.XBeeMqttInterface;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.net.InetAddress;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class GatewayXBeeModule extends LocalXBeeModule {

	private ObjectProperty<InetAddress> ipAddress = new SimpleObjectProperty<>();
	private ObjectProperty<Credentials> credentialsProperty = new SimpleObjectProperty<>();

	private Gateway gateway;


	// Constructors.
	/**
	 * Class constructor. Instantiates a new {@code GatewayXBeeModule} with the
	 * given parameters.
	 * 
	 * @param gateway Parent gateway of the XBee module.
	 * @param xbeeDevice Supported {@code XBeeDevice}.
	 */
	public GatewayXBeeModule(Gateway gateway, XBeeDevice xbeeDevice) {
		super(xbeeDevice);
		ipAddress.set(gateway.getMainIPAddress());
		this.gateway = gateway;
	}

	/**
	 * Class constructor. Instantiates a new {@code GatewayXBeeModule} with the given
	 * parameters.
	 * 
	 * @param gateway Parent gateway of the XBee module.
	 * 
	 * @throws XBeeException If there is an error creating the {@code WiSunUbusDevice}.
	 * 
	 * @see #createXBee(Gateway)
	 * @see WiSunUbusDevice#WiSunUbusDevice(InetAddress, int, String, String, int, boolean)
	 */
	protected GatewayXBeeModule(Gateway gateway) throws XBeeException {
		this(gateway, createXBee(gateway));
	}

	/**
	 * Returns the Gateway XBee Device using the connection parameters associated to
	 * the given {@code Gateway}.
	 * 
	 * @param gateway The parent gateway.
	 * 
	 * @return The {@code GatewayXBeeDevice} associated with the given {@code Gateway}.
	 * 
	 * @throws XBeeException If there is an error creating the {@code WiSunUbusDevice}.
	 * 
	 * @see WiSunUbusDevice#WiSunUbusDevice(InetAddress, int, String, String, int, boolean)
	 */
	protected static XBeeDevice createXBee(Gateway gateway) throws XBeeException {
		switch(gateway.getXBeeConnType()) {
			case MQTT:
				// Try to connect with use secure connection.
				try {
					return XBee.getXBeeDevice(gateway.getMainIPAddress(),
							((MQTTGateway)gateway).getMQTTPort(), null, null, true);
				} catch (XBeeException e) {
					// Ignore first exception and try with no secure connection.
				}
				return XBee.getXBeeDevice(gateway.getMainIPAddress(), ((MQTTGateway)gateway).getMQTTPort(), null, 
						null, false);
			default:
				final Credentials credentials = gateway.credentialsProperty().get();
				// Try to connect using use secure connection.
				try {
					return new WiSunUbusDevice(gateway.getMainIPAddress(), gateway.getPort(),
							credentials != null ? credentials.getUsername() : null,
							credentials != null ? credentials.getPassword() : null, 
							5000,
							true);
				} catch (XBeeException e) {
					// Ignore first exception and try with no secure connection.
				}
				return new WiSunUbusDevice(gateway.getMainIPAddress(), gateway.getPort(),
						credentials != null ? credentials.getUsername() : null,
						credentials != null ? credentials.getPassword() : null, 
						5000,
						false);
		}
	}

	/**
	 * Returns the gateway that is parent of this XBee module.
	 * 
	 * @return The parent gateway.
	 * 
	 * @see Gateway
	 */
	public Gateway getParentGateway() {
		return gateway;
	}

	/**
	 * Sets the new IP address for this module.
	 * 
	 * @param ip The new IP address.
	 * 
	 * @throws XBeeException If there is an error applying the new IP address.
	 * 
	 * @see InetAddress
	 */
	public void setIPAddress(InetAddress ip) throws XBeeException {
		ipAddress.set(ip);
		switch (gateway.getXBeeConnType()) {
			case MQTT:
				((XBeeMqttInterface)xbeeDevice.get().getXBeeInterface()).setIPAddress(ip);
				break;
			default:
				((WiSunUbusDevice.SSHInterface)xbeeDevice.get().getXBeeInterface()).setIPAddress(ip);
				break;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect(String macAddress) throws XBeeException {
		XBeeDevice xbeeDevice = this.xbeeDevice.get();
		if (xbeeDevice == null)
			throw new XBeeException(2);
		
		// Verify gateway SSH connection before trying to open the XBee connection.
		if (!xbeeDevice.isConnected() && gateway.getXBeeConnType() == GatewayXBeeCommType.SSH) {
			try {
				Session session = gateway.connectSession(0, null);
				if (session == null)
					throw new XBeeException(2);
				session.disconnect();
			} catch (Credentials.CredentialsException | JSchException e) {
				throw new XBeeException(2, e.getMessage(), e);
			}
		}
		
		
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, macAddress);
	}

	// Protected methods.
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void bindProperties() {
		// Posted by the superclass constructor, this may run before the constructor has set the gateway.
		if (gateway == null) {
			Platform.runLater(this::bindProperties);
			return;
		}
		super.bindProperties();

		xbeeReadyProperty().unbind();
		xbeeReadyProperty().set(false);

		//Initialize properties different the other gateways.
		if (gateway.getXBeeConnType() != GatewayXBeeCommType.SSH)
			return;

		boundValuesProperty().set(false);
		boundNodeValuesProperty().set(false);

		nameProperty().unbind();
		nameProperty().bind(gateway.nameProperty());

		productProperty().unbind();
		productProperty().bind(gateway.productProperty());

		credentialsProperty.bind(gateway.credentialsProperty());
		credentialsProperty.addListener((obs, oldValue, newValue) -> {
			String username = newValue != null ? newValue.getUsername() : null;
			String password = newValue != null ? newValue.getPassword() : null;
			((WiSunUbusDevice.SSHInterface)xbeeDevice.get().getXBeeInterface()).setCredentials(username, password);
		});

		boundValuesProperty().set(true);
		boundNodeValuesProperty().set(true);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAssociated() throws XBeeException {
		if (protocolProperty().get().equals(XBeeProtocol.WISUN))
			return initializedProperty().get() && xbeeReadyProperty().get();
		else
			return super.isAssociated();
	}
}
