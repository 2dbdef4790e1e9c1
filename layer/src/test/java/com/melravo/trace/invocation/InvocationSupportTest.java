/*
 * Checks two ways invocations get reported. Samplers decide which built invocations reach a
 * recording reporter, and a span listener turns entry-point spans into invocations when they
 * close. setUp points InvocationSupport at the recorder and registers the listener on the shared
 * tracer. tearDown deregisters the listener so that it does not act on spans in other tests.
 */
package com.melravo.trace.invocation;

import com.melravo.trace.common.report.RecordingReporter;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.invocation.model.Resource;
import com.melravo.trace.invocation.sample.impl.DurationAwareInvocationSampler;
import com.melravo.trace.invocation.sample.impl.ErrorAwareInvocationSampler;
import com.melravo.trace.invocation.trace.InvocationManagingMelravoSpanListener;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InvocationSupportTest {

    /**
     * A new instance for each test. Its reported list keeps items in the order they were reported.
     */
    private final RecordingReporter reported = new RecordingReporter();
    private final MelravoTracer tracer = TraceSupport.getTracer();
    private final InvocationManagingMelravoSpanListener listener = new InvocationManagingMelravoSpanListener();

    @Before
    public void setUp() {
        InvocationSupport.setInvocationReporter(reported);
        tracer.registerSpanListener(listener);
    }

    @After
    public void tearDown() {
        tracer.deregisterSpanListener(listener);
    }

    /**
     * succeeded runs 50 ms and failed runs 300 ms. The error-aware sampler passes only failed.
     * With the 100 ms sampler, failed (300 > 100) is reported again and succeeded (50) is not, so
     * the list holds failed twice.
     */
    @Test
    public void invocationsAreReportedAsTheirSamplerDecides() {
        Invocation succeeded = InvocationSupport.builder().withStartTimestamp(1000).withFinishTimestamp(1050).build();
        Invocation failed = InvocationSupport.builder().withStartTimestamp(1000).withFinishTimestamp(1300)
                .withErroneous(true).build();

        InvocationSupport.setInvocationSampler(new ErrorAwareInvocationSampler());
        InvocationSupport.reportInvocation(succeeded);
        InvocationSupport.reportInvocation(failed);
        assertEquals(Collections.singletonList(failed), reported.reported);

        InvocationSupport.setInvocationSampler(new DurationAwareInvocationSampler(100));
        InvocationSupport.reportInvocation(succeeded);
        InvocationSupport.reportInvocation(failed);
        assertEquals(Arrays.asList(failed, failed), reported.reported);
        // With false as the second argument, the 50 ms invocation that the one-argument sampler
        // dropped is sampled.
        assertTrue(new DurationAwareInvocationSampler(100, false).isSampled(succeeded));
    }

    /**
     * Closing the entry scope finishes its span and reports one invocation carrying that span's
     * trace and span ids and its trigger tags. The child, tagged as a topology vertex, becomes a
     * resource named after its operation, and no invocation context is left afterwards.
     */
    @Test
    public void entrySpanStartsAndFinishesItsInvocation() {
        MelravoScope entry = tracer.buildSpan("handle").entryPoint(true)
                .withTag("trigger.domainName", "API").withTag("trigger.className", "HTTP")
                .withTag("trigger.operationNames", Collections.singletonList("/orders"))
                .startActive(true);
        // The child finishes before the entry closes, so it is recorded inside that invocation.
        tracer.buildSpan("query").withClassName("Jdbc").withTag("topology.vertex", true).start().finish();
        entry.close();

        assertEquals(1, reported.reported.size());
        Invocation invocation = (Invocation) reported.reported.get(0);
        assertEquals(entry.span().getTraceId(), invocation.getTraceId());
        assertEquals(entry.span().getId(), invocation.getSpanId());
        assertEquals("HTTP", invocation.getTag("trigger.className"));
        assertTrue(invocation.getFinishTimestamp() >= invocation.getStartTimestamp());
        Resource resource = invocation.getResources().iterator().next();
        assertEquals("query", resource.getResourceName());
        assertNull(InvocationSupport.getCurrentInvocationContext());
    }

    /**
     * With an application name set, a child entry span that has its own trigger tags keeps them. A
     * child without them takes the application name as its operation names.
     */
    @Test
    public void childInvocationKeepsItsOwnTriggerOrTakesTheParentApplication() {
        // Cleared in finally so the property does not leak into later tests.
        System.setProperty("melravo.application.name", "orders");
        try (MelravoScope parent = tracer.buildSpan("parent").entryPoint(true).startActive(true)) {
            tracer.buildSpan("child").entryPoint(false)
                    .withTag("trigger.domainName", "Messaging").withTag("trigger.className", "AWS-SQS")
                    .withTag("trigger.operationNames", Collections.singletonList("orders-queue"))
                    .startActive(true).close();
            tracer.buildSpan("other-child").entryPoint(false).startActive(true).close();
        } finally {
            System.clearProperty("melravo.application.name");
        }

        // Children are reported as their scopes close, before the parent closes, so indexes 0 and
        // 1 hold the two children in the order they ran.
        Invocation child = (Invocation) reported.reported.get(0);
        assertEquals("AWS-SQS", child.getTag("trigger.className"));
        assertEquals(Collections.singletonList("orders-queue"), child.getTag("trigger.operationNames"));
        Invocation otherChild = (Invocation) reported.reported.get(1);
        assertEquals(Collections.singletonList("orders"), otherChild.getTag("trigger.operationNames"));
    }
}
