/*
 * Checked exception carrying a message, a cause, or both; the two-argument constructor takes the
 * cause first.
 */
package com.pelviza.xstudio.app.exception;

public class ConfigurationException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public ConfigurationException(String msg){
		super(msg);
	}
	
	public ConfigurationException(Throwable cause){
		super(cause);
	}
	
	public ConfigurationException(Throwable cause, String msg){
		super(msg, cause);
	}
}
