/*
 * Test double that stores every item it gets in a synchronized list, or throws with a fixed
 * message when it was built with one. A batch is logged by size and then handed to the interface's
 * default batch method, which in the tests ends up in the single-item report.
 */
package com.melravo.trace.common.report;

import com.melravo.trace.common.model.MonitoringData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Reporter that keeps what it is given, or fails when asked to, for the tests.
 */
public class RecordingReporter implements MonitoringDataReporter<MonitoringData> {

    /**
     * The lists are synchronized because the polling and non-blocking reporters call in from
     * worker threads while the test thread reads them.
     */
    public final List<Object> reported = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> batchSizes = Collections.synchronizedList(new ArrayList<>());
    /**
     * null means record normally. Any other value is used as the message of the thrown
     * MonitoringDataReportException.
     */
    private final String failure;

    public RecordingReporter() {
        this(null);
    }

    public RecordingReporter(String failure) {
        this.failure = failure;
    }

    @Override
    public void report(MonitoringData monitoringData) {
        if (failure != null) {
            throw new MonitoringDataReportException(failure);
        }
        reported.add(monitoringData);
    }

    @Override
    public void report(Collection<MonitoringData> monitoringDataCollection) {
        batchSizes.add(monitoringDataCollection.size());
        MonitoringDataReporter.super.report(monitoringDataCollection);
    }

    public void awaitReported(int count) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, which is about five seconds. It returns quietly on
        // timeout and leaves the caller's assertions to detect a shortfall.
        for (int i = 0; i < 500 && reported.size() < count; i++) {
            Thread.sleep(10);
        }
    }
}
