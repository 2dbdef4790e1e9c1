package com.melravo.trace.log.model;

import com.melravo.trace.common.model.ApplicationAwareMonitoringDataBuilder;

import java.util.Map;

/**
 * Builder for Log generation. All methods of this builder can
 * be called multiple times and in any order. Once all information has been set, a call of
 * build() will produce the Log. See ApplicationAwareMonitoringDataBuilder for interface details.
 * 
 * @see Log
 * @see ApplicationAwareMonitoringDataBuilder
 */
public interface LogBuilder extends ApplicationAwareMonitoringDataBuilder<Log, LogBuilder> {

	/**
	 * Sets the trace id the log is associated with.
	 * 
	 * @param traceId the trace id
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withTraceId(String traceId);

	/**
	 * Sets the transaction id the log is associated with.
	 * 
	 * @param transactionId the transaction id
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withTransactionId(String transactionId);

	/**
	 * Sets the span id the log is associated with.
	 * 
	 * @param spanId the span id
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withSpanId(String spanId);

	/**
	 * Sets the log message.
	 * 
	 * @param logMessage the log message
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withLogMessage(String logMessage);

	/**
	 * Sets the log context name.
	 * 
	 * @param logContextName the log context name
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withLogContextName(String logContextName);

	/**
	 * Sets the log timestamp.
	 * 
	 * @param logTimestamp the log timestamp
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withLogTimestamp(long logTimestamp);

	/**
	 * Sets the log level.
	 * 
	 * @param logLevel the log level
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withLogLevel(String logLevel);

	/**
	 * Sets the log level code.
	 * 
	 * @param logLevelCode the log level code
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withLogLevelCode(int logLevelCode);

	/**
	 * Sets the log order.
	 * 
	 * @param logOrder the log order
	 * @return a reference to this, so the API can be used fluently
	 */
	LogBuilder withLogOrder(long logOrder);

	/**
	 * Adds a tag (key-value) from the environment to the log being built.
	 * 
	 * @param key   the tag key
	 * @param value the tag value
	 * @return a reference to this builder so the api can be used fluently
	 */
	LogBuilder withTag(String key, Object value);

	/**
	 * Adds all tags from the environment that correspond to the given error
	 * (message, stack trace and kind).
	 * 
	 * @param error the given error
	 * @return a reference to this builder so the api can be used fluently
	 */
	LogBuilder withErrorTag(Throwable error);

	/**
	 * Adds a map of tags from the environment to the log being built.
	 * 
	 * @param tags the tags to add
	 * @return a reference to this builder so the api can be used fluently
	 */
	LogBuilder withTags(Map<String, Object> tags);
}
