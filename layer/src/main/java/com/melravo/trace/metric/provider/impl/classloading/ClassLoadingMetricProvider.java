/*
 * Reads the JVM's class-loading bean on each call and returns a fresh class-loading metric under a
 * random UUID id and the current application info.
 */
package com.melravo.trace.metric.provider.impl.classloading;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.metric.model.Metric;
import com.melravo.trace.metric.provider.MetricProvider;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.UUID;

/**
 * Provides the {@link ClassLoadingMetric} of the JVM.
 */
public class ClassLoadingMetricProvider implements MetricProvider {

	@Override
	public Metric getMetric() {
		ClassLoadingMXBean classLoadingBean = ManagementFactory.getClassLoadingMXBean();
		// The loaded count is the number of classes loaded right now, while the total loaded and
		// unloaded counts are cumulative since the JVM started.
		return new ClassLoadingMetric(UUID.randomUUID().toString(), MonitoringSupport.getApplicationInfo())
				.setLoadedClassCount(classLoadingBean.getLoadedClassCount())
				.setTotalLoadedClassCount(classLoadingBean.getTotalLoadedClassCount())
				.setTotalUnloadedClassCount(classLoadingBean.getUnloadedClassCount());
	}
}
