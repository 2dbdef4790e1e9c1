/*
 * Holds one metric record: trace, transaction and span ids, a name and timestamp, a map of named
 * values and a tag map, over the id and application info of the base class. The value map stays
 * null until setMetric is first called, so getMetric guards against null while getMetrics can
 * return null. Both maps are plain HashMaps handed out as live references.
 */
package com.melravo.trace.metric.model.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringData;
import com.melravo.trace.metric.model.MutableMetric;

import java.util.HashMap;
import java.util.Map;

/**
 * The standard {@link MutableMetric} implementation. The metric values are kept in {@link #metrics}, created on the
 * first value.
 */
public class StandardMetric extends BaseStandardApplicationAwareMonitoringData implements MutableMetric {

	private String traceId;
	private String transactionId;
	private String spanId;
	private String metricName;
	private long metricTimestamp;
	/**
	 * Protected so subclasses can fill it themselves; code reading it directly must allow for
	 * null.
	 */
	protected Map<String, Object> metrics;
	private final Map<String, Object> tags = new HashMap<>();

	public StandardMetric(String id, ApplicationInfo applicationInfo) {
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
	public String getMetricName() {
		return metricName;
	}

	@Override
	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	@Override
	public long getMetricTimestamp() {
		return metricTimestamp;
	}

	@Override
	public void setMetricTimestamp(long metricTimestamp) {
		this.metricTimestamp = metricTimestamp;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <M> M getMetric(String metricName) {
		// Before any value is stored, every name gives null.
		return metrics != null ? (M) metrics.get(metricName) : null;
	}

	@Override
	public Map<String, Object> getMetrics() {
		return metrics;
	}

	@Override
	public void setMetric(String metricName, Object metricValue) {
		if (metrics == null) {
			// Created lazily on the first value; a later put with the same name overwrites the
			// earlier value.
			metrics = new HashMap<>();
		}
		metrics.put(metricName, metricValue);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getTag(String tagKey) {
		return (T) tags.get(tagKey);
	}

	@Override
	public Map<String, Object> getTags() {
		// This class defines no tag setter, and the map returned is the live one.
		return tags;
	}
}
