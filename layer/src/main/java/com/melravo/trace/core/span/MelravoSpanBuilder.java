package com.melravo.trace.core.span;

import com.melravo.trace.common.model.ApplicationAwareMonitoringDataBuilder;
import com.melravo.trace.core.scope.MelravoScope;

/**
 * A builder interface intended for constructing new Span instances.
 * <p>
 * After invoking any number of {@link #addReference} and/or {@link #asChildOf} methods, invoke
 * {@link #start} to construct and start the Span, and return it for use.
 * <p>
 * Be sure to call one of {@link #start} methods to actually begin the Span.
 * </p>
 */
public interface MelravoSpanBuilder extends
        ApplicationAwareMonitoringDataBuilder<MelravoSpan, MelravoSpanBuilder> {

    /**
     * Sets the parent of the new span.
     * <p>
     * To build a new span without a parent span use {@link #asRoot()} method
     *
     * @param parent
     *            the parent span to use
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder asChildOf(MelravoSpanContext parent);

    /**
     * Sets the parent of the new span.
     * <p>
     * To build a new span without a parent span use {@link #asRoot()} method
     *
     * @param parent
     *            the parent span to use
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder asChildOf(MelravoSpan parent);

    /**
     * Starts new span without a parent
     * <p>
     * If {@link #asChildOf(MelravoSpanContext)} of {@link #asChildOf(MelravoSpan)} methods
     * called previous calls will be ignored
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder asRoot();

    /**
     * Establishes a reference from the span under construction to the <tt>referencedContext</tt>
     *
     * @param referenceType
     *            the type of reference (see {@link MelravoReferences})
     * @param referencedContext
     *            the SpanContext being referenced; e.g., for a "CHILD_OF" reference type, the
     *            <tt>referencedContext</tt> is the parent
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder addReference(String referenceType, MelravoSpanContext referencedContext);

    /**
     * Do not select as a parent for next span even if it's an active span on current thread if
     * called, otherwise active span on current thread selected as a parent.
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder ignoreActiveSpan();

    /**
     * Adds a tag to the resulting Span as a key:value pair.
     * <p>
     * Tag values can be of any type. The behavior of tracer implementations for non-primitive values is
     * undefined. Tracers are free to log an error, drop the tag, or convert the object (e.g. with
     * toString()) it to a string.
     *
     * @param key the key
     * @param value the value
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withTag(String key, String value);

    /**
     * Adds a tag to the resulting Span as a key:value pair.
     * <p>
     * Tag values can be of any type. The behavior of tracer implementations for non-primitive values is
     * undefined. Tracers are free to log an error, drop the tag, or convert the object (e.g. with
     * toString()) it to a string.
     *
     * @param key the key
     * @param value the value
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withTag(String key, boolean value);

    /**
     * Adds a tag to the resulting Span as a key:value pair.
     * <p>
     * Tag values can be of any type. The behavior of tracer implementations for non-primitive values is
     * undefined. Tracers are free to log an error, drop the tag, or convert the object (e.g. with
     * toString()) it to a string.
     *
     * @param key the key
     * @param value the value
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withTag(String key, Number value);

    /**
     * Adds a tag to the resulting Span as a key:value pair.
     * <p>
     * Tag values can be of any type. The behavior of tracer implementations for non-primitive values is
     * undefined. Tracers are free to log an error, drop the tag, or convert the object (e.g. with
     * toString()) it to a string.
     *
     * @param key the key
     * @param value the value
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withTag(String key, Object value);

    /**
     * Specify a timestamp for when the resulting started Span should be considered to have started.
     * <p>
     * In the absence of any explicit value, implementations default to "now."
     * <p>
     * For "now," please direct users to the idiomatic "<tt>someBuilder.start()</tt>".
     *
     * @param microseconds
     *            the desired start timestamp
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withStartTimestamp(long microseconds);

    /**
     * Returns a newly started and activated {@link MelravoScope}.
     *
     * @param finishSpanOnClose the value of finishSpanOnClose is the value to pass into returned scope finishing span on close
     * @return a {@link MelravoScope} wrapping the started span
     */
    MelravoScope startActive(boolean finishSpanOnClose);

    /**
     * Starts span without making it active
     *
     * @return a Span that hasn't been activated yet, thereby requiring an explicit
     *         {@link MelravoSpan#finish()}
     */
    MelravoSpan start();

    /**
     * Starts span without making it active, as {@link #start()} does
     *
     * @return a Span that hasn't been activated yet
     */
    @Deprecated
    MelravoSpan startManual();

    /**
     * Set this span's trace id (rather than implicitly creating it)
     *
     * @param traceId
     *            the trace id
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withTraceId(String traceId);

    /**
     * Set this span's transact id (rather than implicitly creating it)
     *
     * @param transactionId
     *            the transact id to set
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withTransactionId(String transactionId);

    /**
     * Set this span's span id (rather than implicitly creating it)
     *
     * @param spanId
     *            the span id to set
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withSpanId(String spanId);

    /**
     * Set this span's order (rather than implicitly generating it)
     *
     * @param spanOrder
     *            the span order to set
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withSpanOrder(long spanOrder);

    /**
     * Set the domain name
     *
     * @param domainName
     *            the domain name
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withDomainName(String domainName);

    /**
     * Set the class name
     *
     * @param className
     *            the class name
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withClassName(String className);

    /**
     * Set the service name
     *
     * @param serviceName
     *            the service name
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withServiceName(String serviceName);

    /**
     * Put property to span context
     *
     * @param propName
     *            property name
     * @param propValue
     *            property value
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder withProperty(String propName, Object propValue);

    /**
     * Indicate that this span and all its child spans must be kept away from recorder
     *
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder dontRecord();

    /**
     * Shortcut for {@link #entryPoint(boolean)} with false value
     *
     * @see #entryPoint(boolean)
     *
     * @return this Builder instance, for chaining
     */
    default MelravoSpanBuilder entryPoint() {
        // Marks the span as a plain entry point. Use entryPoint(true) when the span must be taken
        // as the root trigger span instead.
        return entryPoint(false);
    }

    /**
     * If flagged set this as entry point for grouping spans.
     *
     * @param isRetrigger true if span of the method must be taken as a root trigger span
     * @return this Builder instance, for chaining
     */
    MelravoSpanBuilder entryPoint(boolean isRetrigger);
}
