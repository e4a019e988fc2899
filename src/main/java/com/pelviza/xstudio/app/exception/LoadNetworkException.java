/*
 * Checked exception holding a message, an underlying cause, or both, with the cause first when
 * both are given.
 */
package com.pelviza.xstudio.app.exception;

public class LoadNetworkException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public LoadNetworkException(String msg){
		super(msg);
	}
	
	public LoadNetworkException(Throwable cause){
		super(cause);
	}
	
	public LoadNetworkException(Throwable cause, String msg){
		super(msg, cause);
	}
}
