/*
 * Executor decorator. When a span is active on the submitting thread, it wraps each task in a
 * TraceAwareRunnable that carries that span to the worker thread. With no active span, the task
 * reaches the delegate unchanged.
 */
package com.melravo.trace.core.concurrent;

import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;

import java.util.concurrent.Executor;

public class TraceAwareExecutor implements Executor {
    private final Executor delegate;
    protected final MelravoTracer tracer;

    public TraceAwareExecutor(Executor executor) {
        this.delegate = executor;
        this.tracer = TraceSupport.getTracer();
    }

    public TraceAwareExecutor(Executor executor, MelravoTracer tracer) {
        this.delegate = executor;
        this.tracer = tracer;
    }

    @Override
    public void execute(Runnable runnable) {
        this.delegate.execute(this.tracer.activeSpan() == null ? runnable : new TraceAwareRunnable(runnable, this.tracer));
    }
}
