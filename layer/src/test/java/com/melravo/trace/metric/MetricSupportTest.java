/*
 * Exercises MetricSupport in two ways. Metric providers found on the classpath are asked once to
 * report into a given reporter. Periodic providers keep reporting to the reporter set in
 * MetricSupport until they are deregistered. The recording reporter collects every reported Metric
 * so the tests can count and inspect them, and awaitReported blocks the test until enough reports
 * have come from the periodic runs.
 */
package com.melravo.trace.metric;

import com.melravo.trace.common.report.RecordingReporter;
import com.melravo.trace.metric.model.Metric;
import com.melravo.trace.metric.provider.MetricProvider;
import com.melravo.trace.metric.provider.impl.thread.ThreadMetricProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MetricSupportTest {

    private final RecordingReporter reported = new RecordingReporter();

    @Test
    public void providersFromTheClasspathReportTheJvmMetrics() {
        MetricSupport.registerMetricProvidersFromClasspath();
        MetricSupport.reportProvidedMetrics(reported);

        Set<String> metricNames = new HashSet<>();
        for (Object reportedMetric : reported.reported) {
            Metric metric = (Metric) reportedMetric;
            metricNames.add(metric.getMetricName());
            assertEquals("Metric", metric.getType());
            assertTrue(metric.getMetricName(), !metric.getMetrics().isEmpty());
        }
        // Exactly one metric per provider is expected, one each for CPU, memory, threads and class
        // loading.
        assertEquals(4, reported.reported.size());
        assertEquals(new HashSet<>(java.util.Arrays.asList("CPUMetric", "MemoryMetric", "ThreadMetric",
                "ClassLoadingMetric")), metricNames);
        Metric memory = (Metric) reported.reported.stream()
                .filter(metric -> "MemoryMetric".equals(((Metric) metric).getMetricName())).findFirst().get();
        assertTrue((long) memory.getMetric("Heap.used") > 0);
    }

    @Test
    public void periodicProvidersReportUntilDeregistered() throws InterruptedException {
        MetricSupport.setMetricReporter(reported);
        ThreadMetricProvider provider = new ThreadMetricProvider();
        MetricSupport.registerPeriodicMetricProvider(provider, 20);
        reported.awaitReported(3);
        // Once the provider is deregistered, no further run may report, so the count taken here
        // must still hold after the 100 ms sleep.
        MetricSupport.deregisterPeriodicMetricProvider(provider);
        int count = reported.reported.size();
        assertTrue(count >= 3);
        Thread.sleep(100);
        assertEquals(count, reported.reported.size());
        assertTrue((int) ((Metric) reported.reported.get(0)).getMetric("threadCount") > 0);
    }

    @Test
    public void periodicProviderReportsAgainAfterAFailedRun() throws InterruptedException {
        MetricSupport.setMetricReporter(reported);
        ThreadMetricProvider threads = new ThreadMetricProvider();
        AtomicBoolean failed = new AtomicBoolean();
        // Throws on its first call only and then delegates to a thread provider, so any report
        // must come from a run after the failing one.
        MetricProvider provider = () -> {
            if (!failed.getAndSet(true)) {
                throw new IllegalStateException("once");
            }
            return threads.getMetric();
        };
        MetricSupport.registerPeriodicMetricProvider(provider, 20);
        reported.awaitReported(1);
        MetricSupport.deregisterPeriodicMetricProvider(provider);
        // Reaching this point with reports shows that the failing run did not stop the periodic
        // schedule.
        assertFalse(reported.reported.isEmpty());
    }
}
