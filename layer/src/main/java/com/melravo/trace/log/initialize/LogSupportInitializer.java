package com.melravo.trace.log.initialize;

import com.melravo.trace.common.initialize.EnvironmentInitializer;
import com.melravo.trace.log.LogSupport;

/**
 * Initializes the log supports.
 * 
 * @see EnvironmentInitializer
 */
public class LogSupportInitializer implements EnvironmentInitializer {

	/**
	 * True once the log support has been initialized.
	 */
	static volatile boolean logSupportActive;

	@Override
	public void initialize() {
		// Initialize first; the flag only turns true once initialization returned without
		// throwing.
		LogSupport.ensureInitialized();
		logSupportActive = true;
	}

	/**
	 * Volatile read, so a thread sees the flag set by whichever thread ran initialize.
	 */
	public static boolean isLogSupportActive() {
		return logSupportActive;
	}
}
