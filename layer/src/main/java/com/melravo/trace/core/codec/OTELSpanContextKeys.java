package com.melravo.trace.core.codec;

/**
 * Names of the W3C Trace Context headers that OpenTelemetry propagates a span context in.
 */
public enum OTELSpanContextKeys {

    /**
     * Kept lower-case because incoming header names are lower-cased before they are compared with
     * it.
     */
    TRACEPARENT("traceparent"),
    TRACESTATE("tracestate");

    private final String name;

    OTELSpanContextKeys(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
