// Host stand-in for FileLocator of the served org.eclipse.equinox.common jar (same name; must come
// first on the classpath, the jar stays for its other classes). Bundles are folders (see Platform),
// their entries are plain files, so bundle URLs already are file: URLs.
// The served jars of this package are signed: the JVM must treat them as unsigned (security property
// jdk.jar.disabledAlgorithms covering their RSA signature), or it refuses this unsigned class beside them.
package org.eclipse.core.runtime;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.osgi.framework.Bundle;

public final class FileLocator {

	private FileLocator() {
	}

	/**
	 * Returns the URL of the given path inside the bundle, or {@code null} if it does not exist.
	 */
	public static URL find(Bundle bundle, IPath path, Map<String, String> override) {
		if (bundle == null || path == null)
			return null;
		return bundle.getEntry(path.toString());
	}

	/**
	 * Returns the folder of the given bundle.
	 */
	public static File getBundleFile(Bundle bundle) throws IOException {
		URL root = bundle.getEntry("/");
		if (root == null)
			throw new IOException("Bundle folder not found: " + bundle.getSymbolicName());
		return toFile(root);
	}

	/**
	 * Returns a file: URL for the given URL; bundle URLs already are file: URLs.
	 */
	public static URL toFileURL(URL url) throws IOException {
		if (!"file".equals(url.getProtocol()))
			throw new IOException("Not a local file URL: " + url);
		return url;
	}

	public static URL resolve(URL url) throws IOException {
		return url;
	}

	private static File toFile(URL url) throws IOException {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
