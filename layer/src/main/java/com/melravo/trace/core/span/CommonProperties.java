package com.melravo.trace.core.span;

/**
 * List of few common properties
 */
public interface CommonProperties {

    /**
     * If it is set to 'true' then no spans can be added to current recorder
     */
    String STOP_RECORDING = "MELRAVO::STOP_RECORDING";

    /**
     * If it is set to 'true' then span was not recorded by span recorder
     */
    String WAS_NOT_RECORDED = "MELRAVO::WAS_NOT_RECORDED";

    /**
     * This property flags that span is a trigger for trace.
     */
    String SPAN_IS_TRIGGER = "MELRAVO::SPAN_IS_TRIGGER";

    /**
     * Span callbacks
     */
    String SPAN_CALLBACKS = "MELRAVO::SPAN_CALLBACKS";

    /**
     * Resources names
     */
    String RESOURCE_NAMES = "MELRAVO::RESOURCE_NAMES";

    /**
     * If it is set to 'true' this span can't be used to report a trace.
     */
    String NO_SAMPLE = "MELRAVO::NO_SAMPLE";

    /**
     * Resource trace links
     */
    String RESOURCE_TRACE_LINKS = "MELRAVO::RESOURCE_TRACE_LINKS";

}
