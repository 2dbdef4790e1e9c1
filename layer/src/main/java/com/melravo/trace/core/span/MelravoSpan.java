package com.melravo.trace.core.span;

import com.melravo.trace.common.model.ApplicationAwareMonitoringData;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.MelravoTracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A representation of a unit of work within the distributed transaction
 */
public interface MelravoSpan extends ApplicationAwareMonitoringData {

    /**
     * Fixed type label for every span unless an implementation overrides it.
     */
    default String getType() {
        return "Span";
    }

    /**
     * Get the span context of this span
     *
     * @return the span context of this span
     */
    MelravoSpanContext context();

    /**
     * Sets a key:value tag on the Span.
     * <p>
     * Tag values can be numeric type, string, or boolean. The behavior of tracer implementations when
     * a tag with a non-primitive type is set is undefined. Tracers are free to log an error, drop
     * the tag, or convert the object to a string.
     *
     * @param key
     *            the tag key
     * @param value
     *            the tag value
     *
     * @return a reference to this Span instance for chaining
     */
    MelravoSpan setTag(String key, String value);

    /**
     * Sets a key:value tag on the Span.
     * <p>
     * Tag values can be numeric type, string, or boolean. The behavior of tracer implementations when
     * a tag with a non-primitive type is set is undefined. Tracers are free to log an error, drop
     * the tag, or convert the object to a string.
     *
     * @param key
     *            the tag key
     * @param value
     *            the tag value
     *
     * @return a reference to this Span instance for chaining
     */
    MelravoSpan setTag(String key, boolean value);

    /**
     * Sets a key:value tag on the Span.
     * <p>
     * Tag values can be numeric type, string, or boolean. The behavior of tracer implementations when
     * a tag with a non-primitive type is set is undefined. Tracers are free to log an error, drop
     * the tag, or convert the object to a string.
     *
     * @param key
     *            the tag key
     * @param value
     *            the tag value
     *
     * @return a reference to this Span instance for chaining
     */
    MelravoSpan setTag(String key, Number value);

    /**
     * Add a log record to this Span, as of (wall clock) "now".
     * <p>
     * Calling <tt>log(fields)</tt> is equivalent to calling <tt>log(clock.microTicks(), fields)</tt>.
     *
     * @param fields
     *            the map of String keys to values. Values may be numeric, Boolean, string, or
     *            <code>Map<String, Object></code>.
     *
     * @return a reference to this Span for chaining
     */
    MelravoSpan log(Map<String, ?> fields);

    /**
     * Add a log record to this Span
     *
     * @param timestamp
     *            microsecond timestamp value, as by <tt>Clock.microTicks()</tt>
     * @param fields
     *            the map of String keys to values. Values may be numeric, Boolean, string, or
     *            <code>Map<String, Object></code>.
     *
     * @return a reference to this Span for chaining
     */
    MelravoSpan log(long timestamp, Map<String, ?> fields);

    /**
     * A concise way to record that a specific event occurred at 'now'.
     *
     * @param event
     *            an event name describing the event.
     * @return a reference to this Span for chaining
     * @throws IllegalArgumentException
     *             if event is null or empty
     */
    MelravoSpan log(String event);

    /**
     * A concise way to record that a specific event occurred at 'timestamp.'.
     *
     * @param timestampMicroseconds
     *            The explicit timestamp for the log record
     * @param event
     *            an event name describing the event.
     *
     * @return a reference to this Span for chaining
     * @throws IllegalArgumentException
     *             if the event is null or empty
     */
    MelravoSpan log(long timestampMicroseconds, String event);

    /**
     * Sets a baggage item in the Span (and its SpanContext) as a key/value pair.
     * <p>
     * The baggage item will recursively propagate to all descendant spans, both in-process (via the
     * SpanContext) as well as across process boundaries (because the SpanContext is serialized into
     * "carriers" like HTTP headers or other RPC payloads.
     * <p>
     * Note that for transports with some header-capitalization rules (e.g., HTTP), keys may be
     * oddly capitalized on the receiving side.
     *
     * @param key,
     *            must be non-null. If the key already exists the new value overrides the old value.
     * @param value
     *            the new value for the given key. The behavior for non-string objects is
     *            Tracer-specific.
     *
     * @return this Span instance, for set chaining
     */
    MelravoSpan setBaggageItem(String key, String value);

