package com.melravo.trace.core.scope;

import com.melravo.trace.core.span.MelravoSpan;

/**
 * Keeps which span is active on each thread.
 */
public interface MelravoScopeManager {

    /**
     * Activates the span without finishing it when the scope closes.
     *
     * @param span the span to activate
     * @return the scope of the activation
     */
    MelravoScope activate(MelravoSpan span);

    /**
     * Activates the span.
     *
     * @param span              the span to activate
     * @param finishSpanOnClose whether closing the scope finishes the span
     * @return the scope of the activation
     */
    MelravoScope activate(MelravoSpan span, boolean finishSpanOnClose);

    /**
     * @return the active scope of the current thread, or null
     */
    MelravoScope active();

    /**
     * Drops every activation of the current thread, without finishing their spans.
     */
    void deactivate();
}
