/*
 * Checks the lifecycle that request handlers and stream handlers share. It covers plugin callback
 * order, warmup and control requests, timeout and error reporting, user tags and the supplier
 * executor. EchoHandler and EchoStreamHandler both delegate to echo and return the same CONFIG, so
 * one expected call sequence fits both. Plugins and echo append to the static calls list, and
 * every test starts with that list cleared and the collector drained. Reported invocations are
 * read back as JSON through the collector and nextReportedInvocation inherited from
 * BaseLambdaTest.
 */
package com.melravo.trace.lambda.core.handler;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.api.invocation.annotations.InvocationAPI;
import com.melravo.trace.common.entity.SelfAware;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.RecordingReporter;
import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.lambda.core.BaseLambdaTest;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.TestContext;
import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPlugin;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandlerExecutor;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;
import com.melravo.trace.lambda.core.invocation.InvocationSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LambdaHandlerLifecycleTest extends BaseLambdaTest {

    /**
     * Static because the nested plugins and echo have no test instance to write to. The
     * synchronized wrapper keeps appends whole whatever thread runs a callback.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static class EchoRequest implements SelfAware {

        public String text;

        /**
         * A null text marks the request as empty. The warmup test sends request(null) and "{}" and
         * expects the handler never to run for them.
         */
        @Override
        public boolean isEmpty() {
            return text == null;
        }
    }

    /**
     * Records each callback as name.hook, for example "first.onRequest". The order() value, not
     * the list position, decides when the plugin runs.
     */
    static class RecordingPlugin implements LambdaHandlerPlugin<EchoRequest, String> {

        private final String name;
        private final int order;

        RecordingPlugin(String name, int order) {
            this.name = name;
            this.order = order;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public int order() {
            return order;
        }

        @Override
        public void onInit(LambdaHandler<EchoRequest, String> handler, LambdaHandlerConfig<EchoRequest, String> config) {
            calls.add(name + ".onInit");
        }

        @Override
        public boolean onRequest(LambdaHandler<EchoRequest, String> handler, EchoRequest request, LambdaContext context,
                                 ResponseHolder responseHolder) {
            calls.add(name + ".onRequest");
            // Returning true lets the request go on; the order test expects "handler" right after
            // both onRequest entries.
            return true;
        }

        @Override
        public void onResponse(LambdaHandler<EchoRequest, String> handler, String response, LambdaContext context) {
            calls.add(name + ".onResponse");
        }

        @Override
        public void onFinish(LambdaHandler<EchoRequest, String> handler, LambdaContext context) {
            calls.add(name + ".onFinish");
        }
    }

    /**
     * Lists "second" before "first" on purpose. The expected sequence starting with first.onInit
     * then shows that plugins are sorted by order() and not kept in list order.
     */
    static final LambdaHandlerConfig<EchoRequest, String> CONFIG = new LambdaHandlerConfig<EchoRequest, String>() {
        @Override
        public List<? extends LambdaHandlerPlugin<EchoRequest, String>> getPlugins() {
            return Arrays.asList(new RecordingPlugin("second", 2), new RecordingPlugin("first", 1));
        }
    };

    /**
     * Shared body of both echo handlers. It records the call and tags the text, then fails for
     * "fail", sleeps 600 ms for "slow", and otherwise upper-cases, so "hello" becomes "HELLO". The
     * timeout test pairs the sleep with an 800 ms context.
     */
    static String echo(EchoRequest request) throws InterruptedException {
        calls.add("handler");
        InvocationAPI.setTag("text", request.text);
        if ("fail".equals(request.text)) {
            throw new IllegalStateException("failed on purpose");
        }
        if ("slow".equals(request.text)) {
            Thread.sleep(600);
        }
        return request.text.toUpperCase();
    }

    public static class EchoHandler implements LambdaRequestHandler<EchoRequest, String> {

        @Override
        public String doHandleRequest(EchoRequest request, Context context) throws InterruptedException {
            return echo(request);
        }

        @Override
        public LambdaHandlerConfig<EchoRequest, String> getConfig() {
            return CONFIG;
        }
    }

    public static class EchoStreamHandler implements LambdaRequestStreamHandler<EchoRequest, String> {

        @Override
        public String doHandleRequest(EchoRequest request, Context context) throws InterruptedException {
            return echo(request);
        }

        @Override
        public LambdaHandlerConfig<EchoRequest, String> getConfig() {
            return CONFIG;
        }
    }

    /**
     * Clearing both here keeps calls and reports left by an earlier test out of this test's
     * assertions.
     */
    @Before
    public void setUp() {
        calls.clear();
        collector.drain();
    }

    private static EchoRequest request(String text) {
        EchoRequest request = new EchoRequest();
        request.text = text;
        return request;
    }

    /**
     * Feeds the request as UTF-8 bytes and decodes whatever was written. A handler that writes
     * nothing yields "", which the warmup and control tests rely on.
     */
    private static String stream(LambdaRequestStreamHandler<?, ?> handler, String request, Context context) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        handler.handleRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), response, context);
        return response.toString("UTF-8");
    }

    @Test
    public void pluginsRunInOrderAroundRequestAndStreamHandlers() throws Exception {
        assertEquals("HELLO", new EchoHandler().handleRequest(request("hello"), new TestContext("echo")));
        // onInit and onRequest run in ascending order, while onResponse and onFinish run in
        // descending order, so the plugins unwind like nested wrappers around the handler.
        assertEquals(Arrays.asList("first.onInit", "second.onInit", "first.onRequest", "second.onRequest", "handler",
                "second.onResponse", "first.onResponse", "second.onFinish", "first.onFinish"), calls);

        calls.clear();
        // The stream handler writes its result as JSON, so "HI" comes back quoted. A new handler
        // instance runs onInit again, which is why the same full sequence is expected.
        assertEquals("\"HI\"", stream(new EchoStreamHandler(), "{\"text\":\"hi\"}", new TestContext("echo")));
        assertEquals(Arrays.asList("first.onInit", "second.onInit", "first.onRequest", "second.onRequest", "handler",
                "second.onResponse", "first.onResponse", "second.onFinish", "first.onFinish"), calls);
    }

    @Test
    public void warmupRequestsReturnWithoutCallingTheHandler() throws Exception {
        EchoHandler handler = new EchoHandler();
        assertNull(handler.handleRequest(request(null), new TestContext("echo")));
        assertEquals("", stream(new EchoStreamHandler(), "{}", new TestContext("echo")));

        assertFalse(calls.contains("handler"));
        // The warmup counts as an invocation of this instance but not as a request. The stream
        // warmup went to a different instance, so it adds nothing here.
        assertEquals(1, handler.getLambdaHandlerStat().getInvocationCount());
        assertEquals(0, handler.getLambdaHandlerStat().getRequestCount());
        // null within 300 ms means no invocation was reported for either warmup.
        assertNull(collector.next(300));
    }

    @Test
    public void controlRequestsAreAnsweredByTheirHandlers() throws Exception {
        EchoStreamHandler handler = new EchoStreamHandler();
        JSONObject help = new JSONObject(stream(handler, "\"#help\"", new TestContext("echo")));
        // The help answer lists two control requests, and stat is one of them.
        assertEquals(2, help.getJSONObject("controlRequests").length());
        assertTrue(help.getJSONObject("controlRequests").has("stat"));

        JSONObject warmup = new JSONObject(stream(handler, "\"#warmup\"", new TestContext("echo")));
        assertEquals("live", warmup.getString("functionAlias"));
        JSONObject stat = new JSONObject(stream(handler, "\"#stat wait=10\"", new TestContext("echo")));
        // Three, because help, warmup and this stat all went to the same handler instance.
        assertEquals(3, stat.getInt("invocationCount"));
        assertEquals("2026/12/12/[$LATEST]test", stat.getString("instanceId"));

        // A stat request naming an instanceId other than this one gets no answer at all.
        assertEquals("", stream(handler, "\"#stat instanceId=other\"", new TestContext("echo")));
        assertFalse(calls.contains("handler"));
    }

    @Test
    public void handlerOutlivingItsTimeIsReportedAsTimedOut() throws Exception {
        // The handler's result still reaches the caller even though the invocation is reported as
        // timed out.
        assertEquals("SLOW", new EchoHandler().handleRequest(request("slow"), new TestContext("echo", 800)));

        JSONObject invocation = nextReportedInvocation();
        assertTrue(invocation.getBoolean("timeout"));
        assertTrue(invocation.getBoolean("erroneous"));

        // Reported at the timeout only, not again when the handler finishes after it
        MonitoringDataReporter reporter = InvocationSupport.getInvocationReporter();
        RecordingReporter reported = new RecordingReporter();
        // A RecordingReporter is swapped in to count reports, and the finally block puts the
        // shared reporter back so later tests keep reporting to the collector.
        InvocationSupport.setInvocationReporter(reported);
        try {
            new EchoHandler().handleRequest(request("slow"), new TestContext("echo", 800));
        } finally {
            InvocationSupport.setInvocationReporter(reporter);
        }
        assertEquals(1, reported.reported.size());
        assertTrue(((Invocation) reported.reported.get(0)).isTimeout());
    }

    @Test
    public void handlerErrorIsReportedAndReachesTheErrorListeners() throws Exception {
        List<Throwable> listened = new ArrayList<>();
        // The listener collects every error passed to it. The catch below checks that it got the
        // exact exception instance that was rethrown to the caller.
        LambdaSupport.registerErrorListeners((handler, context, error) -> listened.add(error));
        try {
            new EchoHandler().handleRequest(request("fail"), new TestContext("echo"));
            fail("The handler's error should be thrown");
        } catch (IllegalStateException e) {
            assertEquals(Collections.singletonList(e), listened);
        }

        JSONObject invocation = nextReportedInvocation();
        assertTrue(invocation.getBoolean("erroneous"));
        assertEquals(IllegalStateException.class.getName(), invocation.getString("errorType"));
        assertEquals("failed on purpose", invocation.getString("errorMessage"));
    }

    @Test
    public void invocationApiTagsLandOnTheReportedInvocation() throws Exception {
        // echo tags the request text through InvocationAPI, and that tag must appear under
        // userTags, separate from the framework's own tags.
        new EchoHandler().handleRequest(request("tagged"), new TestContext("echo"));
        assertEquals("tagged", nextReportedInvocation().getJSONObject("userTags").getString("text"));
    }

    @Test
    public void executorRunsASupplierUnderTheLifecycle() throws Exception {
        // No handler class is involved, so the function name in the report can only come from the
        // TestContext name, "supplier".
        assertEquals("supplied", LambdaRequestHandlerExecutor.execute(request("input"), new TestContext("supplier"),
                () -> "supplied"));
        assertEquals("supplier", nextReportedInvocation().getJSONObject("tags").getString("aws.lambda.name"));
    }
}
