/*
 * Collects log fields through fluent setters and copies them onto a new StandardLog only when
 * build is called. When no order is set explicitly, the order number comes from the counter passed
 * in.
 */
package com.melravo.trace.log.model.impl;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import com.melravo.trace.log.model.Log;
import com.melravo.trace.log.model.LogBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Standard implementation of a LogBuilder for Melravo Log generation. All
 * methods of this builder can be called multiple times and in any order. Once
 * all information has been set, a call of build() will produce the Log.
 * 
 * @see BaseStandardApplicationAwareMonitoringDataBuilder
 */
public class StandardLogBuilder extends BaseStandardApplicationAwareMonitoringDataBuilder<Log, LogBuilder>
		implements LogBuilder {

	/**
	 * The no-arg constructor gives each builder its own counter, so its first build without an
	 * explicit order gets 1.
	 */
	private final AtomicLong logCounter;
	private String traceId;
	private String transactionId;
	private String spanId;
	private String logMessage;
	private String logContextName;
	/**
	 * Defaults to the time the builder was created, not the time build runs.
	 */
	private long logTimestamp = System.currentTimeMillis();
	private String logLevel;
	/**
	 * Stays -1 unless withLogLevelCode is called.
	 */
	private int logLevelCode = -1;
	/**
	 * Boxed so that null can mean unset; build then draws the next counter value instead.
	 */
	private Long logOrder = null;
	private Map<String, Object> tags;
	private Throwable error;

	public StandardLogBuilder() {
		this.logCounter = new AtomicLong();
	}

	public StandardLogBuilder(AtomicLong logCounter) {
		this.logCounter = logCounter;
	}

	@Override
	public LogBuilder withTraceId(String traceId) {
		this.traceId = traceId;
		return this;
	}

	@Override
	public LogBuilder withTransactionId(String transactionId) {
		this.transactionId = transactionId;
		return this;
	}

	@Override
	public LogBuilder withSpanId(String spanId) {
		this.spanId = spanId;
		return this;
	}

	@Override
	public LogBuilder withLogMessage(String logMessage) {
		this.logMessage = logMessage;
		return this;
	}

	@Override
	public LogBuilder withLogContextName(String logContextName) {
		this.logContextName = logContextName;
		return this;
	}

	@Override
	public LogBuilder withLogTimestamp(long logTimestamp) {
		this.logTimestamp = logTimestamp;
		return this;
	}

	@Override
	public LogBuilder withLogLevel(String logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	@Override
	public LogBuilder withLogLevelCode(int logLevelCode) {
		this.logLevelCode = logLevelCode;
		return this;
	}

	@Override
	public LogBuilder withLogOrder(long logOrder) {
		this.logOrder = logOrder;
		return this;
	}

	@Override
	public LogBuilder withTag(String key, Object value) {
		// The map is created on the first tag, so build skips setTags when no tag was ever given.
		if (this.tags == null) {
			this.tags = new HashMap<>();
		}
		this.tags.put(key, value);
		return this;
	}

	@Override
	public LogBuilder withErrorTag(Throwable error) {
		// Only stored here; the error tags are written by tagError at build time, after the plain
		// tags are set.
		this.error = error;
		return this;
	}

	@Override
	public LogBuilder withTags(Map<String, Object> tags) {
		if (this.tags == null) {
			this.tags = new HashMap<>();
		}
		this.tags.putAll(tags);
		return this;
	}

	@Override
	public Log build() {
		// An application info set on the builder wins; otherwise the global one from
		// MonitoringSupport is used.
		ApplicationInfo appInfo = applicationInfo != null ? applicationInfo : MonitoringSupport.getApplicationInfo();
		StandardLog log = new StandardLog(id, appInfo);

		log.setTraceId(traceId);
		log.setTransactionId(transactionId);
		log.setSpanId(spanId);
		log.setLogMessage(logMessage);
		log.setLogContextName(logContextName);
		log.setLogTimestamp(logTimestamp);
		log.setLogLevel(logLevel);
		log.setLogLevelCode(logLevelCode);
		// The counter is advanced only when no order was set, so explicit orders do not use up
		// numbers; a fresh counter yields 1, then 2.
		log.setLogOrder(logOrder != null ? logOrder : logCounter.incrementAndGet());

		if (tags != null) {
			log.setTags(tags);
		}
		if (error != null) {
			log.tagError(error);
		}

		return log;
	}
}
