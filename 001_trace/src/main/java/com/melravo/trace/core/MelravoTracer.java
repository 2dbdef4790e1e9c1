/*
 * Implements an OpenTracing-style tracer. Its spans are built by builders that share one span
 * counter, are kept by a span recorder, and are handed to a reporter after a sampling decision.
 * The reporter and sampler are each held inside a delegating wrapper, so they can be swapped or
 * reset at runtime while the tracer keeps the same fields. Inject and extract look up a codec by
 * format, and listeners are kept sorted by their order value. Span groups are reported either
 * straight from a given collection or by pulling them from the recorder, with or without removing
 * them.
 */
package com.melravo.trace.core;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.common.sample.impl.DelegatedSampler;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.codec.MelravoSpanContextCodec;
import com.melravo.trace.core.scope.MelravoScopeManager;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanBuilder;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.core.span.MelravoSpanRecorder;
import com.melravo.trace.core.span.impl.StandardMelravoSpanBuilder;
import com.melravo.trace.thirdparty.io.opentracing.Scope;
import com.melravo.trace.thirdparty.io.opentracing.SpanContext;
import com.melravo.trace.thirdparty.io.opentracing.Tracer;
import com.melravo.trace.thirdparty.io.opentracing.propagation.Format;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link MelravoTracer} implements {@link Tracer} to provide trace data collection.
 */
public class MelravoTracer implements Tracer {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Always a delegating wrapper, so setReporter changes where spans go without replacing this
     * final field.
     */
    private final DelegatedMonitoringDataReporter spanReporter;

    private final MelravoScopeManager scopeManager;

    private final MelravoSpanRecorder spanRecorder;

    private final DelegatedSampler<MelravoSpan> spanSampler;

    /**
     * The sampler passed to the constructor, kept so that resetSampler can restore it after
     * setSampler.
     */
    private final Sampler<MelravoSpan> givenSpanSampler;

    private final List<MelravoSpanListener> spanListeners;

    private final Map<Format, MelravoSpanContextCodec> spanContextCodecs;

    /**
     * Shared by every builder from buildSpan, so all spans of this tracer draw from one counter.
     */
    private final AtomicLong spanCounter = new AtomicLong(0L);

    public MelravoTracer(MonitoringDataReporter spanReporter,
                            MelravoScopeManager scopeManager,
                            MelravoSpanRecorder spanRecorder,
                            Sampler<MelravoSpan> spanSampler,
                            Collection<MelravoSpanListener> spanListeners,
                            Map<Format, MelravoSpanContextCodec> spanContextCodecs) {

        // A null reporter is wrapped as is, giving a wrapper with no delegate that drops reports
        // until setReporter is called.
        this.spanReporter = wrapReporter(spanReporter);

        //noinspection ConstantConditions
        if(scopeManager == null)
            throw new IllegalArgumentException("Scope manager is mandatory");
        this.scopeManager = scopeManager;

        //noinspection ConstantConditions
        if(spanRecorder == null)
            throw new IllegalArgumentException("Span recorder is mandatory");
        this.spanRecorder = spanRecorder;

        this.givenSpanSampler = spanSampler;
        this.spanSampler = wrapSampler(spanSampler);
        this.spanListeners = spanListeners != null ? new ArrayList<>(spanListeners) : Collections.EMPTY_LIST;
        // The given map is used as it is and not copied, so registering and deregistering codecs
        // changes the caller's map.
        this.spanContextCodecs = spanContextCodecs != null ? spanContextCodecs : Collections.EMPTY_MAP;
    }

    private static DelegatedMonitoringDataReporter wrapReporter(MonitoringDataReporter spanReporter) {
        // An existing delegating reporter is reused instead of being wrapped a second time, so
        // swaps made through it are seen both by its holder and by this tracer.
        return spanReporter instanceof DelegatedMonitoringDataReporter ? (DelegatedMonitoringDataReporter) spanReporter : new DelegatedMonitoringDataReporter<>(spanReporter);
    }

    private static DelegatedSampler<MelravoSpan> wrapSampler(Sampler<MelravoSpan> spanSampler) {
        return spanSampler instanceof DelegatedSampler ? (DelegatedSampler<MelravoSpan>) spanSampler : new DelegatedSampler<>(spanSampler);
    }


