/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): receives the events a
 * monitor gets for one resource type.
 */
package com.pelviza.client.monitor;

import com.pelviza.client.resource.PushMessage;

public interface PushMessageListener<T> {

	void messageReceived(PushMessage<T> message);
}
