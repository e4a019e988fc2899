/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): a CLI request could not
 * be delivered to the server.
 */
package com.pelviza.client.sci;

public class DeliveryFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeliveryFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
