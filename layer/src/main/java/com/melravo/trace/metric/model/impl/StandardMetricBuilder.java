/*
 * Builds a StandardMetric from the id and application info gathered by the base builder, falling
 * back to the application info held by MonitoringSupport when none was set.
 */
package com.melravo.trace.metric.model.impl;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import com.melravo.trace.metric.model.Metric;
import com.melravo.trace.metric.model.MetricBuilder;

/**
 * The standard {@link MetricBuilder} implementation.
 */
public class StandardMetricBuilder extends BaseStandardApplicationAwareMonitoringDataBuilder<Metric, MetricBuilder>
		implements MetricBuilder {

	@Override
	public Metric build() {
		// Each call returns a new metric, so one builder can produce several sharing the same id.
		return new StandardMetric(id, applicationInfo != null ? applicationInfo : MonitoringSupport.getApplicationInfo());
	}
}
