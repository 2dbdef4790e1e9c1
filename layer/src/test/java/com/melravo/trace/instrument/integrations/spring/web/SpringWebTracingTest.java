package com.melravo.trace.instrument.integrations.spring.web;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.common.entity.SelfAware;
import com.melravo.trace.instrument.agent.InstrumentSupport;
import com.melravo.trace.instrument.integrations.spring.web.advice.CapturingHttpServletResponse;
import com.melravo.trace.lambda.core.BaseLambdaTest;
import com.melravo.trace.lambda.core.TestContext;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockAsyncContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A Lambda function serving a small controller through a {@link DispatcherServlet} instrumented by
 * {@link InstrumentSupport}; what it reports reaches the collector stand-in.
 */
public class SpringWebTracingTest extends BaseLambdaTest {

    /**
     * Serves two routes, and Spring converts the id path variable to an int. Id 0 is the failing
     * case: it throws.
     */
    @RestController
    public static class TodoController {

        @GetMapping("/todos/{id}")
        public String todo(@PathVariable int id) {
            if (id == 0) {
                throw new IllegalStateException("No todo 0");
            }
            return "todo " + id;
        }

        /**
         * Returning a Callable makes Spring MVC start async processing. The first service call
         * returns with async started, and the value is produced later and dispatched back to the
         * servlet.
         */
        @GetMapping("/todos/{id}/later")
        public Callable<String> later(@PathVariable int id) {
            return () -> todo(id);
        }
    }

    /**
     * Registered in the web application context built in instrument, so the controller and the MVC
     * infrastructure exist once the servlet initialises.
     */
    @Configuration
    @EnableWebMvc
    public static class WebConfig {

        @Bean
        public TodoController todoController() {
            return new TodoController();
        }
    }

    /**
     * The event type the function receives. Its fields are public and are filled directly by
     * serve.
     */
    public static class HttpRequest implements SelfAware {

        public String method = "GET";
        public String path;
        /**
         * A flat array of name, value pairs: {"a","1","b","2"} adds two headers. The empty default
         * makes the header loop run zero times.
         */
        public String[] headers = {};

        /**
         * The event counts as empty only while path is unset.
         */
        @Override
        public boolean isEmpty() {
            return path == null;
        }
    }

    /**
     * The function: hands each request to the servlet, again as an async dispatch once async
     * handling has finished, and answers its status code.
     */
    public static class TodoFunction implements LambdaRequestHandler<HttpRequest, Integer> {

