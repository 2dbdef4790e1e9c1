package com.melravo.trace.metric.model;

import com.melravo.trace.common.model.ApplicationAwareMonitoringData;

import java.util.Map;

/**
 * The base interface of all metric models.
 */
public interface Metric extends ApplicationAwareMonitoringData {
	/**
	 * Constant type discriminator shared by every metric; each metric kind is distinguished by
	 * getMetricName instead.
	 */
	@Override
	default String getType() {
		return "Metric";
	}

	/**
	 * The trace-id of the trace that was active at the time of the metric
	 * measurement.
	 * 
	 * @return The trace-id. <code>null</code> if the metric is not associated with
	 *         a trace.
	 */
	String getTraceId();

	/**
	 * The transaction-id of the trace that was active at the time of the metric
	 * measurement.
	 * 
	 * @return The transaction-id. <code>null</code> if the metric is not associated
	 *         with a trace.
	 */
	String getTransactionId();

	/**
	 * The span-id of the span that was active at the time of the metric
	 * measurement.
	 * 
	 * @return The span-id. <code>null</code> if the metric is not associated with
	 *         a span.
	 */
	String getSpanId();

	/**
	 * The metric name of the metric measurement.
	 * 
	 * @return The metric name.
	 */
	String getMetricName();

	/**
	 * The timestamp of the metric measurement as milliseconds since midnight,
	 * January 1, 1970 UTC.
	 * 
	 * @return The metric timestamp.
	 */
	long getMetricTimestamp();

	/**
	 * Obtains the value of a certain metric.
	 * 
	 * @param metricName The name of the metric.
	 * @return The metric value for the given name.
	 */
	<M> M getMetric(String metricName);

	/**
	 * Obtains all metrics.
	 * 
	 * @return The metrics.
	 */
	Map<String, Object> getMetrics();

	/**
	 * Obtains the current value of a certain tag.
	 * 
	 * @param tagKey The key of the tag.
	 * @return The tag for the given key.
	 */
	<T> T getTag(String tagKey);

	/**
	 * Obtains the active set of tags for a metric.
	 * 
	 * @return The active tags of a metric.
	 */
	Map<String, Object> getTags();
}