    /**
     * @return the value of the baggage item identified by the given key, or null if no such item
     *         could be found
     */
    String getBaggageItem(String key);

    /**
     * Sets the string name for the logical operation this span represents.
     *
     * @return this Span instance, for set chaining
     */
    MelravoSpan setOperationName(String operationName);

    /**
     * Finishes the Span at {@link System#currentTimeMillis()}.
     * <p>
     * All Span methods other than context() become no-ops after finish() is called.
     */
    void finish();

    /**
     * Finishes the Span.
     * <p>
     * All Span methods other than context() become no-ops after finish() is called.
     *
     * @param finishTimestamp
     *            an explicit Span finish timestamp as a unix time in milliseconds
     */
    void finish(long finishTimestamp);

    /**
     * Gets Melravo Tracer
     *
     * @return Melravo Tracer
     */
    MelravoTracer getTracer();

    /**
     * Gets the parent span context
     *
     * @return the parent span context
     */
    MelravoSpanContext parentContext();

    /**
     * Gets the trace id
     *
     * @return the trace id
     */
    String getTraceId();

    /**
     * Gets the transaction id
     *
     * @return the transaction id
     */
    String getTransactionId();

    /**
     * Gets the thread id
     *
     * @return the thread id
     */
    long getThreadId();

    /**
     * Gets the span order
     *
     * @return the span order
     */
    long getSpanOrder();

    /**
     * Gets the parent span id
     *
     * @return the parent span id
     */
    String getParentSpanId();

    /**
     * Gets the operation name
     *
     * @return the operation name
     */
    String getOperationName();

    /**
     * Gets the service name
     *
     * @return the service name
     */
    String getServiceName();

    /**
     * Gets the class name
     *
     * @return the class name
     */
    String getClassName();

    /**
     * Gets the domain name
     *
     * @return the domain name
     */
    String getDomainName();

    /**
     * Gets the start timestamp
     *
     * @return the start timestamp
     */
    long getStartTimestamp();

    /**
     * Gets the finish timestamp
     *
     * @return the finish timestamp
     */
    long getFinishTimestamp();

    /**
     * Gets the duration; while the span is not finished, the time elapsed since its start
     *
     * @return the duration
     */
    default long getDuration() {
        // A finish timestamp below the start, for example 0, is read as "not finished yet".
        final long start = getStartTimestamp();
        final long duration = getFinishTimestamp() - start;
        // For example, start 1000 and finish 0 give -1000, so the result becomes now minus 1000
        // and keeps growing until finish() is called.
        if (duration < 0) {
            return System.currentTimeMillis() - start;
        }
        return duration;
    }

    /**
     * Gets the value of the tag identified by the given key
     *
     * @param <T>
     *            the tag type parameter
     * @param tagName
     *            tag name
     *
     * @return the tag value
     */
    <T> T getTag(String tagName);

    /**
     * Gets the tags
     *
     * @return the map of tags
     */
    Map<String, Object> getTags();

    /**
     * Sets a key:value tag on the Span.
     * <p>
     * Tag values can be of arbitrary type. The behavior of tracer implementations when a tag with a
     * non-primitive type is set is undefined. Tracers are free to log an error, drop the tag, or
     * convert the object to a string.
     *
     * @param key
     *            the tag key
     * @param value
     *            the tag value
     *
     * @return a reference to this Span instance for chaining
     */
    MelravoSpan setTag(String key, Object value);

    /**
     * Auxiliary method to set error as a tag
     *
     * @param e
     *            the Throwable to get details
     */
    default void tagError(Throwable e) {
        // e must be non-null, because e.getClass() would throw. The boolean flag is set first, so
        // the span is marked as an error even if a later tag call fails.
        setTag("error", true);
        setTag("error.kind", e.getClass().getName());
        // A null message is stored as an empty string, so "error.message" always holds a String.
        setTag("error.message", e.getMessage() != null ? e.getMessage() : "");
        setTag("error.stack", ExceptionUtils.toString(e));
    }

