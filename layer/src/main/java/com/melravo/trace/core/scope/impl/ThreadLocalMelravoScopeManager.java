package com.melravo.trace.core.scope.impl;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.scope.MelravoScopeManager;
import com.melravo.trace.core.span.CommonProperties;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanCallback;
import com.melravo.trace.core.span.MelravoSpanListener;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/**
 * Keeps the scopes of each thread as a stack: activating a span pushes a scope, closing it restores the scope it
 * replaced. Activation notifies the span listeners and the span callbacks of the span that was active.
 */
public class ThreadLocalMelravoScopeManager implements MelravoScopeManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadLocalMelravoScopeManager.class);

    /**
     * Top of this thread's scope stack. Each scope links to the one below it through previous.
     */
    private final ThreadLocal<ThreadLocalMelravoScope> activeScope = new ThreadLocal<>();

    @Override
    public MelravoScope activate(MelravoSpan span) {
        return activate(span, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public MelravoScope activate(MelravoSpan span, boolean finishSpanOnClose) {
        ThreadLocalMelravoScope previous = activeScope.get();
        ThreadLocalMelravoScope scope = new ThreadLocalMelravoScope(span, finishSpanOnClose, previous);
        // The new scope becomes active before callbacks and listeners run, so they see span as
        // active.
        activeScope.set(scope);
        if (previous != null) {
            List<MelravoSpanCallback> spanCallbacks = previous.span.getProperty(CommonProperties.SPAN_CALLBACKS);
            if (spanCallbacks != null) {
                for (MelravoSpanCallback spanCallback : spanCallbacks) {
                    // Callback exceptions are not caught. One aborts activation after the new
                    // scope is already set.
                    spanCallback.onChildSpanActivated(span);
                }
            }
        }
        Collection<MelravoSpanListener> spanListeners = span.getTracer() != null ? span.getTracer().getSpanListeners() : null;
        if (spanListeners != null) {
            for (MelravoSpanListener spanListener : spanListeners) {
                // A failing listener is logged and the rest still run, unless failOnError
                // rethrows. In that case the new scope stays active.
                try {
                    spanListener.onSpanActivated(span);
                } catch (Throwable t) {
                    LOGGER.error("Error occurred while notifying span listener on span activation: " + spanListener, t);
                    if (spanListener.failOnError()) {
                        ExceptionUtils.sneakyThrow(t);
                    }
                }
            }
        }
        return scope;
    }

    @Override
    public MelravoScope active() {
        return activeScope.get();
    }

    @Override
    public void deactivate() {
        // Drops the whole stack at once. Scopes still held by callers then do nothing on close,
        // since none is active.
        activeScope.remove();
    }

    private class ThreadLocalMelravoScope implements MelravoScope {

        private final MelravoSpan span;
        private final boolean finishSpanOnClose;
        private final ThreadLocalMelravoScope previous;

        private ThreadLocalMelravoScope(MelravoSpan span, boolean finishSpanOnClose, ThreadLocalMelravoScope previous) {
            this.span = span;
            this.finishSpanOnClose = finishSpanOnClose;
            this.previous = previous;
        }

        @Override
        public MelravoSpan span() {
            return span;
        }

        /**
         * Only the active scope can be closed; closing any other scope of the thread does nothing. The span is
         * finished while it is still active, so its listeners still see it as the active span.
         */
        @Override
        public void close() {
            if (activeScope.get() != this) {
                return;
            }
            if (finishSpanOnClose) {
                span.finish();
            }
            if (previous != null) {
                // Closing out of order is ignored, so an inner scope left open keeps every outer
                // scope from closing.
                activeScope.set(previous);
            } else {
                activeScope.remove();
            }
        }
    }
}
