package com.melravo.trace.core.span;

import com.melravo.trace.common.entity.Ordered;

/**
 * Ordered sets the sequence in which listeners receive the callbacks below.
 */
public interface MelravoSpanListener extends Ordered {

    /**
     * Invoked when a span is started
     * @param span the started span
     */
    default void onSpanStarted(MelravoSpan span) {

    }

    /**
     * Invoked when a span is activated
     * @param span the activated span
     */
    default void onSpanActivated(MelravoSpan span) {

    }

    /**
     * Invoked after all span details are initialized
     * @param span the initialized span
     */
    default void onSpanInitialized(MelravoSpan span) {

    }

    /**
     * Invoked when a span is finished
     * @param span the finished span
     */
    default void onSpanFinished(MelravoSpan span) {

    }

    /**
     * @return true if exception during callback invocation have to be rethrown, false otherwise
     */
    default boolean failOnError() {
        // By default a listener's callback error is not rethrown. Override this to return true
        // when a failure must surface.
        return false;
    }

}
