/*
 * Takes one snapshot of JVM memory on each call: heap and non-heap usage from the memory bean,
 * then the usage of every memory pool by its name, and finally calls buildMetrics on the collected
 * metric before returning it.
 */
package com.melravo.trace.metric.provider.impl.memory;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.metric.model.Metric;
import com.melravo.trace.metric.provider.MetricProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.util.UUID;

/**
 * Provides the {@link MemoryMetric} of the JVM: heap, non-heap and each memory pool.
 */
public class MemoryMetricProvider implements MetricProvider {

  @Override
  public Metric getMetric() {
    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    MemoryMetric metric = new MemoryMetric(UUID.randomUUID().toString(), MonitoringSupport.getApplicationInfo())
        .setHeapMemoryUsage(memoryBean.getHeapMemoryUsage())
        .setNonHeapMemoryUsage(memoryBean.getNonHeapMemoryUsage());
    for (MemoryPoolMXBean poolBean : ManagementFactory.getMemoryPoolMXBeans()) {
      // For a pool that is no longer valid, getUsage returns null, and that null is passed on as
      // is.
      metric.addPoolMemoryUsage(poolBean.getName(), poolBean.getUsage());
    }
    // Runs only once every usage has been set, at the end of the snapshot.
    metric.buildMetrics();
    return metric;
  }
}
