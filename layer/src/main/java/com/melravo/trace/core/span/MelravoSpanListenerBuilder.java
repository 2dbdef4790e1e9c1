package com.melravo.trace.core.span;

/**
 * Typed on L, so build() returns the concrete listener type without a cast.
 */
public interface MelravoSpanListenerBuilder<L extends MelravoSpanListener> {

    /**
     * Returns built span listener instance
     *
     * @return a span listener instance built
     */
    L build();

}
