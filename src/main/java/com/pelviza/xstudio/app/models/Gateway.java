package com.pelviza.xstudio.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.utils.InetFormatter;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.DigiDeviceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IGeneralProcessListener;
import com.pelviza.xstudio.app.models.Credentials.CredentialsException;
import com.pelviza.xstudio.app.models.GatewayCommandService.SessionType;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.preferences.CredentialsPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.SSHUtils;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.util.Pair;

/**
 * This class represents a Gateway and is the super class of all gateway types.
 */
public abstract class Gateway extends AbstractGateway {

	/** All gateway IP addresses */
	private List<InetAddress> ipAddresses;
	/** Connection port */
	private int port;

	/** The gateway command service */
	private final GatewayCommandService commandService;

	/** The internal gateway module */
	private ObjectProperty<GatewayXBeeModule> xbeeModule = new SimpleObjectProperty<>();

	// Properties
	private ObjectProperty<InetAddress> ipProperty;
	private ObjectProperty<Credentials> credentialsProperty;
	private ObjectProperty<Object> credentialsUpdated = new SimpleObjectProperty<>();
	private ObservableMap<String, Map<String, String>> infoProperty;

	/**
	 * The indicator reads "not configured" until bindProperties binds it to the cloud status.
	 */
	private StringProperty drmIndicatorProperty = new SimpleStringProperty(XStudioAddon.getBundle().getString("general.not_configured"));

	// Whether to store the credentials in preferences
	private AtomicBoolean storeCredentials = new AtomicBoolean(true);

