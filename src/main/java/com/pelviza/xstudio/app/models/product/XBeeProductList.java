package com.pelviza.xstudio.app.models.product;

import com.pelviza.logger.AppLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XBee products list unmarshalled from XML: the root of the products file.
 */
@XmlRootElement(name = "xbee_products")
@XmlAccessorType(XmlAccessType.FIELD)
public class XBeeProductList {

	// Variables.

	@XmlElement(name = "product")
	private List<XBeeProduct> products = new ArrayList<>();

	// Methods.

	/**
	 * Parses the XBee products list located at the given URI.
	 *
	 * @param uri The URI of the products file.
	 *
	 * @return The parsed products list, {@code null} if it could not be read or parsed.
	 */
	public static XBeeProductList parse(URI uri) {
		try {
			return JAXB.unmarshal(uri, XBeeProductList.class);
		} catch (DataBindingException e) {
			AppLogger.logError("Error parsing the XBee products list: " + e.getMessage(), e, XBeeProductList.class);
			return null;
		}
	}

	/**
	 * Returns the list of products.
	 *
	 * @return The list of products.
	 */
	public List<XBeeProduct> getProducts() {
		return products;
	}
}
