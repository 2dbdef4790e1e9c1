package com.melravo.trace.common.report;

/**
 * <p>
 * This exception is thrown when a {@link MonitoringDataReporter} cannot report the monitored data correctly.
 * </p>
 * 
 */
public class MonitoringDataReportException extends RuntimeException {

	/**
	 * Constructs the exception.
	 * 
	 */
	public MonitoringDataReportException() {
		// Unchecked, so report, flush and the blocking async bridges can throw it without forcing
		// callers to catch it.
		super();
	}

	/**
	 * Constructs the exception.
	 * 
	 * @param message the message
	 */
	public MonitoringDataReportException(String message) {
		super(message);
	}

	/**
	 * Constructs the exception.
	 * 
	 * @param cause the cause
	 */
	public MonitoringDataReportException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs the exception.
	 * 
	 * @param message the message
	 * @param cause   the cause
	 */
	public MonitoringDataReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
