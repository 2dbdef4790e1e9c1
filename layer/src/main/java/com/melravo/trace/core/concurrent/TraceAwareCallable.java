/*
 * Runs a Callable with a chosen span active. The constructors without a span argument capture the
 * tracer's active span on the constructing thread, and call activates it on whichever thread
 * invokes it. The scope is closed in a finally block, so the span is deactivated even when the
 * delegate throws. Tracer and span are transient, so a deserialized copy has a null tracer and
 * calls the delegate directly.
 */
package com.melravo.trace.core.concurrent;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class TraceAwareCallable<V> implements Callable<V>, Serializable {
    private final Callable<V> delegate;
    private final transient MelravoTracer tracer;
    private final transient MelravoSpan span;

    public TraceAwareCallable(final Callable<V> delegate) {
        this.delegate = delegate;
        this.tracer = TraceSupport.getTracer();
        this.span = this.tracer.activeSpan();
    }

    public TraceAwareCallable(final Callable<V> delegate, final MelravoTracer tracer) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = this.tracer.activeSpan();
    }

    public TraceAwareCallable(final Callable<V> delegate, final MelravoTracer tracer, final MelravoSpan span) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = span;
    }

    @Override
    public V call() throws Exception {
        if (this.tracer == null) {
            return this.delegate.call();
        } else {
            // readyToCall separates two kinds of failure. If activating the scope fails, the
            // delegate is called once without the span. An exception from the delegate or from
            // closing the scope is rethrown unchanged.
            boolean readyToCall = false;

            try {
                MelravoScope scope = this.span == null ? null : this.tracer.scopeManager().activate(this.span, false);

                V result;
                try {
                    readyToCall = true;
                    result = this.delegate.call();
                } finally {
                    if (scope != null) {
                        scope.close();
                    }

                }

                return result;
            } catch (Throwable t) {
                if (readyToCall) {
                    ExceptionUtils.sneakyThrow(t);
                    return null;
                } else {
                    // Scope activation failed, so call without the span
                    return this.delegate.call();
                }
            }
        }
    }
}
