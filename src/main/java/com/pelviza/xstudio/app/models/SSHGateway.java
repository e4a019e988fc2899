package com.pelviza.xstudio.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.WiSunUbusDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Class that implements a remote XBee gateway using SSH connection type.
 *
 */
public class SSHGateway extends Gateway {

	/**
	 * These four properties are bound only for Wi-SUN gateways in internalBind(); for other
	 * protocols they stay unset.
	 */
	private ObjectProperty<XBeeRegion> domainProperty = new SimpleObjectProperty<>();
	private StringProperty networkNameProperty = new SimpleStringProperty();
	private StringProperty phyModeProperty = new SimpleStringProperty();
	private StringProperty channelPlanIdProperty = new SimpleStringProperty();

	private DeviceConfigurationChecker cfgChecker = null;

	/**
	 * Gateway constructor.
	 *
	 * @param name   The gateway name.
	 * @param prod   Gateway's XBee product.
	 * @param host   Gateway host IP/name.
	 * @param ips    Gateway assigned IPs.
	 * @param port   Gateway SSH port.
	 */
	public SSHGateway(String name, XBeeProduct prod, String host, List<InetAddress> ips, int port) {
		super(name, prod, host, ips, port);
	}

	/**
	 * Gateway constructor.
	 *
	 * @param name     The gateway name.
	 * @param prod     Gateway's XBee product.
	 * @param host     Gateway host IP/name.
	 * @param ips      Gateway assigned IPs.
	 * @param port     Gateway SSH port.
	 * @param login    SSH login.
	 * @param password SSH password.
	 */
	public SSHGateway(String name, XBeeProduct prod, String host, List<InetAddress> ips, int port, String login, String password) {
		super(name, prod, host, ips, port, login, password);
	}

	/**
	 * Gateway constructor.
	 *
	 * <p>This constructor builds a duplicate of the given gateway.</p>
	 *
	 * @param gw  Gateway to duplicate.
	 */
	public SSHGateway(Gateway gw) {
		super(gw);
	}

	/**
	 * Returns the protocol used by the device to send/receive data.
	 *
	 * @return {@link GatewayXBeeCommType#SSH}.
	 */
	@Override
	public GatewayXBeeCommType getXBeeConnType() {
		return GatewayXBeeCommType.SSH;
	}

	/**
	 * Retrieves an {@link ObjectProperty} representing the device domain.
	 * @return An {@code ObjectProperty} representing the device domain.
	 */
	public ObjectProperty<XBeeRegion> domainProperty() {
		return domainProperty;
	}

	/**
	 * Retrieves a {@link StringProperty} representing the device PHY mode.
	 * @return A {@code StringProperty} representing the device PHY mode.
	 */
	public StringProperty phyModeProperty() {
		return phyModeProperty;
	}

	/**
	 * Retrieves a {@link StringProperty} representing the device channel plan ID.
	 * @return A {@code StringProperty} representing the device channel plan ID.
	 */
	public StringProperty channelPlanIdProperty() {
		return channelPlanIdProperty;
	}

	/**
	 * Retrieves a {@link StringProperty} representing the device network name.
	 * @return A {@code StringProperty} representing the device network name.
	 */
	public StringProperty networkNameProperty() {
		return networkNameProperty;
	}

	/**
	 * Protected method to initialize device and setup its XBee module/components.
	 *
	 * @throws XBeeException if an error occurs initializing the device.
	 */
	@Override
	protected void internalInit() throws XBeeException {
		// The module must exist before the flags below are set. Both flags are forced true
		// whatever firmware is detected, and the cast assumes the module is a GatewayXBeeModule.
		super.internalInit();
		// Mark firmware and device as supported for all remote SSH gateways.
		XStudioAddon.runOnFxThread(() -> {
			((GatewayXBeeModule)xbeeModuleProperty().get()).fwSupportedProperty().set(true);
			((GatewayXBeeModule)xbeeModuleProperty().get()).deviceSupportedProperty().set(true);
		});
	}

