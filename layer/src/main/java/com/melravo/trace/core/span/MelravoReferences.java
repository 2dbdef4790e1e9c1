package com.melravo.trace.core.span;

/**
 * Constant values for common reference types in OpenTracing
 */
public class MelravoReferences {

    /**
     * When a Span depends on another Span as a parent (i.e. a "CHILD_OF" relationship),
     * References should include a (CHILD_OF, SpanContext) pair, where the SpanContext
     * is the parent context.
     */
    public static final String CHILD_OF = "child_of";

    /**
     * When a Span does not depend on another Span's results in any way
     * (but it nonetheless does depend on that other context in some way, even if intransitively),
     * the References should include a (FOLLOWS_FROM, SpanContext) pair,
     * where the SpanContext is that other span.
     */
    public static final String FOLLOWS_FROM = "follows_from";

}
