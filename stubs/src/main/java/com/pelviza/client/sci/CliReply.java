/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): the server's answer to a
 * CLI request, one XML element such as <initialize session_id="..." />, <start status="0" />, or
 * <error id="N"><desc>text</desc></error>.
 */
package com.pelviza.client.sci;

public class CliReply {

	private final String xml;

	CliReply(String xml) {
		this.xml = xml;
	}

	public String getXML() {
		return xml;
	}
}
