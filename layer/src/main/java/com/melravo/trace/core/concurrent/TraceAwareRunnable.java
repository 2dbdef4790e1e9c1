/*
 * Runs a Runnable with a captured span active on the executing thread. The constructors without a
 * span argument take the tracer's active span at construction, so the span of the submitting
 * thread carries over to the worker. The scope is closed in finally whether or not the delegate
 * throws. Tracer and span are transient, so a deserialized instance has no tracer and just runs
 * the delegate.
 */
package com.melravo.trace.core.concurrent;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;

import java.io.Serializable;

public class TraceAwareRunnable implements Runnable, Serializable {
    private final Runnable delegate;
    private final transient MelravoTracer tracer;
    private final transient MelravoSpan span;

    public TraceAwareRunnable(final Runnable delegate) {
        this.delegate = delegate;
        this.tracer = TraceSupport.getTracer();
        this.span = this.tracer.activeSpan();
    }

    public TraceAwareRunnable(final Runnable delegate, final MelravoTracer tracer) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = this.tracer.activeSpan();
    }

    public TraceAwareRunnable(final Runnable delegate, final MelravoTracer tracer, final MelravoSpan span) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = span;
    }

    @Override
    public void run() {
        if (this.tracer == null) {
            this.delegate.run();
        } else {
            // If activate throws, readyToRun is still false and the delegate runs once without a
            // span. A throw from the delegate or from closing the scope is rethrown.
            boolean readyToRun = false;

            try {
                MelravoScope scope = this.span == null ? null : this.tracer.scopeManager().activate(this.span, false);

                try {
                    readyToRun = true;
                    this.delegate.run();
                } finally {
                    if (scope != null) {
                        scope.close();
                    }

                }
            } catch (Throwable t) {
                if (readyToRun) {
                    ExceptionUtils.sneakyThrow(t);
                } else {
                    // Scope activation failed, so run without the span
                    this.delegate.run();
                }
            }

        }
    }
}
