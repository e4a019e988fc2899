/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): one event pushed by the
 * server to a monitor, with the topic it was published on.
 */
package com.pelviza.client.resource;

public class PushMessage<T> {

	private final String topic;
	private final T resource;

	public PushMessage(String topic, T resource) {
		this.topic = topic;
		this.resource = resource;
	}

	public String getTopic() {
		return topic;
	}

	public T getResource() {
		return resource;
	}
}