        @Override
        public Integer doHandleRequest(HttpRequest httpRequest, Context context) throws Exception {
            // Async support must be enabled, or starting async processing for the later route
            // fails on the mock request.
            MockHttpServletRequest request = new MockHttpServletRequest(httpRequest.method, httpRequest.path);
            request.setAsyncSupported(true);
            // Steps by two over the name, value pairs. The array needs an even length; with an odd
            // length, reading the last name's value throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < httpRequest.headers.length; i += 2) {
                request.addHeader(httpRequest.headers[i], httpRequest.headers[i + 1]);
            }
            MockHttpServletResponse response = new MockHttpServletResponse();
            try {
                // For the later route, this first pass returns with async started and no result
                // written yet.
                servlet.service(request, response);
                if (request.isAsyncStarted()) {
                    // The latch counts down when the async context dispatches, which happens once
                    // the Callable's result is ready. MockAsyncContext runs a handler at once if
                    // the dispatch has already happened, so registering it after service returns
                    // cannot miss it. The wait is capped at 10 seconds.
                    CountDownLatch dispatched = new CountDownLatch(1);
                    ((MockAsyncContext) request.getAsyncContext()).addDispatchHandler(dispatched::countDown);
                    dispatched.await(10, TimeUnit.SECONDS);
                    // The second pass must look like a container async dispatch: dispatcher type
                    // ASYNC and async no longer started. Only then does Spring write the
                    // Callable's result instead of handling the request anew.
                    request.setDispatcherType(DispatcherType.ASYNC);
                    request.setAsyncStarted(false);
                    servlet.service(request, response);
                }
            } catch (ServletException e) {
                // An exception that no resolver handles leaves the servlet as a ServletException.
                // It is answered as 500 here because the mock response would still hold its
                // default 200.
                return 500;
            }
            // For the later route, this is the status after the second pass.
            return response.getStatus();
        }
    }

    /**
     * Set once in instrument and shared by every test through the static function.
     */
    private static DispatcherServlet servlet;
    private static final TodoFunction function = new TodoFunction();

    @BeforeClass
    public static void instrument() throws Exception {
        // Activated before the servlet is created and initialised, so the instrumentation is in
        // place for every request the tests send.
        InstrumentSupport.activate(ByteBuddyAgent.install(), null);
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(WebConfig.class);
        servlet = new DispatcherServlet(context);
        // init refreshes the annotation context, which registers WebConfig's controller and the
        // MVC infrastructure.
        servlet.init(new MockServletConfig(new MockServletContext()));
    }

    @Before
    public void setUp() {
        // Discards composites sent before this test, so each nextReported call returns the
        // composite of this test's own request.
        collector.drain();
    }

    /**
     * Each call produces one composite at the collector, which the test reads with nextReported.
     * The handler's answer, the status code, is returned.
     */
    private static int serve(String method, String path, String... headers) throws Exception {
        HttpRequest request = new HttpRequest();
        request.method = method;
        request.path = path;
        request.headers = headers;
        return function.handleRequest(request, new TestContext("todos"));
    }

    /**
     * The Spring invocation (named by its route) and the Lambda invocation of one composite.
     */
    private static JSONObject springInvocation(Map<String, List<JSONObject>> reported) {
        // Expects exactly two invocations. The second must lack applicationResourceName, so the
        // first is the one named by the route.
        List<JSONObject> invocations = reported.get("Invocation");
        assertEquals(2, invocations.size());
        assertFalse(invocations.get(1).has("applicationResourceName"));
        return invocations.get(0);
    }

    /**
     * Asserts exactly one span. A span carried over from an earlier request would break this
     * count.
     */
    private static JSONObject span(Map<String, List<JSONObject>> reported) {
        assertEquals(1, reported.get("Span").size());
        return reported.get("Span").get(0);
    }

    /**
     * The custom headers supply the trace id and parent: trace-1 appears on both items, and span-1
     * becomes the span's parentSpanId and the invocation's single incoming trace link.
     */
    @Test
    public void requestReportsItsOwnInvocationAndSpanBesideTheLambdaInvocation() throws Exception {
        assertEquals(200, serve("GET", "/todos/8", "x-melravo-trace-id", "trace-1", "x-melravo-span-id", "span-1"));

        Map<String, List<JSONObject>> reported = nextReported();
        JSONObject invocation = springInvocation(reported);
        assertEquals("/todos/{id}", invocation.getString("applicationResourceName"));
        assertEquals("trace-1", invocation.getString("traceId"));
        assertEquals("[\"span-1\"]", invocation.getJSONArray("incomingTraceLinks").toString());
        assertEquals(200, invocation.getJSONObject("tags").getInt("http.status_code"));
        JSONObject span = span(reported);
        assertEquals("/todos/{id}", span.getString("operationName"));
        assertEquals("trace-1", span.getString("traceId"));
        assertEquals("span-1", span.getString("parentSpanId"));
        assertEquals("/todos/8", span.getJSONObject("tags").getString("http.path"));
        assertEquals("GET", span.getJSONObject("tags").getString("http.method"));
        assertEquals(200, span.getJSONObject("tags").getInt("http.status_code"));
    }

    /**
     * The first request, with no headers, yields one span with its own path. The second sends a
     * W3C traceparent (version, trace id, parent id, flags), whose trace id and parent id the span
     * and the invocation take.
     */
    @Test
    public void traceparentHeaderParentsTheSpanAndEachRequestReportsOnlyItsOwnSpan() throws Exception {
        serve("GET", "/todos/7");
        assertEquals("/todos/7", span(nextReported()).getJSONObject("tags").getString("http.path"));

        serve("GET", "/todos/9", "traceparent", "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01");
        Map<String, List<JSONObject>> reported = nextReported();
        JSONObject span = span(reported);
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", span.getString("traceId"));
        assertEquals("00f067aa0ba902b7", span.getString("parentSpanId"));
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", springInvocation(reported).getString("traceId"));
    }

    /**
     * The mapped 500 shows in both the span tags and the invocation tags. The span records the
     * exception class, and the invocation records the message and the erroneous flag.
     */
    @Test
    public void throwingHandlerGivesStatus500AndErrorTags() throws Exception {
        assertEquals(500, serve("GET", "/todos/0"));

        Map<String, List<JSONObject>> reported = nextReported();
        JSONObject span = span(reported);
        assertEquals(500, span.getJSONObject("tags").getInt("http.status_code"));
        assertTrue(span.getJSONObject("tags").getBoolean("error"));
        assertEquals(IllegalStateException.class.getName(), span.getJSONObject("tags").getString("error.kind"));
        JSONObject invocation = springInvocation(reported);
        assertTrue(invocation.getBoolean("erroneous"));
        assertEquals("No todo 0", invocation.getString("errorMessage"));
        assertEquals(500, invocation.getJSONObject("tags").getInt("http.status_code"));
    }

    /**
     * The root path, a .js file and an OPTIONS preflight each still produce a composite, holding
     * only the Lambda invocation and no span. The loop reads the three composites in request
     * order.
     */
    @Test
    public void staticResourcesAndPreflightRequestsAreNotTraced() throws Exception {
        serve("GET", "/");
        serve("GET", "/app.js");
        serve("OPTIONS", "/todos/7");

        for (int i = 0; i < 3; i++) {
            Map<String, List<JSONObject>> reported = nextReported();
            assertNull(reported.get("Span"));
            assertEquals(1, reported.get("Invocation").size());
        }
    }

    /**
     * The later route's span finishes on the async pass with status 200. The next request getting
     * a different traceId shows that no span stayed active to become its parent.
     */
    @Test
    public void asyncRequestLeavesNoSpanActiveForTheNextRequest() throws Exception {
        assertEquals(200, serve("GET", "/todos/4/later"));
        JSONObject asyncSpan = span(nextReported());
        assertEquals("/todos/{id}/later", asyncSpan.getString("operationName"));
        assertEquals(200, asyncSpan.getJSONObject("tags").getInt("http.status_code"));

        serve("GET", "/todos/5");
        assertNotEquals(asyncSpan.getString("traceId"), span(nextReported()).getString("traceId"));
    }

    /**
     * A write and flush through the capturing wrapper reach the client response and commit it,
     * while the written byte is also kept in the captured response.
     */
    @Test
    public void capturingResponseFlushesTheClientsStream() throws Exception {
        MockHttpServletResponse client = new MockHttpServletResponse();
        CapturingHttpServletResponse response = new CapturingHttpServletResponse(client, 100);
        response.getOutputStream().write('a');
        response.getOutputStream().flush();
        assertTrue(client.isCommitted());
        assertEquals("a", new String(response.getCapturedResponse()));
    }
}
