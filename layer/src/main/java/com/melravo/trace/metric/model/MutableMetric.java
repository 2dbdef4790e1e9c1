package com.melravo.trace.metric.model;

import com.melravo.trace.common.model.MutableApplicationAwareMonitoringData;

/**
 * A metric that can still be changed after it is built.
 */
public interface MutableMetric extends Metric, MutableApplicationAwareMonitoringData {

	/**
	 * MetricSupport sets this together with the transaction and span id, all taken from the same
	 * active span.
	 */
	void setTraceId(String traceId);

	void setTransactionId(String transactionId);

	void setSpanId(String spanId);

	void setMetricName(String metricName);

	void setMetricTimestamp(long metricTimestamp);

	/**
	 * Sets the value of a metric.
	 *
	 * @param metricName  the name of the metric
	 * @param metricValue the value of the metric
	 */
	void setMetric(String metricName, Object metricValue);
}
