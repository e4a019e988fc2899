/*
 * Replacement for the absent push-connection library (com.pelviza.edpsim): callbacks for a push monitor
 * that connects to or disconnects from the remote-manager server.
 */
package com.pelviza.edpsim;

public interface ConnectionListener<T> {

	void connection(T source);

	void disconnection(T source);
}
