package com.melravo.trace.metric.provider.impl.thread;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.metric.model.impl.StandardMetric;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ThreadMetric extends StandardMetric {
  /**
   * Shared name for all thread snapshots, set by both constructors.
   */
  public static final String METRIC_NAME = "ThreadMetric";
  
  // Thread metrics
  private int threadCount;
  private int daemonThreadCount;
  private int peakThreadCount;
  private long totalStartedThreadCount;


  /**
   * Timestamps the snapshot with the current wall-clock time.
   */
  public ThreadMetric(String snapshotId, ApplicationInfo applicationInfo) {
    super(snapshotId, applicationInfo);
    setMetricName(METRIC_NAME);
    setMetricTimestamp(System.currentTimeMillis());
  }

  /**
   * Takes an explicit sample time, letting one collection pass share a timestamp across metrics.
   */
  public ThreadMetric(String snapshotId, ApplicationInfo applicationInfo, long timestamp) {
    super(snapshotId, applicationInfo);
    setMetricName(METRIC_NAME);
    setMetricTimestamp(timestamp);
  }

  /**
   * Returns the current number of live threads including both daemon and non-daemon threads.
   *
   * @see java.lang.management.ThreadMXBean#getThreadCount
   */
  @JsonIgnore
  public int getThreadCount() {
    return threadCount;
  }

  /**
   * Returns void, unlike the CPU setters, so these calls cannot be chained.
   */
  void setThreadCount(int threadCount) {
    this.threadCount = threadCount;
    setMetric("threadCount", threadCount);
  }

  /**
   * Returns the current number of live daemon threads.
   *
   * @see java.lang.management.ThreadMXBean#getDaemonThreadCount
   */
  @JsonIgnore
  public int getDaemonThreadCount() {
    return daemonThreadCount;
  }

  void setDaemonThreadCount(int daemonThreadCount) {
    this.daemonThreadCount = daemonThreadCount;
    setMetric("daemonThreadCount", daemonThreadCount);
  }

  /**
   * Returns the peak live thread count since the Java virtual machine started or peak was reset.
   *
   * @see java.lang.management.ThreadMXBean#getPeakThreadCount
   */
  @JsonIgnore
  public int getPeakThreadCount() {
    return peakThreadCount;
  }

  /**
   * Peak count can drop between snapshots if the peak was reset, so it is not guaranteed to be
   * monotonic.
   */
  void setPeakThreadCount(int peakThreadCount) {
    this.peakThreadCount = peakThreadCount;
    setMetric("peakThreadCount", peakThreadCount);
  }

  /**
   * Returns the total number of threads created and also started since the Java virtual machine started.
   *
   * @see java.lang.management.ThreadMXBean#getTotalStartedThreadCount
   */
  @JsonIgnore
  public long getTotalStartedThreadCount() {
    return totalStartedThreadCount;
  }

  /**
   * Kept as long because the started-thread total grows for the life of the JVM.
   */
  void setTotalStartedThreadCount(long totalStartedThreadCount) {
    this.totalStartedThreadCount = totalStartedThreadCount;
    setMetric("totalStartedThreadCount", totalStartedThreadCount);
  }

  @Override
  public String toString() {
    return "ThreadMetric{" +
           "threadCount=" + threadCount +
           ", daemonThreadCount=" + daemonThreadCount +
           ", peakThreadCount=" + peakThreadCount +
           ", totalStartedThreadCount=" + totalStartedThreadCount +
           '}';
  }
}
