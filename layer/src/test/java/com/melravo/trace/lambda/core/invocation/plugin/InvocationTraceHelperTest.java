/*
 * Checks how processInvocationAccordingToTrace fills an invocation from the tracer's state:
 * resources come from spans open on the shared TraceSupport tracer, and outgoing trace links come
 * from addOutgoingTraceLink calls made before processing. Each test starts spans or queues links,
 * then processes a freshly built MutableInvocation and inspects it. The tracer is shared by all
 * tests, so setup and teardown both reset it.
 */
package com.melravo.trace.lambda.core.invocation.plugin;

import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.invocation.model.Resource;
import com.melravo.trace.lambda.core.invocation.InvocationSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.hamcrest.core.Is;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class InvocationTraceHelperTest {

    @Before
    public void afterSetUp() {
        // Runs before each test, so spans started by an earlier test cannot turn into extra
        // resources and break the exact size checks below.
        TraceSupport.getTracer().scopeManager().deactivate();
        TraceSupport.getTracer().spanRecorder().clear();
    }

    @After
    public void afterTearDown() {
        // The same reset after each test, because the spans started here with startManual are
        // never finished and would otherwise stay recorded on the shared tracer.
        TraceSupport.getTracer().scopeManager().deactivate();
        TraceSupport.getTracer().spanRecorder().clear();
    }

    @Test
    public void resourcesShouldBeAddedIntoInvocationFromSpans() {
        final String OPERATION_NAME = "test-operationName";
        MutableInvocation invocation = InvocationSupport.builder().buildAs(MutableInvocation.class);

        MelravoTracer tracer = TraceSupport.getTracer();
        // The span carries the topology.vertex tag and has no resource-names property, so the test
        // expects exactly one resource, named after the span's operation.
        tracer
                .buildSpan(OPERATION_NAME)
                .withTag("topology.vertex", true)
                .startManual();

        InvocationTraceHelper.processInvocationAccordingToTrace(invocation);

        Collection<Resource> invocationResources = invocation.getResources();
        Assert.assertNotNull(invocationResources);
        Assert.assertThat(invocationResources.size(), Is.is(1));
        Assert.assertThat(invocationResources.iterator().next().getResourceName(), Is.is(OPERATION_NAME));
    }

    @Test
    public void resourcesShouldBeAddedIntoInvocationFromSpanResourceNamesProperty() {
        final String OPERATION_NAME = "test-operationName";
        MutableInvocation invocation = InvocationSupport.builder().buildAs(MutableInvocation.class);

        Collection<String> resourceNames = new HashSet<>();
        resourceNames.add("resource1");
        resourceNames.add("resource2");

        MelravoTracer tracer = TraceSupport.getTracer();
        // When MELRAVO::RESOURCE_NAMES is set, each name in it becomes a resource. The size
        // check shows the operation name is not added as well: two names give exactly two
        // resources.
        tracer
                .buildSpan(OPERATION_NAME)
                .withTag("topology.vertex", true)
                .withProperty("MELRAVO::RESOURCE_NAMES", resourceNames)
                .startManual();

        InvocationTraceHelper.processInvocationAccordingToTrace(invocation);

        Collection<Resource> invocationResources = invocation.getResources();
        Assert.assertNotNull(invocationResources);

        Assert.assertThat(invocationResources.size(), Is.is(resourceNames.size()));
        // Names are compared as sets because neither getResources nor the HashSet of expected
        // names gives an order the test can rely on.
        Set<String> invocationResourceNames = invocationResources.stream().map(Resource::getResourceName).collect(Collectors.toSet());
        Assert.assertThat(invocationResourceNames, Is.is(resourceNames));
    }

    @Test
    public void explicitOutgoingTraceLinksGoWithTheNextProcessedInvocationOnly() {
        // link-1 is queued and then claimed by the first processed invocation; the second
        // invocation holds only link-2, so each processing call must take the queued links and
        // leave none behind for the next one.
        MutableInvocation first = InvocationSupport.builder().buildAs(MutableInvocation.class);
        InvocationTraceHelper.addOutgoingTraceLink("link-1");
        InvocationTraceHelper.processInvocationAccordingToTrace(first);

        MutableInvocation second = InvocationSupport.builder().buildAs(MutableInvocation.class);
        InvocationTraceHelper.addOutgoingTraceLink("link-2");
        InvocationTraceHelper.processInvocationAccordingToTrace(second);

        // Both sides are wrapped in sets so the check ignores the collection type and order that
        // getOutgoingTraceLinks returns.
        Assert.assertEquals(Collections.singleton("link-1"), new HashSet<>(first.getOutgoingTraceLinks()));
        Assert.assertEquals(Collections.singleton("link-2"), new HashSet<>(second.getOutgoingTraceLinks()));
    }
}
