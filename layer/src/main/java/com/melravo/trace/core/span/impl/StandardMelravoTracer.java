/*
 * Implements the tracer on top of a scope manager, a span recorder, a sampler and a reporter. The
 * sampler and the reporter are each held inside a delegating wrapper, so they can be swapped at
 * run time. Span builders share one counter, and span context moves in and out of carriers through
 * codecs looked up by format. Listeners are re-sorted by order whenever one is added or removed.
 * Reporting pulls spans from the recorder, removing them by default, and groups them by trace and
 * transaction; the first span of each group decides sampling for the whole group, and reported
 * spans are marked sampled and handed to the reporter.
 */
package com.melravo.trace.core.span.impl;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.common.sample.impl.DelegatedSampler;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.codec.MelravoSpanContextCodec;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.scope.MelravoScopeManager;
import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanBuilder;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.core.span.MelravoSpanRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * A standard {@link MelravoTracer} implementation
 * delegating trace data reporting and trace sampling. It applies the
 * registered {@link MelravoSpanContextCodec}s and keeps the registered
 * {@link MelravoSpanListener}s. Activation of {@link MelravoScope}s is
 * delegated to the given {@link MelravoScopeManager}.
 */
public class StandardMelravoTracer
  implements MelravoTracer {
    private final Logger                                logger = LoggerFactory.getLogger(getClass());
    private final DelegatedMonitoringDataReporter       spanReporter;
    private final MelravoScopeManager                scopeManager;
    private final MelravoSpanRecorder                spanRecorder;
    private final DelegatedSampler<MelravoSpan>      spanSampler;
    private final Sampler<MelravoSpan>               givenSpanSampler;
    private final List<MelravoSpanListener>          spanListeners;
    /**
     * Held by reference when given, so registering or deregistering codecs also changes the
     * caller's map; an empty HashMap is used when none is given.
     */
    private final Map<MelravoFormat, MelravoSpanContextCodec>
                                                        spanContextCodecs;
    /**
     * Shared with every builder created by buildSpan, so all spans of this tracer draw from one
     * counter.
     */
    private final AtomicLong                            spanCounter            = new AtomicLong(0L);

    public StandardMelravoTracer(MonitoringDataReporter spanReporter,
                                    MelravoScopeManager scopeManager,
                                    MelravoSpanRecorder spanRecorder,
                                    Sampler<MelravoSpan> spanSampler,
                                    Collection<MelravoSpanListener> spanListeners,
                                    Map<MelravoFormat, MelravoSpanContextCodec> spanContextCodecs) {
        this.spanReporter = wrapReporter(spanReporter);
        if (scopeManager == null) {
            throw new IllegalArgumentException("Scope manager is mandatory");
        }
        this.scopeManager = scopeManager;
        if (spanRecorder == null) {
            throw new IllegalArgumentException("Span recorder is mandatory");
        }
        this.spanRecorder = spanRecorder;
        this.givenSpanSampler = spanSampler;
        this.spanSampler = wrapSampler(spanSampler);
        // Listeners are copied but not sorted here; their given order holds until the first
        // register or deregister call re-sorts them.
        this.spanListeners = (spanListeners != null ? new ArrayList<>(spanListeners) : new ArrayList<>());
        this.spanContextCodecs = spanContextCodecs != null ? spanContextCodecs : new HashMap<>();
    }

    /**
     * An existing DelegatedMonitoringDataReporter is reused rather than wrapped again, so
     * setReporter then also swaps the delegate inside the caller's own wrapper; wrapSampler treats
     * a DelegatedSampler the same way.
     */
    private static DelegatedMonitoringDataReporter wrapReporter(MonitoringDataReporter spanReporter) {
        if (spanReporter instanceof DelegatedMonitoringDataReporter) {
            return (DelegatedMonitoringDataReporter)spanReporter;
        } else {
            return new DelegatedMonitoringDataReporter(spanReporter);
        }
    }

    private static DelegatedSampler<MelravoSpan> wrapSampler(Sampler<MelravoSpan> spanSampler) {
        if (spanSampler instanceof DelegatedSampler) {
            return (DelegatedSampler<MelravoSpan>)spanSampler;
        } else {
            return new DelegatedSampler<>(spanSampler);
        }
    }

    @Override
    public MelravoScopeManager scopeManager() {
        return scopeManager;
    }

    @Override
    public MelravoSpanRecorder spanRecorder() {
        return spanRecorder;
    }

    @Override
    public MelravoSpan activeSpan() {
        // No active scope means no active span, so null is returned without asking a scope.
        MelravoScope scope = scopeManager.active();
        if (scope == null) {
            return null;
        }
        return scope.span();
    }

    @Override
    public MelravoSpanBuilder buildSpan(String operationName) {
        return new StandardMelravoSpanBuilder(this, operationName, spanCounter);
    }

    @Override
    public MelravoScope activateSpan(MelravoSpan span) {
        return scopeManager.activate(span);
    }

    @Override
    public <C> void inject(MelravoSpanContext spanContext,
                           MelravoFormat<C> format,
                           C carrier) {
        // The cast is unchecked and relies on each codec being stored under the format it reports,
        // which registerSpanContextCodec ensures for codecs added through it.
        MelravoSpanContextCodec<C> codec = (MelravoSpanContextCodec<C>)spanContextCodecs.get(format);
        if (codec == null) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }

        try {
            codec.inject(spanContext, carrier);
        } catch (IOException e) {
            // The IOException goes to ExceptionUtils.sneakyThrow instead of being declared, so
            // this method needs no throws clause.
            ExceptionUtils.sneakyThrow(e);
        }
    }

    @Override
    public <C> MelravoSpanContext extract(MelravoFormat<C> format,
                                             C carrier) {
        MelravoSpanContextCodec<C> codec = (MelravoSpanContextCodec<C>)spanContextCodecs.get(format);
        if (codec == null) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        try {
            return codec.extract(carrier);
        } catch (IOException e) {
            ExceptionUtils.sneakyThrow(e);
            return null; // has no effect
        }
    }

    @Override
    public void close() {
        // Flush is called before close, so anything the reporter still buffers is pushed out
        // first.
        spanReporter.flush();
        spanReporter.close();
    }

    @Override
    public Sampler<MelravoSpan> getSampler() {
        // Returns the delegate, not the wrapper, so callers see the sampler they set; setSampler
        // replaces it inside the same wrapper, and later doReportSpans and reportSpan calls use
        // the new one.
        return spanSampler.getDelegatedSampler();
    }

    @Override
    public void setSampler(Sampler<MelravoSpan> sampler) {
        spanSampler.setDelegatedSampler(sampler);
    }

    @Override
    public MonitoringDataReporter getReporter() {
        return spanReporter.getDelegatedMonitoringDataReporter();
    }

    @Override
    public void setReporter(MonitoringDataReporter reporter) {
        spanReporter.setDelegatedMonitoringDataReporter(reporter);
    }

    @Override
    public Collection<MelravoSpanContextCodec> getSpanContextCodecs() {
        return Collections.unmodifiableCollection(spanContextCodecs.values());
    }

    @Override
    public void registerSpanContextCodec(MelravoSpanContextCodec spanContextCodec) {
        // A codec replaces any codec already registered for the same format.
        spanContextCodecs.put(spanContextCodec.getFormat(), spanContextCodec);
    }

    @Override
    public void deregisterSpanContextCodec(MelravoSpanContextCodec spanContextCodec) {
        // The two-argument remove drops the entry only while the format still maps to this codec,
        // so deregistering a codec that another one has since replaced leaves the newer one in
        // place.
        spanContextCodecs.remove(spanContextCodec.getFormat(), spanContextCodec);
    }

    @Override
    public void clearSpanContextCodecs() {
        spanContextCodecs.clear();
    }

    @Override
    public Collection<MelravoSpanListener> getSpanListeners() {
        return Collections.unmodifiableList(spanListeners);
    }

    @Override
    public void registerSpanListener(MelravoSpanListener spanListener) {
        spanListeners.add(spanListener);
        // Collections.sort is stable, so listeners with equal order keep their registration order;
        // for example A(1), B(0), C(1) becomes B, A, C.
        sortSpanListeners(spanListeners);
    }

    @Override
    public void deregisterSpanListener(MelravoSpanListener spanListener) {
        spanListeners.remove(spanListener);
        sortSpanListeners(spanListeners);
    }

    @Override
    public void clearSpanListeners() {
        spanListeners.clear();
    }

    private static void sortSpanListeners(List<MelravoSpanListener> spanListeners) {
        Collections.sort(spanListeners, new Comparator<MelravoSpanListener>() {
            @Override
            public int compare(MelravoSpanListener l1, MelravoSpanListener l2) {
                return Integer.compare(l1.order(), l2.order());
            }
        });
    }

    /**
     * Sampling is skipped for spans already marked sampled and for spans whose
     * MELRAVO::NO_SAMPLE property is true; both are always reported.
     */
    protected boolean shouldApplySampling(MelravoSpan span) {
        if (span.isSampled()) {
            return false;
        }
        // check if no-sample has been requested
        Boolean noSample = span.getProperty("MELRAVO::NO_SAMPLE");
        // An absent property gives null, which is not Boolean.TRUE, so sampling then applies.
        if (Boolean.TRUE.equals(noSample)) {
            return false;
        }

        return true;
    }

    protected void doReportSpans(Collection<MelravoSpan> spans) {
        // The group is reported unless the sampler rejects its first span.
        boolean report = true;
        if (spanSampler != null) {
            Iterator<MelravoSpan> spanIter = spans.iterator();
            if (spanIter.hasNext()) {
                // The span returned first by the iterator is treated as the root and decides for
                // the whole collection; for example, if three spans arrive and the first is
                // unsampled and rejected by the sampler, all three are dropped and left unmarked.
                MelravoSpan rootSpan = spanIter.next();
                // do only on root span
                if (shouldApplySampling(rootSpan)) {
                    report = spanSampler.isSampled(rootSpan);
                }
            }
        }
        if (report) {
            // Marking every span sampled makes later reports of the same spans, such as after
            // reportSpans(false), skip the sampler and report them again.
            spans.forEach(s -> s.setSampled(true)); // mark spans as sampled
            spanReporter.report(spans);
        }
    }

    @Override
    public void reportSpans(Collection<MelravoSpan> spans) {
        doReportSpans(spans);
    }

    @Override
    public void reportSpans() {
        reportSpans(true);
    }

    @Override
    public void reportSpans(boolean remove) {
        // With remove false the recorder keeps the spans, so a later call reports them again.
        Collection<MelravoSpan> spans = remove ? spanRecorder.remove() : spanRecorder.get();
        // For example, spans A(t1,x1), B(t1,x2) and C(t1,x1) form the groups [A, C] and [B] in
        // first-seen order, and A alone decides sampling for C.
        if (spans != null) {
            // Grouped by trace and transaction as the recorder keeps them, so each transaction's
            // spans are sampled separately, as in reportSpans(traceId).
            spans.stream().collect(Collectors.groupingBy(s -> Arrays.asList(s.getTraceId(), s.getTransactionId()),
                    LinkedHashMap::new, Collectors.toList())).values().forEach(this::doReportSpans);
        }
    }

    @Override
    public void reportSpans(String traceId) {
        reportSpans(traceId, true);
    }

    @Override
    public void reportSpans(String traceId, boolean remove) {
        // Each value of the returned map is sampled and reported as its own group, independently
        // of the other entries.
        Map<String, Collection<MelravoSpan>> traceSpans = remove ?
            spanRecorder.remove(traceId) : spanRecorder.get(traceId);
        if (traceSpans != null) {
            for (Map.Entry<String, Collection<MelravoSpan>> e : traceSpans.entrySet()) {
                doReportSpans(e.getValue());
            }
        }
    }

    @Override
    public void reportSpans(String traceId, String transactionId) {
        reportSpans(traceId, transactionId, true);
    }

    @Override
    public void reportSpans(String traceId, String transactionId, boolean remove) {
        Collection<MelravoSpan> spans = remove ?
            spanRecorder.remove(traceId, transactionId) : spanRecorder.get(traceId, transactionId);
        if (spans != null) {
            doReportSpans(spans);
        }
    }

    @Override
    public void reportSpan(MelravoSpan span) {
        boolean report = true;
        // A single span is its own group: it is reported without sampling when it is already
        // sampled or marked MELRAVO::NO_SAMPLE, and otherwise only if the sampler accepts it.
        if (!span.isSampled() && spanSampler != null) {
            if (shouldApplySampling(span)) {
                report = spanSampler.isSampled(span);
            }
        }
        if (report) {
            span.setSampled(true);
            spanReporter.report(span);
        }
    }
}
