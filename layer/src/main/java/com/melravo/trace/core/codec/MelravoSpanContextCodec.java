package com.melravo.trace.core.codec;

import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoSpanContext;

import java.io.IOException;

/**
 * Writes span contexts into, and reads them from, the carriers of one {@link MelravoFormat}.
 *
 * @param <C> the carrier type
 */
public interface MelravoSpanContextCodec<C> {

    /**
     * @return the format that this codec serves
     */
    MelravoFormat<C> getFormat();

    /**
     * Writes the span context's entries into the carrier. An implementation may refuse: the OTEL
     * header codec always throws UnsupportedOperationException.
     */
    void inject(MelravoSpanContext spanContext, C carrier) throws IOException;

    /**
     * @return the span context that the carrier holds, or null if it holds none
     */
    MelravoSpanContext extract(C carrier) throws IOException;
}
