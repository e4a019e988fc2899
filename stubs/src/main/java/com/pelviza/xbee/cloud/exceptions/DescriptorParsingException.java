/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): a settings
 * descriptor could not be read or is not in the form CloudDescriptorParser reads.
 */
package com.pelviza.xbee.cloud.exceptions;

public class DescriptorParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public DescriptorParsingException(String message) {
		super(message);
	}

	public DescriptorParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
