package com.pelviza.efx.installfirmware;

import java.util.ServiceLoader;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 *<p>
 * Starts, in the background, the forced updates check and the firmware install check of the
 * application (the {@link AbstractForceUpdatesManager} and {@link AbstractInstallFirmwareManager}
 * it declares as services in {@code META-INF/services}), and puts the managers in the context.
 *</p>
 */
public class InstallFirmwareActivator {

	/**
	 * Starts the checks and puts the managers in the given context.
	 * 
	 * @param context The context.
	 */
	public static void init(IEclipseContext context) {
		for (AbstractForceUpdatesManager manager : ServiceLoader.load(AbstractForceUpdatesManager.class)) {
			context.set(AbstractForceUpdatesManager.class, manager);
			manager.start(true);
			break;
		}
		for (AbstractInstallFirmwareManager manager : ServiceLoader.load(AbstractInstallFirmwareManager.class)) {
			context.set(AbstractInstallFirmwareManager.class, manager);
			manager.start(true);
			break;
		}
	}
}
