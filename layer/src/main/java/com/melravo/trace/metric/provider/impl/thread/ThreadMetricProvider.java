/*
 * Builds a new thread metric on each call from the JVM thread bean (live, daemon and peak thread
 * counts and the total started since JVM start) under a random UUID id and the current application
 * info.
 */
package com.melravo.trace.metric.provider.impl.thread;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.metric.model.Metric;
import com.melravo.trace.metric.provider.MetricProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.UUID;

/**
 * Provides the {@link ThreadMetric} of the JVM.
 */
public class ThreadMetricProvider implements MetricProvider {

  @Override
  public Metric getMetric() {
    ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    ThreadMetric metric = new ThreadMetric(UUID.randomUUID().toString(), MonitoringSupport.getApplicationInfo());
    metric.setThreadCount(threadBean.getThreadCount());
    metric.setDaemonThreadCount(threadBean.getDaemonThreadCount());
    // The peak is counted from JVM start or from the last reset of the peak, not from this call.
    metric.setPeakThreadCount(threadBean.getPeakThreadCount());
    metric.setTotalStartedThreadCount(threadBean.getTotalStartedThreadCount());
    return metric;
  }
}
