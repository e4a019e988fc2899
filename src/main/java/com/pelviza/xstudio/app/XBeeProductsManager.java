package com.pelviza.xstudio.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.product.XBeeProduct;
import com.pelviza.xstudio.app.models.product.XBeeProductFamily;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;
import com.pelviza.xstudio.app.models.product.XBeeProductFunctionSet;
import com.pelviza.xstudio.app.models.product.XBeeProductList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helper class to manage XBee products.
 *
 */
public class XBeeProductsManager {

	// Constants.
	public static final String XBEE_PRODUCTS_URL_PROPERTY = "com.pelviza.xstudio.xbeeProductsUrl";
	/**
	 * Base URL used only when the system property is missing or empty.
	 */
	private static final String XBEE_PRODUCTS_URL = "https://files.example/support/xstudio/xbee_products";
	private static final String XBEE_PRODUCTS_LIST = "xbee_products.xml";

	// Variables.
	private ObservableList<XBeeProduct> xbeeProducts;
	private final String xbeeProductsUrl;
	
	/**
	 * Constructor.
	 */
	public XBeeProductsManager() {
		xbeeProducts = FXCollections.observableArrayList();
		// Set the XML URL.
		String productsUrl = System.getProperty(XBEE_PRODUCTS_URL_PROPERTY);
		// An empty property value falls back to the default, like a missing one.
		if (productsUrl != null && !productsUrl.isEmpty())
			xbeeProductsUrl = productsUrl;
		else
			xbeeProductsUrl = XBEE_PRODUCTS_URL;
	}

	/**
	 * Reads the XBee products list using the data from the resources folder.
	 */
	public void readXBeeProducts() {
		// Firmware versions are processed with a null ResourcesManager.
		readXBeeProducts(null);
	}

	/**
	 * Reads the XBee products list using the data from the resources folder.
	 *
	 * @param resourcesManager Helper class managing XBee firmware and Profile resources.
	 */
	public void readXBeeProducts(ResourcesManager resourcesManager) {
		File productsFile = getLocalXBeeProductsFile();

		// Without a local file the current list is left as it is, not cleared.
		if (!productsFile.exists())
			return;

		// Parse XBee products from the XML file.
		XBeeProductList products = XBeeProductList.parse(productsFile.toURI());
		// The new list is built aside and swapped in at once, so a device checked meanwhile (a
		// re-read runs beside discovery) never sees an empty list. Null parsing empties it.
		List<XBeeProduct> readProducts = products == null ? new ArrayList<>()
				: products.getProducts().stream().filter(XBeeProduct::isVersionSupported).collect(Collectors.toList());
		// Process the firmware load for all products/families/function sets.
		for (XBeeProduct product : readProducts)
			for (XBeeProductFamily family : product.getFamilies())
				for (XBeeProductFunctionSet functionSet : family.getFunctionSets())
					functionSet.processFirmwareVersions(resourcesManager);
		synchronized (xbeeProducts) {
			xbeeProducts.setAll(readProducts);
		}
	}

	/**
	 * Synchronizes the XBee products list and downloads the product icons referred by it.
	 * 
	 * @throws IOException If any file could not be downloaded.
	 */
	public void syncXBeeProducts() throws IOException {
		File xbeeProductsFolder = getLocalXBeeProductsFolder();
		File localXBeeProductsList = getLocalXBeeProductsFile();
		// Built as base plus "/xbee_products.xml", so the default base gives
		// ".../xbee_products/xbee_products.xml"; a trailing slash in the property gives a double
		// slash.
		URL remoteXBeeProductsList = new URL(String.format("%s/%s", xbeeProductsUrl, XBEE_PRODUCTS_LIST));
		boolean updateXBeeProducts = false;
		// Check if the XBee products list exists and needs to be updated.
		if (!localXBeeProductsList.exists()) {
			// Update the file because it does not exist.
			updateXBeeProducts = true;
		} else {
			// Compare the MD5 hash of the local products list with the server's one.
			String localHash;
			// Both hashes are computed from whole streams, so the remote file is read in full once
			// here and again if it is downloaded.
			try (InputStream localStream = Files.newInputStream(Paths.get(localXBeeProductsList.toURI()))) {
				localHash = DigestUtils.md5Hex(localStream);
			}
			String remoteHash;
			try (InputStream remoteStream = new BufferedInputStream(remoteXBeeProductsList.openStream())) {
				remoteHash = DigestUtils.md5Hex(remoteStream);
			}
			// Any difference, including a locally edited file, makes the server copy replace the
			// local one.
			if (!localHash.equals(remoteHash))
				updateXBeeProducts = true;
		}
		// Update the XBee products list.
		if (updateXBeeProducts) {
			// Reloads with the no-argument overload, so firmware versions are processed with a
			// null ResourcesManager.
			downloadFile(new URL(String.format("%s/%s", xbeeProductsUrl, XBEE_PRODUCTS_LIST)), localXBeeProductsList.getPath());
			// Once it is updated, reload XBee products list.
			readXBeeProducts();
		}
		// Download the icons of the XBee products.
		for (XBeeProduct product : xbeeProducts) {
			// Skip products without icon.
			if (product.getIcon() != null) {
				// The icon name is resolved against the local folder here and against the base URL
				// below, so both use the same relative path.
				File productIconFile = new File(xbeeProductsFolder, product.getIcon());
				// Skip icons that do not resolve to a file inside the products folder.
				if (!isInsideFolder(xbeeProductsFolder, productIconFile)) {
					AppLogger.logDebug(String.format("Icon '%s' is outside the products folder.", product.getIcon()), XBeeProductsManager.class);
					continue;
				}
				// Do not update icon if it already exists.
				if (productIconFile.exists())
					continue;
				// Download product icon from the server.
				URL productIconUrl = new URL(String.format("%s/%s", xbeeProductsUrl, product.getIcon()));
				try {
					downloadFile(productIconUrl, productIconFile.getPath());
				} catch (FileNotFoundException e) {
					// Log error.
					AppLogger.logDebug(String.format("File '%s' not found.", productIconUrl), XBeeProductsManager.class);
				}
			}
		}
	}

