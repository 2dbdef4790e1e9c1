package com.melravo.trace.log.model;

import com.melravo.trace.common.model.ApplicationAwareMonitoringData;

import java.util.Map;

/**
 * A log managed by the Melravo SDK and trace services.
 * 
 */
public interface Log extends ApplicationAwareMonitoringData {

	@Override
	default String getType() {
		// Fixed type name for every Log, unless an implementation overrides it.
		return "Log";
	}

	/**
	 * @return the trace id the log is associated with, if the log is associated
	 *         with a trace
	 */
	String getTraceId();

	/**
	 * @return the transaction id the log is associated with, if the log is
	 *         associated with a transaction
	 */
	String getTransactionId();

	/**
	 * @return the span id the log is associated with, if the log is associated
	 *         with a span
	 */
	String getSpanId();

	/**
	 * @return the log message
	 */
	String getLogMessage();

	/**
	 * @return the log context name, the identity of the logger name that logged
	 *         the log, such as the logger (class) name
	 */
	String getLogContextName();

	/**
	 * @return the log timestamp
	 */
	long getLogTimestamp();

	/**
	 * @return the log level, as a string (TRACE, WARN, DEBUG etc...)
	 */
	String getLogLevel();

	/**
	 * @return the log code, as an integer, this information is framework
	 *         dependent and cannot be compared with different frameworks
	 */
	int getLogLevelCode();

	/**
	 * @return the log order, starting at 1, which is the order the log has been
	 *         created
	 */
	long getLogOrder();

	/**
	 * @param tagName the name of the tag
	 * @return a named tag value, if found
	 */
	<T> T getTag(String tagName);

	/**
	 * @return a map containing all the tags available on this log
	 */
	Map<String, Object> getTags();
}
