package com.melravo.trace.core.scope;

import com.melravo.trace.core.span.MelravoSpan;

import java.io.Closeable;

/**
 * The activation of a span on the current thread. Closing it ends the activation.
 */
public interface MelravoScope extends Closeable {

    /**
     * @return the span that this scope activates
     */
    MelravoSpan span();

    /**
     * Ends the activation: the span that was active before becomes active again.
     */
    @Override
    void close();
}
