package com.melravo.trace.metric.provider.impl.memory;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.metric.model.impl.StandardMetric;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;

/**
 * JVM Memory metric is consist of JVM internal memory related metrics:
 * <br/>
 * Heap memory usage, Non-Heap memory usage, Memory pool metrics.
 */
public class MemoryMetric extends StandardMetric {
  /**
   * Shared name for all memory snapshots, set by both constructors.
   */
  public static final String METRIC_NAME = "MemoryMetric";

  private MemoryUsage heapMemoryUsage;
  private MemoryUsage nonHeapMemoryUsage;
  /**
   * Starts empty so buildMetrics can iterate it even when no pool was added.
   */
  private Map<String, MemoryUsage> poolMemoryUsages = new HashMap<String, MemoryUsage>();

  public MemoryMetric(String snapshotId, ApplicationInfo applicationInfo) {
    super(snapshotId, applicationInfo);
    setMetricName(METRIC_NAME);
    setMetricTimestamp(System.currentTimeMillis());
  }

  public MemoryMetric(String snapshotId, ApplicationInfo applicationInfo, long timestamp) {
    super(snapshotId, applicationInfo);
    setMetricName(METRIC_NAME);
    setMetricTimestamp(timestamp);
  }

  /**
   * Returns the current memory usage of heap memory. The amount of used memory in the returned MemoryUsage object
   * includes the memory image of all live objects as well as the memory occupied by unreachable objects.
   *
   * @see java.lang.management.MemoryMXBean#getHeapMemoryUsage
   */
  @JsonIgnore
  public MemoryUsage getHeapMemoryUsage() {
    return heapMemoryUsage;
  }

  /**
   * Unlike the CPU setters, this does not touch the metric map; values reach it only through
   * buildMetrics.
   */
  MemoryMetric setHeapMemoryUsage(MemoryUsage heapMemoryUsage) {
    this.heapMemoryUsage = heapMemoryUsage;
    return this;
  }

  @JsonIgnore
  public MemoryUsage getNonHeapMemoryUsage() {
    return nonHeapMemoryUsage;
  }

  MemoryMetric setNonHeapMemoryUsage(MemoryUsage nonHeapMemoryUsage) {
    this.nonHeapMemoryUsage = nonHeapMemoryUsage;
    return this;
  }

  @JsonIgnore
  public Map<String, MemoryUsage> getPoolMemoryUsages() {
    return poolMemoryUsages;
  }

  /**
   * A repeated pool name replaces the earlier usage.
   */
  void addPoolMemoryUsage(String name, MemoryUsage usage) {
    poolMemoryUsages.put(name, usage);
  }

  // Four values (init, committed, used, max) per heap, non-heap and each pool
  void buildMetrics() {
    if (metrics == null) {
      metrics = new HashMap<String, Object>((2 + poolMemoryUsages.size()) * 4);
    }
    // A pool named "Heap" or "Non-Heap" would overwrite these keys because pools share the same
    // key scheme.
    addMemoryUsage(metrics, "Heap", heapMemoryUsage);
    addMemoryUsage(metrics, "Non-Heap", nonHeapMemoryUsage);

    for (Map.Entry<String, MemoryUsage> usage : poolMemoryUsages.entrySet()) {
      String name = usage.getKey();
      MemoryUsage poolUsage = usage.getValue();
      addMemoryUsage(metrics, name, poolUsage);
    }
  }

  /**
   * Produces keys like "Heap.used"; a MemoryUsage max of -1 means undefined and is copied
   * unchanged.
   */
  private void addMemoryUsage(Map<String, Object> metrics, String name, MemoryUsage usage) {
    metrics.put(name + ".init", usage.getInit());
    metrics.put(name + ".committed", usage.getCommitted());
    metrics.put(name + ".used", usage.getUsed());
    metrics.put(name + ".max", usage.getMax());
  }

  @Override
  public String toString() {
    return "MemoryMetric{" +
           "heapMemoryUsage=" + heapMemoryUsage +
           ", nonHeapMemoryUsage=" + nonHeapMemoryUsage +
           ", poolMemoryUsages=" + poolMemoryUsages +
           '}';
  }
}
