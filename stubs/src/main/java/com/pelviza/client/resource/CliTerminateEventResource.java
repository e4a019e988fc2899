/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): the end of a device's
 * CLI session, with the reason ("timeout" when the session expired).
 */
package com.pelviza.client.resource;

public class CliTerminateEventResource extends CliEventResource {

	private final String hint;

	public CliTerminateEventResource(String sessionId, String hint) {
		super(sessionId);
		this.hint = hint == null ? "" : hint;
	}

	public String getHint() {
		return hint;
	}
}
