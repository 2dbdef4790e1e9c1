package com.melravo.trace.metric.provider.impl.cpu;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.metric.model.Metric;
import com.melravo.trace.metric.provider.MetricProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.UUID;

/**
 * Provides the {@link CPUMetric} of the JVM. The CPU times and loads come from the JVM's own operating system bean,
 * where it has them.
 */
public class CPUMetricProvider implements MetricProvider {

  @Override
  public Metric getMetric() {
    OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    CPUMetric metric = new CPUMetric(UUID.randomUUID().toString(), MonitoringSupport.getApplicationInfo())
        .setAvailableProcessors(osBean.getAvailableProcessors())
        .setSystemLoadAverage(osBean.getSystemLoadAverage());
    // Process CPU time and the CPU loads exist only on the com.sun.management bean. On other JVMs
    // those fields stay unset, while processors and load average are always filled.
    if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
      com.sun.management.OperatingSystemMXBean jvmOsBean = (com.sun.management.OperatingSystemMXBean) osBean;
      metric.setProcessCpuTime(jvmOsBean.getProcessCpuTime())
          .setSystemCpuLoad(jvmOsBean.getSystemCpuLoad())
          .setProcessCpuLoad(jvmOsBean.getProcessCpuLoad());
    }
    return metric;
  }
}
