/*
 * Exercises the reporter decorators against RecordingReporter, which records every item it
 * accepts, each batch size, and can throw on demand. The tests cover console output, composite
 * fan-out with and without stop-on-failure, and swapping the delegate. They also cover buffered
 * and polling batching, completion of futures from the non-blocking reporter, and routing by type
 * with merged failures. The three sample items are fields, and each one is named by its type and a
 * short id.
 */
package com.melravo.trace.common.report;

import com.melravo.trace.common.TestMonitoringData;
import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.impl.BufferedMonitoringDataReporter;
import com.melravo.trace.common.report.impl.CompositeMonitoringDataReporter;
import com.melravo.trace.common.report.impl.ConsoleMonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.report.impl.NonBlockingMonitoringDataReporter;
import com.melravo.trace.common.report.impl.PollingMonitoringDataReporter;
import com.melravo.trace.common.report.impl.TypeAwareMonitoringDataReporter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MonitoringDataReportersTest {

    private final TestMonitoringData span1 = new TestMonitoringData("Span", "s1");
    private final TestMonitoringData span2 = new TestMonitoringData("Span", "s2");
    private final TestMonitoringData log1 = new TestMonitoringData("Log", "l1");

    @Test
    public void consoleReporterPrintsWrappedData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is swapped for an in-memory stream so the printed text can be checked.
        // The finally block restores it, so a failing report does not leave later tests writing
        // into this buffer.
        System.setOut(new PrintStream(out, true));
        try {
            new ConsoleMonitoringDataReporter<MonitoringData>().report(span1);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString();
        // The expected output starts with the type and class fields of the wrapper. The data field
        // is expected with spaces around the colon, which is a different layout from the wrapper
        // itself.
        assertTrue(printed, printed.startsWith("{\"type\":\"Span\",\"class\":\"" + TestMonitoringData.class.getName()));
        assertTrue(printed, printed.contains("\"name\" : \"s1\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void compositeReporterGoesOnOrStopsAfterAFailure() {
        RecordingReporter failing = new RecordingReporter("down");
        RecordingReporter working = new RecordingReporter();
        try {
            // Without the stop flag, every reporter runs: working still records span1, and the
            // failure is thrown afterwards with one suppressed exception.
            new CompositeMonitoringDataReporter<>(failing, working).report(span1);
            fail("The failure should be thrown after every reporter ran");
        } catch (MonitoringDataReportException e) {
            assertEquals(1, e.getSuppressed().length);
        }
        assertEquals(Arrays.asList(span1), working.reported);

        try {
            // With true in front, the first failure stops the loop, so working never receives
            // span2. The thrown message is the failing reporter's "down".
            new CompositeMonitoringDataReporter<>(true, failing, working).report(span2);
            fail("The failure should stop the reporting");
        } catch (MonitoringDataReportException e) {
            assertEquals("down", e.getMessage());
        }
        assertEquals(Arrays.asList(span1), working.reported);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void compositeReporterFlushesAndClosesItsReporters() {
        RecordingReporter recording = new RecordingReporter();
        // With a buffer of 10, two items never fill it, so anything that reaches recording here
        // got there through the composite passing flush and close on to the buffered reporter.
        CompositeMonitoringDataReporter<MonitoringData> composite =
                new CompositeMonitoringDataReporter<>(new BufferedMonitoringDataReporter<>(recording, 10, 60000));
        composite.report(span1);
        composite.flush();
        assertEquals(Arrays.asList(span1), recording.reported);

        composite.report(span2);
        composite.close();
        assertEquals(Arrays.asList(span1, span2), recording.reported);
    }

    @Test
    public void delegatedReporterForwardsToTheCurrentDelegate() {
        // With a null delegate, report does nothing and does not throw, and unwrap finds nothing
        // to return.
        DelegatedMonitoringDataReporter<MonitoringData> delegated = new DelegatedMonitoringDataReporter<>(null);
        delegated.report(span1);
        assertNull(delegated.unwrap(RecordingReporter.class));

        RecordingReporter recording = new RecordingReporter();
        delegated.setDelegatedMonitoringDataReporter(recording);
        delegated.report(Arrays.asList(span1, span2));

        assertEquals(Arrays.asList(span1, span2), recording.reported);
        // The batch reaches the delegate as one call of size 2, not as two single reports.
        assertEquals(Arrays.asList(2), recording.batchSizes);
        assertSame(recording, delegated.unwrap(RecordingReporter.class));
    }

    @Test
    public void bufferedReporterFlushesWhenFullAndOnClose() {
        RecordingReporter recording = new RecordingReporter();
        // Capacity 2: the first report stays in the buffer, and the second fills it, sending both
        // items in one flush.
        BufferedMonitoringDataReporter<MonitoringData> buffered =
                new BufferedMonitoringDataReporter<>(recording, 2, 60000);
        buffered.report(span1);
        assertEquals(1, buffered.getCurrentBufferSize());
        assertTrue(recording.reported.isEmpty());

        buffered.report(span2);
        assertEquals(Arrays.asList(span1, span2), recording.reported);

        buffered.report(log1);
        // close flushes log1. The span1 reported after close is not forwarded, as the final list
        // shows.
        buffered.close();
        buffered.report(span1);
        assertEquals(Arrays.asList(span1, span2, log1), recording.reported);
    }

    @Test
    public void pollingReporterReportsInBatches() throws InterruptedException {
        RecordingReporter recording = new RecordingReporter();
        PollingMonitoringDataReporter<MonitoringData> polling =
                new PollingMonitoringDataReporter<>(recording, 10, 1, 2);
        polling.report(span1);
        polling.report(span2);
        // Items are handed on from another thread, so the test waits until two have arrived before
        // closing. The check at the end confirms that no batch had more than 2 items, which is the
        // last constructor argument.
        recording.awaitReported(2);
        polling.close();

        assertEquals(Arrays.asList(span1, span2), recording.reported);
        assertTrue(recording.batchSizes.stream().allMatch(size -> size <= 2));
    }

    @Test
    public void nonBlockingReporterCompletesTheFutureWithTheOutcome() throws Exception {
        RecordingReporter recording = new RecordingReporter();
        // get waits until the delegate has run, so the recorded list can be checked right away.
        new NonBlockingMonitoringDataReporter<>(recording, 10, 1, 1).reportAsync(span1).get();
        assertEquals(Arrays.asList(span1), recording.reported);

        try {
            // A failing delegate completes the future exceptionally. get wraps that failure in
            // ExecutionException, with the delegate's exception as its cause.
            new NonBlockingMonitoringDataReporter<>(new RecordingReporter("down"), 10, 1, 1).reportAsync(span1).get();
            fail("The failure should complete the future");
        } catch (ExecutionException e) {
            assertEquals("down", e.getCause().getMessage());
        }
    }

    @Test
    public void typeAwareReporterRoutesEachTypeToItsReporter() {
        RecordingReporter spans = new RecordingReporter();
        RecordingReporter logs = new RecordingReporter();
        // The map is keyed by the type string that each item carries.
        Map<String, MonitoringDataReporter> reporters = new HashMap<>();
        reporters.put("Span", spans);
        reporters.put("Log", logs);
        TypeAwareMonitoringDataReporter typeAware = new TypeAwareMonitoringDataReporter(reporters);

        // Metric has no reporter in the map. The assertions expect it to be dropped without an
        // error, and the order within each type to be kept: span1 before span2.
        List<MonitoringData> batch = Arrays.asList(span1, log1, span2, new TestMonitoringData("Metric", "m1"));
        typeAware.report(batch);

        assertEquals(Arrays.asList(span1, span2), spans.reported);
        assertEquals(Arrays.asList(log1), logs.reported);
    }

    @Test
    public void typeAwareReporterMergesTheFailuresOfABatch() {
        Map<String, MonitoringDataReporter> reporters = new HashMap<>();
        reporters.put("Span", new RecordingReporter("spans down"));
        reporters.put("Log", new RecordingReporter("logs down"));
        try {
            new TypeAwareMonitoringDataReporter(reporters).report(Arrays.asList(span1, log1));
            fail("The failures should be thrown");
        } catch (MonitoringDataReportException e) {
            // Both reporters fail, and the assertion expects both failures to be gathered into one
            // thrown exception as two suppressed entries, rather than stopping at the first.
            assertEquals(2, e.getSuppressed().length);
        }
    }
}