    @Override
    public MelravoScopeManager scopeManager() {
        return scopeManager;
    }

    public MelravoSpanRecorder spanRecorder() {
        return spanRecorder;
    }

    public Collection<MelravoSpanListener> spanListeners() {
        return spanListeners;
    }

    @Override
    public MelravoSpan activeSpan() {

        Scope scope = scopeManager.active();
        //noinspection ConstantConditions
        if(scope == null)
            return null;

        // The cast expects the scope manager to hold only this tracer's spans; any other span type
        // throws ClassCastException.
        return (MelravoSpan) scope.span();
    }

    @Override
    public MelravoSpanBuilder buildSpan(String operationName) {
        return new StandardMelravoSpanBuilder(this, operationName, spanCounter);
    }

    @Override
    public <C> void inject(SpanContext spanContext, Format<C> format, C c) {

        // Other SpanContext types are rejected because the codecs here accept only
        // MelravoSpanContext.
        if(!(spanContext instanceof MelravoSpanContext))
            throw new IllegalArgumentException("Only 'MelravoSpanContext' is allowed");

        inject((MelravoSpanContext) spanContext, format, c);
    }

    public <C> void inject(MelravoSpanContext spanContext, Format<C> format, C c) {

        // Codecs are looked up by the exact format key. A format with no registered codec fails
        // with IllegalArgumentException before anything is written to the carrier.
        MelravoSpanContextCodec<C> codec = spanContextCodecs.get(format);
        if(codec == null)
            throw new IllegalArgumentException("Unsupported format: " + format);

        try {
            codec.inject(spanContext, c);
        } catch (IOException e) {
            // The checked IOException goes to sneakyThrow instead of being declared, since this
            // method declares no checked exceptions.
            ExceptionUtils.sneakyThrow(e);
        }
    }

    @Override
    public <C> MelravoSpanContext extract(Format<C> format, C c) {

        MelravoSpanContextCodec<C> codec = spanContextCodecs.get(format);
        if(codec == null)
            throw new IllegalArgumentException("Unsupported format: " + format);

        try {
            return codec.extract(c);
        } catch (IOException e) {
            ExceptionUtils.sneakyThrow(e);
        }

        // Reached only if sneakyThrow returns normally after an IOException.
        return null;
    }

    public Sampler<MelravoSpan> getSampler() {
        // Returns the current delegate, not the wrapper, so callers see the sampler last set by
        // setSampler.
        return spanSampler.getDelegatedSampler();
    }

    public void setSampler(Sampler<MelravoSpan> sampler) {
        spanSampler.setDelegatedSampler(sampler);
    }

    public void resetSampler() {
        spanSampler.setDelegatedSampler(givenSpanSampler);
    }

    public MonitoringDataReporter getReporter() {
        return spanReporter.getDelegatedMonitoringDataReporter();
    }

    public void setReporter(MonitoringDataReporter reporter) {
        spanReporter.setDelegatedMonitoringDataReporter(reporter);
    }

    public Collection<MelravoSpanContextCodec> getSpanContextCodecs() {
        return Collections.unmodifiableCollection(spanContextCodecs.values());
    }

    public void registerSpanContextCodec(MelravoSpanContextCodec spanContextCodec) {
        // Keyed by the codec's own format, so a codec for an already registered format replaces
        // the old one.
        spanContextCodecs.put(spanContextCodec.getFormat(), spanContextCodec);
    }

    public void deregisterSpanContextCodec(MelravoSpanContextCodec spanContextCodec) {
        // The two-argument remove drops the entry only while this exact codec is still registered
        // for its format, so a replacement is left in place.
        spanContextCodecs.remove(spanContextCodec.getFormat(), spanContextCodec);
    }

    public void clearSpanContextCodecs() {
        spanContextCodecs.clear();
    }

    public Collection<MelravoSpanListener> getSpanListeners() {
        return Collections.unmodifiableList(spanListeners);
    }