    /**
     * Gets a property
     *
     * @param propName
     *            the property name
     *
     * @param <P>
     *            the property type parameter
     *
     * @return the property value
     */
    <P> P getProperty(String propName);

    /**
     * Returns true if the span has the property.
     *
     * @param propName
     *            the property name
     *
     * @return true if the span has the property
     */
    default boolean hasProperty(String propName) {
        // A property that was stored with a null value counts as absent.
        return getProperty(propName) != null;
    }

    /**
     * Returns all properties
     *
     * @return properties
     */
    Map<String, Object> getProperties();

    /**
     * Puts a property
     *
     * @param propName
     *            property name, if the property is not internal then naming dimensions recommended
     * @param propValue
     *            property value
     *
     * @param <P>
     *            the property type parameter
     *
     * @return existing property value or null
     */
    <P> P putProperty(String propName, P propValue);

    /**
     * Put property if it's missing
     *
     * @param propName
     *            property name
     * @param propValue
     *            property value
     *
     * @param <P>
     *            the property type parameter
     *
     * @return Associates specified property value with the property and returns
     *         {@code null} if there was no property for the property. (A {@code null}
     *         return can also indicate that the property previously associated
     *         {@code null} with the property.)
     */
    <P> P putPropertyIfAbsent(String propName, P propValue);

    /**
     * A helper method that proves convenient when property may have multiple values
     *
     * @param propName
     *            property name
     * @param propValue
     *            property value
     * @param <P>
     *            array element type
     * @return returns modified property
     */
    default <P> List<P> putPropertyToList(String propName, P propValue) {
        // The stored value must be a List or absent. Any other type fails with a
        // ClassCastException when it is assigned here.
        List<P> prop = getProperty(propName);

        if (prop == null) {
            prop = new ArrayList<>();
            // If another caller stored a list between the lookup and this put, that list is used
            // instead, so neither caller's values are lost.
            List<P> tmp = putPropertyIfAbsent(propName, prop);

            if (tmp != null) {
                prop = tmp;
            }
        }

        // Adds to the list held in the properties map itself, and the returned list is that same
        // list.
        prop.add(propValue);

        return prop;
    }

    /**
     * Removes a property
     *
     * @param propName
     *            property name
     *
     * @param <P>
     *            the property type parameter
     *
     * @return property value
     */
    <P> P removeProperty(String propName);

    /**
     * Clear all property
     */
    void clearProperties();

    /**
     * Callback which must be called after span initialization process
     */
    void initCompleted();

    /**
     * Gets local baggage item
     *
     * @param key
     *            the local baggage key
     * @param <T>
     *            local baggage item type parameter
     *
     * @return the local baggage item
     */
    <T> T getLocalBaggageItem(String key);

    /**
     * Sets a local baggage item in the Span (and its SpanContext) as a key/value pair.
     * <p>
     * Local baggage is different from the baggage that may be propagated across process boundaries.
     * Local baggage does not recursively propagate to descendant spans. Think of values that cannot
     * or should not be serialized into the underlying span transport.
     * <p>
     *
     * @param key,
     *            must be non-null. If the key already exists the new value overrides the old value.
     * @param value
     *            the new value for the given key. The behavior for non-string objects is
     *            Tracer-specific.
     *
     * @return this Span instance, for set chaining
     */
    MelravoSpan setLocalBaggageItem(String key, Object value);

    /**
     * Returns true if this span is the entry point
     *
     * @return true if this span is the entry point
     */
    boolean isEntryPoint();

    /**
     * Returns true if this span begins new trace
     *
     * @return true if this span begins new trace, false otherwise
     */
    boolean isNewTraceEntry();

    /**
     * Returns true if the span is local root
     *
     * @return true if the span is local root, false otherwise
     */
    boolean isLocalRoot();

    /**
     * Returns true if this span begins new activation scope of the same thread
     *
     * @return true if this span begins new activation scope of the same thread
     */
    boolean isThreadLocalRoot();

    /**
     * Returns true if this span sampled
     *
     * @return true if this span sampled
     */
    boolean isSampled();

    /**
     * Allows explicit definition of the span sampled property
     *
     * @param isSampled
     *            sampled property
     */
    void setSampled(boolean isSampled);

}
