package com.pelviza.xstudio.app.models;

import com.pelviza.xbee.models.XBeeProtocol;

import java.util.LinkedHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/**
 * Base for gateway devices. The device type is always GATEWAY, and role and protocol start as
 * UNKNOWN and GENERIC until set.
 */
public abstract class AbstractGateway extends DigiDevice {

	// Variables.
	protected ObjectProperty<XBeeProtocol> protocolProperty = new SimpleObjectProperty<>(XBeeProtocol.GENERIC);
	private ObjectProperty<IDeviceRole> roleProperty = new SimpleObjectProperty<>(DeviceRole.UNKNOWN);
	private BooleanProperty encryptionEnabledProperty = new SimpleBooleanProperty(false);
	private StringProperty macAddressProperty = new SimpleStringProperty("");

	/**
	 * LinkedHashMap keeps the actions in insertion order, and the observable wrapper notifies
	 * listeners of changes.
	 */
	protected final ObservableMap<DeviceAction, Boolean> deviceActions = FXCollections.observableMap(new LinkedHashMap<>());

	// * | Constructors | * //

	AbstractGateway() {}

	// * | Override public methods | * //

	@Override
	public DigiDeviceType getDeviceType() {
		return DigiDeviceType.GATEWAY;
	}

	public abstract GatewayXBeeCommType getXBeeConnType();

	// * | Public methods | * //

	/**
	 * Returns the XBee protocol property.
	 *
	 * @return The XBee protocol property.
	 */
	public ObjectProperty<XBeeProtocol> protocolProperty() {
		return protocolProperty;
	}

	/**
	 * Returns the role property of the device.
	 *
	 * @return The role property of the device.
	 */
	public ObjectProperty<IDeviceRole> roleProperty() {
		return roleProperty;
	}

	/**
	 * Returns the encryption enabled property.
	 *
	 * @return The encryption enabled property.
	 */
	public BooleanProperty encryptionEnabledProperty() {
		return encryptionEnabledProperty;
	}

	/**
	 * Returns the MAC address property.
	 *
	 * @return The MAC address property.
	 */
	public StringProperty macAddressProperty() {
		return macAddressProperty;
	}
	// * | Protected methods | * //

	@Override
	protected void unbindProperties() {
		// Superclass bindings are released first. The MAC address property is not unbound here, so
		// any binding on it stays in place.
		super.unbindProperties();
		protocolProperty().unbind();
		roleProperty().unbind();
		encryptionEnabledProperty().unbind();
	}

	@Override
	protected void fillCapabilities() {
		// Cleared first so repeated calls leave exactly these six capabilities. Gateways add
		// TERMINAL and NETWORK_TOPOLOGY to the four an XBee module gets.
		capabilities.clear();
		capabilities.add(AppCapability.DASHBOARD);
		capabilities.add(AppCapability.SETTINGS);
		capabilities.add(AppCapability.FIRMWARE_UPDATE);
		capabilities.add(AppCapability.PROFILES);
		capabilities.add(AppCapability.TERMINAL);
		capabilities.add(AppCapability.NETWORK_TOPOLOGY);
	}
}
