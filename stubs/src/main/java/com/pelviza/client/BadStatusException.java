/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): the server answered a
 * request with an HTTP status other than 2xx (401 wrong credentials, 404 unknown, 409 device offline,
 * 429 too many requests).
 */
package com.pelviza.client;

public class BadStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public BadStatusException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
