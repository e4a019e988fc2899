/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): an event of a device's
 * CLI session (see CliWriteEventResource and CliTerminateEventResource).
 */
package com.pelviza.client.resource;

public abstract class CliEventResource {

	private final String sessionId;

	protected CliEventResource(String sessionId) {
		this.sessionId = sessionId;
	}
}
