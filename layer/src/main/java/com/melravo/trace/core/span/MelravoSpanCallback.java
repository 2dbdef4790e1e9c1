package com.melravo.trace.core.span;

/**
 * Callbacks informing a parent span about child span state
 */
public interface MelravoSpanCallback {

    /**
     * Callback on child span started
     * @param span child span
     */
    default void onChildSpanStarted(MelravoSpan span) {

    }

    /**
     * Callback on child span activated
     * @param span child span
     */
    default void onChildSpanActivated(MelravoSpan span) {

    }

}
