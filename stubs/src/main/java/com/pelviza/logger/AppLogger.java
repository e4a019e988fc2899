/*
 * Replacement for the absent logging library (com.pelviza.logger): the static AppLogger overloads the
 * program calls, handed on to java.util.logging with one logger per calling class.
 */
package com.pelviza.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AppLogger {

	private AppLogger() {
	}

	private static Logger logger(Class<?> source) {
		return Logger.getLogger(source == null ? AppLogger.class.getName() : source.getName());
	}

	public static void logDebug(String message) {
		logDebug(message, null);
	}

	public static void logDebug(String message, Class<?> source) {
		logger(source).log(Level.FINE, message);
	}

	public static void logInfo(String message) {
		logInfo(message, null);
	}

	public static void logInfo(String message, Class<?> source) {
		logger(source).log(Level.INFO, message);
	}

	public static void logError(String message) {
		logError(message, null, null);
	}

	public static void logError(String message, Class<?> source) {
		logError(message, null, source);
	}

	public static void logError(String message, Throwable error) {
		logError(message, error, null);
	}

	public static void logError(String message, Throwable error, Class<?> source) {
		logger(source).log(Level.SEVERE, message, error);
	}
}
