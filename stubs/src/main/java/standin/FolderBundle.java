// Host stand-in: an OSGi Bundle (served interface org.osgi.framework.Bundle) that is a plain folder,
// plugins/<bundle id>/ of the install location (see the Platform stand-in). Answers the members the
// program and FileLocator use; the rest needs an OSGi framework and is refused.
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

import org.osgi.framework.Bundle;

public final class FolderBundle {

	private FolderBundle() {
	}

	/**
	 * Creates the bundle with the given id kept in the given folder.
	 */
	public static Bundle create(String symbolicName, File folder) {
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getSymbolicName":
						return symbolicName;
					case "getLocation":
						return folder.toURI().toString();
					case "getState":
						return Bundle.ACTIVE;
					case "getBundleId":
						return (long) symbolicName.hashCode();
					case "getEntry":
					case "getResource":
						return entry(folder, (String) args[0]);
					case "getDataFile":
						return new File(folder, (String) args[0]);
					case "getLastModified":
						return folder.lastModified();
					case "toString":
						return symbolicName + " [" + folder + "]";
					case "hashCode":
						return folder.hashCode();
					case "equals":
						return proxy == args[0];
					default:
						throw new UnsupportedOperationException("Folder bundle " + symbolicName + ": " + method.getName());
					}
				});
	}

	private static URL entry(File folder, String path) throws MalformedURLException {
		File file = path == null || path.isEmpty() || path.equals("/") ? folder : new File(folder, path);
		return file.exists() ? file.toURI().toURL() : null;
	}
}
