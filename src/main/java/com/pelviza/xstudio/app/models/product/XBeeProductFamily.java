package com.pelviza.xstudio.app.models.product;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Product family unmarshalled from XML.
 */
@XmlRootElement(name = "family")
@XmlAccessorType(XmlAccessType.FIELD)
public class XBeeProductFamily {

	// Variables.

	@XmlAttribute(name = "name")
	private String name;
	@XmlElementWrapper(name = "function_sets")
	@XmlElement(name = "function_set")
	private List<XBeeProductFunctionSet> functionSets = new ArrayList<>();

	private XBeeProduct product;

	// Methods.

	void afterUnmarshal(Unmarshaller u, Object parent) {
		// JAXB passes the enclosing object here, and the cast assumes a family is only
		// unmarshalled inside a product. As a root element the parent is null, so product stays
		// null.
		product = (XBeeProduct) parent;
	}

	/**
	 * Returns the family name.
	 * 
	 * @return The family name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the list of function sets corresponding to the family.
	 * 
	 * @return The list of function sets corresponding to the family.
	 */
	public List<XBeeProductFunctionSet> getFunctionSets() {
		return functionSets;
	}

	/**
	 * Returns the parent product of this family.
	 * 
	 * @return The parent product of this family.
	 */
	public XBeeProduct getProduct() {
		return product;
	}
	
	/**
	 * Returns the list of available firmware corresponding to this family.
	 * 
	 * @return The list of available firmware corresponding to this family.
	 */
	public List<XBeeProductFirmware> getAvailableFirmware() {
		// Builds a new flat list in function set order. The function sets' own lists are not
		// touched.
		List<XBeeProductFirmware> availableFirmware = new ArrayList<>();
		for (XBeeProductFunctionSet functionSet : functionSets)
			availableFirmware.addAll(functionSet.getFirmwareList());
		return availableFirmware;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// The hash includes the parent product, so families with the same name under different
		// products differ. The hash changes once afterUnmarshal sets product, so add families to
		// hash-based collections only after that.
		result = prime * result + ((product == null) ? 0 : product.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XBeeProductFamily other = (XBeeProductFamily) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (product == null) {
			if (other.product != null)
				return false;
		} else if (!product.equals(other.product))
			return false;
		return true;
	}
}
