/*
 * Maps one metaprofile XML element through JAXB field access: the id attribute fills id and the
 * element's text content fills sha1, with getters only.
 */
package com.pelviza.xstudio.app.models.metaprofile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "metaprofile")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaProfileTableElement {

	@XmlAttribute(name = "id")
	private String id;

	@XmlValue
	private String sha1;

	public String getId() {
		return id;
	}

	public String getSha1() {
		return sha1;
	}

}
