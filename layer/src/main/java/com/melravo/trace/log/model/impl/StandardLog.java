/*
 * Holds one log record as plain mutable fields (trace, transaction and span ids, message, context
 * name, timestamp, level name and code, and order) on top of the id and application info kept by
 * the base class. Tags live in a concurrent map that is created with the object and never
 * replaced, so anyone holding the map from getTags sees later changes.
 */
package com.melravo.trace.log.model.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringData;
import com.melravo.trace.log.model.MutableLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The standard {@link MutableLog} implementation.
 */
public class StandardLog extends BaseStandardApplicationAwareMonitoringData implements MutableLog {

	private String traceId;
	private String transactionId;
	private String spanId;
	private String logMessage;
	private String logContextName;
	private long logTimestamp;
	private String logLevel;
	private int logLevelCode;
	private long logOrder;
	/**
	 * ConcurrentHashMap rejects null keys and values, which is why setTag drops null values; a
	 * null key, or a map holding a null value passed to setTags, throws instead.
	 */
	private final Map<String, Object> tags = new ConcurrentHashMap<>();

	public StandardLog(String id, ApplicationInfo applicationInfo) {
		super(id, applicationInfo);
	}

	@Override
	public String getTraceId() {
		return traceId;
	}

	@Override
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	@Override
	public String getTransactionId() {
		return transactionId;
	}

	@Override
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public String getSpanId() {
		return spanId;
	}

	@Override
	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}

	@Override
	public String getLogMessage() {
		return logMessage;
	}

	@Override
	public void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}

	@Override
	public String getLogContextName() {
		return logContextName;
	}

	@Override
	public void setLogContextName(String logContextName) {
		this.logContextName = logContextName;
	}

	@Override
	public long getLogTimestamp() {
		return logTimestamp;
	}

	@Override
	public void setLogTimestamp(long logTimestamp) {
		this.logTimestamp = logTimestamp;
	}

	@Override
	public String getLogLevel() {
		return logLevel;
	}

	@Override
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public int getLogLevelCode() {
		return logLevelCode;
	}

	@Override
	public void setLogLevelCode(int logLevelCode) {
		this.logLevelCode = logLevelCode;
	}

	@Override
	public long getLogOrder() {
		return logOrder;
	}

	@Override
	public void setLogOrder(long logOrder) {
		this.logOrder = logOrder;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getTag(String tagName) {
		// The cast is unchecked, so asking for the wrong type fails with ClassCastException at the
		// caller's assignment, not here; a missing tag gives null.
		return (T) tags.get(tagName);
	}

	@Override
	public Map<String, Object> getTags() {
		// Returns the live map rather than a copy, so changes made through it show in this log.
		return tags;
	}

	/**
	 * Merges the given tags into the tags of the log.
	 */
	@Override
	public void setTags(Map<String, Object> tags) {
		// Existing tags absent from the given map are kept and same keys are overwritten; an empty
		// map changes nothing.
		this.tags.putAll(tags);
	}

	@Override
	public void setTag(String key, Object value) {
		// A null value leaves any existing tag in place rather than removing it, because the
		// concurrent map cannot hold nulls.
		if (value != null) {
			tags.put(key, value);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T removeTag(String tagName) {
		// Gives the removed value, or null when the tag was absent.
		return (T) tags.remove(tagName);
	}
}
