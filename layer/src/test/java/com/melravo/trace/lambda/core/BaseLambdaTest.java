package com.melravo.trace.lambda.core;

import com.melravo.trace.stubs.MonitoringCollector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Base of the Lambda tests: the handlers report their invocations to the collector stand-in, with an API key.
 * Each test class runs in a JVM of its own, so the settings are read when the Lambda support loads.
 */
public abstract class BaseLambdaTest {

    protected static MonitoringCollector collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = new MonitoringCollector(0);
        System.setProperty("melravo.api.key", "test-key");
        System.setProperty("melravo.lambda.report.rest.baseurl", collector.baseUrl());
    }

    @AfterClass
    public static void stopCollector() {
        collector.close();
    }

    /**
     * Waits for the next composite that the collector receives and takes the invocation out of it.
     */
    protected static JSONObject nextReportedInvocation() throws InterruptedException {
        MonitoringCollector.Received received = collector.next(10000);
        assertNotNull("No monitoring data reached the collector", received);
        assertEquals("/composite-monitoring-data", received.path);
        JSONObject composite = new JSONObject(received.body);
        JSONArray items = composite.getJSONObject("data").getJSONArray("allMonitoringData");
        for (int i = 0; i < items.length(); i++) {
            if ("Invocation".equals(items.getJSONObject(i).getString("type"))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("No invocation in " + received.body);
    }
}
