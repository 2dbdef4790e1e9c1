package com.melravo.trace.core.id;

import java.util.UUID;

/**
 * Generates the ids of traces, transactions and spans: random UUIDs.
 */
public final class IdProvider {

    private IdProvider() {
    }

    public static String generateTraceId() {
        // Random UUIDs, 36 characters with hyphens, unlike the 32-hex trace id that a traceparent
        // carries.
        return UUID.randomUUID().toString();
    }

    public static String generateTransactionId() {
        return UUID.randomUUID().toString();
    }

    public static String generateSpanId() {
        return UUID.randomUUID().toString();
    }
}
