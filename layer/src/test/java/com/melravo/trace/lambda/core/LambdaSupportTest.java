/*
 * Checks LambdaSupport's startup. Environment variables become properties under their names with
 * and without the lambda segment. initialize releases threads blocked in waitUntilInitialized and
 * supplies the API key that a handler's report then carries. The collector runs for the whole
 * class, and the report base URL property points at it.
 */
package com.melravo.trace.lambda.core;

import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.lambda.core.handler.FooLambdaRequestHandler;
import com.melravo.trace.stubs.MonitoringCollector;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LambdaSupportTest {

    private static MonitoringCollector collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = new MonitoringCollector(0);
        System.setProperty("melravo.lambda.report.rest.baseurl", collector.baseUrl());
    }

    @AfterClass
    public static void stopCollector() {
        collector.close();
    }

    @Test
    public void environmentVariablesBecomePropertiesWithTheirLambdaAliases() {
        // X_MELRAVO_LAMBDA_TEST_SETTING is set for the tests by the build
        LambdaSupport.initializeProperties();
        // The variable's name maps to melravo.lambda.test.setting, and its alias without the
        // lambda segment resolves to the same value.
        assertEquals("from-env", PropertyUtils.getStringProperty("melravo.lambda.test.setting"));
        assertEquals("from-env", PropertyUtils.getStringProperty("melravo.test.setting"));
        assertTrue(PropertyUtils.getBooleanProperty("melravo.lambda.report.rest.composite.enable"));
    }

    @Test
    public void initializeReleasesWaitersAndItsApiKeyIsUsedToReport() throws Exception {
        Thread waiter = new Thread(LambdaSupport::waitUntilInitialized);
        waiter.setDaemon(true);
        waiter.start();
        // Polls until the waiter is blocked in WAITING, or has already returned. This way
        // initialize usually runs while the waiter waits, which exercises the release path.
        while (waiter.getState() != Thread.State.WAITING && waiter.getState() != Thread.State.TERMINATED) {
            Thread.sleep(10);
        }
        Thread initializer = new Thread(() -> LambdaSupport.initialize("given-key"));
        initializer.setDaemon(true);
        initializer.start();
        initializer.join(10000);
        waiter.join(10000);
        // Both threads must have ended within their 10-second joins.
        assertFalse(initializer.isAlive() || waiter.isAlive());

        new FooLambdaRequestHandler().handleRequest(new FooLambdaRequestHandler.FooRequest().setId("1"),
                new TestContext("foo"));

        MonitoringCollector.Received received = collector.next(10000);
        // The key passed to initialize appears both in the Authorization header, as "ApiKey " plus
        // the key, and in the body's apiKey field.
        assertEquals("ApiKey given-key", received.authorization);
        assertEquals("given-key", new JSONObject(received.body).getString("apiKey"));
    }
}