	/**
	 * Constructor.
	 * 
	 * @param id The gateway ID.
	 * @param product The gateway corresponding product.
	 * @param name The gateway name.
	 * @param ipAddresses The gateway IP addresses.
	 * @param port The connection port.
	 */
	Gateway(String id, XBeeProduct product, String name, List<InetAddress> ipAddresses, int port) {
		this(id, product, name, ipAddresses, port, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param id The gateway ID.
	 * @param product The gateway corresponding product.
	 * @param name The gateway name.
	 * @param ipAddresses The gateway IP addresses.
	 * @param port The connection port.
	 * @param username The user name credential.
	 * @param password The password credential.
	 */
	Gateway(String id, XBeeProduct product, String name, List<InetAddress> ipAddresses, int port,
			String username, String password) {
		// The list is kept by reference and addIPAddress adds to it, so it must support add.
		this.ipAddresses = ipAddresses;
		this.port = port;
		// The address list must not be empty. Its first entry becomes the main IP.
		ipProperty = new SimpleObjectProperty<>(ipAddresses.get(0));
		credentialsProperty = new SimpleObjectProperty<>(new Credentials(username, password));

		idProperty().set(id);
		// A null or empty name falls back to the generic gateway name.
		nameProperty().set(name == null || name.isEmpty()
				? XStudioAddon.getBundle().getString("devices.gateway.generic_name")
				: name);
		addressProperty().set(id);
		portProperty().set(String.format("%s:%s", InetFormatter.fromInetAddress(ipProperty.get()), port));
		productProperty().set(product);

		infoProperty = FXCollections.observableHashMap();

		commandService = new GatewayCommandService(this);
		initializeInfo();
	}

	/**
	 * Constructor.
	 * 
	 * @param gateway The gateway to copy.
	 */
	Gateway(Gateway gateway){
		// The copy shares these property and list objects with the source, so later changes
		// through either gateway are seen by both.
		ipAddresses = gateway.ipAddresses;
		port = gateway.port;
		ipProperty = gateway.ipProperty;
		credentialsProperty = gateway.credentialsProperty;
		infoProperty = gateway.infoProperty;

		drmIndicatorProperty = gateway.drmIndicatorProperty;

		commandService = new GatewayCommandService(this);

		idProperty().set(gateway.idProperty().get());
		macAddressProperty().set(gateway.macAddressProperty().get());
		nameProperty().set(gateway.nameProperty().get());
		addressProperty().set(gateway.addressProperty().get());
		portProperty().set(gateway.portProperty().get());
		productProperty().set(gateway.productProperty().get());
		quickSetupRoleProperty().set(gateway.quickSetupRoleProperty().get());

		inTabProperty().set(gateway.inTabProperty().get());
		runsLatestFwProperty().set(gateway.runsLatestFwProperty().get());
		fwSupportedProperty().set(gateway.fwSupportedProperty().get());
		fwExcludedProperty().set(gateway.fwExcludedProperty().get());
		deviceSupportedProperty().set(gateway.deviceSupportedProperty().get());
		
		// State flags are reset so the copy goes through init again.
		initializedProperty().set(false);
		initializingProperty().set(false);
		xbeeReadyProperty().set(false);

		boundExtraValuesProperty().set(gateway.boundExtraValuesProperty().get());
		locationProperty().set(gateway.locationProperty().get());
		hasAvailableFwProperty().set(gateway.hasAvailableFwProperty().get());

		initializeInfo();
	}

	/**
	 * Returns a gateway with the generic information calculated from
	 * the provided data.
	 * 
	 * @param ip The gateway IP address.
	 * @param port The connection port.
	 * @param username The user name credential.
	 * @param password The password credential.
	 * @param store Whether to store gateway credentials or not. 
	 * @param timeout Not used.
	 * 
	 * @return The gateway generic information. 
	 * @throws Exception .
	 */
	public static Gateway getGateway(InetAddress ip, int port, String username, String password,
			boolean store, int timeout) throws Exception {
		// InternalGateway reports UNKNOWN as its XBee connection type, so internalInit returns
		// early and this probe gateway never creates an XBee module.
		Gateway gateway = new InternalGateway("",
				null,
				"",
				new ArrayList<>(Arrays.asList(ip)),
				port,
				username,
				password);
		gateway.init(null);
		// init sets initializingProperty synchronously before starting its thread, so this poll
		// cannot exit before the work begins. It polls every 500 ms with no upper bound, and
		// interrupts are swallowed.
		while (gateway.initializingProperty().get()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Nothing to do
			}
		}

		// Wait until the property updates that init posted to the FX thread have run
		if (!Platform.isFxApplicationThread()) {
			CountDownLatch fxLatch = new CountDownLatch(1);
			Platform.runLater(fxLatch::countDown);
			fxLatch.await();
		}

		// If not initialized, probably the credentials are not valid
		if (!gateway.initializedProperty().get())
			return null;

		// Check if the computed gateway product is supported or not
		XBeeProduct product = gateway.productProperty().get();
		if (product == null)
			throw new Exception(XStudioAddon.getBundle().getString("add_device.error.not_supported_device"));

		// Remove credentials from preferences
		CredentialsPreferencesManager.removeCredentials("", false);

		// Credentials are valid, create the gateway
		if (store) {
			XStudioAddon.runOnFxThread(() -> {
				CredentialsPreferencesManager.addCredentials(gateway, username, password, true);
			});
		}

		// The copy constructor shares the probe's IP, credentials, info and DRM property objects
		// with the returned gateway but gives it a new command service and no XBee module.
		switch (product.getCommType()) {
		case MQTT:
			return new MQTTGateway(gateway);
		case SSH:
			return new SSHGateway(gateway);
		default:
			throw new Exception(XStudioAddon.getBundle().getString("add_device.error.not_supported_device"));
		}
	}

	/**
	 * Retrieves the gateway command service
	 * 
	 * @return The gateway command service
	 */
	public GatewayCommandService getCommandService() {
		return commandService;
	}

	/**
	 * Returns all gateway IP addresses.
	 * 
	 * @return The gateway IP addresses
	 */
	public List<InetAddress> getIPAddresses() {
		return ipAddresses;
	}

	/**
	 * Adds a new IP address to the gateway IP list.
	 * 
	 * @param ip The IP address to add.
	 * @return {@code true} if the IP address was added to the list, {@code false} otherwise.
	 */
	public boolean addIPAddress(InetAddress ip) {
		// Duplicate addresses are ignored and leave the list unchanged.
		if (!ipAddresses.contains(ip)) {
			ipAddresses.add(ip);
			return true;
		}
		return false;
	}

	/**
	 * Sets the gateway's main IP address.
	 * 
	 * @param ip The IP address to set as main IP address
	 */
	public void setMainIPAddress(InetAddress ip) {
		ipProperty.set(ip);
		// The module exists only after internalInit. If pushing the IP to it fails, the error is
		// only logged and the main IP stays changed.
		if (xbeeModule.get() != null) {
			try {
				xbeeModule.get().setIPAddress(ip);
			} catch (XBeeException e) {
				AppLogger.logError("Could not set the IP address > " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the {@code ObjectProperty} object of the
	 * related {@link GatewayXBeeModule} of the gateway.
	 * 
	 * @return The {@code ObjectProperty} object of the gateway xbee module.
	 * 
	 * @see GatewayXBeeModule
	 */
	public ObjectProperty<GatewayXBeeModule> xbeeModuleProperty() {
		return xbeeModule;
	}

	/**
	 * Returns the internal gateway module.
	 * 
	 * @return The internal gateway module.
	 */
	public GatewayXBeeModule getXBeeModule() {
		return xbeeModule != null ? xbeeModule.get() : null;
	}

	/**
	 * Returns the gateway's main IP address.
	 * 
	 * @return The gateway's main IP address
	 */
	public InetAddress getMainIPAddress() {
		return ipProperty.get();
	}

	/**
	 * Returns the IP property.
	 * 
	 * @return The IP property.
	 */
	public ObjectProperty<InetAddress> ipProperty() {
		return ipProperty;
	}

	public StringProperty drmIndicatorProperty() {
		return drmIndicatorProperty;
	}

	/**
	 * Returns the connection port.
	 * 
	 * @return The connection port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the current gateway credentials.
	 * 
	 * @param username The gateway username.
	 * @param password The gateway password.
	 */
	public void setCredentials(String username, String password) {
		credentialsProperty.set(new Credentials(username, password));
		// A new Object is never equal to the previous value, so listeners are notified even when
		// the same credentials are set again.
		credentialsUpdated.set(new Object());
	}

	/**
	 * Evaluates whether the gateway has been configured with credentials or not.
	 * 
	 * @return {@code true} if the gateway has been configured, {@code false} otherwise.
	 */
	public boolean hasCredentialsConfigured() {
		// Only null counts as missing, so empty strings are treated as configured.
		return credentialsProperty.get() != null && credentialsProperty.get().getUsername() != null
				&& credentialsProperty.get().getPassword() != null;
	}

	/**
	 * Clears the gateway credentials.
	 */
	public void clearCredentials() {
		credentialsProperty.set(null);
		credentialsUpdated.set(new Object());
	}

	/**
	 * Returns this gateway credentials property.
	 * 
	 * @return The property containing the credentials.
	 */
	public ObjectProperty<Credentials> credentialsProperty(){
		return credentialsProperty;
	}

	/**
	 * Returns the property for whenever credentials are updated.
	 * 
	 * @return The credentials updated property.
	 */
	public ObjectProperty<Object> credentialsUpdatedProperty(){
		return credentialsUpdated;
	}

	@Override
	public boolean isCloud() {
		return false;
	}

	@Override
	public void reset() {}

	@Override
	protected void initializeInfo() {
		iconProperty().set(ImagesBundle.getImage("resources/graphics/obj32/device_gateway.png"));
		iconBigProperty().set(ImagesBundle.getImage("resources/graphics/images/navigation/router.png"));

		// Bindings are created on the FX thread, where infoProperty is also modified.
		XStudioAddon.runOnFxThread(() -> {
			bindProperties();
		});

		deviceActions.put(DeviceAction.SETTINGS, true);
		deviceActions.put(DeviceAction.FIRMWARE, true);
		deviceActions.put(DeviceAction.TERMINAL, true);
		actionsProperty().set(deviceActions);

		fillCapabilities();
	}

	@Override
	protected void fillCapabilities() {
		super.fillCapabilities();

		capabilities.add(AppCapability.QA_DRM_REGISTRATION);
		capabilities.add(AppCapability.QA_ESIM_ACTIVATION);

		// The protocol is known only after the XBee module is bound, which is why internalInit
		// calls this method again.
		if (protocolProperty.get() == XBeeProtocol.WISUN)
			capabilities.add(AppCapability.QA_DEVICE_SNAPSHOT);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// This hash combines the superclass hash with the ID, matching equals.
		result = prime * result + ((idProperty().get() == null) ? 0 : idProperty().get().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Gateways of different subclasses are never equal, even with the same ID.
		if (getClass() != obj.getClass())
			return false;
		Gateway other = (Gateway) obj;
		if (idProperty().get() == null) {
			if (other.idProperty().get() != null)
				return false;
		} else if (!idProperty().get().equals(other.idProperty().get()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format("%s (%s)", addressProperty().get(), InetFormatter.fromInetAddress(ipProperty.get()));
	}

	@Override
	protected void bindProperties() {
		AppLogger.logDebug(String.format("Binding properties of device '%s'...", getDeviceID()), Gateway.class);

		// A missing "system" section or key shows "-".
		fwProperty().bind(Bindings.createStringBinding(() -> infoProperty.getOrDefault("system", new HashMap<>())
				.getOrDefault("Firmware Version", "-"), infoProperty));
		hwProperty().bind(Bindings.createStringBinding(() -> infoProperty.getOrDefault("system", new HashMap<>())
				.getOrDefault("Hardware Version", "-"), infoProperty));
		portProperty().bind(Bindings.createStringBinding(
				() -> String.format("%s:%s", InetFormatter.fromInetAddress(ipProperty.get()), getPort()), ipProperty));
		drmIndicatorProperty.bind(Bindings.createStringBinding(() -> {
			String status = infoProperty.getOrDefault("cloud", new HashMap<>())
					.getOrDefault("Status", "-");
			// "Disabled" and any unrecognised status both show as not configured.
			switch (status) {
			case "Connected":
				return XStudioAddon.getBundle().getString("general.connected");
			case "Disconnected":
				return XStudioAddon.getBundle().getString("general.disconnected");
			case "Disabled":
			default:
				return XStudioAddon.getBundle().getString("general.not_configured");
			}
		}, infoProperty));
	}

	@Override
	protected void unbindProperties() {
		super.unbindProperties();

		networkProperty().unbind();
		channelProperty().unbind();
	}

	@Override
	public DigiDeviceType getDeviceType() {
		return DigiDeviceType.GATEWAY;
	}

	public void init(IGeneralProcessListener processListener) {
		// Returns at once if initialization is already done or running.
		if (initializedProperty().get() || initializingProperty().get())
			return;

		initializingProperty().set(true);
		if (processListener != null) {
			processListener.startTask(XStudioAddon.getBundle().getString("gateway.task.init"));
		}

		// Initialize the gateway in a separate thread
		new Thread() {
			@Override
			public void run() {
				String title = null;
				String error = null;
				Map<String, Map<String, String>> info = getInfo(processListener);
				// An empty map means no session was obtained. getInfo has already reported any
				// error.
				if (info.isEmpty()) {
					initializingProperty().set(false);
					if (processListener != null) {
						processListener.finishTask();
					}
					return;
				}

				// Update the shown information
				XStudioAddon.runOnFxThread(() -> infoProperty.putAll(info));

				// Check system information to create the gateway
				Map<String, String> system = info.getOrDefault("system", new HashMap<>());
				if (system.isEmpty()) {
					error = MessageFormat.format(
							XStudioAddon.getBundle().getString("discovery.error.initialize"),
							idProperty().get(),
							XStudioAddon.getBundle().getString("add_device.error.not_supported_device"));
				}

				// Identify gateway ID
				String id = idProperty().get();
				if (error == null) {
					// An ID passed to the constructor takes precedence over the serial number.
					if (id == null || id.isEmpty())
						id = system.getOrDefault("Serial Number", null);
					if (id == null || id.isEmpty()) {
						error = MessageFormat.format(
								XStudioAddon.getBundle().getString("discovery.error.initialize"),
								idProperty().get(),
								"Invalid information");
					}
				}

				// Identify gateway product
				XBeeProduct product = productProperty().get();
				if (error == null) {
					if (product == null)
						product = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProductByName(system.getOrDefault("Model", null));
					if (product == null)
						error = XStudioAddon.getBundle().getString("add_device.error.not_supported_device");
				}

				// Compute the remaining properties
				if (error == null) {
					String macStr = system.getOrDefault("MAC Address", "").toUpperCase().replace(":", "");
					String compId = id != null && !id.isEmpty() ? id : macStr;
					String compName = system.getOrDefault("Hostname", XStudioAddon.getBundle().getString("devices.gateway.generic_name"));
					XBeeProduct compProduct = product;

					// These properties are set asynchronously, so idProperty may still hold the
					// old ID in error messages built on this thread.
					XStudioAddon.runOnFxThread(() -> {
						idProperty().set(compId);
						addressProperty().set(compId);
						nameProperty().set(compName);
						productProperty().set(compProduct);
						macAddressProperty().set(macStr);
					});

					// Initialize the internal gateway
					try {
						internalInit();
					} catch (XBeeException e) {
						error = MessageFormat.format(
								XStudioAddon.getBundle().getString("discovery.error.initialize"),
								idProperty().get(),
								e.getMessage());

						AppLogger.logError(error, e);
					}
				}

				if (error != null) {
					title = XStudioAddon.getBundle().getString("discovery.device_not_initialized");
					if (processListener != null) {
						processListener.error(title, error);
					}else {
						XBeeAddon.openError(title, error);
					}
				}else {
					// initializedProperty becomes true only on the error-free path, and getGateway
					// relies on this to judge whether the credentials worked.
					initializedProperty().set(true);
					boundValuesProperty().set(true);
				}

				initializingProperty().set(false);
				if (processListener != null) {
					processListener.finishTask();
				}
			}
		}.start();
	};

	/**
	 * Initializes the internal gateway.
	 */
	protected void internalInit() throws XBeeException {
		// Does nothing if a module already exists and is ready.
		if (xbeeModuleProperty().get() != null && xbeeModuleProperty().get().xbeeReadyProperty().get())
			return;

		// Gateways without a known XBee connection type never get a module.
		if (getXBeeConnType() == null || getXBeeConnType() == GatewayXBeeCommType.UNKNOWN)
			return;

		// Create the gateway module
		GatewayXBeeModule device = new GatewayXBeeModule(this);

		// Wait until the internal node values are bound
		while (!device.boundNodeValuesProperty().get()){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Ignore
			}
		}

		// Its initialization reads the network of a supported module only. Over SSH the module has no
		// serial port for the probe that follows that read, and SSHGateway gives the network itself.
		if (getXBeeConnType() == GatewayXBeeCommType.MQTT) {
			device.deviceSupportedProperty().set(DigiDeviceManager.supportedDevice(device));
			device.fwSupportedProperty().set(DigiDeviceManager.fwSupportedForDevice(device));
		}

		// Start connecting the internal gateway device
		device.initialize();

		// Wait until the connection finishes
		while (!device.initializedProperty().get()){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Ignore
			}
		}

		// The latch makes sure the module is set and bound before the device listener starts.
		CountDownLatch latch = new CountDownLatch(1);

		XStudioAddon.runOnFxThread(() -> {
			device.deviceSupportedProperty().set(DigiDeviceManager.supportedDevice(device));
			device.fwSupportedProperty().set(DigiDeviceManager.fwSupportedForDevice(device));

			device.xbeeReadyProperty().set(device.getXBeeDevice().isInitialized());
			xbeeModuleProperty().set(device);

			internalBind();
			// The latch is released before fillCapabilities, so the waiting thread may continue
			// before the capabilities are refreshed.
			latch.countDown();

			fillCapabilities();
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			AppLogger.logDebug(String.format("Gateway '%s' internal init error: %s", this, e.getMessage()), getClass());
			Thread.currentThread().interrupt();
		}

		if (!isDeviceListenerRunning())
			startDeviceListener();
	}

	public void startDeviceListener() {}

	protected boolean isDeviceListenerRunning() {
		return false;
	}
	
	public void stopDeviceListener() {}

	protected void internalBind() {
		// This assumes xbeeModule is already set, which internalInit does just before calling it.
		xbeeReadyProperty().bind(Bindings.createBooleanBinding(() -> xbeeModule.get().xbeeReadyProperty().get(), xbeeModule));
		networkProperty().bind(Bindings.createStringBinding(() -> xbeeModule.get().networkProperty().get(), xbeeModule));
		channelProperty().bind(Bindings.createStringBinding(() -> xbeeModule.get().channelProperty().get(), xbeeModule));
		nwkAddressProperty().bind(Bindings.createStringBinding(() -> xbeeModule.get().nwkAddressProperty().get(), xbeeModule));
		protocolProperty.bind(Bindings.createObjectBinding(() -> xbeeModule.get().protocolProperty().get(), xbeeModule));
		// Role is bound directly to the current module's property, so unlike the bindings above it
		// does not follow a later module change.
		roleProperty().bind(xbeeModule.get().roleProperty());
		encryptionEnabledProperty().bind(
				Bindings.createBooleanBinding(() -> xbeeModule.get().encryptionEnabledProperty().get(), xbeeModule));
	}

	/**
	 * Resolves the current IP address by trying to connect to the hosts. It tries to connect to the
	 * main IP address and, if it fails, to all the other addresses of this gateway.
	 * 
	 * @param timeout The maximum number of credential retries.
	 * @param processListener The external listener to notify when the process finishes.
	 * 
	 * @return Whether the IP address has been resolved successfully or not.
	 */
	public boolean resolveIP(int timeout, IGeneralProcessListener processListener) {
		if (processListener != null) {
			processListener.startTask(XStudioAddon.getBundle().getString("gateway.task.resolve"));
		}

		try {
			// The session is opened only to test the connection and is closed at once. On success,
			// the main IP may have switched to another address.
			Session session = connectSession(timeout, processListener);
			if (session != null)
				session.disconnect();

			if (processListener != null) {
				processListener.finishTask();
			}
			return session != null;
		} catch (CredentialsException | JSchException e) {
			String title = XStudioAddon.getBundle().getString(e instanceof CredentialsException
					? "credentials.title"
					: "add_device.error.discovering_device.title");
			String desc = e instanceof CredentialsException
					? e.getMessage()
					: MessageFormat.format(XStudioAddon.getBundle().getString("add_device.error.discovering_device.description"), e.getMessage());

			if (processListener != null) {
				processListener.error(title, desc);
			}else
				XBeeAddon.openError(title, desc);

			if (processListener != null) {
				processListener.finishTask();
			}
			return false;
		}
	}

	/**
	 * Returns the gateway information retrieved from the SSH.
	 * 
	 * @param processListener The external listener to notify when the process finishes.
	 * 
	 * @return The gateway information retrieved from the SSH.
	 */
	private Map<String, Map<String, String>> getInfo(IGeneralProcessListener processListener) {
		if (processListener != null) {
			processListener.startTask(XStudioAddon.getBundle().getString("gateway.task.get_info"));
		}

		Map<String, Map<String, String>> info = new HashMap<>();
		Session session = null;
		try {
			// Three retries allow up to four authentication attempts.
			session = connectSession(3, processListener);
			if (session == null) {
				if (processListener != null) {
					processListener.finishTask();
				}
				return info;
			}

			// The session type is detected once and used for both show commands.
			SessionType type = getCommandService().getSessionType(session);
			info.put("system", getCommandService().getShowProperties("system", session, type));
			info.put("cloud", getCommandService().getShowProperties("cloud", session, type));
			extraInfo(session, type, info);

		} catch (CredentialsException | IOException | JSchException e) {
			String title = XStudioAddon.getBundle().getString(e instanceof CredentialsException
					? "credentials.title"
					: "add_device.error.discovering_device.title");
			String desc = e instanceof CredentialsException
					? e.getMessage()
					: MessageFormat.format(XStudioAddon.getBundle().getString("add_device.error.discovering_device.description"), e.getMessage());

					if (processListener != null) {
						processListener.error(title, desc);
					}else
						XBeeAddon.openError(title, desc);
		}finally {
			// The session is always disconnected, including when an error occurred.
			if (session != null) {
				session.disconnect();
			}
		}

		// finishTask is called after errors too, so every startTask here is paired with a finish.
		if (processListener != null) {
			processListener.finishTask();
		}
		return info;
	}

	/**
	 * Retrieves extra gateway information when initializing.
	 * 
	 * @param session The SSH session with the gateway.
	 * @param type The command session type.
	 * @param info The info map, which is automatically populated and will be later used for
	 *             displaying the information in the corresponding panels.
	 * 
	 * @throws Credentials.CredentialsException .
	 * @throws JSchException .
	 * @throws IOException .
	 */
	protected void extraInfo(Session session, SessionType type, Map<String,
			Map<String, String>> info) throws CredentialsException, JSchException, IOException {}


	/**
	 * Attempts to connect the device session. If the connection to the main IP address times out,
	 * it tries the other IP addresses of the gateway.
	 * 
	 * @param timeout The maximum number of credential retries.
	 * 
	 * @throws JSchException .
	 * @throws CredentialsException .
	 */
	public Session connectSession(int timeout, IGeneralProcessListener processListener)
			throws JSchException, CredentialsException {
		final Credentials credentials = credentialsProperty.get();
		try {
			return connectSession(ipProperty.get(), port, credentials, timeout, processListener);
		}catch (JSchException e) {
			JSchException error = e;
			// Other addresses are tried only when the failure message reports a socket timeout or
			// an unreachable network. Any other JSch error is rethrown at once.
			for (final InetAddress ip: ipAddresses) {
				String msg = e.getMessage().toLowerCase();
				if (msg.contains("timeout: socket is not established") ||
						msg.contains("connection timed out: connect") ||
						msg.contains("network is unreachable: connect")){
					// The main address already failed above, so it is not retried.
					if (ip.equals(ipProperty.get()))
						continue;

					try {
						final Session session = connectSession(ip, port, credentials, timeout, processListener);
						// A null session means the user cancelled the credentials prompt, so the
						// main address is left unchanged.
						if (session != null)
							setMainIPAddress(ip);
						return session;
					} catch (CredentialsException execpt) {
						// An authentication failure shows this host was reachable, so it becomes
						// the main address before the error propagates.
						setMainIPAddress(ip);
						throw execpt;
					} catch (JSchException execpt) {
						error = execpt;
					}
				}else
					throw error;
			}
			// If every alternative fails, the last JSch error is thrown.
			throw error;
		}
	}

	/**
	 * Attempts to connect the device session. It loops until the session is started or while the
	 * exception is related to wrong credentials.
	 * 
	 * @param ip The gateway IP address.
	 * @param port The gateway port.
	 * @param credentials The credentials to use when connecting the gateway.
	 * @param timeout The maximum number of credential retries.
	 * 
	 * @throws JSchException .
	 * @throws CredentialsException .
	 */
	private Session connectSession(InetAddress ip, int port, Credentials credentials,
			int timeout, IGeneralProcessListener processListener) throws JSchException, CredentialsException {
		Session session = null;
		// The "timeout" is a retry count, so the loop makes timeout + 1 attempts. For example, 3
		// gives four tries, and the fourth authentication failure clears the credentials and
		// throws.
		for (int i = 0;i <= timeout;i++) {
			// These values are captured before each attempt so the FX-thread lambda below stores
			// exactly the credentials that succeeded.
			String username = credentials != null ? credentials.getUsername() : null;
			String password = credentials != null ? credentials.getPassword() : null;
			try {
				session = SSHUtils.connectSession(ip, port, credentials);
				if (session != null) {

					// The credentials property may be observed by the UI, so it is updated on the
					// FX thread.
					XStudioAddon.runOnFxThread(() -> {
						setCredentials(username, password);
					});

					if (storeCredentials.get()) {
						CredentialsPreferencesManager.addCredentials(this, username, password, false);
					}
				}
				return session;
			} catch (CredentialsException e) {
				if (i == timeout) {
					XStudioAddon.runOnFxThread(() -> {
						clearCredentials();
					});

					throw new CredentialsException(MessageFormat.format(
							XStudioAddon.getBundle().getString("discovery.error.authentication.error.maximum"), this), e);
				}
				// Invalid credentials, ask for them
				String desc = username != null
						? XStudioAddon.getBundle().getString("discovery.error.authentication.error.credentials")
								+ "\n" + MessageFormat.format(XStudioAddon.getBundle().getString("credentials.desc"), this)
								: null;
				// A list is used because the runLater lambda cannot assign a local variable.
				List<Pair<Credentials, Boolean>> input = new ArrayList<>();
				// The credentials dialog must run on the FX thread. From any other thread, it is
				// posted with runLater and this thread blocks until it returns.
				if (Platform.isFxApplicationThread()) {
					// The "store" choice is preselected on the first prompt, and afterwards it
					// keeps whatever the user chose last time.
					input.add(XStudioAddon.getCredentials(this, desc, i == 0 || storeCredentials.get(), processListener));
				}else {
					int num = i;
					CountDownLatch latch = new CountDownLatch(1);
					Platform.runLater(() -> {
						try {
							input.add(XStudioAddon.getCredentials(this, desc, num == 0 || storeCredentials.get(), processListener));
						}finally {
							// Counting down in finally releases the waiting thread even if the
							// dialog throws.
							latch.countDown();
						}
					});

					try {
						latch.await();
					} catch (InterruptedException e1) {
						AppLogger.logDebug(String.format("Session connect error '%s@%s:%d' internal init error: %s", username,
								InetFormatter.fromInetAddress(ip), port, e1.getMessage()), getClass());
					}
				}

				// Remove credentials from preferences
				CredentialsPreferencesManager.removeCredentials(this, false);

				// The list stays empty if the wait was interrupted or the dialog threw. Either
				// case is treated like a cancel.
				Pair<Credentials, Boolean> result = input.isEmpty() ? null : input.get(0);
				if (result == null || result.getKey() == null) {
					// No credentials provided or canceled by user
					clearCredentials();
					// Callers treat null as "no session": resolveIP returns false, and getInfo
					// returns an empty map, which stops init.
					return null;
				}
				credentials = result.getKey();
				storeCredentials.set(result.getValue());
			}
		}
		return null;
	}

	/**
	 * A probe gateway used only by getGateway to read information before the concrete gateway type
	 * is known.
	 */
	private static class InternalGateway extends Gateway{

		InternalGateway(String id, XBeeProduct product, String name, List<InetAddress> ipAddresses, int port,
				String username, String password) {
			super(id, product, name, ipAddresses, port, username, password);
		}

		@Override
		public GatewayXBeeCommType getXBeeConnType() {
			return GatewayXBeeCommType.UNKNOWN;
		}
	};
}
