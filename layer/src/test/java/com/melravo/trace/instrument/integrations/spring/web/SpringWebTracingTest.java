package com.melravo.trace.instrument.integrations.spring.web;

import com.melravo.trace.common.report.RecordingReporter;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.instrument.agent.InstrumentSupport;
import com.melravo.trace.invocation.InvocationSupport;
import com.melravo.trace.invocation.model.Invocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A {@link DispatcherServlet} instrumented by {@link InstrumentSupport}, serving a small controller.
 */
public class SpringWebTracingTest {

    @RestController
    public static class TodoController {

        @GetMapping("/todos/{id}")
        public String todo(@PathVariable int id) {
            if (id == 0) {
                throw new IllegalStateException("No todo 0");
            }
            return "todo " + id;
        }
    }

    @Configuration
    @EnableWebMvc
    public static class WebConfig {

        @Bean
        public TodoController todoController() {
            return new TodoController();
        }
    }

    private static final List<MelravoSpan> finished = new CopyOnWriteArrayList<>();
    private static DispatcherServlet servlet;
    private final RecordingReporter reported = new RecordingReporter();

    @BeforeClass
    public static void instrument() throws Exception {
        InstrumentSupport.activate(ByteBuddyAgent.install(), null);
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(WebConfig.class);
        servlet = new DispatcherServlet(context);
        servlet.init(new MockServletConfig(new MockServletContext()));
        TraceSupport.getTracer().registerSpanListener(new MelravoSpanListener() {
            @Override
            public void onSpanFinished(MelravoSpan span) {
                finished.add(span);
            }
        });
    }

    @Before
    public void setUp() {
        finished.clear();
        InvocationSupport.setInvocationReporter(reported);
    }

    private static MockHttpServletResponse get(String uri, String... headers) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private static MelravoSpan entrySpan() {
        assertEquals(1, finished.size());
        return finished.get(0);
    }

    @Test
    public void requestGivesAnEntrySpanNamedByItsRouteAndAnInvocation() throws Exception {
        MockHttpServletResponse response = get("/todos/7", "x-melravo-trace-id", "trace-1", "x-melravo-span-id", "span-1");

        assertEquals("todo 7", response.getContentAsString());
        assertEquals("/todos/{id}", response.getHeader("x-melravo-resource-name"));
        MelravoSpan span = entrySpan();
        assertEquals("/todos/{id}", span.getOperationName());
        assertEquals("/todos/7", span.getTag("http.path"));
        assertEquals("GET", span.getTag("http.method"));
        assertEquals(200, (int) span.getTag("http.status_code"));
        assertEquals("trace-1", span.getTraceId());
        assertEquals("span-1", span.getParentSpanId());

        assertEquals(1, reported.reported.size());
        Invocation invocation = (Invocation) reported.reported.get(0);
        assertEquals("trace-1", invocation.getTraceId());
        assertEquals(Collections.singletonList("span-1"), new ArrayList<>(invocation.getIncomingTraceLinks()));
        assertEquals(Collections.singletonList("/todos/{id}"), invocation.getTag("trigger.operationNames"));
        assertEquals(200, (int) invocation.getTag("http.status_code"));
    }

    @Test
    public void traceparentHeaderParentsTheSpan() throws Exception {
        get("/todos/7", "traceparent", "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01");

        MelravoSpan span = entrySpan();
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", span.getTraceId());
        assertEquals("00f067aa0ba902b7", span.getParentSpanId());
    }

    @Test
    public void throwingHandlerGivesStatus500AndErrorTags() throws Exception {
        try {
            get("/todos/0");
            fail("The handler's exception was not thrown");
        } catch (ServletException expected) {
        }

        MelravoSpan span = entrySpan();
        assertEquals(500, (int) span.getTag("http.status_code"));
        assertEquals(true, span.getTag("error"));
        assertEquals(IllegalStateException.class.getName(), span.getTag("error.kind"));
        Invocation invocation = (Invocation) reported.reported.get(0);
        assertTrue(invocation.isErroneous());
        assertEquals("No todo 0", invocation.getErrorMessage());
    }

    @Test
    public void staticResourcesAndPreflightRequestsAreNotTraced() throws Exception {
        get("/");
        get("/app.js");
        MockHttpServletRequest preflight = new MockHttpServletRequest("OPTIONS", "/todos/7");
        servlet.service(preflight, new MockHttpServletResponse());

        assertTrue(finished.isEmpty());
        assertTrue(reported.reported.isEmpty());
    }
}
