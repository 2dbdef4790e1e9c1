/*
 * Extends the read-only log view with setters, so a log's trace links, message, level, order and
 * tags can be filled in or changed after it is created.
 */
package com.melravo.trace.log.model;

import com.melravo.trace.common.model.MutableApplicationAwareMonitoringData;
import com.melravo.trace.common.util.ExceptionUtils;

import java.util.Map;

/**
 * Mutable Melravo Log.
 * 
 * @see Log
 */
public interface MutableLog extends Log, MutableApplicationAwareMonitoringData {

	public void setTraceId(String traceId);

	public void setTransactionId(String transactionId);

	public void setSpanId(String spanId);

	public void setLogMessage(String logMessage);

	public void setLogContextName(String logContextName);

	public void setLogTimestamp(long logTimestamp);

	public void setLogLevel(String logLevel);

	public void setLogLevelCode(int logLevelCode);

	public void setLogOrder(long logOrder);

	public void setTags(Map<String, Object> tags);

	public void setTag(String key, Object value);

	/**
	 * Writes four tags in turn: an error flag, the exception's class name, its message (an empty
	 * string when the message is null, so the tag is always present) and the stack text from
	 * ExceptionUtils; a null error throws at getClass.
	 */
	public default void tagError(Throwable error) {
		setTag("error", true);
		setTag("error.kind", error.getClass().getName());
		setTag("error.message", error.getMessage() != null ? error.getMessage() : "");
		setTag("error.stack", ExceptionUtils.toString(error));
	}

	public <T> T removeTag(String tagName);
}
