// Host stand-in for the OSGi runtime's Platform. Takes the name of the class in the served
// org.eclipse.core.runtime jar and must come first on the classpath (stubs/ classes precede the jars).
// Without an OSGi framework: the install location is the folder named by the system property
// xstudio.install (else the working directory) and a bundle is the folder plugins/<bundle id>/ in it.
// isRunning and getDebugOption are called by served e4/EMF code and keep the served answers.
// The served jars of this package are signed: the JVM must treat them as unsigned (security property
// jdk.jar.disabledAlgorithms covering their RSA signature), or it refuses this unsigned class beside them.
package org.eclipse.core.runtime;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

import standin.FolderBundle;

public final class Platform {

	/** System property naming the install folder. */
	public static final String PROPERTY_INSTALL = "xstudio.install";

	private static final String PLUGINS_FOLDER = "plugins";

	private static volatile String[] applicationArgs = new String[0];

	private Platform() {
	}

	/**
	 * Returns the bundle with the given id: the folder {@code plugins/<id>/} of the install
	 * location, or {@code null} if there is no such folder (bundle not installed).
	 */
	public static Bundle getBundle(String symbolicName) {
		File folder = new File(new File(getInstallFolder(), PLUGINS_FOLDER), symbolicName);
		if (!folder.isDirectory())
			return null;
		return FolderBundle.create(symbolicName, folder);
	}

	/**
	 * Returns the install location; its URL is the install folder as a file: URL ending in '/'.
	 */
	public static Location getInstallLocation() {
		URL url;
		try {
			url = getInstallFolder().toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		return (Location) Proxy.newProxyInstance(Location.class.getClassLoader(), new Class<?>[] { Location.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getURL":
					case "getDefault":
						return url;
					case "isSet":
					case "isReadOnly":
						return Boolean.TRUE;
					case "allowsDefault":
					case "isLocked":
						return Boolean.FALSE;
					case "toString":
						return url.toString();
					case "hashCode":
						return url.hashCode();
					case "equals":
						return proxy == args[0];
					default:
						throw new UnsupportedOperationException("Install location: " + method.getName());
					}
				});
	}

	/**
	 * Returns the command-line arguments the host passed to the application.
	 */
	public static String[] getApplicationArgs() {
		return applicationArgs.clone();
	}

	/**
	 * Host hook (not in the served class): the start hands over its command-line arguments.
	 */
	public static void setApplicationArgs(String[] args) {
		applicationArgs = args == null ? new String[0] : args.clone();
	}

	/**
	 * No OSGi framework runs.
	 */
	public static boolean isRunning() {
		return false;
	}

	public static String getDebugOption(String option) {
		return null;
	}

	private static File getInstallFolder() {
		String install = System.getProperty(PROPERTY_INSTALL);
		File folder = install == null || install.isEmpty() ? new File(System.getProperty("user.dir")) : new File(install);
		return folder.getAbsoluteFile();
	}
}
