package com.melravo.trace.core.codec.impl;

import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoTextMap;

/**
 * The format of the W3C Trace Context headers that OpenTelemetry propagates.
 */
public final class OTELMelravoFormat implements MelravoFormat<MelravoTextMap> {

    /**
     * The single instance. The private constructor keeps it the only one, so this format can be
     * compared by identity.
     */
    public static final MelravoFormat<MelravoTextMap> OTEL_HTTP_HEADERS = new OTELMelravoFormat();

    private OTELMelravoFormat() {
    }

    @Override
    public String toString() {
        return "OTEL_HTTP_HEADERS";
    }
}