    public void registerSpanListener(MelravoSpanListener spanListener) {
        spanListeners.add(spanListener);
        // The list is sorted again after each change so it stays in ascending order() order;
        // Collections.sort is stable, so listeners with equal order keep their registration order.
        sortSpanListeners(spanListeners);
    }

    public void deregisterSpanListener(MelravoSpanListener spanListener) {
        spanListeners.remove(spanListener);
        sortSpanListeners(spanListeners);
    }

    public void clearSpanListeners() {
        spanListeners.clear();
    }

    private static void sortSpanListeners(List<MelravoSpanListener> spanListeners) {
        Collections.sort(spanListeners, new Comparator<MelravoSpanListener>() {
            @Override
            public int compare(MelravoSpanListener l1, MelravoSpanListener l2) {
                // Integer.compare avoids the overflow that a subtraction could hit; orders 5, -1
                // and 3 sort as -1, 3, 5.
                return Integer.compare(l1.order(), l2.order());
            }
        });
    }

    /**
     * Spans that are already sampled, or that are flagged with the MELRAVO::NO_SAMPLE property,
     * skip the sampler and are always reported.
     */
    protected boolean shouldApplySampling(MelravoSpan span) {

        if(span.isSampled())
            return false;

        // A missing property is null and means sampling applies; a value of any type other than
        // Boolean makes this cast throw ClassCastException.
        Boolean noSample = (Boolean) span.getProperty("MELRAVO::NO_SAMPLE");
        if(Boolean.TRUE.equals(noSample))
            return false;

        return true;
    }

    protected void doReportSpans(Collection<MelravoSpan> spans) {

        boolean report = true;

        // Sampling section

        if(spanSampler != null) {

            // Only the first span of the collection is sampled, and its decision covers the whole
            // group. For example, if the sampler rejects that span in a group of three, none of
            // the three is reported. An empty collection skips sampling and is still passed to the
            // reporter.
            Iterator<MelravoSpan> spanIter = spans.iterator();
            if(spanIter.hasNext()) {

                MelravoSpan rootSpan = spanIter.next();
                if(shouldApplySampling(rootSpan))
                    report = spanSampler.isSampled(rootSpan);
            }
        }

        if(report) {

            // Marking every span as sampled makes later reports of the same spans bypass the
            // sampler through shouldApplySampling.
            spans.forEach(s -> s.setSampled(true));

            // Reporting section

            spanReporter.report(spans);
        }
    }

    public void reportSpans(Collection<MelravoSpan> spans){
        doReportSpans(spans);
    }

    public void reportSpans(){
        reportSpans(true);
    }

    public void reportSpans(boolean remove){
        // remove takes the spans out of the recorder, while get leaves them there, so a later call
        // may report them again.
        Collection<MelravoSpan> spans = remove ? spanRecorder.remove() : spanRecorder.get();
        if(spans != null)
           doReportSpans(spans);
    }

    public void reportSpans(String traceId){
        reportSpans(traceId, true);
    }

    public void reportSpans(String traceId, boolean remove){
        // Each group in the returned map is sampled and reported on its own, so one trace may be
        // only partly reported when its groups get different decisions.
        Map<String, Collection<MelravoSpan>> traceSpans = remove ? spanRecorder.remove(traceId) : spanRecorder.get(traceId);
        if(traceSpans != null)
            for(Map.Entry<String, Collection<MelravoSpan>> e : traceSpans.entrySet())
                doReportSpans(e.getValue());
    }

    public void reportSpans(String traceId, String transactionId){
        reportSpans(traceId, transactionId, true);
    }

    public void reportSpans(String traceId, String transactionId, boolean remove){
        Collection<MelravoSpan> spans = remove ? spanRecorder.remove(traceId, transactionId) : spanRecorder.get(traceId, transactionId);
        if(spans != null)
            doReportSpans(spans);
    }

    public void reportSpan(MelravoSpan span){

        boolean report = true;

        // The sampled check repeats the first test in shouldApplySampling. Unlike the batch path,
        // the sampler here judges this single span.
        if(!span.isSampled() && spanSampler != null) {
            if(shouldApplySampling(span))
                report = spanSampler.isSampled(span);
        }

        if(report) {
            span.setSampled(true);
            spanReporter.report(span);
        }
    }
}
