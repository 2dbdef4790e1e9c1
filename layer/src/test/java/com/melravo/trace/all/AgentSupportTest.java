/*
 * Runs the agent end to end against a stub collector. System properties point reporting at the
 * collector with a batch size of 1 and logging on, then one entry-point span prints a line and
 * sets an invocation tag. The test reads posted bodies until it has seen four data types or a read
 * returns nothing, checking the API key header on each, and that the tag reached the collector.
 */
package com.melravo.trace.all;

import com.melravo.trace.api.invocation.annotations.InvocationAPI;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.log.stream.LogAwareStdoutStream;
import com.melravo.trace.stubs.MonitoringCollector;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AgentSupportTest {

    private static MonitoringCollector collector;

    @BeforeClass
    public static void setUp() throws Exception {
        collector = new MonitoringCollector(0);
        System.setProperty("melravo.api.key", "test-key");
        System.setProperty("melravo.report.rest.baseurl", collector.baseUrl());
        // Set in @BeforeClass so they are in place before the test calls ensureInitialized.
        System.setProperty("melravo.report.polling.batch.size", "1");
        System.setProperty("melravo.log.disable", "false");
    }

    @AfterClass
    public static void tearDown() {
        collector.close();
    }

    @Test
    public void agentReportsSpansInvocationsLogsAndMetricsToTheCollector() throws InterruptedException {
        AgentSupport.ensureInitialized();
        // Initialization must have replaced System.out with the log-aware stream, so the println
        // below goes through it.
        assertTrue(System.out instanceof LogAwareStdoutStream);

        try (MelravoScope scope = TraceSupport.getTracer().buildSpan("handle").entryPoint(true).startActive(true)) {
            System.out.println("hello from the handler");
            InvocationAPI.setTag("customer", "c-1");
        }

        Set<String> types = new HashSet<>();
        StringBuilder bodies = new StringBuilder();
        Pattern typePattern = Pattern.compile("\"type\":\"(\\w+)\"");
        // Ends once all four types are seen or next returns null after waiting, so a missing type
        // shows up in the assertEquals below rather than as a hang.
        for (MonitoringCollector.Received received; types.size() < 4 && (received = collector.next(20000)) != null; ) {
            assertEquals("ApiKey test-key", received.authorization);
            bodies.append(received.body);
            Matcher type = typePattern.matcher(received.body);
            while (type.find()) {
                types.add(type.group(1));
            }
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("Span", "Invocation", "Log", "Metric")), types);
        // Every received body is joined first, so the tag check passes whichever request carried
        // the invocation.
        assertTrue(bodies.toString().contains("\"userTags\":{\"customer\":\"c-1\"}"));
    }
}
