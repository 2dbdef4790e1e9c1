package com.melravo.trace.metric.model;

import com.melravo.trace.common.model.ApplicationAwareMonitoringDataBuilder;

/**
 * Builder of metrics.
 */
public interface MetricBuilder extends ApplicationAwareMonitoringDataBuilder<Metric, MetricBuilder> {
}
