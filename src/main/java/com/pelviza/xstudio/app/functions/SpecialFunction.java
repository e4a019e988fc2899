package com.pelviza.xstudio.app.functions;

import java.util.HashMap;

/**
 * Application special functions.
 */
public enum SpecialFunction {
	FUNCTION_BLUETOOTH_AUTHENTICATION(1),
	
	FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG(2),
	
	FUNCTION_SECURE_SESSION_AUTHENTICATION(3),
	
	FUNCTION_CLEAN_SHUTDOWN(4);

	private static HashMap<Integer, SpecialFunction> lookupTable = new HashMap<>();
	static {
		for (SpecialFunction function : SpecialFunction.values())
			lookupTable.put(function.getID(), function);
	}
	
	private int id;
	private AbstractSpecialFunction specialFunction;
	
	/**
	 * Sets the function ID to the provided ID.
	 * 
	 * @param functionID The function ID.
	 */
	SpecialFunction(int functionID) {
		this.id = functionID;
		
		// Each constant builds its handler here from its own ID. An ID without a case gets null.
		switch (functionID) {
		case 1:
			specialFunction = new BluetoothAuthenticationSpecialFunction();
			break;
		case 2:
			specialFunction = new FsPublicKeySpecialFunction();
			break;
		case 3:
			specialFunction = new SecureSessionAuthenticationSpecialFunction();
			break;
		case 4:
			specialFunction = new CleanShutdownSpecialFunction();
			break;
		default:
			specialFunction = null;
			break;
		}
	}

	/**
	 * Returns the special function ID.
	 * 
	 * @return The special function ID.
	 */
	public int getID() {
		return id;
	}
	
	/**
	 * Returns the special function.
	 * 
	 * @return The special function.
	 */
	public AbstractSpecialFunction getSpecialFunction() {
		return specialFunction;
	}
	
	/**
	 * Retrieves the special function of the {@code SpecialFunction} with
	 * provided ID, or {@code null} if not supported.
	 * 
	 * @param id The ID of the desired {@code SpecialFunction}.
	 * 
	 * @return The special function of the {@code SpecialFunction} with
	 *         provided ID, or {@code null} if not supported.
	 */
	public static AbstractSpecialFunction get(int id) {
		// Unknown IDs return null. A known ID whose constructor switch has no matching case also
		// yields null.
		if (!lookupTable.containsKey(id))
			return null;
		return lookupTable.get(id).getSpecialFunction();
	}
}
