package com.pelviza.xstudio.app.models.metaprofile;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metaprofiles")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaProfileTable {

	@XmlElement(name = "metaprofile")
	private List<MetaProfileTableElement> metaProfiles;

	/**
	 * JAXB needs this no-arg constructor. Starting with an empty list means a document with no
	 * metaprofile elements leaves an empty list rather than null.
	 */
	public MetaProfileTable() {
		metaProfiles = new ArrayList<MetaProfileTableElement>();
	}

	public List<MetaProfileTableElement> getMetaProfiles() {
		return metaProfiles;
	}

	/**
	 * Parses the MetaProfile table from the given URL.
	 *
	 * @param url The URL containing the MetaProfile table data.
	 * @return The parsed MetaProfile table.
	 */
	public static MetaProfileTable parse(URL url) {
		// JAXB.unmarshal wraps read and parse failures in the unchecked DataBindingException.
		return JAXB.unmarshal(url, MetaProfileTable.class);
	}
}
