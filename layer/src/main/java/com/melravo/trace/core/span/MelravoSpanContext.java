package com.melravo.trace.core.span;

import java.util.Map;

/**
 * <p>
 * Span context should contain all cross-process state that's necessary to continue a trace
 * across process boundaries:
 * </p>
 * <ol>
 * <li>Baggage Items</li>
 * <li>Trace and span ids of parent</li>
 * </ol>
 */
public interface MelravoSpanContext {

    /**
     * Gets trace id
     *
     * @return the trace id
     */
    String toTraceId();

    /**
     * Gets span id
     *
     * @return the span id
     */
    String toSpanId();

    /**
     * Gets the key:value baggage items iterator
     *
     * @return an iterator of key:value baggage items
     */
    Iterable<Map.Entry<String, String>> baggageItems();

    /**
     * @param spanContext the MelravoSpanContext to check for equality
     * @return true if this MelravoSpanContext is equal to the specified spanContext, false otherwise
     */
    default boolean equals(MelravoSpanContext spanContext) {
        // Same instance, so no field comparison is needed.
        if (this == spanContext) {
            return true;
        }
        // Null is never equal to a non-null context.
        if (spanContext == null) {
            return false;
        }
        // Any implementation compares, as only the interface's getters are read.
        // Only trace id, transaction id, span id and baggage are compared. The sampled flag, the
        // remote flag and local baggage do not affect the result.
        final String traceId1 = getTraceId();
        final String transactionId1 = getTransactionId();
        final String spanId1 = getSpanId();
        final Map<String, String> baggageItems1 = getBaggageItems();

        final String traceId2 = spanContext.getTraceId();
        final String transactionId2 = spanContext.getTransactionId();
        final String spanId2 = spanContext.getSpanId();
        final Map<String, String> baggageItems2 = spanContext.getBaggageItems();

        // Null-safe comparison: two null ids count as equal, and null against non-null does not.
        if (traceId1 != null ? !traceId1.equals(traceId2) : traceId2 != null) {
            return false;
        }
        if (transactionId1 != null ? !transactionId1.equals(transactionId2) : transactionId2 != null) {
            return false;
        }
        if (spanId1 != null ? !spanId1.equals(spanId2) : spanId2 != null) {
            return false;
        }
        // Map equality ignores entry order and compares keys and values.
        return baggageItems1 != null ? baggageItems1.equals(baggageItems2) : baggageItems2 == null;
    }

    /**
     * Gets traceid
     *
     * @return the traceid
     */
    String getTraceId();

    /**
     * Gets transactionid
     *
     * @return the transactionid
     */
    String getTransactionId();

    /**
     * Gets spanid
     *
     * @return the spanid
     */
    String getSpanId();

    /**
     * Gets baggage items
     *
     * @return the map of baggage items
     */
    Map<String, String> getBaggageItems();

    /**
     * Gets baggage item
     *
     * @param itemName the name of the baggage item to get
     * @return the baggage item for itemName
     */
    String getBaggageItem(String itemName);

    /**
     * Sets baggage item
     *
     * @param itemName the name of the baggage item to set
     * @param itemValue the baggage item
     */
    void setBaggageItem(String itemName, String itemValue);

    /**
     * Gets local baggage item
     *
     * @param itemName the name of the baggage item to get
     * @return the baggage item for itemName
     */
    <T> T getLocalBaggageItem(String itemName);

    /**
     * Sets local baggage item
     *
     * @param itemName the name of the baggage item to set
     * @param itemValue the baggage item
     */
    void setLocalBaggageItem(String itemName, Object itemValue);

    /**
     * Gets local baggage items
     *
     * @return the map of local baggage items
     */
    Map<String, Object> getLocalBaggageItems();

    /**
     * @return true if this is sampled, false otherwise
     */
    boolean isSampled();

    /**
     * Allows explicit definition of the span sampled property
     *
     * @param isSampled sampled property
     */
    void setSampled(boolean isSampled);

    /**
     * @return true if this is remote, false otherwise
     */
    boolean isRemote();
}
