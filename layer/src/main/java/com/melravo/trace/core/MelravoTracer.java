package com.melravo.trace.core;

import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.core.codec.MelravoSpanContextCodec;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.scope.MelravoScopeManager;
import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanBuilder;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.core.span.MelravoSpanRecorder;

import java.util.Collection;

/**
 * The Interface MelravoTracer.
 */

public interface MelravoTracer {

	/**
	 * Gets the scope manager.
	 *
	 * @return the scope manager
	 */
	MelravoScopeManager scopeManager();

	/**
	 * Gets the span recorder.
	 *
	 * @return the span recorder
	 */
	MelravoSpanRecorder spanRecorder();

	/**
	 * Get the active span from scope manager.
	 *
	 * @return the active span
	 */
	MelravoSpan activeSpan();

	/**
	 * Start building a new span.
	 *
	 * @param operationName the operation name
	 * @return the span builder
	 */
	MelravoSpanBuilder buildSpan(String operationName);

	/**
	 * Associate and existing span to a new scope.
	 *
	 * @param span the span
	 * @return the scope
	 */
	MelravoScope activateSpan(MelravoSpan span);

	/**
	 * Inject a trace context into the given carrier.
	 *
	 * @param <C>         the generic type
	 * @param spanContext a span context to be injected into the carrier
	 * @param format      format used to format the injected trace. Must have a
	 *                    {@link MelravoSpanContextCodec} registered
	 * @param carrier     the carrier of the trace context
	 */
	<C> void inject(MelravoSpanContext spanContext, MelravoFormat<C> format, C carrier);

	/**
	 * Extract a trace context from a given carrier.
	 *
	 * @param <C>     the generic type
	 * @param format  the format
	 * @param carrier the carrier
	 * @return the melravo span context
	 */
	<C> MelravoSpanContext extract(MelravoFormat<C> format, C carrier);
	
	/**
	 * No contract is written for this method. TraceSupport never calls it, even when setTracer
	 * swaps in another tracer, so closing a replaced tracer is left to whoever replaces it.
	 */
	void close();
	
	/**
	 * Get the sampler.
	 *
	 * @return the sampler
	 */
	Sampler<MelravoSpan> getSampler();

	/**
	 * Set the sampler.
	 *
	 * @param sampler the sampler
	 */
	void setSampler(Sampler<MelravoSpan> sampler);

	/**
	 * Get the reporter.
	 *
	 * @return the reporter
	 */
	MonitoringDataReporter getReporter();

	/**
	 * Set the reporter.
	 *
	 * @param reporter the reporter
	 */
	void setReporter(MonitoringDataReporter reporter);

	/**
	 * Get the span context codecs.
	 *
	 * @return the span context codecs
	 */
	Collection<MelravoSpanContextCodec> getSpanContextCodecs();

	/**
	 * Register the span context codec.
	 *
	 * @param spanContextCodec the span context codec
	 */
	void registerSpanContextCodec(MelravoSpanContextCodec spanContextCodec);

	/**
	 * Deregister the span context codec.
	 *
	 * @param spanContextCodec the span context codec
	 */
	void deregisterSpanContextCodec(MelravoSpanContextCodec spanContextCodec);

	/**
	 * Clear all span context codecs.
	 */
	void clearSpanContextCodecs();

	/**
	 * Get the span listeners.
	 *
	 * @return the span listeners
	 */
	Collection<MelravoSpanListener> getSpanListeners();

	/**
	 * Register the span listener.
	 *
	 * @param spanListener the span listener
	 */
	void registerSpanListener(MelravoSpanListener spanListener);

	/**
	 * Deregister the span listener.
	 *
	 * @param spanListener the span listener
	 */
	void deregisterSpanListener(MelravoSpanListener spanListener);

	/**
	 * Clear all span listeners.
	 */
	void clearSpanListeners();

	/**
	 * Report the spans.
	 *
	 * @param spans the spans
	 */
	void reportSpans(Collection<MelravoSpan> spans);

	/**
	 * Report the spans.
	 */
	void reportSpans();

	/**
	 * Report the spans.
	 *
	 * @param remove whether the reported spans are removed from the span recorder
	 */
	void reportSpans(boolean remove);

	/**
	 * Report the spans.
	 *
	 * @param traceId the trace id
	 */
	void reportSpans(String traceId);

	/**
	 * Report the spans.
	 *
	 * @param traceId       the trace id
	 * @param remove        whether the reported spans are removed from the span recorder
	 */
	void reportSpans(String traceId, boolean remove);

	/**
	 * Report the spans.
	 *
	 * @param traceId       the trace id
	 * @param transactionId the transaction id
	 */
	void reportSpans(String traceId, String transactionId);

	/**
	 * Report the spans.
	 *
	 * @param traceId       the trace id
	 * @param transactionId the transaction id
	 * @param remove        whether the reported spans are removed from the span recorder
	 */
	void reportSpans(String traceId, String transactionId, boolean remove);

	/**
	 * Single-span form of reportSpans(Collection). TraceSupport.reportSpan forwards its argument
	 * here unchanged, so how a null or unsampled span is treated is decided by the implementation
	 * alone.
	 */
	void reportSpan(MelravoSpan span);

}