	/**
	 * Internal method to get extra information about the gateway by using the given
	 * SSH {@code session} and command service and modifying the given {@code info}.
	 *
	 * @param session SSH session.
	 * @param sessionType SSH session type that specifies the type of session that was
	 *                    previously established.
	 * @param info Device information set.
	 * @throws Credentials.CredentialsException if authentication error occurs.
	 * @throws JSchException     if a problem is found in the SSH connection.
	 * @throws IOException       if an I/O error occurs.
	 */
	@Override
	protected void extraInfo(Session session,
			GatewayCommandService.SessionType sessionType,
			Map<String, Map<String, String>> info) throws Credentials.CredentialsException, JSchException, IOException {
		// Nothing to configure with 'shell' sessions.
		if (sessionType == GatewayCommandService.SessionType.SHELL)
			return;

		// With subsystem session, we require 'shell' access to set further required configuration.
		if (!XBeeAddon.openQuestion(XStudioAddon.getBundle().getString("discovery.error.config.required.question.title"),
				MessageFormat.format(XStudioAddon.getBundle().getString("discovery.error.config.required.question.desc"),
						this, "* Interactive shell access\n\n"), true)) {
			// If the user declines, the info map is emptied rather than left partly filled.
			info.clear();
			return;
		}

		// Check if allow_shell is enabled.
		GatewayCommandService.CommandResult res = getCommandService().exeCommand(session, "config auth allow_shell");
		// Anything but "true" (trimmed, any case), including no output, counts as disabled. In
		// that case the user is only warned, and the info map is kept.
		if (res.output == null || !"true".equalsIgnoreCase(res.output.trim())) {
			// Display a warning informing the user needs to enable shell access for full gateway functionality.
			XBeeAddon.openInformation(XStudioAddon.getBundle().getString("discovery.error.config.required.warning.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("discovery.error.config.required.warning.desc"), this));
			AppLogger.logInfo(String.format("%s: 'allow_shell' not enabled", getDeviceID()), getClass());
			return;
		}

		// Get username provided by user for this gateway.
		String username = credentialsProperty().get() != null ? credentialsProperty().get().getUsername() : "admin";

		// Enable CLI shell access for the user group associated with the user.
		String errorMsg = null;
		// The username falls back to "admin" when no credentials are set. This command prints the
		// user's group. A non-zero exit code, no output, or output ending in "# ERROR" counts as
		// failure. Otherwise the trimmed output is used verbatim as the group name.
		res = getCommandService().exeCommand(session, String.format("config auth user %s group 0", username));
		if (res.exitCode != 0 || res.output == null || res.output.trim().endsWith("# ERROR")) {
			errorMsg = MessageFormat.format(XStudioAddon.getBundle().getString("discovery.error.config.required.get.group.desc"), username);
		} else {
			String group = res.output.trim();
			res = getCommandService().exeCommand(session, String.format("config auth group %s acl shell enable true", group));
			if (res.exitCode != 0) {
				errorMsg = MessageFormat.format(XStudioAddon.getBundle().getString("discovery.error.config.required.enable.shell.desc"), username);
			}
		}

		// Failures are reported to the log and the user but not thrown, so info is kept and the
		// method returns normally.
		if (errorMsg != null) {
			AppLogger.logError(String.format("%s: %s", this, errorMsg), getClass());

			XBeeAddon.openError(XStudioAddon.getBundle().getString("discovery.error.config.required.question.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("discovery.error.config.required.error.desc"), this, errorMsg));
			return;
		}
	}

	/**
	 * Gateway implementation for binding properties from the internal XBee device.
	 *
	 * @see Gateway#internalBind()
	 */
	@Override
	protected void internalBind() {
		super.internalBind();
		// Non-Wi-SUN gateways keep only the superclass bindings.
		if (protocolProperty.get() != XBeeProtocol.WISUN)
			return;

		// Each binding depends only on xbeeModuleProperty. It recomputes when the module is
		// replaced, not when values inside the device change. The casts require the device to be a
		// WiSunUbusDevice whenever the protocol is WISUN.
		domainProperty.bind(Bindings.createObjectBinding(() ->
			getXBeeModule().getXBeeDevice().getRegionLock(), xbeeModuleProperty()));
		networkNameProperty.bind(Bindings.createStringBinding(() ->
			((WiSunUbusDevice)getXBeeModule().getXBeeDevice()).getNetworkName(), xbeeModuleProperty()));
		networkProperty().unbind();
		// For Wi-SUN, the shown network value comes from the device network ID, formatted by
		// HexUtils, instead of the superclass binding.
		networkProperty().bind(Bindings.createStringBinding(() ->
			HexUtils.integerToHexString(((WiSunUbusDevice)getXBeeModule().getXBeeDevice()).getNetworkId(), 2), xbeeModuleProperty()));
		phyModeProperty.bind(Bindings.createStringBinding(() ->
			"" + ((WiSunUbusDevice)getXBeeModule().getXBeeDevice()).getWisunPhyMode(), xbeeModuleProperty()));
		channelPlanIdProperty.bind(Bindings.createStringBinding(() ->
			"" + ((WiSunUbusDevice)getXBeeModule().getXBeeDevice()).getWisunChannelPlanId(), xbeeModuleProperty()));
	}

	/**
	 * Unbinds all the read-only properties between the gateway and the internal XBee device.
	 *
	 * <p><b>Note:</b> After call to this method all read-only properties will be
	 * unchanged, but they won't be updated when the same property of the internal
	 * XBee device is updated.</p>
	 */
	@Override
	protected void unbindProperties() {
		super.unbindProperties();
		domainProperty.unbind();
		networkNameProperty.unbind();
		phyModeProperty.unbind();
		channelPlanIdProperty.unbind();
	}

	@Override
	public void startDeviceListener() {
		// A new checker, with its own thread, is built only after stopDeviceListener() has dropped
		// the old one. A shut-down executor cannot schedule again.
		if (cfgChecker == null)
			cfgChecker = new DeviceConfigurationChecker(this);
		// Checks run every 15 seconds.
		if (!cfgChecker.isRunning())
			cfgChecker.start(15);
	}

	@Override
	protected boolean isDeviceListenerRunning() {
		if (cfgChecker != null && cfgChecker.isRunning())
			return true;
		return false;
	}

	@Override
	public void stopDeviceListener() {
		if (cfgChecker != null) {
			cfgChecker.stop();
		}
		// The checker is discarded because its executor is shut down and cannot be reused.
		cfgChecker = null;
	}

	/**
	 * This class verifies continuously the needed device configuration is still applied.
	 * If it becomes available again, the gateway is initialized again.
	 */
	private final class DeviceConfigurationChecker {

		private final Gateway gw;
		private final ScheduledExecutorService executor;

		// Holds the current scheduled task so we can cancel it.
		private final AtomicReference<ScheduledFuture<?>> handleRef = new AtomicReference<>();

		/**
		 * Constructor.
		 * @param gateway XBee device to start monitoring.
		 */
		public DeviceConfigurationChecker(final Gateway gateway) {
			this.gw = gateway;
			// single daemon thread
			this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
				// The thread name carries the gateway ID. It is a daemon thread, so it never keeps
				// the JVM alive.
				Thread t = new Thread(r, String.format("cfg-check-%s", gateway.idProperty().get()));
				t.setDaemon(true);
				return t;
			});
		}

		/**
		 * Starts (or restarts) the monitoring every {@code delaySeconds} seconds.
		 * @param delaySeconds Wait time between checks. Values lower than 1 will be assumed as default value (10s).
		 */
		public void start(int delaySeconds) {
			// gw is the gateway passed at construction. If it is null, start does nothing.
			if (gw == null)
				return;
			ScheduledFuture<?> current = handleRef.get();
			if (current != null && !current.isDone()) {
				// already running; do nothing
				return;
			}

			// The task we will run periodically.
			Runnable task = () -> {
				boolean configured = false;

				// Check Wi-SUN: If MAC address exists, re-init
				try {
					// A null result means the device is not ready, and configured stays false. The
					// catch keeps these checked exceptions inside the task. An exception escaping
					// a scheduleWithFixedDelay task cancels all later runs, and isRunning() then
					// reports false.
					Map<String, String> cfg = getCommandService().getShowProperties("wisun", null, null);
					if (cfg != null) {
						String mac = cfg.getOrDefault("MAC Address", null);
						// Wi-SUN is configured when a MAC address is reported.
						configured = mac != null && !mac.isEmpty();
						// An empty MAC also leaves configured false, but only a missing key is
						// logged.
						if (mac == null)
							AppLogger.logError("Error detecting Wi-SUN functionality");
					} else {
						AppLogger.logDebug(String.format("Device '%s' not ready", gw), getClass());
					}
				} catch (Credentials.CredentialsException | IOException | JSchException e) {
					AppLogger.logError("Error detecting Wi-SUN functionality: " + e.getMessage(), e);
				}

				// Re-initialization happens only on the change from not ready to configured. A
				// gateway that is already ready is not initialized again on every check.
				if (configured && configured != xbeeReadyProperty().get()) {
					AppLogger.logDebug(String.format("Device '%s' configuration changed. Initializing...", gw), getClass());

					XStudioAddon.runOnFxThread(() -> {
						// Mark as not ready while initializing.
						xbeeReadyProperty().unbind();
						xbeeReadyProperty().set(false);
					});

					// Initialize the gateway again.
					try {
						// This runs on the checker thread, not on the FX thread.
						gw.internalInit();
					} catch (XBeeException e) {
						AppLogger.logError(String.format("Error intializing '%s': %s", gw, e.getMessage()), e, getClass());
					}
				} else if (configured != xbeeReadyProperty().get()) {
					// Reached only when the device is not configured but was marked ready. Both
					// the gateway and module flags are cleared, and the final status log is
					// skipped.
					AppLogger.logDebug(String.format("Device '%s' configuration changed. Setting not ready...", gw), getClass());

					XStudioAddon.runOnFxThread(() -> {
						// Mark as not ready.
						xbeeReadyProperty().unbind();
						xbeeReadyProperty().set(false);
						((GatewayXBeeModule)xbeeModuleProperty().get()).xbeeReadyProperty().set(false);
						AppLogger.logDebug(String.format("Device '%s' not ready", gw), getClass());
					});

					// Not ready, nothing else to report.
					return;
				}

				AppLogger.logDebug(String.format("Device '%s' %sready", gw, xbeeReadyProperty().get() ? "" : "not "), getClass());
			};

			// Cancel previous future (if any) and schedule a new one.
			ScheduledFuture<?> old = handleRef.getAndSet(null);
			if (old != null && !old.isDone())
				old.cancel(true);

			// The initial delay of 0 runs the first check at once. The delay is counted from the
			// end of one run, so runs never overlap. For example, with 15 s and a 3 s check, the
			// starts are 18 s apart.
			ScheduledFuture<?> handle = executor.scheduleWithFixedDelay(
					task,
					0,
					delaySeconds > 0 ? delaySeconds : 10, // default if invalid
					TimeUnit.SECONDS);

			handleRef.set(handle);
		}

		/** Returns whether the checker is currently running. */
		public boolean isRunning() {
			// This is false before start, after stop, or after the task ended with an exception.
			ScheduledFuture<?> h = handleRef.get();
			return h != null && !h.isDone();
		}

		/** Stops the checker and shuts the scheduler down. */
		public void stop() {
			cancelAndShutdown(true);
		}

		/**
		 * With true, a running check is interrupted and queued tasks are dropped. With false, a
		 * running check may finish. Either way, the executor accepts no new tasks afterwards.
		 */
		private void cancelAndShutdown(boolean mayInterrupt) {
			ScheduledFuture<?> h = handleRef.getAndSet(null);
			if (h != null) {
				h.cancel(mayInterrupt);
			}
			if (mayInterrupt) {
				executor.shutdownNow();
			} else {
				executor.shutdown();
			}
		}
	}

}
