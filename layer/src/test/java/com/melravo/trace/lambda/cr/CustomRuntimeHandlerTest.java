/*
 * Each test queues events on a fresh runtime API server and then starts CustomRuntimeHandler in a
 * child JVM. The environment points that JVM at the server and at the monitoring collector. run
 * gathers one answer per event, stops early on a missing answer or an init error, and then closes
 * the server and waits for the child to end. The tests check each answer's kind and body, and
 * check that every invocation reached the collector's composite endpoint.
 */
package com.melravo.trace.lambda.cr;

import com.melravo.trace.stubs.LambdaRuntimeApi;
import com.melravo.trace.stubs.MonitoringCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the custom runtime as Lambda does, in a JVM of its own, against the Runtime API and collector stand-ins.
 */
public class CustomRuntimeHandlerTest {

    /**
     * Ends with '$', so appending a simple name gives the binary name of a nested class, for
     * example UserHandlers$Greeter, which the runtime loads by name.
     */
    private static final String USER_HANDLERS = "com.melravo.trace.userfunction.UserHandlers$";

    private LambdaRuntimeApi runtimeApi;
    private MonitoringCollector collector;

    @Before
    public void setUp() throws Exception {
        runtimeApi = new LambdaRuntimeApi(0, "function", 30000);
        collector = new MonitoringCollector(0);
    }

    @After
    public void tearDown() throws IOException {
        runtimeApi.close();
        collector.close();
    }

    /**
     * Runs the runtime on the handler until it answered the events.
     *
     * @return the answers of the runtime
     */
    private List<LambdaRuntimeApi.Answer> run(String handler, String melravoHandler, String... events) throws Exception {
        for (String event : events) {
            runtimeApi.addEvent(event);
        }
        // The child JVM reuses the test's own java binary and class path, so it can load both the
        // runtime and the user handlers. --add-opens opens java.util to code on the class path for
        // reflection.
        ProcessBuilder processBuilder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                CustomRuntimeHandler.class.getName()).inheritIO();
        Map<String, String> env = processBuilder.environment();
        env.put("_HANDLER", handler);
        if (melravoHandler != null) {
            // Set only when a test needs the wrapper handler to delegate to another handler.
            env.put("MELRAVO_LAMBDA_HANDLER", melravoHandler);
        }
        env.put("AWS_LAMBDA_RUNTIME_API", runtimeApi.address());
        env.put("AWS_LAMBDA_FUNCTION_NAME", "function");
        env.put("AWS_LAMBDA_FUNCTION_MEMORY_SIZE", "512");
        env.put("AWS_LAMBDA_INIT_TIME", String.valueOf(System.currentTimeMillis()));
        env.put("MELRAVO_API_KEY", "test-key");
        env.put("MELRAVO_LAMBDA_REPORT_REST_BASEURL", collector.baseUrl());
        Process process = processBuilder.start();
        List<LambdaRuntimeApi.Answer> answers = new ArrayList<>();
        // Waits for at least one answer even when no events were queued, which is how the
        // missing-class test receives its init error.
        for (int i = 0; i < Math.max(events.length, 1); i++) {
            LambdaRuntimeApi.Answer answer = runtimeApi.next(20000);
            answers.add(answer);
            // A null answer means nothing arrived within 20 s. After an init error no further
            // events will be taken, so waiting longer would only waste time.
            if (answer == null || answer.kind.equals("init/error")) {
                break;
            }
        }
        runtimeApi.close();
        // A child still running after 20 s is killed so the test never hangs.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return answers;
    }

    private void assertInvocationsReported(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            MonitoringCollector.Received received = collector.next(10000);
            assertEquals("/composite-monitoring-data", received.path);
            // The body doubles as the failure message so a mismatch shows what was actually
            // reported.
            assertTrue(received.body, received.body.contains("\"type\":\"Invocation\""));
        }
    }

    @Test
    public void requestHandlerAnswersEachEventAndItsErrorsGoToTheErrorEndpoint() throws Exception {
        // The empty second event has no name, so Greeter throws. That error goes to the error
        // endpoint, the third event is still answered, and all three invocations are reported.
        List<LambdaRuntimeApi.Answer> answers = run(USER_HANDLERS + "Greeter", null,
                "{\"name\":\"Ada\"}", "{}", "{\"name\":\"Alan\"}");

        assertEquals("response", answers.get(0).kind);
        assertTrue(answers.get(0).body, answers.get(0).body.contains("\"message\":\"Hello, Ada!\""));
        assertEquals("error", answers.get(1).kind);
        assertTrue(answers.get(1).body, answers.get(1).body.contains("\"errorType\":\"java.lang.IllegalArgumentException\""));
        assertTrue(answers.get(1).body.contains("\"errorMessage\":\"No name to greet\""));
        assertEquals("response", answers.get(2).kind);
        assertInvocationsReported(3);
    }

    @Test
    public void streamAndMethodHandlersAnswer() throws Exception {
        assertEquals("\"SHOUT\"", run(USER_HANDLERS + "Shouter", null, "\"shout\"").get(0).body);
        // run closed the previous server, so a new one is needed before the second child starts.
        // "Methods::greet" names a method handler instead of a class.
        runtimeApi = new LambdaRuntimeApi(0, "function", 30000);
        assertTrue(run(USER_HANDLERS + "Methods::greet", null, "{\"name\":\"Ada\"}").get(0).body.contains("Hello, Ada!"));
        assertInvocationsReported(2);
    }

    @Test
    public void handlerThatCannotBeLoadedIsAnInitError() throws Exception {
        // No events are queued, so the only answer is the init error raised while loading the
        // class.
        LambdaRuntimeApi.Answer answer = run("com.melravo.trace.userfunction.Missing", null).get(0);
        assertEquals("init/error", answer.kind);
        assertTrue(answer.body, answer.body.contains("ClassNotFoundException"));
    }

    @Test
    public void melravoLambdaHandlerRunsTheHandlerNamedForIt() throws Exception {
        String melravoLambdaHandler = "com.melravo.trace.lambda.core.handler.MelravoLambdaHandler";
        // _HANDLER names the wrapper handler and the second variable names the user handler. The
        // three runs cover the class, stream and method forms.
        assertTrue(run(melravoLambdaHandler, USER_HANDLERS + "Greeter", "{\"name\":\"Ada\"}").get(0).body.contains("Hello, Ada!"));
        runtimeApi = new LambdaRuntimeApi(0, "function", 30000);
        assertEquals("\"SHOUT\"", run(melravoLambdaHandler, USER_HANDLERS + "Shouter", "\"shout\"").get(0).body);
        runtimeApi = new LambdaRuntimeApi(0, "function", 30000);
        assertEquals("\"SHOUT\"", run(melravoLambdaHandler, USER_HANDLERS + "Methods::shout", "\"shout\"").get(0).body);
        assertInvocationsReported(3);
    }
}