	/**
	 * Returns the XBee products.
	 * 
	 * @return The XBee products.
	 */
	public ObservableList<XBeeProduct> getXBeeProducts() {
		return xbeeProducts;
	}

	/**
	 * Returns the XBee product associated to the given name.
	 * 
	 * @param productName The name of the product associated to the XBee product to be matched.
	 * 
	 * @return The XBee product with the given name. {@code null} if there is no
	 *         such product.
	 */
	public XBeeProduct getXBeeProductByName(String productName) {
		// An empty name or empty list gives null; names are compared case-sensitively.
		if (productName == null || productName.isEmpty() || xbeeProducts == null || xbeeProducts.isEmpty())
			return null;
		
		synchronized (xbeeProducts) {
			return xbeeProducts.stream()
					.filter(p -> productName.equals(p.getName()))
					.findFirst()
					.orElse(null);
		}
	}
	
	/**
	 * Returns the XBee product associated to the given firmware.
	 *
	 * @param xbeeFirmware Local XBee firmware used as reference of the XBee
	 *                     product to be matched.
	 *
	 * @return The XBee product associated to the given firmware. {@code null} if
	 *         there is no product with such firmware.
	 */
	public XBeeProduct getXBeeProduct(XBeeFirmware xbeeFirmware) {
		if (xbeeFirmware == null || xbeeProducts == null || xbeeProducts.isEmpty())
			return null;
		
		synchronized (xbeeProducts) {
			for (XBeeProduct product : xbeeProducts) {
				for (XBeeProductFirmware productFirmware : product.getAllFirmware()) {
					XBeeFirmware firmware = productFirmware.getXBeeFirmware();
					// Both firmware and hardware versions must match, ignoring case; the first
					// matching product wins.
					if (firmware != null
							&& firmware.getFirmwareVersion().equalsIgnoreCase(xbeeFirmware.getFirmwareVersion())
							&& firmware.getHardwareVersion().equalsIgnoreCase(xbeeFirmware.getHardwareVersion()))
						return product;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the XBee product associated to the given drm type identifier.
	 * 
	 * @param drmType The drm type identifier.
	 * 
	 * @return The XBee product with the given drm type identifier. {@code null} if
	 *         there is no such product.
	 */
	public XBeeProduct getXBeeProduct(String drmType) {
		if (xbeeProducts == null || xbeeProducts.isEmpty() || drmType == null || drmType.isEmpty())
			return null;
		
		// Unlike the name lookup, the drm type is compared ignoring case.
		synchronized (xbeeProducts) {
			return xbeeProducts.stream()
					.filter(product -> drmType.equalsIgnoreCase(product.getDrmType()))
					.findFirst()
					.orElse(null);
		}
	}

	/**
	 * Returns the application XBee products folder.
	 *
	 * @return The application XBee products folder.
	 */
	private File getLocalXBeeProductsFolder() {
		return new File(XStudioAddon.getXBeeProductsDirPath());
	}

	/**
	 * Returns the application XBee products file.
	 *
	 * @return The application XBee products file.
	 */
	private File getLocalXBeeProductsFile() {
		return new File(XStudioAddon.getXBeeProductsDirPath(), XBEE_PRODUCTS_LIST);
	}

	/**
	 * Returns whether the given file is located inside the given folder.
	 *
	 * @param folder The base folder.
	 * @param file The file to check.
	 *
	 * @return {@code true} if the file is inside the folder, {@code false} otherwise.
	 *
	 * @throws IOException If the canonical paths cannot be resolved.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Path.startsWith compares whole name elements, so "products2" does not count as inside
		// "products".
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

	/**
	 * Downloads a file from the given URL and stores it in the given local path.
	 * 
	 * @param remoteFile The remote file URL.
	 * @param localPath The local path where to store the downloaded file. 
	 * 
	 * @throws IOException If there is any error downloading or creating the file.
	 */
	private void downloadFile(URL remoteFile, String localPath) throws IOException {
		// An existing file at localPath is truncated and overwritten.
		try (BufferedInputStream in = new BufferedInputStream(remoteFile.openStream());
				FileOutputStream out = new FileOutputStream(localPath)) {
			byte dataBuffer[] = new byte[1024];
			int bytesRead;
			// A read may return fewer than 1024 bytes, so only bytesRead bytes are written.
			while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
				out.write(dataBuffer, 0, bytesRead);
			}
		}
	}
}
