/*
 * Runs a tracer with a list-backed reporter and span-context codecs discovered from the classpath.
 * The tests check parent and child ids, trace, transaction and order numbers, and entry points.
 * They check reporting of recorded spans by transaction, sampling of unsampled spans, and stopping
 * the recorder. They also check injecting and extracting contexts through text maps and HTTP
 * headers.
 */
package com.melravo.trace.core;

import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.core.codec.MelravoSpanContextKeys;
import com.melravo.trace.core.codec.impl.Map2MelravoTextMapAdapter;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.scope.impl.ThreadLocalMelravoScopeManager;
import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoTextMap;
import com.melravo.trace.core.span.impl.StandardMelravoSpanRecorder;
import com.melravo.trace.core.span.impl.StandardMelravoTracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TracerTest {

    /**
     * A plain, unsynchronized list is enough here, because every report is made on the test
     * thread.
     */
    static class ReportedSpans implements MonitoringDataReporter<MelravoSpan> {

        final List<MelravoSpan> spans = new ArrayList<>();

        @Override
        public void report(MelravoSpan span) {
            spans.add(span);
        }
    }

    private final ReportedSpans reported = new ReportedSpans();
    private final MelravoTracer tracer = new StandardMelravoTracer(reported, new ThreadLocalMelravoScopeManager(),
            new StandardMelravoSpanRecorder(), null, null, TraceSupport.discoverSpanContextCodecsFromClasspath());

    @Test
    public void childSpansTakeTheIdsOfTheActiveSpan() {
        MelravoSpan root = tracer.buildSpan("root").withTag("kind", "test").start();
        MelravoScope rootScope = tracer.activateSpan(root);
        assertSame(root, tracer.activeSpan());

        // startActive(true) finishes the span when its scope closes, so child gets a finish
        // timestamp.
        MelravoScope childScope = tracer.buildSpan("child").startActive(true);
        MelravoSpan child = childScope.span();
        child.log("started");
        childScope.close();

        assertSame(root, tracer.activeSpan());
        assertTrue(child.getFinishTimestamp() > 0);
        assertEquals(root.getId(), child.getParentSpanId());
        assertEquals(root.getTraceId(), child.getTraceId());
        assertEquals(root.getTransactionId(), child.getTransactionId());
        // A child's span order is its parent's order plus one.
        assertEquals(root.getSpanOrder() + 1, child.getSpanOrder());
        assertTrue(root.isLocalRoot() && !child.isLocalRoot());
        assertEquals("test", root.getTag("kind"));

        rootScope.close();
        assertNull(tracer.activeSpan());
        // Closing a scope from activateSpan only deactivates the span. root was never finished, so
        // its timestamp stays 0.
        assertEquals(0, root.getFinishTimestamp());
    }

    @Test
    public void entryPointsStartNewTransactionsAndNewTracesWhenAsked() {
        MelravoSpan root = tracer.buildSpan("root").start();
        try (MelravoScope ignored = tracer.activateSpan(root)) {
            // entryPoint(false) keeps the trace but starts a new transaction. entryPoint(true)
            // starts a new trace, and asRoot leaves the span with no parent even though root is
            // active.
            MelravoSpan entry = tracer.buildSpan("entry").entryPoint(false).start();
            MelravoSpan newTrace = tracer.buildSpan("new-trace").entryPoint(true).start();
            MelravoSpan detached = tracer.buildSpan("detached").asRoot().start();

            assertEquals(root.getTraceId(), entry.getTraceId());
            assertNotEquals(root.getTransactionId(), entry.getTransactionId());
            assertNotEquals(root.getTraceId(), newTrace.getTraceId());
            assertNull(detached.getParentSpanId());
        }
    }

    @Test
    public void recordedSpansAreReportedOnceByTransaction() {
        MelravoSpan first = tracer.buildSpan("first").start();
        MelravoSpan other = tracer.buildSpan("other").asRoot().start();
        // This span is never recorded, so no call to reportSpans ever sends it.
        tracer.buildSpan("unrecorded").asRoot().dontRecord().start();
        first.finish();

        // Only the recorded spans of first's transaction are reported.
        tracer.reportSpans(first.getTraceId(), first.getTransactionId());
        assertEquals(Collections.singletonList(first), reported.spans);

        // other is the only recorded span left, so the total is 2. The second call finds nothing
        // new, which shows a span is reported only once.
        tracer.reportSpans();
        assertEquals(2, reported.spans.size());
        assertSame(other, reported.spans.get(1));
        tracer.reportSpans();
        assertEquals(2, reported.spans.size());
    }

    @Test
    public void recordedTransactionsAreSampledOnTheirOwn() {
        // All three spans are marked unsampled, so the sampler decides for each of them. It keeps
        // only "kept".
        tracer.setSampler(span -> "kept".equals(span.getOperationName()));
        for (String name : new String[] {"dropped", "kept", "dropped"}) {
            tracer.buildSpan(name).start().setSampled(false);
        }
        tracer.reportSpans();
        assertEquals(1, reported.spans.size());
        assertEquals("kept", reported.spans.get(0).getOperationName());
    }

    @Test
    public void stoppedRecorderKeepsNoMoreSpans() {
        // Once recording has stopped, new spans are not added to the recorder.
        tracer.spanRecorder().stopRecording();
        tracer.buildSpan("span").start();
        assertTrue(tracer.spanRecorder().get().isEmpty());
    }

    @Test
    public void spanContextRoundTripsThroughTextMapsAndHttpHeaders() {
        MelravoSpan span = tracer.buildSpan("outgoing").start();
        for (MelravoFormat<MelravoTextMap> format : new MelravoFormat[] {
                MelravoFormat.Builtin.TEXT_MAP, MelravoFormat.Builtin.HTTP_HEADERS}) {
            Map<String, String> map = new HashMap<>();
            Map2MelravoTextMapAdapter carrier = new Map2MelravoTextMapAdapter(map);
            // The same round trip runs for both built-in formats, using a plain map as the
            // carrier.
            tracer.inject(span.context(), format, carrier);
            assertEquals(span.getTraceId(), map.get(MelravoSpanContextKeys.TRACE_ID.getName()));

            MelravoSpanContext extracted = tracer.extract(format, carrier);
            // The extracted context is marked remote and is equal to the context that was
            // injected.
            assertTrue(extracted.isRemote());
            assertTrue(extracted.equals(span.context()));

            // asRoot here still keeps the extracted context as parent. Without an explicit parent,
            // as in the entry-point test, it gives a null parent instead.
            MelravoSpan remoteChild = tracer.buildSpan("incoming").asChildOf(extracted).asRoot().start();
            assertEquals(span.getTraceId(), remoteChild.getTraceId());
            assertEquals(span.getId(), remoteChild.getParentSpanId());
        }
    }

    @Test
    public void httpHeaderNamesAreReadWhateverTheirCase() {
        Map2MelravoTextMapAdapter headers = new Map2MelravoTextMapAdapter(new HashMap<>());
        // The header names are written in mixed case and still found by extract.
        headers.put("X-Melravo-Trace-Id", "t1");
        headers.put("X-Melravo-Span-Id", "s1");
        MelravoSpanContext extracted = tracer.extract(MelravoFormat.Builtin.HTTP_HEADERS, headers);
        assertEquals("t1", extracted.getTraceId());
        assertEquals("s1", extracted.getSpanId());
        // No transaction header was given, so the transaction id is null.
        assertNull(extracted.getTransactionId());

        // A carrier without any keys yields a null context.
        assertNull(tracer.extract(MelravoFormat.Builtin.TEXT_MAP, new Map2MelravoTextMapAdapter(new HashMap<>())));
    }

    @Test
    public void unsampledRootDecidesForItsBatch() {
        tracer.setSampler(span -> false);
        MelravoSpan root = tracer.buildSpan("root").start();
        root.setSampled(false);
        MelravoSpan child = tracer.buildSpan("child").asChildOf(root).start();
        Collection<MelravoSpan> batch = new ArrayList<>();
        batch.add(root);
        batch.add(child);
        // The root is unsampled and the sampler says no, so the whole batch is dropped, child
        // included.
        tracer.reportSpans(batch);
        assertTrue(reported.spans.isEmpty());

        tracer.setSampler(span -> true);
        // With the sampler saying yes, both spans are reported, and the root is marked sampled
        // afterwards.
        tracer.reportSpans(batch);
        assertEquals(2, reported.spans.size());
        assertTrue(root.isSampled());
    }
}
