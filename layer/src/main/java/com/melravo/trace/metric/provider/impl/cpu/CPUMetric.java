package com.melravo.trace.metric.provider.impl.cpu;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.metric.model.impl.StandardMetric;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * CPU metric is consist of CPU related metrics:
 * <br/>
 * available processors, system load average, process CPU time, system CPU load and process CPU load.
 */
public class CPUMetric extends StandardMetric {
  /**
   * Value given to setMetricName by both constructors, so every CPU snapshot carries the same
   * metric name.
   */
  public static final String METRIC_NAME = "CPUMetric";

  /**
   * Each field below is mirrored into the inherited metric map by its setter, so the getters are
   * excluded from JSON to avoid reporting a value twice.
   */
  private int availableProcessors;
  private double systemLoadAverage;
  private long processCpuTime;

  private double systemCpuLoad;
  private double processCpuLoad;

  /**
   * Stamps the snapshot with the wall-clock time at construction; use the other constructor when
   * the sample was taken earlier.
   */
  public CPUMetric(String snapshotId, ApplicationInfo applicationInfo) {
    super(snapshotId, applicationInfo);
    setMetricName(METRIC_NAME);
    setMetricTimestamp(System.currentTimeMillis());
  }

  /**
   * Lets the caller supply the sample time, so several metrics from one collection pass can share
   * a timestamp.
   */
  public CPUMetric(String snapshotId, ApplicationInfo applicationInfo, long timestamp) {
    super(snapshotId, applicationInfo);
    setMetricName(METRIC_NAME);
    setMetricTimestamp(timestamp);
  }

  /**
   * Returns the number of processors available to the Java virtual machine.
   *
   * @see java.lang.management.OperatingSystemMXBean#getAvailableProcessors
   */
  @JsonIgnore
  public int getAvailableProcessors() {
    return availableProcessors;
  }

  /**
   * Package-private so only the collector in this package fills the metric; returns this so
   * setters can be chained.
   */
  CPUMetric setAvailableProcessors(int availableProcessors) {
    this.availableProcessors = availableProcessors;
    setMetric("sys.availableProcessors", availableProcessors);
    return this;
  }

  /**
   * Returns the system load average for the last minute.
   *
   * @see java.lang.management.OperatingSystemMXBean#getSystemLoadAverage
   */
  @JsonIgnore
  public double getSystemLoadAverage() {
    return systemLoadAverage;
  }

  /**
   * A negative value passes through unchanged, so consumers of "sys.loadAverage" must treat
   * negatives as "not available".
   */
  CPUMetric setSystemLoadAverage(double systemLoadAverage) {
    this.systemLoadAverage = systemLoadAverage;
    setMetric("sys.loadAverage", systemLoadAverage);
    return this;
  }

  /**
   * Returns the CPU time used by the process on which the Java virtual machine is running in nanoseconds. The returned
   * value is of nanoseconds precision but not necessarily nanoseconds accuracy.
   *
   * @see #getProcessCpuLoad()
   */
  @JsonIgnore
  public long getProcessCpuTime() {
    return processCpuTime;
  }

  /**
   * Stored as nanoseconds under "app.cpuTime"; no unit conversion is applied.
   */
  CPUMetric setProcessCpuTime(long processCpuTime) {
    this.processCpuTime = processCpuTime;
    setMetric("app.cpuTime", processCpuTime);
    return this;
  }

  /**
   * Returns the "recent cpu usage" for the whole system. This value is a double in the [0.0,1.0] interval. A value of
   * 0.0 means that all CPUs were idle during the recent period of time observed, while a value of 1.0 means that all
   * CPUs were actively running 100% of the time during the recent period being observed. All values betweeen 0.0 and
   * 1.0 are possible depending of the activities going on in the system. If the system recent cpu usage is not
   * available, the value is negative.
   *
   * @see #getProcessCpuLoad()
   */
  @JsonIgnore
  public double getSystemCpuLoad() {
    return systemCpuLoad;
  }

  /**
   * Keeps the negative "not available" marker as is rather than clamping into [0.0,1.0].
   */
  CPUMetric setSystemCpuLoad(double systemCpuLoad) {
    this.systemCpuLoad = systemCpuLoad;
    setMetric("sys.cpuLoad", systemCpuLoad);
    return this;
  }

  /**
   * Returns the "recent cpu usage" for the Java Virtual Machine process. This value is a double in the [0.0,1.0]
   * interval. A value of 0.0 means that none of the CPUs were running threads from the Java Virtual Machine process
   * during the recent period of time observed, while a value of 1.0 means that all CPUs were actively running threads
   * from the Java Virtual Machine 100% of the time during the recent period being observed. All values between 0.0 and
   * 1.0 are possible depending of the activities going on in the Java Virtual Machine process and the whole system. If
   * the Java Virtual Machine recent CPU usage is not available, the value is negative.
   *
   * @see #getSystemCpuLoad()
   */
  @JsonIgnore
  public double getProcessCpuLoad() {
    return processCpuLoad;
  }

  /**
   * Written under the "app." prefix, while whole-machine values use "sys.".
   */
  CPUMetric setProcessCpuLoad(double processCpuLoad) {
    this.processCpuLoad = processCpuLoad;
    setMetric("app.cpuLoad", processCpuLoad);
    return this;
  }

  @Override
  public String toString() {
    return "CPUMetric{" +
           "availableProcessors=" + availableProcessors +
           ", systemLoadAverage=" + systemLoadAverage +
           ", processCpuTime=" + processCpuTime +
           ", systemCpuLoad=" + systemCpuLoad +
           ", processCpuLoad=" + processCpuLoad +
           '}';
  }

}
