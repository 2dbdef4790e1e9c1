/*
 * Wraps a Supplier so that get runs with a captured span active on the calling thread. By default
 * the span is the tracer's active span when the wrapper is built, which lets a value computed on
 * another thread stay in the same trace. The scope is closed in finally before the result is
 * returned or the exception propagates. The transient fields are null after deserialization, so
 * get then delegates directly.
 */
package com.melravo.trace.core.concurrent;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;

import java.io.Serializable;
import java.util.function.Supplier;

public class TraceAwareSupplier<T> implements Supplier<T>, Serializable {
    private final Supplier<T> delegate;
    private final transient MelravoTracer tracer;
    private final transient MelravoSpan span;

    public TraceAwareSupplier(final Supplier<T> delegate) {
        this.delegate = delegate;
        this.tracer = TraceSupport.getTracer();
        this.span = this.tracer.activeSpan();
    }

    public TraceAwareSupplier(final Supplier<T> delegate, final MelravoTracer tracer) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = this.tracer.activeSpan();
    }

    public TraceAwareSupplier(final Supplier<T> delegate, final MelravoTracer tracer, final MelravoSpan span) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.span = span;
    }

    @Override
    public T get() {
        if (this.tracer == null) {
            return this.delegate.get();
        } else {
            // readyToGet is set only after activation succeeds. A failed activation therefore
            // leads to one plain delegate call, while a throw from the delegate or from closing
            // the scope is rethrown.
            boolean readyToGet = false;

            try {
                MelravoScope scope = this.span == null ? null : this.tracer.scopeManager().activate(this.span, false);

                T result;
                try {
                    readyToGet = true;
                    result = this.delegate.get();
                } finally {
                    if (scope != null) {
                        scope.close();
                    }

                }

                return result;
            } catch (Throwable t) {
                if (readyToGet) {
                    ExceptionUtils.sneakyThrow(t);
                    return null;
                } else {
                    // Scope activation failed, so get without the span
                    return this.delegate.get();
                }
            }
        }
    }
}
