package com.melravo.trace.core.codec;

/**
 * Names of the entries that carry a span context in text maps and HTTP headers.
 */
public enum MelravoSpanContextKeys {

    /**
     * Names are lower-case, as in x-melravo-trace-id, because the codecs lower-case incoming keys
     * before comparing them.
     */
    TRACE_ID(MelravoSpanContextKeys.PREFIX + "trace-id"),
    TRANSACTION_ID(MelravoSpanContextKeys.PREFIX + "transaction-id"),
    SPAN_ID(MelravoSpanContextKeys.PREFIX + "span-id"),
    RESOURCE_NAME(MelravoSpanContextKeys.PREFIX + "resource-name");

    /**
     * Every entry name starts with this prefix.
     */
    public static final String PREFIX = "x-melravo-";

    private final String name;

    MelravoSpanContextKeys(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
