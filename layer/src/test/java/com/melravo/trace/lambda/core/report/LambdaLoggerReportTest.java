/*
 * Turns on log-based reporting through system properties, runs one handler, and checks that the
 * last line the Lambda logger received is a Composite record wrapping an Invocation.
 */
package com.melravo.trace.lambda.core.report;

import com.melravo.trace.lambda.core.TestContext;
import com.melravo.trace.lambda.core.handler.FooLambdaRequestHandler;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LambdaLoggerReportTest {

    /**
     * Set once before the class runs, so the properties are in place before the handler in the
     * test is created.
     */
    @BeforeClass
    public static void reportThroughTheLambdaLogger() {
        System.setProperty("melravo.api.key", "test-key");
        System.setProperty("melravo.lambda.report.cloudwatch.enable", "true");
    }

    @Test
    public void invocationsAreWrittenToTheLambdaLogger() {
        TestContext context = new TestContext("foo");
        new FooLambdaRequestHandler().handleRequest(new FooLambdaRequestHandler.FooRequest().setId("1"), context);

        // Only the last logged line is parsed, because earlier lines may hold other output.
        JSONObject composite = new JSONObject(context.logged.get(context.logged.size() - 1));
        assertEquals("Composite", composite.getString("type"));
        assertEquals("Invocation", composite.getJSONObject("data").getJSONArray("allMonitoringData")
                .getJSONObject(0).getString("type"));
    }
}
