package com.melravo.trace.metric.provider;

import com.melravo.trace.metric.model.Metric;

/**
 * Provides a metric measured when asked.
 */
public interface MetricProvider {

	/**
	 * @return a new measurement, or null if there is none
	 */
	Metric getMetric();
}
