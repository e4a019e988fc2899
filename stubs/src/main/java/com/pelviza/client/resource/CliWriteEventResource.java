/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): output a device wrote to
 * its CLI session.
 */
package com.pelviza.client.resource;

public class CliWriteEventResource extends CliEventResource {

	private final byte[] payload;

	public CliWriteEventResource(String sessionId, byte[] payload) {
		super(sessionId);
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}
}
