package com.pelviza.xstudio.app.models;

import com.pelviza.xbee.cloud.operations.CloudFileSystemManager;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xctung.xbee.operations.AbstractFileSystemManager;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAPI;
import com.pelviza.xctung.xbee.operations.FileSystemManagerAT;

import java.util.LinkedHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/**
 * Base for XBee modules. Holds the observable module state, the capability list and one file
 * system manager per access path.
 */
public abstract class AbstractXBeeModule extends DigiDevice {

	// Constants.
	static final String AT_ASSOCIATION = "AI";
	/**
	 * AT command names used to read module settings. Zigbee modules read the network ID through a
	 * separate command.
	 */
	static final String AT_NETWORK_ID = "ID";
	static final String AT_NETWORK_ID_ZB = "OP";
	static final String AT_NETWORK_CHANNEL = "CH";
	static final String AT_NETWORK_ENCRYPTION = "EE";
	static final String AT_BLUETOOTH = "BT";
	static final String AT_IPV6 = "MY";

	// Variables.
	private ObjectProperty<XBeeProtocol> protocolProperty = new SimpleObjectProperty<>(XBeeProtocol.GENERIC);
	private ObjectProperty<XBeeRegion> regionProperty = new SimpleObjectProperty<>(XBeeRegion.ALL);
	private ObjectProperty<XBeeMode> operatingModeProperty = new SimpleObjectProperty<>(XBeeMode.DEFAULT);
	private ObjectProperty<IDeviceRole> roleProperty = new SimpleObjectProperty<>(DeviceRole.UNKNOWN);
	private IntegerProperty compatibilityNumberProperty = new SimpleIntegerProperty(0);
	private BooleanProperty bleEnabledProperty = new SimpleBooleanProperty(false);
	private BooleanProperty mpRunningProperty = new SimpleBooleanProperty(false);
	private BooleanProperty encryptionEnabledProperty = new SimpleBooleanProperty(false);
	private StringProperty modemVersionProperty = new SimpleStringProperty("");
	/**
	 * Starts true so the information widget loads device data on first display. It is lowered and
	 * raised through the setter.
	 */
	private boolean shouldRefreshDeviceInfo = true;

	/**
	 * Insertion-ordered observable map, visible only within this package.
	 */
	final ObservableMap<DeviceAction, Boolean> deviceActions = FXCollections.observableMap(new LinkedHashMap<>());

	/**
	 * Only one of these is returned at a time. The choice is made in getFileSystemManager.
	 */
	protected FileSystemManagerAT fsManagerAt;
	protected FileSystemManagerAPI fsManagerApi;
	protected CloudFileSystemManager fsManagerCloud;

	// * | Constructors | * //

	AbstractXBeeModule() {}

	// * | Override | * //

	@Override
	public DigiDeviceType getDeviceType() {
		return DigiDeviceType.XBEE;
	}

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
	 * Returns the XBee region property.
	 *
	 * @return The XBee region property.
	 */
	public ObjectProperty<XBeeRegion> regionProperty() {
		return regionProperty;
	}

	/**
	 * Returns the XBee operating mode property.
	 *
	 * @return The XBee operating mode property.
	 */
	public ObjectProperty<XBeeMode> operatingModeProperty() {
		return operatingModeProperty;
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
	 * Returns the compatibility number property of the device.
	 *
	 * @return The compatibility number property of the device.
	 */
	public IntegerProperty compatibilitiyNumberProperty() {
		return compatibilityNumberProperty;
	}

	/**
	 * Returns the BLE enabled property.
	 *
	 * @return The BLE enabled property.
	 */
	public BooleanProperty bleEnabledProperty() {
		return bleEnabledProperty;
	}

	/**
	 * Returns the MicroPython running property.
	 *
	 * @return The MicroPython running property.
	 */
	public BooleanProperty mpRunningProperty() {
		return mpRunningProperty;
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
	 * Returns the modem version property.
	 *
	 * @return The modem version property.
	 */
	public StringProperty modemVersionProperty() {
		return modemVersionProperty;
	}

	/**
	 * Returns the variable that indicates if the information widget should get new information.
	 *
	 * @return {@code true} if the information widget should get the device information, {@code false} or not.
	 *
	 * @see #setShouldRefreshDeviceInfo(boolean)
	 */
	public boolean shouldRefreshDeviceInfo() {
		return shouldRefreshDeviceInfo;
	}

	/**
	 * Sets the variable that indicates if the information widget should get new information.
	 *
	 * @param shouldRefresh {@code true} if the information widget should get the device information, {@code false} or not.
	 *
	 * @see #shouldRefreshDeviceInfo()
	 */
	public void setShouldRefreshDeviceInfo(boolean shouldRefresh) {
		shouldRefreshDeviceInfo = shouldRefresh;
	}

	// * | Protected methods | * //

	@Override
	protected synchronized void bindProperties() {
		// xbeeReady simply follows initialized, so a module counts as ready once it is
		// initialized.
		xbeeReadyProperty().bind(initializedProperty());
	}

	@Override
	protected void unbindProperties() {
		// Superclass bindings are released first, then every module property, so all can be set or
		// rebound afterwards.
		super.unbindProperties();
		protocolProperty().unbind();
		operatingModeProperty().unbind();
		roleProperty().unbind();
		regionProperty().unbind();
		compatibilitiyNumberProperty().unbind();
		bleEnabledProperty().unbind();
		mpRunningProperty().unbind();
		encryptionEnabledProperty().unbind();
		modemVersionProperty().unbind();
	}

	@Override
	protected void fillCapabilities() {
		// Cleared first so repeated calls do not duplicate entries.
		capabilities.clear();
		capabilities.add(AppCapability.DASHBOARD);
		capabilities.add(AppCapability.SETTINGS);
		capabilities.add(AppCapability.FIRMWARE_UPDATE);
		capabilities.add(AppCapability.PROFILES);
	}

	public AbstractFileSystemManager getFileSystemManager() {
		// Cloud access takes precedence regardless of the operating mode.
		if (isCloud())
			return fsManagerCloud;
		// The API manager is used only when it exists and the mode is API. Otherwise the AT
		// manager is returned, which may be null. The operating mode must be non-null here.
		return (fsManagerApi != null && operatingModeProperty.get().isApi()) ? fsManagerApi : fsManagerAt;

	}
}
