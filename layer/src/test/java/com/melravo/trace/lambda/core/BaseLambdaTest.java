package com.melravo.trace.lambda.core;

import com.melravo.trace.stubs.MonitoringCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * Shared by every test of a class, so each test has to drain what earlier ones left.
     */
    protected static MonitoringCollector collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = new MonitoringCollector(0);
        // The settings are read when the Lambda support loads, so they must be set here, before
        // any handler class is touched.
        System.setProperty("melravo.api.key", "test-key");
        // The base URL is taken from the running collector, so whatever address it listens on is
        // the one the handlers report to.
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
        List<JSONObject> invocations = nextReported().get("Invocation");
        assertNotNull("No invocation in the composite", invocations);
        // Only the first invocation of the composite is returned.
        return invocations.get(0);
    }

    /**
     * Waits for the next composite that the collector receives and takes its items out, by type.
     */
    protected static Map<String, List<JSONObject>> nextReported() throws InterruptedException {
        // Waits up to 10 seconds. A null here means nothing arrived in that time.
        MonitoringCollector.Received received = collector.next(10000);
        assertNotNull("No monitoring data reached the collector", received);
        assertEquals("/composite-monitoring-data", received.path);
        // Every composite carries its items in data.allMonitoringData, and each item names its
        // kind in "type".
        JSONArray items = new JSONObject(received.body).getJSONObject("data").getJSONArray("allMonitoringData");
        Map<String, List<JSONObject>> byType = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Items of a type keep their order of arrival.
            byType.computeIfAbsent(item.getString("type"), type -> new ArrayList<>()).add(item);
        }
        return byType;
    }
}
