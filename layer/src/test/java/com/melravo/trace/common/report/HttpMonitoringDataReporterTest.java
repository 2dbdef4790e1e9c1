/*
 * Checks the HTTP reporter against a local collector stub. A single item must arrive as one
 * wrapped JSON object, and a collection must arrive as one JSON array. Reporting to a collector
 * that has already been closed must throw MonitoringDataReportException. Each test opens its own
 * collector, and try-with-resources closes it.
 */
package com.melravo.trace.common.report;

import com.melravo.trace.common.TestMonitoringData;
import com.melravo.trace.common.report.impl.HttpMonitoringDataReporter;
import com.melravo.trace.stubs.MonitoringCollector;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpMonitoringDataReporterTest {

    @Test
    public void postsWrappedDataOneByOneAndInBatches() throws Exception {
        try (MonitoringCollector collector = new MonitoringCollector(0)) {
            HttpMonitoringDataReporter<TestMonitoringData> reporter =
                    new HttpMonitoringDataReporter<>(collector.baseUrl(), "monitoring-data");

            reporter.report(new TestMonitoringData("Span", "s1"));
            // next blocks until the collector has the next request, and the test then reads that
            // request's path, authorization header and body.
            MonitoringCollector.Received single = collector.next(5000);
            assertEquals("/monitoring-data", single.path);
            // Only the "ApiKey " prefix of the header is checked, so any key value passes.
            assertTrue(single.authorization.startsWith("ApiKey "));
            JSONObject wrapped = new JSONObject(single.body);
            assertEquals("Span", wrapped.getString("type"));
            assertEquals("s1", wrapped.getJSONObject("data").getString("name"));

            reporter.report(Arrays.asList(new TestMonitoringData("Span", "s2"), new TestMonitoringData("Log", "l1")));
            // The two-item list arrives as a single request whose body is an array of two wrapped
            // items. Index 1 is the Log item, so the list order is kept.
            JSONArray batch = new JSONArray(collector.next(5000).body);
            assertEquals(2, batch.length());
            assertEquals("Log", batch.getJSONObject(1).getString("type"));
        }
    }

    @Test
    public void failsWhenTheCollectorIsNotThere() throws Exception {
        String baseUrl;
        // The collector is closed when this block ends, so by the time of the report its URL has
        // nothing behind it.
        try (MonitoringCollector collector = new MonitoringCollector(0)) {
            baseUrl = collector.baseUrl();
        }
        try {
            new HttpMonitoringDataReporter<TestMonitoringData>(baseUrl, "monitoring-data")
                    .report(new TestMonitoringData("Span", "s1"));
            // Reaching this line means no exception was thrown. Only MonitoringDataReportException
            // is caught as the passing outcome, so any other exception still fails the test.
            fail("The report should fail");
        } catch (MonitoringDataReportException expected) {
        }
    }
}
